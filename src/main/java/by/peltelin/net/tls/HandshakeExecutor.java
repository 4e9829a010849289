package by.peltelin.net.tls;

import by.peltelin.crypto.avcryptj.BelPRDBelT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Common part of the client and server handshake. Handshake messages are written through
 * handshakeOut and read through handshakeIn; both keep a copy of every message for
 * CertificateVerify and Finished. The socket stays PENDING through a first handshake: each
 * direction of the record layer switches to the new keys right after its ChangeCipherSpec, and
 * fin() makes the socket CURRENT.
 */
abstract class HandshakeExecutor extends TimingLog {

    /**
     * Client key types offered to the key manager for TLS_BDH_BDS_WITH_GOST28147_CFB_BHF.
     */
    static final String[] DEFAULT_KEY_TYPES = { "Bign", "1.2.112.0.2.0.34.101.45.2.1", "Bds", "AvBds" };

    protected final SSLSocket socket;
    protected SSLSession session;
    protected final InputStream handshakeIn;
    protected final OutputStream handshakeOut;
    protected Random clientRandom;
    protected Random serverRandom;
    protected SignatureAndHashAlgorithm signatureAndHashAlgorithm;

    /**
     * Initial hellos without SCSV or renegotiation_info are accepted unless the property is
     * "false"; TLSv1 and TLSv1.1 hellos never carry the signal.
     */
    protected final boolean allowLegacyHelloMessages =
            !"false".equalsIgnoreCase(System.getProperty("by.peltelin.net.tls.allowLegacyHelloMessages"));

    /**
     * A server refuses TLSv1.2 renegotiation without RFC 5746 unless the property is "true".
     */
    protected final boolean allowUnsafeRenegotiation =
            Boolean.getBoolean("by.peltelin.net.tls.allowUnsafeRenegotiation");

    private final RecordInputStream recordIn;
    private final RecordOutputStream recordOut;
    private final ByteArrayOutputStream handshakeMsgs = new ByteArrayOutputStream();
    private boolean securityParametersReady;

    HandshakeExecutor(SSLSocket socket, RecordInputStream recordIn, RecordOutputStream recordOut) {
        super("[" + socket.hashCode() + "]");
        this.socket = socket;
        this.recordIn = recordIn;
        this.recordOut = recordOut;
        this.handshakeIn = new HandshakeInputStream();
        this.handshakeOut = new HandshakeOutputStream();
    }

    /**
     * One executor per socket, client or server by the socket's mode, so that a renegotiation
     * goes on with the session of the handshake before it.
     */
    static HandshakeExecutor getInstance(SSLSocket socket, RecordInputStream recordIn,
                                         RecordOutputStream recordOut) throws SSLHandshakeException {
        synchronized (socket) {
            if (socket.getHandshakeExecutor() == null) {
                socket.setHandshakeExecutor(socket.getUseClientMode()
                        ? new ClientHandshakeExecutor(socket, recordIn, recordOut)
                        : new ServerHandshakeExecutor(socket, recordIn, recordOut));
            }
            return socket.getHandshakeExecutor();
        }
    }

    public abstract void doHandshake() throws IOException;

    public abstract void renewHandshake(TLSText text) throws IOException;

    protected abstract PreMasterSecret createMasterSecretGenerator();

    /**
     * Starts a handshake: no messages seen yet, record keys not yet derived.
     */
    void init() {
        handshakeMsgs.reset();
        securityParametersReady = false;
    }

    /**
     * Ends a handshake: the socket gets the session and becomes CURRENT, a renegotiation is over
     * and the listeners are told.
     */
    void fin() {
        socket.setSession(session);
        session.touch();
        socket.setConnectionState(SSLSocket.ConnectionState.CURRENT);
        if (socket.isRenewHandshake()) {
            socket.setRenewHandshake(false);
            socket.cleanUpSecurityParametersOld();
        }
        socket.notifyHandshakeListeners();
    }

    void flushOutBuffer() throws IOException {
        recordOut.flush();
    }

    /**
     * Created once a session and kept in it, so a resumed session keeps the C0 of the exchange
     * that created it.
     */
    PreMasterSecret getMasterSecretGenerator() {
        if (session.getPreMasterSecret() == null) {
            session.setPreMasterSecret(createMasterSecretGenerator());
        }
        return session.getPreMasterSecret();
    }

