package at.prilara.bindingclient;

import java.io.IOException;

/**
 * Thrown if authentication is required, passes through the authentication URL
 */
class AuthRequiredException extends IOException {
    /**
     * Built without a message, so getMessage() is null; only url carries data.
     */
    final String url;

    AuthRequiredException(String url) {
        this.url = url;
    }
}
