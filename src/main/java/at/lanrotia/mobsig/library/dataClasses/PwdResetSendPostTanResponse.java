/*
 * Reply to the step that sends a reset TAN by post, adding a tracking link to the inherited
 * success flag and status; the link stays null unless set.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetSendPostTanResponse extends SL2Response {
    private String m_trackingLink;

    public PwdResetSendPostTanResponse(boolean successful) {
        super.successful = successful;
    }

    public PwdResetSendPostTanResponse(boolean successful, Status status){
        super.successful = successful;
        super.status = status;
    }

    public void setTrackingLink(String trackingLink) {
        m_trackingLink = trackingLink;
    }

    public String getTrackingLink() {
        return m_trackingLink;
    }
}
