/* Stand-in for the maker's crypto provider (not available here): KeyFactory "Bdh" (export only). */
package by.peltelin.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

class BdhKeyFactorySpi extends KeyFactorySpi {
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        if (!(key instanceof BdhKey) || !keySpec.isAssignableFrom(KeyBdhSpec.class)) {
            throw new InvalidKeySpecException("Only Bdh keys to KeyBdhSpec");
        }
        BdhKey k = (BdhKey) key;
        return keySpec.cast(new KeyBdhSpec(k.value, k.p, k.g));
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("Not supported");
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("Not supported");
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        throw new InvalidKeyException("Not supported");
    }
}
