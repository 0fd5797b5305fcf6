/*
 * Extends SL2Response with a polling id. Both constructors set the inherited success flag, the
 * second also sets the inherited status, and the id is set separately through setPollingId.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class SL2IdResponse extends SL2Response{
    private String pollingId;

    public SL2IdResponse(boolean bResult) {
        successful = bResult;
    }

    public SL2IdResponse(boolean bResult, Status s) {
        successful = bResult;
        status = s;
    }

    public String getPollingId() {
        return pollingId;
    }

    public void setPollingId(String pollingId) {
        this.pollingId = pollingId;
    }
}
