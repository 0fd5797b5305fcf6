/*
 * Requests the password-reset TAN on a background thread and reports back through
 * PwdResetSendPostTanTaskCallback.postTanSent. The constructor captures the session id and the
 * electronicDelivery choice. doInBackground reads the app token and saved key and passes
 * everything to ComUtil.PwdResetSendPostTan. onPostExecute hands the stored response to the
 * listener on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetSendPostTanTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetSendPostTanTask.class);
    private PwdResetSendPostTanTaskCallback listener = null;
    private String server;
    private String apiKey;
    private Context context;
    private PwdResetSendPostTanResponse resp = null;
    private String sessionId;
    /**
     * Forwarded as the last argument of ComUtil.PwdResetSendPostTan, which selects the delivery
     * mode of the request.
     */
    private boolean electronicDelivery;

    public PwdResetSendPostTanTask(String server, String apiKey, Context ctx, PwdResetSendPostTanTaskCallback listener, String sid, boolean electronicDelivery) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = ctx;
        this.listener = listener;
        this.sessionId = sid;
        this.electronicDelivery = electronicDelivery;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String token = PreferenceData.getAppToken(context);
        String aes = PreferenceData.getAeskeySave(context);
        // With no saved key nothing is sent, and a response built with false is reported.
        if (aes != null) {
            LOGGER.debug("doInBackground: pwd reset start");
            resp = ComUtil.PwdResetSendPostTan(context, apiKey, token, aes, server, sessionId, electronicDelivery);
        } else {
            resp = new PwdResetSendPostTanResponse(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.postTanSent(resp);
    }
}
