/*
 * Runs ComUtil.sendQrCode on a background thread with the values captured by the constructor. It
 * keeps the returned QRStatus and hands it to the listener on the UI thread once the call is done.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.QRStatus;
import at.lanrotia.mobsig.library.util.ComUtil;

public class SendQrCodeTask extends AsyncTask<Void, Void, Void> {
    private String server;
    private String apiKey;
    private Context context;
    private String tan;
    private String qrCode;
    private String sessionId;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
     * the listener sees the value the background call stored.
     */
    private QRStatus qrResponse;

    private final SendQrCodeTaskListener listener;

    public SendQrCodeTask(String server, String apiKey, Context context, SendQrCodeTaskListener listener, String tan, String qrCode, String sessionId) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.tan = tan;
        this.qrCode = qrCode;
        this.sessionId = sessionId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        qrResponse = ComUtil.sendQrCode(server, apiKey, context, tan, qrCode, sessionId);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.handleQrResponse(qrResponse);
    }
}
