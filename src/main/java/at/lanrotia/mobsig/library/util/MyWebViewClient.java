/*
 * Hooks a ViewData activity's WebView so that link loads toggle a progress bar and every non-file
 * resource request is answered by LanroTiaClient.getInstance().processRequest. When that answer is
 * a PDF, its stream is copied to tempFile.pdf in the cache directory, the same file
 * PdfViewer2Adapter opens, and the activity is asked to show it. If saving fails, the response
 * becomes an HTML error text. Link clicks leave the app through ACTION_VIEW when openLinksExternal
 * is set. Otherwise they stay in the WebView, with the progress bar shown until onPageFinished
 * hides it. Both API variants of each overridden callback share the same logic.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.ViewData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebViewClient which passes the requests of the HTML view to the LanroTiaClient and shows received PDF documents.
 *
 */
public class MyWebViewClient extends WebViewClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(MyWebViewClient.class);

    private static final String CHARSET_UTF8 = "UTF-8";

    private ProgressBar progressBar = null;
    private ViewData activity = null;

    /**
     * Localized texts are read once, in the constructor, so a later language change does not
     * affect this client.
     */
    private String noPdfViewOnOldAndroid;
    private String canNotSavePdf;

    /**
     * Public and read on every link click, so callers can switch it at any time.
     */
    public boolean openLinksExternal;

    /**
     * Ensures that enableCloseOnResume runs only for the first intercepted request of this client
     * instance.
     */
    private boolean firstRequest = true;
    
    public MyWebViewClient(ViewData activity, ProgressBar progressBar) {
        this.progressBar = progressBar;
        this.activity = activity;
        this.noPdfViewOnOldAndroid = activity.getString(R.string.html_no_pdf_old_android);
        this.canNotSavePdf = activity.getString(R.string.html_no_pdf_save_error);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // progressBar may be null, since the constructor accepts any value, so each UI
                // update checks it first.
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }
        });

        super.onPageFinished(view, url);
    }

    // shouldInterceptRequest is called for every link in HTML, e.g. CSS, JS, when using WebView.loadDataWithBaseUrl() or
    // WebView.load(). Every request but a local file:// one is answered by the LanroTiaClient.
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The string variant parses the URL so that both variants end in processRequest.
        return processRequest(Uri.parse(url));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest interceptedRequest) {
        return processRequest(interceptedRequest.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView not to load the URL itself, because the system handles
        // it through the intent.
        if (openLinksExternal) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return true;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }
        });

        // Returning false lets the WebView load the link itself; onPageFinished hides the bar
        // again.
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (openLinksExternal) {
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());

            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return true;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }
        });

        return false;
    }

    /**
     * Every resource of the page, including CSS and JS, is answered here by LanroTiaClient; a
     * local file:// page gets null, so that the WebView loads it itself.
     */
    private WebResourceResponse processRequest(Uri uri) {
        
        // shouldInterceptRequest runs off the UI thread, which is why every progress-bar change in
        // this class goes through runOnUiThread.
        if(firstRequest) {
            firstRequest = false;
            activity.enableCloseOnResume();
        }

        // This check comes after the first-request block. If the very first request is this logo,
        // close-on-resume is enabled and then immediately disabled.
        if (uri.toString().endsWith("logo_handysig.png")) {
            activity.disableCloseOnResume();
        }

        // Local pages (file:///android_asset/...) are loaded by the WebView itself.
        if ("file".equals(uri.getScheme())) {
            // A null response makes the WebView fetch the resource itself.
            return null;
        }

        String errorMessage = activity.getString(R.string.html_no_preview);
        // The localized no-preview text is handed to the client along with the URI. The result is
        // used without a null check, so processRequest must always return a response.
        WebResourceResponse wrr = LanroTiaClient.getInstance().processRequest(uri, errorMessage);

        if (wrr.getMimeType() != null && wrr.getMimeType().equals("application/pdf")) {

            if (progressBar != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            // Reading the PDF consumes the response stream. On success, showPdf receives the
            // original request URL.
            if (savePdfToTempDir(wrr.getData())) {
                activity.showPdf(uri.toString());
            } else {
                // The PDF response is replaced by the canNotSavePdf text served as UTF-8 HTML. If
                // that encoding fails, the original response is returned.
                InputStream stream = null;
                try {
                    stream = new ByteArrayInputStream(canNotSavePdf.getBytes(CHARSET_UTF8));
                    wrr = new WebResourceResponse("text/html", CHARSET_UTF8,
                            stream);
                } catch (UnsupportedEncodingException e) {
                    LOGGER.error("Exception in processRequest", e);
                }
            }

        }

        return wrr;
    }

    /**
     * Reads the whole stream into memory in 16 KB chunks, then overwrites tempFile.pdf in the
     * cache directory. It returns false if any exception occurs during reading or writing, and
     * true only after the write succeeds.
     */
    private boolean savePdfToTempDir(InputStream is) {

        byte[] pdfData = null;

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[16384];

            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();

            pdfData = buffer.toByteArray();

        } catch (Exception ex) {
            LOGGER.error("Exception in savePdfToTempDir", ex);
            return false;
        }

        File file = new File(activity.getCacheDir() + "/tempFile.pdf");
        file.setWritable(true);
        file.setReadable(true);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(pdfData);
            return true;
        } catch (Exception ex) {
            LOGGER.error("Exception in savePdfToTempDir", ex);
            return false;
        }
    }

}
