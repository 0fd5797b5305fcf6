/*
 * Fetches signer information from the server in the background through an SL2Communicator and
 * passes it to a listener on the UI thread. A stored AES key must exist before the request is
 * made. The key and token themselves are not passed to the communicator; it receives only the
 * server, API key and context.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.fragments.GetSignerInfoFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSignerInfoTask extends AsyncTask<Void, Void, Void> {
  private static final Logger LOGGER = LoggerFactory.getLogger(GetSignerInfoFragment.class);

  private String server;
  private String apiKey;
  private GetSignerInfoTaskListener listener = null;
  private Context context;
  private SL2SignerInfoResponse response;

  public GetSignerInfoTask(String server, String apiKey, Context context, GetSignerInfoTaskListener listener) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.listener = listener;
  }

  protected Void doInBackground(Void... s) {

    // load token and aes key
    String token = PreferenceData.getAppToken(context);
    // The token is used only in the debug log line below.
    String aesKey = PreferenceData.getAeskeySave(context);

    if (aesKey != null) {
      LOGGER.debug("doInBackground: sl2 do step 2 " + token);
      SL2Communicator comm = new SL2Communicator();
      response = comm.getSignerInfo(server, apiKey, context);
    } else {
      LOGGER.error("doInBackground: AES is null");
      // A missing key yields a response object with FAILURE status rather than null, so the
      // listener can branch on the status alone.
      response = new SL2SignerInfoResponse();
      response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
    }

    // nothing to return here
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    if (listener != null) {
      listener.signerInfoReceived(response);
    } else {
      LOGGER.error("onPostExecute: listener is null");
    }
  }

}
