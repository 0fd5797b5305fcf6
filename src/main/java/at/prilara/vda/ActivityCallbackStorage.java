/*
 * Mutable holder that keeps an error and a success callback, always replaced together by store,
 * plus a command processor replaced on its own by update.
 */
package at.prilara.vda;

import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.SlCommandProcessor;

class ActivityCallbackStorage {
    SlCommandProcessor slCommandProcessor = null;
    at.prilara.common.Error error = null;
    JsonObjectSuccess success = null;

    void store(at.prilara.common.Error error, JsonObjectSuccess success) {
        this.error = error;
        this.success = success;
    }

    void update(SlCommandProcessor vdaClientToStore) {
        this.slCommandProcessor = vdaClientToStore;
    }
}
