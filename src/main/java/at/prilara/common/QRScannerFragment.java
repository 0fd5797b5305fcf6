package at.prilara.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import at.prilara.oegvat.databinding.FragmentQrscannerBinding;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scanner shown by QRScannerActivity in qr_scanner_fragment_container. It runs zxing's
 * CaptureManager on the layout's DecoratedBarcodeView with the options of the ScanOptions intent
 * that started the activity: the camera permission is requested from the activity (which hands
 * the answer back here), the first code read is set as the activity's result under
 * Intents.Scan.RESULT (read by ScanContract / ScanIntentResult) and the activity is finished. A
 * refused permission ends the activity without contents and, with
 * SHOW_MISSING_CAMERA_PERMISSION_DIALOG false, with MISSING_CAMERA_PERMISSION set.
 */
public class QRScannerFragment extends Fragment {

    private static final Logger log = LoggerFactory.getLogger(QRScannerFragment.class);

    private FragmentQrscannerBinding binding;
    private CaptureManager captureManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentQrscannerBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = requireActivity();
        final Intent intent = activity.getIntent();

        captureManager = new CaptureManager(activity, binding.zxingBarcodeScanner);
        // Formats, orientation lock, beep, timeout and the missing-permission behaviour come from
        // the ScanOptions extras.
        captureManager.initializeFromIntent(intent, savedInstanceState);

        // The prompt is shown in the layout's hint text instead of zxing's status line.
        final String prompt = (intent != null) ? intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE) : null;
        if (prompt != null) {
            binding.tvQrHintText.setText(prompt);
        }
        binding.zxingBarcodeScanner.setStatusText("");

        captureManager.decode();
    }

    @Override
    public void onResume() {
        super.onResume();
        log.debug("onResume");
        // Opens the camera, or asks for the permission first.
        captureManager.onResume();
    }

    @Override
    public void onPause() {
        log.debug("onPause");
        captureManager.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (captureManager != null) {
            captureManager.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (captureManager != null) {
            captureManager.onDestroy();
        }
        binding = null;
        super.onDestroyView();
    }

    /**
     * QRScannerActivity hands the answer to the camera permission request on to this fragment.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        log.debug("onRequestPermissionsResult: {}", requestCode);
        if (captureManager != null) {
            captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
