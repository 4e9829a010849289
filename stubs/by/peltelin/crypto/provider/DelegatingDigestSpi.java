/* Stand-in for the maker's crypto provider (not available here): belt/bhf hashes as a JDK digest. */
package by.peltelin.crypto.provider;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;

class DelegatingDigestSpi extends MessageDigestSpi implements Cloneable {
    private MessageDigest md;

    DelegatingDigestSpi(String jdkAlgorithm) throws NoSuchAlgorithmException {
        md = MessageDigest.getInstance(jdkAlgorithm);
    }

    @Override
    protected int engineGetDigestLength() {
        return md.getDigestLength();
    }

    @Override
    protected void engineUpdate(byte input) {
        md.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        md.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        // Both BeltHash and Bhf give a 32-byte SHA-256 digest here, not a belt-hash value.
        return md.digest();
    }

    @Override
    protected void engineReset() {
        md.reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DelegatingDigestSpi c = (DelegatingDigestSpi) super.clone();
        c.md = (MessageDigest) md.clone();
        return c;
    }
}
