/*
 * Tests the two legs of the password reset. startLeg opens PwdResetActivity without a code, runs
 * start, fingerprint and acknowledgement, and then reads the letter for the activity's session
 * from the service, keeping only its digits as the code. start builds the activity from the intent
 * that resetPassword hands to its callback, with or without a code. The first test feeds the real
 * code into the second leg and sets a new password; the second enters a fixed wrong code and
 * checks that the old password still holds.
 */
package at.lanrotia.mobsig.library;

import static at.lanrotia.mobsig.library.ActivatedDevice.click;
import static at.prilara.testing.TestDevice.await;
import static at.prilara.testing.TestDevice.fingerprint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.fragments.ResetPwdEnterOtp;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LanroTiaClient;
import at.prilara.vda.LanroTiaVdaComponentAdapter;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * L2: PwdResetActivity as LanroTiaVdaComponentAdapter.resetPassword starts it: the start leg
 * (status, start, fingerprint signature, letter with the code sent) and the code leg (code,
 * fingerprint signature, new password, polling, finished), against the signing service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PwdResetActivityTest {

    @Rule
    public final ActivatedDevice device = new ActivatedDevice();

    @Test
    public void bothLegsSetTheNewPasswordAtTheService() throws Exception {
        // The code leg needs the code from the letter, so the start leg must run first.
        String otp = startLeg();

        PwdResetActivity pwd = start(otp);
        // Opened with a code, the activity first shows a dialog; only its appearance is awaited
        // here, not its text, before the positive button confirms it.
        ActivatedDevice.dialogMessage();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivatedDevice.click(pwd, R.id.buttonNext);
        fingerprint(pwd);
        EditText pwd1 = await(() -> pwd.findViewById(R.id.pwd_reset_pwd1));
        pwd1.setText("Neu-456789");
        ((EditText) pwd.findViewById(R.id.pwd_reset_pwd2)).setText("Neu-456789");
        click(pwd, R.id.pwd_reset_change_pwd);
        click(pwd, R.id.pwd_reset_next);

        // Exact value the activity returns at the end of the code leg, which differs from the
        // RESULT_OK of the start leg.
        assertEquals(-8, shadowOf(pwd).getResultCode());
        String appToken = PreferenceData.getAppToken(device.context);
        assertTrue(device.service.isSignaturePassword(appToken, "Neu-456789"));
    }

    @Test
    public void wrongCodeIsRefusedAndTheCodeScreenStays() throws Exception {
        startLeg();
        PwdResetActivity pwd = start(null);
        EditText code = await(() -> pwd.findViewById(R.id.pwd_reset_otp));
        // Instead of the letter's code, a fixed code is entered, and the test expects the service
        // to reject it.
        code.setText("000000");
        click(pwd, R.id.pwd_reset_start);

        assertEquals("Der Code ist falsch.", ActivatedDevice.dialogMessage());
        assertTrue(pwd.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof ResetPwdEnterOtp);
        // The refused code must leave the original password in force.
        assertTrue(device.service.isSignaturePassword(PreferenceData.getAppToken(device.context), ActivatedDevice.PASSWORD));
    }

    /** The start leg up to "letter sent"; returns the code from the letter. */
    private String startLeg() throws Exception {
        PwdResetActivity pwd = start(null);
        click(pwd, R.id.pwd_reset_start);
        click(pwd, R.id.buttonNext);
        fingerprint(pwd);
        click(pwd, R.id.pwd_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).getResultCode());
        // Derives the letter URL from the browser URL, so ".../activation" becomes
        // ".../post?session=<session>"; the letter's digits are then joined, for example "Code:
        // 123 456" gives "123456".
        String letter = new String(LanroTiaClient.getHttpsURLConnection(SignatureServerConfig.getBrowserURL(Server.TEST)
                .replace("/activation", "/post?session=" + pwd.getSession()), "GET", "text/plain").getInputStream()
                .readAllBytes(), StandardCharsets.UTF_8);
        return letter.replaceAll("\\D", "");
    }

    private PwdResetActivity start(String otp) {
        // The array lets the lambda store the intent; resetPassword has to call back before
        // returning, or started[0] is still null below.
        Intent[] started = new Intent[1];
        new LanroTiaVdaComponentAdapter(device.context, null, null).resetPassword(false, otp, intent -> started[0] = intent);
        return Robolectric.buildActivity(PwdResetActivity.class, started[0]).setup().get();
    }
}
