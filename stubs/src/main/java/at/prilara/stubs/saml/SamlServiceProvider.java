// Stand-in for the service-provider half of SAML that a web application behind a SAML login runs
// (the Auth tab's SAML SP, and any other stand-in that sends its users to the SAML IdP stand-in,
// such as the binding service): the AuthnRequest it sends (HTTP-Redirect binding) and the check of
// what comes back, an artifact resolved at the IdP or a posted SAMLResponse (Assertion signature,
// issuer, audience, recipient, validity; for its own requests InResponseTo one still open).
package at.prilara.stubs.saml;

import static at.prilara.stubs.http.Exchanges.enc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

public final class SamlServiceProvider {

    private final String entityId;
    private final String acsUrl;
    private final SamlIdpStandIn idp;
    private final X509Certificate idpCertificate;
    private final Set<String> openRequests = ConcurrentHashMap.newKeySet();

    /**
     * An SP named entityId whose assertion consumer service is acsUrl, trusting the given IdP (its
     * URLs and its signing certificate).
     */
    public SamlServiceProvider(String entityId, String acsUrl, SamlIdpStandIn idp) {
        this.entityId = entityId;
        this.acsUrl = acsUrl;
        this.idp = idp;
        this.idpCertificate = idp.getCertificate();
    }

    /** Where to send the user: the IdP's SSO URL with a new AuthnRequest (artifact back to the ACS). */
    public String loginUrl(String relayState) throws Exception {
        String id = idp.newId();
        openRequests.add(id);
        String request = "<samlp:AuthnRequest xmlns:samlp=\"" + SamlIdpStandIn.PROTOCOL + "\" xmlns:saml=\""
                + SamlIdpStandIn.ASSERTION + "\" ID=\"" + id + "\" Version=\"2.0\" IssueInstant=\""
                + SamlIdpStandIn.instant(System.currentTimeMillis()) + "\" Destination=\"" + idp.getSsoUrl()
                + "\" AssertionConsumerServiceURL=\"" + SamlIdpStandIn.escape(acsUrl)
                + "\" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact\">"
                + "<saml:Issuer>" + SamlIdpStandIn.escape(entityId) + "</saml:Issuer></samlp:AuthnRequest>";
        return idp.getSsoUrl() + "?SAMLRequest=" + enc(SamlIdpStandIn.deflate(request))
                + (relayState == null ? "" : "&RelayState=" + enc(relayState));
    }

    /**
     * Resolves an artifact that came to the ACS at the IdP and returns the signed-in subject
     * (NameID); throws GeneralSecurityException for anything but a valid assertion meant for this
     * SP and one of its open requests.
     */
    public String subjectOf(String artifact) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(idp.getBaseUrl() + SamlIdpStandIn.ARTIFACT_PATH
                + "?SAMLart=" + enc(String.valueOf(artifact))).openConnection();
        if (c.getResponseCode() != 200) {
            throw new GeneralSecurityException("artifact not resolved: " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            Element confirmation = check(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!openRequests.remove(confirmation.getAttribute("InResponseTo"))) {
                throw new GeneralSecurityException("assertion does not answer a login of this SP");
            }
            return confirmation.getOwnerDocument().getElementsByTagNameNS(SamlIdpStandIn.ASSERTION, "NameID").item(0).getTextContent();
        }
    }

    /**
     * The subject of a SAMLResponse posted to the ACS (HTTP-POST binding, for an AuthnRequest the
     * SP made itself), or null when it is not a valid assertion meant for this SP.
     */
    public String subjectOfPosted(String samlResponse) {
        try {
            Element confirmation = check(new String(Base64.getDecoder().decode(samlResponse), StandardCharsets.UTF_8));
            return confirmation.getOwnerDocument().getElementsByTagNameNS(SamlIdpStandIn.ASSERTION, "NameID").item(0).getTextContent();
        } catch (Exception e) {
            return null;
        }
    }

    /** Checks a Response: its Assertion signed by the IdP, issuer, audience, recipient, validity. */
    private Element check(String xml) throws Exception {
        Document doc = SamlIdpStandIn.parse(xml);
        Element assertion = (Element) doc.getElementsByTagNameNS(SamlIdpStandIn.ASSERTION, "Assertion").item(0);
        NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (assertion == null || signatures.getLength() != 1) {
            throw new GeneralSecurityException("no signed assertion");
        }
        assertion.setIdAttribute("ID", true);
        DOMValidateContext context = new DOMValidateContext(idpCertificate.getPublicKey(), signatures.item(0));
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        Reference ref = (Reference) signature.getSignedInfo().getReferences().get(0);
        if (!signature.validate(context) || !ref.getURI().equals("#" + assertion.getAttribute("ID"))) {
            throw new GeneralSecurityException("assertion signature not valid");
        }
        Element confirmation = (Element) assertion.getElementsByTagNameNS(SamlIdpStandIn.ASSERTION, "SubjectConfirmationData").item(0);
        Element conditions = (Element) assertion.getElementsByTagNameNS(SamlIdpStandIn.ASSERTION, "Conditions").item(0);
        long now = System.currentTimeMillis();
        if (!idp.getEntityId().equals(text(assertion, "Issuer"))
                || !entityId.equals(text(assertion, "Audience"))
                || !acsUrl.equals(confirmation.getAttribute("Recipient"))
                || now < SamlIdpStandIn.millis(conditions.getAttribute("NotBefore"))
                || now >= SamlIdpStandIn.millis(confirmation.getAttribute("NotOnOrAfter"))) {
            throw new GeneralSecurityException("assertion not meant for this SP");
        }
        return confirmation;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(SamlIdpStandIn.ASSERTION, name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
