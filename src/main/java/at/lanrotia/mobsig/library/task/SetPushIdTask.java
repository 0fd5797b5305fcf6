/*
 * Registers a push ID with the server through ComUtil.setPushId on a background thread, but only
 * when an AES key is stored in preferences. The resulting Status goes to an optional callback on
 * the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.fragments.GetSignerInfoFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetPushIdTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetSignerInfoFragment.class);

    private Context context;
    private String server;
    private String apiKey;
    private String pushId;
    private SetPushIdTaskCallback callback;

    /**
     * Stays null when no AES key is stored, because setPushId is then never called.
     */
    private at.lanrotia.mobsig.library.constants.Status status;

    /**
     * Without a callback the task still sends the push ID, but the resulting status is dropped.
     */
    public SetPushIdTask(Context context, String server, String apiKey, String pushId) {
        this.context = context;
        this.server = server;
        this.apiKey = apiKey;
        this.pushId = pushId;
        this.callback = null;
    }

    public SetPushIdTask(Context context, String server, String apiKey, String pushId, SetPushIdTaskCallback callback) {
        this.context = context;
        this.server = server;
        this.apiKey = apiKey;
        this.pushId = pushId;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);
        // With no stored AES key nothing is sent.
        if (aeskey != null) {
            LOGGER.debug("doInBackground: SetPushIdTask");
            status = ComUtil.setPushId(server, apiKey, context, pushId);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Both checks must pass, so a caller with a callback gets no notification at all when the
        // AES key was missing.
        if (callback != null && status != null) {
            callback.pushIdSubmitted(status);
        }
    }
}
