/*
 * Screen that switches push messages on or off for an activated app. onCreate checks activation
 * and the required ENABLE_PUSH extra, shows a waiting layout and starts an EnablePushTask with
 * this activity as its listener. The pushEnabled callback turns the task's success flag into
 * ResultCode.OK or GENERAL_ERROR through handleError. Each failed precondition reports its own
 * result code and returns before the task is started.
 */
package at.lanrotia.mobsig.library;

import android.os.Bundle;
import android.widget.TextView;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.EnablePushTask;
import at.lanrotia.mobsig.library.task.EnablePushTaskListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushActivity extends BaseOegvActivity implements EnablePushTaskListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PushActivity.class);
    private boolean enable;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LOGGER.debug("onCreate");

        super.onCreate(savedInstanceState);

        if (!PreferenceData.isActivated(this))
        {
            // app not activated
            handleError(ResultCode.NOT_REGISTERED);
            return;
        }

        if(!getIntent().hasExtra(Parameter.ENABLE_PUSH))
        {
            // missing parameter
            handleError(ResultCode.MISSING_PARAMETER);
            return;
        }

        // The default true only applies when the extra is present but not a boolean, since its
        // presence is checked above.
        enable = getIntent().getBooleanExtra(Parameter.ENABLE_PUSH, true);

        setContentView(R.layout.fragment_oegv_waiting);

        setTitle(R.string.waiting_head);

        TextView waitingText = findViewById(R.id.waiting_text);
        if (waitingText != null)
            waitingText.setText(R.string.waiting_update_settings);

        EnablePushTask t = new EnablePushTask( this, this, enable);
        t.execute();

    }

    @Override
    public void pushEnabled(boolean successful)
    {
        if (successful)
        {
            handleError(ResultCode.OK);
        }
        else
        {
            handleError(ResultCode.GENERAL_ERROR);
        }
    }
}
