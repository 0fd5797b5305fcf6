/*
 * Drives MainActivity's VDA tab end to end under Robolectric. Each test clicks a tab button,
 * builds the library screen from the intent the tab started for a result, works through it as a
 * user would, and hands that screen's result back to the tab. The signing service and the key
 * store provider are set up for each test and removed afterwards, so tests share no keys or server
 * state. A device is activated either by an activation code that the browser helper posts to the
 * service's page when the camera permission is missing, or by a QR payload fed into the barcode
 * view. The helpers wait through TestDevice.await. A tab's answer is caught by first setting its
 * text view to ... and then waiting for the text to change.
 */
package at.prilara.eidappandroid;

import static at.prilara.testing.TestDevice.await;
import static at.prilara.testing.TestDevice.decoded;
import static at.prilara.testing.TestDevice.fingerprint;
import static at.prilara.testing.TestDevice.idle;
import static at.prilara.testing.TestDevice.keyStore;
import static at.prilara.testing.TestDevice.secureDevice;
import static at.prilara.testing.TestDevice.startMain;
import static at.prilara.testing.TestDevice.startSigningService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static at.lanrotia.mobsig.library.R.id.buttonActivationCode;
import static at.lanrotia.mobsig.library.R.id.buttonBack;
import static at.lanrotia.mobsig.library.R.id.buttonNext;
import static at.lanrotia.mobsig.library.R.id.buttonShow;
import static at.lanrotia.mobsig.library.R.id.checkBox1;
import static at.lanrotia.mobsig.library.R.id.checkBox2;
import static at.lanrotia.mobsig.library.R.id.deregisterButton;
import static at.lanrotia.mobsig.library.R.id.qrViewHandler;
import static at.lanrotia.mobsig.library.R.id.register_4_tan;
import static at.lanrotia.mobsig.library.R.id.sl2_tan_reference_value;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.security.keystore.KeyInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.lanrotia.mobsig.library.DeregistrationActivity;
import at.lanrotia.mobsig.library.RegistrationActivity;
import at.lanrotia.mobsig.library.SL1Activity;
import at.lanrotia.mobsig.library.Server;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.fragments.EIDContractFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegFingerprintFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegNoTanFragment;
import at.lanrotia.mobsig.library.fragments.RegisterStep3Fragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreview;
import at.lanrotia.mobsig.library.util.SSLFactory;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;
import at.prilara.stubs.signing.SigningServiceStandIn;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/**
 * The VDA tab (tab 1 of MainActivity) with the LANROTIA component: the library's screens started
 * by the tab's Intents, against the signing-service stand-in. Every job after V1 starts from a
 * device activated through the same V1 path.
 */
@RunWith(RobolectricTestRunner.class)
public class VdaTabTest {

    /**
     * PreferenceData reads the app token and the chosen server through this context, which is how
     * the tests see what the library stored.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and closed in tearDown, so each test gets a service with no devices known.
     */
    private SigningServiceStandIn server;
    private MainActivity main;
    /**
     * The request the tab last started for a result; returnResult passes its intent to
     * receiveResult, so it must come from the same flow as the screen being finished.
     */
    private ShadowActivity.IntentForResult started;

