/*
 * Reply to a password-reset status query: numeric reset status and electronic-delivery values
 * parsed from strings, plus lock time, session, reset-code time and first factor id kept as raw
 * strings, next to the inherited success flag and status.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetStatusResponse extends SL2Response {

    /**
     * Stays 0 until setPwdResetStatus parses a value.
     */
    private int m_status;
    private String m_lockedUntil = null;
    private String m_Session = null;
    private int m_ElectronicDelivery = 0;
    private String m_ResetCodeDT = null;
    private String m_FirstFactorId = null;

    public PwdResetStatusResponse(boolean successful) {
        super.successful = successful;
    }

    public PwdResetStatusResponse(boolean successful, Status status){
        super.successful = successful;
        super.status = status;
    }

    public void setPwdResetStatus(String status) {
        // Unlike setElectronicDelivery there is no empty check: null, empty or non-numeric input
        // throws NumberFormatException and keeps the old value.
        m_status = Integer.parseInt(status);
    }

    public int getPwdResetStatus() {
        return m_status;
    }

    public void setElectronicDelivery(String ele) {
        // null oder leerer String -> 0
        if (ele == null || ele.isEmpty()) {
            m_ElectronicDelivery = 0;
            return;
        }

        // Non-numeric text such as "yes" throws NumberFormatException.
        m_ElectronicDelivery = Integer.parseInt(ele);
    }

    public int getElectronicDelivery() {
        return m_ElectronicDelivery;
    }

    public void setSession(String session) {
        m_Session = session;
    }

    public String getSession() {
        return m_Session;
    }

    public void setLockedUntil(String locked) {
        m_lockedUntil = locked;
    }

    public String getLockedUntil() {
        return m_lockedUntil;
    }

    public void setResetCodeDT(String dt) {
        m_ResetCodeDT = dt;
    }

    public String getResetCodeDT() {
        return m_ResetCodeDT;
    }

    public void setFirstFactorId(String val) {
        m_FirstFactorId = val;
    }

    public String getFirstFactorId() {
        return m_FirstFactorId;
    }
}
