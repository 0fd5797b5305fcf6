/*
 * Carries an activation code and its validity in seconds, alongside the newAES value inherited
 * from KeyResponse.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class ActivationCodeResponse extends KeyResponse {
    private String activationCode;
    private int secondsValid = 0;

    public ActivationCodeResponse() {
    }

    public ActivationCodeResponse(String newAES, String activationCode, String secondsValid) {
        this.newAES = newAES;
        this.activationCode = activationCode;
        // Throws NumberFormatException if secondsValid is not a decimal integer; "300" becomes
        // 300.
        this.secondsValid = Integer.parseInt(secondsValid);
    }

    public String getActivationCode() {
        return activationCode;
    }

    public int getSecondsValid() {
        return secondsValid;
    }
}
