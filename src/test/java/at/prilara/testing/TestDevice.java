package at.prilara.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.Server;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.util.SSLFactory;
import at.prilara.eidappandroid.MainActivity;
import at.prilara.eidappandroid.R;
import at.prilara.stubs.device.FingerprintSensor;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;
import at.prilara.stubs.signing.SigningServiceStandIn;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test setup shared by the tests: a secure device with an enrolled biometric, the key store and
 * signing service stand-ins, MainActivity on a tab, the main looper waited on with a probe, a
 * browser's request and a scanned QR code.
 */
public final class TestDevice {

    private TestDevice() {
    }

    /** A device with a strong PIN and, if enrolled, a strong biometric. */
    public static Context secureDevice(boolean biometricsEnrolled) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(biometricsEnrolled);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        // Material's SnackbarManager is a static singleton: an earlier test's indefinite Snackbar
        // would hold back the ones of this test until the garbage collector drops it.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(TestDevice.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        return context;
    }

    /** A secure device with an enrolled biometric and an empty key store (stand-in). */
    public static Context secureDeviceWithEmptyKeyStore() {
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.deleteAllEntries();
        return secureDevice(true);
    }

    /** The signing service stand-in, trusted and under every server name of the app. */
    public static SigningServiceStandIn startSigningService() throws Exception {
        SigningServiceStandIn service = SigningServiceStandIn.start();
        SSLFactory.addTrustedCertificate(service.getTlsCertificate());
        for (String name : new String[]{Server.TEST, Server.ACCEPTANCE, Server.PRODUCTION}) {
            SignatureServerConfig.setOverride(name, service.getBaseUrl(), service.getPublicSigningKey());
        }
        return service;
    }

    /** MainActivity started, on the tab with the index (0 Settings, 1 VDA, 2 Binding, 3 Auth). */
    public static MainActivity startMain(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        idle();
        return main;
    }

    /** An enrolled finger on the sensor, once the app's biometric prompt waits for one. */
    public static void touchFingerprint() throws InterruptedException {
        await(() -> FingerprintSensor.isWaiting() ? true : null);
        FingerprintSensor.touch();
    }

    /** An enrolled finger on the sensor: the app's biometric prompt, or its fingerprint dialog (FingerprintManager). */
    public static void fingerprint(FragmentActivity activity) throws InterruptedException {
        await(() -> FingerprintSensor.isWaiting() || activity.getSupportFragmentManager().findFragmentByTag("FingerprintDialog") != null ? true : null);
        if (FingerprintSensor.isWaiting()) {
            FingerprintSensor.touch();
        } else {
            ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
            sensor.authenticationSucceeds();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The key store (stand-in), loaded. */
    public static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /** How long every wait of the tests gives up after: the app makes RSA-2048 and RSA-4096 keys meanwhile, slowly on a slow machine. */
    public static final Duration WAIT = Duration.ofMinutes(5);

    public static <T> T await(Supplier<T> probe) throws InterruptedException {
        return await(probe, Duration.ZERO);
    }

    /** Waits for the probe's value, running the main looper and moving its clock by step each time; fails after WAIT. */
    public static <T> T await(Supplier<T> probe, Duration step) throws InterruptedException {
        long end = System.nanoTime() + WAIT.toNanos();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            T value = probe.get();
            if (value != null) return value;
            Thread.sleep(20);
        } while (System.nanoTime() - end < 0);
        throw new AssertionError("timed out after " + WAIT);
    }

    /** The shown Snackbar's text once it holds text (its animations run as the main looper's clock moves). */
    public static String snackbar(Activity activity, String text) throws InterruptedException {
        return await(() -> {
            TextView view = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            return view != null && view.getText().toString().contains(text) ? view.getText().toString() : null;
        }, Duration.ofMillis(100));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A browser's GET (form null) or form POST. */
    public static String http(String url, String form) {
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

    /** The request a WebView hands its client for a redirect to url. */
    public static WebResourceRequest redirect(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * No camera here: the decoded code is handed to the barcode view as its decoder thread hands
     * a code read from a camera frame (message zxing_decode_succeeded to the view's result handler).
     */
    public static void decoded(Activity scanner, String text) throws Exception {
        decoded((DecoratedBarcodeView) scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner), text);
    }

    /** The same for a barcode view of a screen's own layout. */
    public static void decoded(DecoratedBarcodeView view, String text) throws Exception {
        Field field = BarcodeView.class.getDeclaredField("resultHandler");
        field.setAccessible(true);
        ((Handler) field.get(view.getBarcodeView())).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
    }
}
