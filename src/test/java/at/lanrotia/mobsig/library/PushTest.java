/*
 * Checks push registration at the service on an activated device. setPushId through the adapter
 * must reach the service. activatePush(false) must report success through its callback and clear
 * the active push id. Then PushActivity with ENABLE_PUSH true must finish with RESULT_OK and
 * restore the same id, so the id set first is the one expected at the end.
 */
package at.lanrotia.mobsig.library;

import static at.prilara.testing.TestDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.prilara.common.VdaComponentAdapter;
import at.prilara.vda.LanroTiaVdaComponentAdapter;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * L3: the push id (MobSigLibraryInfo.setPushId through the adapter), push off through
 * PushActivityTask (the adapter's activatePush) and on again through PushActivity, against the
 * signing service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final ActivatedDevice device = new ActivatedDevice();

    @Test
    public void pushIdIsSetAndPushTurnedOffAndOnAtTheService() throws Exception {
        String appToken = PreferenceData.getAppToken(device.context);
        LanroTiaVdaComponentAdapter adapter = new LanroTiaVdaComponentAdapter(device.context, null, null);

        adapter.setPushId("fcm-token-1");
        // The id reaches the service asynchronously, so the test polls until the service reports
        // it.
        await(() -> "fcm-token-1".equals(device.service.getActivePushId(appToken)) ? true : null);

        // The callback may run on another thread; the AtomicReference hands its outcome to await,
        // which keeps polling while the value is null, and "error <code>" puts the failing code
        // into the assertion message.
        AtomicReference<String> off = new AtomicReference<>();
        adapter.activatePush(false, new VdaComponentAdapter.PushActivationCallback() {
            @Override
            public void success() {
                off.set("ok");
            }

            @Override
            public void error(int code, Exception e) {
                off.set("error " + code);
            }
        });
        assertEquals("ok", await(off::get));
        assertNull(device.service.getActivePushId(appToken));

        PushActivity push = Robolectric.buildActivity(PushActivity.class,
                new Intent(device.context, PushActivity.class).putExtra(Parameter.ENABLE_PUSH, true)).setup().get();
        // PushActivity does its work after setup, so the test waits for it to finish before
        // reading its result code.
        await(() -> push.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(push).getResultCode());
        assertEquals("fcm-token-1", device.service.getActivePushId(appToken));
    }
}
