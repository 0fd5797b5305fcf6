/*
 * Tracks one session's elapsed time against a configurable timeout through a single shared
 * instance, and decides whether the ID screen should be skipped. startTime must be called when a
 * session begins: it records the start and clears both ID screen flags, and every remaining-time
 * query is measured from that point. The three thresholds are in seconds and can be changed
 * through their setters before or during a session.
 */
package at.lanrotia.mobsig.library.preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionTimer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionTimer.class);

    /**
     * Created eagerly, and the constructor is private, so Instance() is the only way to reach it
     * and all callers share the same timeout, thresholds and flags.
     */
    private static SessionTimer m_instance = new SessionTimer();

    private int m_SessionTimeout = 5 * 60;                // = 5 min

    private int m_RemainingTimeToSkipIdScreen = 2 * 60;   // skip if remaining time is not sufficient to handle ID screen

    private int m_RemainingTimeToAbortIdScreen = 45;      // abort if remaining time is not sufficient to handle ID screen

    private boolean m_IdScreenSkipped = false;

    private boolean m_IdScreenAborted = false;

    private long m_StartTime = 0;

    private SessionTimer()
    {
    }

    public static SessionTimer Instance()
    {
        return m_instance;
    }

    public void setSessionTimeout(int sec)
    {
        m_SessionTimeout = sec;
    }

    public int getSessionTimeout()
    {
        return m_SessionTimeout;
    }

    public void setRemainingTimeToSkipIdScreen(int sec)
    {
        m_RemainingTimeToSkipIdScreen = sec;
    }

    public int getRemainingTimeToSkipIdScreen()
    {
        return m_RemainingTimeToSkipIdScreen;
    }

    public void setRemainingTimeToAbortIdScreen(int sec)
    {
        m_RemainingTimeToAbortIdScreen = sec;
    }

    public int getRemainingTimeToAbortIdScreen()
    {
        return m_RemainingTimeToAbortIdScreen;
    }

    public void startTime()
    {
        m_StartTime = System.currentTimeMillis();
        m_IdScreenSkipped = false;
        m_IdScreenAborted = false;
    }

    public int getTimeSinceStart()
    {
        long difference = System.currentTimeMillis() - m_StartTime;
        // Integer division truncates, so 1999 ms elapsed counts as 1 second.
        return (int) (difference / 1000);
    }

    /**
     * Returns the remaining time in seconds.
     */
    public int getRemainingTimeInSession()
    {
        int interval = getTimeSinceStart();
        int sessionTimeout = getSessionTimeout();

        return sessionTimeout - interval;
    }

    public boolean shouldSkipIdPage()
    {
        Integer remaining = getRemainingTimeInSession();

        LOGGER.info("time remaining " + remaining.toString() + " sec");

        // With the defaults, 200 seconds after startTime gives 300 - 200 = 100 remaining, which is
        // below 120, so this returns true.
        if (remaining < getRemainingTimeToSkipIdScreen())
        {
            LOGGER.info("skip doc number page (1)");
            return true;
        }

        if (remaining < getRemainingTimeToAbortIdScreen())
        {
            LOGGER.info("skip doc number page (2)");
            return true;
        }

        return false;
    }

    public void setIdScreenSkipped() {m_IdScreenSkipped = true; }

    public boolean getIdScreenSkipped() { return m_IdScreenSkipped; }

    public void setIdScreenAborted() {m_IdScreenAborted = true; }

    public boolean getIdScreenAborted() { return m_IdScreenAborted; }
}
