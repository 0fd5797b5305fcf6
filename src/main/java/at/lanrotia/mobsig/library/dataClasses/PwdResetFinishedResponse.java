/*
 * Reply to the finish step of a password reset, adding a numeric reset state and a state-issue
 * flag to the inherited success flag and status.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetFinishedResponse extends SL2Response {
    
    private int m_PwdResetState = -1;
    private boolean m_StateIssue = false;

    public PwdResetFinishedResponse(boolean successful) {
        super.successful = successful;
    }
    public PwdResetFinishedResponse(boolean successful, Status status){
        super.successful = successful;
        super.status = status;
    }

    public void setPwdResetStatus(String status) {
        // Reset to -1 first, so null or empty input yields -1, and a non-numeric value throws with
        // -1 left in place.
        m_PwdResetState = -1;

        if (status == null || status.isEmpty()) {
            return;
        }

        m_PwdResetState = Integer.parseInt(status);
    }

    public int getPwdResetStatus() {
        return m_PwdResetState;
    }

    public void setStateIssue(String status) {
        m_StateIssue = false;

        if (status == null || status.isEmpty()) {
            return;
        }

        // Only exactly 1 sets the flag; "0" or "2" leave it false.
        if (1 == Integer.parseInt(status)) {
            m_StateIssue = true;
        }
    }

    public boolean getStateIssue() {
        return m_StateIssue;
    }
}
