/*
 * Tests hello extensions by pointing a real client at a listener run by Peers.helloServer, which
 * returns the captured ClientHello and the client's alert on a ServerHello carrying the given
 * extensions. The first test checks which extensions the client sends for a host name, an IP
 * literal and TLSv1 alone; the second checks that a ServerHello extension the client did not offer
 * draws a fatal unsupported_extension alert.
 */
package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * server_name, signature_algorithms, and a ServerHello extension the client did not offer.
 */
@Timeout(120)
class ExtensionsTest {

    /**
     * The ClientHello of a client made with host and the given protocols, and the client's alert
     * on a ServerHello with the given extensions.
     */
    private static Object[] hello(String host, String[] protocols, List<Extension> extensions) throws Exception {
        SSLSocketFactory factory = Peers.context((String) null).getSocketFactory();
        // Port 0 gives a free port on the loopback address; a backlog of 1 suffices for the single
        // client.
        try (ServerSocket listener = new ServerSocket(0, 1, Peers.LOOPBACK)) {
            var served = Peers.helloServer(listener, extensions);
            try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) factory.createSocket(host, listener.getLocalPort())) {
                socket.setEnabledProtocols(protocols);
                // The test requires the handshake to fail, and any IOException counts.
                assertThrows(IOException.class, socket::startHandshake);
            }
            // The result is taken after the client socket is closed, so the server side has
            // finished.
            return served.get();
        }
    }

    @Test
    void clientHelloExtensions() throws Exception {
        String[] all = { "TLSv1", "TLSv1.1", "TLSv1.2" };
        ClientHello hello = (ClientHello) hello("localhost", all, null)[0];
        ServerNameExtension serverName = (ServerNameExtension) hello.getExtensionById(ServerNameExtension.ID);
        assertEquals("localhost", serverName.getNames().get(ServerNameExtension.NameType.HOSTNAME).toString());
        // The client offers exactly one signature algorithm.
        assertEquals(Collections.singletonList(SignatureAndHashAlgorithm.BELT_WITH_BIGN),
                ((SignatureAlgorithmsExtension) hello.getExtensionById(SignatureAlgorithmsExtension.ID)).getSupportedSignatureAlgorithms());

        hello = (ClientHello) hello("127.0.0.1", all, null)[0];
        // An IP literal as host gives no server_name extension.
        assertNull(hello.getExtensionById(ServerNameExtension.ID));

        hello = (ClientHello) hello("localhost", new String[] { "TLSv1" }, null)[0];
        // With only TLSv1 enabled, signature_algorithms, which TLS 1.2 defined, is left out, while
        // server_name is still sent.
        assertNull(hello.getExtensionById(SignatureAlgorithmsExtension.ID));
        assertNotNull(hello.getExtensionById(ServerNameExtension.ID));
    }

    @Test
    void serverHelloExtensionNotOfferedIsRefused() throws Exception {
        List<Extension> serverName = Collections.singletonList(new ServerNameExtension(Collections.emptyMap()));
        String[] tls12 = { "TLSv1.2" };
        // The host is an IP literal, so the client sent no server_name, and the server's empty one
        // is refused.
        assertEquals("fatal unsupported_extension", hello("127.0.0.1", tls12, serverName)[1]);
        // An extension the client never offers, built from raw bytes, is refused the same way.
        assertEquals("fatal unsupported_extension", hello("localhost", tls12,
                Collections.singletonList(Extension.read(new java.io.ByteArrayInputStream(new byte[] { 0x12, 0x34, 0, 0 }))))[1]);
    }
}
