/*
 * Queries the password-reset status on a background thread and reports it through
 * PwdResetGetStatusCallback.pwdResetStatus. doInBackground reads the app token and saved key from
 * PreferenceData and passes them, with bindingCert, to ComUtil.PwdResetGetStatus. The response is
 * held in resp until onPostExecute hands it to the listener on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetGetStatusTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetGetStatusTask.class);
    private PwdResetGetStatusCallback listener;
    private String server;
    private String apiKey;
    private Context context;
    private PwdResetStatusResponse resp;
    /**
     * Forwarded unchanged as the last argument of ComUtil.PwdResetGetStatus.
     */
    private int bindingCert;


    public PwdResetGetStatusTask(String server, String apiKey, Context ctx, PwdResetGetStatusCallback listener, int bindingCert) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = ctx;
        this.listener = listener;
        this.bindingCert = bindingCert;
        // resp stays null until doInBackground assigns it.
        this.resp = null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String token = PreferenceData.getAppToken(context);
        String aes = PreferenceData.getAeskeySave(context);
        // A missing saved key short-circuits to a status response built with false, so no request
        // is sent and the listener still gets a result.
        if (aes != null) {
            LOGGER.debug("doInBackground: pwd reset get status");
            resp = ComUtil.PwdResetGetStatus(context, apiKey, token, aes, server, bindingCert);
        } else {
            resp = new PwdResetStatusResponse(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.pwdResetStatus(resp);
    }
}
