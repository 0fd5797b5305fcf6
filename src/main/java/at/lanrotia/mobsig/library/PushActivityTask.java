package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * background task to enable or disable push messages at the server
 * needs a PushActivityTaskListener object to propagate the result
 * @see PushActivityTaskListener
 */
public class PushActivityTask extends AsyncTask<Void, Void, Void>
{
    /** Logger object. */
    private static final Logger LOGGER = LoggerFactory.getLogger(PushActivityTask.class);

    private Status status;

    /** The Context in which the Task is executed. */
    private Context m_context;

    /** object with callback for accessing the return value */
    private PushActivityTaskListener m_listener;

    /** result */
    private int resultCode;

    /**
     * True to enable push at the server, false to disable it.
     */
    private boolean m_active;

    /**
     * standard c'tor for this tasks. it stores the context to configure the logging
     *
     * @param context the context the task is new instantiated
     * @param listener object with callback method for status request
     * @param active true if the push ID should be activated and false if should be deactivated
     */
    public PushActivityTask(Context context, PushActivityTaskListener listener, boolean active)
    {
        // the logging have to be configured before any other call to the logging -> the context have to be stored
        LoggingOegv.configureLogging(context);

        m_context = context;
        m_listener = listener;
        m_active = active;
        // Starts as failure code 1, so it stays 1 unless a branch below sets another value.
        resultCode = ResultCode.GENERAL_ERROR;
    }

    /**
     * the method running in the background in which the server is contacted and the push ID enable state changes
     *
     * @param params no parameter
     * @return always null
     */
    @Override
    protected Void doInBackground(Void... params)
    {
        // Result codes are 11 for a missing context, 6 when not activated, -1 when the server
        // reports OK and 1 for any other failure.
        if ( null == m_context )
        {
            LOGGER.debug("PushActivityTask: m_context is null");
            resultCode = ResultCode.MISSING_PARAMETER;
            return null;
        }

        if (!PreferenceData.isActivated(m_context))
        {
            resultCode = ResultCode.NOT_REGISTERED;
            return null;
        }

        String AES = PreferenceData.getAeskeySave(m_context);
        String server = PreferenceData.getServer(m_context);
        String apiKey = PreferenceData.getApiKey(m_context);

        // The AES key is only checked for presence; it is not passed to enablePushId.
        if (AES != null)
        {
            LOGGER.debug("PushActivityTask");
            at.lanrotia.mobsig.library.constants.Status status = ComUtil.enablePushId(server, apiKey, m_context, m_active);

            if (status == at.lanrotia.mobsig.library.constants.Status.OK)
            {
                resultCode = ResultCode.OK;
            }
            else
            {
                resultCode = ResultCode.GENERAL_ERROR;
            }
        }
        else
        {
            resultCode = ResultCode.GENERAL_ERROR;
        }

        return null;
    }

    /**
     * just after the background process finishes this method is called
     * it propagates the result code via the callback mechanism
     *
     * @param aVoid just the required dummy parameters none is used
     */
    @Override
    protected void onPostExecute(Void aVoid)
    {
        // The listener receives resultCode on every run, including the early exits in
        // doInBackground.
        if (null != m_listener)
            m_listener.pushActivityFinished(resultCode);
    }
}
