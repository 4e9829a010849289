/*
 * Tests how the provider's server picks a protocol version and cipher suite, and how the client
 * rejects choices it did not enable. Most cases go through Peers.handshake, which returns each
 * side's "protocol suite" or exception message, client first, so one array shows what both ends
 * concluded. One helper writes a ClientHello by hand into a record of a chosen version over a
 * plain socket, to show the record version steering the server's choice. Another helper wraps the
 * server key manager so that its key reports algorithm Bds.
 */
package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.security.PrivateKey;
import java.util.Collections;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The server's choice of version and suite, and the client refusing what it did not enable.
 */
@Timeout(120)
class NegotiationTest {
    private static final String DHT = "TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT";
    private static final String BDH = "TLS_BDH_BDS_WITH_GOST28147_CFB_BHF";

    /**
     * Null arrays leave the server's defaults in place. The client context has no key and gets
     * only what clientSetup configures.
     */
    private static String[] handshake(String[] serverProtocols, String[] serverSuites,
                                      Peers.ClientSetup clientSetup) throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            if (serverProtocols != null) {
                server.setEnabledProtocols(serverProtocols);
            }
            if (serverSuites != null) {
                server.setEnabledCipherSuites(serverSuites);
            }
            return Peers.handshake(Peers.context((String) null), server, clientSetup);
        }
    }

    @Test
    void serverChoosesVersionAndSuite() throws Exception {
        // With defaults on both sides, each end reports TLSv1.2 with the DHT suite.
        assertArrayEquals(new String[] { "TLSv1.2 " + DHT, "TLSv1.2 " + DHT }, handshake(null, null, s -> { }));
        // No DHT on one side: BDH over the record version's TLSv1.
        assertArrayEquals(new String[] { "TLSv1 " + BDH, "TLSv1 " + BDH },
                handshake(null, null, s -> s.setEnabledCipherSuites(new String[] { BDH })));
        // No TLSv1.2 and no TLSv1 on the server: BDH over TLSv1.1.
        assertArrayEquals(new String[] { "TLSv1.1 " + BDH, "TLSv1.1 " + BDH },
                handshake(new String[] { "TLSv1.1" }, null, s -> { }));
        // DHT offered in a TLSv1 hello.
        String[] outcome = handshake(null, null, s -> {
            s.setEnabledProtocols(new String[] { "TLSv1" });
            s.setEnabledCipherSuites(new String[] { DHT });
        });
        // Client first: the client receives the protocol_version alert that the server sends.
        assertEquals("Alert received: fatal protocol_version", outcome[0]);
        assertEquals("Alert sent: fatal protocol_version", outcome[1]);
        // Nothing in common.
        outcome = handshake(null, new String[] { BDH }, s -> s.setEnabledCipherSuites(new String[] { DHT }));
        assertEquals("Alert received: fatal handshake_failure", outcome[0]);
        assertEquals("Alert sent: fatal handshake_failure", outcome[1]);
    }

    /**
     * Sends a ClientHello offering BDH in a record of the given version; the server's answer is
     * the version of its ServerHello, or its alert.
     */
    private static String helloInRecord(String[] serverProtocols, ProtocolVersion recordVersion) throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            server.setEnabledProtocols(serverProtocols);
            // The server runs a real handshake only so that it answers; its Future is dropped, and
            // any failure after its reply does not affect the result.
            Peers.serve(server, socket -> {
                socket.startHandshake();
                return null;
            });
            try (Socket plain = new Socket(Peers.LOOPBACK, server.getLocalPort())) {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                // The hello body claims TLSv1.2 while the enclosing record carries recordVersion.
                // It offers only BDH, with a fixed random, an empty session ID, null compression
                // and no extensions.
                new Handshake(Handshake.Type.CLIENT_HELLO, new ClientHello(ProtocolVersion.TLS_1_2,
                        new Random(0, new byte[28]), new SSLSession.ID(),
                        Collections.singletonList(CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF),
                        CompressionMethod.NULL, Collections.emptyList())).write(message);
                // Buffered so that the whole record goes out in one flush.
                OutputStream out = new BufferedOutputStream(plain.getOutputStream());
                new TLSText(ContentType.HANDSHAKE, recordVersion, message.toByteArray()).write(out);
                out.flush();
                // Only the first reply record is read: either an alert or a handshake record whose
                // first message is the ServerHello.
                TLSText reply = TLSText.read(plain.getInputStream());
                InputStream in = new ByteArrayInputStream(reply.fragment);
                return reply.contentType == ContentType.ALERT ? Alert.read(in).toString()
                        : ((ServerHello) Handshake.read(in, null, null).getBody()).getProtocolVersion().toString();
            }
        }
    }

    @Test
    void recordVersionDecidesBetweenTls1AndTls11() throws Exception {
        String[] all = { "TLSv1", "TLSv1.1", "TLSv1.2" };
        // With all three versions enabled, the server answers with the record's version, not the
        // TLSv1.2 in the hello. If the record's version is not enabled, the server sends
        // protocol_version instead of falling back to another version.
        assertEquals("TLSv1.1", helloInRecord(all, ProtocolVersion.TLS_1_1));
        assertEquals("TLSv1", helloInRecord(all, ProtocolVersion.TLS_1));
        assertEquals("fatal protocol_version", helloInRecord(new String[] { "TLSv1", "TLSv1.2" }, ProtocolVersion.TLS_1_1));
        assertEquals("fatal protocol_version", helloInRecord(new String[] { "TLSv1.2" }, ProtocolVersion.TLS_1));
    }

    /**
     * The server's key manager with its EC key presented as a BDS key.
     */
    private static X509KeyManager bdsKeyManager() throws Exception {
        // The proxy forwards every X509KeyManager call to the wrapped manager; only getPrivateKey
        // results are replaced.
        X509KeyManager ec = Peers.keyManager("server");
        return (X509KeyManager) Proxy.newProxyInstance(NegotiationTest.class.getClassLoader(),
                new Class<?>[] { X509KeyManager.class }, (proxy, method, args) -> {
                    Object result = method.invoke(ec, args);
                    if (!method.getName().equals("getPrivateKey")) {
                        return result;
                    }
                    PrivateKey key = (PrivateKey) result;
                    // Only getAlgorithm changes, to Bds; format and encoding pass through, so the
                    // key material stays that of the EC key.
                    return new PrivateKey() {
                        public String getAlgorithm() {
                            return "Bds";
                        }

                        public String getFormat() {
                            return key.getFormat();
                        }

                        public byte[] getEncoded() {
                            return key.getEncoded();
                        }
                    };
                });
    }

    @Test
    void bdsKeyAllowsOnlyTheBdhSuite() throws Exception {
        // With this key, a default keyless client ends on BDH over TLSv1 at both ends.
        try (SSLServerSocket server = Peers.listen(Peers.context(bdsKeyManager()))) {
            assertArrayEquals(new String[] { "TLSv1 " + BDH, "TLSv1 " + BDH },
                    Peers.handshake(Peers.context((String) null), server, s -> { }));
            // The client refuses a version it did not enable.
            String[] outcome = Peers.handshake(Peers.context((String) null), server,
                    s -> s.setEnabledProtocols(new String[] { "TLSv1.2" }));
            // The order is the reverse of the server-refusal cases: outcome[0] is the client,
            // which now sends the alert.
            assertEquals("Alert sent: fatal protocol_version", outcome[0]);
            assertEquals("Alert received: fatal protocol_version", outcome[1]);
            // With DHT as the only enabled suite and a key presented as Bds, the server's
            // exception (outcome[1]) is expected to report a configuration problem.
            server.setEnabledCipherSuites(new String[] { DHT });
            outcome = Peers.handshake(Peers.context((String) null), server, s -> { });
            assertTrue(outcome[1].startsWith("Invalid server configuration"), outcome[1]);
        }
    }

    @Test
    void clientRefusesSuiteAndCompressionItDidNotEnable() throws Exception {
        // TLS_NULL_WITH_NULL_NULL is the client's only enabled suite; the expected outcome is that
        // the client, not the server, sends handshake_failure.
        String[] outcome = handshake(null, null, s -> s.setEnabledCipherSuites(new String[] { "TLS_NULL_WITH_NULL_NULL" }));
        assertEquals("Alert sent: fatal handshake_failure", outcome[0]);
        assertEquals("Alert received: fatal handshake_failure", outcome[1]);
        // The cast reaches this package's SSLSocket, which has setEnabledCompressionMethods; an
        // empty array enables no compression method, and again the client sends the alert.
        outcome = handshake(null, null, s -> ((SSLSocket) s).setEnabledCompressionMethods(new String[0]));
        assertEquals("Alert sent: fatal handshake_failure", outcome[0]);
        assertEquals("Alert received: fatal handshake_failure", outcome[1]);
        // A TLSv1.1-only client gets the server's TLSv1.
        outcome = handshake(null, null, s -> s.setEnabledProtocols(new String[] { "TLSv1.1" }));
        // Only the client's outcome is checked; it sends protocol_version after receiving TLSv1.
        assertEquals("Alert sent: fatal protocol_version", outcome[0]);
    }
}
