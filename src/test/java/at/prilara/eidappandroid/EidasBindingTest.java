/*
 * Runs the eIDAS variant of creating a binding against an EidLoginStandIn and a
 * BindingServiceStandIn whose login step calls eid::startLogin. After the create click and the
 * dialog choice, the test touches the fingerprint sensor until MainActivity starts
 * QRScannerActivity for a result. It then loads the login page named in the scanner's prompt,
 * feeds that page's code to a real scanner activity and hands the result back to MainActivity.
 * Last, it finishes the browser side by posting an eIDAS id and waits for the tab's JSON answer
 * and the stored certificate.
 */
package at.prilara.eidappandroid;

import static at.prilara.testing.TestDevice.await;
import static at.prilara.testing.TestDevice.decoded;
import static at.prilara.testing.TestDevice.http;
import static at.prilara.testing.TestDevice.idle;
import static at.prilara.testing.TestDevice.keyStore;
import static at.prilara.testing.TestDevice.secureDeviceWithEmptyKeyStore;
import static at.prilara.testing.TestDevice.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import at.prilara.common.QRScannerActivity;
import at.prilara.stubs.binding.BindingServiceStandIn;
import at.prilara.stubs.device.FingerprintSensor;
import at.prilara.stubs.eid.EidLoginStandIn;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;

import com.google.zxing.client.android.Intents;

import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * B2 from the Binding tab: the binding service sends the app to the eID login, which offers eIDAS;
 * the scanner reads the QR code that the login's browser page shows, the app posts it and polls
 * until the browser leg is done, then the binding service mints the certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class EidasBindingTest {

    @Test
    public void eidasBindingScansTheLoginPagesCodeAndEndsWithTheMintedCertificate() throws Exception {
        Context context = secureDeviceWithEmptyKeyStore();
        try (EidLoginStandIn eid = EidLoginStandIn.start(); BindingServiceStandIn service = BindingServiceStandIn.start()) {
            service.setLogin(eid::startLogin);
            DataStore.setBindingUrl(context, service.getBindingUrl());
            MainActivity main = startMain(2);
            main.findViewById(R.id.btBindingCreateQrEidas).performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            // Each poll touches the sensor if a prompt waits; polling ends at the first activity
            // started for a result, the scan.
            ShadowActivity.IntentForResult scan = await(() -> {
                if (FingerprintSensor.isWaiting()) FingerprintSensor.touch();
                return shadowOf(main).getNextStartedActivityForResult();
            });
            assertEquals(QRScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

            // the user opens the page the scanner names in a browser and scans its code
            Matcher web = Pattern.compile("http://\\S+/eidas\\?pendingid=[\\w-]+").matcher(scan.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
            assertTrue(web.find());
            // Fetches the login page with a plain request and no body, and takes the code from its
            // pre element with id qr.
            Matcher qr = Pattern.compile("<pre id=\"qr\">([^<]+)</pre>").matcher(http(web.group(), null));
            assertTrue(qr.find());
            Activity scanner = Robolectric.buildActivity(QRScannerActivity.class, scan.intent).setup().get();
            decoded(scanner, qr.group(1));
            idle();
            // Hands the scanner's own result intent back to MainActivity as if the scan had
            // finished with RESULT_OK.
            shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
            // the eIDAS login in the browser, once the app has handed over the code
            String pendingId = web.group().substring(web.group().indexOf('=') + 1);
            // Posts the eIDAS id for that pending login and retries until the reply contains
            // Angemeldet, which succeeds only once the app has handed over the code.
            await(() -> http(eid.getBaseUrl() + "/eidas", "pendingid=" + pendingId + "&eidasId=DE/AT/0123456789").contains("Angemeldet") ? true : null);

            TextView message = main.findViewById(R.id.tvBindingMessage);
            // Intermediate messages are skipped; the answer is taken once the text starts with an
            // opening brace.
            JSONObject info = new JSONObject(await(() -> message.getText().toString().startsWith("{") ? message.getText().toString() : null));
            // The minted subject must carry the posted eIDAS id as its CN.
            assertTrue(info.getString("subject"), info.getString("subject").contains("CN=DE/AT/0123456789"));
            assertEquals("done", eid.getLastLoginStatus());
            assertEquals(service.getBindings().get(0).serial, ((X509Certificate) keyStore().getCertificate("binding-cert")).getSerialNumber());
        } finally {
            // Runs even when an assertion fails, after try-with-resources has closed both
            // services.
            AndroidKeyStoreProvider.deleteAllEntries();
        }
    }
}
