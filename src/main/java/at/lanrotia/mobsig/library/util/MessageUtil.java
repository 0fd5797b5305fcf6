/*
 * Builds the form-encoded request bodies for a client-server protocol, one public method per
 * request type, each returning a string of the form "AppToken=...&Command=..." with some adding a
 * CommandType or sid field. The encrypted requests all follow one path: draw a fresh IV from
 * CryptoUtil, build the inner XML with CommandGenerator under a numeric type code, hand the
 * Base64-decoded key and the IV to generateAndEncrypt, then pass the result and the same IV to
 * OuterMessage.generateEncDataCommand. The registration start and key-exchange requests build
 * their outer Command XML here instead. A preference flag is shared by the methods that attach a
 * message-signing CSR, so that CSR is added to one command only.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.dataClasses.DHData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stateless holder of static builders; nothing is cached between calls, so every request gets its
 * own serializer, writer and IV.
 */
public class MessageUtil {

    public static final String NO_NAMESPACE = "";
    /**
     * Written into the Version element of the outer Command documents that getRegStartPostData and
     * generateStep2Data build themselves.
     */
    public static final String COMMAND_VERSION = "0";
    /**
     * Sent as the version attribute of the app element in the system-info document.
     */
    public static final String PROTOCOL_VERSION = "1";
    /**
     * Charset name for every URLEncoder.encode call here; an unknown name would raise
     * UnsupportedEncodingException, which the surrounding catch blocks turn into a null result or
     * a RuntimeException.
     */
    public static final String UTF_8 = "utf-8";

