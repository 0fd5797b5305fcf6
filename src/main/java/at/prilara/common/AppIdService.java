/*
 * Contract for reading the current and previous app IDs and for rotating to a new one.
 */
package at.prilara.common;

public interface AppIdService {
    String getCurrentAppId();
    String getPreviousAppId();
    String generateNewAppId();
}
