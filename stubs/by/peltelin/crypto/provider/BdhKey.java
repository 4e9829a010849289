/* Stand-in for the maker's crypto provider (not available here): common part of the BDH keys. */
package by.peltelin.crypto.provider;

import java.math.BigInteger;
import java.security.Key;
import java.security.ProviderException;
import java.util.Arrays;

/** BDH key: value, p and g kept as little-endian arrays of p's byte length. */
abstract class BdhKey implements Key, Destroyable {
    private static final long serialVersionUID = 1L;
    final byte[] value;
    final byte[] p;
    final byte[] g;
    private boolean destroyed;

    BdhKey(BigInteger value, byte[] p, byte[] g) {
        this.p = p.clone();
        this.g = toLE(fromLE(g), p.length);
        this.value = toLE(value, p.length);
    }

    @Override
    public String getAlgorithm() {
        return "Bdh";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return value.clone();
    }

    @Override
    public void destroy() {
        Arrays.fill(value, (byte) 0);
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Unsigned little-endian octets to a number. */
    static BigInteger fromLE(byte[] le) {
        byte[] be = new byte[le.length];
        for (int i = 0; i < le.length; i++) {
            be[i] = le[le.length - 1 - i];
        }
        return new BigInteger(1, be);
    }

    /** A non-negative number to little-endian octets of the given length. */
    static byte[] toLE(BigInteger v, int len) {
        byte[] be = v.toByteArray();
        byte[] le = new byte[len];
        for (int i = 0; i < be.length; i++) {
            byte b = be[be.length - 1 - i];
            if (i < len) {
                le[i] = b;
            } else if (b != 0) {
                throw new ProviderException("Value does not fit in " + len + " bytes");
            }
        }
        return le;
    }
}
