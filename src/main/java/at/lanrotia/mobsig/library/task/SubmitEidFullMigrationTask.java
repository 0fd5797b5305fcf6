/*
 * Submits an eID full migration through ComUtil.EidFullMigration on a background thread. It sends
 * the upgrade flag, document number and tagX flag along with the app token and AES key taken from
 * preferences. The request runs only when an AES key is stored, and the SL2IdResponse, null
 * otherwise, goes to the listener's pollingIdReceived on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitEidFullMigrationTask extends AsyncTask<Void, Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SubmitEidFullMigrationTask.class);

    private Context context;
    private String sid;
    private String server;
    private String apiKey;
    private boolean upgrade;
    private boolean tagX;
    private String docNumber;
    private String docType;
    /**
     * Remains null if the AES key check fails, and is delivered that way.
     */
    private SL2IdResponse response;

    private final SL2PollingIdListener activity;

    public SubmitEidFullMigrationTask(String server, String apiKey, Context context, SL2PollingIdListener activity, String sid, boolean upgrade, String docNumber, boolean tagX) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.activity = activity;
        this.sid = sid;
        this.upgrade = upgrade;
        this.docNumber = docNumber;
        this.tagX = tagX;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String appKey = PreferenceData.getAppToken(context);
        String aeskey = PreferenceData.getAeskeySave(context);
        if (aeskey != null) {
            LOGGER.debug("doInBackground: SubmitEidUpgradeConfirmationNewTask");
            // Argument order here differs from the constructor's, where docNumber precedes tagX,
            // so both must be kept in step when changing ComUtil.EidFullMigration.
            response = ComUtil.EidFullMigration(context, apiKey, appKey, aeskey, server, sid, upgrade, docNumber, tagX);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Always invoked, so the listener must cope with a null response when no AES key was
        // stored.
        activity.pollingIdReceived(response);
    }

}
