/*
 * Checks the provider's secure renegotiation handling. A plain helloServer captures the client's
 * first ClientHello and, when given extensions, answers with a renegotiation_info that the client
 * must reject on a first handshake; real peers then report isSecureRenegotiation. Another test
 * sets a system property that refuses legacy hellos. The remaining tests drive server-initiated
 * renegotiation by writing a HelloRequest record directly and exchanging single bytes in a fixed
 * order, so both sides are at known points.
 */
package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Secure renegotiation signals on a first handshake, and the client renegotiating on
 * HelloRequest.
 */
@Timeout(120)
class RenegotiationTest {

    @Test
    void firstHandshakeSignalsSecureRenegotiation() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, Peers.LOOPBACK)) {
            // With null extensions, the server only records the ClientHello and closes, so the
            // client's handshake fails with an IOException.
            Future<Object[]> served = Peers.helloServer(listener, null);
            try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) Peers.context((String) null)
                    .getSocketFactory().createSocket(Peers.LOOPBACK, listener.getLocalPort())) {
                assertThrows(IOException.class, socket::startHandshake);
            }
            // On a first handshake, the client signals secure renegotiation with the SCSV in its
            // suite list.
            assertTrue(((ClientHello) served.get()[0]).getCipherSuites().contains(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV));

            // The ServerHello carries renegotiation_info with non-empty data, which a first
            // handshake must not have, so the client answers with handshake_failure.
            served = Peers.helloServer(listener, Collections.singletonList(new RenegotiationInfoExtension(new byte[12], new byte[12])));
            try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) Peers.context((String) null)
                    .getSocketFactory().createSocket(Peers.LOOPBACK, listener.getLocalPort())) {
                assertThrows(IOException.class, socket::startHandshake);
            }
            assertEquals("fatal handshake_failure", served.get()[1]);
        }
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            Future<Boolean> served = Peers.serve(server, socket -> {
                socket.startHandshake();
                // The cast reaches this package's SSLSocket, which exposes isSecureRenegotiation.
                return ((SSLSocket) socket).isSecureRenegotiation();
            });
            try (SSLSocket socket = (SSLSocket) Peers.connect(Peers.context((String) null), server)) {
                socket.startHandshake();
                assertTrue(socket.isSecureRenegotiation());
                assertTrue(served.get());
            }
        }
    }

    @Test
    void legacyHelloRefusedWhenThePolicySaysNo() throws Exception {
        // Cleared in the finally block so that other tests see the default policy.
        System.setProperty("by.peltelin.net.tls.allowLegacyHelloMessages", "false");
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            String[] outcome = Peers.handshake(Peers.context((String) null), server,
                    s -> s.setEnabledProtocols(new String[] { "TLSv1" }));
            // outcome[1] is the server's, which rejects the TLSv1 hello under this policy.
            assertEquals("Alert sent: fatal handshake_failure", outcome[1]);
            // A TLSv1.2 hello carries the SCSV.
            outcome = Peers.handshake(Peers.context((String) null), server, s -> { });
            assertEquals("TLSv1.2 TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT", outcome[1]);
        } finally {
            System.clearProperty("by.peltelin.net.tls.allowLegacyHelloMessages");
        }
    }

    /**
     * The server of an established TLSv1.2 connection sends HelloRequest and runs its handshake
     * as a renegotiation, then writes 3.
     */
    private static Integer renegotiate(javax.net.ssl.SSLSocket accepted, boolean wrongVerifyData) throws Exception {
        SSLSocket socket = (SSLSocket) accepted;
        // Writing 1 and then reading 2 puts the client at a known point before the HelloRequest is
        // sent.
        socket.getOutputStream().write(1);
        assertEquals(2, socket.getInputStream().read());
        if (wrongVerifyData) {
            // Overwrites the peer verify data with 12 zero bytes; the caller expects this
            // renegotiation to end in handshake_failure.
            socket.setPeerVerify(new byte[12]);
        }
        socket.setRenewHandshake(true);
        ByteArrayOutputStream helloRequest = new ByteArrayOutputStream();
        new Handshake(Handshake.Type.HELLO_REQUEST, null).write(helloRequest);
        // The HelloRequest goes out as a raw handshake record through the record output, bypassing
        // the application stream; flush sends it before startHandshake waits for the client.
        socket.getRecordOutput().write(ContentType.HANDSHAKE, helloRequest.toByteArray());
        socket.getRecordOutput().flush();
        socket.startHandshake();
        socket.getOutputStream().write(3);
        // Returns the client's next byte, 4 when the round succeeds.
        return socket.getInputStream().read();
    }

    @Test
    void clientRenegotiatesOnHelloRequest() throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            // Two renegotiations run back to back on one connection; each returns 4, so the sum is
            // 8.
            Future<Integer> served = Peers.serve(server, socket -> renegotiate(socket, false) + renegotiate(socket, false));
            try (SSLSocket socket = (SSLSocket) Peers.connect(Peers.context((String) null), server)) {
                // The second renegotiation's hello carries its own renegotiation_info only.
                for (int round = 0; round < 2; round++) {
                    // Reading 1 syncs with the server. The later read of 3 passes through the
                    // HelloRequest and the renegotiation on the way.
                    assertEquals(1, socket.getInputStream().read());
                    javax.net.ssl.SSLSession first = socket.getSession();
                    byte[] firstVerify = socket.getOwnVerify();
                    socket.getOutputStream().write(2);
                    assertEquals(3, socket.getInputStream().read());
                    socket.getOutputStream().write(4);
                    // A new session object and new own verify data after each round show that a
                    // full handshake ran.
                    assertNotSame(first, socket.getSession());
                    assertFalse(java.util.Arrays.equals(firstVerify, socket.getOwnVerify()));
                }
                assertEquals(8, served.get());
            }
        }
    }

    @Test
    void wrongVerifyDataEndsInHandshakeFailure() throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            Future<Integer> served = Peers.serve(server, socket -> renegotiate(socket, true));
            try (SSLSocket socket = (SSLSocket) Peers.connect(Peers.context((String) null), server)) {
                assertEquals(1, socket.getInputStream().read());
                socket.getOutputStream().write(2);
                // The client's read runs into the renegotiation and meets the server's
                // handshake_failure alert.
                SSLException e = assertThrows(SSLException.class, () -> socket.getInputStream().read());
                assertEquals("Alert received: fatal handshake_failure", e.getMessage());
                // The server side fails as well; any exception type is accepted.
                assertThrows(Exception.class, served::get);
            }
        }
    }
}
