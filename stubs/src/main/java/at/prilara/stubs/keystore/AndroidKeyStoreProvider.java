// Stand-in for the Android key store (the device part Robolectric doesn't give): the JCA provider
// "AndroidKeyStore" the app asks for by name.
package at.prilara.stubs.keystore;

import java.security.Provider;
import java.security.Security;
import java.util.function.Supplier;

/**
 * The JCA provider "AndroidKeyStore" of the stand-in key store. It offers:
 * <ul>
 *   <li>KeyStore "AndroidKeyStore": in-memory, shared by the whole process (see
 *       {@link AndroidKeyStoreSpi});</li>
 *   <li>KeyPairGenerator "EC" and "RSA", initialised with a KeyGenParameterSpec (or the legacy
 *       KeyPairGeneratorSpec): real key pairs, stored under the spec's alias with a self-signed
 *       certificate, or with an attested chain when the spec carries an attestation challenge
 *       (see {@link AndroidKeyStoreKeyPairGenerator});</li>
 *   <li>KeyFactory "EC" and "RSA": getKeySpec(privateKey, KeyInfo.class) tells that the key lives
 *       in the TEE, with the user authentication settings it was created with.</li>
 * </ul>
 * There is no secure hardware and no user authentication behind it: the keys are ordinary key
 * objects of the JVM's other providers (Conscrypt under Robolectric, SunEC / SunRsaSign in a plain
 * JVM) that Signature and Cipher use directly, whether or not a biometric prompt ran before.
 *
 * <p>Call {@link #install()} before the app's code runs (in a test's setup, or when the program
 * starts). Like the device's provider it is added at the end of the provider list, so it never
 * answers requests that name no provider.
 */
public final class AndroidKeyStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /** The provider name, and the KeyStore type, the app asks for. */
    public static final String NAME = "AndroidKeyStore";

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android key store: in-memory keys, no secure hardware");
        service("KeyStore", NAME, AndroidKeyStoreSpi::new);
        service("KeyPairGenerator", "EC", () -> new AndroidKeyStoreKeyPairGenerator("EC"));
        service("KeyPairGenerator", "RSA", () -> new AndroidKeyStoreKeyPairGenerator("RSA"));
        service("KeyFactory", "EC", () -> new AndroidKeyStoreKeyFactory("EC"));
        service("KeyFactory", "RSA", () -> new AndroidKeyStoreKeyFactory("RSA"));
    }

    /**
     * Adds the provider to the JVM's list unless it is there already; returns the installed one.
     * Calling it again is harmless. A copy installed by another class loader (another Robolectric
     * sandbox) is replaced, since its classes would not know this loader's KeyGenParameterSpec.
     */
    public static synchronized Provider install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) {
            return present;
        }
        if (present != null && present.getClass().getName().equals(AndroidKeyStoreProvider.class.getName())) {
            Security.removeProvider(NAME);
            present = null;
        }
        if (present != null) {
            // Some other "AndroidKeyStore" provider (not this stand-in) is in place: leave it.
            return present;
        }
        Provider provider = new AndroidKeyStoreProvider();
        Security.addProvider(provider);
        return provider;
    }

    /** Removes the provider from the JVM's list (the stored keys stay until {@link #deleteAllEntries()}). */
    public static synchronized void uninstall() {
        Security.removeProvider(NAME);
    }

    /** Deletes every entry of the store, as wiping the device's key store would. */
    public static void deleteAllEntries() {
        KeyStoreContents.clear();
    }

    private void service(String type, String algorithm, Supplier<Object> factory) {
        putService(new StandInService(this, type, algorithm, factory));
    }

    /** A service that builds its implementation directly, without reflection or class loaders. */
    private static final class StandInService extends Service {
        private final transient Supplier<Object> factory;

        StandInService(Provider provider, String type, String algorithm, Supplier<Object> factory) {
            super(provider, type, algorithm, factory.getClass().getName(), null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }
    }
}
