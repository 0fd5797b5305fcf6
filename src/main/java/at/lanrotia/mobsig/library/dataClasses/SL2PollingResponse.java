package at.lanrotia.mobsig.library.dataClasses;

/**
 * Result of one poll. finished and waiting are read independently from the server reply, so both
 * may be false; status stays at the inherited default.
 */
public class SL2PollingResponse extends SL2Response {
    private boolean finished = false;
    private boolean waiting = false;

    public SL2PollingResponse(boolean bResult) {
        successful = bResult;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }
}
