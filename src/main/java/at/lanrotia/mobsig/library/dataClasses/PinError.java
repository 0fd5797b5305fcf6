/*
 * Parses lock seconds and remaining tries from strings; a null or non-numeric argument makes the
 * constructor throw NumberFormatException.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class PinError {
    private long secondsLocked;
    private long remainingTries;

    public PinError(String seconds, String triesRemaining) {
        this.secondsLocked = Long.parseLong(seconds);
        this.remainingTries = Long.parseLong(triesRemaining);
    }

    public long getSecondsLocked() {
        return secondsLocked;
    }

    public long getRemainingTries() {
        return remainingTries;
    }
}
