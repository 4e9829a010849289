/* Stand-in for the maker's crypto provider (not available here): key made by KeyGenerator "AvTLSMasterSecret". */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.provider.Destroyable;
import java.util.Arrays;
import javax.crypto.SecretKey;

public class SecretKeyAvTLSMasterSecret implements SecretKey, Destroyable {
    private static final long serialVersionUID = 1L;
    private final byte[] value;
    private boolean destroyed;

    /** value: the shared BDH value, little-endian. */
    public SecretKeyAvTLSMasterSecret(byte[] value) {
        this.value = value.clone();
    }

    @Override
    public String getAlgorithm() {
        return "AvTLSMasterSecret";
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

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
