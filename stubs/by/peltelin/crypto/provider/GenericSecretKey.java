/* Stand-in for the maker's crypto provider (not available here): raw "Generic" secret key. */
package by.peltelin.crypto.provider;

import java.util.Arrays;
import javax.crypto.SecretKey;

class GenericSecretKey implements SecretKey, Destroyable {
    private static final long serialVersionUID = 1L;
    private final byte[] key;
    private boolean destroyed;

    GenericSecretKey(byte[] key) {
        this.key = key.clone();
    }

    @Override
    public String getAlgorithm() {
        return "Generic";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }

    @Override
    public void destroy() {
        Arrays.fill(key, (byte) 0);
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
