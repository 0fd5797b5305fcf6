/*
 * Server information read from JSON with Gson: a maintenance flag and a minimum version. Fields
 * missing from the JSON keep their defaults of false and 0, and toString writes the object back as
 * JSON.
 */
package at.lanrotia.mobsig.library.dataClasses;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerInfo.class);
    private boolean maintenance;
    private int minversion;


    /**
     * Returns null rather than throwing when Gson rejects the input; the error is only logged.
     */
    public static ServerInfo fromJson(String json) {
        ServerInfo toReturn = null;
        try {
            toReturn = new Gson().fromJson(json, ServerInfo.class);
        } catch (Exception ex) {
            LOGGER.error("Exception", ex);
        }
        return toReturn;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public int getMinversion() {
        return minversion;
    }

    public boolean isMaintenance() {
        return maintenance;
    }
}
