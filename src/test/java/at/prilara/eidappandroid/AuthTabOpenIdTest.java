package at.prilara.eidappandroid;

import static at.prilara.testing.TestDevice.http;
import static at.prilara.testing.TestDevice.redirect;
import static at.prilara.testing.TestDevice.snackbar;
import static at.prilara.testing.TestDevice.secureDeviceWithEmptyKeyStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.prilara.stubs.device.FingerprintSensor;
import at.prilara.stubs.eid.EidLoginStandIn;
import at.prilara.stubs.eid.OpenIdSpStandIn;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;
import at.prilara.testing.TestDevice;
import at.prilara.utils.AndroidKeyStoreService;

import com.google.android.material.tabs.TabLayout;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Auth tab's OpenID login (A3) and OpenIdActivity (A4) against the eID login and OpenID SP
 * stand-ins, on a device holding a binding: consent, the binding key's signature behind the
 * fingerprint, mandate selection, the SP's page; then a refused login (in the tab, and back to the
 * other app's redirect URI) and a cancelled prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTabOpenIdTest {

    private static final String USER = "CN=Max Mustermann";

    private EidLoginStandIn eid;
    private OpenIdSpStandIn sp;
    private X509Certificate bindingCa;

    @Before
    public void setUp() throws Exception {
        Context context = secureDeviceWithEmptyKeyStore();
        bindingCa = bindDevice();
        eid = EidLoginStandIn.start();
        sp = OpenIdSpStandIn.start(eid);
        // The Auth tab's OpenID button loads this URL, as startFromAuthTab asserts.
        DataStore.setOpenIdSpUrl(context, sp.getUrl());
    }

    @After
    public void tearDown() {
        sp.close();
        eid.close();
        // Clears the binding key and certificate so the next setUp's bindDevice starts from an
        // empty key store.
        AndroidKeyStoreProvider.deleteAllEntries();
    }

    @Test
    public void openIdLoginFromTheAuthTabEndsOnTheSpPageWithTheChosenMandate() throws Exception {
        eid.trustBindingIssuer(bindingCa);
        eid.offerMandates("Muster GmbH", "Beispiel OG");
        MainActivity main = startFromAuthTab();
        consentAndFinger(main);
        // The probe yields null until a dialog holding the mandate radio group is showing; only
        // then is that dialog returned.
        Dialog mandates = await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(at.prilara.oegvat.R.id.rbGroup) != null ? ShadowDialog.getLatestDialog() : null);
        RadioGroup group = mandates.findViewById(at.prilara.oegvat.R.id.rbGroup);
        // Checks the group's last child; with two mandates offered, the assertions below expect it
        // to be "Beispiel OG".
        group.check(group.getChildAt(group.getChildCount() - 1).getId());
        mandates.findViewById(at.prilara.oegvat.R.id.bt_login).performClick();

        WebView web = main.findViewById(R.id.webViewAction);
        // Waits until the WebView has loaded the SP's callback carrying an authorization code, and
        // keeps that URL.
        String callback = await(() -> shadowOf(web).getLastLoadedUrl().startsWith(sp.getUrl() + "callback?code=") ? shadowOf(web).getLastLoadedUrl() : null);
        // Fetching the callback lets the SP exchange the code; its page must name both the user
        // and the mandate.
        assertTrue(http(callback, null).contains("Angemeldet: Max Mustermann in Vertretung von Beispiel OG"));
        assertEquals(List.of(USER + " for Beispiel OG"), sp.getLogins());
    }

    @Test
    public void openIdRequestOfAnotherAppIsAnsweredWithTheCodeForItsRedirectUri() throws Exception {
        eid.trustBindingIssuer(bindingCa);
        OpenIdActivity openId = startFromAnotherApp();
        consentAndFinger(openId);

        // The answer to the other app is a started activity whose data is the SP's redirect URI
        // with the code.
        Intent back = await(() -> shadowOf(openId).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertTrue(back.getDataString(), back.getDataString().startsWith(sp.getUrl() + "callback?code="));
        assertTrue(http(back.getDataString(), null).contains("Angemeldet: Max Mustermann"));
        assertEquals(List.of(USER), sp.getLogins());
    }

    @Test
    public void loginWithABindingTheLoginDoesNotKnowIsRefused() throws Exception {
        MainActivity main = startFromAuthTab();
        consentAndFinger(main);
        // Waits for a snackbar mentioning CertificateException.
        snackbar(main, "CertificateException");
        assertEquals("refused", eid.getLastLoginStatus());
        assertTrue(sp.getLogins().isEmpty());
    }

    @Test
    public void refusedLoginOfAnotherAppGoesBackToItsRedirectUriWithTheError() throws Exception {
        OpenIdActivity openId = startFromAnotherApp();
        consentAndFinger(openId);

        Intent back = await(() -> shadowOf(openId).getNextStartedActivity());
        // Without a trusted binding, the other app gets its redirect URI with
        // error=invalid_request instead of a code.
        assertTrue(back.getDataString(), back.getDataString().startsWith(sp.getUrl() + "callback?error=invalid_request"));
        assertTrue(http(back.getDataString(), null).contains("Anmeldung fehlgeschlagen: invalid_request"));
        // OpenIdActivity finishes once it has handed the error back.
        assertTrue(openId.isFinishing());
        assertTrue(sp.getLogins().isEmpty());
    }

    @Test
    public void cancelledFingerprintPromptBringsBackTheConsentWhoseCancelStopsTheLogin() throws Exception {
        eid.trustBindingIssuer(bindingCa);
        MainActivity main = startFromAuthTab();
        consent(main).findViewById(at.prilara.oegvat.R.id.bt_login).performClick();
        // The prompt is up only once the sensor stub is waiting for a touch.
        await(() -> FingerprintSensor.isWaiting() ? true : null);
        FingerprintSensor.cancel();
        // Waits until the biometric prompt's fragment is gone, so the consent view found next is
        // the one shown again.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("BiometricFragment") == null ? true : null);

        consent(main).findViewById(at.prilara.oegvat.R.id.bt_cancel).performClick();
        snackbar(main, "UserCancellationException");
        await(() -> "stopped".equals(eid.getLastLoginStatus()) ? true : null);
        assertTrue(sp.getLogins().isEmpty());
    }

    /** The Auth tab's OpenID button; the WebView hands the SP's redirect to the login on to the plug-in. */
    private MainActivity startFromAuthTab() throws Exception {
        // Tab index 3 is the Auth tab; idle() lets the tab switch settle before the button is
        // clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
        main.findViewById(R.id.btStartAuthOpenId).performClick();
        WebView web = main.findViewById(R.id.webViewAction);
        assertEquals(sp.getUrl(), shadowOf(web).getLastLoadedUrl());
        // The SP answers its root with a 302 to the eID login; that Location is offered to the
        // WebView's client as a redirect.
        Uri next = Uri.parse(location(sp.getUrl()));
        // The client must claim the navigation (true), which is how the login reaches the plug-in
        // instead of loading in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect(next)));
        return main;
    }

    /** The SP's authorization request handed in as a browser hands a link to the app that takes it (intent filter). */
    private OpenIdActivity startFromAnotherApp() throws Exception {
        // BROWSABLE plus ACTION_VIEW mirrors how a browser forwards a link; the assertion checks
        // that the manifest's intent filter picks OpenIdActivity.
        Intent request = new Intent(Intent.ACTION_VIEW, Uri.parse(location(sp.getUrl()))).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(OpenIdActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0).activityInfo.name);
        return Robolectric.buildActivity(OpenIdActivity.class, request).setup().get();
    }

    /**
     * Shared by every test except the cancelled one, which handles the prompt itself.
     */
    private void consentAndFinger(FragmentActivity activity) throws Exception {
        consent(activity).findViewById(at.prilara.oegvat.R.id.bt_login).performClick();
        await(() -> FingerprintSensor.isWaiting() ? true : null);
        FingerprintSensor.touch();
    }

    private static android.view.View consent(FragmentActivity activity) throws Exception {
        // Waits for the consent fragment by its tag, then checks that its header names the SP
        // client "demo-sp".
        Fragment consent = await(() -> activity.getSupportFragmentManager().findFragmentByTag("AndroidDialogEidUiFragment"));
        TextView header = consent.requireView().findViewById(at.prilara.oegvat.R.id.header_text);
        assertTrue(header.getText().toString(), header.getText().toString().contains("demo-sp"));
        return consent.requireView();
    }

    /** A binding as the binding service leaves it: key "binding-key" behind the fingerprint, certificate "binding-cert" stored by the app's storeBinding. */
    private static X509Certificate bindDevice() throws Exception {
        // The key is made in the AndroidKeyStore provider with user authentication required, which
        // is why each signature waits for the fingerprint.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder("binding-key", KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256).setUserAuthenticationRequired(true).build());
        PublicKey bindingKey = generator.generateKeyPair().getPublic();
        // The CA key is an ordinary 256-bit EC pair outside the key store, so the test can sign
        // certificates with it directly.
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        KeyPair ca = ec.generateKeyPair();
        X509Certificate caCert = certificate("CN=Binding CA", "CN=Binding CA", ca.getPublic(), ca.getPrivate());
        // The binding certificate (issuer Binding CA, subject USER) is over the key-store public
        // key and is stored through the app's own storeBinding under "binding-cert".
        new AndroidKeyStoreService(null, null, "binding-key", "binding-cert").storeBinding(
                new X509CertificateHolder(certificate("CN=Binding CA", USER, bindingKey, ca.getPrivate()).getEncoded()));
        return caCert;
    }

    private static X509Certificate certificate(String issuer, String subject, PublicKey key, PrivateKey signer) throws Exception {
        // The current time serves as serial number; validity runs from one minute before to
        // 86,400,000 ms (24 hours) after it.
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 86_400_000L), new X500Name(subject), key)
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    private static String location(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header are seen as they are.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        return TestDevice.await(probe, Duration.ofMillis(20));
    }

    private static void idle() {
        // Advances the main looper by 20 ms so posted UI work, such as the tab switch, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
