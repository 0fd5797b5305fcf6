package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

/**
 * Base result of an SL2 server request. status starts as FAILURE and the error code as -1 (no
 * server code parsed), so an unfilled response reads as a failure.
 */
public class SL2Response {
    protected boolean successful = false;
    protected Status status = Status.FAILURE;
    private Integer errorCode = -1;
    private String errorMessage = null;
    private String sessionId = null;

    public SL2Response() {
    }

    /**
     * Failure carrying a server message that is to be shown to the user.
     */
    public SL2Response(String errorMessage, Integer errorCode) {
        this.successful = false;
        this.status = Status.ERROR_WITH_USER_MESSAGE;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    /**
     * The status follows the result: OK when successful, FAILURE otherwise.
     */
    public SL2Response(boolean successful, Integer errorCode) {
        this.successful = successful;
        this.status = successful ? Status.OK : Status.FAILURE;
        this.errorCode = errorCode;
    }

    public SL2Response(boolean successful, Integer errorCode, Status status) {
        this.successful = successful;
        this.status = status;
        this.errorCode = errorCode;
    }

    public boolean wasSuccessful() {
        return successful;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
