/*
 * Drives a determinate ProgressBar from a CountDownTimer that ticks once per second and calls the
 * time-over handler when it ends. The constructor sets up the bar, startCountdown runs the timer
 * and cancelCountdown stops it.
 */
package at.lanrotia.mobsig.library.used;

import android.os.CountDownTimer;
import android.widget.ProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressBarCountdownTimer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressBarCountdownTimer.class);

    private final ProgressBar bar;
    private final int duration;
    private final int elapsedSeconds;
    private final ITimeOverHandler timeOverCallback;
    private CountDownTimer countDownTimer;

    /**
     * progress is seconds already elapsed, so the bar starts part-filled and then fills toward
     * durationInSeconds.
     */
    public ProgressBarCountdownTimer(ProgressBar bar, int durationInSeconds, int progress, ITimeOverHandler timeOverCallback) {
        this.bar = bar;
        this.duration = durationInSeconds;
        this.elapsedSeconds = progress;
        this.timeOverCallback = timeOverCallback;

        bar.setIndeterminate(false);
        bar.setMax(durationInSeconds);
        bar.setProgress(progress);
    }

    public void startCountdown() {

        // For example, duration 300 and elapsed 120 give 180 seconds, so the timer runs 180000 ms.
        int timeRemaining = (duration - elapsedSeconds);

        // Each call makes a new timer and overwrites this reference, so cancelCountdown reaches
        // only the latest one.
        countDownTimer = new CountDownTimer(1000L * timeRemaining, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is duration minus whole seconds left, truncated. With 179500 ms left
                // that is 300 − 179 = 121.
                bar.setProgress(duration - (int) (millisUntilFinished / 1000L));
            }

            @Override
            public void onFinish() {
                LOGGER.debug("Time over");
                timeOverCallback.timeOver();
            }

        }.start();
    }

    public void cancelCountdown() {
        // countDownTimer is only assigned in startCountdown, so calling this first throws a
        // NullPointerException.
        countDownTimer.cancel();
    }
}
