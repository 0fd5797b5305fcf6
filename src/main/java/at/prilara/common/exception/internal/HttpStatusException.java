package at.prilara.common.exception.internal;

import at.prilara.common.exception.ProblemDetails;

import java.io.IOException;
import java.util.Locale;

public class HttpStatusException extends IOException {
    private final int code;

    private final String url;

    private final ProblemDetails problemDetails;

    public HttpStatusException(int code, String url) {
        super(String.format(Locale.getDefault(), "HTTP status %d, URL %s", code, url));
        this.code = code;
        this.url = url;
        // Only the three-argument constructor sets problem details, so getProblemDetails returns
        // null for exceptions built here.
        this.problemDetails = null;
    }

    public HttpStatusException(int code, String url, ProblemDetails problemDetails) {
        super(String.format(Locale.getDefault(), "HTTP status %d, URL %s", code, url));
        this.code = code;
        this.url = url;
        this.problemDetails = problemDetails;
    }

    public int getCode() {
        return this.code;
    }

    public String getUrl() {
        return this.url;
    }

    public ProblemDetails getProblemDetails() {
        return this.problemDetails;
    }
}
