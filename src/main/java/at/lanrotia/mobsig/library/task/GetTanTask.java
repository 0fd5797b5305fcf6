/*
 * Requests a TAN for the stored app token in the background, replaces the stored AES key on
 * success, then hands the response to a listener on the UI thread. The server's status is kept
 * unless the new key cannot be saved or an exception occurs, both of which give FATAL. A missing
 * stored key gives KEY_DELETED without any request being made.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTanTask extends AsyncTask<Void, Void, Void> {
  private static final Logger LOGGER = LoggerFactory.getLogger(GetTanTask.class);

  private String server;
  private String apiKey;
  private GetTanTaskListener listener = null;
  private Context context;
  private TANResponse response;

  public GetTanTask(String server, String apiKey, Context context, GetTanTaskListener listener) {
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

    if (aesKey != null) {
      try {
        LOGGER.debug("doInBackground: get TAN for app token " + token);
        response = ComUtil.getTan(server, apiKey, context, token, aesKey);
        // The key is saved only for OK replies; other statuses pass through untouched.
        if (response.hasStatusOk()) {
          // save new aes key
          if (!PreferenceData.setAeskeySave(context, response.newAES, true)) {
            response.setStatus(TANResponseStatus.FATAL);
          }
        }
      } catch (Exception e) {
        // the request may have failed before a response was assigned
        if (response == null) {
          response = new TANResponse();
        }
        // If the exception came after a response was assigned, that response is reused with its
        // status forced to FATAL, so the listener cannot see an OK from a failed run.
        response.setStatus(TANResponseStatus.FATAL);
        LOGGER.error("doInBackground: get TAN for app token " + token + " throws exception: ", e);
      }
    } else {
      response = new TANResponse();
      response.setStatus(TANResponseStatus.KEY_DELETED);
    }
    // nothing to return here
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    if (listener != null) {
      listener.receivedTanResponse(response);
    } else {
      LOGGER.error("onPostExecute: listener is null");
    }
  }

}
