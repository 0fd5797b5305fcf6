/*
 * Deregisters the app in the background. doInBackground reads the app token, API key and server
 * from PreferenceData and asks ComUtil to delete the token at that server. onPostExecute then
 * clears the stored preferences on the main thread and notifies the optional listener, which gets
 * no result value. Stored data are cleared whatever status the server call returned.
 */
package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeregisterSilentTask extends AsyncTask<Void, Void, Void>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DeregisterSilentTask.class);
    private Context m_context;
    private DeregisterSilentTaskListener m_listener;
    private at.lanrotia.mobsig.library.constants.Status status;

    public DeregisterSilentTask(Context ctx, DeregisterSilentTaskListener listener)
    {
        LoggingOegv.configureLogging(ctx);
        m_context = ctx;
        m_listener = listener;
        LOGGER.debug("ctor");
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        if (null == m_context)
        {
            LOGGER.debug("m_context is null");
            return null;
        }

        String appToken = PreferenceData.getAppToken(m_context);

        String apiKey = PreferenceData.getApiKey(m_context);
        String server = PreferenceData.getServer(m_context);

        status = ComUtil.deleteAppToken(server, apiKey, m_context, appToken);

        return null;
    }

    /**
     * Runs on the main thread after doInBackground returns, including its early return, so the
     * stored data are cleared even when no server call was made.
     */
    @Override
    protected void onPostExecute(Void aVoid)
    {
        // clear all App data from the Preferences
        PreferenceData.clear(m_context);

        if (null != m_listener)
            m_listener.deregisterSilentFinished();
    }
}
