/*
 * Logs every uncaught exception and then passes it to the handler that was the default when this
 * instance was created, so the usual crash handling still follows.
 */
package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanroTiaUncaughtExceptionHandler implements
Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(LanroTiaUncaughtExceptionHandler.class);
    private Thread.UncaughtExceptionHandler defaultUEH;
    private BaseAppCompatActivity activity;

    public LanroTiaUncaughtExceptionHandler(BaseAppCompatActivity activity) {
        this.activity = activity;
        // Captured at construction, so even if this instance is later installed as default, it
        // delegates to the earlier handler.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void setActivity(BaseAppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        LOGGER.error("exception:", ex);
        defaultUEH.uncaughtException(t, ex);
    }
}
