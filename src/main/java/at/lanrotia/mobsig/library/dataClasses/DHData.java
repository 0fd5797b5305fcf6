/*
 * Pairs a shared KeyParameter with a public key string; both are set once in the constructor and
 * only read afterwards.
 */
package at.lanrotia.mobsig.library.dataClasses;

import org.spongycastle.crypto.params.KeyParameter;

public class DHData {

    private KeyParameter sharedKey = null;
    private String publicKey = null;

    public DHData(KeyParameter sharedKey, String publicKey) {
        this.sharedKey = sharedKey;
        this.publicKey = publicKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public KeyParameter getSharedKey() {
        return sharedKey;
    }

}
