/*
 * Runs one TLS echo over the loopback address: six arguments become a protocol, a cipher suite,
 * three PKCS12 paths, a password and a text, and each side gets its own SSLContext built from
 * those files. A server thread accepts one connection, reads exactly as many bytes as the text has
 * and writes them back. The client writes the text, reads the same number of bytes and prints the
 * negotiated protocol, the cipher suite and the echoed text. It then waits for the server thread
 * before it closes the server socket.
 */
package by.peltelin.net.tls.example;

import by.peltelin.crypto.provider.StandInCryptoProvider;
import by.peltelin.crypto.provider.StandInKeyManager;
import by.peltelin.net.tls.TLSProvider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Echo over the project's provider on 127.0.0.1: a server socket with client authentication, a
 * client socket, one text sent and read back.
 * Arguments: dht|bdh|bdh11 server.p12 client.p12 truststore.p12 password text
 */
public class EchoExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("usage: EchoExample dht|bdh|bdh11 server.p12 client.p12 truststore.p12 password text");
            System.exit(2);
        }
        // Only "dht" selects TLSv1.2 and only "bdh11" selects TLSv1.1; any other first argument,
        // "bdh" included, selects TLSv1.
        String[] protocols = { "dht".equals(args[0]) ? "TLSv1.2" : "bdh11".equals(args[0]) ? "TLSv1.1" : "TLSv1" };
        // Only "dht" selects the DHT suite, so "bdh" and "bdh11" share the BDH suite and differ
        // only in protocol version.
        String[] suites = { "dht".equals(args[0]) ? "TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT" : "TLS_BDH_BDS_WITH_GOST28147_CFB_BHF" };
        char[] password = args[4].toCharArray();
        byte[] text = args[5].getBytes(StandardCharsets.UTF_8);

        // Added to the security providers before either context is built or any keystore is
        // loaded.
        Security.addProvider(new StandInCryptoProvider());
        SSLContext serverContext = createContext(args[1], args[3], password);
        SSLContext clientContext = createContext(args[2], args[3], password);

        // Port 0 lets the system choose a free port, which the client reads back with
        // getLocalPort; the backlog of 1 covers the single connection, and binding to the loopback
        // address keeps the socket local.
        SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(protocols);
        server.setEnabledCipherSuites(suites);
        // The handshake succeeds only if the client presents a certificate, which here comes from
        // client.p12 and must chain to truststore.p12.
        server.setNeedClientAuth(true);
        Thread echo = new Thread(() -> {
            try (SSLSocket accepted = (SSLSocket) server.accept()) {
                InputStream in = accepted.getInputStream();
                OutputStream out = accepted.getOutputStream();
                // The server sizes its buffer from the shared text, because the echo protocol
                // itself carries no length.
                byte[] buffer = new byte[text.length];
                // Reads until the buffer is full or the stream ends; if the stream ends early, the
                // unread tail stays zero and is echoed as zeros.
                for (int count = 0, l; count < buffer.length && (l = in.read(buffer, count, buffer.length - count)) != -1; count += l) {
                }
                out.write(buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        echo.start();

        try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
            // Set before any I/O so that the client offers the same single protocol and suite the
            // server enables.
            client.setEnabledProtocols(protocols);
            client.setEnabledCipherSuites(suites);
            client.getOutputStream().write(text);
            // readNBytes blocks until text.length bytes have arrived or the stream ends, so a
            // shorter array means the server closed first.
            byte[] echoed = client.getInputStream().readNBytes(text.length);
            System.out.println("protocol: " + client.getSession().getProtocol());
            System.out.println("cipher suite: " + client.getSession().getCipherSuite());
            System.out.println("echoed: " + new String(echoed, StandardCharsets.UTF_8));
        }
        // The join waits until the echo thread has written and closed the accepted socket; only
        // after that is the listening socket closed.
        echo.join();
        server.close();
    }

    /**
     * A context of the project's provider with the key of keyStore and the certificates of
     * trustStore.
     */
    private static SSLContext createContext(String keyStore, String trustStore, char[] password) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStore, password), password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustStore, password));
        // The provider object is passed directly rather than looked up by name, so TLSProvider
        // needs no registration with Security.
        SSLContext context = SSLContext.getInstance("TLS", new TLSProvider());
        // A null SecureRandom leaves the choice of randomness to the context implementation.
        context.init(StandInKeyManager.wrap(kmf.getKeyManagers()), tmf.getTrustManagers(), null);
        return context;
    }

    private static KeyStore load(String file, char[] password) throws Exception {
        // The same password opens the file here and unlocks the key entries in kmf.init, so both
        // passwords must match.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }
}
