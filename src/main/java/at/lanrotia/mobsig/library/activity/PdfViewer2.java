/*
 * Activity that shows a PDF as a zoomable, scrolling list of pages, set up by intent extras. The
 * extras choose between three layouts, the title, the back icon, the preview text and whether an
 * external-view control is shown. The PdfViewer2Adapter opens the document in onStart and closes
 * it in onStop, and a scroll listener keeps the page indicator up to date. The external control
 * opens externUrl in another app and closes the viewer.
 */
package at.lanrotia.mobsig.library.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.extendedUI.ZoomableRecyclerView;
import at.lanrotia.mobsig.library.util.PdfViewer2Adapter;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Show the content of a PDF file
 */
public class PdfViewer2 extends BaseAppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(PdfViewer2.class);

    private PdfViewer2Adapter mAdapter;

    private RecyclerView.LayoutManager layoutManager;

    private ZoomableRecyclerView recyclerView;

    private TextView mPageIndicator;

    /**
     * Taken from the "externUrl" extra and used only by showExtern.
     */
    private String externUrl;

    private boolean showPreviewText = true;

    private boolean showExternButton = true;

    private boolean eidContractDesign = false;

    /**
     * Overwritten in onCreate by the "title" extra, which may be null.
     */
    private String m_title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.debug("onCreate");
        super.onCreate(savedInstanceState);

        // The base onCreate may have chosen the invisible-action-bar theme, so the visible one is
        // set again before any layout is inflated. The back icon starts disabled, and some
        // branches below enable it.
        setThemeWithActionBar();
        disableBackIcon();

        externUrl = getIntent().getStringExtra("externUrl");
        showPreviewText = getIntent().getBooleanExtra("ShowPreviewText", true);
        showExternButton = getIntent().getBooleanExtra("ShowExternButton", true);
        eidContractDesign = getIntent().getBooleanExtra("EidContractDesign", false);
        m_title = getIntent().getStringExtra("title");

        // With isOegv true, the contract design gets its own layout and a back icon, while the
        // plain layout keeps the disabled state; with isOegv false one layout is used, always with
        // a back icon.
        if (ThemeUtil.isOegv(this)) {
            if (eidContractDesign) {
                setContentView(R.layout.activity_oegv_view_pdf2_eid_contract);
                enableBackIcon();
            } else {
                setContentView(R.layout.activity_oegv_view_pdf2);
            }
            // A null or empty title falls back to the preview title string for the current theme.
            if (m_title != null && m_title.length() > 0) {
                setTitle(m_title);
            } else {
                setTitle(R.string.preview_document_oegv_title);
            }
        } else {
            setContentView(R.layout.activity_lanrotia_view_pdf2);
            if (m_title != null && m_title.length() > 0) {
                setTitle(m_title);
            } else {
                setTitle(R.string.preview_document_lanrotia_title);
            }
            enableBackIcon();
        }

        // Each of the three layouts must contain both views, or the next line fails on a null
        // view.
        recyclerView = findViewById(R.id.my_recycler_view);
        mPageIndicator = findViewById(R.id.pageIndicator);
        recyclerView.setScaleFactor(0.95f);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        mAdapter = new PdfViewer2Adapter(this, showPreviewText);
        recyclerView.setAdapter(mAdapter);

        // This is the LinearLayoutManager just set, captured as final so the listener can read it
        // on each scroll.
        final LinearLayoutManager recyclerViewLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int itemCount = recyclerViewLayoutManager.getItemCount();
                int bottomVisibleItem = recyclerViewLayoutManager.findLastVisibleItemPosition();
                // The page shown is the last visible position plus one. For example, with 10 pages
                // and index 2 as the last visible one, the text reads " 3/10 ".
                int currentPage = bottomVisibleItem + 1;

                mPageIndicator.setText(String.format(" %d/%d ", currentPage, itemCount));
            }
        });

        // In the contract design the extra for the extern button is ignored, and the viewExtern
        // row is shown and made clickable instead. Otherwise, with ShowExternButton false, button2
        // is removed from the footer when it is present.
        if (eidContractDesign) {
            LinearLayout viewExtern = findViewById(R.id.viewExtern);
            if (viewExtern != null) {
                viewExtern.setVisibility(View.VISIBLE);
                viewExtern.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExtern(null);
                    }
                });
            }
        } else if (!showExternButton) {
            LinearLayout footerLayout = findViewById(R.id.footer_layout);
            Button externButton = null;
            if (footerLayout != null) {
                externButton = footerLayout.findViewById(R.id.button2);
            }
            if (externButton != null) {
                footerLayout.removeView(externButton);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The close menu appears only with isOegv true and outside the contract design; true is
        // returned either way, even when the menu stays empty.
        if (!eidContractDesign) {
            if (ThemeUtil.isOegv(this)) {
                // Inflate the menu; this adds items to the action bar if it is present.
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.close_menu, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and close both finish without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The adapter opens the PDF on every start and closes it on every stop. An IOException
            // is only logged, so the list can stay empty.
            mAdapter.openPDF();
        } catch (IOException e) {
            LOGGER.error("IOException ", e);
        }
    }

    @Override
    public void onStop() {
        try {
            // Closed before super.onStop so the document is released while the activity is still
            // stopping.
            mAdapter.closePDF();
        } catch (IOException e) {
            LOGGER.error("IOException ", e);
        }
        super.onStop();
    }

    /**
     * The view argument is unused, so the click listener above passes null. The viewer expects the
     * externUrl extra to be set, and it finishes after starting the external view.
     */
    public void showExtern(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(externUrl));
        startActivity(intent);
        finish();
    }

    /**
     * Closes the viewer without setting a result.
     */
    public void back(View view) {
        finish();
    }

}
