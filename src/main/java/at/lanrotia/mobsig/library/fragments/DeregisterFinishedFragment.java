/*
 * Final screen of the deregister flow. For non-Oegv themes it shows a done message, or an error
 * message when success was set to false, and its button returns to the start fragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeregisterFinishedFragment extends DefaultFragment {

	/**
	 * Defaults to true; DeregisterTaskFragment sets it from the server result code before showing
	 * this fragment.
	 */
	public boolean success = true;
	private static final Logger LOGGER = LoggerFactory.getLogger(DeregisterFinishedFragment.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		LOGGER.info("onCreateView");

		// Assigned before any view is built so onResume shows it as the activity title.
		title = getActivity().getString(R.string.lanrotia_reset_fin_view_title);

		View rootView;

		// The Oegv theme has no finished screen. It ends the flow through handleError with
		// ResultCode.OK and returns no view.
		if (ThemeUtil.isOegv(context)) {
			fragmentActivity.handleError(ResultCode.OK);
			return null;

		} else {
			rootView = inflater.inflate(R.layout.fragment_lanrotia_deregister_finished, container, false);

            TextView tv = rootView.findViewById(R.id.deregisterFinishedMsg);
            if (tv != null && !success) {
                tv.setText(R.string.lanrotia_reset_fin_msg_err);
            }

		}

		// Reached only for non-Oegv themes, since the Oegv branch returns first.
		final Button btn = rootView.findViewById(R.id.deregisterButton);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    fragmentActivity.goToStartFragment();
				}
			});
			btn.setClickable(true);
		}

		return rootView;
	}
}
