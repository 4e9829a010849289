/*
 * Parses and writes the two version bytes and orders versions by number. read maps the three known
 * versions onto their shared constants and wraps any other byte pair in a new instance whose name
 * shows both numbers. Identity checks therefore work only for known versions, while equals,
 * hashCode and compareTo go by value.
 */
package by.peltelin.net.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Protocol version: major and minor byte. read returns the shared constant for every known
 * version, so == works for them.
 */
final class ProtocolVersion implements Comparable<ProtocolVersion> {
    /**
     * NONE is not in KNOWN, so read of bytes 0, 0 gives a new Unknown(0.0) instance and
     * getInstance("NONE") throws IllegalArgumentException.
     */
    static final ProtocolVersion NONE = new ProtocolVersion(0, 0, "NONE");
    static final ProtocolVersion TLS_1 = new ProtocolVersion(3, 1, "TLSv1");
    static final ProtocolVersion TLS_1_1 = new ProtocolVersion(3, 2, "TLSv1.1");
    static final ProtocolVersion TLS_1_2 = new ProtocolVersion(3, 3, "TLSv1.2");

    private static final ProtocolVersion[] KNOWN = { TLS_1, TLS_1_1, TLS_1_2 };

    private final int major;
    private final int minor;
    private final String name;

    private ProtocolVersion(int major, int minor, String name) {
        this.major = major;
        this.minor = minor;
        this.name = name;
    }

    static ProtocolVersion read(InputStream in) throws IOException {
        int major = in.read();
        int minor = in.read();
        if (minor == -1) {
            throw new EOFException("Unexpected end of input stream.");
        }
        for (ProtocolVersion element : KNOWN) {
            if (element.major == major && element.minor == minor) {
                return element;
            }
        }
        // An unknown pair gets a fresh object on each read, so two reads of it are equal but not
        // identical.
        return new ProtocolVersion(major, minor, "Unknown(" + major + "." + minor + ")");
    }

    /**
     * Finds a known version by the name toString gives, ignoring case.
     */
    static ProtocolVersion getInstance(String name) {
        for (ProtocolVersion element : KNOWN) {
            if (element.name.equalsIgnoreCase(name)) {
                return element;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name + ".");
    }

    void write(OutputStream out) throws IOException {
        out.write(major);
        out.write(minor);
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        // Both versions are packed as major*256+minor before subtracting. For example, TLSv1.2
        // (771) against TLSv1 (769) gives 2, so the later version compares greater.
        return ((major << 8) | minor) - ((other.major << 8) | other.minor);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ProtocolVersion) && compareTo((ProtocolVersion) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Uses the same packing as compareTo, so equal versions hash alike.
        return (major << 8) | minor;
    }

    @Override
    public String toString() {
        return name;
    }
}
