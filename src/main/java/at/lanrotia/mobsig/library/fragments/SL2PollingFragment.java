/*
 * Polls the server with PollingId until it reports finished, then fetches the next command for
 * SessionId and routes it to the matching screen or action; both ids are set by the creating
 * fragment before the view is created. onCreateView starts SL2PollingTask, and pollingFinished
 * restarts it for each waiting response. Once polling is finished, it runs SL2GetCommandTask,
 * whose result reaches commandReceived. commandReceived parses the command type and replaces this
 * screen with a signing view, finishes the signature through SLCommand, or passes generic commands
 * to handleGenericCommand, which chooses among the EID fragments. Every failed response and every
 * unrecognised type ends in the activity's handleError.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.task.SL2GetCommandTask;
import at.lanrotia.mobsig.library.task.SL2GetCommandTaskListener;
import at.lanrotia.mobsig.library.task.SL2PollingTask;
import at.lanrotia.mobsig.library.task.SL2PollingTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SLCommand;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2PollingFragment extends DefaultFragment implements SL2PollingTaskListener, SL2GetCommandTaskListener {

    private static final Logger LOGGER = LoggerFactory.
        getLogger(SL2PollingFragment.class);

    private View rootView = null;

    public String PollingId = null;
    public String SessionId = null;
    /**
     * Optional text for the waiting label, read only in onCreateView; when null the default
     * loading string is shown.
     */
    public String msg = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");


        title = this.getActivity().getString(R.string.waiting_head);
        rootView = null;
        // OEGV uses its own waiting layout and disables the activity's back icon.
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            fragmentActivity.disableBackIcon();
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        TextView text = rootView.findViewById(R.id.waiting_text);
        if (null != text) {
            if (null == msg) {
                text.setText(R.string.waiting_loading_data);
            } else {
                text.setText(msg);
            }
        }

        // Polling starts each time the view is created, using PollingId as it is at that moment.
        SL2PollingTask t = new SL2PollingTask(fragmentActivity.server, context, this, PollingId);
        t.execute();

        return rootView;
    }

    @Override
    public void pollingFinished(SL2PollingResponse response) {
        LOGGER.debug("pollingFinished");
        if (!response.wasSuccessful()) {
            LOGGER.error("pollingFinished erroneous");
            fragmentActivity.handleError(response.getStatus(), true);
        } else {
            // Each waiting response starts another SL2PollingTask for the same PollingId, so
            // polling continues until the server reports finished or an error.
            if (response.isWaiting()) {
                SL2PollingTask t = new SL2PollingTask(fragmentActivity.server, context, this, PollingId);
                t.execute();
            } else if (response.isFinished()) {
                // Finished polling switches to fetching the command for SessionId; the result goes
                // to commandReceived.
                SL2GetCommandTask t = new SL2GetCommandTask(fragmentActivity.server,
                    fragmentActivity.getApiKey(),
                    context,
                    this,
                    SessionId);
                t.execute();
            } else {
                // A successful response that is neither waiting nor finished is handled as an
                // error with its status.
                LOGGER.error("pollingFinished erroneous");
                fragmentActivity.handleError(response.getStatus(), true);
            }
        }
    }

    @Override
    public void commandReceived(SL2CommandResponse response) {
        LOGGER.debug("commandReceived");
        if (!response.wasSuccessful()) {
            LOGGER.error("commandReceived erroneous");
            fragmentActivity.handleError(response.getStatus(), true);
        } else {
            String command = response.getCommand();
            // Type 23 opens SL2SignViewFragment with the command, 24 passes the command to
            // SLCommand.finishSL2Signature, and 13 goes to handleGenericCommand; any other value
            // is logged and reported with the response's status.
            int ct = XMLUtil.parseCommandType(command);
            if (ct == 23) // Show Data for Signing
            {
                SL2SignViewFragment f = new SL2SignViewFragment();
                f.SessionId = SessionId;
                f.setCommand(command);
                FragmentUtil.replaceFragment(fragmentActivity, f);
            } else if (ct == 24) {
                SLCommand.finishSL2Signature(fragmentActivity, command);
            } else if (ct == 13) {
                handleGenericCommand(command);
            } else {
                LOGGER.error("Unknown command type received " + ct);
                fragmentActivity.handleError(response.getStatus(), true);
            }
        }
    }

    /**
     * Reached only for command type 13; the routing here uses the GenericCommandType value inside
     * the command, not the outer type.
     */
    private void handleGenericCommand(String command) {
        // An unparsable value leaves -1, which falls through to handleError(ResultCode.GENERAL_ERROR, true).
        int genericCommandType = -1;
        try {
            // Reads the first GenericCommandType value in the command.
            String sGenericCommandType = XMLUtil.parseFirstValue(
                command,
                "GenericCommandType");
            genericCommandType = Integer.parseInt(sGenericCommandType);
        } catch (NumberFormatException e) {
            LOGGER.error("genericCommandType not parsable");
        }

        // Each recognised value opens a fragment that receives SessionId and the whole command: 6
        // opens EIDUpgradeConfirmationFragment, 11 opens EIDUpgradeConfirmationFragmentNew, and 13
        // opens one of the two migration fragments.
        if (genericCommandType == 6) {
            EIDUpgradeConfirmationFragment f = new EIDUpgradeConfirmationFragment();
            f.SessionId = SessionId;
            f.setCommand(command);
            FragmentUtil.replaceFragment(fragmentActivity, f);
        } else if (genericCommandType == 11) {
            EIDUpgradeConfirmationFragmentNew f = new EIDUpgradeConfirmationFragmentNew();
            f.SessionId = SessionId;
            f.setCommand(command);
            FragmentUtil.replaceFragment(fragmentActivity, f);
        } else if (genericCommandType == 13) {
            // IsEidBasic equal to exactly "yes" (case-sensitive) selects
            // EIDFullMigrationFragmentStep2; any other value selects EIDFullMigrationFragment.
            String parsedBasicData = XMLUtil.parseValue(command, "IsEidBasic", 0);
            if (parsedBasicData.equals("yes")) {
                EIDFullMigrationFragmentStep2 f = new EIDFullMigrationFragmentStep2();
                f.SessionId = SessionId;
                f.setCommand(command);
                FragmentUtil.replaceFragment(fragmentActivity, f);
            } else {
                EIDFullMigrationFragment f = new EIDFullMigrationFragment();
                f.SessionId = SessionId;
                f.setCommand(command);
                FragmentUtil.replaceFragment(fragmentActivity, f);
            }
        } else {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
        }
    }
}
