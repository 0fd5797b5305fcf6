/*
 * Queries the server for the ID status tied to an app token and the scanned QR data, then replaces
 * the stored AES key when the query succeeds. The response is built in doInBackground and
 * delivered to the callback in onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetEidStatusTask extends AsyncTask<Void, Void, Void> {
  private static final Logger LOGGER = LoggerFactory.getLogger(GetEidStatusTask.class);

  private String server;
  private String apiKey;
  private Context context;
  private final GetEidStatusTaskCallback activity;
  private String appToken;
  private EidStatusResponse registrationResponse;
  private String qrCodeData;

  public GetEidStatusTask(String server, String apiKey, Context context, GetEidStatusTaskCallback activity, String qrCodeData, String appToken) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.activity = activity;
    this.qrCodeData = qrCodeData;
    this.appToken = appToken;
  }

  protected Void doInBackground(Void... s) {

    // load aes key from preferences
    String aesKey = PreferenceData.getAeskeySave(context);

    // When no AES key is stored no request is made, and the callback receives a null response.
    if (aesKey != null) {
      LOGGER.debug("doInBackground: GetEidStatusTask for appToken " + appToken);
      registrationResponse = ComUtil.GetIdStatus(context, apiKey, appToken, aesKey, qrCodeData, server);
      if (registrationResponse.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK) {
        // save new aes key
        if (!PreferenceData.setAeskeySave(context, registrationResponse.newAES, true)) {
          registrationResponse.status = at.lanrotia.mobsig.library.constants.Status.FAILURE;
        }
      }
    }

    // nothing to return here
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    activity.eidStatusReceived(registrationResponse);
  }

}
