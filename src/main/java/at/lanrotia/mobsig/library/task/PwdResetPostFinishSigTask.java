/*
 * Sends the password-reset post-finish request on a background thread and reports the outcome
 * through PwdResetPostFinishSigTaskCallback.finishSig. doInBackground reads the app token and
 * saved key, calls ComUtil.PwdResetPostFinishSig with the session id given at construction, and
 * stores the reply in resp. onPostExecute delivers resp on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetPostFinishSigTask extends AsyncTask<Void,Void,Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetPostFinishSigTask.class);
    private PwdResetPostFinishSigTaskCallback listener = null;
    private String server;
    private String apiKey;
    private Context context;
    private PwdResetPostFinishSigResponse resp = null;
    private String sessionId;

    public PwdResetPostFinishSigTask(String server, String apiKey, Context ctx, PwdResetPostFinishSigTaskCallback listener, String sid) {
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
        // The saved key gates the request: when it is null no call is made and a response built
        // with false is reported instead.
        if (aes != null) {
            LOGGER.debug("doInBackground: pwd reset start");
            resp = ComUtil.PwdResetPostFinishSig(context, apiKey, token, aes, server, sessionId);
        } else {
            resp = new PwdResetPostFinishSigResponse(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground has filled resp.
        listener.finishSig(resp);
    }
}
