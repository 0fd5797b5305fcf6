/*
 * Maps a JSON Web Key between org.json objects and public string fields, with one group of fields
 * for RSA parameters and one for EC parameters. fromJSON parses text or a JSONObject. It reads kty
 * first, then copies only the parameter group that matches it, stripping all whitespace from each
 * copied value. toObject and toString do the reverse. kty decides both directions: an unknown kty
 * makes parsing fail, and a null kty makes toObject return null and toString return "{}". Failures
 * are logged and reported as null rather than thrown.
 */
package at.lanrotia.mobsig.library.jws;

import at.lanrotia.mobsig.library.util.KeyType;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json Web Key
 */
public class Jwk {
    private static final Logger LOGGER = LoggerFactory.getLogger(Jwk.class);

    /**
     * Chooses which parameter group fromJSON reads and toObject writes. It stays null when the
     * parsed JSON has no kty member, and then no key parameters are copied.
     */
    public KeyType kty;    //required

    public String kid;     //optional
    public String alg;     //optional
    public String x5u;     //optional

    //RSA specific
    public String rsa_n;    //required
    /**
     * Holds a private part. It is filled only when the JSON carries "d", and toObject writes it
     * back whenever it is non-null.
     */
    public String rsa_d;
    public String rsa_e;    //required;

    //EC specific
    public String ec_crv;   //required
    public String ec_x;     //required
    public String ec_y;     //required
    public String ec_d;

    /**
     * Removes every whitespace run, so a value such as "ab c\n" becomes "abc". Every string copied
     * in fromJSON passes through here.
     */
    private static String clean(String in){
        return in.replaceAll("\\s+", "");
    }

    /**
     * Create Jwk from JSON String
     */
    public static Jwk fromJSON(final String input) {
        // Null or empty text is rejected before the JSON parser runs, so it gives null without a
        // logged error.
        if (null == input || input.isEmpty()) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(input);
            return fromJSON(obj);
        } catch (Exception ex) {
            LOGGER.error("Exception fromJSON", ex);
        }
        return null;
    }


    /**
     * Create Jwk from JSON Object
     */
    public static Jwk fromJSON(JSONObject obj) {
        try {
            Jwk jwk = new Jwk();
            // A missing kty is accepted; the key then holds at most kid, alg and x5u.
            if (obj.has("kty")) {
                String keyType = obj.getString("kty");
                if (keyType.equalsIgnoreCase("RSA")) {
                    jwk.kty = KeyType.RSA;
                } else if (keyType.equalsIgnoreCase("EC")) {
                    jwk.kty = KeyType.EC;
                } else {
                    // Any kty other than RSA or EC, compared case-insensitively, aborts the whole
                    // parse, even if the other members are well formed.
                    LOGGER.error("unknown keytype " + keyType);
                    return null;
                }
            }
            if (obj.has("alg")) {
                jwk.alg = clean(obj.getString("alg"));
            }
            if (obj.has("kid")) {
                jwk.kid = clean(obj.getString("kid"));
            }
            if (obj.has("x5u")) {
                jwk.x5u = clean(obj.getString("x5u"));
            }
            // The shared "d" member lands in rsa_d or ec_d depending on the key type read above.
            if (KeyType.RSA == jwk.kty) {
                if (obj.has("n")) {
                    jwk.rsa_n = clean(obj.getString("n"));
                }
                if (obj.has("d")) {
                    jwk.rsa_d = clean(obj.getString("d"));
                }
                if (obj.has("e")) {
                    jwk.rsa_e = clean(obj.getString("e"));
                }
            } else if (KeyType.EC == jwk.kty) {
                if (obj.has("crv")) {
                    jwk.ec_crv = clean(obj.getString("crv"));
                }
                if (obj.has("x")) {
                    jwk.ec_x = clean(obj.getString("x"));
                }
                if (obj.has("y")) {
                    jwk.ec_y = clean(obj.getString("y"));
                }
                if (obj.has("d")) {
                    jwk.ec_d = clean(obj.getString("d"));
                }

            }
            // Members absent from the JSON stay null, and the result is returned without checking
            // for any of them.
            return jwk;
        } catch (Exception ex) {
            LOGGER.error("Exception fromJSON", ex);
        }
        return null;
    }


    /**
     * Returns a JSON Object of the object
     */
    public JSONObject toObject() {
        try {
            JSONObject obj = new JSONObject();

            // kty is checked first because it is the only field whose absence makes serialization
            // fail.
            if (KeyType.RSA == this.kty) {
                obj.put("kty", "RSA");
            } else if (KeyType.EC == this.kty) {
                obj.put("kty", "EC");
            } else {
                LOGGER.error("no keytype");
                return null;
            }

            // Header members are omitted when null or empty, while the key parameters below are
            // omitted only when null, so an empty n or x is still written.
            if (null != this.kid && !this.kid.isEmpty()) {
                obj.put("kid", this.kid);
            }
            if (null != this.alg && !this.alg.isEmpty()) {
                obj.put("alg", this.alg);
            }
            if (null != this.x5u && !this.x5u.isEmpty()) {
                obj.put("x5u", this.x5u);
            }
            if (KeyType.RSA == this.kty) {
                if (null != this.rsa_n) {
                    obj.put("n", this.rsa_n);
                }
                if (null != this.rsa_d) {
                    obj.put("d", this.rsa_d);
                }
                if (null != this.rsa_e) {
                    obj.put("e", this.rsa_e);
                }
            } else if (KeyType.EC == this.kty) {
                if (null != this.ec_crv) {
                    obj.put("crv", this.ec_crv);
                }
                if (null != this.ec_x) {
                    obj.put("x", this.ec_x);
                }
                if (null != this.ec_y) {
                    obj.put("y", this.ec_y);
                }
                if (null != this.ec_d) {
                    obj.put("d", this.ec_d);
                }

            }
            return obj;
        } catch (Exception ex) {
            LOGGER.error("exception in Jwk.toObject()", ex);
        }
        return null;
    }

    @Override
    public String toString() {
        // Falls back to "{}" both when toObject returns null and when it throws.
        try {
            JSONObject obj = this.toObject();
            if (null != obj) {
                return obj.toString();
            }
        } catch (Exception ex) {
            LOGGER.error("exception in Jwk.toString()", ex);
        }
        return "{}";
    }
}
