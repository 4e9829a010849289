/*
 * Static helpers: debug loggers that print to System.err while their property is on, stream
 * readers that take an exact byte count or fail, hex dumps, address-form checks, in-place byte
 * reversal, and an adapter that presents a java.security.cert.X509Certificate through the older
 * javax.security.cert API. TLSText.read takes a record's length bytes and fragment through read.
 * The loggers and readers keep no state, so each call stands alone. Each overridden adapter method
 * forwards to the wrapped certificate and maps its checked exceptions to the javax.security.cert
 * type of the same name.
 */
package by.peltelin.net.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLProtocolException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

/**
 * Logging and wire helpers. Each kind of debug output is switched on by its system property
 * (by.peltelin.net.tls.debug, .debug.time, .debug.handshake, .debug.frag, .debug.data,
 * .debug.trash, .debug.accept), read at every call, so it can be switched at run time. Output
 * goes to System.err; with a property off its log method prints nothing.
 */
final class Util {
    /**
     * Each check joins this prefix to its suffix, so debug.frag is the property
     * by.peltelin.net.tls.debug.frag.
     */
    private static final String PREFIX = "by.peltelin.net.tls.";

    /**
     * Everything here is static, so the private constructor keeps the class from being
     * instantiated.
     */
    private Util() {
    }