    /**
     * Element names of the outer Command envelope built locally; the inner commands get their
     * layout from CommandGenerator instead.
     */
    private static final String TAG_COMMAND = "Command";
    private static final String TAG_VERSION = "Version";
    private static final String TAG_TYPE = "Type";
    private static final String TAG_DEVICE_FRIENDLY_NAME = "FriendlyName";
    private static final String TAG_HOST_APP_ID = "HostAppId";
    private static final String TAG_ENC_DATA = "EncData";
    private static final String TAG_IV = "IV";

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageUtil.class);

    /**
     * Produces the plaintext that getPostDataX encrypts: an app element carrying the protocol
     * version attribute and AppVersion, OS and OSVersion children, plus PushId when one is given.
     * OSVersion is the numeric SDK level as a decimal string, e.g. 28 becomes "28". The bytes come
     * from String.getBytes() with no charset argument, so they use the platform default charset.
     */
    private static byte[] getSystemInfoXML(String pushId) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // Writes the XML declaration with encoding UTF-8 and standalone set to yes, ahead of
            // the root element.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(NO_NAMESPACE, "app");
            serializer.attribute(NO_NAMESPACE, "version", PROTOCOL_VERSION);
            addTag(serializer, "AppVersion", MobSigLibraryInfo.getVersionName());
            addTag(serializer, "OS", SystemInfo.getOsType());
            addTag(serializer, "OSVersion", String.valueOf(Build.VERSION.SDK_INT));
            // Only null omits the element; an empty pushId still produces an empty PushId element
            // here, unlike generateTypeXCommand, which skips empty values too.
            if (pushId != null) addTag(serializer, "PushId", pushId);
            serializer.endTag(NO_NAMESPACE, "app");
            serializer.endDocument();
        } catch (Exception e) {
            // Any serializer failure becomes unchecked; getPostDataX calls this outside its try
            // block, so the exception reaches that method's caller rather than turning into null.
            throw new RuntimeException(e);
        }
        return writer.toString().getBytes();
    }

    /**
     * Builds the type 0 registration-start request, which is the only one sent as a single
     * lowercase "command" field holding the whole plaintext XML, with no AppToken and no
     * encryption. Failures are rethrown as RuntimeException instead of returning null.
     */
    public static String getRegStartPostData(Context context, String deviceFriendlyName, String hostAppId) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(NO_NAMESPACE, TAG_COMMAND);
            addTag(serializer, TAG_VERSION, COMMAND_VERSION);
            addTag(serializer, TAG_TYPE, "0");
            addTag(serializer, TAG_DEVICE_FRIENDLY_NAME, deviceFriendlyName);
            addTag(serializer, TAG_HOST_APP_ID, hostAppId);
            // DeviceData writes into the same serializer, so the call must come before the closing
            // Command tag for its elements to land inside the envelope.
            DeviceData.addDeviceDataTag(context, serializer);
            serializer.endTag(NO_NAMESPACE, TAG_COMMAND);
            serializer.endDocument();
            // The whole document is URL-encoded as one value, so e.g. "<Command>" is sent as
            // "%3CCommand%3E" and the XML cannot break the form syntax.
            String encodedCommand = URLEncoder.encode(writer.toString(), UTF_8);
            return "command=" + encodedCommand;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the type 1 key-exchange request. The system-info XML is encrypted with the shared key
     * taken from dhData and the fresh IV, then Base64-encoded into EncInitDataA next to the public
     * key and the IV. Serializer errors are logged and give null, but failures in the four steps
     * before the try block propagate to the caller.
     */
    public static String getPostDataX(Context context, String appToken, DHData dhData, String pushId) {
        byte[] iv = CryptoUtil.getRandomIV();
        byte[] plainSystemInfo = getSystemInfoXML(pushId);
        // The same iv is written into the IV element below; the receiver needs exactly this IV
        // together with the shared key to read EncInitDataA.
        byte[] encryptedSystemInfo = AESUtil.encryptAES(plainSystemInfo, dhData.getSharedKey().getKey(), iv);
        String encInitXml = Base64.toBase64String(encryptedSystemInfo);
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag(NO_NAMESPACE, "Command");
            addTag(serializer, "Version", "0");
            addTag(serializer, "Type", "1");
            // Values are URL-encoded inside the element, so Base64 characters such as '+', '/' and
            // '=' travel as %2B, %2F and %3D, e.g. "ab+/=" becomes "ab%2B%2F%3D".
            addUrlEncodedTag(serializer, "PubKeyB", dhData.getPublicKey());
            addUrlEncodedTag(serializer, "EncInitDataA", encInitXml);
            addUrlEncodedTag(serializer, "IV", Base64.toBase64String(iv));
            DeviceData.addDeviceDataTag(context, serializer);
            serializer.endTag(NO_NAMESPACE, "Command");
            serializer.endDocument();
            String command = writer.toString();
            // The app token is URL-encoded; the Command part is the serializer output as built.
            return "AppToken=" + URLEncoder.encode(appToken, "utf-8") + "&Command=" + command;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Builds the type 2 request with its outer envelope assembled here instead of through
     * OuterMessage: Version, Type 2, the encrypted inner command in EncData and the IV. The inner
     * command asks for UseAuthCode handling and the second-factor CSR and has no QR code.
     */
    public static String generateStep2Data(String token, Context context, String appToken, String key, String pushId) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            // The iv generated above encrypts the inner command and is also written into the IV
            // element, so both must come from this one call.
            String encAuthData = generateTypeXCommand(token, context, key, iv, 2, true, null, pushId, true);
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag(NO_NAMESPACE, TAG_COMMAND);
            addTag(serializer, TAG_VERSION, COMMAND_VERSION);
            addTag(serializer, TAG_TYPE, "2");
            addUrlEncodedTag(serializer, TAG_ENC_DATA, encAuthData);
            // The IV is Base64-encoded and then URL-encoded, the same two-step treatment EncData
            // gets.
            addUrlEncodedTag(serializer, TAG_IV, Base64.toBase64String(iv));
            DeviceData.addDeviceDataTag(context, serializer);
            serializer.endTag(NO_NAMESPACE, TAG_COMMAND);
            serializer.endDocument();
            String command = writer.toString();
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + command;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Chooses the inner command type by QR presence, e.g. null or "" gives type 2 and "ABC" gives
     * type 9, and wraps the result through OuterMessage. With "" the value is still forwarded, and
     * generateTypeXCommand tests only for null, so an empty QrCode element is written; with null
     * no QrCode element is added.
     */
    public static String generateStep2Data2(String token, Context context,
                                            String appToken, String key, String qrCodeData, String pushId) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData;
            if (qrCodeData == null || qrCodeData.isEmpty()) {
                // no QR code: type 2
                encAuthData = generateTypeXCommand(token, context, key, iv, 2, true, qrCodeData, pushId, true);
            }
            else {
                // QR code present: type 9
                encAuthData = generateTypeXCommand(token, context, key, iv, 9, true, qrCodeData, pushId, true);
            }
            // OuterMessage receives the same token and iv that produced encAuthData, keeping inner
            // and outer layers consistent.
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Type 16 request without UseAuthCode, QR code or push id, but with sendAdditionalKey set, so
     * a stored second-factor CSR is still attached.
     */
    public static String generateRegStatus(String token, Context context, String appToken, String key) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData;
            encAuthData = generateTypeXCommand(token, context, key, iv,
                    16, false, null, null, true);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Sends type 15 when preregistration is true and type 14 otherwise; both ask for UseAuthCode
     * and the second-factor CSR, and a null qrCodeData leaves out the QrCode element.
     */
    public static String generateStep15Data(String tokn, Context context,
                                            String appToken, String key, String qrCodeData,
                                            boolean preregistration, String pushId) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData;
            if (preregistration) {
                // Preregistration
                encAuthData = generateTypeXCommand(tokn, context, key, iv,
                        15, true, qrCodeData, pushId, true);
            }
            else {
                encAuthData = generateTypeXCommand(tokn, context, key, iv,
                            14, true, qrCodeData, pushId, true);
            }

            String encDataCommand = OuterMessage.generateEncDataCommand(tokn, context, encAuthData, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand;

        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Type 5 configuration request carrying UseAuthCode with the chosen method. The int is boxed
     * to a non-null Integer, so unlike generateQuerySigningMethod the tag is present in every
     * call, e.g. 2 gives UseAuthCode "2".
     */
    public static String generateChangeSigningMethod(String token, Context context, String appToken, String key, int signingMethod) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generateType5Command(context, token, key, iv, signingMethod);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + appToken + "&Command=" + encDataCommand + "&CommandType=conf";
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Passes null as the signing method, so the type 5 command has no UseAuthCode element; the
     * missing tag is the only difference from a change request.
     */
    public static String generateQuerySigningMethod(String token, Context context, String appToken, String key) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generateType5Command(context, token, key, iv, null);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + appToken + "&Command=" + encDataCommand + "&CommandType=conf";
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Type 5 command with PushId; the body has no CommandType field, whereas
     * generateSetPushIdMessage builds the same inner command but appends CommandType=conf.
     */
    public static String generateUpdatePush(String token, Context context, String appToken, String key, String pushId) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generateType5CommandPush(context, token, key, iv, pushId);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + appToken + "&Command=" + encDataCommand;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Builds the type 17 command inline rather than through a private helper: an optional
     * VerifyKeyCSR, then a MessageKeys element holding SigningKey and EncryptionKey. The outer
     * body names CommandType setMessageKeys.
     */
    public static String generateSetMessageKeys(String token, Context context, String appToken, String key, String signingKey, String encryptionKey) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            // Decoding the key first means a malformed Base64 key fails before the preference flag
            // below can change; the catch then yields null.
            byte[] keyBytes = Base64.decode(key);

            CommandGenerator gen = new CommandGenerator(context, token, CommandGenerator.CommandType.CMD_DATA, "1", "17");
            // The CSR is attached only while a signing key exists and the sent flag is still
            // false; the flag is set as soon as the tag is added, so the next command built here
            // or in generateTypeXCommand omits it.
            if (PreferenceData.hasMessageSigningKey(context) && !PreferenceData.hasMessageSigningKeySendToServer(context)) {
                String csrAsPEM = KeystoreUtil.getCsrAsPem("MessageSigningKey");
                // When no CSR can be produced the flag stays false, so a later command tries
                // again.
                if (csrAsPEM != null) {
                    gen.addTag("VerifyKeyCSR", csrAsPEM);
                    PreferenceData.setHasMessageSigningKeySendToServer(context, true);
                }
            }
            // Start and end calls must pair with the same name, and the two key elements must be
            // added between them to end up as children of MessageKeys.
            gen.startTag("MessageKeys");
            gen.addTag("SigningKey", signingKey);
            gen.addTag("EncryptionKey", encryptionKey);
            gen.endTag("MessageKeys");
            String auth = gen.generateAndEncrypt(keyBytes, iv);
            LOGGER.debug("enc auth data:" + auth);

            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, auth, iv);
            return "AppToken=" + appToken + "&Command=" + encDataCommand + "&CommandType=setMessageKeys";
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Type 3 request with neither UseAuthCode nor the second-factor CSR; only the optional push id
     * and the once-only VerifyKeyCSR can appear.
     */
    public static String generateGetTanData(String token, Context context, String appToken, String key, String pushId) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generateTypeXCommand(token, context, key, iv, 3, false, null, pushId, false);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + appToken + "&Command=" + encDataCommand;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Type 4 command carrying the TAN and the scanned QR text as AuthCode, sent with CommandType
     * qr.
     */
    public static String generateQrData(String token, Context context, String appToken, String key, String tan, String qr) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generateType4Command(context, token, key, iv, tan, qr);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand + "&CommandType=qr";
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Type 7 request, without UseAuthCode but with the second-factor CSR when one is stored, sent
     * with CommandType ac.
     */
    public static String generateActivationCodeMessage(String token, Context context, String appToken, String key, String pushId) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generateTypeXCommand(token, context, key, iv, 7, false, null, pushId, true);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + appToken + "&Command=" + encDataCommand + "&CommandType=ac";
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Type 10 command carrying the signature and TAN, sent with CommandType finger.
     */
    public static String generateSignatureMessage(String token, Context context, String appToken, String key, String tan, String signature) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generateType10Command(context, token, key, iv, tan, signature);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand + "&CommandType=finger";
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Type 12 request whose inner command has no extra elements, sent with CommandType appinfo.
     */
    public static String generateListTokenMessage(String token, Context context, String appToken, String key) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generateListTokenCommand(context, token, key, iv, appToken);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand + "&CommandType=appinfo";
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Type 11 command naming the same appToken both as the AppToken field and inside
     * AppTokenToRemove, sent with CommandType unlinkapp.
     */
    public static String generateDeleteTokenMessage(String token, Context context, String appToken, String key) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generateDeleteTokenCommand(context, token, key, iv, appToken);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand + "&CommandType=unlinkapp";
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Type 5 command with PushId, sent with CommandType conf.
     */
    public static String generateSetPushIdMessage(String token, Context context, String appToken, String key, String pushId) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generateSetPushIdCommand(context, token, key, iv, pushId);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + appToken + "&Command=" + encDataCommand + "&CommandType=conf";
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Type 5 command with PushIdActive set from the flag, sent with CommandType conf.
     */
    public static String generateEnablePushIdMessage(String token, Context context, String appToken, String key, boolean push) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generateEnablePushIdCommand(context, token, key, iv, push);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + appToken + "&Command=" + encDataCommand + "&CommandType=conf";
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Chooses type 53 when no QR code is given and type 50 otherwise, e.g. null gives "53" and
     * "XYZ" gives "50"; generateTypeY adds the QrCode element only in the second case.
     */
    public static String generateGetEidInfoCommand(String token, Context context,
                                                   String appToken, String key, String qrCodeData) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData;
            if (qrCodeData == null || qrCodeData.isEmpty()) {
                encAuthData = generateTypeY(context, token, key, iv, "53", qrCodeData);
            } else {
                encAuthData = generateTypeY(context, token, key, iv, "50", qrCodeData);
            }
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }


    /**
     * Delegates to generateType51, which sends type 52 without a TechID for preregistration and
     * type 51 with TechID otherwise.
     */
    public static String generateGetEidTanCommand(String token, Context context,
                                                  String appToken, String key, String techID, boolean preReg) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generateType51(context, token, key, iv, techID, preReg);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Answer to a type 13 generic command of subtype 7; sid is appended after the encoded command
     * so the server can tie the answer to its session.
     */
    public static String generatEidUpdateResponse(String token, Context context, String appToken, String key,
                                                  String sid, boolean yes, List<Boolean> checkBoxes) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generatEidUpdateMessage(context, token, key, iv, yes, checkBoxes);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand + "&CommandType=genericcommand&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Type 13 generic command of subtype 14, carrying the delivery choice, the optional document
     * details and tagX, with sid appended.
     */
    public static String generatEidFullMigration(String token, Context context, String appToken, String key,
                                                 String sid, boolean electronicDelivery, String documentNumber, boolean tagX) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generatEidFullMigrationMessage(context, token, key, iv, electronicDelivery, documentNumber, tagX);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuthData, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand + "&CommandType=genericcommand&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * Builds subtype 14 inside GenericCommand; upgrade and tagX are written as "yes" or "no", and
     * the document elements appear only for a non-empty documentNumber.
     */
    private static String generatEidFullMigrationMessage(Context context, String token,
                                                  String key, byte[] iv, boolean electronicDelivery, String documentNumber,
                                                         boolean tagX) {
        try {

            CommandGenerator gen = new CommandGenerator(context, token, CommandGenerator.CommandType.CMD_DATA, "1", "13");
            gen.startTag("GenericCommand");
            gen.addTag("GenericCommandType", "14");
            if (electronicDelivery) {
                gen.addTag("upgrade", "yes");
            } else {
                gen.addTag("upgrade", "no");
            }
            // doctype becomes "pers" only when IdChecks.IsReis is false and IsPers is true; every
            // other number, including one matching neither check, is sent as "reis".
            if (documentNumber != null && documentNumber.length() > 0) {
                String type = "reis";
                if (IdChecks.IsReis(documentNumber)) {
                    type = "reis";
                }
                else if (IdChecks.IsPers(documentNumber)) {
                    type = "pers";
                }
                gen.addTag("doctype", type);
                gen.addTag("docnumber", documentNumber);
            }
            if (tagX) {
                gen.addTag("tagX", "yes");
            } else {
                gen.addTag("tagX", "no");
            }
            gen.endTag("GenericCommand");
            // The key is decoded only after the XML is complete, so a bad key fails at this point
            // and the exception is wrapped below.
            byte[] keyBytes = Base64.decode(key);
            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Type 13 generic command of subtype 12 carrying only tagX as "yes" or "no", with sid
     * appended.
     */
    public static String generatEidUpdateResponseNew(String userToken, Context context,
                                                     String appToken, String key,
                                                     String sid, boolean tagX) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String encAuthData = generatEidUpdateMessageNew(context, userToken, key, iv, tagX);
            String encDataCommand = OuterMessage.generateEncDataCommand(userToken, context, encAuthData, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand + "&CommandType=genericcommand&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * The type string is passed through unchanged as the command type; QrCode is added only for a
     * non-null, non-empty qrCodeData.
     */
    private static String generateTypeY(Context context, String tokn,
                                        String key, byte[] iv, String type, String qrCodeData) {
        try {
            CommandGenerator gen;
            if (qrCodeData != null && !qrCodeData.isEmpty()) {
                gen = new CommandGenerator(context, tokn, CommandGenerator.CommandType.CMD_DATA, "1", type);
                gen.addTag("QrCode", qrCodeData);
            } else {
                gen = new CommandGenerator(context, tokn, CommandGenerator.CommandType.CMD_DATA, "1", type);
            }
            byte[] keyBytes = Base64.decode(key);
            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * preReg true gives type 52 with no further elements; false gives type 51 with TechID.
     */
    private static String generateType51(Context context, String tokn,
                                         String key, byte[] iv, String techID, boolean preReg) {
        try {
            CommandGenerator gen;
            if (preReg) {
                gen = new CommandGenerator(context, tokn, CommandGenerator.CommandType.CMD_DATA, "1", "52");
            } else {
                gen = new CommandGenerator(context, tokn, CommandGenerator.CommandType.CMD_DATA, "1", "51");
                gen.addTag("TechID", techID);
            }

            byte[] keyBytes = Base64.decode(key);
            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String generatEidUpdateMessageNew(Context context, String token,
                                                     String key, byte[] iv, boolean tagX) {
        try {
            CommandGenerator gen = new CommandGenerator(context, token,
                    CommandGenerator.CommandType.CMD_DATA, "1", "13");
            gen.startTag("GenericCommand");
            gen.addTag("GenericCommandType", "12");
            if (tagX) {
                gen.addTag("tagX", "yes");
            } else {
                gen.addTag("tagX", "no");

            }

            gen.endTag("GenericCommand");
            byte[] keyBytes = Base64.decode(key);
            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Subtype 7 answer: Answer is "1" for yes and "0" for no, followed by one Checkbox element per
     * checked box, carrying that box's zero-based position.
     */
    private static String generatEidUpdateMessage(Context context, String token,
                                                  String key, byte[] iv, boolean yes, List<Boolean> checkBoxes) {
        try {
            CommandGenerator gen = new CommandGenerator(context, token,
                    CommandGenerator.CommandType.CMD_DATA, "1", "13");
            gen.startTag("GenericCommand");
            gen.addTag("GenericCommandType", "7");
            if (yes) {
                gen.addTag("Answer", "1");
            } else {
                gen.addTag("Answer", "0");
            }
            // Example: [true, false, true] writes Checkbox "0" and Checkbox "2"; a null list
            // writes none, and a null element fails on unboxing and ends as a RuntimeException.
            if (checkBoxes != null) {
                int i = 0;
                for (Boolean value : checkBoxes) {
                    if (value) {
                        gen.addTag("Checkbox", String.valueOf(i));
                    }
                    i++;
                }
            }
            gen.endTag("GenericCommand");
            byte[] keyBytes = Base64.decode(key);
            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Subtype 15 status query with BindingCert as a decimal string and no sid. Unlike the wrappers
     * above, the building step and the wrapping step each have their own catch, and each logs and
     * returns null.
     */
    public static String generatPwdGetStatus(String userToken, Context context,
                                             String appToken, String key, int bindingCert) {

        byte[] iv = CryptoUtil.getRandomIV();
        String encDataCommand;
        try {
            CommandGenerator gen = new CommandGenerator(context, userToken,
                    CommandGenerator.CommandType.CMD_DATA, "1", "13");
            gen.startTag("GenericCommand");
            gen.addTag("GenericCommandType", "15");
            gen.addTag("BindingCert", String.valueOf(bindingCert));
            gen.endTag("GenericCommand");
            byte[] keyBytes = Base64.decode(key);
            encDataCommand = gen.generateAndEncrypt(keyBytes, iv);
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        try {
            // The inner result is replaced by the outer command built with the same iv.
            encDataCommand = OuterMessage.generateEncDataCommand(userToken, context, encDataCommand, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand
                    + "&CommandType=genericcommand";
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
    }

    /**
     * Subtype 21 carrying ElectronicDelivery as "true" or "false", a different spelling from the
     * "yes"/"no" values of the migration and tagX messages.
     */
    public static String generatwdResetSendPostTanResponse(String userToken,
                                                           Context context, String appToken, String key,
                                                           String sid, boolean electronicDelivery) {

        byte[] iv = CryptoUtil.getRandomIV();
        String encDataCommand;
        try {
            CommandGenerator gen = new CommandGenerator(context, userToken,
                    CommandGenerator.CommandType.CMD_DATA, "1", "13");
            gen.startTag("GenericCommand");
            gen.addTag("GenericCommandType", "21");

            if (electronicDelivery) {
                gen.addTag("ElectronicDelivery", "true");
            } else {
                gen.addTag("ElectronicDelivery", "false");
            }
            gen.endTag("GenericCommand");
            byte[] keyBytes = Base64.decode(key);
            encDataCommand = gen.generateAndEncrypt(keyBytes, iv);
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        try {
            encDataCommand = OuterMessage.generateEncDataCommand(userToken, context, encDataCommand, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand
                    + "&CommandType=genericcommand&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
    }

    /**
     * Subtype 19 with no elements besides the subtype, sent with sid.
     */
    public static String generatPwdResetPostFinishSig(String userToken, Context context,
                                                      String appToken, String key, String sid) {
        byte[] iv = CryptoUtil.getRandomIV();
        String encDataCommand;
        try {
            CommandGenerator gen = new CommandGenerator(context, userToken,
                    CommandGenerator.CommandType.CMD_DATA, "1", "13");
            gen.startTag("GenericCommand");
            gen.addTag("GenericCommandType", "19");
            gen.endTag("GenericCommand");
            byte[] keyBytes = Base64.decode(key);
            encDataCommand = gen.generateAndEncrypt(keyBytes, iv);
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        try {
            encDataCommand = OuterMessage.generateEncDataCommand(userToken, context, encDataCommand, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand
                    + "&CommandType=genericcommand&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
    }

    /**
     * Subtype 17 with no elements besides the subtype, sent with sid.
     */
    public static String generatPwdResetStart(String userToken,
                                              Context context, String appToken, String key,
                                              String sid) {
        byte[] iv = CryptoUtil.getRandomIV();
        String encDataCommand;
        try {
            CommandGenerator gen = new CommandGenerator(context, userToken,
                    CommandGenerator.CommandType.CMD_DATA, "1", "13");
            gen.startTag("GenericCommand");
            gen.addTag("GenericCommandType", "17");
            gen.endTag("GenericCommand");
            byte[] keyBytes = Base64.decode(key);
            encDataCommand = gen.generateAndEncrypt(keyBytes, iv);
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        try {
            encDataCommand = OuterMessage.generateEncDataCommand(userToken, context, encDataCommand, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand
                    + "&CommandType=genericcommand&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
    }

    /**
     * Subtype 25 carrying the SMS one-time password in otp and then the certificate password in
     * pwd, sent with sid.
     */
    public static String generatPwdResetChangePwd(String userToken,
                                                  Context context, String appToken, String key,
                                                  String sid, String certPassword, String smsPassword) {
        byte[] iv = CryptoUtil.getRandomIV();
        String encDataCommand;
        try {
            CommandGenerator gen = new CommandGenerator(context, userToken,
                    CommandGenerator.CommandType.CMD_DATA, "1", "13");
            gen.startTag("GenericCommand");
            gen.addTag("GenericCommandType", "25");
            gen.addTag("otp", smsPassword);
            gen.addTag("pwd", certPassword);
            gen.endTag("GenericCommand");
            byte[] keyBytes = Base64.decode(key);
            encDataCommand = gen.generateAndEncrypt(keyBytes, iv);
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        try {
            encDataCommand = OuterMessage.generateEncDataCommand(userToken, context, encDataCommand, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand
                    + "&CommandType=genericcommand&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
    }

    /**
     * Subtype 27 with no elements besides the subtype, sent with sid.
     */
    public static String generatPwdResetFinished(String userToken, Context context,
                                                 String appToken, String key, String sid) {
        byte[] iv = CryptoUtil.getRandomIV();
        String encDataCommand;
        try {
            CommandGenerator gen = new CommandGenerator(context, userToken,
                    CommandGenerator.CommandType.CMD_DATA, "1", "13");
            gen.startTag("GenericCommand");
            gen.addTag("GenericCommandType", "27");
            gen.endTag("GenericCommand");
            byte[] keyBytes = Base64.decode(key);
            encDataCommand = gen.generateAndEncrypt(keyBytes, iv);
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        try {
            encDataCommand = OuterMessage.generateEncDataCommand(userToken, context, encDataCommand, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand
                    + "&CommandType=genericcommand&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
    }

    /**
     * Subtype 23 carrying only the SMS one-time password, sent with sid.
     */
    public static String generatPwdResetEnterOtp(String userToken, Context context,
                                                 String appToken, String key,
                                                 String sid, String smsPassword) {
        byte[] iv = CryptoUtil.getRandomIV();
        String encDataCommand;
        try {
            CommandGenerator gen = new CommandGenerator(context, userToken,
                    CommandGenerator.CommandType.CMD_DATA, "1", "13");
            gen.startTag("GenericCommand");
            gen.addTag("GenericCommandType", "23");
            gen.addTag("otp", smsPassword);
            gen.endTag("GenericCommand");
            byte[] keyBytes = Base64.decode(key);
            encDataCommand = gen.generateAndEncrypt(keyBytes, iv);
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        try {
            encDataCommand = OuterMessage.generateEncDataCommand(userToken, context, encDataCommand, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand
                    + "&CommandType=genericcommand&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
    }

    /**
     * Shared builder for the numbered command types. Element order is fixed: VerifyKeyCSR,
     * UseAuthCode, QrCode, PushId, SecondFactorCSR, each present only when its condition holds.
     * Any failure is wrapped in a RuntimeException, which the public wrappers catch and turn into
     * null.
     */
    private static String generateTypeXCommand(String token, Context context, String key, byte[] iv, int type,
                                               boolean enableQR, String qrCodeData,
                                               String pushId, Boolean sendAdditionalKey) {
        try {
            // Decoded before anything else, so a malformed key fails before the signing-key flag
            // can be set.
            byte[] keyBytes = Base64.decode(key);
            CommandGenerator gen = new CommandGenerator(context, token, CommandGenerator.CommandType.CMD_DATA, "1", String.valueOf(type));
            // Same once-only rule as in generateSetMessageKeys: attach the CSR while the flag is
            // false, then set the flag.
            if (PreferenceData.hasMessageSigningKey(context) && !PreferenceData.hasMessageSigningKeySendToServer(context)) {
                String csrAsPEM = KeystoreUtil.getCsrAsPem("MessageSigningKey");
                if (csrAsPEM != null) {
                    gen.addTag("VerifyKeyCSR", csrAsPEM);
                    PreferenceData.setHasMessageSigningKeySendToServer(context, true);
                }
            }

            // UseAuthCode values: none when enableQR is false; "1" when sl20possible is false;
            // with sl20possible true, "2" if a second-factor key exists and "1" if not.
            if (enableQR) {
                if (SystemInfo.sl20possible(context)) {
                    if (KeystoreUtil.hasSecondFactorKey()) {
                        LOGGER.info("Set UseAuthCode=2");
                        gen.addTag("UseAuthCode", "2");
                    } else {
                        LOGGER.info("Set UseAuthCode=1");
                        gen.addTag("UseAuthCode", "1");
                    }
                } else {
                    LOGGER.info("Set UseAuthCode=1");
                    gen.addTag("UseAuthCode", "1");
                }
            }

            // Only null is skipped here, so an empty string yields an empty QrCode element.
            if (qrCodeData != null) {
                gen.addTag("QrCode", qrCodeData);
            }

            // PushId is skipped for both null and empty values.
            if (pushId != null && !pushId.isEmpty()) {
                gen.addTag("PushId", pushId);
            }

            // attach the second factor CSR if requested
            if (sendAdditionalKey != null && sendAdditionalKey) {
                LOGGER.debug("sendSecondFactorKey");
                // A null sendAdditionalKey counts as false in the check above; when set, the CSR
                // comes from preferences and a missing one means no element.
                String csr = PreferenceData.getSecondFactorSigningKeyCSR(context);
                LOGGER.debug("CSR = " + csr);
                if (csr != null) {
                    gen.addTag("SecondFactorCSR", csr);
                }
            }

            // The generator receives the decoded key and the iv chosen by the caller, which must
            // also be used for the outer wrapping.
            String command = gen.generateAndEncrypt(keyBytes, iv);
            LOGGER.debug("enc auth data:" + command);
            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Type 5 builder; a null signingMethod means a query without UseAuthCode, any other value is
     * written as its decimal string.
     */
    private static String generateType5Command(Context context, String token, String key, byte[] iv, Integer signingMethod) {
        try {
            byte[] keyBytes = Base64.decode(key);
            CommandGenerator gen = new CommandGenerator(context, token, CommandGenerator.CommandType.CMD_DATA, "1", "5");
            if (signingMethod != null) {
                gen.addTag("UseAuthCode", String.valueOf(signingMethod));
            }

            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Type 5 with an unconditional PushId element.
     */
    private static String generateType5CommandPush(Context context, String token, String key, byte[] iv, String pushId) {
        try {
            byte[] keyBytes = Base64.decode(key);
            CommandGenerator gen = new CommandGenerator(context, token, CommandGenerator.CommandType.CMD_DATA, "1", "5");
            gen.addTag("PushId", pushId);
            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Type 4 with Tan first and then AuthCode taken from the qr argument.
     */
    private static String generateType4Command(Context context, String token, String key, byte[] iv, String tan, String qr) {
        try {
            byte[] keyBytes = Base64.decode(key);
            CommandGenerator gen = new CommandGenerator(context, token, CommandGenerator.CommandType.CMD_DATA, "1", "4");
            gen.addTag("Tan", tan);
            gen.addTag("AuthCode", qr);
            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Type 10 with AuthenticationSignature first and then Tan.
     */
    private static String generateType10Command(Context context, String token, String key, byte[] iv, String tan, String signature) {
        try {
            byte[] keyBytes = Base64.decode(key);
            CommandGenerator gen = new CommandGenerator(context, token, CommandGenerator.CommandType.CMD_DATA, "1", "10");
            gen.addTag("AuthenticationSignature", signature);
            gen.addTag("Tan", tan);
            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Type 12 with no elements beyond what CommandGenerator adds itself.
     */
    private static String generateListTokenCommand(Context context, String token, String key, byte[] iv, String appToken) {
        try {
            byte[] keyBytes = Base64.decode(key);
            CommandGenerator gen = new CommandGenerator(context, token, CommandGenerator.CommandType.CMD_DATA, "1", "12");
            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Type 11 naming the app token to remove.
     */
    private static String generateDeleteTokenCommand(Context context, String token, String key, byte[] iv, String appToken) {
        try {
            byte[] keyBytes = Base64.decode(key);
            CommandGenerator gen = new CommandGenerator(context, token, CommandGenerator.CommandType.CMD_DATA, "1", "11");
            gen.addTag("AppTokenToRemove", appToken);

            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Type 5 with an unconditional PushId element, used by the CommandType=conf push-id request.
     */
    private static String generateSetPushIdCommand(Context context, String token, String key, byte[] iv, String pushId) {
        try {
            byte[] keyBytes = Base64.decode(key);
            CommandGenerator gen = new CommandGenerator(context, token, CommandGenerator.CommandType.CMD_DATA, "1", "5");
            gen.addTag("PushId", pushId);
            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Type 5 with PushIdActive: true gives "1", false gives "0".
     */
    private static String generateEnablePushIdCommand(Context context, String token, String key, byte[] iv, boolean push) {
        try {
            byte[] keyBytes = Base64.decode(key);
            CommandGenerator gen = new CommandGenerator(context, token, CommandGenerator.CommandType.CMD_DATA, "1", "5");
            String value = "0";
            if (push) {
                value = "1";
            }
            gen.addTag("PushIdActive", value);
            String command = gen.generateAndEncrypt(keyBytes, iv);
            return command;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Type 54 request with no extra elements, sent with CommandType acceptContract; unlike most
     * wrappers here, failures are rethrown as RuntimeException instead of returning null.
     */
    public static String generateAcceptContractResponse(String token, Context context, String appToken, String key) {
        byte[] iv = CryptoUtil.getRandomIV();
        try {
            CommandGenerator gen = new CommandGenerator(context, token, CommandGenerator.CommandType.CMD_DATA, "1", "54");
            byte[] keyBytes = Base64.decode(key);
            String encAuth = gen.generateAndEncrypt(keyBytes, iv);
            String encDataCommand = OuterMessage.generateEncDataCommand(token, context, encAuth, iv);
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + encDataCommand + "&CommandType=acceptContract";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Public helper writing one namespace-free text element; the serializer escapes markup
     * characters in the text, e.g. "a<b" is written as "a&lt;b".
     */
    public static void addTag(XmlSerializer serializer, String tagName, String tagValue) throws IOException {
        serializer.startTag(NO_NAMESPACE, tagName);
        serializer.text(tagValue);
        serializer.endTag(NO_NAMESPACE, tagName);
    }

    /**
     * URL-encodes before writing, so the text holds only letters, digits, ".-*_", '+' and %XX
     * sequences and needs no XML escaping, e.g. "a b&c" becomes "a+b%26c".
     */
    private static void addUrlEncodedTag(XmlSerializer serializer, String tagName, String tagValue) throws IOException {
        String value = URLEncoder.encode(tagValue, UTF_8);
        serializer.startTag(NO_NAMESPACE, tagName);
        serializer.text(value);
        serializer.endTag(NO_NAMESPACE, tagName);
    }
}
