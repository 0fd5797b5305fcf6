/*
 * Holds two strings read from a JSON object with hyphenated keys, exposed unchanged through
 * getters. The private constructor leaves parse as the only way to create an instance.
 */
package at.prilara.bindingclient.data;

import static at.prilara.common.OrgJsonFix.optString;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class QrCodeContent {
    private final String encryptedJwt;       // json string -> encryptedJwt
    private final String bindingService;     // json string -> bindingService

    private QrCodeContent(
            @NotNull String encrypted_jwt,   // json string -> encryptedJwt
            @NotNull String binding_service     // json string -> bindingService
    ) {
        this.encryptedJwt = encrypted_jwt;
        this.bindingService = binding_service;
    }


    public @NotNull String getEncryptedJwt() {
        return encryptedJwt;
    }

    public @NotNull String getBindingService() {
        return bindingService;
    }

    /**
     * The JSON keys use hyphens while the fields use camelCase, so renaming a key on either side
     * means changing this mapping by hand.
     */
    public static QrCodeContent parse(@NotNull JSONObject jsonObject) {

        return new QrCodeContent(
                optString(jsonObject, "encrypted-jwt"),
                optString(jsonObject, "binding-service")
        );
    }

    @Override
    public @NotNull String toString() {
        return "QrCodeContent{" + "encryptedJwt='" + encryptedJwt + "'" + ", bindingService='" + bindingService + "'" + '}' ;
    }
}
