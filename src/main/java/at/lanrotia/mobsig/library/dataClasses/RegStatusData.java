/*
 * Holds the outcome of a registration status query: either an error status, optionally with a
 * message for the user, or a new AES value plus four flags read from an XML response. The XML
 * constructor reads attributes of the response's root element through XMLUtil, and callers then
 * query the flags and isOK().
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.util.XMLUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class RegStatusData {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegStatusData.class);
    /**
     * Public and mutable, so callers can change it after construction; isOK() reads it on every
     * call.
     */
    public Status status = Status.OK;
    private String newAES = null;
    private boolean isInActivation = false;
    private boolean isFinishedApp = false;
    private boolean isEidReg = false;
    private boolean hasActivationCode = false;

    private String errorMessage;

    public RegStatusData(Status errorWithUserMessage) {
        this.status = errorWithUserMessage;
    }

    /**
     * Any message passed here marks the result as ERROR_WITH_USER_MESSAGE, so isOK() returns
     * false.
     */
    public RegStatusData(String errorMessage) {
        this.status = Status.ERROR_WITH_USER_MESSAGE;
        this.errorMessage = errorMessage;
    }

    /**
     * The status stays OK and newAES is kept even if parsing fails; only the four flags depend on
     * the response text.
     */
    public RegStatusData(String newAES, String response) {
        status = Status.OK;
        this.newAES = newAES;

        isInActivation = false;
        isFinishedApp = false;
        isEidReg = false;
        hasActivationCode = false;

        try {
            Document doc = XMLUtil.getDocument(response);
            // Each flag becomes true only when its root attribute is exactly "1"; for example
            // isInActivation="1" gives true, while "0" or "true" give false.
            String t = doc.getDocumentElement().getAttribute("isInActivation");
            if (t != null) {
                isInActivation = t.equals("1");
            }
            t = doc.getDocumentElement().getAttribute("isFinishedApp");
            if (t != null) {
                isFinishedApp = t.equals("1");
            }
            t = doc.getDocumentElement().getAttribute("isEidReg");
            if (t != null) {
                isEidReg = t.equals("1");
            }
            t = doc.getDocumentElement().getAttribute("hasActivationCode");
            if (t != null) {
                hasActivationCode = t.equals("1");
            }
        } catch (Exception ex) {
            // A parse failure is only logged, so every flag keeps its false default and no
            // exception reaches the caller.
            LOGGER.error("exception parsing RegStatusData ", ex);
        }
    }

    public String getNewAES() {
        return newAES;
    }


    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isOK() {
        return Status.OK == status;
    }

    public boolean isInActivation() {
        return isInActivation;
    }

    public boolean isFinishedApp() {
        return isFinishedApp;
    }

    public boolean isEidReg() {
        return isEidReg;
    }

    public boolean hasActivationCode() {
        return hasActivationCode;
    }
}
