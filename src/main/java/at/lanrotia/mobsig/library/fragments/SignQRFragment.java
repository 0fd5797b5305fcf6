/*
 * Scans a QR code with the camera and sends the decoded value, together with the current TAN, to
 * the server, then reacts to the returned status. onCreateView first checks camera permission and
 * otherwise hands over to a permission screen, then inflates the scanner layout and registers
 * itself as the scanner's listener. A decoded result flows from onQrViewResult to handleDecode,
 * which starts a SendQrCodeTask whose status arrives in handleQrResponse and ends in confirm,
 * either directly or through a user notification. The qrSendPending flag is shared by these steps
 * and the lifecycle callbacks, so that the camera is not restarted while a send is outstanding.
 */
package at.lanrotia.mobsig.library.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.QRStatus;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreview;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreviewListener;
import at.lanrotia.mobsig.library.task.SendQrCodeTask;
import at.lanrotia.mobsig.library.task.SendQrCodeTaskListener;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotificationUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment showing a SignQR screen in trustsign app.
 */
public class SignQRFragment extends BaseSignFragment
        implements QrViewFinderAndPreviewListener, SendQrCodeTaskListener, ConfirmCallbackInterface {
	// IDs used to identify the notification
	public static final int NOTIFICATION_ID_SUCCESS = 1;
	/**
	 * confirm() dispatches on these ids, so they must stay distinct. Any other id ends in
	 * handleError(ResultCode.GENERAL_ERROR).
	 */
	public static final int NOTIFICATION_ID_WRONG_QR_CODE = NOTIFICATION_ID_SUCCESS + 1;

	private static final Logger LOGGER = LoggerFactory.getLogger(SignQRFragment.class);

	private ProgressBar progressBar;

	private QrViewFinderAndPreview qrViewHandler;

	/**
	 * Set to true in handleDecode and back to false only in confirm for a wrong QR code; while it
	 * is true, onResume and onConfigurationChanged leave the camera off.
	 */
	private boolean qrSendPending;

	/**
	 * Creates a view to read the qr code from use.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOGGER.info("onCreateView");

		// get permission of camera
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Without camera permission the permission fragment takes over with the same sessionId
			// and data, and returning null gives this fragment no view.
			NeedCameraPermissionsBeforeSignFragment f = new NeedCameraPermissionsBeforeSignFragment();
			f.sessionId = sessionId;
			f.data = data;

			FragmentUtil.replaceFragment(fragmentActivity, f);

			return null;
		}

		rootView = null;
		// Themes for which ThemeUtil.isOegv is true reject this screen: the activity gets
		// GENERAL_ERROR and no view is returned.
		if (ThemeUtil.isOegv(context)) {
			LOGGER.error("oegv with sign qr not allowed");
			fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
			return null;
		} else {

			title = getActivity().getString(R.string.sign_fingerprint_lanrotia_title);
			rootView = inflater.inflate(R.layout.fragment_lanrotia_sign_qr, container, false);
			// can't go back
			fragmentActivity.disableBackIcon();
		}

		onCommonCreateView();

		progressBar = rootView.findViewById(R.id.progressBar);
		// Either view may be absent from the layout, so every later use is null-checked; a null
		// qrViewHandler also turns handleDecode into a no-op.
		qrViewHandler = rootView.findViewById(R.id.qrViewHandler);

		if (progressBar != null) {
			// The bar is indeterminate and stays hidden until disableView shows it while a send
			// runs.
			progressBar.setIndeterminate(true);
		}

		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}

		if (qrViewHandler != null) {
			// Registers this fragment so scan results and scanner exceptions come back through the
			// QrViewFinderAndPreviewListener methods below.
			qrViewHandler.setListener(this);
		}

		// The four border views around the scanner are painted with the theme background colour;
		// any border missing from the layout is skipped.
		int bgColor = ThemeUtil.getBgColor(fragmentActivity);

		View view1 = rootView.findViewById(R.id.border_left);
		if (view1 != null) {
			view1.setBackgroundColor(bgColor);
		}

		view1 = rootView.findViewById(R.id.border_right);
		if (view1 != null) {
			view1.setBackgroundColor(bgColor);
		}

		view1 = rootView.findViewById(R.id.border_bottom);
		if (view1 != null) {
			view1.setBackgroundColor(bgColor);
		}

		view1 = rootView.findViewById(R.id.border_top);
		if (view1 != null) {
			view1.setBackgroundColor(bgColor);
		}

		return rootView;
	}

	/**
	 * disables the button and the qr code scanner
	 */
	private void disableView() {
		// Shows progress and disables the send and show buttons; the camera is paused separately
		// in handleDecode, and enableView undoes both UI changes.
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		ViewUtils.disable(sendButton);
		ViewUtils.disable(showButton);
	}

	/**
	 * enables the button and qr view
	 */
	private void enableView() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}

		ViewUtils.enable(sendButton);
		ViewUtils.enable(showButton);
	}

	@Override
	public void onResume() {
		LOGGER.debug("onResume");

		// The camera restarts on resume only if no send is pending, so returning to the screen
		// mid-send does not reopen the scanner.
		if (qrViewHandler != null && !qrSendPending) {
			qrViewHandler.initCamera();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		LOGGER.debug("onPause");

		// Pausing happens regardless of qrSendPending, so the camera is always released when the
		// fragment pauses.
		if (qrViewHandler != null) {
			qrViewHandler.pauseCamera();
		}

		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Config changes are ignored when there is no scanner or a send is pending.
		if (qrViewHandler == null || qrSendPending) {
			return;
		}

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Both orientations restart the camera by pausing and re-initialising it; any other
			// orientation value leaves the camera as it is.
			qrViewHandler.pauseCamera();
			qrViewHandler.initCamera();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			qrViewHandler.pauseCamera();
			qrViewHandler.initCamera();
		}
	}

	@Override
	public void onQrViewException(Exception e) {
		// Any scanner failure, checked or runtime, ends with
		// NotifyUser.displayFrameworkBugMessageAndExit.
		NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
	}

	@Override
	public void onQrViewRuntimeException(RuntimeException e) {
		NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
	}

	@Override
	public void onQrViewResult(String results) {
		handleDecode(results);
	}

	/**
	 * Handle Barcode reading. get the encoded tan and send it to the server.
	 * 
	 * @param qrCode
	 *            encoded
	 */
	public void handleDecode(String qrCode) {
		if (qrViewHandler == null) {
			return;
		}

		/* Go into disabled view mode. */
		disableView();

		LOGGER.debug("Received qr code " + qrCode);
		// The flag is set before the camera is paused, so any lifecycle callback from here on
		// keeps the camera off until confirm clears it.
		qrSendPending = true;
		qrViewHandler.pauseCamera();

		// Server and API key are read from PreferenceData for each send; the task also gets the
		// TAN from data and the sessionId, and reports back through handleQrResponse.
		String server = PreferenceData.getServer(context);
		String apiKey = PreferenceData.getApiKey(context);

		SendQrCodeTask task =
		        new SendQrCodeTask(server, apiKey, context, this, data.getTan(), qrCode, sessionId);
		task.execute();
	}

	/**
	 * handle the response after sending the decoded tan to the server
	 * 
	 * @param response
	 *            the response
	 */
	@Override
	public void handleQrResponse(QRStatus response) {
		LOGGER.debug("handleQrResponse with status " + response);

		if (response == QRStatus.OK) {

			Boolean useConfirmation = UserPreferences.isConfirmationNeeded(context);

			// With confirmation enabled, the user sees a success notification whose callback leads
			// to confirm(NOTIFICATION_ID_SUCCESS); otherwise confirm is called at once.
			if (useConfirmation) {
				String title = getString(R.string.qr_tan_success_title);
				String message = getString(R.string.qr_tan_success_message);
				NotificationUtil.notify(fragmentActivity, title, message, this, NOTIFICATION_ID_SUCCESS);
			} else {
				confirm(NOTIFICATION_ID_SUCCESS);
			}

		} else if (response == QRStatus.NETWORK_ERROR) {
			// Network errors and any unlisted status are passed to the activity's error handling;
			// the scanner is not re-enabled on these paths.
			fragmentActivity.handleError(ResultCode.NO_NETWORK);
		} else if (response == QRStatus.WRONG_QR_CODE) {
			String title = getString(R.string.qr_tan_error_title);
			String message = getString(R.string.qr_tan_error_message_wrong_tan);
			// The wrong-code notification carries its own id, so confirming it resets the scanner
			// instead of finishing.
			NotificationUtil.notify(fragmentActivity, title, message, this, NOTIFICATION_ID_WRONG_QR_CODE);
		} else {
			fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
		}
	}

	/**
	 * Public options for QR-Tan successful confirmation.
	 * 
	 * @param notificationId
	 *            id of the notification.
	 */
	@Override
	public void confirm(int notificationId) {
		if (notificationId == NOTIFICATION_ID_SUCCESS) {

			// Success is reported to the activity before it is replaced by RequestTanFragment;
			// qrSendPending is left set on this path.
			fragmentActivity.successfulSignature();
			FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);

		} else if (notificationId == NOTIFICATION_ID_WRONG_QR_CODE) {
			// Clearing the flag, re-enabling the UI and restarting the camera lets the user scan
			// another code.
			qrSendPending = false;
			enableView();
			if (qrViewHandler != null) {
				qrViewHandler.initCamera();
			}
		} else {
			fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
		}
	}

}
