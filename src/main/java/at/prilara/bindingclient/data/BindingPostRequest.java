/*
 * Bundles the fields of a binding post request: a params string, device info, a PKCS#10
 * certification request, attestation certificates as raw bytes, and previous and current app
 * identifiers. toJsonObject nests the device info as a JSON object and turns the CSR and each
 * certificate into single-line Base64 strings; parse reverses those steps. The CSR and
 * certificates stay binary in memory and become text only at the JSON boundary.
 */
package at.prilara.bindingclient.data;

import static at.prilara.common.OrgJsonFix.optString;

import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingPostRequest {
    private final String previousAppId;
    private final String currentAppId;
    private final String params;
    private final BindingDeviceInfo deviceInfo;
    private final PKCS10CertificationRequest csr;
    /**
     * Each element holds one encoded certificate, and the list order is carried unchanged into and
     * out of JSON.
     */
    private final List<byte[]> attestationChain;

    public BindingPostRequest(@NotNull String params,
                              @NotNull BindingDeviceInfo deviceInfo,
                              @NotNull PKCS10CertificationRequest csr,
                              @NotNull List<byte[]> attestationChain,
                              @NotNull String previousAppId,
                              @NotNull String currentAppId) {
        this.previousAppId = previousAppId;
        this.currentAppId = currentAppId;
        this.params = params;
        this.deviceInfo = deviceInfo;
        this.csr = csr;
        this.attestationChain = attestationChain;
    }

    /**
     * Throws IOException when BouncyCastle cannot encode the CSR, and JSONException from building
     * the nested device info.
     */
    public @NotNull JSONObject toJsonObject() throws IOException, JSONException {
        final JSONArray attestationEncoded = new JSONArray();
        // A null chain is written as an empty JSON array rather than being left out, so the
        // attestationChain key is always present in the output.
        if (attestationChain != null) {
            for (byte[] attestationCert : attestationChain) {
                attestationEncoded
                        .put(Base64.encodeToString(attestationCert,
                                Base64.NO_WRAP));
            }
        }

        return new JSONObject()
                .put("params", params)
                .put("deviceInfo", deviceInfo.toJsonObject())
                .put("previousAppId", previousAppId)
                .put("currentAppId", currentAppId)
                .put("csr", Base64.encodeToString(csr.getEncoded(),
                        Base64.NO_WRAP))
                .put("attestationChain", attestationEncoded);
    }

    /**
     * Inverse of toJsonObject. getJSONArray throws JSONException when attestationChain is absent
     * or not an array, and the PKCS10CertificationRequest constructor throws IOException when the
     * decoded bytes are not a valid request.
     */
    public static BindingPostRequest parse(@NotNull JSONObject jsonObject) throws IOException,
            JSONException {
        PKCS10CertificationRequest csr = null;
        final String csrString = optString(jsonObject, "csr");
        // Only a CSR string other than the empty string is decoded; an empty one leaves csr null.
        if (!"".equals(csrString)) {
            csr = new PKCS10CertificationRequest(
                    Base64.decode(csrString, Base64.NO_WRAP));
        }
        final List<byte[]> attestationChain = new ArrayList<>();
        JSONArray attestationChainArray = jsonObject.getJSONArray("attestationChain");
        // Each Base64 string is decoded back into bytes by index, so a two-entry array yields a
        // two-element list in the same order.
        for (int idx = 0; idx < attestationChainArray.length(); ++idx) {
            final String encodedAttestation = attestationChainArray.getString(idx);
            attestationChain.add(
                    Base64.decode(encodedAttestation,
                        Base64.NO_WRAP));
        }
        // optJSONObject returns null when the key is missing or not an object, and in that case no
        // device info is parsed.
        final JSONObject deviceInfoJson = jsonObject.optJSONObject("deviceInfo");

        final BindingPostRequest request = new BindingPostRequest(
                optString(jsonObject, "params"),
                deviceInfoJson != null ? BindingDeviceInfo.parse(deviceInfoJson) : null,
                csr,
                attestationChain,
                optString(jsonObject, "previousAppId"),
                optString(jsonObject, "currentAppId")
        );

        return request;
    }

    public @NotNull String getParams() {
        return params;
    }

    public @NotNull BindingDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public @NotNull String getCurrentAppId() {
        return currentAppId;
    }

    public @NotNull String getPreviousAppId() {
        return previousAppId;
    }

    public @NotNull PKCS10CertificationRequest getCsr() {
        return csr;
    }

    public @NotNull List<byte[]> getAttestationChain() {
        return attestationChain;
    }

    @Override
    public @NotNull String toString() {
        final StringBuilder sb = new StringBuilder("BindingPostRequest{");
        sb.append("previousAppId='").append(previousAppId).append('\'');
        sb.append(", currentAppId='").append(currentAppId).append('\'');
        sb.append(", params='").append(params).append('\'');
        sb.append(", deviceInfo=").append(deviceInfo);
        // The CSR is appended through its own toString rather than as Base64.
        sb.append(", csr=").append(csr);
        sb.append(", attestationChain=[");
        if (attestationChain == null) {
            sb.append("null");
        } else {
            // Every entry, including the last, is followed by a comma and a space, so two
            // certificates print as [x, y, ].
            for (byte[] attestationCert : attestationChain) {
                sb.append(Base64.encodeToString(attestationCert, Base64.NO_WRAP)).append(", ");
            }
        }
        sb.append(']');
        sb.append('}');
        return sb.toString();
    }
}
