/* Stand-in for the maker's crypto provider (not available here): input of KeyGenerator "AvTLSMasterSecret". */
package by.peltelin.crypto.provider;

import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;

public class AvTLSMasterSecretParameterSpec implements AlgorithmParameterSpec {
    private final byte[] peerValue;
    private final PrivateKey ownKey;

    public AvTLSMasterSecretParameterSpec(PublicVA peer, PrivateKey own) {
        this(peer.getValue(), own);
    }

    public AvTLSMasterSecretParameterSpec(PublicVB peer, PrivateKey own) {
        this(peer.getValue(), own);
    }

    private AvTLSMasterSecretParameterSpec(byte[] peerValue, PrivateKey own) {
        this.peerValue = peerValue;
        this.ownKey = own;
    }

    byte[] peerValue() {
        return peerValue.clone();
    }

    PrivateKey ownKey() {
        return ownKey;
    }
}
