package at.prilara.bindingclient;

import java.io.IOException;

/**
 * Thrown if the current redirect will be handled by the ProcessStrategy
 */
class RedirectForSuccessException extends IOException {
    /**
     * Built without a message, so getMessage() is null; only url carries data.
     */
    final String url;

    RedirectForSuccessException(String url) {
        this.url = url;
    }
}
