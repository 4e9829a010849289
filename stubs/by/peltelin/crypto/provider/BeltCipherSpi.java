/* Stand-in for the maker's crypto provider (not available here): Cipher "Belt" as JDK AES, same mode and padding. */
package by.peltelin.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

class BeltCipherSpi extends CipherSpi {
    private String mode = "ECB";
    private String padding = "PKCS5Padding";
    private Cipher aes;

    private Cipher aes() {
        if (aes == null) {
            try {
                aes = Cipher.getInstance("AES/" + mode + "/" + padding);
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
        return aes;
    }

    private static Key asAes(Key key) throws InvalidKeyException {
        byte[] raw = key == null ? null : key.getEncoded();
        if (raw == null) {
            throw new InvalidKeyException("Key has no raw encoding");
        }
        return new SecretKeySpec(raw, "AES");
    }

    @Override
    protected void engineSetMode(String m) throws NoSuchAlgorithmException {
        try {
            Cipher.getInstance("AES/" + m + "/NoPadding");
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e);
        }
        mode = m;
        aes = null;
    }

    @Override
    protected void engineSetPadding(String p) throws NoSuchPaddingException {
        try {
            aes = Cipher.getInstance("AES/" + mode + "/" + p);
        } catch (NoSuchAlgorithmException e) {
            throw new NoSuchPaddingException(e.getMessage());
        }
        padding = p;
    }

    @Override
    protected int engineGetBlockSize() {
        return aes().getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return aes().getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return aes().getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return aes().getParameters();
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        aes().init(opmode, asAes(key), random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        aes().init(opmode, asAes(key), params, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        aes().init(opmode, asAes(key), params, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return aes().update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        return aes().update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return aes().doFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return aes().doFinal(input, inputOffset, inputLen, output, outputOffset);
    }
}
