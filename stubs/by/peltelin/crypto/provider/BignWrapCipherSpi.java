/* Stand-in for the maker's crypto provider (not available here): Cipher "BignWrap" as ECIES-style EC key wrap. */
package by.peltelin.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * token = [len of ephemeral X.509 public key][that encoding][AES-GCM(KEK, zero IV, header || key)],
 * KEK = SHA-256(ECDH(ephemeral, recipient)).
 */
class BignWrapCipherSpi extends CipherSpi {
    private int mode;
    private Key key;
    private byte[] header;
    private SecureRandom random;

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(params instanceof KeyHeaderWrapParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyHeaderWrapParameterSpec required");
        }
        if (opmode == Cipher.WRAP_MODE) {
            this.key = EcKeys.toPublic(key);
        } else if (opmode == Cipher.UNWRAP_MODE) {
            this.key = EcKeys.toPrivate(key);
        } else {
            throw new UnsupportedOperationException("Only WRAP_MODE and UNWRAP_MODE");
        }
        this.mode = opmode;
        this.header = ((KeyHeaderWrapParameterSpec) params).getHeader();
        this.random = random;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        throw new InvalidKeyException("KeyHeaderWrapParameterSpec required");
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("KeyHeaderWrapParameterSpec required");
    }

    @Override
    protected byte[] engineWrap(Key toWrap) throws InvalidKeyException {
        if (mode != Cipher.WRAP_MODE) {
            throw new IllegalStateException("Not in WRAP_MODE");
        }
        byte[] raw = toWrap.getEncoded();
        if (raw == null) {
            throw new InvalidKeyException("Key has no encoding");
        }
        byte[] plain = new byte[header.length + raw.length];
        System.arraycopy(header, 0, plain, 0, header.length);
        System.arraycopy(raw, 0, plain, header.length, raw.length);
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            ECPublicKey recipient = (ECPublicKey) key;
            if (random != null) {
                kpg.initialize(recipient.getParams(), random);
            } else {
                kpg.initialize(recipient.getParams());
            }
            KeyPair eph = kpg.generateKeyPair();
            byte[] ephEnc = eph.getPublic().getEncoded();
            if (ephEnc.length > 255) {
                throw new InvalidKeyException("Curve too large for this token format");
            }
            byte[] sealed = gcm(Cipher.ENCRYPT_MODE, eph.getPrivate(), recipient, plain);
            byte[] token = new byte[1 + ephEnc.length + sealed.length];
            token[0] = (byte) ephEnc.length;
            System.arraycopy(ephEnc, 0, token, 1, ephEnc.length);
            System.arraycopy(sealed, 0, token, 1 + ephEnc.length, sealed.length);
            return token;
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("Wrap failed", e);
        } finally {
            Arrays.fill(plain, (byte) 0);
            Arrays.fill(raw, (byte) 0);
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrapped, String algorithm, int type)
            throws InvalidKeyException, NoSuchAlgorithmException {
        if (mode != Cipher.UNWRAP_MODE) {
            throw new IllegalStateException("Not in UNWRAP_MODE");
        }
        if (type != Cipher.SECRET_KEY) {
            throw new InvalidKeyException("Only secret keys");
        }
        int len = wrapped.length > 0 ? wrapped[0] & 0xFF : 0;
        if (wrapped.length < 1 + len + 16 + header.length) {
            throw new InvalidKeyException("Token too short");
        }
        byte[] plain = null;
        try {
            PublicKey eph = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Arrays.copyOfRange(wrapped, 1, 1 + len)));
            plain = gcm(Cipher.DECRYPT_MODE, (PrivateKey) key, eph,
                    Arrays.copyOfRange(wrapped, 1 + len, wrapped.length));
            if (!MessageDigest.isEqual(header, Arrays.copyOf(plain, header.length))) {
                throw new InvalidKeyException("Key header mismatch");
            }
            return new GenericSecretKey(Arrays.copyOfRange(plain, header.length, plain.length));
        } catch (AEADBadTagException e) {
            throw new InvalidKeyException("Token not authentic", e);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("Unwrap failed", e);
        } finally {
            if (plain != null) {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    /** AES-GCM under KEK = SHA-256(ECDH(priv, pub)), 12-byte zero IV (KEK is fresh per wrap). */
    private static byte[] gcm(int opmode, PrivateKey priv, PublicKey pub, byte[] in) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(priv);
        ka.doPhase(pub, true);
        byte[] z = ka.generateSecret();
        byte[] kek = MessageDigest.getInstance("SHA-256").digest(z);
        Arrays.fill(z, (byte) 0);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(opmode, new SecretKeySpec(kek, "AES"), new GCMParameterSpec(128, new byte[12]));
        Arrays.fill(kek, (byte) 0);
        return aes.doFinal(in);
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("No modes");
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("No paddings");
    }

    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        throw new IllegalStateException("Wrap/unwrap only");
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        throw new IllegalStateException("Wrap/unwrap only");
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new IllegalStateException("Wrap/unwrap only");
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        throw new IllegalStateException("Wrap/unwrap only");
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new IllegalStateException("Wrap/unwrap only");
    }
}
