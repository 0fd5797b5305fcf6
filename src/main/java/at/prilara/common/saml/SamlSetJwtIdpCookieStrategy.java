/*
 * A SAML process step that presets the jwtidp cookie to a given token and adds nothing when the
 * token is null. It also stores the VdaHeader in the vdaHeader field inherited from
 * SamlProcessStrategy.
 */
package at.prilara.common.saml;

import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.authclient.SamlProcessStrategy;
import at.prilara.common.VdaHeader;
import at.prilara.utils.SimpleCookieJar;

public class SamlSetJwtIdpCookieStrategy extends SamlProcessStrategy {

    private final String jwtValue;

    public SamlSetJwtIdpCookieStrategy(VdaHeader vdaHeader, SamlCompletionStrategy completionStrategy, String jwt) {
        super(completionStrategy);
        this.jwtValue = jwt;
        this.vdaHeader = vdaHeader;
    }

    @Override
    public void fillCookieJar(SimpleCookieJar cookieJar) {
        if (jwtValue != null) {
            cookieJar.addCookie(String.format("%s=%s", "jwtidp", jwtValue));
        }
    }
}
