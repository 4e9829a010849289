/*
 * Tests naming and settings: lists of protocols, cipher suites and compression methods are read
 * and set by name, with case-insensitive matching and all-or-nothing rejection of unknown names,
 * and a server socket's settings carry over to the sockets it accepts, including client mode,
 * which swaps the handshake roles.
 */
package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Future;

import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Protocols, cipher suites and compression methods by name; server socket settings.
 */
@Timeout(120)
class ConfigurationTest {
    private static final String DHT = "TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT";
    private static final String BDH = "TLS_BDH_BDS_WITH_GOST28147_CFB_BHF";
    private static final String[] PROTOCOLS = { "TLSv1", "TLSv1.1", "TLSv1.2" };

    @Test
    void listsAreReadAndSetByName() throws Exception {
        javax.net.ssl.SSLContext context = Peers.context((String) null);
        // BDH comes before DHT in the defaults; the supported list adds TLS_NULL_WITH_NULL_NULL,
        // which is never enabled by default.
        assertArrayEquals(new String[] { BDH, DHT }, context.getSocketFactory().getDefaultCipherSuites());
        assertArrayEquals(new String[] { BDH, DHT, "TLS_NULL_WITH_NULL_NULL" }, context.getServerSocketFactory().getSupportedCipherSuites());

        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
            assertArrayEquals(PROTOCOLS, socket.getSupportedProtocols());
            assertArrayEquals(PROTOCOLS, socket.getEnabledProtocols());
            // Names match without regard to case and come back in their canonical spelling.
            socket.setEnabledProtocols(new String[] { "tlsv1.2" });
            assertThrows(IllegalArgumentException.class, () -> socket.setEnabledProtocols(new String[] { "TLSv1", "SSLv3" }));
            assertArrayEquals(new String[] { "TLSv1.2" }, socket.getEnabledProtocols());

            // The null suite is accepted when asked for explicitly.
            socket.setEnabledCipherSuites(new String[] { "TLS_NULL_WITH_NULL_NULL" });
            assertThrows(IllegalArgumentException.class, () -> socket.setEnabledCipherSuites(new String[] { DHT, "TLS_RSA_WITH_NULL_MD5" }));
            assertArrayEquals(new String[] { "TLS_NULL_WITH_NULL_NULL" }, socket.getEnabledCipherSuites());

            assertArrayEquals(new String[] { "NULL" }, socket.getSupportedCompressionMethods());
            // An empty list is accepted; "null" is then matched case-insensitively, and after the
            // rejected DEFLATE the list still reads NULL.
            socket.setEnabledCompressionMethods(new String[0]);
            socket.setEnabledCompressionMethods(new String[] { "null" });
            assertThrows(IllegalArgumentException.class, () -> socket.setEnabledCompressionMethods(new String[] { "DEFLATE" }));
            assertArrayEquals(new String[] { "NULL" }, socket.getEnabledCompressionMethods());
        }

        try (SSLServerSocket server = Peers.listen(context)) {
            assertArrayEquals(PROTOCOLS, server.getSupportedProtocols());
            server.setEnabledProtocols(new String[] { "TLSv1.1" });
            // TLSv1.3 is not among the supported protocols, so it is refused like any unknown
            // name.
            assertThrows(IllegalArgumentException.class, () -> server.setEnabledProtocols(new String[] { "TLSv1.3" }));
            assertArrayEquals(new String[] { "TLSv1.1" }, server.getEnabledProtocols());
            server.setEnabledCipherSuites(new String[] { BDH });
            assertThrows(IllegalArgumentException.class, () -> server.setEnabledCipherSuites(new String[] { "x" }));
            assertArrayEquals(new String[] { BDH }, server.getEnabledCipherSuites());
        }
    }

    @Test
    void serverSocketSettingsReachAcceptedSockets() throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            server.setEnabledProtocols(new String[] { "TLSv1.1" });
            server.setEnabledCipherSuites(new String[] { BDH });
            server.setWantClientAuth(true);
            // Session creation is turned off and only want is set, so the accepted socket must
            // report want true and need false.
            server.setEnableSessionCreation(false);
            Future<Object[]> served = Peers.serve(server, socket -> new Object[] { socket.getEnabledProtocols(),
                    socket.getEnabledCipherSuites(), socket.getWantClientAuth(), socket.getNeedClientAuth(),
                    socket.getEnableSessionCreation(), socket.getUseClientMode() });
            Peers.connect(Peers.context((String) null), server).close();
            assertArrayEquals(new Object[] { new String[] { "TLSv1.1" }, new String[] { BDH }, true, false, false, false }, served.get());
        }
        // Client mode on the server socket: the accepted socket runs the client's handshake.
        try (SSLServerSocket server = Peers.listen(Peers.context((String) null))) {
            // Roles are reversed: the keyless listener acts as client, and the connecting socket
            // with the server key store acts as server after setUseClientMode(false).
            server.setUseClientMode(true);
            Future<Boolean> served = Peers.serve(server, socket -> {
                socket.startHandshake();
                return socket.getUseClientMode();
            });
            try (javax.net.ssl.SSLSocket socket = Peers.connect(Peers.context("server"), server)) {
                socket.setUseClientMode(false);
                socket.startHandshake();
                assertTrue(served.get());
                assertFalse(socket.getUseClientMode());
                // With default suites on both sides, the negotiated suite is DHT.
                assertEquals(DHT, socket.getSession().getCipherSuite());
            }
        }
    }
}
