/*
 * Registers the device with the server on a background thread and reports through
 * RegisterTaskCallback.registrationFinished. doInBackground first creates the local keys via
 * initKeystore, then chooses the QR-based or plain registration call in ComUtil. On an OK reply it
 * saves the returned key, then the app token and activation code data, in that order. Activation
 * code and validity go to the shared AppData singleton, where other code can read them.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;

public class RegisterTask extends AsyncTask<Void, Void, Void> {

    private final RegisterTaskCallback activity;
    private String server;
    private String apiKey;
    private Context context;
    private RegistrationResponse registrationResponse;
    /**
     * Selects the registration path: a non-empty value uses the QR call, while null or empty uses
     * the plain one.
     */
    private String qrIdentifier;
    private String deviceFriendlyName;
    private String hostAppId;

    public RegisterTask(String server, String apiKey, Context ctx, RegisterTaskCallback activity, String qrIdentifier, String deviceFriendlyName, String hostAppId) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = ctx;
        this.activity = activity;
        this.qrIdentifier = qrIdentifier;
        this.deviceFriendlyName = deviceFriendlyName;
        this.hostAppId = hostAppId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Keys are generated before any request, so they already exist when the registration calls
        // run.
        initKeystore();
        // Always null here; it is passed as is to either registration call.
        String pushRegId = null;
        if (qrIdentifier != null && !qrIdentifier.isEmpty()) {
            registrationResponse = ComUtil.doRegistrationQR(server, apiKey, context, pushRegId, qrIdentifier, deviceFriendlyName, hostAppId);
        } else {
            registrationResponse = ComUtil.doRegistration(server, apiKey, context, pushRegId, deviceFriendlyName, hostAppId);
        }
        if (registrationResponse.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK) {
            // The token and activation data are stored only after the returned key has been saved
            // successfully. If saving fails, nothing else is stored and the status becomes
            // FAILURE.
            if (PreferenceData.setAeskeySave(context, registrationResponse.getNewAES(), true)) {
                PreferenceData.setAppToken(context, registrationResponse.getAppToken());
                AppData.getInstance().setActivationCode(registrationResponse.getActivationCode());
                // getSecondsValid is stored as the activation code validity.
                AppData.getInstance().setActivationCodeValidity(registrationResponse.getSecondsValid());
            } else {
                registrationResponse.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.registrationFinished(registrationResponse);
    }

    /**
     * Creates the message signing key and the message key through KeystoreUtil. The
     * has-signing-key preference is set to true only when generateMessageSigningKey reports
     * success; generateMessageKey is then called regardless of that outcome.
     */
    void initKeystore() {
        if (KeystoreUtil.generateMessageSigningKey(context)) {
            PreferenceData.setHasMessageSigningKey(context, true);
        }
        KeystoreUtil.generateMessageKey(context);
    }
}
