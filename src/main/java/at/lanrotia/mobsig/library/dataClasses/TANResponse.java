/*
 * Collects the result of a TAN request: a status, the server's return code, session data and a
 * list of TANData entries kept sorted by validity. Status starts as FATAL with return code -1;
 * setStatusFromServerCode switches it to OTHER and stores the code, which isTockenLocked then
 * inspects.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.TANResponseStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TANResponse implements Serializable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TANResponse.class);
    public String errorMessage;
    private TANResponseStatus status = TANResponseStatus.FATAL;
    private Integer serverResponseCode = -1;
    public String newAES = null;
    public String sessionId = null;
    public int authCodeType = TANData.AUTH_CODE_TYPE_TAN;
    public PinError pinError = null;

    private final List<TANData> data = new ArrayList<>();

    /**
     * A null argument leaves the list empty.
     */
    public void setTanData(List<TANData> dataToSet) {
        // Clearing first makes each call replace, not extend, the previous list, and the copied
        // entries are then sorted in place.
        data.clear();
        if (null != dataToSet) {
            data.addAll(dataToSet);
        }
        // newest validity first
        if (data.size() > 1) {
            Collections.sort(data,
                    new Comparator<TANData>() {
                        @Override
                        public int compare(TANData lhs, TANData rhs) {
                            // Descending text order on validTo: "20" comes before "10", and "9"
                            // also comes before "10" because the character '9' is greater than
                            // '1'.
                            return rhs.getValidTo().compareTo(lhs.getValidTo());
                        }
                    });
        }

        for (TANData d : data) {
            LOGGER.debug(d.getValidTo());
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this response.
     */
    public List<TANData> getTanData() {
        return data;
    }

    public boolean hasStatusOk() {
        return (status == TANResponseStatus.OK);
    }


    public void setStatus(TANResponseStatus s) {
        status = s;
    }

    public TANResponseStatus getStatus() {
        return status;
    }

    public Integer getServerResponseCode() {
        return serverResponseCode;
    }

    public boolean isStatusOk() {
        return TANResponseStatus.OK == status;
    }

    public void setStatusFromServerCode(Integer rcode) {
        status = TANResponseStatus.OTHER;
        serverResponseCode = rcode;
    }

    /**
     * True only when the status is OTHER and the stored code is 104 or 105;
     * setStatusFromServerCode(105) makes it true, but a later setStatus(OK) makes it false again.
     */
    public boolean isTockenLocked() {
        if (TANResponseStatus.OTHER != status) {
            return false;
        }
        if (serverResponseCode == 104) {
            return true;
        }
        return (serverResponseCode == 105);
    }
}
