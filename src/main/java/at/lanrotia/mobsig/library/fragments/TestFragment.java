/*
 * Makes sure the JSON signature and encryption keys exist, generating them and sending their CSRs
 * through ComUtil.setMessageKeys if they do not. It then sends a SignatorInfo command through
 * JsonComUtil and shows the raw response text. All of this happens inside onCreateView, and the
 * response is used as soon as sendToServer returns.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.JsonComResponse;
import at.lanrotia.mobsig.library.dataClasses.JsonCommands.BaseCommand;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.JsonComUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****************************************************************
 * Test fragment showing the response of a SignatorInfo request.
 *******************************************************************/
public class TestFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestFragment.class);

    private View rootView;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOGGER.info("onCreateView");

        rootView = inflater.inflate(R.layout.fragment_test, container, false);

        // Keys are generated and registered only when hasJsonKeys reports none; the CSRs of both
        // key aliases are sent with the activity's server and API key.
        if (!KeystoreUtil.hasJsonKeys()) {
            KeystoreUtil.generateJsonKeys(context);

            ComUtil.setMessageKeys(fragmentActivity.server, fragmentActivity.getApiKey(), context, KeystoreUtil.getCsrAsPem("JsonSignatureKey"),
                    KeystoreUtil.getCsrAsPem("JsonEncryptionKey"));

        }

        BaseCommand cmd = new BaseCommand(context, fragmentActivity.getApiKey());
        // Only the command name is set here; everything else comes from the BaseCommand
        // constructor with context and API key.
        cmd.commandName = "SignatorInfo";

        JsonComResponse resp = JsonComUtil.sendToServer(context, fragmentActivity.server, cmd);

        TextView tv = rootView.findViewById(R.id.textView6);

        // The response text is shown only if the layout contains the text view.
        if (tv != null) {
            tv.setText(resp.response);
        }

        return rootView;
    }


    /**
     * Performs the same key registration as onCreateView but keeps the boolean result and logs it
     * at warn level.
     */
    private void setMessageKeys() {
        String sigKey = KeystoreUtil.getCsrAsPem("JsonSignatureKey");
        String encKey = KeystoreUtil.getCsrAsPem("JsonEncryptionKey");
        boolean res = ComUtil.setMessageKeys(fragmentActivity.server, fragmentActivity.getApiKey(), context, sigKey, encKey);

        LOGGER.warn("setMessageKeys returns " + res);
    }

}
