/*
 * Submits a new password during a password reset on a background thread and reports through
 * PwdResetSetPwdCallback.pwdChanged. The constructor captures the session id, the new password and
 * the one-time code. doInBackground reads the app token and saved key and passes them with these
 * values to ComUtil.PwdResetChangePwd. The reply is kept in resp and delivered by onPostExecute on
 * the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetSetPwdTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetSetPwdTask.class);
    private PwdResetSetPwdCallback listener = null;
    private String server;
    private String apiKey;
    private Context context;
    private PwdResetSetPwdResponse resp = null;
    private String sessionId;
    private String pwd;
    /**
     * Sent together with pwd; both are forwarded unchanged, after the session id.
     */
    private String otp;

    public PwdResetSetPwdTask(String server, String apiKey, Context ctx, PwdResetSetPwdCallback listener, String sid, String pwd, String otp) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = ctx;
        this.listener = listener;
        this.sessionId = sid;
        this.pwd = pwd;
        this.otp = otp;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String token = PreferenceData.getAppToken(context);
        String aes = PreferenceData.getAeskeySave(context);
        // A null saved key skips the request and reports a response built with false.
        if (aes != null) {
            LOGGER.debug("doInBackground: pwd reset start");
            resp = ComUtil.PwdResetChangePwd(context, apiKey, token, aes, server, sessionId, pwd, otp);
        } else {
            resp = new PwdResetSetPwdResponse(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.pwdChanged(resp);
    }
}
