package at.lanrotia.mobsig.library;

import static at.prilara.testing.TestDevice.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lanrotia.mobsig.library.preferences.PreferenceData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L5: the silent destroy of MobSigLibraryInfo (the adapter's destroySilently) against the signing service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MobSigLibraryInfoTest {

    @Rule
    public final ActivatedDevice device = new ActivatedDevice();

    @Test
    public void silentDestroyUnlinksAtTheServiceAndClearsTheLocalData() throws Exception {
        String appToken = PreferenceData.getAppToken(device.context);
        assertTrue(MobSigLibraryInfo.isActivated(device.context));

        MobSigLibraryInfo.deleteAllLibraryDataWithoutConfirmation(device.context);

        await(() -> MobSigLibraryInfo.isActivated(device.context) ? null : true);
        assertFalse(device.service.isKnown(appToken));
        assertTrue(PreferenceData.getAppToken(device.context).isEmpty());
    }
}
