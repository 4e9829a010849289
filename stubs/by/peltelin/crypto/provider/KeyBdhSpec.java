/* Stand-in for the maker's crypto provider (not available here): BDH key value with p and g. */
package by.peltelin.crypto.provider;

import java.security.spec.KeySpec;

/** All arrays are little-endian and as long as p's encoding. */
public class KeyBdhSpec implements KeySpec {
    private final byte[] value;
    private final byte[] p;
    private final byte[] g;

    KeyBdhSpec(byte[] value, byte[] p, byte[] g) {
        this.value = value.clone();
        this.p = p.clone();
        this.g = g.clone();
    }

    public byte[] getValue() {
        return value.clone();
    }

    public byte[] getP() {
        return p.clone();
    }

    public byte[] getG() {
        return g.clone();
    }
}
