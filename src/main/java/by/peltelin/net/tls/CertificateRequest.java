/*
 * Reads and writes a certificate request message. The message has a one-byte count of certificate
 * type codes, then, only for TLS 1.2 and later, a two-byte-length list of signature and hash
 * algorithms. Last comes a two-byte-length list of distinguished names, each with its own two-byte
 * length. A null algorithm array stands for the pre-1.2 form: read leaves it null, and write and
 * toString then skip that section entirely. The nested ClientCertificateType maps one-byte codes
 * to shared constants, and builds a fresh instance labelled "unknown" for any other code.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * A {@link Handshake.Type#CERTIFICATE_REQUEST CERTIFICATE_REQUEST} handshake
 * message.
 *
 */
class CertificateRequest
        implements Handshake.Body {

    /**
     * Written in order, with the count in a single byte, so at most 255 types fit.
     */
    private final ClientCertificateType[] certificateTypes;

    /**
     * Null when the negotiated version is before TLS 1.2; the algorithm section is then neither
     * read nor written.
     */
    private final SignatureAndHashAlgorithm[] supportedSignatureAlgorithms;

    /**
     * Each DER name takes a two-byte length, so each name, and the whole list with its prefixes,
     * must stay under 65536 bytes.
     */
    private final X500Principal[] certificateAuthorities;

    /**
     * Types and authorities must be non-null, while algorithms may be null to select the pre-1.2
     * layout. The arrays are stored as given.
     */
    CertificateRequest(ClientCertificateType[] certificateTypes,
                       SignatureAndHashAlgorithm[] supportedSignatureAlgorithms,
                       X500Principal[] certificateAuthorities) {
        if (certificateTypes == null) {
            throw new NullPointerException();
        }
        this.certificateTypes = certificateTypes;

        if (certificateAuthorities == null) {
            throw new NullPointerException();
        }
        this.certificateAuthorities = certificateAuthorities;

        this.supportedSignatureAlgorithms = supportedSignatureAlgorithms;
    }

    public static CertificateRequest read(InputStream in, ProtocolVersion protocolVersion,
                                          CipherSuite cipherSuite) throws IOException {
        if (Util.isDebugTime()) Util.logTime("cert request parse start");
        DataInputStream din = new DataInputStream(in);
        // One unsigned byte, so typesLen is 0 to 255, and each type code that follows takes one
        // byte.
        int typesLen = din.readUnsignedByte();
        if (Util.isDebugTime()) Util.logTime("cert request parse types");
        Util.checkAvailable(typesLen, in);
        ClientCertificateType[] types
                = new ClientCertificateType[typesLen];
        for (int i = 0; i < types.length; i++) {
            types[i] = ClientCertificateType.read(din);
        }

        if (Util.isDebugTime()) Util.logTime("cert request parse algs");
        SignatureAndHashAlgorithm[] algorithms = null;
        // compareTo of zero or more means TLS 1.2 or a later version, the only versions whose
        // message carries the algorithm list.
        if (protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0) {
            // read in SignatureAndHashAlgorithm array
            int len = din.readUnsignedShort();
            byte[] buf = new byte[len];
            Util.checkAvailable(len, in);
            din.readFully(buf);
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            List<SignatureAndHashAlgorithm> list = new ArrayList<>();
            // Reads algorithms until at most one byte of buf is left; a remaining single byte is
            // left unread.
            while (bais.available() > 1) {
                list.add(SignatureAndHashAlgorithm.read(bais));
            }
            algorithms = list.toArray(new SignatureAndHashAlgorithm[0]);
        }

        if (Util.isDebugTime()) Util.logTime("cert request parse authrorities");
        List<X500Principal> authorities = new ArrayList<>();
        // Total byte length of all name entries together; zero gives an empty authorities array.
        int namesLen = din.readUnsignedShort();
        Util.checkAvailable(namesLen, in);
        byte[] buf = new byte[namesLen];
        din.readFully(buf);
        ByteArrayInputStream bin = new ByteArrayInputStream(buf);
        try {
            while (bin.available() > 0) {
                // Each name has a big-endian two-byte length; the bytes 00 5A give a 90-byte name.
                int nameLen = ((bin.read() & 0xff) << 8)
                        | (bin.read() & 0xff);
                Util.checkAvailable(nameLen, bin);
                buf = new byte[nameLen];
                // A ByteArrayInputStream returns as many bytes as it holds up to the array size;
                // the checkAvailable call before this one is given nameLen together with bin.
                bin.read(buf);
                authorities.add(new X500Principal(buf));
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception ex) {
            throw new IOException(ex.toString(), ex);
        }
        if (Util.isDebugTime()) Util.logTime("cert request parse end");
        return new CertificateRequest(types,
                algorithms,
                authorities.toArray(new X500Principal[authorities.size()]));
    }

    public void write(OutputStream out) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits, which is why the type count must stay
        // within one byte.
        out.write(certificateTypes.length);
        for (ClientCertificateType certificateType : certificateTypes) {
            out.write(certificateType.getValue());
        }

        // The algorithms are buffered so their two-byte total length can be written before them.
        ByteArrayOutputStream bout
                = new ByteArrayOutputStream();

        // A null array skips the whole section, length included, which matches read for versions
        // before TLS 1.2.
        if (supportedSignatureAlgorithms != null) {
            try {
                for (SignatureAndHashAlgorithm algorithm : supportedSignatureAlgorithms) {
                    algorithm.write(bout);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            out.write((bout.size() >>> 8) & 0xff);
            out.write(bout.size() & 0xff);
            bout.writeTo(out);
        }

        // A fresh buffer, so the authorities length counts only the name entries and not the
        // algorithm bytes.
        bout = new ByteArrayOutputStream();
        try {
            for (X500Principal certificateAuthority : certificateAuthorities) {
                byte[] buf = certificateAuthority.getEncoded();
                bout.write((buf.length >>> 8) & 0xff);
                bout.write(buf.length & 0xff);
                bout.write(buf, 0, buf.length);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The total is written even when there are no names, giving 00 00.
        out.write((bout.size() >>> 8) & 0xff);
        out.write(bout.size() & 0xff);
        bout.writeTo(out);
    }

    /**
     * The getters return the internal arrays, not copies.
     */
    public ClientCertificateType[] getCertificateTypes() {
        return certificateTypes;
    }

    public SignatureAndHashAlgorithm[] getSupportedSignatureAlgorithms() {
        return supportedSignatureAlgorithms;
    }

    public X500Principal[] getCertificateAuthorities() {
        return certificateAuthorities;
    }

    /**
     * Prints a struct-like text form; the algorithms line appears only when the array is non-null,
     * and authorities are printed one per line.
     */
    @Override
    public String toString() {
        StringWriter str = new StringWriter();
        PrintWriter out = new PrintWriter(str);
        out.println("struct {");
        out.print("  types = ");
        for (int i = 0; i < certificateTypes.length; i++) {
            out.print(certificateTypes[i]);
            if (i != certificateTypes.length - 1) {
                out.print(", ");
            }
        }
        out.println(";");
        if (supportedSignatureAlgorithms != null) {
            out.print("  supportedSignatureAlgorithms = ");
            for (int i = 0; i < supportedSignatureAlgorithms.length; i++) {
                out.print(supportedSignatureAlgorithms[i]);
                if (i != supportedSignatureAlgorithms.length - 1) {
                    out.print(", ");
                }
            }
            out.println(";");
        }
        out.println("  authorities =");
        for (int i = 0; i < certificateAuthorities.length; i++) {
            out.print("    ");
            out.print(certificateAuthorities[i]);
            if (i != certificateAuthorities.length - 1) {
                out.println(",");
            }
        }
        out.println(";");
        out.println("} CertificateRequest;");
        return str.toString();
    }

    /**
     * A client certificate type enum type.
     *
     */
    static final class ClientCertificateType
            implements Enumerated {

        // The value of the certificate type
        private final int value;

        /**
         * Label for the code's key algorithm; it is "unknown" for codes without a constant.
         */
        private String algorithm;

        private ClientCertificateType(int value, String algorithm) {
            this.value = value;
            this.algorithm = algorithm;
        }

        /**
         * Known codes return the shared constants, so == matches them. Any other code gets a new
         * instance on every call, so two reads of the same unknown code give distinct objects.
         */
        public static ClientCertificateType read(InputStream in) throws IOException {
            int i = in.read();
            if (i == -1) {
                throw new EOFException("Unexpected end of input stream.");
            }
            switch (i & 0xff) {
                case 1:
                    return RSA_SIGN;
                case 2:
                    return DSS_SIGN;
                case 3:
                    return RSA_FIXED_DH;
                case 4:
                    return DSS_FIXED_DH;
                case 231:
                    return BIGN128_SIGN;
                default:
                    return new ClientCertificateType(i, "unknown");
            }
        }

        /**
         * The encoding is the single low byte of value.
         */
        public byte[] getEncoded() {
            return new byte[]{(byte) value};
        }

        public int getValue() {
            return value;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        /**
         * Names are chosen by value, so an unknown instance with value 9 prints unknown(9).
         */
        @Override
        public String toString() {
            switch (value) {
                case 1:
                    return "rsa_sign";
                case 2:
                    return "dss_sign";
                case 3:
                    return "rsa_fixed_dh";
                case 4:
                    return "dss_fixed_dh";
                case 231:
                    return "bign128_sign";
                default:
                    return "unknown(" + value + ")";
            }
        }

        // Known certificate types
        static final ClientCertificateType RSA_SIGN
                = new ClientCertificateType(1, "RSA");

        /**
         * RSA_SIGN and RSA_FIXED_DH share the label "RSA", and the two DSS types share "DSS", so
         * getAlgorithm alone cannot tell them apart; use getValue.
         */
        static final ClientCertificateType DSS_SIGN
                = new ClientCertificateType(2, "DSS");

        static final ClientCertificateType RSA_FIXED_DH
                = new ClientCertificateType(3, "RSA");

        static final ClientCertificateType DSS_FIXED_DH
                = new ClientCertificateType(4, "DSS");

        static final ClientCertificateType BIGN128_SIGN
                = new ClientCertificateType(231, "1.2.112.0.2.0.34.101.45.2.1");

    }

}
