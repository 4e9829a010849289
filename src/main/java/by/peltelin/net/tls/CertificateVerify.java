/*
 * Holds the signature carried in a CertificateVerify message and moves it to and from the wire.
 * read uses the protocol version to decide whether a signature-and-hash algorithm comes first, and
 * write includes the algorithm only when one is set. The signature itself uses the length-prefixed
 * value helpers of ServerBDHParams.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CertificateVerify: from TLS 1.2 on the signature algorithm precedes the signature.
 */
class CertificateVerify implements Handshake.Body {
    private final byte[] signature;
    private final SignatureAndHashAlgorithm algorithm;

    /**
     * A null algorithm is left out of the message, as before TLS 1.2.
     */
    CertificateVerify(byte[] signature, SignatureAndHashAlgorithm algorithm) {
        this.signature = signature;
        this.algorithm = algorithm;
    }

    static CertificateVerify read(InputStream in, ProtocolVersion protocolVersion) throws IOException {
        SignatureAndHashAlgorithm algorithm = null;
        // TLS 1.2 and later read the algorithm before the signature; for earlier versions it stays
        // null, so writing the message again leaves it out too.
        if (protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0) {
            algorithm = SignatureAndHashAlgorithm.read(in);
        }
        return new CertificateVerify(ServerBDHParams.readValue(in), algorithm);
    }

    @Override
    public void write(OutputStream out) throws IOException {
        // The check depends on the field, not on a version, so the caller chooses the wire form by
        // passing or withholding an algorithm.
        if (algorithm != null) {
            algorithm.write(out);
        }
        ServerBDHParams.writeValue(out, signature);
    }

    byte[] getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "struct {\nalgorithm = " + algorithm + "\nsignature = " + Util.toHexString(signature, ' ')
                + ";\n} CertificateVerify;";
    }
}
