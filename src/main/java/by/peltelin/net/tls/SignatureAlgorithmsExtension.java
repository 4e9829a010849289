/*
 * Encodes and parses the signature_algorithms extension body as a two-byte byte count followed by
 * two-byte algorithm pairs. The given list is copied at construction.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * signature_algorithms (RFC 5246, 7.4.1.4.1): a 2-byte length and the hash and signature pairs.
 */
class SignatureAlgorithmsExtension extends Extension {
    static final int ID = 13;

    private final List<SignatureAndHashAlgorithm> algorithms;

    SignatureAlgorithmsExtension(List<SignatureAndHashAlgorithm> algorithms) {
        super(ID);
        this.algorithms = new ArrayList<SignatureAndHashAlgorithm>(algorithms);
    }

    static SignatureAlgorithmsExtension read(InputStream in) throws IOException {
        int length = new DataInputStream(in).readUnsignedShort();
        Util.checkAvailable(length, in);
        List<SignatureAndHashAlgorithm> algorithms = new ArrayList<SignatureAndHashAlgorithm>();
        // Each pair takes two bytes, so a length of 4 reads two pairs.
        for (int i = 0; i + 1 < length; i += 2) {
            algorithms.add(SignatureAndHashAlgorithm.read(in));
        }
        return new SignatureAlgorithmsExtension(algorithms);
    }

    @Override
    byte[] getEncoded() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The length counts bytes, two per pair: three algorithms give 6, written as 0x00, 0x06.
        baos.write((algorithms.size() * 2) >>> 8);
        baos.write(algorithms.size() * 2);
        for (SignatureAndHashAlgorithm algorithm : algorithms) {
            algorithm.write(baos);
        }
        return baos.toByteArray();
    }

    List<SignatureAndHashAlgorithm> getSupportedSignatureAlgorithms() {
        // Returns the internal list itself, so changes made by the caller affect what getEncoded
        // writes.
        return algorithms;
    }

    @Override
    public String toString() {
        return "signature_algorithms = " + algorithms;
    }
}
