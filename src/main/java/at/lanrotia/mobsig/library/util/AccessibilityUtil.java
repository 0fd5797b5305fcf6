package at.lanrotia.mobsig.library.util;

public final class AccessibilityUtil {

    public static String formatTan(String tan) {
        String t = tan;
        t = t.replace("", " ");
        return t.trim();
    }

    public static String formatReferenceValue(String refVal) {
        return formatTan(refVal);
    }
}
