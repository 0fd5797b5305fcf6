package at.prilara.eidappandroid;

import static at.prilara.testing.TestDevice.await;
import static at.prilara.testing.TestDevice.idle;
import static at.prilara.testing.TestDevice.keyStore;
import static at.prilara.testing.TestDevice.redirect;
import static at.prilara.testing.TestDevice.secureDeviceWithEmptyKeyStore;
import static at.prilara.testing.TestDevice.snackbar;
import static at.prilara.testing.TestDevice.touchFingerprint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import at.prilara.stubs.binding.BindingServiceStandIn;
import at.prilara.stubs.device.FingerprintSensor;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;
import at.prilara.stubs.mds.MdsLoginStandIn;
import at.prilara.stubs.saml.SamlServiceProvider;
import at.prilara.stubs.saml.SamlSpStandIn;
import at.prilara.utils.KeyStoreService;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.client.android.Intents;

import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * B3, the binding from an MDS QR code (Binding tab, binding service stand-in, its SAML login at the
 * MDS login with the QR code's encrypted JWT as cookie jwtidp), then with that binding the Auth
 * tab's SAML login (A1) and MDS login (A2) against the SAML SP stand-in and the MDS login (the SAML
 * IdP), the binding key signing the IdP's challenge; a JWT of another key is refused, a cancelled
 * prompt ends the login.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTabSamlMdsTest {

    private static final String SUBJECT = "CN=Erika Musterfrau,SERIALNUMBER=BF:mds-4711";
    private BindingServiceStandIn binding;
    private MdsLoginStandIn idp;
    private SamlSpStandIn sp;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        secureDeviceWithEmptyKeyStore();
        binding = BindingServiceStandIn.start();
        idp = MdsLoginStandIn.start(binding.getBindingUrl());
        binding.setLoginUrl(idp.getSsoUrl());
        binding.setAssertionReader(new SamlServiceProvider(binding.getBindingUrl(), binding.getBindingUrl() + "/saml/acs", idp)::subjectOfPosted);
        idp.trustBindingCa(binding.getCaCertificate());
        sp = SamlSpStandIn.start(idp);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.edSamlSpUrl)).setText(sp.getUrl());
    }

    @After
    public void tearDown() {
        sp.close();
        idp.close();
        binding.close();
        AndroidKeyStoreProvider.deleteAllEntries(); // the key store outlives the test
    }

    /**
     * B3: the Binding tab's MDS button, the MDS portal's QR code handed back as the scanner returns
     * it, the CSR signed behind the fingerprint; the tab's text at the end. Then the Auth tab.
     */
    private String bindAndOpenAuthTab() throws Exception {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        main.findViewById(R.id.btBindingCreateMds).performClick();
        Intent scan = await(() -> shadowOf(main).getNextStartedActivityForResult()).intent;
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, idp.newBindingQrCode(SUBJECT)));
        touchFingerprint();
        TextView message = main.findViewById(R.id.tvBindingMessage);
        String text = await(() -> message.getText().toString().contains("\"subject\"") ? message.getText().toString() : null);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
        return text;
    }

    @Test
    public void mdsQrCodeMakesTheBindingWithTheBindingServicesLoginAtTheIdp() throws Exception {
        String text = bindAndOpenAuthTab();
        assertTrue(text, text.contains("\"subject\": \"" + SUBJECT + "\""));
        assertEquals(List.of(SUBJECT), idp.getSignedIn());
        assertEquals(SUBJECT, binding.getBindings().get(0).subject);
        assertTrue(keyStore().containsAlias("binding-key"));
        assertEquals(SUBJECT, new X509CertificateHolder(keyStore().getCertificate("binding-cert").getEncoded()).getSubject().toString());
    }

    @Test
    public void samlLoginShowsTheSpSuccessPage() throws Exception {
        bindAndOpenAuthTab();
        main.findViewById(R.id.btStartAuthSaml).performClick();
        touchFingerprint();
        WebView web = main.findViewById(R.id.webViewAction);
        await(() -> sp.getUrl().equals(shadowOf(web).getLastLoadedUrl()) ? true : null);
        assertTrue(CookieManager.getInstance().getCookie(sp.getUrl()).contains(SamlSpStandIn.SESSION_COOKIE + "="));
        assertTrue(browse(web, sp.getUrl()).contains("Angemeldet als <span id=\"subject\">" + SUBJECT + "</span>"));
        assertEquals(List.of(SUBJECT), List.copyOf(sp.getSignedIn()));
    }

    @Test
    public void mdsLoginLoadsTheLoggedInPage() throws Exception {
        bindAndOpenAuthTab();
        main.findViewById(R.id.btStartAuthMds).performClick();
        WebView web = main.findViewById(R.id.webViewAction);
        // the WebView follows the SP to the IdP, whose MDS login page the fragment takes over
        assertNull(browse(web, sp.getUrl()));
        touchFingerprint();
        String url = await(() -> shadowOf(web).getLastLoadedUrl().contains("_eventId_proceed=1") ? shadowOf(web).getLastLoadedUrl() : null);
        assertTrue(CookieManager.getInstance().getCookie(url).contains("jwtidp="));
        assertTrue(browse(web, url).contains("Angemeldet als <span id=\"subject\">" + SUBJECT + "</span>"));
        assertEquals(List.of(SUBJECT), List.copyOf(sp.getSignedIn()));
    }

    @Test
    public void idpRefusesAJwtSignedByAnotherKey() throws Exception {
        bindAndOpenAuthTab();
        KeyStoreService keys = ReflectionHelpers.getField(main.oegvatPlugin, "bindingKeyStoreService");
        keys.generateKeyPair(256, "EC", true, 0, null);
        main.findViewById(R.id.btStartAuthSaml).performClick();
        touchFingerprint();
        assertEquals("Error: AuthenticationException with cause CertificateException", authError());
        assertEquals(1, idp.getSignedIn().size()); // the binding's login only
        assertTrue(sp.getSignedIn().isEmpty());
    }

    @Test
    public void cancelledPromptEndsTheMdsLogin() throws Exception {
        bindAndOpenAuthTab();
        main.findViewById(R.id.btStartAuthMds).performClick();
        WebView web = main.findViewById(R.id.webViewAction);
        browse(web, sp.getUrl());
        await(() -> FingerprintSensor.isWaiting() ? true : null);
        FingerprintSensor.cancel();
        assertEquals("Error: AuthenticationException with cause UserCancellationException", authError());
        assertEquals(1, idp.getSignedIn().size()); // the binding's login only
        assertTrue(sp.getSignedIn().isEmpty());
    }

    /** The Auth tab's error. */
    private String authError() throws InterruptedException {
        return snackbar(main, "Error: Authentication");
    }

    /**
     * Loads url as the tab's WebView does: with the CookieManager's cookies, storing what is set,
     * each redirect offered to its WebViewClient. The page, or null once the client takes a
     * navigation over.
     */
    private static String browse(WebView web, String url) throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        while (true) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            if (cookies.getCookie(url) != null) c.setRequestProperty("Cookie", cookies.getCookie(url));
            if (c.getHeaderField("Set-Cookie") != null) cookies.setCookie(url, c.getHeaderField("Set-Cookie"));
            if (c.getResponseCode() / 100 != 3) {
                try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            Uri next = Uri.parse(new URL(new URL(url), c.getHeaderField("Location")).toString());
            url = next.toString();
            if (shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect(next))) return null;
        }
    }
}
