/*
 * Drives the Binding tab of MainActivity under Robolectric by clicking its buttons and reading its
 * message and info text views. Most tests make the device secure, empty the key store, start a
 * BindingServiceStandIn, and open the activity with the service's URL typed in and tab 2 selected.
 * They then create a binding through the method dialog and the fingerprint prompt before they
 * destroy, revoke or check it. Each test checks its result in three places: the tab's text, the
 * binding-key and binding-cert aliases in the key store, and the bindings and revocations the
 * service recorded.
 */
package at.prilara.eidappandroid;

import static at.prilara.testing.TestDevice.await;
import static at.prilara.testing.TestDevice.keyStore;
import static at.prilara.testing.TestDevice.secureDeviceWithEmptyKeyStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import ch.qos.logback.classic.LoggerContext;

import at.prilara.stubs.binding.BindingServiceStandIn;
import at.prilara.stubs.device.FingerprintSensor;
import at.prilara.stubs.keystore.AndroidKeyStoreProvider;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.slf4j.LoggerFactory;

/**
 * The Binding tab against the binding service stand-in: create (B1; its eID / VDA login leg runs in
 * EidLoginVdaStepTest), destroy (B4), revoke (B5), check binding (B6), app id (B7), log and log id (B8).
 */
@RunWith(RobolectricTestRunner.class)
public class BindingTabTest {

    /**
     * Set only by deviceWithBindingService and null in tests that never start a service, which is
     * why bindingTab and stopService both test it.
     */
    private BindingServiceStandIn service;

    /**
     * Runs after every test, even a failing one, so no binding-key or binding-cert entry from one
     * test is seen by containsAlias in the next.
     */
    @After
    public void stopService() {
        if (service != null) service.close();
        AndroidKeyStoreProvider.deleteAllEntries();
    }

    /**
     * Builds and resumes a fresh MainActivity, types the running service's URL into the settings
     * field when there is one, and selects tab index 2; idling the main looper lets the tab switch
     * finish before callers look up the page's views.
     */
    private MainActivity bindingTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (service != null)
            ((EditText) activity.findViewById(R.id.edBindingUrl)).setText(service.getBindingUrl());
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The lambda yields null while the placeholder is still shown, so await keeps polling until
     * the view holds some other text, which is returned; the view is looked up once and must
     * already exist.
     */
    private String awaitText(MainActivity activity, int id, String placeholder) throws InterruptedException {
        TextView view = activity.findViewById(id);
        return await(() -> placeholder.contentEquals(view.getText()) ? null : view.getText().toString());
    }

    /** A secure device with an enrolled finger, the binding service up and in the settings. */
    private MainActivity deviceWithBindingService() throws Exception {
        // The device and key store are prepared before the activity is built in bindingTab, and
        // the service is started before it so its URL can be typed in.
        secureDeviceWithEmptyKeyStore();
        service = BindingServiceStandIn.start();
        return bindingTab();
    }

