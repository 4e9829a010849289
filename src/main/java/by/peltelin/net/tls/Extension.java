package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hello extension: 2-byte id, 2-byte body length, body. An extension this side does not parse
 * keeps its body as raw bytes.
 */
class Extension {
    private final int id;
    private final byte[] body;

    Extension(int id) {
        this(id, new byte[0]);
    }

    private Extension(int id, byte[] body) {
        this.id = id;
        this.body = body;
    }

    /**
     * Reads one extension; its body is parsed from a copy bounded to the body.
     */
    static Extension read(InputStream in) throws IOException {
        byte[] header = Util.read(in, 4);
        int id = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
        int length = ((header[2] & 0xff) << 8) | (header[3] & 0xff);
        byte[] body = Util.read(in, length);
        InputStream bin = new ByteArrayInputStream(body);
        switch (id) {
            case ServerNameExtension.ID:
                return ServerNameExtension.read(bin);
            case SignatureAlgorithmsExtension.ID:
                return SignatureAlgorithmsExtension.read(bin);
            case RenegotiationInfoExtension.ID:
                return RenegotiationInfoExtension.read(bin);
            default:
                return new Extension(id, body);
        }
    }

    int getId() {
        return id;
    }

    /**
     * The body, without id and length.
     */
    byte[] getEncoded() throws IOException {
        return body.clone();
    }

    void write(OutputStream out) throws IOException {
        byte[] encoded = getEncoded();
        out.write(id >>> 8);
        out.write(id);
        out.write(encoded.length >>> 8);
        out.write(encoded.length);
        out.write(encoded);
    }

    @Override
    public String toString() {
        return "extension(" + id + ") = " + Util.toHexString(body, ' ');
    }
}
