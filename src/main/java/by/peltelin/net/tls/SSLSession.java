/*
 * Holds the negotiated state of one TLS session (protocol version, cipher suite, compression,
 * secrets and certificate chains) and manages its lifetime. A session context calls setDelay when
 * it caches the session, which arms a one-shot expiry job on a scheduler shared by all sessions,
 * and calls restartTimer when the timeout changes. When the job fires or invalidate is called, the
 * session is marked invalid and removed from its context. Sockets register through
 * notifyClientStarted and notifyClientFinished, and the master secret is destroyed at invalidation
 * if no socket is registered, otherwise when the last one detaches.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.provider.Destroyable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

class SSLSession implements javax.net.ssl.SSLSession {

    /**
     * A single scheduler thread serves the expiry jobs of every session; its daemon thread does
     * not keep the JVM alive.
     */
    private static ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());

    /**
     * A placeholder session with no peer host, port -1 and an empty ID, which makes isCachable
     * false, so a context will not store it.
     */
    static final SSLSession NULL = new SSLSession( null, -1);
    static {
        NULL.setProtocolVersion(ProtocolVersion.NONE);
        NULL.setCipherSuite(CipherSuite.TLS_NULL_WITH_NULL_NULL);
        NULL.setCompressionMethod(CompressionMethod.NULL);
        NULL.setId(new ID(new byte[] {}));
        // No timer, context or master secret is set yet, so this only clears the valid flag.
        NULL.invalidate();
    }

    private String peerHost;
    private int peerPort;
    private long creationTime;
    private boolean valid;
    private long lastAccessedTime;
    /**
     * Time of the last restartTimer call; calcRemainingDelay measures elapsed time from here.
     */
    private long lastRestartTime;
    private ID id;
    private ProtocolVersion protocolVersion;
    private CipherSuite cipherSuite;
    private CompressionMethod compressionMethod;
    private PreMasterSecret preMasterSecret;
    private SecretKey masterSecret;
    private java.security.cert.Certificate[] peerCertificates;
    private java.security.cert.Certificate[] localCertificates;
    private SSLSessionContext sessionContext;
    /**
     * Pending expiry job; it stays non-null after being cancelled, which is how restartTimer tells
     * a reschedule from the first start.
     */
    private ScheduledFuture<?> future;
    /**
     * Sockets currently using this session, held by weak keys so a collected socket drops out of
     * the count; values are always true and only presence matters.
     */
    private Map<SSLSocket, Boolean> sockets = new WeakHashMap<SSLSocket, Boolean>();

    /**
     * The session starts valid with creation and last-access times equal; ID, suite, secrets and
     * certificates are set later through the package setters.
     */
    SSLSession(String peerHost, int peerPort) {
        this.creationTime = System.currentTimeMillis();
        this.lastAccessedTime = creationTime;
        this.valid = true;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
    }

    public long getCreationTime() {
        return creationTime;
    }

    void setId(ID id) {
        this.id = id;
    }

    /**
     * Returns a copy of the ID bytes, because ID.getId clones, or null when no ID was set.
     */
    public byte[] getId() {
        if (id != null) {
            return id.getId();
        }
        return null;
    }

    ID getIdInt() {
        return id;
    }

    void setMasterSecret(SecretKey masterSecret) {
        this.masterSecret = masterSecret;
    }

    SecretKey getMasterSecret() {
        return masterSecret;
    }

    void setPreMasterSecret(PreMasterSecret preMasterSecret) {
        this.preMasterSecret = preMasterSecret;
    }

    PreMasterSecret getPreMasterSecret() {
        return preMasterSecret;
    }

    void setPeerCertificates(java.security.cert.Certificate[] peerCertificates) {
        this.peerCertificates = peerCertificates;
    }

    /**
     * Converts each peer certificate to the legacy javax.security.cert form; the first certificate
     * that fails to convert aborts the whole call with the provider's exception wrapping the
     * cause.
     */
    public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        if (isPeerUnverified()) {
            throw new SSLPeerUnverifiedException("Peer's identity has not been verified.");
        }

        List<X509Certificate> peerCertChain = new ArrayList<X509Certificate>();
        for (java.security.cert.Certificate peerCertificate : peerCertificates) {
            try {
                peerCertChain.add(Util.convert(peerCertificate));
            } catch (CertificateEncodingException e) {
                throw new AvTLSProviderException(e);
            } catch (CertificateException e) {
                throw new AvTLSProviderException(e);
            }
        }
        return peerCertChain.toArray(new X509Certificate[] {});
    }

    /**
     * Only a session whose ID has at least one byte can be cached; the NULL session, with its
     * zero-length ID, is refused by SSLSessionContext.putSession.
     */
    boolean isCachable() {
        return id != null && id.getId() != null && id.getId().length > 0;
    }

    /**
     * Verification is judged only by whether a peer chain was set, not by its contents.
     */
    boolean isPeerUnverified() {
        return peerCertificates == null;
    }

    public java.security.cert.Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        if (isPeerUnverified()) {
            throw new SSLPeerUnverifiedException("Peer's identity has not been verified.");
        }

        return peerCertificates;
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if (isPeerUnverified()) {
            throw new SSLPeerUnverifiedException("Peer's identity has not been verified.");
        }

        // The principal comes from the first entry of the chain; a non-X.509 first entry yields
        // null.
        if (peerCertificates[0] instanceof java.security.cert.X509Certificate) {
            return ((java.security.cert.X509Certificate) peerCertificates[0])
                    .getSubjectX500Principal();
        }
        return null;
    }

    void setCipherSuite(CipherSuite cipherSuite) {
        this.cipherSuite = cipherSuite;
    }

    /**
     * Requires a cipher suite to have been set; the name is that object's toString.
     */
    public String getCipherSuite() {
        return cipherSuite.toString();
    }

    CipherSuite getCipherSuiteInt() {
        return cipherSuite;
    }

    void setCompressionMethod(CompressionMethod compressionMethod) {
        this.compressionMethod = compressionMethod;
    }

    CompressionMethod getCompressionMethod() {
        return compressionMethod;
    }

    void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getProtocol() {
        return protocolVersion.toString();
    }

    ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    void setLocalCertificates(java.security.cert.Certificate[] localCertificates) {
        this.localCertificates = localCertificates;
    }

    public java.security.cert.Certificate[] getLocalCertificates() {
        return localCertificates;
    }

    /**
     * An absent or empty local chain, or a non-X.509 first entry, gives null.
     */
    public Principal getLocalPrincipal() {
        if (localCertificates == null || localCertificates.length == 0) {
            return null;
        } else if (localCertificates[0] instanceof java.security.cert.X509Certificate) {
            return ((java.security.cert.X509Certificate) localCertificates[0])
                    .getSubjectX500Principal();
        }
        return null;
    }

    public String getPeerHost() {
        return peerHost;
    }

    public int getPeerPort() {
        return peerPort;
    }

    /**
     * Only this package's context type is accepted, since invalidation calls its removeSession;
     * any other implementation is rejected with SSLHandshakeException.
     */
    void setSessionContext(javax.net.ssl.SSLSessionContext sessionContext)
            throws SSLHandshakeException {
        if (sessionContext instanceof SSLSessionContext) {
            this.sessionContext = (SSLSessionContext) sessionContext;
        } else {
            throw new SSLHandshakeException("Unsupported SSLSessionContext instance.");
        }

    }

    public javax.net.ssl.SSLSessionContext getSessionContext() {
        return sessionContext;
    }

    /**
     * Updates the last-access time only; it does not extend expiry, which is counted from the last
     * timer restart.
     */
    void touch() {
        lastAccessedTime = System.currentTimeMillis();
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public int getPacketBufferSize() {
        return 16384;
    }

    public int getApplicationBufferSize() {
        return 16384;
    }

    public Object getValue(String name) {
        // Not support value storage
        return null;
    }

    public String[] getValueNames() {
        // Not support value storage: no names
        return new String[0];
    }

    public void putValue(String name,
                         Object value) {
        // Not support value storage
    }

    public void removeValue(String name) {
        // Not support value storage
    }

    public synchronized boolean isValid() {
        return valid;
    }

    /**
     * Cancels any pending expiry job, then runs the same invalidation the watcher job performs;
     * both hold this session's monitor.
     */
    public synchronized void invalidate() {
        if (Util.isDebug()) {
            Util.log("Session invalidate, ID: " + Util.toHexString(getId(), ' ') + ".");
        }
        stopTimer();
        invalidateInternal();
        if (Util.isDebug()) {
            Util.log("Session invalidated.");
        }
    }

    /**
     * Both callers hold the session's monitor. The context reference is dropped after removal, so
     * a second invalidation does not touch the context again.
     */
    private void invalidateInternal() {
        this.valid = false;
        if (sessionContext != null) {
            sessionContext.removeSession(this);
            sessionContext = null;
        }
        // The sockets map has its own lock, shared with the notify methods, so the count and the
        // destroy decision agree with concurrent attach and detach calls.
        synchronized (sockets) {
            int count = sockets.size();
            if (count == 0) {
                destroyMasterSecret();
            } else {
                if (Util.isDebug()) {
                    Util.log("Session master secret destroy pending. Clients still using this session: " + count);
                }
            }
        }
    }

    /**
     * Only a key implementing the provider's Destroyable interface is wiped and cleared; a key of
     * any other type stays set.
     */
    void destroyMasterSecret() {
        if (masterSecret instanceof Destroyable) {
            if (Util.isDebug()) {
                Util.log("Session master secret destroy.");
            }
            ((Destroyable) masterSecret).destroy();
            masterSecret = null;
            if (Util.isDebug()) {
                Util.log("Session master secret destroyed.");
            }
        }
    }

    /**
     * Overwrites future without cancelling a previous job; restartTimer cancels before calling
     * this.
     */
    synchronized void startTimer(long delay) {
        if (Util.isDebug()) {
            Util.log("Schedule session expiration event after: " + delay + " ms.");
        }
        future = executor.schedule(new SessionWatcherJob(this), delay, TimeUnit.MILLISECONDS);
    }

    synchronized void stopTimer() {
        if (future != null) {
            // With false, a watcher that is already running is allowed to finish.
            future.cancel(false);
        }
    }

    /**
     * With initial false and a job already started, the timeout is reduced by the time since the
     * last restart: a 60000 ms timeout restarted 45000 ms after the previous restart is scheduled
     * for 15000 ms. With initial true the full delay is used, and either way the restart time
     * becomes now.
     */
    void restartTimer(long delay, boolean initial) {
        if (future != null && !initial) {
            delay = calcRemainingDelay(delay);
        }
        lastRestartTime = System.currentTimeMillis();
        stopTimer();
        startTimer(delay);
    }

    /**
     * Starts the expiry timer of a session just cached; a delay of 0 means no expiry.
     */
    void setDelay(long delay) {
        if (delay > 0) {
            restartTimer(delay, true);
        }
    }

    /**
     * Never negative: an already exceeded timeout gives 0, so the watcher is scheduled to run at
     * once.
     */
    private long calcRemainingDelay(long delay) {
        long timePassed = System.currentTimeMillis() - lastRestartTime;
        long result = delay - timePassed;
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    /**
     * A second registration of the same socket leaves the count unchanged and only traces a
     * warning.
     */
    void notifyClientStarted(SSLSocket socket) {
        synchronized (sockets) {
            boolean add = sockets.put(socket, true) == null;
            long count = sockets.size();
            if (add) {
                if (Util.isDebug()) {
                    Util.log("Client started using session, ID: " + Util.toHexString(getId(), ' ') + ". New client count: "
                            + count);
                }
            } else {
                if (Util.isDebug()) {
                    Util.logTrace("WARNING: Client wanted to attach to session twice, ID: " + Util.toHexString(getId(), ' ') + ". Client count: " + count);
                }
            }
        }
    }

    /**
     * If the session is already invalid and this was the last registered socket, the master secret
     * is destroyed here, the deferred half of invalidateInternal; an unknown socket only traces a
     * warning.
     */
    void notifyClientFinished(SSLSocket socket) {
        synchronized (sockets) {
            Boolean remove = sockets.remove(socket);
            long count = sockets.size();
            if (remove != null && remove) {
                if (Util.isDebug()) {
                    Util.log("Client finished using session, ID: " + Util.toHexString(getId(), ' ') + ". New client count: "
                            + count + ". Session valid: " + this.valid);
                }
                if (!valid && count == 0) {
                    destroyMasterSecret();
                }
            } else {
                if (Util.isDebug()) {
                    Util.logTrace("WARNING: Client wanted to detach from session twice, ID: " + Util.toHexString(getId(), ' ') + ". Client count: " + count);
                }
            }
        }
    }

    /**
     * Session identifier with value semantics: equality and hash use the byte contents, so a new
     * ID built from the same bytes finds the same hash table entry.
     */
    static class ID implements Constructed {

        private byte[] id;

        /**
         * Starts at 1 and for each signed byte multiplies by 31 and adds it; for {1, 2} that is 31
         * * 1 + 1 = 32, then 31 * 32 + 2 = 994.
         */
        private static int hashCode(byte[] array) {
            final int prime = 31;
            if (array == null) {
                return 0;
            }
            int result = 1;
            for (byte element : array) {
                result = prime * result + element;
            }
            return result;
        }

        ID() {
            this(null);
        }

        /**
         * A null argument becomes an empty array and any other array is cloned, so id is never
         * null and later changes to the caller's array do not reach it.
         */
        ID(byte[] id) {
            if (id == null) {
                this.id = new byte[] {};
            } else {
                this.id = id.clone();
            }
        }

        /**
         * Wire form is one length byte followed by the ID bytes.
         */
        public void write(OutputStream out) throws IOException {
            out.write(id.length);
            out.write(id);
        }

        /**
         * Reads the length as 0 to 255, checks through Util.checkAvailable that many bytes are
         * available, then reads them; the constructor copies the array again.
         */
        public static ID read(InputStream in) throws IOException {
            int idLength = in.read() & 0xff;
            Util.checkAvailable(idLength, in);
            byte[] id = new byte[idLength];
            in.read(id);
            return new ID(id);
        }

        public boolean isEmpty() {
            return id == null || id.length == 0;
        }

        public byte[] getId() {
            return id.clone();
        }

        @Override
        public String toString() {
            return Util.toHexString(id, ' ');
        }

        /**
         * One more 31-based step over the array hash; for {1, 2} the result is 31 * 1 + 994 =
         * 1025.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + hashCode(id);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof ID)) {
                return false;
            }
            ID other = (ID) obj;
            if (!Arrays.equals(id, other.id)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Daemon threads mean pending session expiries do not block JVM exit.
     */
    static class DaemonThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AvTLSJava session watcher");
            thread.setDaemon(true);
            return thread;
        }
    }

    private static final class SessionWatcherJob implements Runnable {
        private SSLSession session;

        public SessionWatcherJob(SSLSession session) {
            this.session = session;
        }

        public void run() {
            if (Util.isDebug()) {
                Util.log("Session timeout action performed.");
            }
            // Takes the session's monitor, as invalidate does; invalidateInternal is called
            // directly because the job that is running needs no cancelling.
            synchronized (session) {
                session.invalidateInternal();
            }
            if (Util.isDebug()) {
                Util.log("Expired session ID: " + Util.toHexString(session.getId(), ' ') + ".");
            }
            if (Util.isDebug()) {
                Util.log("Session invalidated and removed from context.");
            }
        }
    }
}
