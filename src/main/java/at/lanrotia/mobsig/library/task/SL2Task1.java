/*
 * Submits a command together with the return URL, package name and package public key on a
 * background thread, then reports the reply through SL2Task1Listener.task1finished. doInBackground
 * checks that a saved key exists, then calls SL2Communicator.submitToken. onPostExecute delivers
 * the response on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2Response;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2Task1 extends AsyncTask<Void, Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2Task1.class);
    private SL2Task1Listener listener = null;
    private String server;
    private String apiKey;
    private Context context;
    private SL2Response response;
    private String sl2command;
    private String packageName;
    private String packagePubKey;
    private String slIPCReturnUrl;

    /**
     * slIPCReturnUrl comes before packageName and packagePubKey in this constructor, and
     * submitToken receives them in the same order.
     */
    public SL2Task1(String server, String apiKey, Context ctx, SL2Task1Listener listener, String sl2command, String slIPCReturnUrl, String packageName, String packagePubKey) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = ctx;
        this.listener = listener;
        this.sl2command = sl2command;
        this.packageName = packageName;
        this.packagePubKey = packagePubKey;
        this.slIPCReturnUrl = slIPCReturnUrl;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String aes = PreferenceData.getAeskeySave(context);
        // Only the presence of the saved key is checked here; its value is not passed to
        // submitToken.
        if (aes!=null) {
            LOGGER.debug("doInBackground: sl2 submit token");
            SL2Communicator comm = new SL2Communicator();
            response = comm.submitToken(server, apiKey, context, sl2command, slIPCReturnUrl, packageName, packagePubKey);
        } else {
            // Without a saved key no request is sent; the failure response is built with false and
            // -1.
            response = new SL2Response(false,-1);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.task1finished(response);
    }
}
