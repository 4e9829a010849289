/* Stand-in for the maker's crypto provider (not available here): key header for BignWrap. */
package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

public class KeyHeaderWrapParameterSpec implements AlgorithmParameterSpec {
    private final byte[] header;

    public KeyHeaderWrapParameterSpec(byte[] header) {
        this.header = header.clone();
    }

    public byte[] getHeader() {
        return header.clone();
    }
}
