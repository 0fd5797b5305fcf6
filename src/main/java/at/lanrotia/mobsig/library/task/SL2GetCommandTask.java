/*
 * Fetches the next command for a session on a background thread and passes it to
 * SL2GetCommandTaskListener.commandReceived. doInBackground checks that a saved key exists, then
 * asks a new SL2Communicator for the next command using the server, API key, context and session
 * id. onPostExecute delivers the response on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2GetCommandTask extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2GetCommandTask.class);
    private SL2GetCommandTaskListener listener = null;
    private String server;
    private String apiKey;
    private Context context;
    private SL2CommandResponse response;
    private String sid;

    public SL2GetCommandTask(String server, String apiKey, Context ctx, SL2GetCommandTaskListener listener, String sid) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = ctx;
        this.listener = listener;
        this.sid = sid;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String aes = PreferenceData.getAeskeySave(context);
        // Only the presence of the saved key is checked; its value is not passed on. When it is
        // null, a response built with false is reported and no request is made.
        if (aes!=null) {
            LOGGER.debug("doInBackground: sl2 do step 2");
            // A fresh communicator is created for each run; this task keeps no instance between
            // runs.
            SL2Communicator comm = new SL2Communicator();
            response = comm.getNextCommand(server, apiKey, context, sid);
        } else {
            response = new SL2CommandResponse(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.commandReceived(response);
    }
}
