/*
 * Represents a one-byte compression method. read maps byte 0 to the shared NULL instance and any
 * other byte to a new instance named "Unknown(n)", and getInstance accepts only the name "NULL",
 * in any letter case. Equality and hashCode use the byte value, so two reads of the same unknown
 * byte compare equal with equals but not with ==.
 */
package by.peltelin.net.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Compression method, one byte on the wire. Only NULL is known.
 */
final class CompressionMethod {
    static final CompressionMethod NULL = new CompressionMethod(0, "NULL");

    private final int value;
    private final String name;

    private CompressionMethod(int value, String name) {
        this.value = value;
        this.name = name;
    }

    static CompressionMethod read(InputStream in) throws IOException {
        int value = in.read();
        if (value == -1) {
            throw new EOFException("Unexpected end of input stream.");
        }
        // Byte 1, for example, gives a new method named "Unknown(1)" that does not equal NULL.
        return (value == NULL.value) ? NULL : new CompressionMethod(value, "Unknown(" + value + ")");
    }

    static CompressionMethod getInstance(String name) {
        if (NULL.name.equalsIgnoreCase(name)) {
            return NULL;
        }
        throw new IllegalArgumentException("Unsupported compression method: " + name + ".");
    }

    byte[] getEncoded() {
        // The value always came from one byte or from NULL, so the cast gives back the original
        // byte.
        return new byte[] { (byte) value };
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof CompressionMethod) && ((CompressionMethod) obj).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
