// Stand-in for the Android key store (the device part Robolectric doesn't give): the entries the
// device would keep, here in memory while the same device (the running Application) lives.
package at.prilara.stubs.keystore;

import android.app.ActivityThread;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device-wide contents of the stand-in key store: alias to entry. Every KeyStore instance of
 * type "AndroidKeyStore" sees the same entries, as on the device, where they live in the key store
 * daemon and not in the KeyStore object.
 */
final class KeyStoreContents {

    /** One alias: a key with its chain and authorizations, or a trusted certificate. */
    static final class Entry {
        final Key key;                 // PrivateKey or null (certificate entry)
        final Certificate[] chain;     // leaf first; one certificate for a certificate entry
        final KeyParams params;        // null for a certificate entry
        final Date created;

        Entry(Key key, Certificate[] chain, KeyParams params) {
            this.key = key;
            this.chain = chain == null ? null : chain.clone();
            this.params = params;
            this.created = new Date();
        }

        boolean isPrivateKey() {
            return key instanceof PrivateKey;
        }

        boolean isCertificate() {
            return key == null;
        }
    }

    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    /** The Application the entries belong to: each Robolectric test runs a new one, a fresh device. */
    private static Object device;

    private KeyStoreContents() {
    }

    private static Map<String, Entry> entries() {
        Object application = ActivityThread.currentApplication();
        if (application != device) {
            ENTRIES.clear();
            device = application;
        }
        return ENTRIES;
    }

    static synchronized void put(String alias, Entry entry) {
        // A new entry under an existing alias replaces the old one, as generation and import do on
        // the device.
        entries().remove(alias);
        entries().put(alias, entry);
    }

    static synchronized Entry get(String alias) {
        return alias == null ? null : entries().get(alias);
    }

    static synchronized boolean remove(String alias) {
        return entries().remove(alias) != null;
    }

    static synchronized List<String> aliases() {
        return new ArrayList<>(entries().keySet());
    }

    static synchronized int size() {
        return entries().size();
    }

    static synchronized void clear() {
        ENTRIES.clear();
    }

    /** The entry whose key is the given key object (or equal to it), or null. */
    static synchronized Entry findByKey(Key key) {
        if (key == null) {
            return null;
        }
        for (Entry entry : entries().values()) {
            if (entry.key == key) {
                return entry;
            }
        }
        for (Entry entry : entries().values()) {
            if (entry.key != null && entry.key.equals(key)) {
                return entry;
            }
        }
        return null;
    }
}
