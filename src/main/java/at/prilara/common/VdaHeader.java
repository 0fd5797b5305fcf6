/*
 * Enumerates header options, each with an int value and a display name prefixed by that value.
 * valueOf maps an int back to its constant, and toFriendlyNameList builds a list of the display
 * names, placing each name at the index equal to its value.
 */
package at.prilara.common;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum VdaHeader {
    NO_AUTH(0, "No Auth"),
    EGIZ_DEMO(1, "EGIZ Demo"),
    A_TRUST_TEST(2, "A-Trust Test"),
    A_TRUST_PROD(3, "A-Trust Prod"),
    A_TRUST_TEST2(4, "A-Trust Test"),
    A_TRUST_ABNAHME(5, "A-Trust Abnahme");

    private static final Logger log = LoggerFactory.getLogger(VdaHeader.class);

    private final int value;

    private final String friendlyName;

    VdaHeader(int value, String description) {
        this.value = value;
        // The display name is built as "value: description", so for example NO_AUTH becomes "0: No
        // Auth".
        this.friendlyName= value + ": " + description;
    }

    public String getFriendlyName(){
        return this.friendlyName;
    }

    /**
     * Overloads the built-in valueOf(String) with an int lookup. An unmatched value such as 9 or
     * -1 logs a warning and returns the value-3 constant instead of null.
     */
    public static VdaHeader valueOf(int moaVdaHeaderValue) {
        for (VdaHeader moaVdaHeader : VdaHeader.values()) {
            if (moaVdaHeaderValue == moaVdaHeader.value) {
                return moaVdaHeader;
            }
        }

        log.warn("Requested moaVdaHeaderValue outside range " + moaVdaHeaderValue);
        return A_TRUST_PROD;
    }

    public int toInt(){
        return this.value;
    }

    public static List<String> toFriendlyNameList(){
        VdaHeader[] headers = VdaHeader.values();
        List<String> response = new ArrayList<>(headers.length);
        for (VdaHeader header : headers) {
            // add(index, element) places each name at its own value. This works only because the
            // values run 0 to 5 in declaration order; a gap or a reordering would throw
            // IndexOutOfBoundsException.
            response.add(header.value, header.friendlyName);
        }
        return response;
    }

    public String asString(){
        // Returns the value in decimal form, for example "3".
        return String.valueOf(value);
    }
}