    /**
     * The key store provider goes in before any key is made, and the service overrides every
     * server name before MainActivity opens on tab 1.
     */
    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        server = startSigningService();
        secureDevice(true);
        main = startMain(1);
    }

    /**
     * Removes overrides and key entries so the next test starts with neither.
     */
    @After
    public void tearDown() {
        server.close();
        SignatureServerConfig.clearOverrides();
        AndroidKeyStoreProvider.deleteAllEntries();
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void activateMakesTheSecondFactorKeyAndActivatesTheDeviceOnTheServer() throws Exception {
        // The tab shows its result as JSON; resultCode -1 equals Activity.RESULT_OK.
        JSONObject result = new JSONObject(activate());
        assertTrue(result.getBoolean("success"));
        assertEquals("P", result.getString("environment"));
        assertEquals(-1, result.getInt("resultCode"));
        assertTrue(server.isActivated(PreferenceData.getAppToken(context)));
        // the second-factor key is bound to the fingerprint
        PrivateKey key = (PrivateKey) keyStore().getKey("SecondFactorKey", null);
        // KeyInfo comes from the AndroidKeyStore key factory; isUserAuthenticationRequired true
        // means each use of the key needs the user to authenticate.
        assertTrue(KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore").getKeySpec(key, KeyInfo.class).isUserAuthenticationRequired());
    }

    @Test
    public void statusSaysActivatedOnlyAfterActivation() throws Exception {
        // click waits for text other than the ... marker, so the status check has to answer even
        // before activation.
        assertEquals("A-Trust-VDA is not activated", click(R.id.btVdaStatus, R.id.tvVdaStatus));
        activate();
        assertEquals("A-Trust-VDA is activated", click(R.id.btVdaStatus, R.id.tvVdaStatus));
    }

    @Test
    public void deactivateUnlinksOnTheServerAndWipesLocalData() throws Exception {
        activate();
        String appToken = PreferenceData.getAppToken(context);
        main.findViewById(R.id.btDeactivateVdaComp).performClick();
        started = await(() -> shadowOf(main).getNextStartedActivityForResult());
        DeregistrationActivity dereg = Robolectric.buildActivity(DeregistrationActivity.class, started.intent).setup().get();
        // Runs the work the new screen posted before its button is pressed.
        idle();
        dereg.findViewById(deregisterButton).performClick();
        assertTrue(new JSONObject(returnResult(dereg, R.id.tvVdaMessage)).getBoolean("success"));
        // After deregistration the service no longer knows the token, the stored token is cleared
        // and the SecondFactorKey alias is gone.
        assertFalse(server.isKnown(appToken));
        assertEquals("", PreferenceData.getAppToken(context));
        assertFalse(keyStore().containsAlias("SecondFactorKey"));
        assertEquals("A-Trust-VDA is not activated", click(R.id.btVdaStatus, R.id.tvVdaStatus));
    }

    @Test
    public void contractInfoHoldsTheCertificateIssuedForTheSecondFactorKey() throws Exception {
        activate();
        JSONObject contract = new JSONObject(click(R.id.btVdaContractInfo, R.id.tvVdaMessage));
        assertEquals(-1, contract.getInt("errorCode"));
        // The contract JSON carries the certificate in standard base64; CertificateFactory fails
        // the test if the decoded bytes are not an X.509 certificate.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(contract.getString("certificate"))));
        // verify throws unless the service's CA signed the certificate; together with the public
        // key comparison, this ties the contract to the device's own SecondFactorKey.
        cert.verify(server.getCaCertificate().getPublicKey());
        assertEquals(keyStore().getCertificate("SecondFactorKey").getPublicKey(), cert.getPublicKey());
        // Compared in decimal, the form BigInteger.toString gives.
        assertEquals(cert.getSerialNumber().toString(), contract.getString("serialNumber"));
    }

    @Test
    public void eidRegistrationStatusOfADeviceActivatedWithoutEid() throws Exception {
        activate();
        JSONObject status = new JSONObject(click(R.id.btVdaEidRegStatus, R.id.tvVdaMessage));
        assertTrue(status.getBoolean("success"));
        // A device activated without choosing eID reports status 0.
        assertEquals(0, status.getInt("status"));
    }

    @Test
    public void environmentIsThatOfTheServerActivatedOn() throws Exception {
        // Before activation, the environment query fails; the message names the wrapped exception
        // and its cause.
        assertEquals("Error: VdaResultException with cause VdaNotYetActivatedException",
                click(R.id.btVdaEnvironment, R.id.tvVdaMessage));
        // the QR code the service's page shows picks the test system
        String qr = browser("/activation", "user=Erika").replaceAll("(?s).*<span id=\"qr\">|</span>.*", "");
        // The regex cuts everything up to the span with id qr and everything from its closing tag,
        // leaving the span's text as the QR identifier for system test1.
        RegistrationActivity reg = activateByQr("test1", qr);
        JSONObject result = new JSONObject(returnResult(reg, R.id.tvVdaStatus));
        // T and Server.TEST follow from the system named in the QR payload, since the service
        // answers under every server name.
        assertEquals("T", result.getString("environment"));
        assertEquals(Server.TEST, PreferenceData.getServer(context));
        assertTrue(server.isActivated(PreferenceData.getAppToken(context)));
        JSONObject env = new JSONObject(click(R.id.btVdaEnvironment, R.id.tvVdaMessage));
        assertEquals("T", env.getString("environment"));
    }

    @Test
    public void openSignaturesAreSignedWithTheFingerprintKeyAndSubmitted() throws Exception {
        activate();
        // The service creates a pending signature for this device's token and returns its
        // reference, which SL1Activity must show.
        String reference = server.requestSignature(PreferenceData.getAppToken(context), "Vertrag Nr. 1");
        main.findViewById(R.id.btVdaSignatures).performClick();
        started = await(() -> shadowOf(main).getNextStartedActivityForResult());
        SL1Activity sl1 = Robolectric.buildActivity(SL1Activity.class, started.intent).setup().get();
        TextView shown = await(() -> sl1.findViewById(sl2_tan_reference_value));
        // The regex drops a label ending in a colon and space, plus all whitespace, so a shown
        // value such as Ref: AB 12 compares as AB12.
        assertEquals(reference, shown.getText().toString().replaceAll(".*: |\\s", ""));
        // the document view opens on the server's page of the pending signature
        sl1.findViewById(buttonShow).performClick();
        // buttonShow starts an activity whose WebDataUrl extra must be the service's /doc page
        // keyed by tan.
        String document = shadowOf(sl1).getNextStartedActivity().getStringExtra("WebDataUrl");
        assertTrue(document, document.startsWith(server.getBaseUrl() + "/doc?tan="));

        sl1.findViewById(buttonNext).performClick();
        // Satisfies whichever the screen waits on, the sensor or the fingerprint dialog, then runs
        // the looper clock three seconds on.
        fingerprint(sl1);
        AlertDialog done = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Die Signatur wurde erfolgreich erstellt.", shadowOf(done).getMessage().toString());
        assertNotNull(server.getReceivedSignature(reference));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The probe returns null until the empty-list text is visible, because await only stops on
        // a non-null value.
        await(() -> shows(sl1.getWindow().getDecorView(), "Derzeit liegen keine offenen Signaturen vor.") ? true : null);
        sl1.findViewById(buttonBack).performClick();
        // The tab reports resultCode 5 when the signature screen is left with back.
        assertEquals(5, new JSONObject(returnResult(sl1, R.id.tvVdaMessage)).getInt("resultCode"));
    }

    @Test
    public void activationCodeNeverIssuedIsRefusedAndEndsInAGeneralError() throws Exception {
        // The identifier is one the service never issued.
        RegistrationActivity reg = activateByQr("atrustecht", "0123456789");
        // the server's refusal is shown; confirming it ends the registration
        answer(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Der QR-Code ist ungültig oder abgelaufen.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())) ? ShadowAlertDialog.getLatestAlertDialog() : null));
        // Confirming the refusal finishes the registration with a result the tab shows as a
        // wrapped GeneralErrorException.
        assertEquals("Error: VdaResultException with cause GeneralErrorException",
                returnResult(reg, R.id.tvVdaMessage));
        assertFalse(server.isActivated(PreferenceData.getAppToken(context)));
    }

    @Test
    public void eidRegistrationIsConfirmedAndTheContractAcceptedDuringActivation() throws Exception {
        // activateToContract marked the holder as eID-registered before the code was posted, so
        // the flow goes on through the eID TAN to the contract.
        RegistrationActivity reg = activateToContract();
        acceptContract(reg);

        JSONObject result = new JSONObject(returnResult(reg, R.id.tvVdaStatus));
        assertTrue(result.getBoolean("success"));
        assertEquals(-1, result.getInt("resultCode"));
        String appToken = PreferenceData.getAppToken(context);
        assertTrue(server.isContractAccepted(appToken));
        // The service holds eID state 2 after a confirmed registration, 0 when the contract was
        // refused and 1 during pre-registration.
        assertEquals(2, server.getEidState(appToken));
        assertTrue(PreferenceData.isActivated(context));
    }

    @Test
    public void contractNotAgreedToIsNotSent() throws Exception {
        RegistrationActivity reg = activateToContract();
        // Pressing next with neither box checked shows the library's error text and sends nothing
        // to the service.
        fragment(reg, EIDContractFragment.class).getView().findViewById(buttonNext).performClick();
        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(reg.getString(at.lanrotia.mobsig.library.R.string.lanrotia_eid_accept_contract_errmsg_1), shadowOf(dialog).getMessage().toString());
        String appToken = PreferenceData.getAppToken(context);
        assertFalse(server.isContractAccepted(appToken));
        assertEquals(0, server.getEidState(appToken));
        assertFalse(PreferenceData.isActivated(context));
    }

    @Test
    public void eidPreregistrationWaitsForTheAuthorityThenActivatesWithTheContract() throws Exception {
        // QR type 2 takes the pre-registration path instead of the default type 1.
        RegistrationActivity reg = activateByQr("test1", "2", "vorreg-4711");
        // no TAN until the holder registers at the authority
        EIDRegNoTanFragment noTan = fragment(reg, EIDRegNoTanFragment.class);
        String appToken = PreferenceData.getAppToken(context);
        // State 1 without activation: the service waits for the holder to register at the
        // authority.
        assertEquals(1, server.getEidState(appToken));
        assertFalse(server.isActivated(appToken));
        // Only after the holder is marked registered does going back from the no-TAN screen lead
        // on to the TAN signature.
        server.registerWithEid(appToken);
        noTan.getView().findViewById(buttonBack).performClick();
        signEidTan(reg);
        acceptContract(reg);
        assertTrue(new JSONObject(returnResult(reg, R.id.tvVdaStatus)).getBoolean("success"));
        assertTrue(server.isActivated(appToken));
        assertEquals(2, server.getEidState(appToken));
    }

    /** Whether a text view under the view shows the text. */
    private static boolean shows(View view, String text) {
        // contentEquals compares against the view's CharSequence, and isShown requires the view
        // and all its ancestors to be visible, so hidden copies of the text do not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return true;
        // Descends depth-first into view groups only; for a plain view the loop does not run.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Presses the dialog's positive button. */
    private static void answer(AlertDialog dialog) {
        // idle runs what the click posted, so the dialog's handling is done when this returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** V1 as the user goes through it; returns what the tab shows. */
    private String activate() throws Exception {
        return returnResult(activateByCode(false), R.id.tvVdaStatus);
    }

    /** V1 up to the activation code entered on the browser page; with eid the holder chose the eID registration. */
    private RegistrationActivity activateByCode(boolean eid) throws Exception {
        main.findViewById(R.id.btActivateVdaComp).performClick();
        started = await(() -> shadowOf(main).getNextStartedActivityForResult());
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, started.intent).setup().get();
        idle();
        reg.findViewById(buttonNext).performClick();
        // The first next makes the second-factor key behind the fingerprint before the activation
        // code is asked for.
        fingerprint(reg);
        // no camera permission: the activation code is requested and entered on the browser page
        reg.findViewById(buttonActivationCode).performClick();
        // The code is shown in groups split by space-dash-space; the groups are joined before
        // posting, and the page's text Aktiviert marks success.
        TextView code = await(() -> reg.findViewById(register_4_tan));
        // With eid set, the holder is registered on the service before the code is posted, so the
        // library goes on into the eID screens.
        if (eid) server.registerWithEid(PreferenceData.getAppToken(context));
        assertTrue(browser("/activation", "code=" + code.getText().toString().replace("  -  ", "")).contains("Aktiviert"));
        reg.findViewById(buttonNext).performClick();
        return reg;
    }

    /** V1 through the eID registration up to the contract screen. */
    private RegistrationActivity activateToContract() throws Exception {
        RegistrationActivity reg = activateByCode(true);
        signEidTan(reg);
        return reg;
    }

    /** The eID registration's TAN signed with the fingerprint (the prompt opens by itself), then the contract screen. */
    private static void signEidTan(RegistrationActivity reg) throws InterruptedException {
        // Waits for the fingerprint fragment's view, then moves the looper clock 100 ms so the
        // prompt it opens by itself is pending before the touch.
        fragment(reg, EIDRegFingerprintFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        fingerprint(reg);
        // Returns only once the contract screen has a view, so callers can act on it directly.
        fragment(reg, EIDContractFragment.class);
    }

    private static void acceptContract(RegistrationActivity reg) throws InterruptedException {
        EIDContractFragment contract = fragment(reg, EIDContractFragment.class);
        ((CheckBox) contract.getView().findViewById(checkBox1)).setChecked(true);
        ((CheckBox) contract.getView().findViewById(checkBox2)).setChecked(true);
        // Both boxes must be checked; with neither checked, the same button shows an error dialog
        // instead.
        contract.getView().findViewById(buttonNext).performClick();
    }

    private static <T extends Fragment> T fragment(RegistrationActivity reg, Class<T> type) throws InterruptedException {
        // Returns the first fragment of the type whose view exists, or null, so await keeps
        // polling until the fragment is attached and inflated.
        return await(() -> reg.getSupportFragmentManager().getFragments().stream()
                .filter(f -> type.isInstance(f) && f.getView() != null).map(type::cast).findFirst().orElse(null));
    }

    private RegistrationActivity activateByQr(String system, String qrIdentifier) throws Exception {
        // Type 1 is the usual QR type; the pre-registration test passes 2 through the other
        // overload.
        return activateByQr(system, "1", qrIdentifier);
    }

    /** V1 with the camera: the second-factor key behind the fingerprint, then the QR code the camera decodes. */
    private RegistrationActivity activateByQr(String system, String type, String qrIdentifier) throws Exception {
        // The camera permission and camera info lead the library to the scanner instead of the
        // activation-code button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        main.findViewById(R.id.btActivateVdaComp).performClick();
        started = await(() -> shadowOf(main).getNextStartedActivityForResult());
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, started.intent).setup().get();
        idle();
        reg.findViewById(buttonNext).performClick();
        fingerprint(reg);
        // The first child of QrViewFinderAndPreview is the barcode view that the decoded text is
        // fed into.
        QrViewFinderAndPreview camera = fragment(reg, RegisterStep3Fragment.class).getView().findViewById(qrViewHandler);
        decoded((DecoratedBarcodeView) camera.getChildAt(0),
                new JSONObject().put("system", system).put("type", type).put("qridentifier", qrIdentifier).toString());
        // Runs the looper so the posted decode message reaches the library's handler.
        idle();
        return reg;
    }

    /** Hands the library screen's result back to MainActivity, returns the tab's answer. */
    private String returnResult(Activity screen, int answer) throws Exception {
        // The screen's result code and intent are read only once it is finishing, when they are
        // final.
        await(() -> screen.isFinishing() ? true : null);
        TextView status = main.findViewById(answer);
        // The marker lets the wait tell the tab's new answer apart even when it matches the text
        // shown before.
        status.setText("...");
        // Delivers the screen's result under the intent the tab started, as Android would on
        // return.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return await(() -> "...".contentEquals(status.getText()) ? null : status.getText().toString());
    }

    /** The user's browser on the signing service's pages. */
    private String browser(String path, String form) throws Exception {
        // The library's socket factory trusts the certificate that startSigningService added, so
        // the TLS handshake with the local service succeeds; the form is sent as a POST.
        HttpsURLConnection c = (HttpsURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setSSLSocketFactory(SSLFactory.getInstance().getSocketFactory());
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Clicks a tab button and waits for the answer in the text view. */
    private String click(int button, int answer) throws InterruptedException {
        TextView view = main.findViewById(answer);
        view.setText("...");
        main.findViewById(button).performClick();
        return await(() -> "...".contentEquals(view.getText()) ? null : view.getText().toString());
    }
}
