/*
 * Builds a command string with CommandGenerator from the encrypted data, its IV in Base64, an
 * optional signature, the API key and the version key, each added as a URL-encoded tag.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.Library;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import org.spongycastle.util.encoders.Base64;

public class OuterMessage {

    private final static String TAG_SIGNATURE = "Signature";
    private final static String TAG_IV = "IV";
    private final static String TAG_ENC_DATA = "EncData";

    public static String generateEncDataCommand(String apiKey, Context context, String encAuthData, byte[] iv) {

        try {
        CommandGenerator gen = new CommandGenerator(context, apiKey, CommandGenerator.CommandType.COMMAND);

        gen.addUrlEncodedTag(TAG_ENC_DATA, encAuthData);
        gen.addUrlEncodedTag(TAG_IV, Base64.toBase64String(iv));

        // The signature is added only once the signing key has been sent to the server. It covers
        // the Base64-decoded bytes of encAuthData, signed with the keystore entry
        // "MessageSigningKey", so encAuthData must be valid Base64 here.
        if (PreferenceData.hasMessageSigningKeySendToServer(context)) {
            byte[] data = Base64.decode(encAuthData);
            String signature = Base64.toBase64String(KeystoreUtil.signWithKey("MessageSigningKey", data));
            gen.addUrlEncodedTag(TAG_SIGNATURE, signature);
        }

        gen.addUrlEncodedTag("ApiKey", apiKey);
        gen.addUrlEncodedTag("VersKey", Library.getVersionKey(context));

        String command = gen.generate();

        return command;
    } catch (Exception ex) {
        // Any exception, checked or not, reaches callers as an unchecked RuntimeException.
        throw new RuntimeException(ex);

    }
}
}
