/* Stand-in for the maker's crypto provider (not available here): belt/bhf MACs as a JDK HMAC. */
package by.peltelin.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.spec.SecretKeySpec;

class DelegatingMacSpi extends MacSpi {
    private final String jdkAlgorithm;
    private final Mac mac;

    DelegatingMacSpi(String jdkAlgorithm) throws NoSuchAlgorithmException {
        this.jdkAlgorithm = jdkAlgorithm;
        mac = Mac.getInstance(jdkAlgorithm);
    }

    @Override
    protected int engineGetMacLength() {
        return mac.getMacLength();
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] raw = key == null ? null : key.getEncoded();
        if (raw == null || raw.length == 0) {
            throw new InvalidKeyException("Key has no raw encoding");
        }
        // Any key's raw bytes become an HmacSHA256 key, so BeltMAC and HmacBhf give a 32-byte
        // HMAC-SHA256 here, not a belt MAC.
        mac.init(new SecretKeySpec(raw, jdkAlgorithm), params);
    }

    @Override
    protected void engineUpdate(byte input) {
        mac.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        mac.update(input, offset, len);
    }

    @Override
    protected byte[] engineDoFinal() {
        return mac.doFinal();
    }

    @Override
    protected void engineReset() {
        mac.reset();
    }
}
