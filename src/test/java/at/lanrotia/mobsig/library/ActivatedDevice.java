package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LanroTiaClient;
import at.lanrotia.mobsig.library.util.SSLFactory;
import at.prilara.eidappandroid.MainActivity;
import at.prilara.stubs.device.FingerprintSensor;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;
import at.prilara.stubs.signing.SigningServiceStandIn;

import com.google.android.material.tabs.TabLayout;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * Test setup of the library's screens: a secure device with an enrolled fingerprint, the signing
 * service stand-in under every server name, and a device activated the way the VDA tab does it
 * (RegistrationActivity, fingerprint, activation code entered on the service's web page).
 */
final class ActivatedDevice {

    static final String PASSWORD = "Geheim-123";

    final Context context = RuntimeEnvironment.getApplication();
    final SigningServiceStandIn service;
    MainActivity main;

    ActivatedDevice() throws Exception {
        AndroidKeyStoreProvider.install();
        service = SigningServiceStandIn.start();
        SSLFactory.addTrustedCertificate(service.getTlsCertificate());
        for (String name : new String[]{Server.TEST, Server.ACCEPTANCE, Server.PRODUCTION}) {
            SignatureServerConfig.setOverride(name, service.getBaseUrl(), service.getPublicSigningKey());
        }
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /** Activates through the VDA tab; the holder's signature password is PASSWORD. */
    ActivatedDevice activate() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(at.prilara.eidappandroid.R.id.tabs)).getTabAt(1).select();
        idle();
        main.findViewById(at.prilara.eidappandroid.R.id.btActivateVdaComp).performClick();
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class,
                await(() -> shadowOf(main).getNextStartedActivityForResult()).intent).setup().get();
        click(reg, R.id.buttonNext);
        fingerprint(reg);
        click(reg, R.id.buttonActivationCode);
        TextView code = await(() -> {
            TextView t = reg.findViewById(R.id.register_4_tan);
            return t != null && t.getText().length() > 0 ? t : null;
        });
        HttpsURLConnection c = LanroTiaClient.getHttpsURLConnection(
                SignatureServerConfig.getBrowserURL(Server.TEST), "POST", LanroTiaClient.TYPE_FORM_URLENCODED);
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("code=" + code.getText().toString().replace("  -  ", "")).getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Aktiviert"));
        click(reg, R.id.buttonNext);
        await(() -> PreferenceData.isActivated(context) ? true : null);
        service.setSignaturePassword(PreferenceData.getAppToken(context), PASSWORD);
        return this;
    }

    void close() {
        service.close();
        SignatureServerConfig.clearOverrides();
        AndroidKeyStoreProvider.deleteAllEntries();
        AndroidKeyStoreProvider.uninstall();
    }

    /** An enrolled finger on the sensor: the app's biometric prompt, or its fingerprint dialog (FingerprintManager). */
    static void fingerprint(FragmentActivity activity) throws InterruptedException {
        await(() -> FingerprintSensor.isWaiting() || activity.getSupportFragmentManager().findFragmentByTag("FingerprintDialog") != null ? true : null);
        if (FingerprintSensor.isWaiting()) {
            FingerprintSensor.touch();
        } else {
            ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
            sensor.authenticationSucceeds();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The message of the error dialog on the screen, once one shows. */
    static String dialogMessage() throws InterruptedException {
        AlertDialog dialog = await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(FragmentActivity activity, int id) throws InterruptedException {
        await(() -> activity.findViewById(id) != null && activity.findViewById(id).isEnabled() ? true : null);
        activity.findViewById(id).performClick();
        idle();
    }

    static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
