/*
 * Runs the library's RegisterTask and GetTanTask under Robolectric against a locally started
 * signing service reached over HTTPS, and checks both the callback's response and what was stored
 * in PreferenceData. setUp installs the keystore provider, starts the service, trusts its TLS
 * certificate through SSLFactory and points Server.TEST at the service's URL and public signing
 * key. tearDown clears the overrides, closes the service and deletes the keystore entries, so each
 * test starts without them. The tasks answer through a callback, so each test keeps the answer in
 * an AtomicReference and waits for it.
 */
package at.lanrotia.mobsig.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import at.lanrotia.mobsig.library.Server;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.RegisterTask;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;
import at.prilara.stubs.signing.SigningServiceStandIn;
import at.prilara.testing.TestDevice;

import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The XML channel to the signing service (stand-in): registration, an encrypted command, a forged reply. */
@RunWith(RobolectricTestRunner.class)
public class SigningServiceChannelTest {

    private static final String API_KEY = "test-api-key";
    private SigningServiceStandIn service;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        service = SigningServiceStandIn.start();
        // Adds the service's TLS certificate to SSLFactory's trusted certificates, so the
        // library's HTTPS connections accept the local server.
        SSLFactory.addTrustedCertificate(service.getTlsCertificate());
        // The third argument is the key that replies are checked against;
        // replySignedByAnotherKeyIsRejected replaces it to make that check fail.
        SignatureServerConfig.setOverride(Server.TEST, service.getBaseUrl(), service.getPublicSigningKey());
    }

    @After
    public void tearDown() {
        SignatureServerConfig.clearOverrides();
        service.close();
        AndroidKeyStoreProvider.deleteAllEntries();
    }

    private <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // The reference holds null until the task's callback sets it, and TestDevice.await waits
        // for a non-null value.
        return TestDevice.await(ref::get);
    }

    private RegistrationResponse register() throws InterruptedException {
        AtomicReference<RegistrationResponse> result = new AtomicReference<>();
        // The callback is result::set, so the response lands in the reference that await watches.
        new RegisterTask(Server.TEST, API_KEY, context, result::set, null, "Testgerät", "host.app").execute();
        return await(result);
    }

    @Test
    public void registrationAgreesOnKeyAndGetsActivationCode() throws Exception {
        RegistrationResponse r = register();

        assertEquals(Status.OK, r.getStatus());
        // A successful registration stores the app token and the new AES key it returned, and
        // gives an eight-digit activation code such as 12345678.
        assertEquals(r.getAppToken(), PreferenceData.getAppToken(context));
        assertEquals(r.getNewAES(), PreferenceData.getAeskeySave(context));
        assertTrue(r.getActivationCode().matches("\\d{8}"));
    }

    @Test
    public void encryptedCommandAfterActivationRotatesTheKey() throws Exception {
        RegistrationResponse r = register();
        // The activation code is posted as a form field to the service's browser URL, as a user
        // would submit it, and the page must answer with "Aktiviert".
        HttpsURLConnection c = LanroTiaClient.getHttpsURLConnection(
                SignatureServerConfig.getBrowserURL(Server.TEST), "POST", LanroTiaClient.TYPE_FORM_URLENCODED);
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("code=" + r.getActivationCode()).getBytes("UTF-8"));
        }
        assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("Aktiviert"));

        AtomicReference<TANResponse> tan = new AtomicReference<>();
        new GetTanTask(Server.TEST, API_KEY, context, tan::set).execute();

        // The command needs the activation above; afterwards the stored AES key equals the one in
        // the TAN response and differs from the key the registration returned, so the command
        // replaced it.
        assertTrue(await(tan).hasStatusOk());
        assertNotNull(tan.get().sessionId);
        assertEquals(tan.get().newAES, PreferenceData.getAeskeySave(context));
        assertNotEquals(r.getNewAES(), tan.get().newAES);
    }

    @Test
    public void replySignedByAnotherKeyIsRejected() throws Exception {
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        // The override now carries a freshly generated P-256 public key (X.509 encoded) that the
        // service does not sign with, so the registration reply's signature cannot be verified
        // against it.
        SignatureServerConfig.setOverride(Server.TEST, service.getBaseUrl(), ec.generateKeyPair().getPublic().getEncoded());

        RegistrationResponse r = register();

        // The registration reports FAILURE, and no app token is stored.
        assertEquals(Status.FAILURE, r.getStatus());
        assertEquals("", PreferenceData.getAppToken(context));
    }
}