    static boolean isDebug() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
        // property or any other value reads as false.
        return Boolean.getBoolean(PREFIX + "debug");
    }

    static boolean isDebugTime() {
        return Boolean.getBoolean(PREFIX + "debug.time");
    }

    static boolean isDebugHndshk() {
        return Boolean.getBoolean(PREFIX + "debug.handshake");
    }

    static boolean isDebugFrag() {
        return Boolean.getBoolean(PREFIX + "debug.frag");
    }

    static boolean isDebugData() {
        return Boolean.getBoolean(PREFIX + "debug.data");
    }

    static boolean isDebugTrash() {
        return Boolean.getBoolean(PREFIX + "debug.trash");
    }

    static boolean isDebugAccept() {
        return Boolean.getBoolean(PREFIX + "debug.accept");
    }

    static void log(String message) {
        if (isDebug()) {
            print("", message);
        }
    }

    /**
     * Logs the message with the stack that led to it.
     */
    static void logTrace(String message) {
        if (isDebug()) {
            print("", message);
            // The stack trace goes to System.err after the message; it begins at this method and
            // goes on through its callers.
            new Throwable("trace").printStackTrace();
        }
    }

    static void logTime(String message) {
        if (isDebugTime()) {
            // The tag holds milliseconds since the epoch, so the gap between two entries gives
            // elapsed time.
            print("[time " + System.currentTimeMillis() + "]", message);
        }
    }

    static void logHndshk(String message) {
        if (isDebugHndshk()) {
            print("[handshake]", message);
        }
    }

    static void logFrag(String message) {
        if (isDebugFrag()) {
            print("[frag]", message);
        }
    }

    static void logAccept(String message) {
        if (isDebugAccept()) {
            print("[accept]", message);
        }
    }

    private static void print(String tag, String message) {
        // Output is "[thread]" followed by the tag, a space and the message, e.g. "[main][frag]
        // text"; with an empty tag it is "[main] text".
        System.err.println("[" + Thread.currentThread().getName() + "]" + tag + " " + message);
    }

    static String toHexString(byte[] bytes, char separator) {
        // A perLine of 0 never breaks lines, so the whole array comes out on one line.
        return toHexString(bytes, separator, 0);
    }

    /**
     * Two upper-case hex digits a byte, separated by separator; with perLine above 0 a line break
     * follows every perLine bytes. Null gives "null".
     */
    static String toHexString(byte[] bytes, char separator, int perLine) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                // Example with bytes 0A FF 01, separator ':' and perLine 2: at i=1, 1%2 is not 0,
                // so ':' is added; at i=2, 2%2 is 0, so a newline is added, giving "0A:FF" then
                // "01" on the next line.
                sb.append((perLine > 0 && i % perLine == 0) ? '\n' : separator);
            }
            // The mask turns a negative byte into 0..255, so -1 prints as "FF" and not as a
            // sign-extended int.
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Throws when fewer than length bytes are available from in.
     */
    static void checkAvailable(int length, InputStream in) throws IOException {
        // available() counts only the bytes readable without blocking, so this check is exact only
        // for streams such as ByteArrayInputStream that already hold all their bytes.
        int available = in.available();
        if (available < length) {
            // SSLProtocolException is an IOException, so callers that pass IOException on report a
            // short message as a protocol error.
            throw new SSLProtocolException("Message too short: " + length + " bytes expected, "
                    + available + " available.");
        }
    }

    /**
     * Reads exactly length bytes.
     */
    static byte[] read(InputStream in, int length) throws IOException {
        byte[] result = new byte[length];
        int count = 0;
        // A single read may return fewer bytes than asked for, so the loop repeats until the array
        // is full; a length of 0 returns an empty array without reading, and a negative length
        // fails when the array is created.
        while (count < length) {
            int l = in.read(result, count, length - count);
            if (l == -1) {
                // Bytes read before the stream ended are dropped with the exception.
                throw new EOFException("Unexpected end of stream.");
            }
            count += l;
        }
        return result;
    }

    static String[] list2StringArray(List<?> list) {
        // Locking the list itself matches the lock that Collections.synchronizedList takes, so
        // such a list cannot change between size() and the get calls; a null element throws on
        // toString().
        synchronized (list) {
            String[] result = new String[list.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = list.get(i).toString();
            }
            return result;
        }
    }

    static int unixTime() {
        // Seconds since the epoch; the cast keeps the low 32 bits, so a count beyond
        // Integer.MAX_VALUE wraps to a negative value.
        return (int) (System.currentTimeMillis() / 1000);
    }

    static boolean isIPv4Address(String address) {
        return address.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    }

    static boolean isIPv6Address(String address) {
        // Only the form is checked: a colon must appear, and the text may hold hex digits, colons
        // and dots with optional brackets and a %zone, such as "[fe80::1%eth0]"; the number of
        // groups is not counted.
        return address.indexOf(':') >= 0 && address.matches("\\[?[0-9a-fA-F:.]+(%\\w+)?\\]?");
    }

    static void reverse(byte[] bytes) {
        // Ends are swapped moving inward, so {1,2,3} becomes {3,2,1}; the middle byte of an odd
        // length stays put, and empty or one-byte arrays are left as they are.
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    /**
     * The javax.security.cert view of a certificate; the platform no longer parses that form
     * itself, so the view reads through to the certificate.
     */
    @SuppressWarnings("removal")
    static X509Certificate convert(java.security.cert.Certificate certificate)
            throws CertificateEncodingException, CertificateException {
        if (!(certificate instanceof java.security.cert.X509Certificate)) {
            // A null certificate fails the instanceof test and then throws NullPointerException on
            // getType().
            throw new CertificateException("Not an X.509 certificate: " + certificate.getType());
        }
        // The wrapper holds a reference to the certificate, so each call reads through to it.
        return new LegacyX509Certificate((java.security.cert.X509Certificate) certificate);
    }

    @SuppressWarnings("removal")
    private static final class LegacyX509Certificate extends X509Certificate {
        private final java.security.cert.X509Certificate certificate;

        LegacyX509Certificate(java.security.cert.X509Certificate certificate) {
            this.certificate = certificate;
        }

        @Override
        public byte[] getEncoded() throws javax.security.cert.CertificateEncodingException {
            try {
                return certificate.getEncoded();
            } catch (CertificateEncodingException e) {
                throw new javax.security.cert.CertificateEncodingException(e.getMessage());
            }
        }

        @Override
        public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
                InvalidKeyException, NoSuchProviderException, SignatureException {
            // A null provider chooses the one-argument verify on the wrapped certificate, so the
            // default provider lookup applies.
            verify(key, null);
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws CertificateException,
                NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
            try {
                if (sigProvider == null) {
                    certificate.verify(key);
                } else {
                    certificate.verify(key, sigProvider);
                }
            } catch (java.security.cert.CertificateException e) {
                // Only CertificateException needs mapping; the algorithm, key, provider and
                // signature exceptions pass through because both APIs declare them.
                throw new CertificateException(e.getMessage());
            }
        }

        @Override
        public String toString() {
            return certificate.toString();
        }

        @Override
        public PublicKey getPublicKey() {
            return certificate.getPublicKey();
        }

        @Override
        public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
            // Checks against the current time.
            checkValidity(new Date());
        }

        @Override
        public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
            try {
                certificate.checkValidity(date);
            } catch (java.security.cert.CertificateExpiredException e) {
                throw new CertificateExpiredException(e.getMessage());
            } catch (java.security.cert.CertificateNotYetValidException e) {
                throw new CertificateNotYetValidException(e.getMessage());
            }
        }

        @Override
        public int getVersion() {
            // java.security.cert numbers versions from 1, while the javax.security.cert API
            // numbers them from 0, so a v3 certificate gives 2.
            return certificate.getVersion() - 1;
        }

        @Override
        public BigInteger getSerialNumber() {
            return certificate.getSerialNumber();
        }

        @Override
        public Principal getIssuerDN() {
            // X500Principal implements Principal, so the issuer name is returned without
            // conversion.
            return certificate.getIssuerX500Principal();
        }

        @Override
        public Principal getSubjectDN() {
            return certificate.getSubjectX500Principal();
        }

        @Override
        public Date getNotBefore() {
            return certificate.getNotBefore();
        }

        @Override
        public Date getNotAfter() {
            return certificate.getNotAfter();
        }

        @Override
        public String getSigAlgName() {
            return certificate.getSigAlgName();
        }

        @Override
        public String getSigAlgOID() {
            return certificate.getSigAlgOID();
        }

        @Override
        public byte[] getSigAlgParams() {
            // Returns null when the signature algorithm has no parameters.
            return certificate.getSigAlgParams();
        }
    }
}
