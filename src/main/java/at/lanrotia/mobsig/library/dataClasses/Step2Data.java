/*
 * Result of the second registration step: an error status with an optional message, or a new AES
 * value with an activation code and its validity in seconds.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class Step2Data {
    private Status status = Status.OK;
    private String newAES = null;
    private String activationCode = null;
    private int secondsValid = 0;
    private String errorMessage;

    public Step2Data(Status status) {
        this.status = status;
    }

    public Step2Data(Status status, String errorMessage) {
        this.status = status;
        this.errorMessage = errorMessage;
    }

    /**
     * secondsValid arrives as text and is parsed here, e.g. "300" gives 300; text that is not a
     * whole number makes Integer.parseInt throw NumberFormatException out of the constructor.
     */
    public Step2Data(String newAES, String activationCode, String secondsValid) {
        this.newAES = newAES;
        this.activationCode = activationCode;
        this.secondsValid = Integer.parseInt(secondsValid);
    }

    public Status getStatus() {
        return status;
    }

    public String getNewAES() {
        return newAES;
    }

    public int getSecondsValid() {
        return secondsValid;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
