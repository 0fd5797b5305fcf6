/*
 * Drives the actions of VdaCompCordovaPlugin, BindingLibPlugin and BindingLibMdsPlugin end to end.
 * Each test builds a CordovaHostActivity on a Robolectric device with a chosen lock screen and
 * biometric setup, sends actions over the host's prompt bridge and checks the JSON that reaches
 * the success or error callback. When an action opens a library screen, the test takes the Intent
 * the host started for a result, builds that activity from it, clicks through it and hands its
 * result code and Intent back to the host. Local HTTP services started by a test are kept in
 * fields and closed in tearDown, together with keystore entries, server overrides and the JVM-wide
 * cookie handler.
 */
package at.prilara.cordova;

import static at.prilara.testing.TestDevice.fingerprint;
import static at.prilara.testing.TestDevice.http;
import static at.prilara.testing.TestDevice.keyStore;
import static at.prilara.testing.TestDevice.startSigningService;
import static at.prilara.testing.TestDevice.touchFingerprint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import at.lanrotia.mobsig.library.DeregistrationActivity;
import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.RegistrationActivity;
import at.lanrotia.mobsig.library.SL1Activity;
import at.lanrotia.mobsig.library.SL2Activity;
import at.lanrotia.mobsig.library.Server;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.fragments.SL2SignViewFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LanroTiaClient;
import at.prilara.common.PreferencesAppIdService;
import at.prilara.common.QRScannerActivity;
import at.prilara.common.VdaComponentSelector;
import at.prilara.stubs.binding.BindingServiceStandIn;
import at.prilara.stubs.device.FingerprintSensor;
import at.prilara.stubs.eid.EidLoginStandIn;
import at.prilara.stubs.eid.OpenIdSpStandIn;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;
import at.prilara.stubs.mds.MdsLoginStandIn;
import at.prilara.stubs.saml.SamlServiceProvider;
import at.prilara.stubs.saml.SamlSpStandIn;
import at.prilara.stubs.signing.SigningServiceStandIn;
import at.prilara.testing.TestDevice;

