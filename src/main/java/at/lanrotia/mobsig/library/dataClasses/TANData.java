/*
 * Describes one pending authorization code entry, such as a TAN, with its URLs, SMS text,
 * validity, reference value, document count, nonce and how the code is entered. It implements
 * Android's Parcelable so it can be passed between components: writeToParcel and the Parcel
 * constructor used by CREATOR must handle the fields in the same order. A copy constructor
 * duplicates all ten fields, and setNumDocs turns text into a number with a fallback.
 */
package at.lanrotia.mobsig.library.dataClasses;

import android.os.Parcel;
import android.os.Parcelable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TANData implements Parcelable {
    /**
     * Allowed values for authCodeType; new instances start with AUTH_CODE_TYPE_TAN.
     */
    public static final int AUTH_CODE_TYPE_TAN = 0;
    public static final int AUTH_CODE_TYPE_QR = 1;
    public static final int AUTH_CODE_TYPE_FINGERPRINT = 2;
    public static final int AUTH_CODE_TYPE_EID_Registrierung = 5;
    private static final Logger LOGGER = LoggerFactory.getLogger(TANData.class);

    private String tan = null;
    private String identificationURL = null;
    private String smsText = null;
    private String validTo = null;
    private String webDataUrl = null;
    private String referenceValue = null;
    /**
     * An Integer rather than an int, so it stays null until setNumDocs or a copy assigns it.
     */
    private Integer numDocs = null;
    private String nonceToSign = null;
    private int authCodeType = AUTH_CODE_TYPE_TAN;
    private boolean showReferenceValue=true;

    public TANData() {

    }

    /**
     * Used by Android to rebuild instances from a Parcel, delegating to the protected Parcel
     * constructor.
     */
    public static final Creator<TANData> CREATOR = new Creator<TANData>() {
        @Override
        public TANData createFromParcel(Parcel in) {
            return new TANData(in);
        }

        @Override
        public TANData[] newArray(int size) {
            return new TANData[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side without
     * the other would put values into the wrong fields. The boolean travels as a byte, where any
     * nonzero value means true.
     */
    protected TANData(Parcel in) {
        tan = in.readString();
        identificationURL = in.readString();
        smsText = in.readString();
        validTo = in.readString();
        webDataUrl = in.readString();
        referenceValue = in.readString();
        numDocs = in.readInt();
        nonceToSign = in.readString();
        authCodeType = in.readInt();
        showReferenceValue = in.readByte() != 0;
    }

    /**
     * Copies every field one by one; the strings and the boxed count are immutable, so the copy
     * can change its own fields without affecting the source.
     */
    public TANData(TANData d) {
        tan = d.tan;
        identificationURL = d.identificationURL;
        smsText = d.smsText;
        validTo = d.validTo;
        webDataUrl = d.webDataUrl;
        referenceValue = d.referenceValue;
        numDocs = d.numDocs;
        nonceToSign = d.nonceToSign;
        authCodeType =d.authCodeType;
        showReferenceValue = d.showReferenceValue;
    }

    public String getTan() {
        return tan;
    }

    public void setTan(String tan) {
        this.tan = tan;
    }

    public String getIdentificationURL() {
        return identificationURL;
    }

    public void setIdentificationURL(String identificationURL) {
        this.identificationURL = identificationURL;
    }

    public String getSmsText() {
        return smsText;
    }

    public void setSmsText(String smsText) {
        this.smsText = smsText;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getWebDataUrl() {
        return webDataUrl;
    }

    public void setWebDataUrl(String webDataUrl) {
        this.webDataUrl = webDataUrl;
    }

    public String getReferenceValue() {
        return referenceValue;
    }

    public void setReferenceValue(String referenceValue) {
        this.referenceValue = referenceValue;
    }


    public Integer getNumDocs() {
        return numDocs;
    }

    /**
     * Parses the count from text, e.g. "3" gives 3; text that cannot be parsed, such as "abc" or
     * null, is logged and replaced by 1.
     */
    public void setNumDocs(String numDocs) {
        try {
            this.numDocs = Integer.parseInt(numDocs);
        } catch (Exception ex) {
            LOGGER.error("Exception", ex);
            this.numDocs = 1;
        }
    }

    public String getNonceToSign() {
        return nonceToSign;
    }

    public void setNonceToSign(String nonceToSign) {
        this.nonceToSign = nonceToSign;
    }

    public int getAuthCodeType() {
        return authCodeType;
    }

    public void setAuthCodeType(int authCodeType) {
        this.authCodeType = authCodeType;
    }

    public boolean isShowReferenceValue() {
        return showReferenceValue;
    }

    public void setShowReferenceValue(boolean showReferenceValue) {
        this.showReferenceValue = showReferenceValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tan);
        dest.writeString(identificationURL);
        dest.writeString(smsText);
        dest.writeString(validTo);
        dest.writeString(webDataUrl);
        dest.writeString(referenceValue);
        dest.writeInt(numDocs);
        dest.writeString(nonceToSign);
        dest.writeInt(authCodeType);
        dest.writeByte((byte) (showReferenceValue ? 1 : 0));
    }
}
