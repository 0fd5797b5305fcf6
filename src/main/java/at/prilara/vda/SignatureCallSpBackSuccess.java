/*
 * Returns a successful result to the hosting activity. It serializes the JSON response, encodes it
 * as URL-safe unwrapped Base64 and appends it as the slcommand query parameter to the return URL.
 */
package at.prilara.vda;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import at.prilara.common.JsonObjectSuccess;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureCallSpBackSuccess implements JsonObjectSuccess {
    private static final Logger log = LoggerFactory.getLogger(SignatureCallSpBackSuccess.class);
    private final String returnUrl;
    private final PluginDelegate delegate;

    SignatureCallSpBackSuccess(PluginDelegate delegate, final String returnUrl) {
        this.returnUrl = returnUrl;
        this.delegate = delegate;
    }

    @Override
    public void success(JSONObject jsonObject) {
        log.debug("success to: " + returnUrl);

        // getBytes uses the platform default charset, the same one used when the command is
        // encoded for the signature activity.
        final String slCommandEncoded = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

        final Uri uri = Uri.parse(returnUrl)
                .buildUpon()
                .appendQueryParameter("slcommand", slCommandEncoded)
                .build();

        final Intent result = new Intent()
                .setData(uri);

        // Only the RESULT_OK result is set here; finishing the activity is left to the host.
        delegate.setResultOfActivity(Activity.RESULT_OK, result);
    }
}