import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import com.google.zxing.client.android.Intents;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The three Cordova plug-ins registered in res/xml/config.xml, called through the Cordova
 * framework's JS bridge in a CordovaActivity; each action's result is what reaches its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginsTest {

    /**
     * Application context that host() configures through shadows and that the assertions read
     * PreferenceData from.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by activate through startSigningService; tearDown closes it and clears the
     * SignatureServerConfig overrides only when it is non-null.
     */
    private SigningServiceStandIn service;
    /**
     * Each of these stays null unless the test started that service, and tearDown closes only the
     * non-null ones.
     */
    private BindingServiceStandIn bindingService;
    private MdsLoginStandIn mds;
    private SamlSpStandIn sp;
    private EidLoginStandIn eid;
    private OpenIdSpStandIn openIdSp;

    @After
    public void tearDown() {
        // Services built on another are closed first: the SAML SP before the MDS login, and the
        // OpenID SP before the eID login it was started with.
        if (sp != null) sp.close();
        if (openIdSp != null) openIdSp.close();
        if (eid != null) eid.close();
        if (mds != null) mds.close();
        if (bindingService != null) bindingService.close();
        if (service != null) {
            service.close();
            SignatureServerConfig.clearOverrides();
        }
        // Entries are deleted before the provider is uninstalled, so the next test's host()
        // installs an empty keystore.
        AndroidKeyStoreProvider.deleteAllEntries();
        AndroidKeyStoreProvider.uninstall();
        // the plug-in's setCookie and the MDS login's browser leave a JVM-wide cookie store
        CookieHandler.setDefault(null);
    }

    /** A device with a screen lock of sufficient complexity and, if asked, enrolled biometrics. */
    private CordovaHostActivity host(boolean lockScreen, boolean biometrics) {
        // a new process: no VDA component registered by an earlier test's plug-ins
        ReflectionHelpers.setStaticField(VdaComponentSelector.class, "instance", null);
        // A second host() call in one test acts as an app restart; those tests expect the earlier
        // activation or binding to still be there.
        AndroidKeyStoreProvider.install();
        // setIsDeviceSecure(false) is how the lock-screen test removes the screen lock; password
        // complexity stays HIGH in both cases.
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(lockScreen);
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        ShadowBiometricManager biometricManager = Shadow.extract(context.getSystemService(BiometricManager.class));
        // Without biometrics no authenticator type is set;
        // bindingLibPluginAnswersBindingMigrationAndInitialCheck still expects initialCheck to
        // report isAuthPossible on such a device.
        biometricManager.setCanAuthenticate(biometrics);
        if (biometrics) biometricManager.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        // setup() runs the host's onCreate, which loads the launch page and reads the bridge
        // secret before any exec is sent.
        return Robolectric.buildActivity(CordovaHostActivity.class).setup().get();
    }

    private CordovaHostActivity.Result call(CordovaHostActivity host, String service, String action, String args)
            throws Exception {
        // Suits actions that need no screen or finger: exec returns the callback id, and result
        // polls the bridge under it until the callback fires or TestDevice.WAIT has passed.
        return host.result(host.exec(service, action, args));
    }

    /** The library screen the action started for a result, as the plug-in's Intent asks for it. */
    private static Intent screen(CordovaHostActivity host, String className) throws InterruptedException {
        // getNextStartedActivityForResult takes the started entry off the shadow's list, so a
        // later call sees only an activity started after it.
        ShadowActivity.IntentForResult started = TestDevice.await(() -> shadowOf(host).getNextStartedActivityForResult());
        assertEquals(className, started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** The screen's result handed back to the host activity, and what it brought to the callback. */
    private static CordovaHostActivity.Result answer(CordovaHostActivity host, String id, Intent screen, int resultCode)
            throws Exception {
        // The data Intent is empty, so the callback gets only what the plug-in makes of the result
        // code; in the activateVda test RESULT_CANCELED arrives as UserCancellationException.
        shadowOf(host).receiveResult(screen, resultCode, new Intent());
        return host.result(id);
    }

    private static void await(BooleanSupplier probe) throws InterruptedException {
        // Maps false to null, so TestDevice.await keeps polling until the probe holds.
        TestDevice.await(() -> probe.getAsBoolean() ? true : null);
    }

    private static void click(Activity activity, int id) throws InterruptedException {
        // The view is looked up again after the wait, because the screen may create or enable it
        // only later.
        await(() -> activity.findViewById(id) != null && activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
        // Idling the main looper runs the work that the click posted before the test moves on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * activateVda against the signing service (stand-in): the registration screen the plug-in
     * starts is run through (second-factor key behind the fingerprint, activation code entered on
     * the service's web page), and its result is handed back to the host.
     */
    private CordovaHostActivity.Result activate(CordovaHostActivity host) throws Exception {
        service = startSigningService();
        // The callback id is taken before the registration screen runs; the answer reaches it only
        // after the screen's result is handed back to the host.
        String id = host.exec("VdaCompCordovaPlugin", "activateVda", "[{\"environment\": \"T\"}]");
        Intent intent = screen(host, RegistrationActivity.class.getName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        click(registration, R.id.buttonNext);
        // Answers the biometric prompt that protects the second-factor key being created.
        fingerprint(registration);
        click(registration, R.id.buttonActivationCode);
        await(() -> registration.findViewById(R.id.register_4_tan) != null
                && ((TextView) registration.findViewById(R.id.register_4_tan)).getText().length() > 0);
        // The code is displayed with "  -  " between its groups; removing that gives the bare
        // digits posted to the service, e.g. "1234  -  5678" becomes "12345678".
        String code = ((TextView) registration.findViewById(R.id.register_4_tan)).getText().toString().replace("  -  ", "");
        // The code is posted to the service's browser URL the way the activation web page would
        // send it.
        HttpsURLConnection page = LanroTiaClient.getHttpsURLConnection(
                SignatureServerConfig.getBrowserURL(Server.TEST), "POST", LanroTiaClient.TYPE_FORM_URLENCODED);
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            out.write(("code=" + code).getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Aktiviert"));
        // Next after activation finishes the screen; its own result code and Intent are passed to
        // the host unchanged.
        click(registration, R.id.buttonNext);
        await(registration::isFinishing);
        shadowOf(host).receiveResult(intent, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
        return host.result(id);
    }

    @Test
    public void vdaCompPluginActivatesTheDeviceAndAnswersFromTheSigningService() throws Exception {
        CordovaHostActivity host = host(true, true);

        CordovaHostActivity.Result activated = activate(host);
        assertTrue(activated.ok);
        // A successful activation returns the environment it was started with; requestSignature
        // then accepts the stored app token, so the service knows the device.
        assertEquals("T", activated.message.getString("environment"));
        String appToken = PreferenceData.getAppToken(context);
        assertTrue(service.requestSignature(appToken, "Vertrag") != null);

        assertTrue(call(host, "VdaCompCordovaPlugin", "isVdaActivated", "[]").message.getBoolean("success"));
        assertEquals("T", call(host, "VdaCompCordovaPlugin", "getVdaEnvironment", "[]").message.getString("environment"));
        // Contract type 0 after activation, against -1 on the fresh device in
        // vdaCompPluginAnswersAFreshDevice.
        assertEquals(0, call(host, "VdaCompCordovaPlugin", "getVdaContractType", "[]").message.getInt("type"));
        JSONObject contract = call(host, "VdaCompCordovaPlugin", "getVdaContractInfo", "[]").message;
        assertEquals(-1, contract.getInt("errorCode"));
        // The reported username is the app token's first eight characters, e.g. token "ab12cd34ef"
        // gives "ab12cd34".
        assertEquals(appToken.substring(0, 8), contract.getString("username"));
        assertTrue(contract.getString("serialNumberHex").length() > 0);
        assertEquals(0, call(host, "VdaCompCordovaPlugin", "getVdaEidRegistrationStatus", "[]").message.getInt("status"));
        assertTrue(call(host, "VdaCompCordovaPlugin", "setPushToken", "[{\"pushToken\": \"push-2\"}]").message.getBoolean("success"));
        assertTrue(call(host, "VdaCompCordovaPlugin", "enableVdaPush", "[{\"enable\": true}]").message.getBoolean("success"));

        // The callback only answers success, so the two effects checked below are polled for.
        assertTrue(call(host, "VdaCompCordovaPlugin", "destroyVdaSilent", "[]").message.getBoolean("success"));
        // the app token is unlinked on the service, then the library's data is wiped
        await(() -> service.requestSignature(appToken, "Vertrag") == null && !PreferenceData.isActivated(context));
    }

    @Test
    public void vdaCompPluginCreateSignatureSignsInTheSl2ScreenAndResumesWithItsAnswer() throws Exception {
        CordovaHostActivity host = host(true, true);
        activate(host);
        String appToken = PreferenceData.getAppToken(context);
        // The same password that sign types into the SL2 screen's password field.
        service.setSignaturePassword(appToken, "Geheim-123");
        // a service's "call" to the VDA, the signature command in reqParams.slcommand
        JSONObject sign = new JSONObject().put("v", "2.0").put("reqID", "req-1").put("transactionID", "tx-1")
                .put("payload", new JSONObject().put("name", "createCAdES").put("params", new JSONObject().put("content", "Kaufvertrag Nr. 7")));
        // The inner createCAdES request travels in reqParams.slcommand as URL-safe Base64 without
        // line breaks; both requests share transaction tx-1, under which getSl2Reference later
        // finds the signature.
        JSONObject command = new JSONObject().put("v", "2.0").put("reqID", "req-0").put("transactionID", "tx-1")
                .put("payload", new JSONObject().put("name", "call").put("params", new JSONObject()
                        .put("url", "https://www.handy-signatur.at/mobile/https-security-layer-request/default.aspx")
                        .put("reqParams", new JSONObject().put("slcommand", Base64.encodeToString(
                                sign.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)))));

        // sl2Command is the command's JSON as a string, inside the single object of the args
        // array.
        String id = host.exec("VdaCompCordovaPlugin", "createSignature",
                new org.json.JSONArray().put(new JSONObject().put("sl2Command", command.toString())).toString());
        Intent intent = screen(host, SL2Activity.class.getName());
        assertEquals("app://app", intent.getData().getQueryParameter("slIPCReturnUrl"));
        sign(host, intent);
        // The answer arrives once sign has handed SL2Activity's result back to the host.
        CordovaHostActivity.Result signed = host.result(id);

        assertTrue(signed.ok);
        assertEquals("createCAdES", signed.message.getJSONObject("payload").getString("name"));
        assertTrue(signed.message.getJSONObject("payload").getJSONObject("result").has("signedPayload"));
        // The service has received a signature for transaction tx-1.
        assertTrue(service.getReceivedSignature(service.getSl2Reference("tx-1")) != null);
    }

    /** SL2Activity as the plug-in started it: the password, the signature view, the fingerprint; its result back to the host. */
    private static void sign(CordovaHostActivity host, Intent intent) throws Exception {
        // The calling activity is set on the shadow before setup, so the screen already has the
        // host as its caller when it is created.
        ActivityController<SL2Activity> controller = Robolectric.buildActivity(SL2Activity.class, intent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(host, CordovaHostActivity.class));
        SL2Activity sl2 = controller.setup().get();
        // The password field may appear only after setup, so the test waits for it before typing.
        await(() -> sl2.findViewById(R.id.sl2_pwd) != null);
        ((TextView) sl2.findViewById(R.id.sl2_pwd)).setText("Geheim-123");
        click(sl2, R.id.buttonNext);
        // The first Next takes the password; once SL2SignViewFragment fills flContent, the second
        // Next asks for the fingerprint.
        await(() -> sl2.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof SL2SignViewFragment);
        click(sl2, R.id.buttonNext);
        fingerprint(sl2);
        await(sl2::isFinishing);
        shadowOf(host).receiveResult(intent, shadowOf(sl2).getResultCode(), shadowOf(sl2).getResultIntent());
    }

    @Test
    public void vdaCompPluginAnswersAFreshDevice() throws Exception {
        CordovaHostActivity host = host(true, true);

        // The values for a device that was never activated: not activated, supported, contract
        // type -1, contract info error code 1, registration status -1.
        assertFalse(call(host, "VdaCompCordovaPlugin", "isVdaActivated", "[]").message.getBoolean("success"));
        assertTrue(call(host, "VdaCompCordovaPlugin", "isDeviceSupported", "[]").message.getBoolean("success"));
        assertEquals(-1, call(host, "VdaCompCordovaPlugin", "getVdaContractType", "[]").message.getInt("type"));
        assertEquals(1, call(host, "VdaCompCordovaPlugin", "getVdaContractInfo", "[]").message.getInt("errorCode"));
        assertEquals(-1, call(host, "VdaCompCordovaPlugin", "getVdaEidRegistrationStatus", "[]").message.getInt("status"));
        // not activated yet: refused
        for (String action : new String[] {"getVdaEnvironment", "enableVdaPush", "createSignature"}) {
            // One args object carries both enable and sl2Command, so the same array serves all
            // three actions, and each is refused with VdaNotYetActivatedException as its cause.
            CordovaHostActivity.Result refused = call(host, "VdaCompCordovaPlugin", action, "[{\"enable\": true, \"sl2Command\": \"{}\"}]");
            assertFalse(action, refused.ok);
            assertEquals(action, "VdaNotYetActivatedException", refused.message.getString("cause"));
        }

        // setPushToken works before activation and stores the token in PreferenceData;
        // destroyVdaSilent also reports success when nothing is activated.
        CordovaHostActivity.Result token = call(host, "VdaCompCordovaPlugin", "setPushToken", "[{\"pushToken\": \"push-1\"}]");
        assertTrue(token.message.getBoolean("success"));
        assertEquals("push-1", PreferenceData.getPushId(context));
        assertTrue(call(host, "VdaCompCordovaPlugin", "destroyVdaSilent", "[]").message.getBoolean("success"));

        // An unknown action reaches the error callback, with the action named in error-message.
        CordovaHostActivity.Result unknown = call(host, "VdaCompCordovaPlugin", "noSuchAction", "[]");
        assertFalse(unknown.ok);
        assertEquals("Action: noSuchAction", unknown.message.getString("error-message"));
    }

    @Test
    public void vdaCompPluginActivateVdaStartsTheRegistrationForTheGivenEnvironment() throws Exception {
        CordovaHostActivity host = host(true, true);

        // Environment "T" becomes Server.TEST in the "server" extra, helpTextId 2 becomes the
        // HelpTextId extra, and the host app id comes from PreferencesAppIdService.
        String id = host.exec("VdaCompCordovaPlugin", "activateVda", "[{\"environment\": \"T\", \"helpTextId\": 2}]");
        Intent registration = screen(host, RegistrationActivity.class.getName());

        assertEquals(Server.TEST, registration.getStringExtra("server"));
        assertEquals(2, registration.getIntExtra("HelpTextId", 0));
        assertEquals(new PreferencesAppIdService(context).getCurrentAppId(), registration.getStringExtra("hostAppId"));
        // Cancelling the registration screen reaches the error callback with
        // UserCancellationException as its cause.
        CordovaHostActivity.Result cancelled = answer(host, id, registration, Activity.RESULT_CANCELED);
        assertFalse(cancelled.ok);
        assertEquals("UserCancellationException", cancelled.message.getString("cause"));
    }

    @Test
    public void vdaCompPluginResetPasswordRunsTheStartLegOfThePasswordReset() throws Exception {
        CordovaHostActivity host = host(true, true);
        activate(host);

        // bindingExists true becomes bindingCert 1, and the blank otp " " is not passed on as an
        // extra.
        String id = host.exec("VdaCompCordovaPlugin", "resetPassword", "[{\"bindingExists\": true, \"otp\": \" \"}]");
        Intent intent = screen(host, PwdResetActivity.class.getName());
        assertEquals(1, intent.getIntExtra("bindingCert", 0));
        assertFalse(intent.hasExtra("otp"));
        PwdResetActivity reset = Robolectric.buildActivity(PwdResetActivity.class, intent).setup().get();
        // The start leg: the start button, Next, the fingerprint, then the confirmation button.
        click(reset, R.id.pwd_reset_start);
        click(reset, R.id.buttonNext);
        fingerprint(reset);
        click(reset, R.id.pwd_ok);
        shadowOf(host).receiveResult(intent, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        CordovaHostActivity.Result started = host.result(id);

        assertTrue(started.ok);
        // -1 is the value of Activity.RESULT_OK, so the callback carries the screen's result code
        // as is.
        assertEquals(-1, started.message.getInt("resultCode"));
        // the service has sent the letter with the code for the second leg
        String letter = new String(LanroTiaClient.getHttpsURLConnection(SignatureServerConfig.getBrowserURL(Server.TEST)
                .replace("/activation", "/post?session=" + reset.getSession()), "GET", "text/plain").getInputStream()
                .readAllBytes(), StandardCharsets.UTF_8);
        // At least six digits remain once every non-digit is removed from the letter.
        assertTrue(letter, letter.replaceAll("\\D", "").length() >= 6);
    }

    @Test
    public void vdaCompPluginShowVdaSignaturesAsksTheServiceForOpenSignatures() throws Exception {
        CordovaHostActivity host = host(true, true);
        activate(host);

        // helpTextId 3 becomes the HelpTextId extra of SL1Activity.
        String id = host.exec("VdaCompCordovaPlugin", "showVdaSignatures", "[{\"helpTextId\": 3}]");
        Intent intent = screen(host, SL1Activity.class.getName());
        assertEquals(3, intent.getIntExtra("HelpTextId", 0));
        SL1Activity list = Robolectric.buildActivity(SL1Activity.class, intent).setup().get();
        // none open at the service: the user goes back
        click(list, R.id.buttonBack);
        await(list::isFinishing);
        shadowOf(host).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        CordovaHostActivity.Result none = host.result(id);

        assertTrue(none.ok);
        // Going back from SL1Activity gives result code 5, which still reaches the success
        // callback.
        assertEquals(5, none.message.getInt("resultCode"));
    }

    @Test
    public void vdaCompPluginHandleVdaPushOpensTheSignaturesWithThePushData() throws Exception {
        CordovaHostActivity host = host(true, true);

        // pushData is itself a JSON string, escaped inside the args, and reaches SL1Activity
        // unchanged as the pushData extra.
        String id = host.exec("VdaCompCordovaPlugin", "handleVdaPush", "[{\"pushData\": \"{\\\"tan\\\": 1}\"}]");
        Intent list = screen(host, SL1Activity.class.getName());

        assertEquals("{\"tan\": 1}", list.getStringExtra("pushData"));
        // SL1Activity's only way out, once the pushed signature is signed, is back (5)
        CordovaHostActivity.Result signed = answer(host, id, list, 5);
        // Result code 5 is answered as success on this action.
        assertTrue(signed.ok);
        assertTrue(signed.message.getBoolean("success"));
    }

    @Test
    public void vdaCompPluginDestroyVdaUnlinksTheDeviceInTheDeregistrationScreen() throws Exception {
        CordovaHostActivity host = host(true, true);
        activate(host);
        String appToken = PreferenceData.getAppToken(context);

        String id = host.exec("VdaCompCordovaPlugin", "destroyVda", "[]");
        Intent intent = screen(host, DeregistrationActivity.class.getName());
        DeregistrationActivity deregistration = Robolectric.buildActivity(DeregistrationActivity.class, intent).setup().get();
        // The deregister button opens a confirmation dialog, and only its positive button goes on.
        click(deregistration, R.id.deregisterButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(deregistration::isFinishing);
        shadowOf(host).receiveResult(intent, shadowOf(deregistration).getResultCode(), shadowOf(deregistration).getResultIntent());
        CordovaHostActivity.Result done = host.result(id);

        assertTrue(done.ok);
        assertTrue(done.message.getBoolean("success"));
        // Locally the library is no longer activated, and the service refuses a signature request
        // for the old app token.
        assertFalse(PreferenceData.isActivated(context));
        assertTrue(service.requestSignature(appToken, "Vertrag") == null);
    }

    @Test
    public void bindingLibPluginAnswersBindingMigrationAndInitialCheck() throws Exception {
        // No biometrics are enrolled; none of these actions needs a fingerprint.
        CordovaHostActivity host = host(true, false);

        CordovaHostActivity.Result binding = call(host, "BindingLibPlugin", "hasBinding", "[]");
        assertTrue(binding.ok);
        assertFalse(binding.message.getBoolean("success"));
        // On a device without a binding, destroyBinding reports no success, while destroySession
        // reports success.
        assertFalse(call(host, "BindingLibPlugin", "destroyBinding", "[]").message.getBoolean("success"));
        assertTrue(call(host, "BindingLibPlugin", "destroySession", "[]").message.getBoolean("success"));

        // a login through the VDA needs it activated
        CordovaHostActivity.Result vda = call(host, "BindingLibPlugin", "createBinding", "[{\"url\": \"http://127.0.0.1:9/binding\", \"moavda\": 3}]");
        // moavda 3 is the login through the VDA, refused before activation with
        // VdaNotYetActivatedException.
        assertEquals("VdaNotYetActivatedException", vda.message.getString("cause"));

        CordovaHostActivity.Result migration = call(host, "BindingLibPlugin", "bindingKeyNeedsMigration201904", "[]");
        assertTrue(migration.ok);
        assertFalse(migration.message.getBoolean("success"));

        CordovaHostActivity.Result check = call(host, "BindingLibPlugin", "initialCheck", "[]");
        assertTrue(check.ok);
        assertTrue(check.message.getBoolean("isAuthPossible"));
        assertTrue(check.message.getBoolean("isDeviceNotRooted"));

        CordovaHostActivity.Result unknown = call(host, "BindingLibPlugin", "noSuchAction", "[]");
        assertFalse(unknown.ok);
        assertEquals("Action: noSuchAction", unknown.message.getString("error-message"));
    }

    /** Puts the finger on the biometric prompt as soon as it shows, and gives what reached the callback. */
    private static CordovaHostActivity.Result touched(CordovaHostActivity host, String id) throws Exception {
        // Touches the sensor when the prompt shows, then waits for the callback under the given
        // id.
        touchFingerprint();
        return host.result(id);
    }

    /** The MDS login (SAML IdP) trusting the binding service's CA, and a SAML SP of it. */
    private void loginServices() throws Exception {
        // The MDS login is started with the binding service's URL and trusts its CA, so it accepts
        // binding certificates that CA issued.
        mds = MdsLoginStandIn.start(bindingService.getBindingUrl());
        mds.trustBindingCa(bindingService.getCaCertificate());
        sp = SamlSpStandIn.start(mds);
    }

    /** The binding service that sends the app to the MDS login (with the QR code's JWT), and an SP of that login. */
    private void mdsBindingServices() throws Exception {
        bindingService = BindingServiceStandIn.start();
        loginServices();
        // The binding service sends the app to the MDS login's SSO URL and takes the subject from
        // the SAML assertion posted to its /saml/acs.
        bindingService.setLoginUrl(mds.getSsoUrl());
        bindingService.setAssertionReader(new SamlServiceProvider(bindingService.getBindingUrl(),
                bindingService.getBindingUrl() + "/saml/acs", mds)::subjectOfPosted);
    }

    /** createBinding with the binding service (stand-in), a login without VDA, the finger on the prompt. */
    private CordovaHostActivity.Result bind(CordovaHostActivity host) throws Exception {
        bindingService = BindingServiceStandIn.start();
        // moavda 0 is a login without the VDA; the service URL is put into the args by string
        // concatenation.
        return touched(host, host.exec("BindingLibPlugin", "createBinding", "[{\"url\": \"" + bindingService.getBindingUrl() + "\", \"moavda\": 0}]"));
    }

    @Test
    public void bindingLibPluginCreatesTheBindingThroughTheVdaLoginAsTheFirstCallAfterTheStart() throws Exception {
        // The first host activates the VDA; a second host() below starts the app again with that
        // activation kept.
        activate(host(true, true));
        service.setSignaturePassword(PreferenceData.getAppToken(context), "Geheim-123");
        bindingService = BindingServiceStandIn.start();
        eid = EidLoginStandIn.start();
        // The eID login trusts the signing service's CA, so a login signed in the SL2 screen is
        // accepted.
        eid.trustSignatureIssuer(service.getCaCertificate());
        bindingService.setLogin(eid::startLogin);
        // the app started again: the VDA plug-in is loaded at the start, not first called
        CordovaHostActivity host = host(true, true);

        String id = host.exec("BindingLibPlugin", "createBinding", "[{\"url\": \"" + bindingService.getBindingUrl() + "\", \"moavda\": 3}]");
        // A fingerprint may be asked before SL2Activity starts, so the probe touches the sensor
        // whenever it waits; peek leaves the started activity for screen() to take.
        await(() -> {
            if (FingerprintSensor.isWaiting()) FingerprintSensor.touch();
            return shadowOf(host).peekNextStartedActivityForResult() != null;
        });
        sign(host, screen(host, SL2Activity.class.getName()));
        CordovaHostActivity.Result created = host.result(id);

        assertTrue(created.ok);
        // The binding's subject equals the subject of the device's signature certificate at the
        // signing service.
        assertEquals(service.getSignatureCertificate(PreferenceData.getAppToken(context)).getSubjectX500Principal().getName(),
                bindingService.getBindings().get(0).subject);
    }

    @Test
    public void bindingLibPluginStartAuthOpenIdSignsInAtTheSpWithTheBinding() throws Exception {
        CordovaHostActivity.Result login = openIdLogin(true);

        assertTrue(login.ok);
        // Opening the returned url shows the SP's signed-in page, and the SP has exactly one
        // login.
        assertTrue(http(login.message.getString("url"), null).contains("Angemeldet: Max Mustermann"));
        assertEquals(1, openIdSp.getLogins().size());
    }

    @Test
    public void bindingLibPluginStartAuthOpenIdAnswersWithoutTheSuccessUrl() throws Exception {
        CordovaHostActivity.Result login = openIdLogin(false);

        assertTrue(login.message.getBoolean("success"));
        // With returnSuccessUrl false the answer has success but no url.
        assertFalse(login.message.has("url"));
    }

    /** An OpenID login at the SP stand-in through the binding, answered in the consent dialog. */
    private CordovaHostActivity.Result openIdLogin(boolean returnSuccessUrl) throws Exception {
        CordovaHostActivity host = host(true, true);
        bind(host);
        eid = EidLoginStandIn.start();
        eid.trustBindingIssuer(bindingService.getCaCertificate());
        openIdSp = OpenIdSpStandIn.start(eid);
        // Redirects are not followed, so the Location header of the SP's start page gives the
        // login URL to pass to startAuthOpenId.
        HttpURLConnection spStart = (HttpURLConnection) new URL(openIdSp.getUrl()).openConnection();
        spStart.setInstanceFollowRedirects(false);
        String loginUrl = spStart.getHeaderField("Location");

        String id = host.exec("BindingLibPlugin", "startAuthOpenId", new org.json.JSONArray().put(new JSONObject()
                .put("url", loginUrl).put("moavda", 0).put("returnSuccessUrl", returnSuccessUrl)).toString());
        // The plug-in shows its consent dialog as a fragment on the host; bt_login in it consents,
        // then the fingerprint completes the login.
        await(() -> host.getSupportFragmentManager().findFragmentByTag("AndroidDialogEidUiFragment") != null);
        host.getSupportFragmentManager().findFragmentByTag("AndroidDialogEidUiFragment").requireView()
                .findViewById(at.prilara.oegvat.R.id.bt_login).performClick();
        return touched(host, id);
    }

    @Test
    public void bindingLibPluginCreatesTheBindingLogsInWithItAndDestroysIt() throws Exception {
        CordovaHostActivity host = host(true, true);
        CordovaHostActivity.Result created = bind(host);

        assertTrue(created.ok);
        // The binding certificate in the keystore has the serial the binding service recorded for
        // it, and hasBinding now answers the same subject.
        assertEquals(BindingServiceStandIn.DEFAULT_SUBJECT, created.message.getString("subject"));
        assertEquals(bindingService.getBindings().get(0).serial,
                ((X509Certificate) keyStore().getCertificate("binding-cert")).getSerialNumber());
        assertEquals(BindingServiceStandIn.DEFAULT_SUBJECT, call(host, "BindingLibPlugin", "hasBinding", "[]").message.getString("subject"));

        loginServices();
        // startAuth with the SP's URL goes through the MDS login built on the binding service's
        // CA.
        CordovaHostActivity.Result login = touched(host, host.exec("BindingLibPlugin", "startAuth", "[{\"url\": \"" + sp.getUrl() + "\"}]"));
        // signed in at the SP, its session cookie in the WebView's store
        assertTrue(login.message.getBoolean("success"));
        assertTrue(sp.getSignedIn().contains(BindingServiceStandIn.DEFAULT_SUBJECT));
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(sp.getUrl()).contains(SamlSpStandIn.SESSION_COOKIE + "="));

        // revokeVda true leads to a revocation with reason 2, and both keystore aliases are gone.
        CordovaHostActivity.Result destroyed = call(host, "BindingLibPlugin", "destroyBinding", "[{\"revokeVda\": true}]");
        assertEquals(BindingServiceStandIn.DEFAULT_SUBJECT, destroyed.message.getString("subject"));
        assertEquals(2, bindingService.getRevocations().get(0).reason);
        assertFalse(keyStore().containsAlias("binding-key") || keyStore().containsAlias("binding-cert"));
    }

    @Test
    public void bindingLibPluginCreatesTheBindingFromAnMdsQrCodeUrl() throws Exception {
        String subject = "CN=Erika Musterfrau,SERIALNUMBER=BF:mds-4711";
        CordovaHostActivity host = host(true, true);
        mdsBindingServices();
        // newBindingQrCode returns JSON whose url field is what createQrBinding takes, unlike the
        // BindingLibMdsPlugin test, which passes the whole code.
        String url = new JSONObject(mds.newBindingQrCode(subject)).getString("url");

        CordovaHostActivity.Result created = touched(host, host.exec("BindingLibPlugin", "createQrBinding", "[{\"url\": \"" + url + "\"}]"));

        assertTrue(created.ok);
        assertEquals(subject, created.message.getString("subject"));
        // The MDS login signed in exactly this one subject.
        assertEquals(List.of(subject), mds.getSignedIn());
        assertEquals(bindingService.getBindings().get(0).serial,
                ((X509Certificate) keyStore().getCertificate("binding-cert")).getSerialNumber());
    }

    @Test
    public void bindingLibPluginCreatesAnEidasBindingWithTheLoginPagesQrCode() throws Exception {
        CordovaHostActivity host = host(true, true);
        bindingService = BindingServiceStandIn.start();
        eid = EidLoginStandIn.start();
        bindingService.setLogin(eid::startLogin);

        String id = host.exec("BindingLibPlugin", "createEidasBinding", "[{\"url\": \"" + bindingService.getBindingUrl() + "\"}]");
        // The same probe as in the VDA-login test: touch whenever the sensor waits, until the QR
        // scanner has been started.
        await(() -> {
            if (FingerprintSensor.isWaiting()) FingerprintSensor.touch();
            return shadowOf(host).peekNextStartedActivityForResult() != null;
        });
        Intent scan = screen(host, QRScannerActivity.class.getName());
        // the user opens the page the scanner names in a browser and scans its code
        Matcher web = Pattern.compile("http://\\S+/eidas\\?pendingid=[\\w-]+").matcher(scan.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        assertTrue(web.find());
        Matcher qr = Pattern.compile("<pre id=\"qr\">([^<]+)</pre>").matcher(http(web.group(), null));
        assertTrue(qr.find());
        // The code is delivered to the host as if the scanner had read it.
        shadowOf(host).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, qr.group(1)));
        String pendingId = web.group().substring(web.group().indexOf('=') + 1);
        // The eID login is completed for that pending id with the given eidasId, and the binding's
        // subject then carries that id as CN.
        await(() -> http(eid.getBaseUrl() + "/eidas", "pendingid=" + pendingId + "&eidasId=DE/AT/0123456789").contains("Angemeldet"));
        CordovaHostActivity.Result created = host.result(id);

        assertTrue(created.ok);
        assertTrue(created.message.getString("subject").contains("CN=DE/AT/0123456789"));
        assertEquals(bindingService.getBindings().get(0).serial,
                ((X509Certificate) keyStore().getCertificate("binding-cert")).getSerialNumber());
    }

    @Test
    public void bindingLibPluginExtendedCheckSignsTheCsrBehindTheFingerprint() throws Exception {
        CordovaHostActivity host = host(true, true);
        // initialCheck is called before extendedCheck in this test; its answer is not checked
        // here.
        call(host, "BindingLibPlugin", "initialCheck", "[]");

        String id = host.exec("BindingLibPlugin", "extendedCheck", "[]");
        touchFingerprint();
        CordovaHostActivity.Result check = host.result(id);

        assertTrue(check.ok);
        for (String name : new String[] {"canGenerateKeyPair", "canAuthUser", "canCreateCSR", "isAttestationValid"})
            assertTrue(name, check.message.getBoolean(name));
        // extendedCheck leaves its key pair under the alias check-binding-key.
        assertTrue(keyStore().containsAlias("check-binding-key"));
    }

    @Test
    public void pluginsRefuseADeviceWithoutLockScreenAndDestroyTheBinding() throws Exception {
        // A binding is created on a secure device; the second host has neither a screen lock nor
        // biometrics.
        bind(host(true, true));
        // the lock screen removed, the app started again
        CordovaHostActivity host = host(false, false);

        assertFalse(call(host, "VdaCompCordovaPlugin", "isDeviceSupported", "[]").message.getBoolean("success"));
        for (String service : new String[] {"BindingLibPlugin", "BindingLibMdsPlugin"}) {
            CordovaHostActivity.Result binding = call(host, service, "hasBinding", "[]");
            assertFalse(binding.ok);
            // Both binding plug-ins refuse with UnsupportedDeviceException and cause-message
            // NO_PIN_SET; the binding certificate is removed and exactly one revocation is sent.
            assertEquals("UnsupportedDeviceException", binding.message.getString("error"));
            assertEquals("NO_PIN_SET", binding.message.getString("cause-message"));
        }
        assertFalse(keyStore().containsAlias("binding-cert"));
        assertEquals(1, bindingService.getRevocations().size());
    }

    @Test
    public void pluginsRefuseARootedDevice() throws Exception {
        // a root manager app installed
        PackageInfo rootManager = new PackageInfo();
        rootManager.packageName = "com.topjohnwu.magisk";
        // The package is installed before host(), so the plug-ins see it from their first call.
        shadowOf(context.getPackageManager()).installPackage(rootManager);
        CordovaHostActivity host = host(true, true);

        for (String service : new String[] {"BindingLibPlugin", "BindingLibMdsPlugin"}) {
            CordovaHostActivity.Result binding = call(host, service, "hasBinding", "[]");
            assertFalse(binding.ok);
            // Both binding plug-ins answer hasBinding through the error callback with
            // DeviceIntegrityException as the cause.
            assertEquals("DeviceIntegrityException", binding.message.getString("cause"));
        }
    }

    @Test
    public void bindingLibMdsPluginCreatesTheBindingFromTheScannedCodeAndDestroysIt() throws Exception {
        String subject = "CN=Erika Musterfrau,SERIALNUMBER=BF:mds-4711";
        CordovaHostActivity host = host(true, true);
        mdsBindingServices();

        String id = host.exec("BindingLibMdsPlugin", "createBinding", "[{\"qrTitle\": \"Bindung\", \"qrPrompt\": \"Code scannen\"}]");
        Intent scan = screen(host, QRScannerActivity.class.getName());
        // qrPrompt becomes the scanner's prompt message.
        assertEquals("Code scannen", scan.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        // Here the scanned text is the whole QR code JSON, not just its url field.
        shadowOf(host).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, mds.newBindingQrCode(subject)));
        CordovaHostActivity.Result created = touched(host, id);

        assertTrue(created.ok);
        assertEquals(subject, created.message.getString("subject"));
        assertEquals(subject, bindingService.getBindings().get(0).subject);
        assertTrue(keyStore().containsAlias("binding-key"));
        // The key pair stays under binding-key, and hasBinding answers the bound subject.
        assertEquals(subject, call(host, "BindingLibMdsPlugin", "hasBinding", "[]").message.getString("subject"));

        // the SP sends the browser to the MDS login, whose page asks the app to sign its challenge
        CookieHandler.setDefault(new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL));
        // The default cookie handler set above lets the connection follow the SP's redirects to
        // the MDS login page, which calls sendChallenge; its second argument is the challenge to
        // sign.
        HttpURLConnection spPage = (HttpURLConnection) new URL(sp.getUrl()).openConnection();
        Matcher challenge = Pattern.compile("sendChallenge\\('([^']*)', '([^']*)'").matcher(new String(spPage.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(challenge.find());
        // The proceed URL is the final page URL without its fragment, plus _eventId_proceed=1.
        String proceed = spPage.getURL().toString().split("#")[0] + "&_eventId_proceed=1";
        // doNotLoadUrl true makes the plug-in answer with the url and cookie instead of loading
        // the page, and the test replays them.
        CordovaHostActivity.Result login = touched(host, host.exec("BindingLibMdsPlugin", "startAuth", new org.json.JSONArray().put(new JSONObject()
                .put("url", proceed).put("challenge", challenge.group(2)).put("appName", "Demo App").put("doNotLoadUrl", true)).toString()));
        HttpURLConnection loggedIn = (HttpURLConnection) new URL(login.message.getString("url")).openConnection();
        // Only the name=value part before the first ';' is sent back as the Cookie header.
        loggedIn.setRequestProperty("Cookie", login.message.getString("cookie").split(";")[0]);
        String page = new String(loggedIn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("Angemeldet als <span id=\"subject\">" + subject + "</span>"));
        assertTrue(sp.getSignedIn().contains(subject));
        // destroyBinding answers the destroyed subject and removes the binding certificate.
        assertEquals(subject, call(host, "BindingLibMdsPlugin", "destroyBinding", "[]").message.getString("subject"));
        assertFalse(keyStore().containsAlias("binding-cert"));
    }

    @Test
    public void bindingLibMdsPluginAnswersBindingAndDestroysTheSession() throws Exception {
        // Without a binding, hasBinding answers success false through the success callback, and so
        // does destroyBinding.
        CordovaHostActivity host = host(true, false);

        CordovaHostActivity.Result binding = call(host, "BindingLibMdsPlugin", "hasBinding", "[]");
        assertTrue(binding.ok);
        assertFalse(binding.message.getBoolean("success"));
        assertFalse(call(host, "BindingLibMdsPlugin", "destroyBinding", "[]").message.getBoolean("success"));

        // destroySession reports success with no binding and no session set up.
        CordovaHostActivity.Result session = call(host, "BindingLibMdsPlugin", "destroySession", "[]");
        assertTrue(session.ok);
        assertTrue(session.message.getBoolean("success"));
    }
}
