/* Stand-in for the maker's crypto provider (not available here): KeyPairGenerator "BDHEphemer". */
package by.peltelin.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/** x: random non-zero number of at most r bits; y = g^x mod p. */
class BdhKeyPairGeneratorSpi extends KeyPairGeneratorSpi {
    private KeyPairGenParameterBdhImpl params;
    private SecureRandom random;

    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new InvalidParameterException("Use KeyPairGenParameterBdhImpl");
    }

    @Override
    public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(spec instanceof KeyPairGenParameterBdhImpl)) {
            throw new InvalidAlgorithmParameterException("KeyPairGenParameterBdhImpl required");
        }
        KeyPairGenParameterBdhImpl s = (KeyPairGenParameterBdhImpl) spec;
        BigInteger p = BdhKey.fromLE(s.getP());
        BigInteger g = BdhKey.fromLE(s.getG());
        if (p.bitLength() != s.getL() || s.getR() <= 0 || s.getR() >= s.getL()) {
            throw new InvalidAlgorithmParameterException("Inconsistent l, r or p");
        }
        if (g.compareTo(BigInteger.ONE) <= 0 || g.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new InvalidAlgorithmParameterException("g out of range");
        }
        this.params = s;
        this.random = s.getRandom() != null ? s.getRandom() : random;
    }

    @Override
    public KeyPair generateKeyPair() {
        if (params == null) {
            throw new IllegalStateException("Not initialized");
        }
        SecureRandom rnd = random;
        if (rnd == null) {
            try {
                rnd = SecureRandom.getInstance("DRBG");
            } catch (NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            }
        }
        byte[] pLE = params.getP();
        byte[] gLE = params.getG();
        BigInteger p = BdhKey.fromLE(pLE);
        BigInteger x;
        do {
            x = new BigInteger(params.getR(), rnd);
        } while (x.signum() == 0);
        BigInteger y = BdhKey.fromLE(gLE).modPow(x, p);
        return new KeyPair(new BdhPublicKey(y, pLE, gLE), new BdhPrivateKey(x, pLE, gLE));
    }
}
