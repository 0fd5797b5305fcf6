/*
 * Sends the second registration step either to QR scanning or to activation-code entry, depending
 * on the CAMERA permission. If the permission is granted, the fragment at once replaces itself
 * with RegisterStep3Fragment and builds no layout. Otherwise it inflates a themed no-permission
 * layout and asks for the permission, in the oegv theme through a Snackbar and otherwise straight
 * away. onRequestPermissionsResult then goes to the QR step if the permission was granted, or to
 * RegisterTaskFragment in activation-code mode if it was not; the layout's buttons lead to the
 * same two paths.
 */
package at.lanrotia.mobsig.library.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import com.google.android.material.snackbar.Snackbar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterStep2Fragment extends DefaultFragment {

    private final static Logger LOGGER = LoggerFactory.getLogger(RegisterStep2Fragment.class);

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        // rootView stays null on the granted path, so onCreateView then returns no view after
        // scheduling the replacement.
        rootView = null;

        if (ThemeUtil.isOegv(context)) {

            title = getActivity().getString(R.string.register_2_oegv_title);

            // helpTextId 1 or 2 replaces the oegv title set just above.
            if ((1 == fragmentActivity.helpTextId) || (2 == fragmentActivity.helpTextId)) {
                title = getActivity().getString(R.string.oegv_eid_reg_title);
            }

        } else {

            fragmentActivity.enableBackIcon();
            title = getActivity().getString(R.string.register_2_lanrotia_title);

        }

        int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            LOGGER.debug("CAMERA permission has been denied - request permission");

            if (ThemeUtil.isOegv(context)) {

                rootView = inflater.inflate(R.layout.fragment_oegv_register_2_no_permission, container, false);

                // In the oegv theme the system dialog is not opened here; the Snackbar's OK action
                // opens it.
                fragmentActivity.disableBackIcon();

                requestCameraPermission();

            } else {

                rootView = inflater.inflate(R.layout.fragment_lanrotia_register_2_no_permission, container, false);

                // The non-oegv theme opens the permission dialog immediately.
                doRequestPermissions();

            }

        } else {
            LOGGER.debug("CAMERA permission has been granted");

            // No layout is inflated here, so the button setup below is skipped and a null view is
            // returned.
            createQRView();

        }


        if (null != rootView) {

            // Either no-permission layout may lack these buttons; any that are missing are
            // skipped.
            Button buttonActivationCode = rootView.findViewById(R.id.buttonActivationCode);
            Button buttonNext = rootView.findViewById(R.id.buttonNext);

            if (null != buttonActivationCode) {
                buttonActivationCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        continueActivationCode();
                    }
                });
            }

            if (null != buttonNext) {
                buttonNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The next button asks for the permission again, and the answer arrives in
                        // onRequestPermissionsResult.
                        doRequestPermissions();
                    }
                });
            }

        }

        // Set title
        getActivity().setTitle(title);
        return rootView;
    }


    @Override
    public boolean onBackPressed() {
        if (ThemeUtil.isOegv(context)) {
            // In the oegv theme returning false leaves back handling to the caller; otherwise back
            // always replaces this screen with step 1.
            return false;
        }
        RegisterStep1Fragment nextFragment = new RegisterStep1Fragment();
        FragmentUtil.replaceFragment(fragmentActivity, nextFragment);
        return true;
    }


    private void continueActivationCode() {
        // No QR identifier is handed over, and activationCodeRequested is set so the next fragment
        // follows the activation-code path.
        RegisterTaskFragment nextFragment = new RegisterTaskFragment();
        nextFragment.qrIdentifier = null;
        nextFragment.activationCodeRequested = true;
        FragmentUtil.replaceFragment(fragmentActivity, nextFragment);
    }


    private void createQRView() {
        FragmentUtil.replaceFragment(fragmentActivity, RegisterStep3Fragment.class);
    }


    /**
     * Requests the {@link Manifest.permission#CAMERA} permission.
     * The user launches the request from a SnackBar that includes additional information.
     */
    private void requestCameraPermission() {
        LOGGER.debug("CAMERA permission has NOT been granted. Requesting permission.");

        // The Snackbar is anchored to the layout's no_camera_permission view and uses
        // LENGTH_INDEFINITE, so it stays until OK is tapped.
        View mLayout = rootView.findViewById(R.id.no_camera_permission);
        final Snackbar mSnackBar;

        String snackbarMessage;
        if (ThemeUtil.isOegv(context)) {
            snackbarMessage = fragmentActivity.getString(R.string.register_2_no_permission_oegv_snackbar_text);
        } else {
            snackbarMessage = fragmentActivity.getString(R.string.register_2_no_permission_lanrotia_snackbar_text);
        }

        mSnackBar = Snackbar.make(mLayout,
                snackbarMessage,
                Snackbar.LENGTH_INDEFINITE);
        mSnackBar.setAction(R.string.button_ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doRequestPermissions();
                    }
                }).show();

    }


    private void doRequestPermissions() {
        // REQUEST_CAMERA is the code that onRequestPermissionsResult matches to continue this
        // flow.
        ActivityCompat.requestPermissions(fragmentActivity,
                new String[]{Manifest.permission.CAMERA},
                BaseAppCompatActivity.REQUEST_CAMERA);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LOGGER.info("onRequestPermissionsResult result=" + String.valueOf(requestCode));

        // Only REQUEST_CAMERA is handled; any other request code is ignored.
        switch (requestCode) {
            case BaseAppCompatActivity.REQUEST_CAMERA:

                // Received permission result for CAMERA permission.
                // Check if the only required permission has been granted
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Camera permission has been granted, preview can be displayed
                    LOGGER.debug("createQRView");
                    createQRView();
                } else {
                    // A denial, or an empty result array, falls back to activation-code entry, so
                    // registration can continue without the camera.
                    continueActivationCode();
                }
        }

    }

}
