/*
 * Tests client authentication over loopback connections built by Peers: the server's view of the
 * client chain under each cipher suite, want versus need with a client that holds no key, and
 * refusal of a CertificateVerify signed by a key that does not match the sent certificate. Each
 * outcome pair from Peers.handshake is read as client side first, server side second.
 */
package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;
import java.util.concurrent.Future;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Client authentication.
 */
@Timeout(120)
class ClientAuthTest {

    @Test
    void serverNeedingClientAuthGetsTheClientChainForBothSuites() throws Exception {
        // A new listener per suite, so the suite restriction of one pass cannot carry into the
        // next.
        for (String suite : new String[] { "TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT", "TLS_BDH_BDS_WITH_GOST28147_CFB_BHF" }) {
            try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
                server.setNeedClientAuth(true);
                server.setEnabledCipherSuites(new String[] { suite });
                Future<String> served = Peers.serve(server, socket -> {
                    // The peer chain is read before the echo, so the server checks that the
                    // session already holds the client's certificate when the first data arrives.
                    X509Certificate peer = (X509Certificate) socket.getSession().getPeerCertificates()[0];
                    socket.getOutputStream().write(socket.getInputStream().read());
                    return peer.getSubjectX500Principal().getName();
                });
                try (SSLSocket socket = Peers.connect(Peers.context("client"), server)) {
                    socket.getOutputStream().write(5);
                    // The echoed 5 shows that application data flows both ways after the
                    // authenticated handshake.
                    assertEquals(5, socket.getInputStream().read());
                    // The server reports the subject of the first certificate in the client chain.
                    assertEquals("CN=client", served.get());
                    assertEquals(suite, socket.getSession().getCipherSuite());
                }
            }
        }
    }

    @Test
    void clientWithoutKeyPassesWantAndFailsNeed() throws Exception {
        try (SSLServerSocket server = Peers.listen(Peers.context("server"))) {
            server.setWantClientAuth(true);
            Future<javax.net.ssl.SSLSession> served = Peers.serve(server, SSLSocket::getSession);
            // A context made from a null key store gives a client without a key.
            try (SSLSocket socket = Peers.connect(Peers.context((String) null), server)) {
                socket.startHandshake();
                javax.net.ssl.SSLSession session = served.get();
                assertEquals("TLSv1.2", session.getProtocol());
                // Under want only, the handshake completes and the session exists, but it has no
                // peer certificates.
                assertThrows(SSLPeerUnverifiedException.class, session::getPeerCertificates);
            }
            // The setting on the listener applies to the next socket it accepts.
            server.setNeedClientAuth(true);
            String[] outcome = Peers.handshake(Peers.context((String) null), server, s -> { });
            // The server needs a certificate it does not get, so it sends handshake_failure and
            // the client receives it.
            assertEquals("Alert received: fatal handshake_failure", outcome[0]);
            assertEquals("Alert sent: fatal handshake_failure", outcome[1]);
        }
    }

    @Test
    void certificateVerifyWithAnotherKeyIsRefused() throws Exception {
        X509KeyManager client = Peers.keyManager("client");
        X509KeyManager server = Peers.keyManager("server");
        // The client's chain with the server's private key.
        X509KeyManager mismatched = (X509KeyManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { X509KeyManager.class }, (proxy, method, args) -> method.getName().equals("getPrivateKey")
                        ? server.getPrivateKey(server.chooseServerAlias("EC", null, null)) : method.invoke(client, args));
        // The proxy forwards every call to the client's key manager except getPrivateKey, so the
        // Certificate message carries the client's public key while CertificateVerify is signed
        // with the server's key.
        for (String suite : new String[] { "TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT", "TLS_BDH_BDS_WITH_GOST28147_CFB_BHF" }) {
            try (SSLServerSocket listener = Peers.listen(Peers.context("server"))) {
                listener.setNeedClientAuth(true);
                listener.setEnabledCipherSuites(new String[] { suite });
                String[] outcome = Peers.handshake(Peers.context(mismatched), listener, s -> { });
                // The server detects the bad signature; its failure shows up on the client only as
                // a closed connection.
                assertEquals("Client CertificateVerify message is not valid.", outcome[1]);
                assertTrue(outcome[0].contains("closed"), outcome[0]);
            }
        }
    }
}
