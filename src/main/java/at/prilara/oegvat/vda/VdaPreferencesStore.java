/*
 * Declares reading and writing of boolean flags by key, with a fallback value for reads.
 */
package at.prilara.oegvat.vda;

public interface VdaPreferencesStore {
    boolean getBoolean(String prefKey, boolean defaultValue);
    void putBoolean(String prefKey, boolean b);
}
