/*
 * Represents one hash and signature code pair. read returns the shared BELT_WITH_BIGN constant for
 * the pair 231, 231 and a new instance named "unknown" for any other pair. equals and hashCode
 * compare only the two codes, so a parsed pair matches the constant both by identity and with
 * equals, and lists of pairs can be searched with contains.
 */
package by.peltelin.net.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hash and signature algorithm pair (RFC 5246, 7.4.1.4.1). bign is 231 in this project, with
 * belt-hash beside it.
 */
final class SignatureAndHashAlgorithm {
    static final SignatureAndHashAlgorithm BELT_WITH_BIGN = new SignatureAndHashAlgorithm(231, 231, "BeltWithBign");

    private final int hash;
    private final int signature;
    /** JCA Signature name. */
    private final String algorithm;

    private SignatureAndHashAlgorithm(int hash, int signature, String algorithm) {
        this.hash = hash;
        this.signature = signature;
        this.algorithm = algorithm;
    }

    static SignatureAndHashAlgorithm read(InputStream in) throws IOException {
        int hash = in.read();
        int signature = in.read();
        if (signature == -1) {
            throw new EOFException("Unexpected end of input stream.");
        }
        if (hash == BELT_WITH_BIGN.hash && signature == BELT_WITH_BIGN.signature) {
            return BELT_WITH_BIGN;
        }
        // Every unknown pair gets the same name, so only the codes tell such instances apart.
        return new SignatureAndHashAlgorithm(hash, signature, "unknown");
    }

    void write(OutputStream out) throws IOException {
        out.write(hash);
        out.write(signature);
    }

    String getAlgorithm() {
        return algorithm;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof SignatureAndHashAlgorithm)
                && ((SignatureAndHashAlgorithm) obj).hash == hash
                && ((SignatureAndHashAlgorithm) obj).signature == signature;
    }

    @Override
    public int hashCode() {
        // Packs the two codes like a 16-bit number: 231*256+231 = 59367 for BELT_WITH_BIGN.
        return (hash << 8) | signature;
    }

    @Override
    public String toString() {
        // For the constant this gives BeltWithBign(231, 231).
        return algorithm + "(" + hash + ", " + signature + ")";
    }
}
