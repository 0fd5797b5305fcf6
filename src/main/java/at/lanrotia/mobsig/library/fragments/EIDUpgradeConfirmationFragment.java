/*
 * Builds an e-ID upgrade consent screen from an XML command string. XMLUtil reads the title, the
 * question, the button labels, up to three checkbox texts and a session id from it. The command
 * must be set, via setCommand or the field, before the view is created; when it is null, the
 * layout shows without texts or click listeners. Yes sends SubmitEidConfirmationTask with true and
 * the states of the visible checkboxes. No sends false with a null list. Both report to
 * pollingIdReceived, which on success opens SL2PollingFragment with the polling and session ids
 * and otherwise routes to network error, a user message or the status-based error handler.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SubmitEidConfirmationTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDUpgradeConfirmationFragment extends DefaultFragment implements SL2PollingIdListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDUpgradeConfirmationFragment.class);
    public String PollingId = null;
    /**
     * Overwritten from the command's SessionId element in onCreateView, then used by both submit
     * calls and handed on to SL2PollingFragment.
     */
    public String SessionId = null;
    public String command = null;
    /**
     * Kept as fields so okButtonPressed can read the checked states later; they stay null until
     * onCreateView runs with a non-null command.
     */
    private CheckBox c1 = null;
    private CheckBox c2 = null;
    private CheckBox c3 = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.e_id_registrierung);
        View rootView;
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_eid_upgrade_confirmation, container, false);
            fragmentActivity.disableBackIcon();
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_upgrade_confirmation, container, false);
        }

        if (command != null) {
            String Title = XMLUtil.parseFirstValue(command, "Title");
            String Question = XMLUtil.parseFirstValue(command, "Question");
            String YesBtn = XMLUtil.parseFirstValue(command, "YesBtn");
            String NoBtn = XMLUtil.parseFirstValue(command, "NoBtn");
            XMLUtil.parseFirstValue(command, "MustAcceptAllCheckboxes");
            // Checkbox elements are read by index 0, 1 and 2, one for each checkbox view in order.
            String Checkbox1 = XMLUtil.parseValue(command, "Checkbox", 0);
            String Checkbox2 = XMLUtil.parseValue(command, "Checkbox", 1);
            String Checkbox3 = XMLUtil.parseValue(command, "Checkbox", 2);
            SessionId = XMLUtil.parseFirstValue(command, "SessionId");

            TextView titleView = rootView.findViewById(R.id.upgrade_title);
            TextView qText = rootView.findViewById(R.id.upgrade_text);
            Button bYes = rootView.findViewById(R.id.upgrade_ok);
            Button bNo = rootView.findViewById(R.id.upgrade_deny);
            c1 = rootView.findViewById(R.id.upgrade_question1);
            c2 = rootView.findViewById(R.id.upgrade_question2);
            c3 = rootView.findViewById(R.id.upgrade_question3);

            if (titleView != null) titleView.setText(Title);
            if (qText != null) qText.setText(Question);
            if (bYes != null) bYes.setText(YesBtn);
            if (bNo != null) bNo.setText(NoBtn);
            // A null or empty text hides the matching checkbox with GONE, so it takes no space.
            // For example, if the third Checkbox value comes back null or empty, only c1 and c2
            // show.
            if (c1 != null) {
                if (Checkbox1 != null && Checkbox1.isEmpty() == false) {
                    c1.setText(Checkbox1);
                    c1.setVisibility(View.VISIBLE);
                } else {
                    c1.setVisibility(View.GONE);
                }
            }
            if (c2 != null) {
                if (Checkbox2 != null && Checkbox2.isEmpty() == false) {
                    c2.setText(Checkbox2);
                    c2.setVisibility(View.VISIBLE);
                } else {
                    c2.setVisibility(View.GONE);
                }
            }
            if (c3 != null) {
                if (Checkbox3 != null && Checkbox3.isEmpty() == false) {
                    c3.setText(Checkbox3);
                    c3.setVisibility(View.VISIBLE);
                } else {
                    c3.setVisibility(View.GONE);
                }
            }

            if (bYes != null) {
                bYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        okButtonPressed(v);
                    }
                });
            }
            if (bNo != null) {
                bNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        denyButtonPressed(v);
                    }
                });
            }
        }

        return rootView;
    }

    public void setCommand(String pcommand) {
        command = pcommand;
    }

    public void okButtonPressed(View v) {
        // Only visible checkboxes are added, in c1, c2, c3 order. For example, c1 visible and
        // checked, c2 hidden and c3 visible and unchecked gives [true, false], so a list position
        // does not always match a checkbox index.
        List<Boolean> bl = new ArrayList<Boolean>();

        if (c1 != null && c1.getVisibility() == View.VISIBLE) {
            bl.add(c1.isChecked());
        }
        if (c2 != null && c2.getVisibility() == View.VISIBLE) {
            bl.add(c2.isChecked());
        }
        if (c3 != null && c3.getVisibility() == View.VISIBLE) {
            bl.add(c3.isChecked());
        }

        // Passing this as the listener makes the server's answer arrive in pollingIdReceived for
        // both accept and deny.
        SubmitEidConfirmationTask task = new SubmitEidConfirmationTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId, true, bl);
        task.execute();
    }

    public void denyButtonPressed(View v) {
        // A denial sends false with no checkbox list at all, whatever the boxes show.
        SubmitEidConfirmationTask task = new SubmitEidConfirmationTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, this.SessionId, false, null);
        task.execute();
    }

    @Override
    public void pollingIdReceived(SL2IdResponse response) {
        LOGGER.debug("pollingIdReceived");
        // On success the session id read from the command travels on with the new polling id.
        if (response.wasSuccessful()) {
            SL2PollingFragment f = new SL2PollingFragment();
            f.PollingId = response.getPollingId();
            f.SessionId = this.SessionId;
            FragmentUtil.replaceFragment(fragmentActivity, f);
        } else if (response.getStatus() == Status.NETWORK_ERROR) {
            fragmentActivity.handleError(ResultCode.NO_NETWORK, true);
        } else if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
            NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
        } else {
            LOGGER.error("pollingIdReceived erroneous");
            // As a last resort the response's own status goes to handleError instead of a fixed
            // result code.
            fragmentActivity.handleError(response.getStatus(), true);
        }
    }
}
