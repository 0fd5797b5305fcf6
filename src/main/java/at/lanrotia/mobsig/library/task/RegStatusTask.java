/*
 * Queries the registration status on a background thread, stores the key value the server returns,
 * and reports through RegStatusTaskCallback.regStatusFinished. doInBackground reads the app token
 * and current saved key and calls ComUtil.getRegStatus. On an OK reply, the new key from getNewAES
 * is persisted before the result is reported. onPostExecute runs on the UI thread and ensures the
 * callback gets a non-null result.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegStatusTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegStatusTask.class);
    /**
     * The callback receiving the final RegStatusData; it is final and set only by the constructor.
     */
    private final RegStatusTaskCallback activity;
    private String server;
    private String apiKey;
    private Context context;
    private RegStatusData resp;

    public RegStatusTask(String server, String apiKey, Context ctx, RegStatusTaskCallback activity) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = ctx;
        this.activity = activity;
        this.resp = null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String token = PreferenceData.getAppToken(context);
        String aes = PreferenceData.getAeskeySave(context);
        if (aes != null) {
            LOGGER.debug("doInBackground: RegStatusTask");
            resp = ComUtil.getRegStatus(context, apiKey, token, aes, server);
            // The new key is stored only when the status is OK; a non-OK reply leaves the saved
            // key untouched.
            if (resp.isOK()) {
                // If persisting the returned key fails, an otherwise successful reply is
                // downgraded to FAILURE, so the caller never treats the registration as good while
                // the new key is unsaved.
                if (!PreferenceData.setAeskeySave(context, resp.getNewAES(), true)) {
                    resp.status = at.lanrotia.mobsig.library.constants.Status.FAILURE;
                    LOGGER.error("Error save AES key");
                }
            }
        } else {
            LOGGER.error("Error loading AES key");
            resp = new RegStatusData(at.lanrotia.mobsig.library.constants.Status.FAILURE);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Substitutes a FAILURE result when resp is still null, so regStatusFinished is never
        // passed null.
        if (resp == null) {
            resp = new RegStatusData(at.lanrotia.mobsig.library.constants.Status.FAILURE);
        }
        activity.regStatusFinished(resp);
    }
}
