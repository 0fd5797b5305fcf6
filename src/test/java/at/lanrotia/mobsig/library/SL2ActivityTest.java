/*
 * Tests SL2Activity as callVdaComponent starts it. startSl2 wraps a createCAdES command (reqID
 * "req-1") in a "call" command (reqID "req-0"); reqParams.slcommand carries the inner command as
 * URL-safe Base64 JSON. It then captures the intent the adapter hands back and builds the activity
 * with MainActivity as caller. The tests cover three cases: signing with password and fingerprint,
 * checked against the holder's certificate; a wrong password, which keeps the password screen and
 * leaves no reference at the service; and a basic eID, which must pass a consent screen before the
 * sign view.
 */
package at.lanrotia.mobsig.library;

import static at.lanrotia.mobsig.library.ActivatedDevice.click;
import static at.prilara.testing.TestDevice.await;
import static at.prilara.testing.TestDevice.fingerprint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;

import at.lanrotia.mobsig.library.fragments.SL2PasswordFragment;
import at.lanrotia.mobsig.library.fragments.SL2SignViewFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.eidappandroid.MainActivity;
import at.prilara.vda.LanroTiaVdaComponentAdapter;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * L1: SL2Activity as LanroTiaVdaComponentAdapter starts it for VdaClient (a service app's SL2
 * command through VdaCompPlugin), against the signing service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SL2ActivityTest {

    /**
     * Passed both as the call's url parameter and as callVdaComponent's URL argument, so the two
     * agree.
     */
    private static final String VDA_URL = "https://www.handy-signatur.at/mobile/https-security-layer-request/default.aspx";
    @Rule
    public final ActivatedDevice device = new ActivatedDevice();

    @Test
    public void passwordAndFingerprintSignTheCommandAndTheResultGoesBackToTheCaller() throws Exception {
        SL2Activity sl2 = startSl2("tx-1");
        enterPassword(sl2, ActivatedDevice.PASSWORD);
        await(() -> sl2.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof SL2SignViewFragment ? true : null);
        click(sl2, R.id.buttonNext);
        fingerprint(sl2);
        await(() -> sl2.isFinishing() ? true : null);

        assertEquals(Activity.RESULT_OK, shadowOf(sl2).getResultCode());
        Uri back = shadowOf(sl2).getResultIntent().getData();
        // The answer travels back as a Base64 slcommand query parameter of the result intent's
        // data URI.
        assertTrue(back.toString().startsWith("app://app?slcommand="));
        JSONObject answer = decode(back.getQueryParameter("slcommand"));
        // The answer must refer to the inner command's reqID "req-1", not to the wrapping call's
        // "req-0".
        assertEquals("req-1", answer.getString("inResponseTo"));
        assertEquals("createCAdES", answer.getJSONObject("payload").getString("name"));
        // The signed payload is a compact JWS, so splitting on dots gives header, payload and
        // signature.
        String[] jws = answer.getJSONObject("payload").getJSONObject("result").getString("signedPayload").split("\\.");
        // JWS ECDSA signatures are the raw r||s concatenation rather than DER, hence the P1363
        // format.
        Signature es = Signature.getInstance("SHA256withECDSAinP1363Format");
        es.initVerify(device.service.getSignatureCertificate(PreferenceData.getAppToken(device.context)));
        // The signed input is the ASCII text of header "." payload, exactly as it appears in the
        // JWS.
        es.update((jws[0] + "." + jws[1]).getBytes(StandardCharsets.US_ASCII));
        assertTrue(es.verify(Base64.decode(jws[2], Base64.URL_SAFE)));
        assertTrue(new String(Base64.decode(jws[1], Base64.URL_SAFE), StandardCharsets.UTF_8).contains("Kaufvertrag Nr. 7"));
        // The service must have received a signature under the reference it keeps for this
        // transaction.
        assertNotNull(device.service.getReceivedSignature(device.service.getSl2Reference("tx-1")));
    }

    @Test
    public void wrongPasswordIsShownOnThePasswordScreenAndNothingIsSigned() throws Exception {
        SL2Activity sl2 = startSl2("tx-2");
        enterPassword(sl2, "falsch");

        assertEquals("Telefonnummer oder Signaturpasswort falsch.", ActivatedDevice.dialogMessage());
        assertTrue(sl2.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof SL2PasswordFragment);
        // No reference for tx-2 at the service shows that the wrong password stopped the command
        // before anything was signed.
        assertNull(device.service.getSl2Reference("tx-2"));
    }

    @Test
    public void basicEidIsUpgradedBeforeTheDataToSign() throws Exception {
        String appToken = PreferenceData.getAppToken(device.context);
        // Linking a basic eID to the token makes the upgrade screen appear after the password and
        // before the data to sign.
        device.service.linkBasicEid(appToken);
        SL2Activity sl2 = startSl2("tx-3");
        enterPassword(sl2, ActivatedDevice.PASSWORD);
        CheckBox consent = await(() -> sl2.findViewById(R.id.upgrade_question2));
        consent.setChecked(true);
        // The consent box is checked before upgrade_ok is pressed.
        click(sl2, R.id.upgrade_ok);

        await(() -> sl2.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof SL2SignViewFragment ? true : null);
        // The test expects the service's eID state for this token to read 2 after the upgrade.
        assertEquals(2, device.service.getEidState(appToken));
    }

    /** The command as a service's "call" to the VDA hands it over: the VDA command in reqParams.slcommand. */
    private SL2Activity startSl2(String transactionId) throws Exception {
        JSONObject sign = new JSONObject().put("v", "2.0").put("reqID", "req-1").put("transactionID", transactionId)
                .put("payload", new JSONObject().put("name", "createCAdES")
                        .put("params", new JSONObject().put("content", "Kaufvertrag Nr. 7")));
        JSONObject call = new JSONObject().put("v", "2.0").put("reqID", "req-0").put("transactionID", transactionId)
                .put("payload", new JSONObject().put("name", "call").put("params", new JSONObject().put("url", VDA_URL)
                        .put("reqParams", new JSONObject().put("slcommand", encode(sign)))));
        Intent[] started = new Intent[1];
        // The callback's second argument is the intent to start; the lambda keeps it, so the
        // callback must run before callVdaComponent returns.
        new LanroTiaVdaComponentAdapter(device.context, null, null).callVdaComponent(null, (p, intent) -> started[0] = intent,
                VDA_URL, call, SignatureButtonLabelHolder.DEFAULT, VdaHelpTextHolder.DEFAULT);
        ActivityController<SL2Activity> c = Robolectric.buildActivity(SL2Activity.class, started[0]);
        // A caller is set so that the activity's result can be read back through its shadow.
        shadowOf(c.get()).setCallingActivity(new ComponentName(device.main, MainActivity.class));
        return c.setup().get();
    }

    private void enterPassword(SL2Activity sl2, String password) throws Exception {
        EditText pwd = await(() -> sl2.findViewById(R.id.sl2_pwd));
        pwd.setText(password);
        click(sl2, R.id.buttonNext);
    }

    private static String encode(JSONObject json) {
        // NO_WRAP keeps the text on one line and URL_SAFE uses - and _, so the value can sit in a
        // JSON string or query parameter unchanged.
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static JSONObject decode(String value) throws Exception {
        // Decodes with URL_SAFE to match encode and the answer's slcommand parameter.
        return new JSONObject(new String(Base64.decode(value, Base64.URL_SAFE), StandardCharsets.UTF_8));
    }
}
