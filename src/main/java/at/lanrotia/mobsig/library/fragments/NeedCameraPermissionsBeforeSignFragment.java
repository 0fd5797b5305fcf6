/*
 * Gates the QR signing screen on the CAMERA permission. If the permission is already granted, the
 * fragment immediately replaces itself with SignQRFragment and passes on sessionId and data.
 * Otherwise it shows an explanation with two buttons: one goes to the activity's settings, the
 * other asks for the permission. After the first denial onceWrong is set, and the next button then
 * opens the system's app details page instead of asking again. Returning from that page or from
 * the dialog rechecks the permission and continues if it is granted. The oegv theme reports
 * GENERAL_ERROR instead of offering this path.
 */
package at.lanrotia.mobsig.library.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeedCameraPermissionsBeforeSignFragment extends DefaultFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(NeedCameraPermissionsBeforeSignFragment.class);

    private View rootView;

    /**
     * Request code for the runtime permission dialog, matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Forwarded unchanged to SignQRFragment.init. Both this and sessionId must be set before the
     * view is created, because a granted permission forwards them straight away.
     */
    public TANData data;
    public String sessionId;
    /**
     * Set after a denial from either the dialog or the settings page. It switches the next button
     * from asking again to opening the app settings.
     */
    private boolean onceWrong = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        rootView = null;

        if (ThemeUtil.isOegv(context)) {
            LOGGER.error("oegv with sign qr not allowed");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            // No view is returned; the activity's error handler takes over the flow.
            return null;
        }
        if (hasPermissions()) {
            // The permission is already granted, so the explanation layout is never inflated.
            continueWithQrSign();
            return null;
        }
        LOGGER.debug("CAMERA permission has been denied");
        title = getActivity().getString(R.string.need_camera_permissions_title);

        rootView = inflater.inflate(R.layout.fragment_lanrotia_need_camera_permissions_before_sign, container, false);
        final Button buttonChangeSigMethod = rootView.findViewById(R.id.buttonChangeSigMethod);
        final Button buttonNext = rootView.findViewById(R.id.buttonNext);

        if (buttonChangeSigMethod != null) {
            buttonChangeSigMethod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentActivity.goToSettings();
                }
            });
        }
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once a denial has been seen, the button opens this app's system settings
                    // page instead of the runtime dialog.
                    if (onceWrong) {
                        goToAndroidAppPermissionSettings();
                    } else {
                        doRequestPermissions();
                    }
                }
            });
        }

        return rootView;
    }

    private boolean hasPermissions() {
        // Only PERMISSION_GRANTED counts; any other state returns false.
        int cameraState = ActivityCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA);
        if (cameraState == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void goToAndroidAppPermissionSettings() {
        // now specifically for this app
        final int REQUEST_APP_SETTINGS = 42;
        // The package URI targets this app's own details page. The same request code 42 is matched
        // in onActivityResult.
        final Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                , Uri.parse("package:" + fragmentActivity.getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int REQUEST_APP_SETTINGS = 42;
        // The result code is ignored; the permission is read again directly to decide whether to
        // continue.
        if (requestCode == REQUEST_APP_SETTINGS) {
            if (hasPermissions()) {
                continueWithQrSign();
            } else {
                // wrong again
                onceWrong = true;
            }
        }

        // Every result, including request code 42, is still passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void continueWithQrSign() {
        SignQRFragment f = new SignQRFragment();
        f.init(sessionId, data);
        FragmentUtil.replaceFragment(fragmentActivity, f);
    }

    private void doRequestPermissions() {
        // The request is made on the activity, so the activity's onRequestPermissionsResult
        // receives the answer first.
        ActivityCompat.requestPermissions(fragmentActivity, new String[]{android.Manifest.permission.CAMERA},
                PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only PERMISSION_REQUEST_CODE is handled; other codes are ignored and not passed to the
        // base class.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    continueWithQrSign();
                } else {
                    // wrong again
                    onceWrong = true;
                }
                return;
            }
        }
    }
}
