/*
 * Decodes the JSON text of a binding response into certificate bytes, a revocation token and a
 * logout URL. The constructor is private, so parse is the only way to get an instance; it
 * tokenizes the body, then Base64-decodes the certificate field.
 */
package at.prilara.bindingclient.data;

import static at.prilara.common.OrgJsonFix.optString;

import android.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BindingPostResponse {
    private final byte[] certificate;
    private final String revocationToken;
    private final String logoutUrl;

    private BindingPostResponse(
            byte @NotNull [] certificate,
            @NotNull String revocationToken,
            @NotNull String logoutUrl) {
        this.certificate = certificate;
        this.revocationToken = revocationToken;
        this.logoutUrl = logoutUrl;
    }

    public byte @NotNull [] getCertificate() {
        return certificate;
    }

    public @NotNull String getRevocationToken() {
        return revocationToken;
    }

    public @NotNull String getLogoutUrl() {
        return logoutUrl;
    }

    public static BindingPostResponse parse(@NotNull String body) throws JSONException {
        // JSONTokener parsing throws JSONException when the text is malformed or is not a JSON
        // object.
        final JSONObject jsonObject = new JSONObject(new JSONTokener(body));

        // DEFAULT decoding accepts both line-wrapped and single-line Base64; invalid Base64 throws
        // IllegalArgumentException, which is unchecked and so not in the throws clause.
        return new BindingPostResponse(
                Base64.decode(optString(jsonObject, "certificate"),
                        Base64.DEFAULT),
                optString(jsonObject, "revocationToken"),
                optString(jsonObject, "logoutUrl")
        );
    }

    @Override
    public @NotNull String toString() {
        final StringBuffer sb = new StringBuffer("BindingPostResponse{");
        sb.append("certificate=");
        if (certificate == null) {
            sb.append("null");
        } else {
            // NO_WRAP prints the certificate as one Base64 line, so the whole response stays on a
            // single line.
            sb.append(Base64.encodeToString(certificate, Base64.NO_WRAP));
        }
        sb.append(", revocationToken='").append(revocationToken).append('\'');
        sb.append(", logoutUrl='").append(logoutUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
