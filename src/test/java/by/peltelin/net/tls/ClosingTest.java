/*
 * Tests how endings reach the peer: a client that rejects the server's chain sends a fatal alert
 * that the server receives, close() sends close_notify so the other side reads end of stream in
 * either direction, and a layered socket made without autoClose closes only its TLS layer.
 */
package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.concurrent.Future;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A fatal error reaches the peer as an alert; close() sends close_notify.
 */
@Timeout(120)
class ClosingTest {

    @Test
    void localFatalErrorRaisesTheAlertAtThePeer() throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            // A client that trusts nothing of the server's: the platform's trust managers.
            javax.net.ssl.SSLContext client = javax.net.ssl.SSLContext.getInstance("TLS", new TLSProvider());
            // Null key managers also leave the client without a key of its own.
            client.init(null, null, null);
            String[] outcome = Peers.handshake(client, server, s -> { });
            // The client rejects the server chain and sends bad_certificate; the server reports
            // receiving it.
            assertEquals("Alert sent: fatal bad_certificate", outcome[0]);
            assertEquals("Alert received: fatal bad_certificate", outcome[1]);
        }
    }

    @Test
    void closeSendsCloseNotifyAndThePeerReadsEndOfStream() throws Exception {
        // When true, the client closes while the server waits in read; otherwise the server's task
        // finishes first and the client then reads end of stream.
        for (boolean clientCloses : new boolean[] { true, false }) {
            try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
                Future<Integer> served = Peers.serve(server, socket -> {
                    socket.getOutputStream().write(1);
                    // The server's read blocks until close_notify arrives and then returns -1.
                    return clientCloses ? socket.getInputStream().read() : 0;
                });
                // No try-with-resources here: the test closes the socket itself and then checks
                // isClosed.
                SSLSocket socket = Peers.connect(Peers.context((String) null), server);
                assertEquals(1, socket.getInputStream().read());
                if (clientCloses) {
                    socket.close();
                    assertEquals(-1, served.get());
                } else {
                    served.get();
                    // End of stream arrives as -1, not as an exception.
                    assertEquals(-1, socket.getInputStream().read());
                    socket.close();
                }
                assertTrue(socket.isClosed());
            }
        }
    }

    @Test
    void layeredSocketWithoutAutoCloseClosesItselfOnly() throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            Future<Integer> served = Peers.serve(server, socket -> {
                socket.getOutputStream().write(1);
                return socket.getInputStream().read();
            });
            try (Socket plain = new Socket(Peers.LOOPBACK, server.getLocalPort())) {
                // The last argument turns autoClose off, so closing the TLS socket must leave
                // plain open.
                SSLSocket socket = (SSLSocket) Peers.context((String) null).getSocketFactory()
                        .createSocket(plain, "localhost", server.getLocalPort(), false);
                assertEquals(1, socket.getInputStream().read());
                socket.close();
                // The TCP connection stays open, so the server's -1 can come only from the
                // close_notify alert.
                assertEquals(-1, served.get());
                assertTrue(socket.isClosed());
                assertFalse(plain.isClosed());
                // A second close on an already closed socket must not throw.
                socket.close();
            }
        }
    }
}
