package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

/**
 * Plain status result of a server request, with the server's message when there is one.
 */
public class BasicResponse {
    private Status status;
    private String errorMessage = null;

    public BasicResponse(Status status) {
        this.status = status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean hasStatusOk() {
        return status == Status.OK;
    }
}
