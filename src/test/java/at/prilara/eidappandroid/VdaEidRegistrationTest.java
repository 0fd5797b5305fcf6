package at.prilara.eidappandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static at.lanrotia.mobsig.library.R.id.buttonActivationCode;
import static at.lanrotia.mobsig.library.R.id.buttonNext;
import static at.lanrotia.mobsig.library.R.id.checkBox1;
import static at.lanrotia.mobsig.library.R.id.checkBox2;
import static at.lanrotia.mobsig.library.R.id.register_4_tan;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.lanrotia.mobsig.library.R.string;
import at.lanrotia.mobsig.library.RegistrationActivity;
import at.lanrotia.mobsig.library.Server;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.fragments.EIDContractFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegFingerprintFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SSLFactory;
import at.prilara.stubs.device.FingerprintSensor;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;
import at.prilara.stubs.signing.SigningServiceStandIn;

import com.google.android.material.tabs.TabLayout;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * V1 from the VDA tab when the holder registers with the eID: after the activation code the
 * registration status leads through the eID registration (its TAN confirmed with the fingerprint)
 * and the contract acceptance.
 */
@RunWith(RobolectricTestRunner.class)
public class VdaEidRegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SigningServiceStandIn server;
    private MainActivity main;
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        server = SigningServiceStandIn.start();
        SSLFactory.addTrustedCertificate(server.getTlsCertificate());
        for (String name : new String[]{Server.TEST, Server.ACCEPTANCE, Server.PRODUCTION}) {
            SignatureServerConfig.setOverride(name, server.getBaseUrl(), server.getPublicSigningKey());
        }
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
    }

    @After
    public void tearDown() {
        server.close();
        SignatureServerConfig.clearOverrides();
        AndroidKeyStoreProvider.deleteAllEntries();
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void eidRegistrationIsConfirmedAndTheContractAcceptedDuringActivation() throws Exception {
        RegistrationActivity reg = activateToContract();
        EIDContractFragment contract = fragment(reg, EIDContractFragment.class);
        ((CheckBox) contract.getView().findViewById(checkBox1)).setChecked(true);
        ((CheckBox) contract.getView().findViewById(checkBox2)).setChecked(true);
        contract.getView().findViewById(buttonNext).performClick();

        JSONObject result = new JSONObject(returnResult(reg));
        assertTrue(result.getBoolean("success"));
        assertEquals(-1, result.getInt("resultCode"));
        String appToken = PreferenceData.getAppToken(context);
        assertTrue(server.isContractAccepted(appToken));
        assertEquals(2, server.getEidState(appToken));
        assertTrue(PreferenceData.isActivated(context));
    }

    @Test
    public void contractNotAgreedToIsNotSent() throws Exception {
        RegistrationActivity reg = activateToContract();
        fragment(reg, EIDContractFragment.class).getView().findViewById(buttonNext).performClick();
        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(reg.getString(string.lanrotia_eid_accept_contract_errmsg_1), shadowOf(dialog).getMessage().toString());
        String appToken = PreferenceData.getAppToken(context);
        assertFalse(server.isContractAccepted(appToken));
        assertEquals(0, server.getEidState(appToken));
        assertFalse(PreferenceData.isActivated(context));
    }

    /** V1 with the activation code, the holder having chosen the eID registration; ends on the contract screen. */
    private RegistrationActivity activateToContract() throws Exception {
        main.findViewById(R.id.btActivateVdaComp).performClick();
        started = await(() -> shadowOf(main).getNextStartedActivityForResult());
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, started.intent).setup().get();
        idle();
        reg.findViewById(buttonNext).performClick();
        touchSensor(reg);
        reg.findViewById(buttonActivationCode).performClick();
        TextView code = await(() -> reg.findViewById(register_4_tan));
        server.registerWithEid(PreferenceData.getAppToken(context));
        assertTrue(browser("code=" + code.getText().toString().replace("  -  ", "")).contains("Aktiviert"));
        reg.findViewById(buttonNext).performClick();
        // the eID registration's TAN, signed with the fingerprint key (the prompt opens by itself)
        fragment(reg, EIDRegFingerprintFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touchSensor(reg);
        fragment(reg, EIDContractFragment.class);
        return reg;
    }

    private static <T extends Fragment> T fragment(RegistrationActivity reg, Class<T> type) throws InterruptedException {
        return await(() -> reg.getSupportFragmentManager().getFragments().stream()
                .filter(f -> type.isInstance(f) && f.getView() != null).map(type::cast).findFirst().orElse(null));
    }

    /** Hands the library screen's result back to MainActivity, returns the tab's answer. */
    private String returnResult(RegistrationActivity screen) throws Exception {
        await(() -> screen.isFinishing() ? true : null);
        TextView status = main.findViewById(R.id.tvVdaStatus);
        status.setText("...");
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return await(() -> "...".contentEquals(status.getText()) ? null : status.getText().toString());
    }

    /** An enrolled finger on the sensor: the biometric prompt, or the library's fingerprint dialog (FingerprintManager). */
    private static void touchSensor(RegistrationActivity activity) throws InterruptedException {
        await(() -> FingerprintSensor.isWaiting() || activity.getSupportFragmentManager().findFragmentByTag("FingerprintDialog") != null ? true : null);
        if (FingerprintSensor.isWaiting()) {
            FingerprintSensor.touch();
        } else {
            ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
            sensor.authenticationSucceeds();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The activation code entered on the signing service's page in the user's browser. */
    private String browser(String form) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(server.getBaseUrl() + "/activation").openConnection();
        c.setSSLSocketFactory(SSLFactory.getInstance().getSocketFactory());
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            T value = probe.get();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
