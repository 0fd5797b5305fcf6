/*
 * Starts a password reset on a background thread and reports the reply through
 * PwdResetStartCallback.pwdResetStartEvt. doInBackground reads the app token and saved key from
 * PreferenceData, calls ComUtil.PwdResetStart with the session id given at construction, and keeps
 * the reply in resp. onPostExecute hands it to the listener on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetStartResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetStartTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetStartTask.class);
    private PwdResetStartCallback listener = null;
    private String server;
    private String apiKey;
    private Context context;
    private PwdResetStartResponse resp = null;
    private String sessionId;

    public PwdResetStartTask(String server, String apiKey, Context ctx, PwdResetStartCallback listener, String sid) {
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
        // A null saved key skips the request and reports a response built with false, so the
        // caller is still notified.
        if (aes != null) {
            LOGGER.debug("doInBackground: pwd reset start");
            resp = ComUtil.PwdResetStart(context, apiKey, token, aes, server, sessionId);
        } else {
            resp = new PwdResetStartResponse(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // resp is already assigned here because AsyncTask finishes doInBackground first.
        listener.pwdResetStartEvt(resp);
    }
}
