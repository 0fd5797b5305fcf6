/*
 * Sends an eID upgrade confirmation carrying only the session ID and the tagX flag through
 * ComUtil.EidConfirmationNew on a background thread. It uses the app token and AES key from
 * preferences and skips the request when no AES key is stored. The SL2IdResponse, null in that
 * case, reaches the listener's pollingIdReceived on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitEidUpgradeConfirmationNewTask extends AsyncTask<Void, Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SubmitEidUpgradeConfirmationNewTask.class);

    private Context context;
    private String sid;
    private String server;
    private String apiKey;
    private boolean tagX;
    /**
     * Null unless the background request actually ran.
     */
    private SL2IdResponse response;

    private final SL2PollingIdListener activity;

    public SubmitEidUpgradeConfirmationNewTask(String server, String apiKey, Context context, SL2PollingIdListener activity, String sid, boolean tagX) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.activity = activity;
        this.sid = sid;
        this.tagX = tagX;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String appKey = PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);
        if (aeskey != null) {
            LOGGER.debug("doInBackground: SubmitEidUpgradeConfirmationNewTask");
            response = ComUtil.EidConfirmationNew(context, apiKey, appKey, aeskey, server, sid, tagX);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Fires on every run, so a missing AES key shows up here as a null response.
        activity.pollingIdReceived(response);
    }
}
