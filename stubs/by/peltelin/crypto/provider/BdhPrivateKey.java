/* Stand-in for the maker's crypto provider (not available here): BDH private exponent x. */
package by.peltelin.crypto.provider;

import java.math.BigInteger;
import java.security.PrivateKey;

class BdhPrivateKey extends BdhKey implements PrivateKey {
    private static final long serialVersionUID = 1L;

    BdhPrivateKey(BigInteger x, byte[] p, byte[] g) {
        super(x, p, g);
    }
}
