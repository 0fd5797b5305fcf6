package at.prilara.common.exception;

import java.util.Map;

/**
 * Problem details of an HTTP error response (RFC 7807). Only the human readable members title
 * (short summary of the problem type) and detail (explanation of this occurrence) are kept; each
 * is null when the response does not carry it as a string.
 */
public class ProblemDetails {
    private final String title;

    private final String detail;

    private ProblemDetails(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }

    /**
     * Reads the members from the parsed JSON body of the response.
     */
    public static ProblemDetails parse(Map<String, Object> json) {
        return new ProblemDetails(getString(json, "title"), getString(json, "detail"));
    }

    private static String getString(Map<String, Object> json, String name) {
        Object value = json.get(name);
        return value instanceof String ? (String) value : null;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDetail() {
        return this.detail;
    }
}
