/*
 * Receives how an authentication run ends: an error with extra parameters, or success.
 */
package at.prilara.authclient;

import java.util.Map;

public interface Delegate {

    void error(Throwable throwable, Map<String, String> extraParams);

    void success(String lastRedirectUrl);

    default void successWithCookie(String lastRedirectUrl, String cookie) {};

}
