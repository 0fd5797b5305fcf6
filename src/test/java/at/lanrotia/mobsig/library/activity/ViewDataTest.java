package at.lanrotia.mobsig.library.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import at.lanrotia.mobsig.library.R;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * L4 document view: ViewData opened as the signing screens open it, on a document served over
 * HTTPS from 127.0.0.1 (a certificate the device trusts, as a user-installed CA); a PDF link lands
 * in PdfViewer2, which shows its pages (PdfRenderer through the renderer stand-in of stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewDataTest {

    private HttpsServer server;
    /**
     * The JVM-wide default factory in place before the test; stop puts it back so later tests do
     * not inherit the test trust store.
     */
    private SSLSocketFactory systemFactory;
    /**
     * URL prefix with the port the server was given, ending in "/docs/".
     */
    private String base;

    @Before
    public void serveDocuments() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        // The certificate is valid from a minute before to an hour after now, so small clock
        // differences do not matter; the IP address subject alternative name is what hostname
        // verification checks for a connection to 127.0.0.1.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
                        new Date(System.currentTimeMillis() + 3600000), name, keyPair.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false,
                                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
        // An in-memory PKCS12 store with an empty password holds the key and certificate; the same
        // store then serves as trust store, so the client accepts exactly this server certificate.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tls", keyPair.getPrivate(), new char[0], new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // Without trust managers the server context does not verify clients.
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        systemFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The factory is global to every HttpsURLConnection in the JVM, including those the
        // screens open, and that is how the device comes to trust the server.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        // GET /docs/NAME.html: a page linking NAME.pdf; GET /docs/NAME-N.pdf: a PDF of N pages
        server.createContext("/docs/", exchange -> {
            // For example, "/docs/contract-2.pdf" gives "contract-2.pdf".
            String file = exchange.getRequestURI().getPath().substring("/docs/".length());
            byte[] body;
            String type;
            if (file.endsWith(".pdf")) {
                // Takes the digits between the last "-" and ".pdf", so "contract-2.pdf" gives 2; a
                // PDF name without "-N" stays unchanged and parseInt throws NumberFormatException.
                body = pdf(Integer.parseInt(file.replaceAll(".*-(\\d+)\\.pdf", "$1")));
                type = "application/pdf";
            } else {
                // For example, "contract.html" links "contract-2.pdf", a relative link that
                // resolves under /docs/.
                String pdfName = file.replace(".html", "-2.pdf");
                body = ("<html><body><a href=\"" + pdfName + "\">" + pdfName + "</a></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is known up front, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort() + "/docs/";
    }

    @After
    public void stop() {
        // stop(0) does not wait for exchanges still running.
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(systemFactory);
    }

    @Test
    public void signingScreenShowsDocumentAndItsPdfLinkOpensPdfViewer2WithThePdf() throws Exception {
        // as SL2SignViewFragment.show() / BaseSignFragment.show() start it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewData.class)
                .putExtra("WebDataUrl", base + "contract.html");
        // setup() runs the activity through create, start and resume, so the WebView has already
        // loaded the URL from the extra.
        ViewData viewData = Robolectric.buildActivity(ViewData.class, intent).setup().get();
        WebView webView = viewData.findViewById(R.id.idWebView);
        assertEquals(base + "contract.html", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // the WebView fetches the page through the client, off the UI thread
        WebResourceResponse page = onWebThread(() -> client.shouldInterceptRequest(webView, base + "contract.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(read(page.getData()).contains("href=\"contract-2.pdf\""));

        // the link is tapped: loaded in the WebView, the PDF is handed on to PdfViewer2
        String pdfUrl = base + "contract-2.pdf";
        // false leaves the PDF link to the WebView, which then requests it through
        // shouldInterceptRequest.
        assertFalse(client.shouldOverrideUrlLoading(webView, pdfUrl));
        // The response is ignored; intercepting the PDF request stores the file and starts
        // PdfViewer2, and the main looper is idled so that start is recorded.
        onWebThread(() -> client.shouldInterceptRequest(webView, pdfUrl));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(viewData).getNextStartedActivity();
        assertEquals(PdfViewer2.class.getName(), next.getComponent().getClassName());
        assertEquals(pdfUrl, next.getStringExtra("externUrl"));

        // PdfViewer2 shows the pages of the PDF stored for it in the cache (drawn by the renderer stand-in)
        assertArrayEquals(pdf(2), Files.readAllBytes(new File(viewData.getCacheDir(), "tempFile.pdf").toPath()));
        ActivityController<PdfViewer2> viewer = Robolectric.buildActivity(PdfViewer2.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView pages = viewer.get().findViewById(R.id.my_recycler_view);
        assertEquals(2, pages.getAdapter().getItemCount());
        // A child count of 2 means both pages were laid out, not just counted by the adapter.
        assertEquals(2, pages.getChildCount());
        Bitmap second = ((BitmapDrawable) ((ImageView) pages.getChildAt(1).findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // 200 x 100 matches the MediaBox of every generated page.
        assertEquals(200, second.getWidth());
        assertEquals(100, second.getHeight());
        assertEquals(Color.WHITE, second.getPixel(100, 50));

        // the user leaves the viewer and comes back to it: the PDF is opened again
        viewer.pause().stop().restart().resume();
        assertEquals(2, pages.getAdapter().getItemCount());
    }

    @Test
    public void localAssetPageIsLeftToTheWebView() throws Exception {
        // as EIDUpgradeConfirmationFragmentNew.showContract starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewData.class)
                .putExtra("WebDataUrl", "file:///android_asset/Pilotteilnahme.html")
                .putExtra("title", "Informationen zur Pilotteilnahme");
        ViewData viewData = Robolectric.buildActivity(ViewData.class, intent).setup().get();
        WebView webView = viewData.findViewById(R.id.idWebView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // null means the WebView loads the asset itself; the next line shows that the asset
        // exists, so the null does not come from a missing file.
        assertNull(onWebThread(() -> client.shouldInterceptRequest(webView, "file:///android_asset/Pilotteilnahme.html")));
        assertTrue(read(viewData.getAssets().open("Pilotteilnahme.html")).contains("Pilotteilnahme"));
        assertNull(shadowOf(viewData).getNextStartedActivity());
    }

    private static <T> T onWebThread(Callable<T> request) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(request);
        // get() blocks until the request has run and rethrows its exception wrapped in
        // ExecutionException.
        return result.get();
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A minimal PDF with the given number of empty 200 x 100 pages. */
    private static byte[] pdf(int pages) {
        // Object 1 is the catalog and object 2 the page tree, so page objects start at 3; two
        // pages give "3 0 R 4 0 R ".
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
        }
        // Index i holds object number i + 1.
        String[] objects = new String[2 + pages];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
        for (int i = 0; i < pages; i++) {
            objects[2 + i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>";
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The table also counts the free object 0, so two pages give "0 5".
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each offset is recorded before its object is appended; since the text is ASCII,
            // character count equals byte offset.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must point at the byte where the xref section begins.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
