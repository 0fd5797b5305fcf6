/*
 * Sends the user's yes/no choice and checkbox states for an eID confirmation through
 * ComUtil.EidConfirmation on a background thread. It passes along the app token and AES key read
 * from preferences. The SL2IdResponse is handed to the listener on the UI thread, and the request
 * is only sent when an AES key is stored.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitEidConfirmationTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubmitEidConfirmationTask.class);

    private Context context;
    private String sid;
    private String server;
    private String apiKey;
    private boolean yesPressed;
    /**
     * Left null when no AES key is stored, since the request is then skipped.
     */
    private SL2IdResponse response;
    private List<Boolean> checkboxValues;

    private final SL2PollingIdListener activity;

    public SubmitEidConfirmationTask(String server, String apiKey, Context context, SL2PollingIdListener activity, String sid, boolean yesPressed, List<Boolean> checkboxValues) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.activity = activity;
        this.sid = sid;
        this.yesPressed = yesPressed;
        this.checkboxValues = checkboxValues;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String appKey = PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);
        if (aeskey != null) {
            LOGGER.debug("doInBackground: SubmitEidConfirmationTask");
            // The app token is passed as read, even if null; only the AES key gates the request.
            response = ComUtil.EidConfirmation(context, apiKey, appKey, aeskey, server, sid, yesPressed, checkboxValues);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Called on every run, unlike SetPushIdTask's callback, so the listener receives null
        // whenever the AES key was missing.
        activity.pollingIdReceived(response);
    }
}
