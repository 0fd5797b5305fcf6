/*
 * End-to-end tests of the binding tab on an activated device. The first test wires the eID login
 * into the binding service and starts a binding from tab 2. It touches the fingerprint sensor
 * while polling, builds the SL2Activity that MainActivity started for result, and hands that
 * activity's result back with receiveResult. It then compares the subject stored in the binding
 * and shown in the message with the signature certificate's subject. The second test expects the
 * eIDAS QR binding to fail with VdaAlreadyActivatedException and to leave no "binding-key" alias.
 * Each test activates its own device and closes it in finally.
 */
package at.lanrotia.mobsig.library;

import static at.lanrotia.mobsig.library.ActivatedDevice.click;
import static at.prilara.testing.TestDevice.await;
import static at.prilara.testing.TestDevice.fingerprint;
import static at.prilara.testing.TestDevice.idle;
import static at.prilara.testing.TestDevice.keyStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import at.lanrotia.mobsig.library.fragments.SL2SignViewFragment;
import at.prilara.eidappandroid.MainActivity;
import at.prilara.eidappandroid.R;
import at.prilara.stubs.binding.BindingServiceStandIn;
import at.prilara.stubs.eid.EidLoginStandIn;

import com.google.android.material.tabs.TabLayout;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * B1 with the eID login: the binding service sends the app to the login, whose useeID answer is an
 * SL2.0 call to the VDA; SL2Activity signs the login's command (password, fingerprint) and the
 * signed answer, posted back to the login, authenticates the holder of the signing certificate.
 * B2 (eIDAS) is refused on a device whose VDA is activated.
 */
@RunWith(RobolectricTestRunner.class)
public class EidLoginVdaStepTest {

    @Test
    public void bindingLoginSignsTheLoginsCommandInSl2Activity() throws Exception {
        // Activated here rather than through a @Rule; the finally block below closes it even when
        // an assertion fails.
        ActivatedDevice device = new ActivatedDevice().activate();
        try (EidLoginStandIn eid = EidLoginStandIn.start(); BindingServiceStandIn binding = BindingServiceStandIn.start()) {
            // Makes the login trust the CA of the signing service, whose certificate signs the
            // holder's answer.
            eid.trustSignatureIssuer(device.service.getCaCertificate());
            // When a binding needs a login, the binding service hands it to eid.startLogin.
            binding.setLogin(eid::startLogin);
            MainActivity main = device.main;
            TabLayout tabs = main.findViewById(R.id.tabs);
            // The binding URL is entered on tab 0, and the binding is created on tab 2, so the
            // tabs are selected in that order.
            tabs.getTabAt(0).select();
            idle();
            ((EditText) main.findViewById(R.id.edBindingUrl)).setText(binding.getBindingUrl());
            tabs.getTabAt(2).select();
            idle();
            main.findViewById(R.id.btBindingCreate).performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            // Each poll first touches the fingerprint sensor if it is waiting, since that prompt
            // can hold up the start of SL2Activity.
            ShadowActivity.IntentForResult started = await(() -> {
                if (at.prilara.stubs.device.FingerprintSensor.isWaiting()) at.prilara.stubs.device.FingerprintSensor.touch();
                return shadowOf(main).getNextStartedActivityForResult();
            });
            assertEquals(SL2Activity.class.getName(), started.intent.getComponent().getClassName());

            // Robolectric only records started activities, so SL2Activity is built from the
            // recorded intent with MainActivity set as its caller, as a real start for result
            // would do.
            ActivityController<SL2Activity> c = Robolectric.buildActivity(SL2Activity.class, started.intent);
            shadowOf(c.get()).setCallingActivity(new ComponentName(main, MainActivity.class));
            SL2Activity sl2 = c.setup().get();
            EditText pwd = await(() -> sl2.findViewById(at.lanrotia.mobsig.library.R.id.sl2_pwd));
            pwd.setText(ActivatedDevice.PASSWORD);
            // The first next submits the password; the test waits for the sign view before the
            // second next confirms and asks for the fingerprint.
            click(sl2, at.lanrotia.mobsig.library.R.id.buttonNext);
            await(() -> sl2.getSupportFragmentManager().findFragmentById(at.lanrotia.mobsig.library.R.id.flContent) instanceof SL2SignViewFragment ? true : null);
            click(sl2, at.lanrotia.mobsig.library.R.id.buttonNext);
            fingerprint(sl2);
            await(() -> sl2.isFinishing() ? true : null);
            assertEquals(Activity.RESULT_OK, shadowOf(sl2).getResultCode());
            // Delivers SL2Activity's result to MainActivity, as its onActivityResult would receive
            // it, and that continues the login.
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(sl2).getResultIntent());

            TextView message = main.findViewById(R.id.tvBindingMessage);
            // The message shows JSON only once the binding is finished, so the test polls until
            // the text starts with "{".
            JSONObject info = new JSONObject(await(() -> message.getText().toString().startsWith("{") ? message.getText().toString() : null));
            String holder = device.service.getSignatureCertificate(at.lanrotia.mobsig.library.preferences.PreferenceData.getAppToken(device.context))
                    .getSubjectX500Principal().getName();
            assertEquals(holder, binding.getBindings().get(0).subject);
            // substring(3) drops the attribute prefix of the RFC 2253 name, so "CN=A,C=AT" is
            // searched for as "A,C=AT".
            assertTrue(info.getString("subject"), info.getString("subject").contains(holder.substring(3)));
            assertEquals("done", eid.getLastLoginStatus());
        } finally {
            device.close();
        }
    }

    @Test
    public void eidasBindingIsRefusedWhileTheVdaIsActivated() throws Exception {
        ActivatedDevice device = new ActivatedDevice().activate();
        try {
            MainActivity main = device.main;
            ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
            idle();
            // Uses the eIDAS QR button instead of btBindingCreate.
            main.findViewById(R.id.btBindingCreateQrEidas).performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            TextView message = main.findViewById(R.id.tvBindingMessage);
            assertEquals("Error: BindingClientException with cause VdaAlreadyActivatedException",
                    await(() -> message.getText().toString().startsWith("Error") ? message.getText().toString() : null));
            // The refusal must leave no binding key behind in the key store.
            assertFalse(keyStore().containsAlias("binding-key"));
        } finally {
            device.close();
        }
    }
}
