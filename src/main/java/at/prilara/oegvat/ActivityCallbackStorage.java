package at.prilara.oegvat;

import at.prilara.common.SlCommandProcessor;
import at.prilara.oegvat.openid.QrCallback;

/**
 * Holds callbacks and request data that are needed again later on.
 */
class ActivityCallbackStorage {

    /**
     * All fields stay null, and the request code stays 0, until a store or update call. Each call
     * overwrites the earlier value, so only the latest is kept.
     */
    SlCommandProcessor slCommandProcessor = null;
    at.prilara.common.Error errorHandler = null;
    QrCallback qrCallback = null;
    int vdaRequestCode;

    /**
     * Store an error handler and a request code on this storage.
     * @param error the error handler to store
     * @param vdaRequestCode the request code to store
     */
    void store(at.prilara.common.Error error, int vdaRequestCode) {
        this.errorHandler = error;
        this.vdaRequestCode = vdaRequestCode;
    }

    /**
     * Update an {@link SlCommandProcessor} on this storage.
     * @param vdaClientToStore the processor to store
     */
    void update(SlCommandProcessor vdaClientToStore) {
        this.slCommandProcessor = vdaClientToStore;
    }

    public void store(QrCallback callback) {
        this.qrCallback = callback;
    }
}
