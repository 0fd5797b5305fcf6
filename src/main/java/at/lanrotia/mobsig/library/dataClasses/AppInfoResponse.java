/*
 * Holds the status, newAES, session id and app-token list of an app-info reply, keeping the tokens
 * ordered most recently used first. setAppTokenData replaces the whole list, then sorts it and
 * logs each entry at debug level.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppInfoResponse implements Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppInfoResponse.class);

    // status of the message
    public Status status = null;
    public String newAES = null;
    public String sessionId = null;
    private final List<AppTokenInfo> data = new ArrayList<>();

    public void setAppTokenData(List<AppTokenInfo> dataToSet) {
        // Clearing first makes each call a full replacement; a null argument leaves the list
        // empty.
        this.data.clear();
        if (dataToSet != null) {
            this.data.addAll(dataToSet);
        }

        // AppTokens with the latest date first
        if (this.data.size() > 1) {
            Collections.sort(this.data, new Comparator<AppTokenInfo>() {
                @Override
                public int compare(AppTokenInfo t1, AppTokenInfo t2) {
                    // Swapped arguments give descending order on the raw lastUsed strings,
                    // compared lexicographically, so "9" sorts ahead of "20".
                    return t2.lastUsed.compareTo(t1.lastUsed);
                }
            });
        }

        for (AppTokenInfo d : this.data) {
            LOGGER.debug(d.appToken + ": last used " + d.lastUsed);
        }

    }

    public List<AppTokenInfo> getAppTokenData() {
        // Returns the internal list itself, so a caller's changes alter this response.
        return this.data;
    }

    public boolean hasStatusOk() {
        return this.status == Status.OK;
    }

}
