/*
 * Sets up and applies record protection for one connection. init expands the master secret with
 * BelPRDBelT into a key block and builds a MAC and a cipher for each direction; the writing side
 * uses its own keys and the reading side the peer's. processWrite and processRead then MAC and
 * encrypt, or decrypt and verify, each record and advance a per-direction sequence number. The
 * cipher is only ever updated, so its stream runs on across records. init must run before any
 * process method, and subclasses change the algorithms, IV length and seed through the
 * package-private getters.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.avcryptj.BelPRDBelT;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

/**
 * Record protection of TLS_BDH_BDS_WITH_GOST28147_CFB_BHF. The keys come from the session's
 * master secret and the C0 of the exchange that created it. Each record is MACed over sequence
 * number, header and fragment, then fragment and MAC are encrypted with GOST 28147-89 in CFB
 * mode, one cipher stream a direction for the whole connection.
 */
class SecurityParameters implements SecurityParametersIntf {
    /**
     * Length in bytes of each MAC key and each cipher key in the key block.
     */
    private static final int KEY_LENGTH = 32;

    private Cipher writeCipher;
    private Cipher readCipher;
    private Mac writeMac;
    private Mac readMac;
    /**
     * Both start at zero and grow by one per record protected or checked in that direction.
     */
    private long writeSequenceNumber;
    private long readSequenceNumber;

    String getCipherAlgorithm() {
        return "GOST28147";
    }

    String getTransformation() {
        return "GOST28147/CFB8/NoPadding";
    }

    String getMacAlgorithm() {
        return "HmacBhf";
    }

    int getIvLength() {
        return 8;
    }

    /**
     * The first C0 of the session, then server and client random.
     */
    byte[] getSeed(SSLSession session, Random clientRandom, Random serverRandom) {
        // The session's pre-master secret must be an OldAvTLSFirstTimeGeneratedParamC0Container,
        // or this cast throws ClassCastException.
        return concat(((OldAvTLSFirstTimeGeneratedParamC0Container) session.getPreMasterSecret()).getParamC0(),
                concat(serverRandom.getEncoded(), clientRandom.getEncoded()));
    }

    /**
     * The key block holds client MAC key, server MAC key, client key, server key, client IV and
     * server IV, in this order.
     */
    @Override
    public void init(SSLSocket.ConnectionEnd connectionEnd, SSLSession session, Random clientRandom,
                     Random serverRandom) throws IOException {
        int ivLength = getIvLength();
        // With 32-byte keys and 8-byte IVs this asks for 4*32+2*8 = 144 bytes. Offsets 0 and 32
        // hold the MAC keys, 64 and 96 the cipher keys, and 128 and 136 the IVs.
        byte[] keyBlock = new BelPRDBelT(session.getMasterSecret(), "key expansion",
                getSeed(session, clientRandom, serverRandom)).next(4 * KEY_LENGTH + 2 * ivLength);
        boolean client = connectionEnd.isClient();
        try {
            // A client writes with the client keys and reads with the server's, and a server takes
            // the opposite halves, so both ends pair up.
            writeMac = createMac(keyBlock, client);
            readMac = createMac(keyBlock, !client);
            writeCipher = createCipher(Cipher.ENCRYPT_MODE, keyBlock, client);
            readCipher = createCipher(Cipher.DECRYPT_MODE, keyBlock, !client);
        } catch (GeneralSecurityException e) {
            SSLException e1 = new SSLException("Record protection init failed: " + e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    private Mac createMac(byte[] keyBlock, boolean client) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(getMacAlgorithm());
        mac.init(new SecretKeySpec(keyBlock, client ? 0 : KEY_LENGTH, KEY_LENGTH, getMacAlgorithm()));
        return mac;
    }

    private Cipher createCipher(int mode, byte[] keyBlock, boolean client) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(getTransformation());
        // The key sits at offset 64 for the client and 96 for the server; the IV sits at 128 for
        // the client and 128 plus the IV length for the server.
        cipher.init(mode, new SecretKeySpec(keyBlock, (client ? 2 : 3) * KEY_LENGTH, KEY_LENGTH, getCipherAlgorithm()),
                new IvParameterSpec(keyBlock, 4 * KEY_LENGTH + (client ? 0 : getIvLength()), getIvLength()));
        return cipher;
    }

    @Override
    public synchronized void processWrite(TLSText text) throws IOException {
        // The sequence number is used before it is incremented, so the first record is MACed with
        // 0.
        byte[] mac = computeMac(writeMac, writeSequenceNumber++, text, text.fragment);
        // update rather than doFinal keeps the cipher state, so the next record continues the same
        // stream; the peer must decrypt records in the same order.
        text.fragment = writeCipher.update(concat(text.fragment, mac));
    }

    @Override
    public synchronized void processRead(TLSText text) throws IOException {
        // Decryption comes first because the MAC lies inside the encrypted part.
        byte[] plain = readCipher.update(text.fragment);
        // A record too short to hold a MAC fails with the same alert as a wrong MAC.
        if (plain == null || plain.length < readMac.getMacLength()) {
            throw new AlertException(Alert.fatal("bad_record_mac"), true);
        }
        byte[] content = Arrays.copyOf(plain, plain.length - readMac.getMacLength());
        // The MAC covers the plaintext content length, not the encrypted length. The sequence
        // number advances even when the check then fails.
        byte[] mac = computeMac(readMac, readSequenceNumber++, text, content);
        // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
        // differing byte.
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(plain, content.length, plain.length))) {
            throw new AlertException(Alert.fatal("bad_record_mac"), true);
        }
        text.fragment = content;
    }

    /**
     * MAC over the 8-byte sequence number, content type, version, length and content.
     */
    private static byte[] computeMac(Mac mac, long sequenceNumber, TLSText text, byte[] content)
            throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream(13);
        // Writes the sequence number as eight bytes, most significant first.
        for (int shift = 56; shift >= 0; shift -= 8) {
            header.write((int) (sequenceNumber >>> shift));
        }
        header.write(text.contentType.getValue());
        text.protocolVersion.write(header);
        // Writes a two-byte big-endian length, so 300 bytes of content give 0x01, 0x2C.
        header.write(content.length >>> 8);
        header.write(content.length);
        mac.update(header.toByteArray());
        return mac.doFinal(content);
    }

    @Override
    public void processWriteAlert(TLSText text) throws IOException {
        processWrite(text);
    }

    @Override
    public void processReadAlert(TLSText text) throws IOException {
        processRead(text);
        // Parses the alert from the decrypted fragment and raises it with the flag false, so
        // reading an alert always ends in an exception.
        throw new AlertException(Alert.read(new ByteArrayInputStream(text.fragment)), false);
    }

    @Override
    public synchronized void destroy() {
        // After destroy the process methods cannot be used, because they dereference these fields.
        writeCipher = null;
        readCipher = null;
        writeMac = null;
        readMac = null;
    }

    static byte[] concat(byte[] first, byte[] second) {
        // copyOf gives an array of the combined length that already holds first, and second is
        // copied in behind it.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
