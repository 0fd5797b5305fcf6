/*
 * Parses a decrypted inner XML message and answers questions about it: its nonce, the numeric code
 * on the root element, an optional error message and the EncData and IV elements. parse must run
 * first; until it stores a document the accessors return null or false.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.util.XMLUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class InnerMessageParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(InnerMessageParser.class);
    private Document doc = null;
    private String messageNonce = null;
    private Integer code;

    /**
     * parse data provided in the inner message
     *
     * @param xml
     * @return true if parsing succeeded
     */
    public boolean parse(String xml) {
        try {
            doc = XMLUtil.getDocument(xml);
            messageNonce = XMLUtil.getFirstElement(doc, "nonce");
            String strCode = doc.getDocumentElement().getAttribute("code");
            // A missing or non-numeric code attribute throws NumberFormatException here, after doc
            // and messageNonce are already set.
            code = Integer.parseInt(strCode);
            return true;
        } catch (ParserConfigurationException | IOException | SAXException | NumberFormatException e) {
            LOGGER.error("exception parsing inner message ", e);
            return false;
        }
    }

    public boolean isNonceValid(String nonce) {
        // message may carry no nonce
        if (messageNonce == null) {
            // It then matches only when the caller also expects none: null against null is true,
            // null against "abc" is false.
            return nonce == null;
        } else {
            return messageNonce.equals(nonce);
        }
    }

    /**
     * Checks if EncData and IV are available in the response
     *
     * @return TRUE if encrypted data and IV are provided in the message
     */
    public boolean hasEncDataAndIV() {
        // Both elements must be present; getEncData and getTagIV read the first match directly, so
        // call this first.
        if (doc == null) {
            return false;
        }
        NodeList nl1 = doc.getElementsByTagName("EncData");
        if (nl1 == null || nl1.getLength() <= 0) {
            return false;
        }
        NodeList nl2 = doc.getElementsByTagName("IV");
        if (nl2 == null || nl2.getLength() <= 0) {
            return false;
        }
        return true;
    }

    public String getEncData() {
        if (doc == null) {
            return null;
        } else {
            // Text of the first EncData element anywhere in the document.
            return doc.getElementsByTagName("EncData").item(0).getTextContent();
        }
    }

    public String getTagIV() {
        if (doc == null) {
            return null;
        } else {
            return doc.getElementsByTagName("IV").item(0).getTextContent();
        }
    }

    public String getErrorMessage() {
        if (doc == null) {
            return null;
        }

        NodeList nl = doc.getElementsByTagName("errmsg");
        if (nl != null && nl.getLength() > 0) {
            // Only the first errmsg element is returned.
            return nl.item(0).getTextContent();
        } else {
            return null;
        }
    }

    public Integer getCode() {
        // Null until a parse gets past the code attribute.
        return code;
    }
}
