/* Stand-in for the maker's crypto provider (not available here): BDH public key y = g^x mod p. */
package by.peltelin.crypto.provider;

import java.math.BigInteger;
import java.security.PublicKey;

class BdhPublicKey extends BdhKey implements PublicKey {
    private static final long serialVersionUID = 1L;

    BdhPublicKey(BigInteger y, byte[] p, byte[] g) {
        super(y, p, g);
    }
}
