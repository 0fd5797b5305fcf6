/*
 * Spaces a code out one character at a time, e.g. "1234" becomes "1 2 3 4".
 */
package at.lanrotia.mobsig.library.util;

public final class AccessibilityUtil {

    public static String formatTan(String tan) {
        return tan.replace("", " ").trim();
    }

    public static String formatReferenceValue(String refVal) {
        return formatTan(refVal);
    }
}
