/*
 * Builds the form-encoded POST bodies for the SL2 requests. Each public method draws a fresh
 * random IV and builds a numbered inner command with CommandGenerator under a type code (20, 21,
 * 22, 23 or 8). The inner command is encrypted with the Base64-decoded AES key and that IV, then
 * wrapped by OuterMessage.generateEncDataCommand using the same IV. The result is joined with the
 * app token and a CommandType into one body. The private generators turn any exception into a
 * RuntimeException, which the public methods catch, log and turn into a null return.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class SL2MessageUtil extends MessageUtil {

    private final static Logger LOGGER = LoggerFactory.getLogger(SL2MessageUtil.class);

    /**
     * Builds the sl2verifycommand body carrying the SL2 command, the optional return URL and the
     * caller's package name and public key.
     */
    public static String generateSl2VerifyCommand(String apiKey, Context context, String appToken, String aesKey, String sl2command, String slIPCReturnUrl, String packageName, String packagePubKey) {
        // ********************************
        // Generating the commands block
        // ********************************

        byte[] iv = CryptoUtil.getRandomIV();

        // application data type 20
        String encAuthData;
        // One catch covers inner encryption, outer wrapping and URL encoding, so a failure at any
        // stage gives null rather than a partial body.
        try {
            encAuthData = generateType20Command(context, apiKey, aesKey, iv, sl2command, slIPCReturnUrl, packageName, packagePubKey);
            // The IV handed to the outer wrapper must be the one the inner command was encrypted
            // with; a new IV here would not match the encrypted data.
            String encDataCommand = OuterMessage.generateEncDataCommand(apiKey, context, encAuthData, iv);
            // Only AppToken is URL-encoded here; Command is appended as OuterMessage returned it.
            String outerCommand =
                    "AppToken=" + URLEncoder.encode(appToken, "utf-8") +
                            "&Command=" + encDataCommand +
                            "&CommandType=sl2verifycommand";


            return outerCommand;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
    }

    /**
     * Builds the sl2firstfactor body with phone number and signature password for session sid.
     */
    public static String generateSl2FirstFactor(String apiKey, Context context, String appToken, String aesKey, String mobilephonenumber, String signaturepassword, String sid) {
        // ********************************
        // Generating the commands block
        // ********************************

        byte[] iv = CryptoUtil.getRandomIV();

        // application data type 21
        String encAuthData;

        try {
            encAuthData = generateType21Command(context, apiKey, aesKey, iv, mobilephonenumber, signaturepassword);
            String encDataCommand = OuterMessage.generateEncDataCommand(apiKey, context, encAuthData, iv);
            // The session id goes outside the encrypted block as a separate sid field, as it does
            // for the next-command and second-factor bodies.
            String outerCommand =
                    "AppToken=" + URLEncoder.encode(appToken, "utf-8") +
                            "&Command=" + encDataCommand +
                            "&CommandType=sl2firstfactor" +
                            "&sid=" + sid
            ;

            return outerCommand;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
    }


    /**
     * Builds the sl2requestaction body; the inner command carries no tags, only type code 22.
     */
    public static String generateSl2GetNextCommand(String apiKey, Context context, String appToken, String aesKey, String sid) {

        // ********************************
        // Generating the commands block
        // ********************************

        byte[] iv = CryptoUtil.getRandomIV();

        // application data type 22
        String encAuthData;

        try {
            encAuthData = generateEmptyCommand(context, apiKey, aesKey, iv, 22);
            String encDataCommand = OuterMessage.generateEncDataCommand(apiKey, context, encAuthData, iv);
            String outerCommand =
                    "AppToken=" + URLEncoder.encode(appToken, "utf-8") +
                            "&Command=" + encDataCommand +
                            "&CommandType=sl2requestaction" +
                            "&sid=" + sid
            ;

            return outerCommand;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
    }

    /**
     * Builds the sl2secondfactor body with the Base64 signature and TAN for session sid.
     */
    public static String generateSl2sl2secondfactor(String apiKey, Context context, String appToken, String aesKey, String sid, String sigB64, String tan) {

        // ********************************
        // Generating the commands block
        // ********************************

        byte[] iv = CryptoUtil.getRandomIV();

        // application data type 23
        String encAuthData;

        try {
            encAuthData = generateType23Command(context, apiKey, aesKey, iv, sigB64, tan);
            String encDataCommand = OuterMessage.generateEncDataCommand(apiKey, context, encAuthData, iv);
            String outerCommand =
                    "AppToken=" + URLEncoder.encode(appToken, "utf-8") +
                            "&Command=" + encDataCommand +
                            "&CommandType=sl2secondfactor" +
                            "&sid=" + sid
            ;

            return outerCommand;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
    }

    /**
     * Builds the signatorinfo body from an empty type 8 command; unlike the SL2 step bodies it
     * carries no sid.
     */
    public static String generateSl2SignerInfo(String apiKey, Context context, String appToken, String aesKey) {
        String outerCommand;
        // ********************************
        // Generating the commands block
        // ********************************

        byte[] iv = CryptoUtil.getRandomIV();

        // application data type 8
        String encAuthData;

        try {
            encAuthData = generateEmptyCommand(context, apiKey, aesKey, iv, 8);
            String encDataCommand = OuterMessage.generateEncDataCommand(apiKey, context, encAuthData, iv);
            outerCommand =
                    "AppToken=" + URLEncoder.encode(appToken, "utf-8") +
                            "&Command=" + encDataCommand +
                            "&CommandType=signatorinfo"
            ;

            return outerCommand;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }

        // Reached only after an exception has been logged.
        return null;

    }


    /**
     * Encrypts a type 20 inner command with tags sl2command, an optional slIPCReturnUrl,
     * PackageName and PackagePubKey.
     */
    private static String generateType20Command(Context context, String apiKey, String aesKey, byte[] iv, String sl2command, String slIPCReturnUrl, String packageName, String packagePubKey) {
        String command;

        try {
            byte[] keyBytes = Base64.decode(aesKey);

            int commandNumber = 1;

            String typeCode = "20";
            CommandGenerator gen = new CommandGenerator(context, apiKey, CommandGenerator.CommandType.CMD_DATA, String.valueOf(commandNumber), typeCode);
            gen.addTag("sl2command", sl2command);
            // The return URL tag is left out entirely when none was parsed from the intent.
            if (slIPCReturnUrl != null) {
                gen.addTag("slIPCReturnUrl", slIPCReturnUrl);
            }
            gen.addTag("PackageName", packageName);
            gen.addTag("PackagePubKey", packagePubKey);
            // The key bytes come from Base64-decoding the stored key string; a malformed key fails
            // here and surfaces as the RuntimeException below.
            command = gen.generateAndEncrypt(keyBytes, iv);

            return command;
        } catch (Exception e) {
            // Wrapping in an unchecked exception lets the caller's catch block turn it into a null
            // body.
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts a type 21 inner command carrying the phone number and password tags, always
     * numbered 1.
     */
    private static String generateType21Command(Context context, String apiKey, String aesKey, byte[] iv, String mobilephonenumber, String signaturepassword) {
        String command;

        try {
            byte[] keyBytes = Base64.decode(aesKey);

            int commandNumber = 1;

            String typeCode = "21";
            CommandGenerator gen = new CommandGenerator(context, apiKey, CommandGenerator.CommandType.CMD_DATA, String.valueOf(commandNumber), typeCode);
            gen.addTag("mobilephonenumber", mobilephonenumber);
            gen.addTag("signaturepassword", signaturepassword);
            command = gen.generateAndEncrypt(keyBytes, iv);

            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts a type 23 inner command carrying AuthenticationSignature and Tan, numbered 1.
     */
    private static String generateType23Command(Context context, String apiKey, String aesKey, byte[] iv, String sigB64, String tan) {
        String command;

        try {
            byte[] keyBytes = Base64.decode(aesKey);
            int commandNumber = 1;

            String typeCode = "23";
            CommandGenerator gen = new CommandGenerator(context, apiKey, CommandGenerator.CommandType.CMD_DATA, String.valueOf(commandNumber), typeCode);
            gen.addTag("AuthenticationSignature", sigB64);
            gen.addTag("Tan", tan);
            command = gen.generateAndEncrypt(keyBytes, iv);

            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts an inner command with no tags, for requests whose type code alone says what is
     * wanted (22 and 8 in this class).
     */
    private static String generateEmptyCommand(Context context, String apiKey, String aesKey, byte[] iv, int typeCode) {
        String command;

        try {
            byte[] keyBytes = Base64.decode(aesKey);
            int commandNumber = 1;
            // The type code is passed as its decimal string, so 22 becomes "22", the same form the
            // tagged generators use.
            CommandGenerator gen = new CommandGenerator(context, apiKey, CommandGenerator.CommandType.CMD_DATA, String.valueOf(commandNumber), String.valueOf(typeCode));
            command = gen.generateAndEncrypt(keyBytes, iv);
            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
