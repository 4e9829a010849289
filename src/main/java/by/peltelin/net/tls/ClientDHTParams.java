package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ClientDHTParams implements Constructed {
    /**
     * This is read once when the class loads. Without the property the client writes a one-byte
     * length for a token of up to 255 bytes.
     */
    private static final boolean clientUseLegacyEncoding = Boolean.getBoolean("by.peltelin.net.tls.dht.clientUseLegacyEncoding");

    private final byte[] token;

    ClientDHTParams(byte[] token) {
        // The argument is copied here, but getToken returns the internal array.
        this.token = token.clone();
    }

    @Override
    public void write(OutputStream out) throws IOException {

        // Legacy encoding writes the length of the 'token' field in two bytes.
        if (clientUseLegacyEncoding || token.length > 0xff) {
            // The legacy form writes the high byte first, so 300 becomes 01 2C. Without it only
            // the low byte is sent, so a token over 255 bytes takes the legacy form too.
            out.write((token.length >>> 8) & 0xff);
        }
        out.write(token.length & 0xff);
        out.write(token);
    }

    public static ClientDHTParams read(InputStream is) throws IOException {
        int length = is.read() & 0xff;
        // The stream ends at the message body: a one-byte length that does not match the bytes
        // left means the legacy two-byte length encoding.
        if (length != is.available()) {
            length = (length << 8) | (is.read() & 0xff);
        }

        // Checks that the announced length is available before copying the token.
        Util.checkAvailable(length, is);
        return new ClientDHTParams(Util.read(is, length));
    }

    public byte[] getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "token = " + Util.toHexString(token, ' ') + ";";
    }
}
