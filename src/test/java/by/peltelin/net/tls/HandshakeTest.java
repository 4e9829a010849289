/*
 * Drives the provider's TLS sockets end to end on loopback. One test checks what a context
 * initialised with no managers hands out, and that a server without a key fails its handshake.
 * Other tests echo random payloads through every client socket creation form and through TLSv1 and
 * TLSv1.1, and one test routes the client through an in-process relay that records client records
 * or flips one byte. The server side of each exchange runs through Peers.serve on a pool thread
 * and reports back through a Future, so a server-side failure surfaces as an ExecutionException
 * wrapping the server's exception.
 */
package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.net.SocketFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The context, and full handshakes with data for both suites over real sockets.
 */
@Timeout(120)
class HandshakeTest {
    /**
     * Suite names as the provider reports them from getCipherSuite; negotiated results are
     * compared against these strings.
     */
    private static final String DHT = "TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT";
    private static final String BDH = "TLS_BDH_BDS_WITH_GOST28147_CFB_BHF";

    @Test
    void contextHandsOutFactoriesAndSessionContextsWithoutManagers() throws Exception {
        // Built directly rather than through Peers.context, so init gets null for key managers,
        // trust managers and randomness alike.
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS", new TLSProvider());
        context.init(null, null, null);
        assertEquals("PeltelinTLS", context.getProvider().getName());
        assertInstanceOf(SSLSessionContext.class, context.getClientSessionContext());
        assertInstanceOf(SSLSessionContext.class, context.getServerSessionContext());
        assertInstanceOf(SSLSocketFactory.class, context.getSocketFactory());
        // Port 0 lets the system pick a free port, and a backlog of 1 suffices for the single
        // connection below.
        try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, Peers.LOOPBACK)) {
            assertInstanceOf(SSLServerSocket.class, server);
            // No key manager: the server has no key to offer, and the handshake fails.
            Future<Object> accepted = Peers.serve((SSLServerSocket) server, socket -> {
                socket.startHandshake();
                return null;
            });
            // A plain socket only connects and closes so that accept returns. The assertion
            // expects the server's failure to name its missing private key rather than the closed
            // connection.
            new Socket(Peers.LOOPBACK, server.getLocalPort()).close();
            // get rethrows the server job's exception wrapped in ExecutionException; the cause's
            // toString becomes the assertion's failure text.
            ExecutionException e = assertThrows(ExecutionException.class, accepted::get);
            assertTrue(e.getCause().getMessage().contains("could not find server private key"), e.getCause().toString());
        }
    }

    /**
     * Echoes one message of the given size and returns the client socket's session protocol and
     * suite.
     */
    private static String[] echo(SSLServerSocket server, SSLSocket socket, int size) throws Exception {
        byte[] message = new byte[size];
        // Seeding Random with the size makes each payload reproducible for a given length, so a
        // failing echo repeats with the same bytes.
        new java.util.Random(size).nextBytes(message);
        // The server job reads exactly size bytes, writes them back and returns them, so the test
        // checks both what the server received and what the client read back.
        Future<byte[]> served = Peers.serve(server, accepted -> {
            byte[] received = accepted.getInputStream().readNBytes(size);
            accepted.getOutputStream().write(received);
            return received;
        });
        // try (socket) closes the client socket on every path, including a failed assertion before
        // the return.
        try (socket) {
            socket.getOutputStream().write(message);
            assertArrayEquals(message, socket.getInputStream().readNBytes(size));
            assertArrayEquals(message, served.get());
            // The session is read after data has flowed both ways, when the handshake has already
            // run.
            return new String[] { socket.getSession().getProtocol(), socket.getSession().getCipherSuite() };
        }
    }

    @Test
    void dhtSuiteOverEveryCreateSocketForm() throws Exception {
        // One listener serves all six client connections in turn; each echo call queues a fresh
        // accept on it.
        javax.net.ssl.SSLContext serverContext = Peers.context("server");
        try (SSLServerSocket server = Peers.listen(serverContext)) {
            int port = server.getLocalPort();
            for (int form = 0; form < 6; form++) {
                // A fresh keyless client context for each form; the cast selects the overload that
                // takes a key-store name.
                SSLSocketFactory factory = Peers.context((String) null).getSocketFactory();
                SSLSocket socket;
                // Forms 0 to 5 are: unconnected createSocket then connect, host name, address,
                // host with a local bind, address with a local bind, and layering over an existing
                // plain socket. Local port 0 means any free port.
                switch (form) {
                    case 0:
                        socket = (SSLSocket) factory.createSocket();
                        socket.connect(new java.net.InetSocketAddress(Peers.LOOPBACK, port));
                        break;
                    case 1:
                        socket = (SSLSocket) factory.createSocket("localhost", port);
                        break;
                    case 2:
                        socket = (SSLSocket) factory.createSocket(Peers.LOOPBACK, port);
                        break;
                    case 3:
                        socket = (SSLSocket) factory.createSocket("localhost", port, Peers.LOOPBACK, 0);
                        break;
                    case 4:
                        socket = (SSLSocket) factory.createSocket(Peers.LOOPBACK, port, Peers.LOOPBACK, 0);
                        break;
                    default:
                        // The plain socket is connected first. With autoClose true, closing the
                        // layered socket in echo also closes this one.
                        Socket plain = SocketFactory.getDefault().createSocket(Peers.LOOPBACK, port);
                        socket = (SSLSocket) factory.createSocket(plain, "localhost", port, true);
                }
                // A message over 16 KiB travels in several records and arrives whole.
                String[] negotiated = echo(server, socket, 40000);
                // The form index in the message shows which creation path failed.
                assertEquals("TLSv1.2", negotiated[0], "form " + form);
                assertEquals(DHT, negotiated[1], "form " + form);
            }
        }
    }

    @Test
    void bdhSuiteOverTls1AndTls11() throws Exception {
        // A new server for each protocol, with only that one protocol enabled on both ends, so it
        // is the only version that can be negotiated.
        for (String protocol : new String[] { "TLSv1", "TLSv1.1" }) {
            try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
                server.setEnabledProtocols(new String[] { protocol });
                SSLSocket socket = Peers.connect(Peers.context((String) null), server);
                socket.setEnabledProtocols(new String[] { protocol });
                String[] negotiated = echo(server, socket, 20000);
                assertEquals(protocol, negotiated[0]);
                assertEquals(BDH, negotiated[1]);
            }
        }
    }

    /**
     * Loopback relay between a client and the server: keeps what the client sent and, when asked,
     * changes the last byte of the client's first application_data record.
     */
    private static final class Relay {
        /**
         * Accepts the single client connection; its port is what the client dials instead of the
         * server's.
         */
        final ServerSocket listener;
        /**
         * Every client record as it was forwarded. It is written on the relay thread and read by
         * the test thread; ByteArrayOutputStream's methods are synchronized, so each call sees a
         * consistent buffer.
         */
        final ByteArrayOutputStream fromClient = new ByteArrayOutputStream();

        Relay(int serverPort, boolean tamper) throws IOException {
            listener = new ServerSocket(0, 1, Peers.LOOPBACK);
            // The relay runs on the shared daemon pool. Its loop ends only when a read throws, for
            // example on end of stream once the client closes, and try-with-resources then closes
            // both sockets.
            Peers.SERVER_THREADS.submit(() -> {
                try (Socket client = listener.accept(); Socket server = new Socket(Peers.LOOPBACK, serverPort)) {
                    // Server-to-client bytes are copied unchanged on a second pool task; only the
                    // client's direction is parsed into records.
                    Peers.SERVER_THREADS.submit(() -> server.getInputStream().transferTo(client.getOutputStream()));
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    OutputStream out = server.getOutputStream();
                    // changed starts true when not tampering, so the flip below never fires. When
                    // tampering, it fires once, on the first application_data record.
                    boolean changed = !tamper;
                    while (true) {
                        byte[] record = new byte[5];
                        in.readFully(record);
                        // A record header is 5 bytes: type, two version bytes, and a big-endian
                        // length in bytes 3 and 4. For example, length bytes 0x01 0x02 give 258,
                        // so the array grows to 263 and the body is read into positions 5 to 262.
                        record = Arrays.copyOf(record, 5 + (((record[3] & 0xff) << 8) | (record[4] & 0xff)));
                        in.readFully(record, 5, record.length - 5);
                        if (!changed && record[0] == ContentType.APPLICATION_DATA.getValue()) {
                            // Flips the lowest bit of the record's last byte; the server's record
                            // check must reject the record.
                            record[record.length - 1] ^= 1;
                            changed = true;
                        }
                        // The record is logged as it is sent on, so in tamper runs the log holds
                        // the altered byte.
                        fromClient.write(record);
                        out.write(record);
                    }
                }
            });
        }
    }

    @Test
    void recordsAreEncryptedAndAChangedByteIsRefused() throws Exception {
        byte[] text = "a text that must not appear in clear".getBytes(StandardCharsets.US_ASCII);
        for (String suite : new String[] { DHT, BDH }) {
            for (boolean tamper : new boolean[] { false, true }) {
                try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
                    // The client connects to the relay, not to the server, so every byte it sends
                    // passes through the relay's record loop.
                    Relay relay = new Relay(server.getLocalPort(), tamper);
                    // The server job reads exactly the text's length of plaintext; after a
                    // tampered record, its read throws instead.
                    Future<byte[]> served = Peers.serve(server, accepted -> accepted.getInputStream().readNBytes(text.length));
                    SSLSocket socket = (SSLSocket) Peers.context((String) null).getSocketFactory()
                            .createSocket(Peers.LOOPBACK, relay.listener.getLocalPort());
                    // Only this suite is enabled on the client, so the server has to pick it.
                    socket.setEnabledCipherSuites(new String[] { suite });
                    socket.getOutputStream().write(text);
                    if (tamper) {
                        ExecutionException e = assertThrows(ExecutionException.class, served::get);
                        assertInstanceOf(SSLException.class, e.getCause());
                        // The server's exception message names the bad_record_mac alert.
                        assertTrue(e.getCause().getMessage().contains("bad_record_mac"), e.getCause().getMessage());
                    } else {
                        assertArrayEquals(text, served.get());
                        byte[] wire = relay.fromClient.toByteArray();
                        // ISO-8859-1 maps every byte to exactly one char, so the substring search
                        // finds the plaintext only if its exact bytes appear somewhere in the
                        // captured client traffic.
                        assertFalse(new String(wire, StandardCharsets.ISO_8859_1).contains(new String(text, StandardCharsets.ISO_8859_1)), suite);
                    }
                    // Closing the client ends the relay loop by end of stream; closing the relay
                    // listener frees its port, and the server socket closes with the try.
                    socket.close();
                    relay.listener.close();
                }
            }
        }
    }
}
