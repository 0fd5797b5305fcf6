/*
 * Result of the first registration step: either a status with an optional error message, or an AES
 * value. The AES-only constructor leaves the status at its OK default, so getStatus() reports
 * success for it.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class Step1Data {
    private Status status = Status.OK;
    private String aes = null;
    private String ErrorMessage = null;

    public Step1Data(Status status) {
        this.status = status;
    }

    public Step1Data(Status status, String msg) {
        this.status = status;
        this.ErrorMessage = msg;
    }

    public Step1Data(String aes) {
        this.aes = aes;
    }

    public Status getStatus() {
        return status;
    }

    public String getAes() {
        return aes;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }
}
