/*
 * Runs the password-reset finish request on a background thread and delivers its result to a
 * callback. The constructor captures the server, API key, context, listener and session id.
 * doInBackground reads the stored app token and saved key from PreferenceData, calls
 * ComUtil.PwdResetFinished, and keeps the response in resp. onPostExecute then hands resp to the
 * listener on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PwdResetFinishedTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetFinishedTask.class);
    private PwdResetFinishedCallback listener = null;
    private String server;
    private String apiKey;
    private Context context;
    private PwdResetFinishedResponse resp = null;
    private String sessionId;

    public PwdResetFinishedTask(String server, String apiKey, Context ctx, PwdResetFinishedCallback listener, String sid) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = ctx;
        this.listener = listener;
        this.sessionId = sid;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String token = PreferenceData.getAppToken(context);
        String aes = PreferenceData.getAeskeySave(context);
        // Without a saved key the network call is skipped and a response built with false is
        // reported instead, so the listener still receives a result.
        if (aes != null) {
            LOGGER.debug("doInBackground: pwd reset start");
            resp = ComUtil.PwdResetFinished(context, apiKey, token, aes, server, sessionId);
        } else {
            resp = new PwdResetFinishedResponse(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // resp was set in doInBackground, which AsyncTask completes before calling this method.
        listener.finished(resp);
    }
}
