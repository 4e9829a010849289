/* Stand-in for the maker's crypto provider (not available here): KeyGenerator "AvTLSMasterSecret" (BDH agreement). */
package by.peltelin.crypto.provider;

import by.peltelin.crypto.pkcs11.provider.bign.SecretKeyAvTLSMasterSecret;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/** z = v^x mod p, with v the peer's value (1 < v < p-1) and x the own private exponent. */
class AvTLSMasterSecretGeneratorSpi extends KeyGeneratorSpi {
    private byte[] peer;
    private BdhPrivateKey own;

    @Override
    protected void engineInit(SecureRandom random) {
        throw new InvalidParameterException("Use AvTLSMasterSecretParameterSpec");
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        throw new InvalidParameterException("Use AvTLSMasterSecretParameterSpec");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof AvTLSMasterSecretParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AvTLSMasterSecretParameterSpec required");
        }
        AvTLSMasterSecretParameterSpec s = (AvTLSMasterSecretParameterSpec) params;
        if (!(s.ownKey() instanceof BdhPrivateKey)) {
            throw new InvalidAlgorithmParameterException("Own key must be a Bdh private key");
        }
        this.peer = s.peerValue();
        this.own = (BdhPrivateKey) s.ownKey();
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (own == null) {
            throw new IllegalStateException("Not initialized");
        }
        BigInteger p = BdhKey.fromLE(own.p);
        BigInteger v = BdhKey.fromLE(peer);
        if (v.compareTo(BigInteger.ONE) <= 0 || v.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new ProviderException("Peer BDH value out of range");
        }
        BigInteger z = v.modPow(BdhKey.fromLE(own.value), p);
        return new SecretKeyAvTLSMasterSecret(BdhKey.toLE(z, own.p.length));
    }
}
