/*
 * Wraps a reply from the server: either a bare failure status such as a network error, or the
 * response body with its HTTP status code and a server return code, marked OK. Status and return
 * code are checked independently, so with return code 107 both isOk() and isErrorWithMsg() are
 * true.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.ServerResponseStatus;

public class ServerResponse {
    private ServerResponseStatus status;
    private String response;
    private int httpStatusCode;
    private int respCode;

    public ServerResponse(ServerResponseStatus responseStatus) {
        status = responseStatus;
    }

    /**
     * Without a return code, respCode is 0, so isErrorWithMsg() is false for this form.
     */
    public ServerResponse(String resp, int httpCode) {
        httpStatusCode = httpCode;
        status = ServerResponseStatus.OK;
        response = resp;
        respCode = 0;
    }

    public ServerResponse(String resp, int rc, int httpCode) {
        httpStatusCode = httpCode;
        status = ServerResponseStatus.OK;
        response = resp;
        respCode = rc;
    }

    public boolean hasNetworkError() {
        return status == ServerResponseStatus.NETWORK_ERROR;
    }

    public boolean hasInvalidSignature(){
        return status==ServerResponseStatus.INVALID_SIGNATURE;
    }


    public boolean isOk() {
        return status == ServerResponseStatus.OK;
    }

    // 107: server error carrying a message for the user
    public boolean isErrorWithMsg() {
        return 107 == respCode;
    }

    public String getResponse() {
        return response;
    }

    public Integer getRespCode() {
        return respCode;
    }
}
