package at.prilara.eidappandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import ch.qos.logback.classic.LoggerContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

/** The Binding tab: check binding (B6), app id (B7), log and log id (B8). */
@RunWith(RobolectricTestRunner.class)
public class BindingTabTest {

    private MainActivity bindingTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String awaitText(MainActivity activity, int id, String placeholder) throws InterruptedException {
        TextView view = activity.findViewById(id);
        for (int i = 0; i < 100 && placeholder.contentEquals(view.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getText().toString();
    }

    @Test
    public void checkBindingOnAFreshDeviceSaysItDoesNotExist() throws Exception {
        MainActivity activity = bindingTab();
        activity.findViewById(R.id.btBindingCheck).performClick();

        assertEquals("Binding does not exist", awaitText(activity, R.id.tvBindingInfo, "..."));
        assertTrue(awaitText(activity, R.id.tvBindingMessage, "...").contains("\"success\": false"));
    }

    @Test
    public void newAppIdIsWhatCopyPutsOnTheClipboard() {
        MainActivity activity = bindingTab();
        activity.findViewById(R.id.btBindingGenAppId).performClick();
        String appId = PreferenceManager.getDefaultSharedPreferences(activity).getString("app-id-current", null);

        activity.findViewById(R.id.btBindingCopyAppId).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(appId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tvBindingMessage)).getText().toString().contains(appId));
    }

    @Test
    public void newLogIdIsPrintedInTheBindingLogThatShowLogOpens() throws Exception {
        // Logback's context outlives a test's files directory; a fresh one, as in a new process.
        ((LoggerContext) LoggerFactory.getILoggerFactory()).reset();
        bindingTab().findViewById(R.id.btLogId).performClick();
        MainActivity activity = bindingTab();
        String logId = PreferenceManager.getDefaultSharedPreferences(activity).getString("app-log-uuid", null);
        activity.findViewById(R.id.btBindingCheck).performClick();
        awaitText(activity, R.id.tvBindingInfo, "...");

        activity.findViewById(R.id.btLog).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        LogActivity logActivity = Robolectric.buildActivity(LogActivity.class, intent).setup().get();

        String log = ((TextView) logActivity.findViewById(R.id.tvLog)).getText().toString();
        assertTrue(log, log.contains("[" + logId + "] [LIB-BIND]"));
        assertTrue(log, log.contains("getBindingInformation"));
    }
}
