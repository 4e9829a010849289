/*
 * Parses and writes a TLS certificate list. The list is a three-byte total length followed by
 * entries, each a three-byte length and one encoded X.509 certificate. read loads the whole list
 * into memory before decoding, so a stream that ends early fails with EOFException before any
 * certificate is built. write encodes every entry into a buffer first, because the outer length
 * has to come before the entries. Decoding failures surface as SSLProtocolException, with the
 * CertificateException attached as the cause.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * A {@link Handshake.Type#CERTIFICATE CERTIFICATE} handshake message.
 *
 */
class Certificate
        implements Handshake.Body {

    /**
     * Sizing hint only, used for the initial capacity of the write buffer; the buffer grows if the
     * certificates are larger.
     */
    private static final int APPROX_CERT_SIZE = 2048;

    private final X509Certificate[] certs;

    /**
     * The array is kept as given, not copied; an empty array is allowed and encodes as a
     * zero-length list.
     */
    Certificate(X509Certificate[] certs) {
        if (certs == null) {
            throw new NullPointerException();
        }
        this.certs = certs;
    }

    public static Certificate read(InputStream in, ProtocolVersion protocolVersion,
                                   CipherSuite cipherSuite) throws IOException {

        // first, read all required bytes
        int len = ((in.read() & 0xff) << 16)
                | ((in.read() & 0xff) << 8)
                | (in.read() & 0xff);
        Util.checkAvailable(len, in);
        byte[] buf = new byte[len];
        int count = 0, l;
        // A single read may return fewer bytes than asked for, so this loops until all len bytes
        // arrive; for example, 5000 bytes may come in several chunks.
        while (count < len) {
            l = in.read(buf, count, len - count);
            if (l == -1) {
                throw new EOFException("Unexpected end of stream.");
            }
            count += l;
        }

        // and now decode all certificates
        try {
            List<X509Certificate> certs = new ArrayList<>();
            CertificateFactory fact
                    = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bin = new ByteArrayInputStream(buf);
            count = 0;
            // count includes each entry's 3-byte prefix. Two certificates of 1000 and 1200 bytes
            // give count 1003, then 2206, which equals len and ends the loop.
            while (count < len) {
                int len2 = ((bin.read() & 0xff) << 16)
                        | ((bin.read() & 0xff) << 8)
                        | (bin.read() & 0xff);
                Util.checkAvailable(len2, bin);
                // generateCertificate consumes one certificate from bin; len2 only advances count
                // and does not bound what the factory reads.
                certs.add((X509Certificate) fact.generateCertificate(bin));
                count += len2 + 3;
            }
            return new Certificate(certs.toArray(new X509Certificate[0]));
        } catch (CertificateException ce) {
            SSLProtocolException sslpe
                    = new SSLProtocolException(ce.getMessage());
            // Keeps the original CertificateException as the cause, since the SSLProtocolException
            // constructor used here takes only a message.
            sslpe.initCause(ce);
            throw sslpe;
        }

    }

    public void write(OutputStream out) throws IOException {
        // Capacity is certs.length times the hint, so three certificates start at 6144 bytes; an
        // empty list starts at 32.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(certs.length > 0 ? certs.length * APPROX_CERT_SIZE : 32);
        try {
            for (X509Certificate cert : certs) {
                byte[] enc = cert.getEncoded();
                baos.write((enc.length >>> 16) & 0xff);
                baos.write((enc.length >>> 8) & 0xff);
                baos.write(enc.length & 0xff);
                baos.write(enc);
            }
        } catch (CertificateEncodingException cee) {
            // An encoding failure is turned into an unchecked exception, so write's callers see no
            // checked encoding error.
            throw new RuntimeException("Cannot encode certificates.");
        } catch (IOException e) {
        } // just write the buffer to out, if necessary

        // The outer length is the buffer size, big-endian in three bytes; an empty list writes 00
        // 00 00 and nothing after it.
        out.write((baos.size() >>> 16) & 0xff);
        out.write((baos.size() >>> 8) & 0xff);
        out.write(baos.size() & 0xff);
        baos.writeTo(out);
    }

    /**
     * Returns the internal array, so changes to it show up in later write and toString calls.
     */
    public X509Certificate[] getCertificates() {
        return certs;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("struct {\n");
        sb.append("  certificateList =\n");
        for (X509Certificate cert : certs) {
            sb.append(cert.toString()).append("\n\n");
        }
        sb.append("} Certificate;\n");
        return sb.toString();
    }

}
