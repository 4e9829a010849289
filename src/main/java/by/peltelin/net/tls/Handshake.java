/*
 * Frames one handshake message. read takes the type byte and the 24-bit length, copies exactly
 * that many body bytes and hands them to the parser for that type. The parsers for Certificate,
 * CertificateRequest and CertificateVerify get the current protocol version, and those for
 * Certificate, CertificateRequest and ClientKeyExchange also get the cipher suite. write encodes
 * the body into a buffer first, because its length must precede it, then emits the header and body
 * together. Known types are shared Type instances and are compared by identity.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One handshake message: 1-byte type, 3-byte length, body. HelloRequest and ServerHelloDone have
 * no body.
 */
class Handshake {
    private final Type type;
    private final Body body;

    Handshake(Type type, Body body) {
        this.type = type;
        this.body = body;
    }

    /**
     * Reads one whole message and parses its body from a stream bounded to the body, so a body
     * reader sees available() end where the body ends. Version and suite are those known so far
     * (null before ServerHello).
     */
    static Handshake read(InputStream in, ProtocolVersion protocolVersion, CipherSuite cipherSuite)
            throws IOException {
        int value = in.read();
        if (value == -1) {
            throw new EOFException("Unexpected end of stream.");
        }
        // The 3 length bytes are big-endian: 0x00 0x01 0x02, for example, gives 258 body bytes.
        byte[] length = Util.read(in, 3);
        InputStream bin = new ByteArrayInputStream(Util.read(in,
                ((length[0] & 0xff) << 16) | ((length[1] & 0xff) << 8) | (length[2] & 0xff)));
        // The type is looked up only after the body has been copied, so the body of an unknown
        // type is consumed before the alert is raised.
        Type type = Type.valueOf(value);
        Body body = null;
        // HELLO_REQUEST and SERVER_HELLO_DONE match no branch and keep a null body, which write
        // later treats as length 0.
        if (type == Type.CLIENT_HELLO) {
            body = ClientHello.read(bin);
        } else if (type == Type.SERVER_HELLO) {
            body = ServerHello.read(bin);
        } else if (type == Type.CERTIFICATE) {
            body = Certificate.read(bin, protocolVersion, cipherSuite);
        } else if (type == Type.SERVER_KEY_EXCHANGE) {
            body = ServerKeyExchange.read(bin);
        } else if (type == Type.CERTIFICATE_REQUEST) {
            body = CertificateRequest.read(bin, protocolVersion, cipherSuite);
        } else if (type == Type.CERTIFICATE_VERIFY) {
            body = CertificateVerify.read(bin, protocolVersion);
        } else if (type == Type.CLIENT_KEY_EXCHANGE) {
            body = ClientKeyExchange.read(bin, cipherSuite);
        } else if (type == Type.FINISHED) {
            body = Finished.read(bin);
        } else if (type == null) {
            // An unknown type raises a fatal unexpected_message alert flagged as local, meaning
            // this side sends it to the peer.
            throw new AlertException(Alert.fatal("unexpected_message"), true);
        }
        return new Handshake(type, body);
    }

    /**
     * Writes the whole message in one call, so it goes out as one record.
     */
    void write(OutputStream out) throws IOException {
        ByteArrayOutputStream encodedBody = new ByteArrayOutputStream();
        // A null body leaves the buffer empty, so only the 4-byte header with length 0 is written.
        if (body != null) {
            body.write(encodedBody);
        }
        // Sized for the 4 header bytes plus the body, so the buffer never has to grow.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(encodedBody.size() + 4);
        baos.write(type.value);
        // Writes the length high byte first, and write(int) keeps only the low 8 bits; 258, for
        // example, is written as 0x00 0x01 0x02.
        baos.write(encodedBody.size() >>> 16);
        baos.write(encodedBody.size() >>> 8);
        baos.write(encodedBody.size());
        encodedBody.writeTo(baos);
        out.write(baos.toByteArray());
    }

    Type getType() {
        return type;
    }

    Body getBody() {
        return body;
    }

    /**
     * Only a marker, so that every message body can serve as a Constructed body.
     */
    interface Body extends Constructed {
    }

    static final class Type {
        static final Type HELLO_REQUEST = new Type(0, "hello_request");
        static final Type CLIENT_HELLO = new Type(1, "client_hello");
        static final Type SERVER_HELLO = new Type(2, "server_hello");
        static final Type CERTIFICATE = new Type(11, "certificate");
        static final Type SERVER_KEY_EXCHANGE = new Type(12, "server_key_exchange");
        static final Type CERTIFICATE_REQUEST = new Type(13, "certificate_request");
        static final Type SERVER_HELLO_DONE = new Type(14, "server_hello_done");
        static final Type CERTIFICATE_VERIFY = new Type(15, "certificate_verify");
        static final Type CLIENT_KEY_EXCHANGE = new Type(16, "client_key_exchange");
        static final Type FINISHED = new Type(20, "finished");

        private static final Type[] KNOWN = { HELLO_REQUEST, CLIENT_HELLO, SERVER_HELLO, CERTIFICATE,
                SERVER_KEY_EXCHANGE, CERTIFICATE_REQUEST, SERVER_HELLO_DONE, CERTIFICATE_VERIFY,
                CLIENT_KEY_EXCHANGE, FINISHED };

        private final int value;
        private final String name;

        private Type(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * The shared constant, or null for an unknown type.
         */
        static Type valueOf(int value) {
            // A linear search over the 10 known types; Handshake.read turns the null result for an
            // unknown value into an alert.
            for (Type element : KNOWN) {
                if (element.value == value) {
                    return element;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
