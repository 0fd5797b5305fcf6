/*
 * Shows an e-ID registration screen with the TAN from the TANData handed to init, and a next
 * button that runs eidRegRefresh. When fromSL1 is false, a refresh sets eidRegMode on the activity
 * and switches straight to EIDGetStatusFragment. When fromSL1 is true, it first runs GetTanTask,
 * and receivedTanResponse decides whether to stay or move on. The buttonsDisabled flag drops
 * repeated presses while a request or a screen switch is pending. init must run before
 * onCreateView, which dereferences data.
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
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.util.AccessibilityUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDRegTanFragment extends DefaultFragment implements GetTanTaskListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegTanFragment.class);

    private TANData data;

    private Button buttonNext;
    /**
     * Guard shared by the click listener and eidRegRefresh, so direct calls to eidRegRefresh are
     * blocked too; only onCreateView and a response that still carries TAN data clear it.
     */
    private boolean buttonsDisabled;
    /**
     * Public switch that the caller sets before any refresh; true picks the path that asks the
     * server for TAN state before leaving.
     */
    public boolean fromSL1 = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.e_id_registrierung);

        View rootView;

        // The Oegv theme gets its own layout and hides the back icon; the other layout leaves the
        // back icon as it is.
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_eid_reg_tan, container, false);
            fragmentActivity.disableBackIcon();
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_reg_tan, container, false);
        }

        // findViewById returns null when the inflated layout lacks that id, so both themed layouts
        // can omit the view.
        TextView tanView = rootView.findViewById(R.id.tan);
        if(tanView!=null)
            tanView.setText(AccessibilityUtil.formatTan(data.getTan()));

        // Reset on every view creation, so a recreated view starts with the button usable.
        buttonsDisabled = false;
        buttonNext = rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonsDisabled) {
                        LOGGER.warn("E-ID refresh pressed - but buttons are disabled - silently ignore button");
                        return;
                    }
                    eidRegRefresh();
                }
            });
        }

        return rootView;
    }

    public void init(String sessionId, TANData data) {
        this.data = data;
    }

    public void eidRegRefresh() {
        if (buttonsDisabled){
            LOGGER.warn("E-ID refresh pressed - but buttons are disabled - silently ignore button");
            return;
        }

        LOGGER.debug("E-ID refresh pressed - set eidRegMode");

        // Set before either branch, so a second press during the task or the fragment replacement
        // is ignored.
        buttonsDisabled=true;

        if(this.fromSL1){
            // request the TAN state first; the response decides whether to move on
            ViewUtils.disable(buttonNext);
            // Passing this as the listener makes the result arrive in receivedTanResponse.
            GetTanTask t = new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
            t.execute();
        } else {
            fragmentActivity.eidRegMode = true;
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
        }
    }

    @Override
    public void receivedTanResponse(TANResponse tResponse) {
        if (tResponse.isStatusOk()) {
            List<TANData> t = tResponse.getTanData();
            // A non-empty list (for example one entry) keeps the user here and re-enables the
            // button for another try; an empty list moves on to EIDGetStatusFragment.
            if (t.size() > 0) {
                LOGGER.info("has tandata - stay on current screen");
                ViewUtils.enable(this.buttonNext);
                buttonsDisabled = false;
            } else {
                fragmentActivity.eidRegMode = true;
                FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
            }
        } else if (TANResponseStatus.NETWORK_ERROR == tResponse.getStatus()) {
            LOGGER.error("receivedTanResponse network error");
            fragmentActivity.handleError(ResultCode.NO_NETWORK);
        } else {
            LOGGER.error("receivedTanResponse error " + tResponse.getStatus().toString() + "/" + tResponse.getStatus().toString());
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }
}
