/*
 * Submits a signature and TAN for a session on a background thread and reports the polling-id
 * response through SL2PollingIdListener.pollingIdReceived, the same callback the password
 * submission uses. doInBackground checks that a saved key exists, then calls
 * SL2Communicator.submitSignature. onPostExecute delivers the response on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2PollingIdSubmitSignatureTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2PollingIdSubmitSignatureTask.class);
    private SL2PollingIdListener listener = null;
    private String server;
    private String apiKey;
    private Context context;
    private SL2IdResponse response;
    private String sid;
    private String signature;
    private String tan;

    /**
     * The constructor takes signature, sid, tan in that order, but submitSignature receives
     * signature, tan, sid, so the arguments are reordered at the call below.
     */
    public SL2PollingIdSubmitSignatureTask(String server, String apiKey, Context ctx, SL2PollingIdListener listener, String signature, String sid, String tan) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = ctx;
        this.listener = listener;
        this.signature = signature;
        this.sid = sid;
        this.tan = tan;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String aes = PreferenceData.getAeskeySave(context);
        // Without a saved key no request is made and a response built with false is reported.
        if (aes!=null) {
            LOGGER.debug("doInBackground: sl2 do step 2");
            SL2Communicator comm = new SL2Communicator();
            response = comm.submitSignature(server, apiKey, context, signature, tan, sid);
        } else {
            response = new SL2IdResponse(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.pollingIdReceived(response);
    }
}
