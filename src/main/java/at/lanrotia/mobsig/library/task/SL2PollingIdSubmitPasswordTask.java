/*
 * Submits a mobile phone number and password for a session on a background thread and reports the
 * resulting polling-id response through SL2PollingIdListener.pollingIdReceived. doInBackground
 * checks that a saved key exists, then calls SL2Communicator.submitUserPass with the credentials
 * and session id captured by the constructor. onPostExecute hands the result to the listener on
 * the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2PollingIdSubmitPasswordTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2PollingIdSubmitPasswordTask.class);
    private SL2PollingIdListener listener = null;
    private String server;
    private String apiKey;
    private Context context;
    private SL2IdResponse response;
    private String sid;
    private String mobilePhoneNumber;
    private String password;

    /**
     * The session id is the last constructor argument and is also passed last to submitUserPass.
     */
    public SL2PollingIdSubmitPasswordTask(String server, String apiKey, Context ctx, SL2PollingIdListener listener, String mobilePhoneNumber, String password, String sid) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = ctx;
        this.listener = listener;
        this.mobilePhoneNumber = mobilePhoneNumber;
        this.password = password;
        this.sid = sid;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String aes = PreferenceData.getAeskeySave(context);
        // The saved key value is not used, only whether it exists; a null key yields a response
        // built with false instead of a request.
        if (aes!=null) {
            LOGGER.debug("doInBackground: sl2 do step 2");
            SL2Communicator comm = new SL2Communicator();
            response = comm.submitUserPass(server, apiKey, context, mobilePhoneNumber, password, sid);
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
