package by.peltelin.net.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One record: content type, protocol version and fragment. Record protection replaces the
 * fragment in place.
 */
class TLSText {
    ContentType contentType;
    ProtocolVersion protocolVersion;
    byte[] fragment;

    TLSText(ContentType contentType, ProtocolVersion protocolVersion, byte[] fragment) {
        this.contentType = contentType;
        this.protocolVersion = protocolVersion;
        this.fragment = fragment;
    }

    /**
     * Throws EOFException when the stream ends, also before the first byte.
     */
    static TLSText read(InputStream in) throws IOException {
        int type = in.read();
        if (type == -1) {
            throw new EOFException("End of stream.");
        }
        ProtocolVersion protocolVersion = ProtocolVersion.read(in);
        byte[] length = Util.read(in, 2);
        byte[] fragment = Util.read(in, ((length[0] & 0xff) << 8) | (length[1] & 0xff));
        return new TLSText(ContentType.valueOf(type), protocolVersion, fragment);
    }

    void write(OutputStream out) throws IOException {
        out.write(contentType.getValue());
        protocolVersion.write(out);
        out.write(fragment.length >>> 8);
        out.write(fragment.length);
        out.write(fragment);
    }
}
