/*
 * A JUnit rule that brings the Robolectric device to an activated state before each test and takes
 * it down afterwards. activate installs the key store provider, starts the signing service and
 * marks the device secure. It then opens MainActivity and drives RegistrationActivity through
 * next, fingerprint and activation code, posts that code as a form to the service's browser URL,
 * and waits until the preferences report activation. close undoes the service, server overrides
 * and key store, so activate must have run first. The static helpers poll through await so tests
 * can wait for asynchronous screens.
 */
package at.lanrotia.mobsig.library;

import static at.prilara.testing.TestDevice.await;
import static at.prilara.testing.TestDevice.fingerprint;
import static at.prilara.testing.TestDevice.idle;
import static at.prilara.testing.TestDevice.secureDevice;
import static at.prilara.testing.TestDevice.startMain;
import static at.prilara.testing.TestDevice.startSigningService;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LanroTiaClient;
import at.prilara.eidappandroid.MainActivity;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;
import at.prilara.stubs.signing.SigningServiceStandIn;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test setup of the library's screens: a secure device with an enrolled fingerprint, the signing
 * service stand-in under every server name, and a device activated the way the VDA tab does it
 * (RegistrationActivity, fingerprint, activation code entered on the service's web page).
 */
final class ActivatedDevice extends ExternalResource {

    /**
     * Set at the service as the signature password of the activated app token, so tests that type
     * it in expect the signing steps to succeed.
     */
    static final String PASSWORD = "Geheim-123";

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Assigned only in activate, so close on a rule that never activated would fail on
     * service.close().
     */
    SigningServiceStandIn service;
    MainActivity main;

    /** Activates through the VDA tab; the holder's signature password is PASSWORD. */
    ActivatedDevice activate() throws Exception {
        AndroidKeyStoreProvider.install();
        service = startSigningService();
        secureDevice(true);
        main = startMain(1);
        main.findViewById(at.prilara.eidappandroid.R.id.btActivateVdaComp).performClick();
        // The click makes MainActivity start an activity for result; await polls until that intent
        // is recorded, and the test builds RegistrationActivity from it.
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class,
                await(() -> shadowOf(main).getNextStartedActivityForResult()).intent).setup().get();
        click(reg, R.id.buttonNext);
        fingerprint(reg);
        click(reg, R.id.buttonActivationCode);
        // The code is filled in asynchronously, so this polls until the view exists and shows some
        // text.
        TextView code = await(() -> {
            TextView t = reg.findViewById(R.id.register_4_tan);
            return t != null && t.getText().length() > 0 ? t : null;
        });
        // Posts the displayed code as the holder would on the web page; the spaced separator is
        // removed first, so "1234  -  5678" is sent as code=12345678.
        HttpsURLConnection c = LanroTiaClient.getHttpsURLConnection(
                SignatureServerConfig.getBrowserURL(Server.TEST), "POST", LanroTiaClient.TYPE_FORM_URLENCODED);
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("code=" + code.getText().toString().replace("  -  ", "")).getBytes(StandardCharsets.UTF_8));
        }
        // Checking the body for "Aktiviert" makes a refused code fail here rather than as a
        // timeout in the later await.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Aktiviert"));
        click(reg, R.id.buttonNext);
        // The app token read on the next line exists only once activation is stored, so this wait
        // must come first.
        await(() -> PreferenceData.isActivated(context) ? true : null);
        service.setSignaturePassword(PreferenceData.getAppToken(context), PASSWORD);
        return this;
    }

    /** As a rule: activated before each test, closed after it. */
    @Override
    protected void before() throws Exception {
        activate();
    }

    @Override
    protected void after() {
        close();
    }

    void close() {
        // Stops the service, then drops the server overrides, then empties and removes the key
        // store provider, leaving the next test with a fresh device state.
        service.close();
        SignatureServerConfig.clearOverrides();
        AndroidKeyStoreProvider.deleteAllEntries();
        AndroidKeyStoreProvider.uninstall();
    }

    /** The message of the error dialog on the screen, once one shows. */
    static String dialogMessage() throws InterruptedException {
        // The latest dialog may already be dismissed, so only one that is showing counts.
        AlertDialog dialog = await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(FragmentActivity activity, int id) throws InterruptedException {
        // Waits until the view exists and is enabled, because a click on a button that is not yet
        // shown or is disabled would be lost.
        await(() -> activity.findViewById(id) != null && activity.findViewById(id).isEnabled() ? true : null);
        activity.findViewById(id).performClick();
        idle();
    }
}