    /** Clicks a button of the tab and gives the message it ends with. */
    private String press(MainActivity activity, int button) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.tvBindingMessage)).setText("...");
        // The message was set to the placeholder just before, so awaitText returns only when this
        // click's own answer replaces it, never a text left by an earlier action.
        activity.findViewById(button).performClick();
        return awaitText(activity, R.id.tvBindingMessage, "...");
    }

    /** B1 up to the tab's answer: create (eID/VDA), biometry only, the finger on the prompt. */
    private String createBinding(MainActivity activity) throws Exception {
        TextView message = activity.findViewById(R.id.tvBindingMessage);
        message.setText("...");
        activity.findViewById(R.id.btBindingCreate).performClick();
        // Idling shows the dialog the create button opens; its first item, index 0, is clicked
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Stops waiting when either the fingerprint prompt waits for a finger or the message has
        // already changed, as with the refused create in the revoke test; the sensor is touched
        // only in the first case, so an early error is returned without a touch.
        await(() -> FingerprintSensor.isWaiting() || !"...".contentEquals(message.getText()) ? true : null);
        if (FingerprintSensor.isWaiting()) FingerprintSensor.touch();
        return awaitText(activity, R.id.tvBindingMessage, "...");
    }

    @Test
    public void createBindingStoresTheKeyAndTheCertificateTheServiceMinted() throws Exception {
        MainActivity activity = deviceWithBindingService();
        // The message that ends a successful create is the binding info as a JSON object.
        JSONObject info = new JSONObject(createBinding(activity));

        assertEquals(BindingServiceStandIn.DEFAULT_SUBJECT, info.getString("subject"));
        assertEquals(service.getBindingUrl(), info.getString("bindingServiceUrl"));
        assertEquals("T", info.getString("environment"));
        assertTrue(keyStore().containsAlias("binding-key"));
        X509Certificate minted = (X509Certificate) keyStore().getCertificate("binding-cert");
        // The certificate stored under binding-cert must be the one the service issued for its
        // first recorded binding, matched by serial number.
        assertEquals(service.getBindings().get(0).serial, minted.getSerialNumber());
        // Parses validFrom and validTo with milliseconds and a numeric zone offset; Locale.ROOT
        // keeps parsing independent of the test machine's locale, and the parsed instants must
        // equal the certificate's validity bounds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        assertEquals(minted.getNotBefore(), format.parse(info.getString("validFrom")));
        assertEquals(minted.getNotAfter(), format.parse(info.getString("validTo")));
    }

    @Test
    public void destroyDeletesKeyAndCertificateAndRevokesWithTheSwitchedReason() throws Exception {
        MainActivity activity = deviceWithBindingService();
        // A new app id is generated before the binding exists, so the app id the service records
        // is the one then stored under app-id-current.
        activity.findViewById(R.id.btBindingGenAppId).performClick();
        createBinding(activity);
        ((CompoundButton) activity.findViewById(R.id.swBindingRevokeCallVda)).setChecked(true);

        // With the revoke-call switch on, destroy names the subject, removes both key store
        // entries and makes the service record a revocation with reason 2, against 9 from the
        // revoke button.
        assertTrue(press(activity, R.id.btBindingDestroy).contains(BindingServiceStandIn.DEFAULT_SUBJECT));
        assertFalse(keyStore().containsAlias("binding-key") || keyStore().containsAlias("binding-cert"));
        BindingServiceStandIn.Revocation revocation = service.getRevocations().get(0);
        assertEquals(2, revocation.reason);
        assertEquals(service.getBindings().get(0).appId, revocation.appIds.get(0));
        assertEquals(PreferenceManager.getDefaultSharedPreferences(activity).getString("app-id-current", null), revocation.appIds.get(0));
        // After destroy, check binding must report that no binding exists.
        activity.findViewById(R.id.btBindingCheck).performClick();
        assertEquals("Binding does not exist", awaitText(activity, R.id.tvBindingInfo, "..."));
    }

    @Test
    public void revokeKeepsTheCertificateSoANewBindingIsRefused() throws Exception {
        MainActivity activity = deviceWithBindingService();
        createBinding(activity);

        // Revoke records reason 9 but leaves the binding in place: check still reports it, and a
        // second create is refused with BindingExistsException while the service keeps exactly one
        // binding.
        assertTrue(press(activity, R.id.btBindingRevoke).contains(BindingServiceStandIn.DEFAULT_SUBJECT));
        assertEquals(9, service.getRevocations().get(0).reason);
        activity.findViewById(R.id.btBindingCheck).performClick();
        assertEquals("Binding exists", awaitText(activity, R.id.tvBindingInfo, "..."));
        assertEquals("Error: BindingClientException with cause BindingExistsException", createBinding(activity));
        assertEquals(1, service.getBindings().size());
    }

    @Test
    public void destroyWhenTheServiceRefusesTheRevocationStillDeletesTheBinding() throws Exception {
        MainActivity activity = deviceWithBindingService();
        createBinding(activity);
        // From here the service refuses revocations, yet destroy must still report the subject and
        // delete the certificate locally while no revocation is recorded.
        service.setRefuseRevocation(true);

        assertTrue(press(activity, R.id.btBindingDestroy).contains(BindingServiceStandIn.DEFAULT_SUBJECT));
        assertTrue(service.getRevocations().isEmpty());
        assertFalse(keyStore().containsAlias("binding-cert"));
    }

    @Test
    public void newAppIdIsWhatCopyPutsOnTheClipboard() {
        // No service is started, so the binding URL field is left as the activity filled it.
        MainActivity activity = bindingTab();
        activity.findViewById(R.id.btBindingGenAppId).performClick();
        // Generating stores the new id under app-id-current in the default shared preferences,
        // read back here.
        String appId = PreferenceManager.getDefaultSharedPreferences(activity).getString("app-id-current", null);

        activity.findViewById(R.id.btBindingCopyAppId).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy must put exactly that id as the first clip item and also name it in the tab's
        // message.
        assertEquals(appId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tvBindingMessage)).getText().toString().contains(appId));
    }

    @Test
    public void newLogIdIsPrintedInTheBindingLogThatShowLogOpens() throws Exception {
        // Logback's context outlives a test's files directory; a fresh one, as in a new process.
        ((LoggerContext) LoggerFactory.getILoggerFactory()).reset();
        // The log id is generated in one activity and read back in a second, fresh one whose
        // check-binding call must log a line tagged with it.
        bindingTab().findViewById(R.id.btLogId).performClick();
        MainActivity activity = bindingTab();
        String logId = PreferenceManager.getDefaultSharedPreferences(activity).getString("app-log-uuid", null);
        activity.findViewById(R.id.btBindingCheck).performClick();
        // Waiting for the check's answer means the call has finished before the log is opened.
        awaitText(activity, R.id.tvBindingInfo, "...");

        activity.findViewById(R.id.btLog).performClick();
        // Robolectric only records the started intent, so LogActivity is built from that intent by
        // hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        LogActivity logActivity = Robolectric.buildActivity(LogActivity.class, intent).setup().get();

        String log = ((TextView) logActivity.findViewById(R.id.tvLog)).getText().toString();
        // A log line carries the log id in brackets followed by the LIB-BIND tag; the whole log is
        // the assertion message, so a failure shows it.
        assertTrue(log, log.contains("[" + logId + "] [LIB-BIND]"));
        assertTrue(log, log.contains("getBindingInformation"));
    }
}
