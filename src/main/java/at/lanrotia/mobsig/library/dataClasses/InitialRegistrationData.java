/*
 * Holds the outcome of an initial registration step: either a failure status with an optional
 * error message, or a session id, app token and the G, P and PubKeyA strings.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class InitialRegistrationData {
    private Status status = Status.OK;
    private String sessionID = null;
    private String appToken = null;
    private String G = null;
    private String P = null;
    private String PubKeyA = null;
    private String ErrorMessage = null;

    /**
     * Leaves every data field and the error message null.
     */
    public InitialRegistrationData(Status status) {
        this.status = status;
    }

    public InitialRegistrationData(Status status, String msg) {
        this.status = status;
        this.ErrorMessage = msg;
    }

    /**
     * Leaves status at its OK default, so this constructor is the success case.
     */
    public InitialRegistrationData(String sessionID, String appToken, String G, String P, String PubKeyA) {
        this.sessionID = sessionID;
        this.appToken = appToken;
        this.G = G;
        this.P = P;
        this.PubKeyA = PubKeyA;
    }

    public Status getStatus() {
        return status;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getG() {
        return G;
    }

    public String getP() {
        return P;
    }

    public String getPubKeyA() {
        return PubKeyA;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }
}
