/*
 * Waiting screen that deletes the app token on the server and then wipes local registration state.
 * onCreateView shows a theme-specific waiting text and starts DeleteAppTokenTask with the
 * activity's server, API key and stored token, passing itself as the callback. deleteSuccessful
 * then clears the data and moves to the end of the flow.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.task.DeleteAppTokenTask;
import at.lanrotia.mobsig.library.task.DeleteAppTokenTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;
import at.lanrotia.mobsig.library.util.SignerData;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Fragment is used to delete the Token on the Server
 *
 */
public class DeregisterTaskFragment extends DefaultFragment  implements DeleteAppTokenTaskCallback {

	private View rootView;
	private static final Logger LOGGER = LoggerFactory.getLogger(DeregisterTaskFragment.class);


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		LOGGER.info("onCreateView");

		// Shown as the activity title once onResume runs.
		title = getActivity().getString(R.string.waiting_head);

		rootView = null;

		if (ThemeUtil.isOegv(context)) {

			rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);

		} else {

			rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
		}

		TextView text = rootView.findViewById(R.id.waiting_text);
		if (text!=null) {

			if (ThemeUtil.isOegv(context)) {
				text.setText(R.string.deregister_oegv_waiting);
			} else {
				text.setText(R.string.deregister_lanrotia_waiting);
			}
		}

		// Read here, before deleteSuccessful clears PreferenceData.
		String appToken = PreferenceData.getAppToken(context);

        DeleteAppTokenTask t = new DeleteAppTokenTask(this.fragmentActivity.server, this.fragmentActivity.getApiKey(), this.context,
                appToken, this);	t.execute();

		return rootView;
	}


	/**
	 * Local data is wiped whatever resultCode is; the code only uses it to decide whether the
	 * finished screen reports success or failure.
	 */
	@Override
	public void deleteSuccessful(int resultCode) {
		// All stores are cleared before updateActivationState, so the activity sees the app as
		// inactive.
		PreferenceData.clear(context);
		SignerData.clear(context);
		// remove Keystore with Keys
		KeystoreUtil.clear();
		// set app to inactive
		AppData.getInstance().clear();
		AppData.getInstance().deleteUserSecret();
		fragmentActivity.updateActivationState();

		// Oegv ends through handleError(ResultCode.OK). Other themes reset user preferences and
		// show the finished screen, which reports success only when resultCode is ResultCode.OK.
		if (ThemeUtil.isOegv(context)) {
			fragmentActivity.handleError(ResultCode.OK);	
		} else {
			UserPreferences.reset(context);
			
			DeregisterFinishedFragment f= new DeregisterFinishedFragment();
			f.success = ResultCode.OK == resultCode;
			FragmentUtil.replaceFragment(fragmentActivity, f);
		}
	}
}
