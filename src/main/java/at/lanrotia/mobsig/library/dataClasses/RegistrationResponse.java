/*
 * Carries the result of a registration call: either an error status with an optional message, or
 * an app token, a new AES value, an activation code and its validity in seconds. The status can
 * still be changed afterwards through setStatus.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class RegistrationResponse {
    private Status status = Status.OK;
    private String AppToken = null;
    private String newAES = null;
    private String activationCode = null;
    private int secondsValid = 0;
    private String errorMessage;

    public RegistrationResponse(Status status) {
        this.status = status;
    }

    public RegistrationResponse(Status status, String errorMesssage) {
        this.status = status;
        this.errorMessage = errorMesssage;
    }

    /**
     * Leaves status at its OK default and errorMessage null, so this form describes a success
     * until setStatus changes it.
     */
    public RegistrationResponse(String AppToken, String newAES, String activationCode, int secondsValid) {
        this.AppToken = AppToken;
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
