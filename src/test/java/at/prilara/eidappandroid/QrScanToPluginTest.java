/*
 * Follows a scanned code from the MDS button through QRScannerActivity to the plugin that loads
 * the code's url. A local HttpServer records each requested path and answers 404. MainActivity on
 * tab 2 starts the scanner for a result, and a real scanner activity is built from that intent and
 * fed a JSON code pointing at the server. Its RESULT_OK intent is handed back to MainActivity,
 * after which the test expects /qr/4711 to be requested and the tab to end with a
 * BindingClientException after the 404.
 */
package at.prilara.eidappandroid;

import static at.prilara.testing.TestDevice.await;
import static at.prilara.testing.TestDevice.decoded;
import static at.prilara.testing.TestDevice.idle;
import static at.prilara.testing.TestDevice.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import at.prilara.common.QRScannerActivity;

import com.google.zxing.client.android.Intents;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * B3 from the Binding tab: the MDS button starts QRScannerActivity through zxing's ScanOptions;
 * the code that QRScannerFragment reads comes back under Intents.Scan.RESULT to MdsPlugin, which
 * fetches the QR content from the "url" it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanToPluginTest {

    @Test
    public void scannedMdsCodeReachesMdsPluginWhichFetchesItsUrl() throws Exception {
        // Carries each path from the server's handler thread to the test thread, where poll
        // returns null until one has arrived.
        BlockingQueue<String> fetched = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, read back through getAddress when the code is
        // built.
        HttpServer qrContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        qrContent.createContext("/", exchange -> {
            fetched.add(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        qrContent.start();
        try {
            MainActivity main = startMain(2);
            main.findViewById(R.id.btBindingCreateMds).performClick();
            ShadowActivity.IntentForResult scan = await(() -> shadowOf(main).getNextStartedActivityForResult());
            assertEquals(QRScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

            Activity scanner = Robolectric.buildActivity(QRScannerActivity.class, scan.intent).setup().get();
            String code = "{\"url\":\"http://127.0.0.1:" + qrContent.getAddress().getPort() + "/qr/4711\"}";
            decoded(scanner, code);
            idle();
            // After decoding, the scanner finishes itself with RESULT_OK and the raw code under
            // Intents.Scan.RESULT.
            assertTrue(scanner.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            Intent result = shadowOf(scanner).getResultIntent();
            assertEquals(code, result.getStringExtra(Intents.Scan.RESULT));

            shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
            // await keeps polling while poll returns null, then yields the first recorded path.
            assertEquals("/qr/4711", await(fetched::poll));
            String error = await(() -> message(main).startsWith("Error") ? message(main) : null);
            assertTrue(error, error.startsWith("Error: BindingClientException"));
        } finally {
            // Stops the server at once, also when an assertion failed.
            qrContent.stop(0);
        }
    }

    private static String message(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvBindingMessage)).getText().toString();
    }
}
