/*
 * Runs a pre-registration of this device with the server in the background and reports the
 * response to the callback on the UI thread. Before the request, initKeystore makes sure the
 * message signing key and the message key exist in the keystore. On an OK reply, the new AES key
 * and app token are stored in preferences, and the activation code and its validity go into the
 * shared AppData. If the key cannot be saved, the status becomes FAILURE and nothing else is
 * stored.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;

public class PreRegisterTask extends AsyncTask<Void, Void, Void> {
  private String server;
  private String apiKey;
  private Context context;
  private final PreRegisterTaskCallback activity;
  private String qrIdentifier;
  private PreRegistrationResponse registrationResponse;
  private String deviceFriendlyName;
  private String hostAppId;
  private boolean preregistration;

  public PreRegisterTask(String server, String apiKey, Context context, PreRegisterTaskCallback activity, String qrIdentifier, String deviceFriendlyName, String hostAppId, boolean preregistration) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.activity = activity;
    this.qrIdentifier = qrIdentifier;
    this.deviceFriendlyName = deviceFriendlyName;
    this.hostAppId = hostAppId;
    this.preregistration = preregistration;
  }

  protected Void doInBackground(Void... s) {
    // create a new keystore object & keys
    initKeystore();

    // No push ID is sent; this call always passes null.
    String pushID = null;
    registrationResponse = ComUtil.doEidRegistration(server
      , apiKey
      , context
      , pushID
      , qrIdentifier
      , deviceFriendlyName
      , hostAppId
      , preregistration);
    if (registrationResponse.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK) {
      // save new aes key & token to shared preferences
      if (PreferenceData.setAeskeySave(context, registrationResponse.getNewAES(), true)) {
        // The token is stored only after the AES key save has succeeded, so a failed key save
        // leaves the token and activation data untouched.
        PreferenceData.setAppToken(context, registrationResponse.getAppToken());

        // save activation code and validity period of activation code
        AppData.getInstance().setActivationCode(registrationResponse.getActivationCode());
        AppData.getInstance().setActivationCodeValidity(registrationResponse.getSecondsValid());
      } else {
        registrationResponse.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
      }
    }

    // nothing to return here
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    activity.preRegistrationFinished(registrationResponse);
  }

  void initKeystore() {

    // generate the KeyStore entry which is used for message signing
    boolean signingKeyIsNew = KeystoreUtil.generateMessageSigningKey(context);
    // The flag is set only when generateMessageSigningKey reports that it made a new key; a false
    // result leaves the stored flag as it was.
    if (signingKeyIsNew) {
      PreferenceData.setHasMessageSigningKey(context, true);
    }

    // generate the KeyStore entry for the message key
    KeystoreUtil.generateMessageKey(context);
  }
}
