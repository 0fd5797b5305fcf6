/*
 * Parses a JOSE header JSON string into typed fields and writes those fields back out as JSON.
 * fromJSON keeps the exact input text, and toString returns that text until a refresh is
 * requested, so a parsed header is re-emitted byte for byte. JweEncryption builds its GCM
 * additional data from toString, so the tag check depends on this. After parsing, changing a field
 * has no effect on toString() unless toString(true) is called.
 */
package at.lanrotia.mobsig.library.jws;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JWE and JWS Header class
 */
public class JoseHeader {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(JoseHeader.class);    
    
    /**
     * Stays unknown unless it is set directly or matched by fromJSON; toString then reaches the
     * default branch and returns "{}".
     */
    public JoseAlg alg = JoseAlg.unknown;
    /**
     * Null means toString writes no enc member.
     */
    public JoseEnc enc = null;
    public String x5t_S256;
    public String kid;
    public Jwk epk = null;
    public String apu;
    public String apv;
    
    /**
     * Cached JSON text: the raw input after fromJSON, or the last successful toString output. A
     * "{}" result is never cached.
     */
    private String m_as_string = null;

    /**
     * creates a JoseHeader object from a json string
     */
    public static JoseHeader fromJSON(String input) {
        if (input == null || input.isEmpty()){
            return null;
        }
        JoseHeader r = null;
        try {
            r = new JoseHeader();
            // Stored before parsing, so the cached text is exactly the caller's string, with its
            // own whitespace and member order.
            r.m_as_string = input;
            JSONObject obj = new JSONObject(input);
            
            // A header without alg, or later without enc, yields null rather than a partial
            // object.
            if (!obj.has("alg")){
                return null;
            }
            String alg = obj.getString("alg");
            // Only these four names are matched, ignoring case; any other value, for example
            // "RS256", leaves alg as unknown.
            if (alg.equalsIgnoreCase("RSA-OAEP")){
                r.alg = JoseAlg.RSA_OAEP;
            } else if (alg.equalsIgnoreCase("RSA-OAEP-256")){
                r.alg = JoseAlg.RSA_OAEP_256;
            } else if (alg.equalsIgnoreCase("ECDH-ES")){
                r.alg = JoseAlg.ECDH_ES;
            } else if (alg.equalsIgnoreCase("RSA1_5")){
                r.alg = JoseAlg.RSA1_5;
            }
                    
            if (!obj.has("enc")){
                return null;
            }
            alg = obj.getString("enc");
            // An unmatched enc name leaves enc null, and toString then omits it.
            if (alg.equalsIgnoreCase("A128GCM")){
                r.enc = JoseEnc.A128GCM;
            } else if (alg.equalsIgnoreCase("A256GCM")){
                r.enc = JoseEnc.A256GCM;
            } else if (alg.equalsIgnoreCase("A128CBC-HS256")){
                r.enc = JoseEnc.A128CBC_HS256;
            } else if (alg.equalsIgnoreCase("A256CBC-HS512")){
                r.enc = JoseEnc.A256CBC_HS512;
            }
            
            if (obj.has("x5t#S256")){
                r.x5t_S256 = obj.getString("x5t#S256");
            }
            if (obj.has("kid")){
                r.kid = obj.getString("kid");
            }
            if (obj.has("epk")){
                // getJSONObject throws if epk is not an object, which ends in the catch and a null
                // result.
                JSONObject obj2 = obj.getJSONObject("epk");
                r.epk = Jwk.fromJSON(obj2);
            }
            if (obj.has("apu")){
                r.apu = obj.getString("apu");
            }
            if (obj.has("apv")){
                r.apv = obj.getString("apv");
            }
            return r;
        } catch (Exception ex) {
            // Any JSON error, including a non-string alg or enc, is logged and reported as null.
            LOGGER.error("Exception fromJSON", ex);
            return null;
        }
    }
    
    /**
     * creates a json string from the current header data
     */
    @Override
    public String toString() {
        return this.toString(false);
    }
    
    public String toString(boolean forceRefresh){
        // Without a refresh the cached text wins, so fields changed after fromJSON or after an
        // earlier toString are not reflected.
        if (forceRefresh == false && this.m_as_string != null){
            return this.m_as_string;
        }
        try {
            boolean error = false;
            JSONObject obj = new JSONObject();
            switch (this.alg){
                case RS256:
                    obj.put("alg", "RS256");
                    break;
                case RS512:
                    obj.put("alg", "RS512");
                    break;
                case PS256:
                    obj.put("alg", "PS256");
                    break;
                case PS512:
                    obj.put("alg", "PS512");
                    break;
                case RSA_OAEP:
                    obj.put("alg", "RSA-OAEP");
                    break;
                case RSA_OAEP_256:
                    obj.put("alg", "RSA-OAEP-256");
                    break;
                case RSA1_5:
                    obj.put("alg", "RSA1_5");
                    break;
                case ES256:
                    obj.put("alg", "ES256");
                    break;
                case ES512:
                    obj.put("alg", "ES512");
                    break;
                case ECDH_ES:
                    obj.put("alg", "ECDH-ES");
                    break;
                default:
                    // The error flag delays the return so the remaining members are still
                    // processed, but the whole result is then "{}".
                    LOGGER.error("invalid value for alg");
                    error = true;
                    break;
            }
            if (this.enc != null){
                switch (this.enc){
                    case A128GCM:
                        obj.put("enc", "A128GCM");
                        break;
                    case A256GCM:
                        obj.put("enc", "A256GCM");
                        break;
                    case A128CBC_HS256:
                        obj.put("enc", "A128CBC-HS256");
                        break;
                    case A256CBC_HS512:
                        obj.put("enc", "A256CBC-HS512");
                        break;                
                    default:
                        LOGGER.error("invalid value for enc");
                        error = true;
                        break;
                }
            }
            // Null and empty strings are both omitted, so an empty kid, apu or apv never appears
            // in the output.
            if (this.x5t_S256 != null && !this.x5t_S256.isEmpty()){
                obj.put("x5t#S256", this.x5t_S256);
            }
            if (this.kid != null && !this.kid.isEmpty()){
                obj.put("kid", this.kid);
            }
            if (this.epk != null){
                obj.put("epk", this.epk.toObject());
            }
            if (this.apu != null && !this.apu.isEmpty()){
                obj.put("apu", this.apu);
            }
            if (this.apv != null && !this.apv.isEmpty()){
                obj.put("apv", this.apv);
            }
            if (error){
                // Returned without caching, so a later call builds from the fields again.
                return "{}";
            }
            // Only a complete, error-free build updates the cache.
            this.m_as_string = obj.toString();
            return this.m_as_string;
        } catch (Exception ex) {
            LOGGER.error("exception in JoseHeader.toString()", ex);
            // return empty json object
            return "{}";
        }
    }
}
