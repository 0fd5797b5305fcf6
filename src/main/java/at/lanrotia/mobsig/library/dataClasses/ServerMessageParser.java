/*
 * Unpacks a signed server message: parse() reads the b64Response and b64Signature elements from an
 * XML string, getInnerMessage() decodes the first as UTF-8 text, and isMessageValid() checks the
 * signature through EcdsaUtil. parse() must run first, because both later calls work on the fields
 * it fills.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.util.EcdsaUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class ServerMessageParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerMessageParser.class);

    private String b64response = null;
    private String b64Signature = null;

    /**
     * Returns false only for the three caught parsing exceptions; on failure the fields keep the
     * values from any earlier call.
     */
    public boolean parse(String xmlmsg) {
        try {
            Document doc = XMLUtil.getDocument(xmlmsg);
            b64response = XMLUtil.getFirstElement(doc, "b64Response");
            b64Signature = XMLUtil.getFirstElement(doc, "b64Signature");
            return true;
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            LOGGER.error("exception parsing response ", ex);
        }
        return false;
    }

    /**
     * Returns null before a successful parse; the caught IOException covers the charset name
     * passed to the String constructor.
     */
    public String getInnerMessage() {
        if (null == b64response) {
            return null;
        }

        try {
            byte[] dec = Base64.decode(b64response);
            return new String(dec, "UTF-8");
        } catch (IOException ex) {
            LOGGER.error("exception parsing response ", ex);
        }
        return null;
    }

    /**
     * The signature is checked against the still-encoded b64response text, not the decoded inner
     * message.
     */
    public boolean isMessageValid(String server) {
        return EcdsaUtil.isValidSignature(server, b64response, b64Signature);
    }


}
