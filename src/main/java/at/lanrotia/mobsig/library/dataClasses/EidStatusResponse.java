/*
 * Carries an eID status reply: status, newAES, numeric eidStatus, tech id, polling id and
 * optionally parsed EidStatusData.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class EidStatusResponse {
    public Status status = Status.OK;
    public String newAES = null;
    /**
     * Stays -1 unless the data constructor supplies a value.
     */
    public int eidStatus = -1;
    public String techId;
    public String pollingId = "";
    private EidStatusData statusData = null;

    public EidStatusResponse(Status status) {
        this.status = status;
    }

    /**
     * Leaves status at its OK default.
     */
    public EidStatusResponse(String newAES, int eidStatus, String techId, String pollingId) {
        this.newAES = newAES;
        this.eidStatus = eidStatus;
        this.techId = techId;
        this.pollingId = pollingId;
    }

    public void setContent(String content) {
        // A fresh EidStatusData per call; when parse fails it is dropped, so getStatusData returns
        // null rather than half-filled data.
        statusData = new EidStatusData();
        if(!statusData.parse(content)){
            statusData = null;
        }
    }

    ///<editor-fold desc="Getters">

    public EidStatusData getStatusData() {
        return statusData;
    }

    public Status getStatus() {
        return status;
    }

    public String getNewAes() {
        return newAES;
    }

    public String getPollingId() {
        return pollingId;
    }

    ///</editor-fold>
}
