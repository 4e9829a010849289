package by.peltelin.net.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cipher suite, two bytes on the wire. read returns the shared constant for every known code; an
 * unknown code reads as an object that equals no constant.
 */
final class CipherSuite {
    static final CipherSuite TLS_NULL_WITH_NULL_NULL =
            new CipherSuite(0x0000, "TLS_NULL_WITH_NULL_NULL");
    static final CipherSuite TLS_BDH_BDS_WITH_GOST28147_CFB_BHF =
            new CipherSuite(0xFF01, "TLS_BDH_BDS_WITH_GOST28147_CFB_BHF");
    static final CipherSuite TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT =
            new CipherSuite(0xFF18, "TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT");
    /** RFC 5746 signalling value, offered in place of an empty renegotiation_info. */
    static final CipherSuite TLS_EMPTY_RENEGOTIATION_INFO_SCSV =
            new CipherSuite(0x00FF, "TLS_EMPTY_RENEGOTIATION_INFO_SCSV");

    private static final CipherSuite[] KNOWN = { TLS_NULL_WITH_NULL_NULL,
            TLS_BDH_BDS_WITH_GOST28147_CFB_BHF, TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT,
            TLS_EMPTY_RENEGOTIATION_INFO_SCSV };

    private final int code;
    private final String name;

    private CipherSuite(int code, String name) {
        this.code = code;
        this.name = name;
    }

    static CipherSuite read(InputStream in) throws IOException {
        int high = in.read();
        int low = in.read();
        if (low == -1) {
            throw new EOFException("Unexpected end of input stream.");
        }
        int code = (high << 8) | low;
        for (CipherSuite element : KNOWN) {
            if (element.code == code) {
                return element;
            }
        }
        return new CipherSuite(code, String.format("Unknown(0x%04X)", code));
    }

    /**
     * Finds a known suite by the name toString gives, ignoring case.
     */
    static CipherSuite getInstance(String name) {
        for (CipherSuite element : KNOWN) {
            if (element.name.equalsIgnoreCase(name)) {
                return element;
            }
        }
        throw new IllegalArgumentException("Unsupported cipher suite: " + name + ".");
    }

    byte[] getEncoded() {
        return new byte[] { (byte) (code >>> 8), (byte) code };
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof CipherSuite) && ((CipherSuite) obj).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
