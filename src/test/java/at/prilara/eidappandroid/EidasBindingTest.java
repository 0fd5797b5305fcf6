package at.prilara.eidappandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import at.prilara.common.QRScannerActivity;
import at.prilara.stubs.binding.BindingServiceStandIn;
import at.prilara.stubs.device.FingerprintSensor;
import at.prilara.stubs.eid.EidLoginStandIn;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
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
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.deleteAllEntries();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        try (EidLoginStandIn eid = EidLoginStandIn.start(); BindingServiceStandIn service = BindingServiceStandIn.start()) {
            service.setLogin(eid::startLogin);
            DataStore.setBindingUrl(context, service.getBindingUrl());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
            idle();
            main.findViewById(R.id.btBindingCreateQrEidas).performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            ShadowActivity.IntentForResult scan = await(() -> {
                if (FingerprintSensor.isWaiting()) FingerprintSensor.touch();
                return shadowOf(main).getNextStartedActivityForResult();
            });
            assertEquals(QRScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

            // the user opens the page the scanner names in a browser and scans its code
            Matcher web = Pattern.compile("http://\\S+/eidas\\?pendingid=[\\w-]+").matcher(scan.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
            assertTrue(web.find());
            Matcher qr = Pattern.compile("<pre id=\"qr\">([^<]+)</pre>").matcher(http(web.group(), null));
            assertTrue(qr.find());
            Activity scanner = Robolectric.buildActivity(QRScannerActivity.class, scan.intent).setup().get();
            decoded(scanner, qr.group(1));
            idle();
            shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
            // the eIDAS login in the browser, once the app has handed over the code
            String pendingId = web.group().substring(web.group().indexOf('=') + 1);
            await(() -> http(eid.getBaseUrl() + "/eidas", "pendingid=" + pendingId + "&eidasId=DE/AT/0123456789").contains("Angemeldet") ? true : null);

            TextView message = main.findViewById(R.id.tvBindingMessage);
            JSONObject info = new JSONObject(await(() -> message.getText().toString().startsWith("{") ? message.getText().toString() : null));
            assertTrue(info.getString("subject"), info.getString("subject").contains("CN=DE/AT/0123456789"));
            assertEquals("done", eid.getLastLoginStatus());
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            assertEquals(service.getBindings().get(0).serial, ((X509Certificate) keyStore.getCertificate("binding-cert")).getSerialNumber());
        } finally {
            AndroidKeyStoreProvider.deleteAllEntries();
        }
    }

    /** No camera here: the decoded code goes to the barcode view as its decoder thread hands it. */
    private static void decoded(Activity scanner, String text) throws Exception {
        DecoratedBarcodeView view = scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner);
        Field field = BarcodeView.class.getDeclaredField("resultHandler");
        field.setAccessible(true);
        ((Handler) field.get(view.getBarcodeView())).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
    }

    /** A browser's GET (form null) or form POST. */
    private static String http(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
