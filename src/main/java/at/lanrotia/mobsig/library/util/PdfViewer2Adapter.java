/*
 * A RecyclerView adapter that shows each page of tempFile.pdf in the cache directory as a bitmap,
 * one item per page. openPDF must succeed before any item exists. It closes the previous renderer,
 * copies a same-named asset into the cache if the file is missing, and sets pageCount from a new
 * PdfRenderer. The file is the one MyWebViewClient.savePdfToTempDir writes. closePDF releases the
 * renderer and the file descriptor.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.PreviewOverlayDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfViewer2Adapter extends RecyclerView.Adapter<PdfViewer2Adapter.MyViewHolder> {

    /**
     * When true, each created page view gets a PreviewOverlayDrawable showing text_preview_overlay
     * on top of the image.
     */
    private boolean showPreviewText = true;

    private PdfRenderer mPdfRenderer = null;
    private ParcelFileDescriptor mFileDescriptor = null;

    private Context m_context;
    /**
     * Stays 0 until openPDF succeeds, so getItemCount reports no items and nothing is bound.
     */
    private int pageCount;
    private LayoutInflater mInflater;

    /**
     * new File(cacheDir, FILENAME) resolves this to tempFile.pdf directly inside the cache
     * directory.
     */
    private final static String FILENAME = "/tempFile.pdf";

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        public ImageView mImage;

        public MyViewHolder(View v) {
            super(v);
            mView = v;
            mImage = v.findViewById(R.id.imageView);
        }
    }

    public PdfViewer2Adapter(Context context, boolean showPreviewText) {
        m_context = context;
        this.showPreviewText = showPreviewText;
        mInflater = LayoutInflater.from(context);
        pageCount = 0;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // The layout is chosen by theme each time a holder is created.
        if (ThemeUtil.isOegv(m_context)) {
            view = mInflater.inflate(R.layout.activity_oegv_view_pdf2_page, parent, false);
        } else {
            view = mInflater.inflate(R.layout.activity_lanrotia_view_pdf2_page, parent, false);
        }

        if (showPreviewText) {
            View v = view.findViewById(R.id.imageView);
            // The overlay is drawn over the view, not into the page bitmap. It is added once per
            // holder, so recycled holders keep it.
            ViewOverlay overlay = v.getOverlay();
            String previewText = m_context.getResources().getString(R.string.text_preview_overlay);
            PreviewOverlayDrawable pod = new PreviewOverlayDrawable(m_context.getApplicationContext(), previewText);
            overlay.add(pod);
        }

        MyViewHolder vh = new MyViewHolder(view);

        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Skips positions outside 0 to pageCount-1, for example when a bind arrives with pageCount
        // at 0.
        if (position >= pageCount) {
            return;
        }
        if (position < 0) {
            return;
        }


        // PdfRenderer allows only one open page at a time, which is why the page is closed at the
        // end of every bind.
        PdfRenderer.Page mCurrentPage = mPdfRenderer.openPage(position);
        //create a new bitmap
        Bitmap bitmap =
                Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);
        //render the bitmap
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        //display the bitmap on the ImageView
        holder.mImage.setImageBitmap(bitmap);

        //close the page before visualizing a different page
        mCurrentPage.close();

    }

    @Override
    public int getItemCount() {
        return pageCount;
    }

    public boolean openPDF() throws IOException {
        // Closing first keeps a repeat call from holding two renderers. pageCount is reset so that
        // a failure below leaves zero items.
        closePDF();
        pageCount = 0;

        File file = new File(m_context.getCacheDir(), FILENAME);

        // The copy happens only if the file is missing, so a PDF already saved by the WebView
        // client is used as it is.
        if (!file.exists()) {
            // pdf is not present as a file => copy from assets
            try (InputStream asset = m_context.getAssets().open(FILENAME);
                 FileOutputStream output = new FileOutputStream(file)) {
                final byte[] buffer = new byte[1024];
                int size;
                while ((size = asset.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
            }
        }

        // Opening and rendering can throw IOException, which goes to the caller with pageCount
        // still at 0.
        mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

        if (mFileDescriptor != null) {
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
            pageCount = mPdfRenderer.getPageCount();

            return true;
        }
        return false;
    }

    public void closePDF() throws IOException {
        if (null != mPdfRenderer) {
            // The renderer is closed before its descriptor.
            mPdfRenderer.close();
            mPdfRenderer = null;
        }
        if (null != mFileDescriptor) {
            mFileDescriptor.close();
        }
    }
}
