package at.prilara.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import at.lanrotia.mobsig.library.RegistrationActivity;
import at.lanrotia.mobsig.library.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * The three Cordova plug-ins registered in res/xml/config.xml, called through the Cordova
 * framework's JS bridge in a CordovaActivity; each action's result is what reaches its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A device with a screen lock of sufficient complexity and, if asked, enrolled biometrics. */
    private CordovaHostActivity host(boolean lockScreen, boolean biometrics) {
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(lockScreen);
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        ShadowBiometricManager biometricManager = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometricManager.setCanAuthenticate(biometrics);
        return Robolectric.buildActivity(CordovaHostActivity.class).setup().get();
    }

    private CordovaHostActivity.Result call(CordovaHostActivity host, String service, String action, String args)
            throws Exception {
        return host.result(host.exec(service, action, args));
    }

    @Test
    public void vdaCompPluginAnswersStatusSupportAndEnvironmentOnAFreshDevice() throws Exception {
        CordovaHostActivity host = host(true, true);

        CordovaHostActivity.Result activated = call(host, "VdaCompCordovaPlugin", "isVdaActivated", "[]");
        assertTrue(activated.ok);
        assertFalse(activated.message.getBoolean("success"));

        CordovaHostActivity.Result supported = call(host, "VdaCompCordovaPlugin", "isDeviceSupported", "[]");
        assertTrue(supported.ok);
        assertTrue(supported.message.getBoolean("success"));

        // not activated yet: the environment is refused
        CordovaHostActivity.Result environment = call(host, "VdaCompCordovaPlugin", "getVdaEnvironment", "[]");
        assertFalse(environment.ok);
        assertEquals("VdaNotYetActivatedException", environment.message.getString("cause"));

        CordovaHostActivity.Result unknown = call(host, "VdaCompCordovaPlugin", "noSuchAction", "[]");
        assertFalse(unknown.ok);
        assertEquals("Action: noSuchAction", unknown.message.getString("error-message"));
    }

    @Test
    public void vdaCompPluginActivateVdaStartsTheRegistrationForTheGivenEnvironment() throws Exception {
        CordovaHostActivity host = host(true, true);

        host.exec("VdaCompCordovaPlugin", "activateVda", "[{\"environment\": \"T\"}]");
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(host).getNextStartedActivity();
        }

        assertEquals(RegistrationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Server.TEST, started.getStringExtra("server"));
    }

    @Test
    public void bindingLibPluginAnswersBindingMigrationAndInitialCheck() throws Exception {
        CordovaHostActivity host = host(true, false);

        CordovaHostActivity.Result binding = call(host, "BindingLibPlugin", "hasBinding", "[]");
        assertTrue(binding.ok);
        assertFalse(binding.message.getBoolean("success"));

        CordovaHostActivity.Result migration = call(host, "BindingLibPlugin", "bindingKeyNeedsMigration201904", "[]");
        assertTrue(migration.ok);
        assertFalse(migration.message.getBoolean("success"));

        CordovaHostActivity.Result check = call(host, "BindingLibPlugin", "initialCheck", "[]");
        assertTrue(check.ok);
        assertTrue(check.message.getBoolean("isAuthPossible"));
        // root and attestation are judged from the host Robolectric runs on; only their presence
        assertTrue(check.message.has("isDeviceNotRooted") && check.message.has("isAttestationSupported"));

        CordovaHostActivity.Result unknown = call(host, "BindingLibPlugin", "noSuchAction", "[]");
        assertFalse(unknown.ok);
        assertEquals("Action: noSuchAction", unknown.message.getString("error-message"));
    }

    @Test
    public void pluginsRefuseADeviceWithoutLockScreenOrBiometrics() throws Exception {
        CordovaHostActivity host = host(false, false);

        assertFalse(call(host, "VdaCompCordovaPlugin", "isDeviceSupported", "[]").message.getBoolean("success"));
        for (String service : new String[] {"BindingLibPlugin", "BindingLibMdsPlugin"}) {
            CordovaHostActivity.Result binding = call(host, service, "hasBinding", "[]");
            assertFalse(binding.ok);
            assertEquals("UnsupportedDeviceException", binding.message.getString("error"));
            assertEquals("NO_PIN_SET", binding.message.getString("cause-message"));
        }
    }

    @Test
    public void bindingLibMdsPluginAnswersBindingAndDestroysTheSession() throws Exception {
        CordovaHostActivity host = host(true, false);

        CordovaHostActivity.Result binding = call(host, "BindingLibMdsPlugin", "hasBinding", "[]");
        assertTrue(binding.ok);
        assertFalse(binding.message.getBoolean("success"));

        CordovaHostActivity.Result session = call(host, "BindingLibMdsPlugin", "destroySession", "[]");
        assertTrue(session.ok);
        assertTrue(session.message.getBoolean("success"));
    }
}
