/* Stand-in for the maker's crypto provider (not available here): the peer's public BDH value. */
package by.peltelin.crypto.provider;

/** Little-endian public BDH value of the peer. */
public class PublicVA {
    private final byte[] value;

    public PublicVA(byte[] value) {
        this.value = value.clone();
    }

    public byte[] getValue() {
        return value.clone();
    }
}
