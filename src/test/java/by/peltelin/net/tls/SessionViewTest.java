/*
 * Checks what the session reports on both ends of a mutually authenticated connection, and that a
 * failed handshake gives the NULL session on each side. The server's view is gathered inside the
 * serve task and returned as an array; the client compares it with its own view after
 * served.get(). Unqualified SSLSession is this package's class, so SSLSession.NULL is its
 * constant, while the JSSE interface is written out in full.
 */
package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * getSession() on both sides and handshake completed listeners.
 */
@Timeout(120)
class SessionViewTest {

    /**
     * Returns the subject in the default RFC 2253 form, such as CN=server.
     */
    private static String subject(java.security.cert.Certificate certificate) {
        return ((X509Certificate) certificate).getSubjectX500Principal().getName();
    }

    @Test
    void bothSidesSeeTheSession() throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            // Required client authentication makes the client send its certificate, so the
            // server's session has peer certificates and the client's session has local ones.
            server.setNeedClientAuth(true);
            // A thread-safe list is used because the listener may run on a thread other than the
            // test's.
            List<HandshakeCompletedEvent> events = new CopyOnWriteArrayList<>();
            Future<Object[]> served = Peers.serve(server, socket -> {
                javax.net.ssl.SSLSession session = socket.getSession();
                // Entry 0 is the session. Entries 1 to 5 are, in order: the peer certificate
                // subject, the peer principal, the local principal, the subject of the legacy peer
                // chain, and the peer host.
                return new Object[] { session, subject(session.getPeerCertificates()[0]),
                        session.getPeerPrincipal().getName(), session.getLocalPrincipal().getName(),
                        session.getPeerCertificateChain()[0].getSubjectDN().getName(), session.getPeerHost() };
            });
            try (SSLSocket socket = Peers.connect(Peers.context("client"), server)) {
                // The listener is added before getSession runs the handshake, so the single
                // completion event is caught.
                socket.addHandshakeCompletedListener(events::add);
                javax.net.ssl.SSLSession session = socket.getSession();
                assertEquals("TLSv1.2", session.getProtocol());
                assertEquals("TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT", session.getCipherSuite());
                // A full handshake gives a 32-byte session ID.
                assertEquals(32, session.getId().length);
                assertEquals("CN=server", subject(session.getPeerCertificates()[0]));
                assertEquals("CN=server", session.getPeerPrincipal().getName());
                assertEquals("CN=client", subject(session.getLocalCertificates()[0]));
                assertEquals("CN=client", session.getLocalPrincipal().getName());
                assertEquals("127.0.0.1", session.getPeerHost());
                assertEquals(server.getLocalPort(), session.getPeerPort());
                // No application values were bound to the session, so it has no value names.
                assertEquals(0, session.getValueNames().length);

                Object[] seen = served.get();
                javax.net.ssl.SSLSession serverSession = (javax.net.ssl.SSLSession) seen[0];
                assertArrayEquals(session.getId(), serverSession.getId());
                // The server's peer port is the client's own local port, the mirror of the
                // getPeerPort check above.
                assertEquals(socket.getLocalPort(), serverSession.getPeerPort());
                // copyOfRange(seen, 1, 6) takes entries 1 through 5: the client certificate seen
                // three ways, the server's own principal, and the client host.
                assertArrayEquals(new Object[] { "CN=client", "CN=client", "CN=server", "CN=client", "127.0.0.1" },
                        java.util.Arrays.copyOfRange(seen, 1, 6));
                assertEquals(1, events.size());
                // The event carries the very session object the client socket returned.
                assertSame(session, events.get(0).getSession());
            }
        }
    }

    @Test
    void failedHandshakeGivesTheNullSession() throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            // The server allows only the BDH suite and the client only the DHT suite, so no suite
            // is shared and the handshake fails.
            server.setEnabledCipherSuites(new String[] { "TLS_BDH_BDS_WITH_GOST28147_CFB_BHF" });
            Future<javax.net.ssl.SSLSession> served = Peers.serve(server, SSLSocket::getSession);
            try (SSLSocket socket = Peers.connect(Peers.context((String) null), server)) {
                socket.setEnabledCipherSuites(new String[] { "TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT" });
                // getSession reports the failure by returning the NULL session rather than
                // throwing, and the server task gets the same object.
                assertSame(SSLSession.NULL, socket.getSession());
                assertSame(SSLSession.NULL, served.get());
                assertEquals("NONE", SSLSession.NULL.getProtocol());
                assertEquals("TLS_NULL_WITH_NULL_NULL", SSLSession.NULL.getCipherSuite());
            }
        }
    }
}
