/*
 * Result of a pre-registration request: a status plus, on success, the app token, newAES,
 * activation code and its validity in seconds, or an error message for the user. Which constructor
 * is used decides the status.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PreRegistrationResponse {

    private Status status = Status.OK;
    private String AppToken = null;
    private String newAES = null;
    private String activationCode = null;
    private int secondsValid = 0;
    private String errorMessage;

    public PreRegistrationResponse(Status status) {
        this.status = status;
    }

    /**
     * Always sets ERROR_WITH_USER_MESSAGE, so a plain string argument marks an error.
     */
    public PreRegistrationResponse(String errorMesssage) {
        this.status = Status.ERROR_WITH_USER_MESSAGE;
        this.errorMessage = errorMesssage;
    }

    /**
     * Status stays OK; the other constructors leave these fields null and secondsValid zero.
     */
    public PreRegistrationResponse(String appToken, String newAES, String activationCode, int secondsValid) {
        this.AppToken = appToken;
        this.newAES = newAES;
        this.activationCode = activationCode;
        this.secondsValid = secondsValid;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getAppToken() {
        return AppToken;
    }

    public String getNewAES() {
        return newAES;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public int getSecondsValid() {
        return secondsValid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
