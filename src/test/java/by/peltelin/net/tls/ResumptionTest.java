/*
 * Runs real client and server connections to check session reuse. A client context that connects
 * twice gets the same session object back on both sides, and a server that has lost the session
 * gives a fresh one. Disabling session creation still lets a cached session resume, a timeout
 * empties the client cache, and a server cache of size one keeps one entry. Each test takes its
 * sessions from connect, which returns the client's session at index 0 and the server's at index
 * 1.
 */
package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Resumption and the session caches.
 */
@Timeout(120)
class ResumptionTest {

    /**
     * One connection with a byte each way; gives the client's and the server's session.
     */
    private static javax.net.ssl.SSLSession[] connect(javax.net.ssl.SSLContext client, SSLServerSocket server)
            throws Exception {
        // The server side echoes the one byte it reads, then hands back its session; the Future
        // carries that session to served.get().
        Future<javax.net.ssl.SSLSession> served = Peers.serve(server, socket -> {
            socket.getOutputStream().write(socket.getInputStream().read());
            return socket.getSession();
        });
        try (SSLSocket socket = Peers.connect(client, server)) {
            // Writing starts the handshake, and the read waits for the echo, so both ends have
            // finished the handshake before either session is taken.
            socket.getOutputStream().write(7);
            assertEquals(7, socket.getInputStream().read());
            return new javax.net.ssl.SSLSession[] { socket.getSession(), served.get() };
        }
    }

    @Test
    void secondConnectionResumesTheSessionForBothSuites() throws Exception {
        // Each suite gets its own server socket limited to that one suite, so a resumed session
        // must report it.
        for (String suite : new String[] { "TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT", "TLS_BDH_BDS_WITH_GOST28147_CFB_BHF" }) {
            try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
                server.setEnabledCipherSuites(new String[] { suite });
                // One client context makes both connections, so its session cache can offer the
                // first session when the second connection starts.
                javax.net.ssl.SSLContext client = Peers.context((String) null);
                javax.net.ssl.SSLSession[] first = connect(client, server);
                javax.net.ssl.SSLSession[] second = connect(client, server);
                // A full handshake would get a new session and ID from the server.
                assertSame(first[0], second[0]);
                assertSame(first[1], second[1]);
                // The client's resumed session carries the ID that the server created in the
                // first, full handshake.
                assertArrayEquals(first[1].getId(), second[0].getId());
                assertEquals(suite, second[0].getCipherSuite());
            }
        }
    }

    @Test
    void serverWithoutTheSessionFallsBackToAFullHandshake() throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            javax.net.ssl.SSLContext client = Peers.context((String) null);
            javax.net.ssl.SSLSession[] first = connect(client, server);
            // Invalidating the server's session also drops it from the server cache
            // (cacheSizeIdsLookupAndInvalidate checks this), so the server cannot find the ID the
            // client offers next.
            first[1].invalidate();
            javax.net.ssl.SSLSession[] second = connect(client, server);
            // The client gets a new ID, and it is the same one the server made in its full
            // handshake.
            assertFalse(java.util.Arrays.equals(first[0].getId(), second[0].getId()));
            assertArrayEquals(second[1].getId(), second[0].getId());
        }
    }

    @Test
    void sessionCreationDisabledOnlyResumes() throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            javax.net.ssl.SSLContext client = Peers.context((String) null);
            // Creation is disabled and nothing is cached yet, so the handshake fails; the first
            // outcome entry holds a message that starts as shown.
            String[] outcome = Peers.handshake(client, server, s -> s.setEnableSessionCreation(false));
            assertTrue(outcome[0].startsWith("Session creation disabled"), outcome[0]);
            // This plain connection puts a session in the client cache.
            javax.net.ssl.SSLSession first = connect(client, server)[0];
            Future<javax.net.ssl.SSLSession> served = Peers.serve(server, SSLSocket::getSession);
            try (SSLSocket socket = Peers.connect(client, server)) {
                // This is set before getSession runs the handshake. Resuming needs no new session,
                // so the handshake still succeeds, returns the cached object and agrees with the
                // server on the ID.
                socket.setEnableSessionCreation(false);
                assertSame(first, socket.getSession());
                assertArrayEquals(first.getId(), served.get().getId());
            }
        }
    }

    @Test
    void sessionExpiresAfterTheTimeout() throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            javax.net.ssl.SSLContext client = Peers.context((String) null);
            // The timeout is one second, so the two-second sleep below outlives it.
            client.getClientSessionContext().setSessionTimeout(1);
            javax.net.ssl.SSLSession first = connect(client, server)[0];
            Thread.sleep(2000);
            assertFalse(first.isValid());
            // Expiry also takes the session out of the client cache: no IDs are left, and the next
            // connection gets a different session.
            assertFalse(client.getClientSessionContext().getIds().hasMoreElements());
            assertNotEquals(first, connect(client, server)[0]);

            // 0: no expiry, also for a timer already running.
            javax.net.ssl.SSLSession second = connect(client, server)[0];
            // The second session was created while the timeout was still one second, so its timer
            // is already running when the timeout is set to zero.
            client.getClientSessionContext().setSessionTimeout(0);
            Thread.sleep(2000);
            assertTrue(second.isValid());
        }
    }

    @Test
    void cacheSizeIdsLookupAndInvalidate() throws Exception {
        javax.net.ssl.SSLContext serverContext = Peers.context("server");
        javax.net.ssl.SSLSessionContext sessions = serverContext.getServerSessionContext();
        // The limit is set on the context before the server socket is made. Each connect below
        // uses a fresh client context, so both connections are full handshakes with separate
        // server sessions.
        sessions.setSessionCacheSize(1);
        try (SSLServerSocket server = Peers.listen(serverContext)) {
            javax.net.ssl.SSLSession cached = connect(Peers.context((String) null), server)[1];
            javax.net.ssl.SSLSession dropped = connect(Peers.context((String) null), server)[1];
            List<byte[]> ids = Collections.list(sessions.getIds());
            // With room for one, the assertions require the first session to stay and the second
            // to be absent from the lookup.
            assertEquals(1, ids.size());
            assertArrayEquals(cached.getId(), ids.get(0));
            assertSame(cached, sessions.getSession(cached.getId()));
            assertNull(sessions.getSession(dropped.getId()));
            // invalidate both marks the session invalid and removes it from getSession lookups.
            cached.invalidate();
            assertFalse(cached.isValid());
            assertNull(sessions.getSession(cached.getId()));
        }
    }
}
