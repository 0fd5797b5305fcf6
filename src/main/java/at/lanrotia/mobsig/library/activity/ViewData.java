package at.lanrotia.mobsig.library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.util.MyWebViewClient;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the document or web page under the "WebDataUrl" extra in a WebView. Every request of the
 * page is answered through MyWebViewClient. A PDF is not rendered here: MyWebViewClient stores it
 * in the cache and calls showPdf, which opens PdfViewer2 with this activity's extras.
 *
 * Extras read: WebDataUrl (address), title, OpenLinksExternal. ShowPreviewText, ShowExternButton
 * and EidContractDesign are handed on to PdfViewer2 unchanged.
 */
public class ViewData extends BaseAppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(ViewData.class);

    private static final String EXTRA_WEB_DATA_URL = "WebDataUrl";

    private WebView webView;

    /**
     * Set from the WebView's request thread by MyWebViewClient: true while the shown address is a
     * plain document, false once the server's own page (with its logo) is loaded.
     */
    private volatile boolean closeOnResume = false;

    /** True once the activity was left, e.g. for PdfViewer2 or an external app. */
    private boolean wasPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.debug("onCreate");
        super.onCreate(savedInstanceState);

        // Replaces the invisible-action-bar theme of the base class before any view exists.
        setThemeWithActionBar();
        setContentView(R.layout.activity_view_data);

        String title = getIntent().getStringExtra("title");
        if (title != null && title.length() > 0) {
            setTitle(title);
        } else if (ThemeUtil.isOegv(this)) {
            setTitle(R.string.preview_document_oegv_title);
        } else {
            setTitle(R.string.preview_document_lanrotia_title);
        }
        enableBackIcon();

        ProgressBar progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.idWebView);

        MyWebViewClient webViewClient = new MyWebViewClient(this, progressBar);
        webViewClient.openLinksExternal = getIntent().getBooleanExtra("OpenLinksExternal", false);
        webView.setWebViewClient(webViewClient);

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        String url = getIntent().getStringExtra(EXTRA_WEB_DATA_URL);
        if (url == null || url.isEmpty()) {
            LOGGER.error("onCreate: no " + EXTRA_WEB_DATA_URL + " given");
            finish();
            return;
        }

        LOGGER.debug("loading " + url);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        webView.loadUrl(url);
    }

    /**
     * Opens the PDF that MyWebViewClient stored in the cache directory. Called from the WebView's
     * request thread.
     *
     * @param url address the PDF was loaded from
     */
    public void showPdf(final String url) {
        LOGGER.debug("showPdf " + url);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                Intent intent = new Intent(ViewData.this, PdfViewer2.class);
                // PdfViewer2 reads the same extras the starter gave this activity; its externUrl is
                // the PDF actually shown.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    intent.putExtras(extras);
                }
                intent.putExtra("externUrl", url);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
    }

    /**
     * Close this activity when it comes back to the front, so that leaving the PDF viewer returns
     * to the starter and not to an empty page.
     */
    public void enableCloseOnResume() {
        LOGGER.debug("enableCloseOnResume");
        closeOnResume = true;
    }

    public void disableCloseOnResume() {
        LOGGER.debug("disableCloseOnResume");
        closeOnResume = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wasPaused && closeOnResume) {
            LOGGER.debug("onResume: closing after the document was shown");
            finish();
        }
    }

    @Override
    protected void onPause() {
        wasPaused = true;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Like PdfViewer2: the Oegv theme gets a close action in the action bar.
        if (ThemeUtil.isOegv(this)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.close_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.action_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
