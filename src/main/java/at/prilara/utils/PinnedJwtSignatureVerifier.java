package at.prilara.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import at.prilara.common.exception.internal.SignatureVerificationException;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.ECKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Verifies signatures on JSON Web Tokens against pinned public keys.
 * The public key(s) are pinned by including them into an xml file in the android resource folder and load them with this class.
 * The xml looks like for example this:
 * .....
 * <public-key purpose="authorization-server" alg="EC256">...</public-key>
 * <public-key purpose="pid-issuer" alg="EC256">...</public-key>
 * ....
 * <p>
 * The verifier can store more than one public key per file, also more than one per purpose.
 * Store the xml file under /res/xml/ in your android project and create this class with the according xml-id.
 */
public class PinnedJwtSignatureVerifier implements JwtSignatureVerifier {
    private static final Logger log = LoggerFactory.getLogger(PinnedJwtSignatureVerifier.class);

    /**
     * Maps each purpose attribute to the trimmed PEM texts for it, in file order. A purpose can
     * hold several keys, and duplicates are kept as separate entries.
     */
    private final HashMap<String, List<String>> publicKeys = new HashMap<>();


    /**
     * Loads the public keys for to validate signatures from the provided xml file
     *
     * @param context  context to access resources from
     * @param jwtXmlId id in resources identifying the embedded public key entries
     * @throws IOException            if publickey xml has an invalid format
     * @throws XmlPullParserException if publickey xml has an invalid format
     */
    public PinnedJwtSignatureVerifier(final Context context, final int jwtXmlId) throws IOException, XmlPullParserException {
        // try-with-resources closes the resource parser even when parsing throws.
        try (XmlResourceParser parser = context.getResources().getXml(jwtXmlId)) {
            parsePublicKeys(parser);
        }
    }

    /**
     * Loads the public keys for to validate signatures from the provided xml parser
     *
     * @param parser to get the xml elements from for public keys for to validate signatures
     * @throws IOException            if publickey xml has an invalid format
     * @throws XmlPullParserException if publickey xml has an invalid format
     */
    PinnedJwtSignatureVerifier(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Parses from any XmlPullParser. This constructor does not close the parser, so the caller
        // keeps ownership of it.
        parsePublicKeys(parser);
    }

    /**
     * Does the actual parsing, used in all constructors.
     *
     * @param parser    parser to parse public keys
     * @throws XmlPullParserException in case of an invalid xml
     * @throws IOException            on i/o errors
     */
    private void parsePublicKeys(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Only a public-key start tag whose first attribute is named purpose sets this flag. The
        // alg attribute is never read. For example, a tag written with alg before purpose is
        // skipped.
        boolean foundKeyElement = false;
        String keyName = "";
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName returns null for TEXT events, so it is only used in the START_TAG branch.
            String tagname = parser.getName();
            if (eventType == XmlPullParser.TEXT) {
                if (foundKeyElement) {
                    if (publicKeys.get(keyName) == null) {
                        publicKeys.put(keyName, new ArrayList<String>());
                    }
                    // Only the first TEXT event after the tag is stored. The flag is then cleared,
                    // so each element adds one entry.
                    publicKeys.get(keyName).add(parser.getText().trim());
                    foundKeyElement = false;
                    keyName = "";
                }
            } else if (eventType == XmlPullParser.START_TAG) {
                if (tagname.equalsIgnoreCase("public-key")) {
                    if (parser.getAttributeCount() > 0 && parser.getAttributeName(0).equals("purpose")) {
                        foundKeyElement = true;
                        keyName = parser.getAttributeValue(0);
                    }
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Verifies the signature for a specific JWT.
     *
     * @param keyFilePurpose This is an identifier for the key associated with the file to be used to verify the signature. It is usually the intended purpose of the key.
     * @param jws The JWT that contains the signature together with the signed payload.
     * @throws SignatureVerificationException if signature is not ok.
     */
    @Override
    public void verify(String keyFilePurpose, JWSObject jws) throws SignatureVerificationException {
        // An unknown purpose, or a purpose with no keys, fails before any key is tried.
        List<String> publicKeyList = publicKeys.get(keyFilePurpose);
        if (publicKeyList == null || publicKeyList.isEmpty()) {
            log.error("Public key not defined for " + keyFilePurpose);
            throw new SignatureVerificationException("Public key not defined");
        }
        // Keys are tried in file order, and the first one that verifies ends the call
        // successfully.
        for (String publicKey : publicKeyList) {
            try {
                // Any exception counts as no match and moves on to the next key. This covers a PEM
                // that is not an EC key, a parse error, and a JWS algorithm the ECDSA verifier
                // rejects.
                final ECKey signingPublicKey = (ECKey) ECKey.parseFromPEMEncodedObjects(publicKey);
                JWSVerifier verifier = new ECDSAVerifier(signingPublicKey);
                if (jws.verify(verifier)) {
                    return;
                }
            } catch (Throwable e) {
                // ignore and continue
            }
        }
        // Reached when no key verified, including the case where every key failed to parse.
        log.error("Signature verification failed, no matching public key found");
        throw new SignatureVerificationException("Signature verification failed");
    }


}
