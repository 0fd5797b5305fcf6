/*
 * Entry screen of deregistration that picks the Oegv or default layout and title, and whose
 * deregister button starts the reset. Oegv resets at once, while other themes first ask for
 * confirmation in a dialog and proceed only from its positive button. The reset itself is handed
 * to DeregisterTaskFragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This fragment asks the user to deregister.
 *
 */
public class DeregisterFragment extends DefaultFragment {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeregisterFragment.class);


	private Button btn;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		LOGGER.info("onCreateView");

		View rootView;

		if (ThemeUtil.isOegv(context)) {
			title = getActivity().getString(R.string.deregister_oegv_title);
			rootView = inflater.inflate(R.layout.fragment_oegv_deregister, container, false);
		} else {
			title = getActivity().getString(R.string.lanrotia_reset_title);
			rootView = inflater.inflate(R.layout.fragment_lanrotia_deregister, container, false);
		}

		btn = rootView.findViewById(R.id.deregisterButton);

		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (ThemeUtil.isOegv(context)) {
						doReset();
					} else {
						doDialog();
					}
				}
			});
			btn.setClickable(true);
		}


		return rootView;
	}



	/**
	 * The dialog cannot be cancelled with back or an outside tap. Cancel has no listener and only
	 * closes it, leaving the button enabled for another try.
	 */
	private void doDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));

		builder.setCancelable(false);

		builder.setTitle(getString(R.string.lanrotia_reset_dlg_title));
		builder.setMessage(getString(R.string.lanrotia_reset_dlg_msg));

		builder.setPositiveButton(R.string.lanrotia_reset_dlg_title, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doReset();
			}
		});

		builder.setNegativeButton(R.string.button_cancel, null);
		try {
			builder.show();
		} catch (Exception e) {}
	}

	/**
	 * Disables the button before replacing the fragment so a repeated tap cannot start a second
	 * reset.
	 */
	private void doReset() {
		if (btn != null) {
			ViewUtils.disable(btn);
		}

		FragmentUtil.replaceFragment(fragmentActivity, DeregisterTaskFragment.class);
	}


	/**
	 * Returns true, unlike the default in DefaultFragment.
	 */
	@Override
	public boolean canChangeOnPushReceived() {
		return true;
	}
}
