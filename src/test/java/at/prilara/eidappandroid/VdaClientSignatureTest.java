package at.prilara.eidappandroid;

import static at.prilara.testing.TestDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import at.lanrotia.mobsig.library.SL2Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

/**
 * L1 as VdaClient drives it: an SL2.0 command handed to the app (VdaCompPlugin's signature for a
 * service app) goes through the selected LANROTIA component to SL2Activity
 * (…?slIPCReturnUrl=app://app&slcommand=…); the result URL of SL2Activity is resumed by the same
 * VdaClient, and the final result goes back to the caller's return URL.
 */
@RunWith(RobolectricTestRunner.class)
public class VdaClientSignatureTest {

    /**
     * The first test expects SL2Activity's data URI to begin with exactly this string followed by
     * the slIPCReturnUrl query.
     */
    private static final String VDA_URL = "https://www.handy-signatur.at/mobile/https-security-layer-request/default.aspx";
    /**
     * Every result MainActivity hands back is expected as this address plus ?slcommand= and an
     * encoded JSON body.
     */
    private static final String RETURN_URL = "https://shop.service-portal.example/sl2/return";

    @Test
    public void sl2CommandStartsSl2ActivityAndItsResultGoesBackToTheCaller() throws Exception {
        // setup() runs create, start and resume, so vdaCompPlugin exists before the command is
        // handed over.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // transactionID tx-1 is checked after the forwarded command is decoded, and reqID req-1 is
        // what the answer's inResponseTo names.
        JSONObject command = new JSONObject().put("v", "2.0").put("reqID", "req-1").put("transactionID", "tx-1")
                .put("payload", new JSONObject().put("name", "call")
                        .put("params", new JSONObject().put("url", VDA_URL)));

        main.vdaCompPlugin.startSignatureForServiceApp(encode(command), RETURN_URL);

        // Robolectric records an activity started for a result instead of launching it, and
        // receiveResult below needs this same intent to match the request.
        ShadowActivity.IntentForResult sl2 = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SL2Activity.class.getName(), sl2.intent.getComponent().getClassName());
        Uri data = sl2.intent.getData();
        // The return URL must be the first query parameter, right after the unchanged VDA address.
        assertTrue(data.toString(), data.toString().startsWith(VDA_URL + "?slIPCReturnUrl="));
        assertEquals("app://app", data.getQueryParameter("slIPCReturnUrl"));
        // Only transactionID is compared, so the check holds whether the command is forwarded
        // verbatim or re-serialized.
        assertEquals("tx-1", decode(data.getQueryParameter("slcommand")).getString("transactionID"));

        JSONObject answer = new JSONObject().put("v", "2.0").put("respID", "resp-1").put("inResponseTo", "req-1")
                .put("transactionID", "tx-1").put("payload", new JSONObject().put("name", "createCAdES")
                        .put("result", new JSONObject().put("signature", "MIIBsig")));
        // Delivered to MainActivity's onActivityResult as if SL2Activity had finished with
        // RESULT_OK and the answer in its data URI.
        shadowOf(main).receiveResult(sl2.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("app://app?slcommand=" + encode(answer))));

        // resumed on a thread of its own
        await(() -> shadowOf(main).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Uri back = shadowOf(main).getResultIntent().getData();
        assertNotNull(back);
        assertTrue(back.toString().startsWith(RETURN_URL + "?slcommand="));
        // The delivered JSON nests the answer's envelope under response, while payload stays at
        // the top level, so the two lookups below depend on that shape.
        JSONObject delivered = decode(back.getQueryParameter("slcommand"));
        assertEquals("resp-1", delivered.getJSONObject("response").getString("respID"));
        assertEquals("MIIBsig", delivered.getJSONObject("payload").getJSONObject("result").getString("signature"));
    }

    @Test
    public void callToAnAddressNotOfTheVdaIsGivenBackAsTheNextHttpRequest() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // POST, includeTransactionID and reqParams are the inputs checked below: the method comes
        // back lower-cased and tx-2 is added to reqParams as slTransactionID.
        JSONObject command = new JSONObject().put("v", "2.0").put("reqID", "req-2").put("transactionID", "tx-2")
                .put("payload", new JSONObject().put("name", "call").put("params", new JSONObject()
                        .put("url", "https://shop.service-portal.example/sl2/next").put("method", "POST")
                        .put("includeTransactionID", true)
                        .put("reqParams", new JSONObject().put("step", "2"))));

        main.vdaCompPlugin.startSignatureForServiceApp(encode(command), RETURN_URL);

        // An address other than the VDA's is not routed through SL2Activity.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Read without await, so the request must already be set when startSignatureForServiceApp
        // returns.
        JSONObject request = decode(shadowOf(main).getResultIntent().getData().getQueryParameter("slcommand"));
        assertEquals("https://shop.service-portal.example/sl2/next", request.getString("url"));
        assertEquals("post", request.getString("method"));
        assertEquals("2", request.getJSONObject("reqParams").getString("step"));
        assertEquals("tx-2", request.getJSONObject("reqParams").getString("slTransactionID"));
    }

    /**
     * URL_SAFE uses - and _ in place of + and /, and NO_WRAP leaves out newlines, so the value
     * fits in a query parameter as it stands.
     */
    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Reverses encode with the same alphabet; text that is not JSON fails the test with a
     * JSONException.
     */
    private static JSONObject decode(String value) throws Exception {
        return new JSONObject(new String(Base64.decode(value, Base64.URL_SAFE), StandardCharsets.UTF_8));
    }
}
