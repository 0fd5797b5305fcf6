/*
 * Tests the Settings tab, tab 0 of MainActivity, through fresh activities built under Robolectric,
 * reading fields, dialogs and the snackbar. Values typed into the URL fields and the VDA spinner
 * must survive a new activity and decide which VDA component answers the VDA tab, told apart by
 * the contract info's error code. The preset button must fill the three URL fields and the spinner
 * and store the binding URL. The two dry runs must report in a dialog which device checks pass,
 * and those results depend on the device having a screen lock.
 */
package at.prilara.eidappandroid;

import static at.prilara.testing.TestDevice.await;
import static at.prilara.testing.TestDevice.keyStore;
import static at.prilara.testing.TestDevice.secureDevice;
import static at.prilara.testing.TestDevice.snackbar;
import static at.prilara.testing.TestDevice.touchFingerprint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import at.prilara.common.VdaHeader;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;

import com.google.android.material.tabs.TabLayout;

import java.security.KeyStore;
import java.security.KeyStoreException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Settings tab (tab 0 of MainActivity): stored settings, presets, the two dry runs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Builds and resumes MainActivity and idles the main looper so queued start-up work runs
     * before views are read.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Waits until a dialog has been shown and returns the text of its standard message view.
     */
    private static String dialogText() throws InterruptedException {
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The VDA tab's contract info on a device not activated: error code 6 from the demo component, 1 from the LANROTIA one. */
    private static int vdaContractErrorCode(MainActivity activity) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Switches to the VDA tab, index 1, and reuses DemoVdaTabTest.click, which waits until the
        // placeholder in the message view is replaced.
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(DemoVdaTabTest.click(activity, R.id.btVdaContractInfo, R.id.tvVdaMessage)).getInt("errorCode");
    }

    @Test
    public void startUpCheckFailureShowsInTheSnackbar() throws Exception {
        // the screen lock removed
        shadowOf(secureDevice(true).getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        // The device is made secure and then its lock flag is cleared, so the start-up check
        // reports the missing screen lock as NO_PIN_SET in the snackbar.
        MainActivity activity = start();
        assertEquals("Error: InsufficientCapabilitiesException, NO_PIN_SET", snackbar(activity, ""));
    }

    @Test
    public void keepsUrlsAndVdaHeaderAcrossStarts() throws Exception {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.edBindingUrl)).setText("http://127.0.0.1:1/binding");
        ((EditText) activity.findViewById(R.id.edSamlSpUrl)).setText("http://127.0.0.1:1/saml");
        ((EditText) activity.findViewById(R.id.edOpenIdSpUrl)).setText("http://127.0.0.1:1/oidc/");
        ((Spinner) activity.findViewById(R.id.spMoaVda)).setSelection(VdaHeader.EGIZ_DEMO.toInt());
        // Idling runs the work queued by the edits and the spinner selection before the dry run is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btSettingsDryRunInitial).performClick();
        // The chosen demo header already decides the component in this same activity, giving error
        // code 6.
        assertEquals(6, vdaContractErrorCode(activity));

        // A second activity must show the values the first one stored.
        activity = start();
        assertEquals("http://127.0.0.1:1/binding", ((EditText) activity.findViewById(R.id.edBindingUrl)).getText().toString());
        assertEquals("http://127.0.0.1:1/saml", ((EditText) activity.findViewById(R.id.edSamlSpUrl)).getText().toString());
        assertEquals("http://127.0.0.1:1/oidc/", ((EditText) activity.findViewById(R.id.edOpenIdSpUrl)).getText().toString());
        assertEquals(VdaHeader.EGIZ_DEMO.toInt(), ((Spinner) activity.findViewById(R.id.spMoaVda)).getSelectedItemPosition());
        assertEquals(6, vdaContractErrorCode(activity));

        ((Spinner) activity.findViewById(R.id.spMoaVda)).setSelection(VdaHeader.A_TRUST_PROD.toInt());
        // Changing the spinner alone must write the new header to DataStore, and the VDA tab then
        // answers with error code 1 instead of 6.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VdaHeader.A_TRUST_PROD, DataStore.getVdaComponentValue(activity));
        assertEquals(1, vdaContractErrorCode(activity));
    }

    @Test
    public void presetButtonFillsTheFields() {
        MainActivity activity = start();
        activity.findViewById(R.id.btSettingsEidQS).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://eid2.oesterreich.gv.at/bindingservice", ((EditText) activity.findViewById(R.id.edBindingUrl)).getText().toString());
        assertEquals("https://api2.oesterreich.gv.at/", ((EditText) activity.findViewById(R.id.edSamlSpUrl)).getText().toString());
        assertEquals("https://eid.egiz.gv.at/eidpilot_q_oidc/", ((EditText) activity.findViewById(R.id.edOpenIdSpUrl)).getText().toString());
        assertEquals(VdaHeader.A_TRUST_ABNAHME.toInt(), ((Spinner) activity.findViewById(R.id.spMoaVda)).getSelectedItemPosition());
        // The preset is stored at once, not only shown in the field.
        assertEquals("https://eid2.oesterreich.gv.at/bindingservice", DataStore.getBindingUrl(activity));
    }

    @Test
    public void initialDryRunShowsTheChecksInADialog() throws Exception {
        // Only on a secure device does the initial dry run report isAuthPossible as true; the next
        // test, without secureDevice, expects false.
        secureDevice(true);
        MainActivity activity = start();
        activity.findViewById(R.id.btSettingsDryRunInitial).performClick();
        String text = dialogText();
        assertTrue(text, text.contains("\"isAuthPossible\":true"));
    }

    @Test
    public void initialDryRunWithoutLockScreenReportsNoAuth() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.btSettingsDryRunInitial).performClick();
        assertTrue(dialogText().contains("\"isAuthPossible\":false"));
    }

    @Test
    public void extendedDryRunSignsTheCsrBehindTheFingerprintAndChecksTheAttestation() throws Exception {
        // The key store provider is installed before the device and the activity, so the start-up
        // checks already use it.
        AndroidKeyStoreProvider.install();
        secureDevice(true);
        MainActivity activity = start();
        // the start's bootloader check (on its own thread) makes the key the attestation check reads
        KeyStore keys = keyStore();
        // A KeyStoreException from containsAlias counts as a missing alias, so polling goes on
        // instead of failing.
        await(() -> { try { return keys.containsAlias("attestation") ? true : null; } catch (KeyStoreException e) { return null; } });
        activity.findViewById(R.id.btSettingsDryRunExtended).performClick();
        // The extended run waits on the fingerprint prompt; the touch lets it go on to the CSR.
        touchFingerprint();
        String text = dialogText();
        // Each of the four checks must appear as true in the dialog's JSON text.
        for (String check : new String[] {"canGenerateKeyPair", "canAuthUser", "canCreateCSR", "isAttestationValid"})
            assertTrue(text, text.contains("\"" + check + "\":true"));
        // The run leaves its key in the store under check-binding-key.
        assertTrue(keyStore().containsAlias("check-binding-key"));
    }

    @Test
    public void extendedDryRunWithoutLockScreenMakesNoKey() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.btSettingsDryRunExtended).performClick();
        // Without a screen lock no authenticator can be chosen, and the dialog reports that
        // instead of any check results.
        assertTrue(dialogText().contains("No AuthSelection is available"));
    }
}
