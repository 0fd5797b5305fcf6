package at.lanrotia.mobsig.library.qr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camera preview with view finder that decodes QR codes (zxing-android-embedded). Each initCamera
 * starts the camera and waits for one QR code, which goes to the listener's onQrViewResult;
 * pauseCamera releases the camera. Camera failures reach onQrViewException, runtime failures of
 * starting or stopping reach onQrViewRuntimeException.
 */
public class QrViewFinderAndPreview extends FrameLayout {

    private static final Logger LOGGER = LoggerFactory.getLogger(QrViewFinderAndPreview.class);

    private final DecoratedBarcodeView barcodeView;

    private QrViewFinderAndPreviewListener listener = null;

    /** True between initCamera and pauseCamera, so a second initCamera does not restart. */
    private boolean cameraRunning = false;

    public QrViewFinderAndPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        barcodeView = new DecoratedBarcodeView(context);
        barcodeView.getBarcodeView().setDecoderFactory(
                new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        // The fragments show their own instructions around the preview.
        barcodeView.setStatusText("");
        barcodeView.getBarcodeView().addStateListener(new CameraStateListener());

        addView(barcodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(QrViewFinderAndPreviewListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the camera and waits for the next QR code. Calling it again while the camera runs
     * only waits for the next QR code without restarting the camera.
     */
    public void initCamera() {
        if (cameraRunning) {
            LOGGER.debug("initCamera: camera already running");
            barcodeView.decodeSingle(new QrCallback());
            return;
        }
        LOGGER.debug("initCamera");
        try {
            barcodeView.decodeSingle(new QrCallback());
            barcodeView.resume();
            cameraRunning = true;
        } catch (RuntimeException e) {
            LOGGER.error("initCamera: error", e);
            if (listener != null) {
                listener.onQrViewRuntimeException(e);
            }
        }
    }

    /**
     * Stops decoding and releases the camera until the next initCamera.
     */
    public void pauseCamera() {
        LOGGER.debug("pauseCamera");
        cameraRunning = false;
        try {
            barcodeView.getBarcodeView().stopDecoding();
            barcodeView.pause();
        } catch (RuntimeException e) {
            LOGGER.error("pauseCamera: error", e);
            if (listener != null) {
                listener.onQrViewRuntimeException(e);
            }
        }
    }

    private class QrCallback implements BarcodeCallback {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // decodeSingle stops after this result; initCamera arms the next one.
            String text = (result != null) ? result.getText() : null;
            if (text == null) {
                LOGGER.warn("barcodeResult without text");
                return;
            }
            LOGGER.debug("barcodeResult received");
            if (listener != null) {
                listener.onQrViewResult(text);
            }
        }
    }

    private class CameraStateListener implements CameraPreview.StateListener {
        @Override
        public void previewSized() {
            // nothing to do
        }

        @Override
        public void previewStarted() {
            LOGGER.debug("previewStarted");
        }

        @Override
        public void previewStopped() {
            LOGGER.debug("previewStopped");
        }

        @Override
        public void cameraError(Exception error) {
            LOGGER.error("cameraError", error);
            cameraRunning = false;
            if (listener != null) {
                listener.onQrViewException(error);
            }
        }

        @Override
        public void cameraClosed() {
            LOGGER.debug("cameraClosed");
        }
    }
}
