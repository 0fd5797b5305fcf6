/*
 * Holds eID status details, a tech id, several URLs and an optional expiry date, and converts them
 * between XML and fields. parse fills the fields from an XML string and reports failure as false
 * instead of throwing; toXmlString writes the same element names back under an EidStatusData root.
 */
package at.lanrotia.mobsig.library.dataClasses;

import android.util.Xml;

import at.lanrotia.mobsig.library.util.DateUtil;
import at.lanrotia.mobsig.library.util.MessageUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public class EidStatusData {

    private static final Logger LOGGER = LoggerFactory.getLogger(EidStatusData.class);

    private String techId = null;
    private String dataUrl = null;
    private String agbUrl = null;
    private String privacyPolicyUrl = null;
    private String eIDASInfoUrl = null;
    private String sigContractUrl = null;
    private Date validUntil = null;

    ///<editor-fold desc="Getters">
    public String getTechId() {
        return techId;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public String getAgbUrl() {
        return agbUrl;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public String getEIDASInfoUrl() {
        return eIDASInfoUrl;
    }

    public String getSigContractUrl() { return sigContractUrl; }

    public Date getValidUntil() {
        return validUntil;
    }

    /**
     * True only after parse has found a non-empty ValidUntil element.
     */
    public boolean hasValidUntil() {
        return validUntil != null;
    }
    ///</editor-fold> Getters

    /**
     * Parse the EidStatusData XML
     *
     * @param input
     * @return false if parsing fails
     */
    public boolean parse(String input) {
        // Any exception from document building, element lookup or date conversion is caught below
        // and turns into false.
        try {
            Document doc = XMLUtil.getDocument(input);

            // Fields are assigned one by one, so a failure partway leaves the earlier ones already
            // overwritten.
            dataUrl = XMLUtil.getFirstElement(doc, "DataUrl");
            techId = XMLUtil.getFirstElement(doc, "TechId");
            agbUrl = XMLUtil.getFirstElement(doc, "AgbUrl");
            privacyPolicyUrl = XMLUtil.getFirstElement(doc, "PrivacyPolicyUrl");
            eIDASInfoUrl = XMLUtil.getFirstElement(doc, "EIDASInfoUrl");
            sigContractUrl = XMLUtil.getFirstElement(doc, "SigContractUrl");

            String dt = XMLUtil.getFirstElement(doc, "ValidUntil");
            // A missing or empty ValidUntil leaves validUntil unchanged, which is null on a fresh
            // object.
            if (dt != null && !dt.isEmpty()) {
                validUntil = DateUtil.parse(dt);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("exception parsing EidStatusData ", e);
        }
        return false;
    }

    public String toXmlString() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String stringStatusData;
        try {
            serializer.setOutput(writer);
            // Elements are written in the same order parse reads them; ValidUntil is added only
            // when a date is set.
            serializer.startTag("", "EidStatusData");
            MessageUtil.addTag(serializer, "DataUrl", dataUrl);
            MessageUtil.addTag(serializer, "TechId", techId);
            MessageUtil.addTag(serializer, "AgbUrl", agbUrl);
            MessageUtil.addTag(serializer, "PrivacyPolicyUrl", privacyPolicyUrl);
            MessageUtil.addTag(serializer, "EIDASInfoUrl", eIDASInfoUrl);
            MessageUtil.addTag(serializer, "SigContractUrl", sigContractUrl);
            if (validUntil != null) {
                // Writes milliseconds and a numeric zone offset such as +0100 after the seconds; a
                // new SimpleDateFormat per call means no instance is shared between threads.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                MessageUtil.addTag(serializer, "ValidUntil", df.format(validUntil));
            }
            serializer.endTag("", "EidStatusData");
            // endDocument flushes the serializer so the writer holds the full text before it is
            // read.
            serializer.endDocument();
            stringStatusData = writer.toString();


        } catch (Exception e) {
            // Serializer failures surface as unchecked exceptions, so callers never get a null
            // result.
            throw new RuntimeException(e);
        }
        return stringStatusData;
    }

}
