/*
 * Performs one polling GET on a background thread and hands the result to
 * SL2PollingTaskListener.pollingFinished. doInBackground builds the polling URL from the server
 * and pollId, opens an HTTPS connection through LanroTiaClient, and lets SL2Communicator.poll read
 * from it. The connection is kept in a volatile field so cancel(), called from another thread, can
 * disconnect it and end a blocked read. Any exception during setup or polling becomes a failure
 * response.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LanroTiaClient;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2PollingTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2PollingTask.class);
    private SL2PollingTaskListener listener = null;
    private String server;
    private Context context;
    private String pollId;
    private SL2PollingResponse response;
    /**
     * Written by the worker thread and read by cancel() on another thread; volatile makes the
     * latest assignment visible to cancel().
     */
    private volatile HttpsURLConnection con;

    public SL2PollingTask(String server, Context ctx, SL2PollingTaskListener listener, String pollId) {
        this.server = server;
        this.context = ctx;
        this.listener = listener;
        this.pollId = pollId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String aes = PreferenceData.getAeskeySave(context);
        // A missing saved key reports a failure response without opening a connection.
        if (aes!=null) {
            LOGGER.debug("doInBackground: sl2 do step 2");
            String urlPoll = SignatureServerConfig.getPollingURL(server, pollId);
            try {
                // The connection is published to con before polling starts, so a cancel() during
                // poll can disconnect it.
                con = LanroTiaClient.getHttpsURLConnection(urlPoll, "GET", "text/html; charset=utf-8");
                SL2Communicator comm = new SL2Communicator();
                response = comm.poll(context,con);
            } catch (Exception ex) {
                LOGGER.error("Exception", ex);
                response = new SL2PollingResponse(false);
            }
        } else {
            response = new SL2PollingResponse(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.pollingFinished(response);
    }

    /**
     * Cancels the task and also disconnects the open connection, because cancel(true) alone
     * interrupts the thread but may not end a blocking network read. Once cancelled, AsyncTask
     * does not call onPostExecute, so pollingFinished is not reported. If the connection has not
     * been opened yet, only the cancel flag is set.
     */
    public void cancel() {
        super.onCancelled();
        cancel(true);
        // Reads the volatile field once into a local, so the null check and the disconnect act on
        // the same connection.
        HttpsURLConnection connection = con;
        if (connection!=null) {
            connection.disconnect();
        }
    }
}
