/*
 * Builds and parses the renegotiation_info extension body. The two verify data values are
 * concatenated once at construction and encoded behind a one-byte length. A parsed extension keeps
 * the whole received value as one block, since the wire form has no marker between the client and
 * server parts.
 */
package by.peltelin.net.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * renegotiation_info (RFC 5746): the saved client verify data followed by the saved server
 * verify data, both empty on an initial handshake.
 */
class RenegotiationInfoExtension extends Extension {
    static final int ID = 65281;

    private final byte[] renegotiatedConnection;

    RenegotiationInfoExtension(byte[] clientVerify, byte[] serverVerify) {
        super(ID);
        renegotiatedConnection = new byte[clientVerify.length + serverVerify.length];
        System.arraycopy(clientVerify, 0, renegotiatedConnection, 0, clientVerify.length);
        System.arraycopy(serverVerify, 0, renegotiatedConnection, clientVerify.length, serverVerify.length);
    }

    static RenegotiationInfoExtension read(InputStream in) throws IOException {
        int length = in.read();
        if (length == -1) {
            throw new EOFException("Unexpected end of input stream.");
        }
        Util.checkAvailable(length, in);
        // The whole value goes in as the client part with an empty server part, so
        // renegotiatedConnection equals the received bytes.
        return new RenegotiationInfoExtension(Util.read(in, length), new byte[0]);
    }

    @Override
    byte[] getEncoded() {
        byte[] result = new byte[renegotiatedConnection.length + 1];
        // Uses one length byte: 12 bytes of client verify data and 12 of server give 24, encoded
        // as 25 bytes in all.
        result[0] = (byte) renegotiatedConnection.length;
        System.arraycopy(renegotiatedConnection, 0, result, 1, renegotiatedConnection.length);
        return result;
    }

    byte[] getRenegotiatedConnection() {
        // Returns a copy, so callers cannot change the stored value.
        return renegotiatedConnection.clone();
    }

    @Override
    public String toString() {
        return "renegotiation_info = " + Util.toHexString(renegotiatedConnection, ' ');
    }
}
