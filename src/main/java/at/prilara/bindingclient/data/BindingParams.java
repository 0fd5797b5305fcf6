/*
 * Holds six binding parameters: a curve name, an RSA length, a subject, an optional attestation
 * challenge, an app name and a post URL. parse builds an instance from JSON and turns the
 * challenge from Base64 text into bytes, and toJsonObject reverses this. toString prints the
 * challenge as single-line Base64.
 */
package at.prilara.bindingclient.data;

import static at.prilara.common.OrgJsonFix.optString;

import android.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingParams {
    private final String curveName;
    private final Number rsaLength;
    private final String subject;
    /**
     * Raw challenge bytes; JSON carries them as Base64 text, and null means no challenge was
     * given.
     */
    private final byte[] attestationChallenge;
    private final String appName;
    private final String postUrl;

    public BindingParams(
            @Nullable String curveName,
            @Nullable Number rsaLength,
            @NotNull String subject,
            byte @Nullable [] attestationChallenge,
            @NotNull String appName,
            @NotNull String postUrl) {
            this.curveName = curveName;
            this.rsaLength = rsaLength;
            this.subject = subject;
            this.attestationChallenge = attestationChallenge;
            this.appName = appName;
            this.postUrl = postUrl;
    }

    public @Nullable String getCurveName() {
        return curveName;
    }

    public @Nullable Number getRsaLength() {
        return rsaLength;
    }

    public @NotNull String getSubject() {
        return subject;
    }

    public byte @Nullable [] getAttestationChallenge() {
        return attestationChallenge;
    }

    public @NotNull String getAppName() {
        return appName;
    }

    public @NotNull String getPostUrl() {
        return postUrl;
    }

    public static BindingParams parse(@NotNull JSONObject jsonObject) {
        // attestationChallenge is optional, tolerate missing key
        final String challengeString = optString(jsonObject, "attestationChallenge");

        final BindingParams params;

        // rsaLength comes from optInt, which yields 0 for a missing or non-numeric key, so a
        // parsed instance always holds a non-null Number. A blank or absent challenge becomes null
        // rather than a zero-length array. Any other text is Base64-decoded, and Base64.decode
        // throws IllegalArgumentException on malformed input.
        params = new BindingParams(
                optString(jsonObject, "curveName"),
                jsonObject.optInt("rsaLength"),
                optString(jsonObject, "subject"),
                challengeString == null || challengeString.isEmpty()
                    ? null
                    : Base64.decode(challengeString,
                            Base64.DEFAULT),
                optString(jsonObject, "appName"),
                optString(jsonObject, "postUrl")
                );

        return params;
    }

    public @NotNull JSONObject toJsonObject() throws JSONException {
        // A null curveName or rsaLength is left out of the output, because org.json removes a key
        // whose put value is null.
        final JSONObject result = new JSONObject()
                .put("curveName", curveName)
                .put("rsaLength", rsaLength)
                .put("subject", subject)
                .put("appName", appName)
                .put("postUrl", postUrl);

        // The challenge key is written only when bytes exist, which matches parse turning an
        // absent key into null. DEFAULT encoding inserts line breaks every 76 characters, and the
        // DEFAULT decoding in parse accepts them.
        if (attestationChallenge != null) {
            result.put("attestationChallenge",
                    Base64.encodeToString(attestationChallenge, Base64.DEFAULT));
        }

        return result;
    }

    @Override
    public @NotNull String toString() {
        final StringBuilder sb = new StringBuilder("BindingParams{");
        sb.append("curveName='").append(curveName).append('\'');
        sb.append(", rsaLength=").append(rsaLength);
        sb.append(", subject='").append(subject).append('\'');
        sb.append(", attestationChallenge=");
        if (attestationChallenge == null) {
            sb.append("null");
        } else {
            // NO_WRAP keeps the challenge on one line in the printed text, unlike the wrapped form
            // written by toJsonObject.
            sb.append(Base64.encodeToString(attestationChallenge, Base64.NO_WRAP));
        }
        sb.append(", appName='").append(appName).append('\'');
        sb.append(", postUrl='").append(postUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
