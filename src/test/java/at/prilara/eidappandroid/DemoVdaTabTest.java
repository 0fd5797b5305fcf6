package at.prilara.eidappandroid;

import static at.prilara.testing.TestDevice.await;
import static at.prilara.testing.TestDevice.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.widget.TextView;

import at.prilara.common.VdaHeader;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * V8: with the VDA header "EGIZ Demo" kept in the settings, MainActivity selects the DEMO
 * component and the VDA tab's calls are answered by DemoVdaComponentAdapter, whose key lives in
 * the Android key store (stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class DemoVdaTabTest {

    @Test
    public void vdaTabIsAnsweredByTheDemoComponent() throws Exception {
        DataStore.setVdaComponentValue(RuntimeEnvironment.getApplication(), VdaHeader.EGIZ_DEMO);
        MainActivity main = startMain(1);

        assertEquals("Demo-VDA is not activated", click(main, R.id.btVdaStatus, R.id.tvVdaStatus));
        // answered at once by the demo component (the LANROTIA one asks its server)
        JSONObject contract = new JSONObject(click(main, R.id.btVdaContractInfo, R.id.tvVdaMessage));
        assertEquals(6, contract.getInt("errorCode"));
        assertEquals(-1, contract.getInt("type"));
        assertEquals("Error: VdaResultException with cause VdaNotYetActivatedException",
                click(main, R.id.btVdaEnvironment, R.id.tvVdaMessage));

        // activation makes the demo key in the (stand-in) Android key store; the key is bound to
        // an enrolled strong biometric
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        try {
            assertEquals(new JSONObject().put("success", true).put("environment", "A").toString(),
                    click(main, R.id.btActivateVdaComp, R.id.tvVdaStatus));
            assertEquals("Demo-VDA is activated", click(main, R.id.btVdaStatus, R.id.tvVdaStatus));
            assertEquals("A", new JSONObject(click(main, R.id.btVdaEnvironment, R.id.tvVdaMessage)).getString("environment"));
            contract = new JSONObject(click(main, R.id.btVdaContractInfo, R.id.tvVdaMessage));
            assertEquals(-1, contract.getInt("errorCode"));
            assertTrue(contract.getString("certificate").length() > 100);
        } finally {
            AndroidKeyStoreProvider.deleteAllEntries();
            AndroidKeyStoreProvider.uninstall();
        }
    }

    /** Clicks the button and waits for the worker thread's answer in the text view. */
    static String click(MainActivity main, int button, int answer) throws InterruptedException {
        main.findViewById(button).performClick();
        TextView view = main.findViewById(answer);
        return await(() -> "...".contentEquals(view.getText()) ? null : view.getText().toString());
    }
}
