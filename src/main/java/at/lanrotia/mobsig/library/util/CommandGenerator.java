package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the XML of one server command, tag by tag, in the order the tags are added.
 *
 * <p>{@link CommandType#COMMAND}: the outer command that travels in clear as the value of the
 * form field "Command" (see OuterMessage). No XML declaration, no indentation:</p>
 * <pre>
 * &lt;Command&gt;&lt;Version&gt;0&lt;/Version&gt; ...added tags... &lt;/Command&gt;
 * </pre>
 * The form body is not URL-encoded as a whole, so values must be added with
 * {@link #addUrlEncodedTag(String, String)}.
 *
 * <p>{@link CommandType#CMD_DATA}: the inner command data that is encrypted and sent Base64 in
 * the EncData tag of the outer command:</p>
 * <pre>
 * &lt;?xml version='1.0' encoding='UTF-8' standalone='yes' ?&gt;
 * &lt;CmdData version="1"&gt;
 *   &lt;ApiKey&gt;token&lt;/ApiKey&gt;
 *   &lt;Command Nr="1" Type="20"&gt; ...added tags... &lt;/Command&gt;
 * &lt;/CmdData&gt;
 * </pre>
 * (written without whitespace between the tags). {@link #generateAndEncrypt(byte[], byte[])}
 * encrypts the UTF-8 bytes of this document with AES-GCM (128 bit tag appended, see AESUtil)
 * under the session AES key and the given IV and returns the result Base64 encoded; the server
 * replies with EncData / IV encrypted the same way.
 *
 * <p>Constructor arguments: the context (decides whether the plain command may be written to
 * the debug log, as in ComUtil), the API key / token of the host app (written as ApiKey into the
 * CMD_DATA document; the outer command gets its ApiKey tag from the caller), the type, and for
 * CMD_DATA the command number (1, as a message carries one command) and the numeric command
 * type code.</p>
 *
 * <p>A null value is written as an empty element. The methods rethrow serializer errors as
 * IOException or IllegalArgumentException; the builders in MessageUtil catch them.</p>
 */
public class CommandGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandGenerator.class);

    public enum CommandType {
        /** encrypted inner command data */
        CMD_DATA,
        /** outer command, sent in clear */
        COMMAND
    }

    private static final String NO_NAMESPACE = "";
    private static final String UTF_8 = "UTF-8";

    private static final String TAG_COMMAND = "Command";
    private static final String TAG_CMD_DATA = "CmdData";
    private static final String TAG_VERSION = "Version";
    private static final String TAG_API_KEY = "ApiKey";
    private static final String ATTRIBUTE_VERSION = "version";
    private static final String ATTRIBUTE_NR = "Nr";
    private static final String ATTRIBUTE_TYPE = "Type";

    private final Context context;
    private final CommandType type;
    private final XmlSerializer serializer;
    private final StringWriter writer;
    private String result = null;

    /**
     * Outer command (or inner data with number 1 and no type code).
     */
    public CommandGenerator(Context context, String apiKey, CommandType type) throws IOException {
        this(context, apiKey, type, null, null);
    }

    /**
     * @param context       the Android context
     * @param apiKey        API key of the host app, written into CMD_DATA
     * @param type          outer command or inner command data
     * @param commandNumber CMD_DATA only: number of the command in the message ("1")
     * @param typeCode      CMD_DATA only: numeric command type, e.g. "20"
     */
    public CommandGenerator(Context context, String apiKey, CommandType type, String commandNumber,
                            String typeCode) throws IOException {
        if (type == null) {
            throw new IllegalArgumentException("command type must not be null");
        }
        this.context = context;
        this.type = type;
        this.writer = new StringWriter();
        this.serializer = Xml.newSerializer();
        serializer.setOutput(writer);

        if (type == CommandType.COMMAND) {
            serializer.startTag(NO_NAMESPACE, TAG_COMMAND);
            addTag(TAG_VERSION, MessageUtil.COMMAND_VERSION);
        } else {
            serializer.startDocument(UTF_8, true);
            serializer.startTag(NO_NAMESPACE, TAG_CMD_DATA);
            serializer.attribute(NO_NAMESPACE, ATTRIBUTE_VERSION, MessageUtil.PROTOCOL_VERSION);
            addTag(TAG_API_KEY, apiKey);
            serializer.startTag(NO_NAMESPACE, TAG_COMMAND);
            serializer.attribute(NO_NAMESPACE, ATTRIBUTE_NR, commandNumber != null ? commandNumber : "1");
            if (typeCode != null) {
                serializer.attribute(NO_NAMESPACE, ATTRIBUTE_TYPE, typeCode);
            }
        }
    }

    /**
     * Adds &lt;name&gt;value&lt;/name&gt;; the value is XML-escaped only.
     */
    public void addTag(String name, String value) throws IOException {
        checkOpen();
        serializer.startTag(NO_NAMESPACE, name);
        if (value != null) {
            serializer.text(value);
        }
        serializer.endTag(NO_NAMESPACE, name);
    }

    /**
     * Adds &lt;name&gt;value&lt;/name&gt; with the value URL-encoded (UTF-8) first, so that Base64
     * and other characters survive the form decoding of the outer command.
     */
    public void addUrlEncodedTag(String name, String value) throws IOException {
        addTag(name, value == null ? null : URLEncoder.encode(value, UTF_8));
    }

    /**
     * Opens a nested element; close it with {@link #endTag(String)}.
     */
    public void startTag(String name) throws IOException {
        checkOpen();
        serializer.startTag(NO_NAMESPACE, name);
    }

    public void endTag(String name) throws IOException {
        checkOpen();
        serializer.endTag(NO_NAMESPACE, name);
    }

    /**
     * Closes the document and returns the XML. Further calls return the same text; no tags can
     * be added afterwards.
     */
    public String generate() throws IOException {
        if (result == null) {
            if (type == CommandType.CMD_DATA) {
                serializer.endTag(NO_NAMESPACE, TAG_COMMAND);
                serializer.endTag(NO_NAMESPACE, TAG_CMD_DATA);
            } else {
                serializer.endTag(NO_NAMESPACE, TAG_COMMAND);
            }
            serializer.endDocument();
            serializer.flush();
            result = writer.toString();
            if (context != null && !ThemeUtil.isOegv(context)) {
                LOGGER.debug("generated " + type + ": " + result);
            }
        }
        return result;
    }

    /**
     * Generates the XML and encrypts its UTF-8 bytes with AES-GCM.
     *
     * @param key raw AES key (16, 24 or 32 bytes)
     * @param iv  the IV, which the caller also sends in the IV tag of the outer command
     * @return Base64 of ciphertext with the GCM tag appended
     */
    public String generateAndEncrypt(byte[] key, byte[] iv) throws IOException {
        if (key == null || iv == null) {
            throw new IllegalArgumentException("key and iv are required");
        }
        byte[] plain = generate().getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = AESUtil.encryptAES(plain, key, iv);
        if (encrypted == null) {
            throw new IllegalStateException("encryption of command failed");
        }
        return Base64.toBase64String(encrypted);
    }

    private void checkOpen() {
        if (result != null) {
            throw new IllegalStateException("command already generated");
        }
    }
}
