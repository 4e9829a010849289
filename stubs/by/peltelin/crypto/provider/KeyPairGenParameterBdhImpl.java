/* Stand-in for the maker's crypto provider (not available here): BDH domain parameters. */
package by.peltelin.crypto.provider;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/** l = bit length of p, r = bit length of the private exponent; p and g are little-endian. */
public class KeyPairGenParameterBdhImpl implements AlgorithmParameterSpec {
    private final int l;
    private final int r;
    private final byte[] p;
    private final byte[] g;
    private final SecureRandom random;

    public KeyPairGenParameterBdhImpl(int l, int r, byte[] p, byte[] g, SecureRandom random) {
        this.l = l;
        this.r = r;
        this.p = p.clone();
        this.g = g.clone();
        this.random = random;
    }

    public int getL() {
        return l;
    }

    public int getR() {
        return r;
    }

    public byte[] getP() {
        return p.clone();
    }

    public byte[] getG() {
        return g.clone();
    }

    public SecureRandom getRandom() {
        return random;
    }
}
