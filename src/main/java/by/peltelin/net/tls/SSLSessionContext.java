/*
 * Caches TLS sessions by ID in a synchronized table, applies a shared timeout and size limit to
 * them, and keeps socket counters for the management interface. putSession stores only cachable
 * sessions while room remains and arms each stored session's expiry timer; invalidated sessions
 * remove themselves through removeSession. Changing the timeout restarts or stops the timers of
 * sessions already cached. Lookup by peer host and port scans every entry, since the table is
 * keyed by ID.
 */
package by.peltelin.net.tls;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

class SSLSessionContext implements SSLSessionContextMBean, javax.net.ssl.SSLSessionContext {

    /**
     * Timeout in seconds; 0 means cached sessions do not expire.
     */
    private static final int DEFAULT_SESSION_TIMEOUT = 60;

    private Hashtable<SSLSession.ID, SSLSession> sessions = new Hashtable<SSLSession.ID, SSLSession>();
    private int sessionTimeoutSeconds = DEFAULT_SESSION_TIMEOUT;
    /**
     * 0 means the cache has no size limit.
     */
    private int sessionCacheSize = 0;
    private int socketsCount;
    private int socketsPendingCount;
    private int socketsCurrentCount;
    private int serverSocketsCount;

    public int getSessionsCount() {
        return sessions.size();
    }

    /**
     * A session with an empty ID is ignored, and once the limit is reached new sessions are not
     * cached and nothing is evicted. A stored session's timer is started with the full timeout, 60
     * s becoming 60000 ms; setDelay skips the timer when the timeout is 0.
     */
    synchronized void putSession(SSLSession session) {
        if (!session.isCachable()) {
            return;
        }

        if (isSessionCacheUnbounded() || sessions.size() < sessionCacheSize) {
            sessions.put(session.getIdInt(), session);
            session.setDelay(TimeUnit.SECONDS.toMillis(sessionTimeoutSeconds));
        }
    }

    private boolean isSessionCacheUnbounded() {
        return sessionCacheSize == 0;
    }

    /**
     * Host matches case-insensitively and port exactly; the first match in the table's unspecified
     * enumeration order is returned.
     */
    synchronized SSLSession getSession(String peerHost,
                                       int peerPort) {
        if (peerHost == null) {
            return null;
        }

        Enumeration<SSLSession.ID> sessionIds = sessions.keys();

        while (sessionIds.hasMoreElements()) {
            SSLSession session = sessions.get(sessionIds.nextElement());
            if (peerHost.equalsIgnoreCase(session.getPeerHost())
                    && peerPort == session.getPeerPort()) {
                return session;
            }
        }
        return null;
    }

    synchronized void removeSession(SSLSession session) {
        sessions.remove(session.getIdInt());
    }

    private void stopAllSessionTimers() {
        Enumeration<SSLSession> elements = sessions.elements();
        while (elements.hasMoreElements()) {
            SSLSession session = elements.nextElement();
            session.stopTimer();
        }
    }

    /**
     * Timeout 0 stops every timer so cached sessions stay until invalidated; otherwise each timer
     * is rescheduled for the new timeout minus the time since that session's last restart.
     */
    private void resetSessionsInitialDelay() {
        if (sessions == null) {
            return;
        }
        if (sessionTimeoutSeconds == 0) {
            stopAllSessionTimers();
            return;
        }

        Enumeration<SSLSession> elements = sessions.elements();
        while (elements.hasMoreElements()) {
            SSLSession session = elements.nextElement();
            session.restartTimer(TimeUnit.SECONDS.toMillis(sessionTimeoutSeconds), false);
        }
    }


    /**
     * Each entry is a copy of an ID's bytes gathered into a new vector, so callers cannot alter
     * the stored keys.
     */
    public Enumeration<byte[]> getIds() {
        Enumeration<SSLSession.ID> sessionIds = sessions.keys();
        Vector<byte[]> result = new Vector<byte[]>();
        while (sessionIds.hasMoreElements()) {
            SSLSession.ID sessionId = sessionIds.nextElement();
            result.add(sessionId.getId());
        }
        return result.elements();
    }

    /**
     * A new ID built from the bytes matches the stored key by value; null bytes give the empty ID,
     * which putSession never stores.
     */
    public javax.net.ssl.SSLSession getSession(byte[] sessionId) {
        return sessions.get(new SSLSession.ID(sessionId));
    }

    /**
     * Negative values are rejected and 0 disables expiry; the new value is applied to sessions
     * already cached.
     */
    public void setSessionTimeout(int seconds) throws IllegalArgumentException {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }

        sessionTimeoutSeconds = seconds;

        resetSessionsInitialDelay();
    }

    public int getSessionTimeout() {
        return sessionTimeoutSeconds;
    }

    public int getSessionCacheSize() {
        return sessionCacheSize;
    }

    /**
     * Lowering the size evicts nothing; it only limits later putSession calls.
     */
    public void setSessionCacheSize(int size) throws IllegalArgumentException {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        sessionCacheSize = size;
    }

    public int getSocketsCount() {
        return socketsCount;
    }

    public int getSocketsCurrentCount() {
        return socketsCurrentCount;
    }

    public int getSocketsPendingCount() {
        return socketsPendingCount;
    }

    public int getServerSocketsCount() {
        return serverSocketsCount;
    }

    /**
     * The socket's current connection state chooses the counter, so removeSocketInfo must see the
     * same state to undo it.
     */
    synchronized void addSocketInfo(SSLSocket sslSocket) {
        socketsCount++;
        if (sslSocket.getConnectionState().isCurrent()) {
            socketsCurrentCount++;
        } else {
            socketsPendingCount++;
        }
    }

    synchronized void removeSocketInfo(SSLSocket sslSocket) {
        socketsCount--;
        if (sslSocket.getConnectionState().isCurrent()) {
            socketsCurrentCount--;
        } else {
            socketsPendingCount--;
        }
    }

    /**
     * Moves one socket between the current and pending counters; sslSocket is expected to report
     * its previous state and state to be the next one.
     */
    synchronized void updateSocketInfo(SSLSocket sslSocket,
                          SSLSocket.ConnectionState state) {
        if (sslSocket.getConnectionState().isCurrent() && state.isPending()) {
            socketsCurrentCount--;
            socketsPendingCount++;
        }

        if (sslSocket.getConnectionState().isPending() && state.isCurrent()) {
            socketsCurrentCount++;
            socketsPendingCount--;
        }
    }

    synchronized void addSocketInfo(SSLServerSocket sslServerSocket) {
        serverSocketsCount++;
    }

    synchronized void removeSocketInfo(SSLServerSocket sslServerSocket) {
        serverSocketsCount--;
    }
}
