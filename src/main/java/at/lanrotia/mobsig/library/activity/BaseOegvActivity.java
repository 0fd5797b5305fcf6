/*
 * Base activity for runs in which the app was started to do one task and must hand a result back.
 * Logging is set up, the layout is shown and the up button is enabled on creation. The close menu
 * item, the up button and the back key all end in a CANCELED result unless the current fragment
 * handles the cancel first. Both handleError overrides set a result or open a return URL and
 * always finish; the navigation hooks are sent to the Status handler, which also finishes.
 */
package at.lanrotia.mobsig.library.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SLCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseOegvActivity extends BaseAppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseOegvActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Configured before the first LOGGER call and before super.onCreate, so all later log
        // output goes through it.
        LoggingOegv.configureLogging(getApplicationContext());

        LOGGER.debug("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oegv_main);
        // Runs after setContentView so the action bar of the chosen theme exists to receive the up
        // button.
        enableBackIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.close_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close and home act the same way: the fragment gets the first chance to cancel. If it
        // returns false, handleError(CANCELED) goes through the base overloads to the
        // four-argument override below, which sets the result and finishes.
        if (item.getItemId() == R.id.action_close) {
            if (!handleCancel()) {
                handleError(ResultCode.CANCELED);
            }
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            if (!handleCancel()) {
                handleError(ResultCode.CANCELED);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An exception from the fragment is logged and treated as not handled, so the cancel result is
     * still sent.
     */
    private boolean handleCancel() {
        try {
            DefaultFragment currentFragment = FragmentUtil.getCurrentDefaultFragment(this);
            if (currentFragment != null) {
                return currentFragment.handleCancel();
            }
        } catch (Exception e) {
            LOGGER.error("excpetion handleCancel", e);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        LOGGER.debug("onBackPressed");
        handleError(ResultCode.CANCELED);
    }

    /**
     * In case of oegv we use the standard return mechanism from android
     *
     * @param resultCode         outer result code
     * @param innerResultCode    inner result code
     * @param innerResultHandled indicates if the inner result is handled
     */
    @Override
    public void handleError(int resultCode, int innerResultCode, boolean innerResultHandled, boolean isSL2Command) {
        // The inner values travel as extras under the keys "innerResultCode" and
        // "innerResultHandled", next to the outer result code.
        Intent data = new Intent();
        data.putExtra("innerResultCode", innerResultCode);
        data.putExtra("innerResultHandled", innerResultHandled);

        // When this activity is embedded in a parent activity, the parent receives the result
        // instead.
        if( getParent() == null ) {
            setResult(resultCode, data);
        } else {
            LOGGER.debug("getParent().setResult");
            getParent().setResult(resultCode, data);
        }

        LOGGER.info("finish()");
        finish();
    }

    @Override
    public void handleError(Status status, boolean addSLCommand) {
        try {
            // packageName takes precedence over slIPCReturnUrl; with neither set the activity just
            // finishes without a result.
            if (packageName != null) {
                Intent intent = new Intent();
                // The SL command extra is added only on request and is built from reqID and
                // transactionID.
                if (addSLCommand) {
                    intent.putExtra("slcommand",
                            SLCommand.getUnclassifiedError(reqID, transactionID));
                }
                // Only NETWORK_ERROR maps to NO_NETWORK; every other status, OK included, gives
                // GENERAL_ERROR. For example, goToSettings with packageName set returns
                // GENERAL_ERROR.
                if (Status.NETWORK_ERROR.equals(status)) {
                    setResult(ResultCode.NO_NETWORK, intent);
                } else {
                    setResult(ResultCode.GENERAL_ERROR, intent);
                }
                LOGGER.info("finish()");
                this.finish();

            } else if (slIPCReturnUrl != null) {
                try {
                    Uri uri = Uri.parse(slIPCReturnUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    LOGGER.info("finish()");
                    this.finish();
                } catch (Exception e) {
                    LOGGER.error("exception in startActivity - set result", e);
                    Intent intent = new Intent();
                    setResult(ResultCode.GENERAL_ERROR, intent);
                    LOGGER.info("finish()");
                    this.finish();
                }
            } else {
                LOGGER.info("finish()");
                this.finish();
            }
        } catch (Exception e) {
            LOGGER.error("exception in handleError", e);
            LOGGER.info("finish()");
            this.finish();
        }
    }

    @Override
    public void goToSettings() {
        // Both navigation hooks close the activity through the Status.OK path instead of moving to
        // another screen.
        handleError(Status.OK);
    }

    @Override
    public void goToStartFragment() {
        handleError(Status.OK);
    }

}
