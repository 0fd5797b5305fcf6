// Stand-in for the Android key store (the device part Robolectric doesn't give): KeyStore
// "AndroidKeyStore", an in-memory store shared by the whole process.
package at.prilara.stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * KeyStore "AndroidKeyStore". As on the device:
 * <ul>
 *   <li>load(null) / load(null, null) is all the loading there is; a stream or password is refused;</li>
 *   <li>every instance sees the same entries ({@link KeyStoreContents});</li>
 *   <li>getKey, getCertificate, getCertificateChain and getEntry give null for an unknown alias,
 *       deleteEntry of an unknown alias does nothing, passwords are neither needed nor allowed;</li>
 *   <li>getEntry(alias, null) gives PrivateKeyEntry / TrustedCertificateEntry;</li>
 *   <li>setKeyEntry with a private key already stored under the alias only replaces its chain;
 *       any other private key is imported (all purposes, no user authentication);</li>
 *   <li>store(...) is not supported.</li>
 * </ul>
 */
public final class AndroidKeyStoreSpi extends java.security.KeyStoreSpi {

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) {
            throw new IllegalArgumentException("InputStream not supported");
        }
        if (password != null) {
            throw new IllegalArgumentException("password not supported");
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) {
        // Any non-null parameter is refused here, unlike the Android key store, which accepts its
        // own load parameter that names a key store namespace.
        if (param != null) {
            throw new IllegalArgumentException("Unsupported param type: " + param.getClass());
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        KeyStoreContents.Entry entry = KeyStoreContents.get(alias);
        // Gives back the very key object that was stored, and only private keys exist here. The
        // Android key store instead gives a key backed by the store, whose private key material
        // cannot be read, and it also holds secret keys.
        return entry == null ? null : entry.key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        KeyStoreContents.Entry entry = KeyStoreContents.get(alias);
        if (entry == null || entry.isCertificate() || entry.chain == null) {
            return null;
        }
        return entry.chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        KeyStoreContents.Entry entry = KeyStoreContents.get(alias);
        if (entry == null || entry.chain == null || entry.chain.length == 0) {
            return null;
        }
        return entry.chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        KeyStoreContents.Entry entry = KeyStoreContents.get(alias);
        return entry == null ? null : new Date(entry.created.getTime());
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        if (password != null && password.length > 0) {
            throw new KeyStoreException("entries cannot be protected with passwords");
        }
        storeKey(alias, key, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Operation not supported because key encoding is unknown");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (alias == null || cert == null) {
            throw new NullPointerException(alias == null ? "alias == null" : "cert == null");
        }
        KeyStoreContents.Entry existing = KeyStoreContents.get(alias);
        if (existing != null && !existing.isCertificate()) {
            throw new KeyStoreException("Entry exists and is not a trusted certificate");
        }
        KeyStoreContents.put(alias, new KeyStoreContents.Entry(null, new Certificate[]{cert}, null));
    }

    @Override
    public void engineDeleteEntry(String alias) {
        KeyStoreContents.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(KeyStoreContents.aliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return KeyStoreContents.get(alias) != null;
    }

    @Override
    public int engineSize() {
        return KeyStoreContents.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        KeyStoreContents.Entry entry = KeyStoreContents.get(alias);
        return entry != null && !entry.isCertificate();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        KeyStoreContents.Entry entry = KeyStoreContents.get(alias);
        return entry != null && entry.isCertificate();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        if (cert == null) {
            return null;
        }
        for (String alias : KeyStoreContents.aliases()) {
            KeyStoreContents.Entry entry = KeyStoreContents.get(alias);
            if (entry != null && entry.chain != null && entry.chain.length > 0 && cert.equals(entry.chain[0])) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
            throws KeyStoreException, UnrecoverableEntryException {
        KeyStoreContents.Entry entry = KeyStoreContents.get(alias);
        if (entry == null) {
            return null;
        }
        if (entry.isPrivateKey()) {
            return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain.clone());
        }
        return new KeyStore.TrustedCertificateEntry(entry.chain[0]);
    }

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
            throws KeyStoreException {
        if (entry == null) {
            throw new KeyStoreException("entry == null");
        }
        // Only no protection, or a PasswordProtection without a password, gets through. The
        // Android key store also accepts KeyProtection, which this stub rejects.
        if (protParam != null && !(protParam instanceof KeyStore.PasswordProtection
                && ((KeyStore.PasswordProtection) protParam).getPassword() == null)) {
            throw new KeyStoreException("Unsupported protection parameter class: " + protParam.getClass().getName());
        }
        if (entry instanceof KeyStore.TrustedCertificateEntry) {
            engineSetCertificateEntry(alias, ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate());
        } else if (entry instanceof KeyStore.PrivateKeyEntry) {
            KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
            storeKey(alias, pke.getPrivateKey(), pke.getCertificateChain());
        } else {
            throw new KeyStoreException("Entry must be a PrivateKeyEntry or TrustedCertificateEntry; was " + entry);
        }
    }

    @Override
    public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
        KeyStoreContents.Entry entry = KeyStoreContents.get(alias);
        if (entry == null) {
            return false;
        }
        if (entryClass == KeyStore.PrivateKeyEntry.class) {
            return entry.isPrivateKey();
        }
        if (entryClass == KeyStore.TrustedCertificateEntry.class) {
            return entry.isCertificate();
        }
        return false;
    }

    private static void storeKey(String alias, Key key, Certificate[] chain)
            throws KeyStoreException {
        if (alias == null) {
            throw new NullPointerException("alias == null");
        }
        if (key instanceof PrivateKey) {
            if (chain == null || chain.length == 0) {
                throw new IllegalArgumentException("Must supply at least one Certificate with PrivateKey");
            }
            KeyStoreContents.Entry existing = KeyStoreContents.get(alias);
            if (existing != null && existing.isPrivateKey() && existing.key.equals(key)) {
                // The key of this very entry: like the device, keep key and authorizations and only
                // replace the certificate chain.
                KeyStoreContents.put(alias, new KeyStoreContents.Entry(existing.key, chain, existing.params));
                return;
            }
            KeyStoreContents.put(alias, new KeyStoreContents.Entry(key, chain, KeyParams.imported(alias, key)));
        } else {
            // A SecretKey is refused here, unlike the Android key store, which imports it as a
            // secret key entry.
            throw new KeyStoreException("Only PrivateKey is supported; was "
                    + (key == null ? "null" : key.getClass().getName()));
        }
    }
}
