/* Stand-in for the maker's crypto provider (not available here): bign/BDS keys are plain EC keys here. */
package by.peltelin.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** Converts a non-EC key object (e.g. a "Bign"/"Bds" wrapper) to an EC key through its encoding. */
final class EcKeys {
    private EcKeys() {
    }

    static ECPublicKey toPublic(Key key) throws InvalidKeyException {
        if (key instanceof ECPublicKey) {
            return (ECPublicKey) key;
        }
        return (ECPublicKey) convert(key, true);
    }

    static ECPrivateKey toPrivate(Key key) throws InvalidKeyException {
        if (key instanceof ECPrivateKey) {
            return (ECPrivateKey) key;
        }
        return (ECPrivateKey) convert(key, false);
    }

    private static Key convert(Key key, boolean pub) throws InvalidKeyException {
        if (key == null || key instanceof ECKey || key.getEncoded() == null) {
            throw new InvalidKeyException("Unusable key: " + (key == null ? null : key.getAlgorithm()));
        }
        try {
            KeyFactory kf = KeyFactory.getInstance("EC");
            return pub ? kf.generatePublic(new X509EncodedKeySpec(key.getEncoded()))
                    : kf.generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new InvalidKeyException("Cannot read key as EC: " + key.getAlgorithm(), e);
        }
    }
}
