/*
 * Converts between bytes or UTF-8 text and unpadded base64url, mapping to and from the library's
 * form, which is padded with '.'.
 */
package at.lanrotia.mobsig.library.jws;

import java.nio.charset.StandardCharsets;

import org.spongycastle.util.encoders.UrlBase64;

/**
 * Small helper class for base64url encoding and decoding without padding
 */
public class JwHelper {

    public static String base64UrlEncode(String data) {
        return base64UrlEncode(data.getBytes(StandardCharsets.UTF_8));
    }

    public static String base64UrlEncode(byte[] data) {
        try {
            byte[] encoded = UrlBase64.encode(data);
            String res = new String(encoded, StandardCharsets.US_ASCII);
            // The library pads with '.', which unpadded base64url leaves out; line breaks are also
            // removed.
            res = res.replaceAll("\\.", "");
            res = res.replaceAll("\n", "");
            res = res.replaceAll("\r", "");
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] base64UrlDecode(String data) {
        // Restores padding to a multiple of four: a length of 6 leaves remainder 2 and gets two
        // dots, a length of 7 gets one dot, and remainder 1 is passed on unchanged.
        int rem = data.length() % 4;
        if (rem == 2) {
            data = data + "..";
        } else if (rem == 3) {
            data = data + ".";
        }
        return UrlBase64.decode(data);
    }

    public static String base64UrlDecodeToString(String data) {
        // Returns null on any decode failure, while base64UrlDecode lets exceptions through; null
        // data throws at length() and also ends here.
        try {
            byte[] raw = base64UrlDecode(data);
            return new String(raw, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
