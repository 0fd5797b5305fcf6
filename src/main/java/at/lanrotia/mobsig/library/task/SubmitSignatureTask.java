/*
 * Submits a signature with its TAN and session ID through ComUtil.submitSignature on a background
 * thread. It then passes the returned Status to the listener on the UI thread; there is no
 * preference check, so the request is always sent.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.util.ComUtil;

public class SubmitSignatureTask extends AsyncTask<Void, Void, Void> {
    private String server;
    private String apiKey;
    private Context context;
    private SubmitSignatureListener listener;
    private String tan;
    private String signature;
    private String sessionId;
    private at.lanrotia.mobsig.library.constants.Status status;

    public SubmitSignatureTask(String server, String apiKey, Context context, SubmitSignatureListener listener, String tan, String signature, String sessionId) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.tan = tan;
        this.signature = signature;
        this.sessionId = sessionId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        status = ComUtil.submitSignature(server, apiKey, context, tan, signature, sessionId);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Receives exactly what submitSignature returned; the listener is called on every run.
        listener.submitSignatureFinished(status);
    }

}
