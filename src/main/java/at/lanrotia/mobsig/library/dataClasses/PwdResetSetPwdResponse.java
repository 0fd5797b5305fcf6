/*
 * Reply to the set-password step of a password reset, adding a polling id, null until set, to the
 * inherited success flag and status.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetSetPwdResponse extends SL2Response {


    private String m_PollingId = null;

    public PwdResetSetPwdResponse(boolean successful) {
        super.successful = successful;
    }
    public PwdResetSetPwdResponse(boolean successful, Status status){
        super.successful = successful;
        super.status = status;
    }

    public void setPollingId(String val) {
        m_PollingId = val;
    }
    public String getPollingId() {
        return m_PollingId;
    }
}
