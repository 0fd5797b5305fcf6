/*
 * Sends a contract acceptance for the stored app token in the background and hands the outcome to
 * a listener on the UI thread. doInBackground reads the token and AES key from preferences and
 * calls the server only when a key is present. It stores the reply in a field, and onPostExecute
 * passes that field on.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcceptContractTask extends AsyncTask<Void, Void, Void> {
  private static final Logger LOGGER = LoggerFactory.getLogger(AcceptContractTask.class);

  private String server;
  private String apiKey;
  private AcceptContractTaskListener listener = null;
  private Context context;
  private BasicResponse response;

  public AcceptContractTask(String server, String apiKey, Context context, AcceptContractTaskListener listener) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.listener = listener;
  }

  protected Void doInBackground(Void... s) {

    // load token
    String token = PreferenceData.getAppToken(context);
    // load aes key from preferences
    String aesKey = PreferenceData.getAeskeySave(context);

    // Without a stored AES key no request is made, and the listener gets a FAILURE response.
    if (aesKey != null) {
      try {
        LOGGER.debug("doInBackground: accept contract for app token " + token);
        response = ComUtil.acceptContract(context, server, apiKey, token, aesKey);
      } catch (Exception e) {
        // A thrown exception becomes a FAILURE response that is handed to the listener, instead of
        // ending the task without a result.
        response = new BasicResponse(at.lanrotia.mobsig.library.constants.Status.FAILURE);
        LOGGER.error("doInBackground: get TAN for app token " + token + " throws exception: ", e);
      }
    } else {
      response = new BasicResponse(at.lanrotia.mobsig.library.constants.Status.FAILURE);
    }

    // nothing to return here
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    if (listener != null) {
      listener.contractAccepted(response);
    } else {
      LOGGER.error("onPostExecute: listener is null");
    }
  }

}
