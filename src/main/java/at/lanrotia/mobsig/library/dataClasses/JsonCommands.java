package at.lanrotia.mobsig.library.dataClasses;

import android.content.Context;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.CryptoUtil;

import com.google.gson.Gson;

/**
 * Commands for the JSON endpoint (see JsonComUtil, which signs the payload as JWS and encrypts it
 * as JWE). Each command serialises to its JSON payload through toString().
 */
public final class JsonCommands {

    private JsonCommands() {
    }

    /**
     * Command without arguments; the server acts on commandName. Payload, for example:
     * <pre>
     * {"commandName":"SignatorInfo","apiKey":"...","appToken":"...","libVersion":"2.9.40",
     *  "nonce":"3f0c...","timestamp":1700000000000}
     * </pre>
     * appToken is the token of this installation ("" before the registration), nonce is fresh
     * for each command object and timestamp is the creation time in milliseconds since the
     * epoch. Subclasses add their arguments as further fields.
     */
    public static class BaseCommand {
        public String commandName = null;
        public final String apiKey;
        public final String appToken;
        public final String libVersion;
        public final String nonce;
        public final long timestamp;

        public BaseCommand(Context context, String apiKey) {
            this.apiKey = apiKey;
            this.appToken = context != null ? PreferenceData.getAppToken(context) : null;
            this.libVersion = MobSigLibraryInfo.getVersionName();
            this.nonce = CryptoUtil.generateNonce();
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * The JSON payload; null fields are left out. Returns "" when no command name is set, so
         * that JsonComUtil sends nothing.
         */
        @Override
        public String toString() {
            if (commandName == null || commandName.isEmpty()) {
                return "";
            }
            return new Gson().toJson(this);
        }
    }
}
