/* Stand-in for the maker's crypto provider (not available here): bign/BDS signatures as a JDK EC signature. */
package by.peltelin.crypto.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

class DelegatingSignatureSpi extends SignatureSpi {
    private final Signature sig;

    DelegatingSignatureSpi(String jdkAlgorithm) throws NoSuchAlgorithmException {
        sig = Signature.getInstance(jdkAlgorithm);
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        sig.initVerify(EcKeys.toPublic(publicKey));
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        sig.initSign(EcKeys.toPrivate(privateKey));
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
        sig.initSign(EcKeys.toPrivate(privateKey), random);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        sig.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        sig.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        // The result is a DER-encoded ECDSA-over-SHA-256 signature whose length varies, not a bign
        // signature.
        return sig.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        return sig.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException("No parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException("No parameters");
    }
}
