/* Stand-in for the maker's crypto provider (not available here): raw bytes of a "Generic" secret key. */
package by.peltelin.crypto.provider;

import java.security.spec.KeySpec;

public class SecretKeyGenericSpec implements KeySpec {
    private final byte[] key;

    /** The algorithm argument is accepted for call compatibility and not used. */
    public SecretKeyGenericSpec(byte[] key, String algorithm) {
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}
