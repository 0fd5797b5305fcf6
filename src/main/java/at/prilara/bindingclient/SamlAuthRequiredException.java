package at.prilara.bindingclient;

import java.io.IOException;

/**
 * Thrown if authentication is required, passes through the authentication URL
 */
class SamlAuthRequiredException extends IOException {
    /**
     * Built without a message, so getMessage() is null; only url carries data.
     */
    final String url;

    SamlAuthRequiredException(String url) {
        this.url = url;
    }
}
