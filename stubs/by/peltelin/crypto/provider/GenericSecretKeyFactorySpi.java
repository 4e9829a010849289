/* Stand-in for the maker's crypto provider (not available here): SecretKeyFactory "Generic". */
package by.peltelin.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

class GenericSecretKeyFactorySpi extends SecretKeyFactorySpi {
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof SecretKeyGenericSpec)) {
            throw new InvalidKeySpecException("SecretKeyGenericSpec required");
        }
        return new GenericSecretKey(((SecretKeyGenericSpec) keySpec).getKey());
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
        byte[] enc = key.getEncoded();
        if (enc == null || !keySpec.isAssignableFrom(SecretKeyGenericSpec.class)) {
            throw new InvalidKeySpecException("Only raw keys to SecretKeyGenericSpec");
        }
        return new SecretKeyGenericSpec(enc, null);
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        byte[] enc = key.getEncoded();
        if (enc == null) {
            throw new InvalidKeyException("Key has no encoding");
        }
        return new GenericSecretKey(enc);
    }
}
