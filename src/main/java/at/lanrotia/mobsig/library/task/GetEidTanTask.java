/*
 * Requests a TAN for an ID check in the background, passing techId and the preReg flag to the
 * server, and hands the TAN response to the callback on the UI thread. On a successful reply, the
 * new AES key it carries replaces the stored one.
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

public class GetEidTanTask extends AsyncTask<Void, Void, Void> {
  private static final Logger LOGGER = LoggerFactory.getLogger(GetEidTanTask.class);

  private String server;
  private String apiKey;
  private Context context;
  private final GetEidTanTaskCallback activity;
  private String appToken;
  private TANResponse registrationResponse;
  private String techId;
  /**
   * preReg is forwarded unchanged to the server call; this class does not otherwise branch on it.
   */
  private boolean preReg;

  public GetEidTanTask(String server, String apiKey, Context context, GetEidTanTaskCallback activity, String techId, String appToken, boolean preReg) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.activity = activity;
    this.techId = techId;
    this.appToken = appToken;
    this.preReg = preReg;
  }

  protected Void doInBackground(Void... s) {

    // load aes key from preferences
    String aesKey = PreferenceData.getAeskeySave(context);

    if (aesKey != null) {
      LOGGER.debug("doInBackground: GetEidStatusTask " + appToken);
      registrationResponse = ComUtil.getEidTan(context, apiKey, appToken, aesKey, server, techId, preReg);
      // A reply stays successful only if its new AES key is saved; otherwise its status becomes
      // FATAL.
      if (registrationResponse.isStatusOk()) {
        // save new aes key
        if (!PreferenceData.setAeskeySave(context, registrationResponse.newAES, true)) {
          registrationResponse.setStatus(TANResponseStatus.FATAL);
        }
      }
    } else {
      LOGGER.error("Error loading AES key");
      // Without a stored key, the callback still gets an object, an empty TANResponse marked
      // FATAL, rather than null.
      registrationResponse = new TANResponse();
      registrationResponse.setStatus(TANResponseStatus.FATAL);
    }

    // nothing to return here
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    activity.eidTanReceived(registrationResponse);
  }

}