    X509KeyManager getKeyManager() throws SSLHandshakeException {
        KeyManager[] keyManagers = socket.getKeyManagers();
        for (int i = 0; keyManagers != null && i < keyManagers.length; i++) {
            if (keyManagers[i] instanceof X509KeyManager) {
                return (X509KeyManager) keyManagers[i];
            }
        }
        throw new SSLHandshakeException("No X509KeyManager available.");
    }

    X509TrustManager getTrustManager() throws SSLHandshakeException {
        TrustManager[] trustManagers = socket.getTrustManagers();
        for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
            if (trustManagers[i] instanceof X509TrustManager) {
                return (X509TrustManager) trustManagers[i];
            }
        }
        throw new SSLHandshakeException("No X509TrustManager available.");
    }

    /**
     * Every handshake message sent and received since init().
     */
    byte[] getHandshakeMsgsBuffer() {
        return handshakeMsgs.toByteArray();
    }

    ProtocolVersion getLastRecordProtocolVersion() {
        return recordIn.getLastRecordProtocolVersion();
    }

    void sendChangeCipherSpec() throws IOException {
        initSecurityParameters();
        recordOut.write(ContentType.CHANGE_CIPHER_SPEC, 1);
        socket.initOutputSecurityParameters();
        recordOut.setState(SSLSocket.ConnectionState.CURRENT);
    }

    void receiveChangeCipherSpec() throws IOException {
        initSecurityParameters();
        byte[] message = new byte[1];
        int result = recordIn.read(ContentType.CHANGE_CIPHER_SPEC, message);
        if (result == -1) {
            throw new SSLHandshakeException("Connection closed by peer during handshake.");
        }
        if (result != 1 || message[0] != 1) {
            throw new AlertException(Alert.fatal("unexpected_message"), true);
        }
        socket.initInputSecurityParameters();
        recordIn.setState(SSLSocket.ConnectionState.CURRENT);
    }

    private void initSecurityParameters() throws IOException {
        if (!securityParametersReady) {
            socket.initSecurityParameters(session, clientRandom, serverRandom);
            securityParametersReady = true;
        }
    }

    void sendFinished(boolean resume) throws IOException {
        byte[] verifyData = computeVerifyData(socket.getUseClientMode());
        new Handshake(Handshake.Type.FINISHED, new Finished(verifyData)).write(handshakeOut);
        socket.setOwnVerify(verifyData);
        if (Util.isDebug()) {
            Util.log("Finished sent" + (resume ? " (abbreviated handshake)." : "."));
        }
    }

    void receiveFinished(boolean resume) throws IOException {
        byte[] verifyData = computeVerifyData(!socket.getUseClientMode());
        Handshake msg = Handshake.read(handshakeIn, session.getProtocolVersion(), session.getCipherSuiteInt());
        if (msg.getType() != Handshake.Type.FINISHED) {
            throw new AlertException(Alert.fatal("unexpected_message"), true);
        }
        if (!MessageDigest.isEqual(verifyData, ((Finished) msg.getBody()).getVerifyData())) {
            throw new AlertException(Alert.fatal("decrypt_error"), true);
        }
        socket.setPeerVerify(verifyData);
        if (Util.isDebug()) {
            Util.log("Finished received" + (resume ? " (abbreviated handshake)." : "."));
        }
    }

    /**
     * 12 bytes of BelPRDBelT(master secret, "client finished" or "server finished", hash of the
     * handshake messages so far).
     */
    private byte[] computeVerifyData(boolean client) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(
                    session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT ? "BeltHash" : "Bhf");
            return new BelPRDBelT(session.getMasterSecret(), client ? "client finished" : "server finished",
                    digest.digest(getHandshakeMsgsBuffer())).next(12);
        } catch (NoSuchAlgorithmException e) {
            SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * Reads handshake records only; another record where a handshake message is due is an
     * unexpected_message.
     */
    private class HandshakeInputStream extends InputStream {
        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            read(b, 0, 1);
            return b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            int result = recordIn.read(ContentType.HANDSHAKE, b, off, len);
            if (result == -1) {
                throw new SSLHandshakeException("Connection closed by peer during handshake.");
            }
            if (result == 0) {
                throw new AlertException(Alert.fatal("unexpected_message"), true);
            }
            handshakeMsgs.write(b, off, result);
            return result;
        }
    }

    /**
     * Writes each message as handshake records at once, so records written after a
     * ChangeCipherSpec are protected; flushOutBuffer sends them.
     */
    private class HandshakeOutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            handshakeMsgs.write(b, off, len);
            recordOut.write(ContentType.HANDSHAKE, b, off, len);
        }
    }
}
