/*
 * Holds a raw HTTP reply body, content type and status code; the code defaults to 500 so an
 * unfilled response is never OK.
 */
package at.lanrotia.mobsig.library.dataClasses;

import java.net.HttpURLConnection;

public class HttpResponse {
    public String response = null;
    public String contentType = null;
    public int httpStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;

    public boolean isHttpOk(){
        return HttpURLConnection.HTTP_OK == httpStatusCode;
    }

    public boolean isPdf(){
        return "application/pdf".equals(contentType);
    }
}
