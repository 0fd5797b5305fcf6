package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.fragments.DeregisterFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Activity is used to deregister an activated app.
 * If the app is not activated, the stored data are cleared and an error is reported.
 */
public class DeregistrationActivity extends BaseOegvActivity
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DeregistrationActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LOGGER.debug("onCreate");

        super.onCreate(savedInstanceState);

        // Without activation there is nothing to deregister at the server, so only the local data
        // are cleared and error 6 is reported.
        if (!PreferenceData.isActivated(this))
        {
            PreferenceData.clear(this);
            // app not activated
            handleError(ResultCode.NOT_REGISTERED);
            return;
        }
    }


    // This is called when App no longer paused
    @Override
    protected void onResume()
    {
        super.onResume();

        // This runs on every resume, so the deregister fragment is put in place again each time
        // the activity returns to the foreground.
        FragmentUtil.replaceFragment(this, DeregisterFragment.class);
    }
}
