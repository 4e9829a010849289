/*
 * Shared fixtures for the TLS tests. On first use, it creates PKCS12 key stores in a temp
 * directory with the JDK's keytool; it then builds TLSProvider contexts from them, opens loopback
 * listeners and client sockets, and runs server-side jobs on a daemon thread pool. load and every
 * context depend on DIR, which the static initializer sets; a keytool failure there becomes
 * ExceptionInInitializerError. handshake and helloServer pair a client on the caller's thread with
 * a server task whose Future carries the server's result.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.provider.StandInCryptoProvider;
import by.peltelin.crypto.provider.StandInKeyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Test peers on 127.0.0.1: key stores made once with keytool (EC keys "server", "client" and an
 * expired "expired"; one trust store with all three), contexts of the project's provider, and a
 * server side run on another thread.
 */
final class Peers {
    /**
     * Used to open every store and to recover keys; it must match the -storepass value that
     * keytool receives below.
     */
    static final char[] PASSWORD = "changeit".toCharArray();
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Daemon threads keep a blocked accept or relay read from holding the JVM open. The cached
     * pool grows on demand, so concurrent jobs, such as a relay's two copy loops and a server job,
     * never wait for one another.
     */
    static final ExecutorService SERVER_THREADS = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "test server");
        thread.setDaemon(true);
        return thread;
    });
    private static final Path DIR;

    static {
        // Added to the JVM-wide provider list once, when Peers is first used.
        Security.addProvider(new StandInCryptoProvider());
        try {
            DIR = Files.createTempDirectory("tls-keys");
            keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=server", "-validity", "3650", "-keystore", "server.p12");
            keytool("-genkeypair", "-alias", "client", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=client", "-validity", "3650", "-keystore", "client.p12");
            // A start date three days back with one day of validity gives a certificate that has
            // already expired.
            keytool("-genkeypair", "-alias", "expired", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=expired", "-startdate", "-3d", "-validity", "1", "-keystore", "expired.p12");
            // Each key store's certificate is exported and imported into one trust store, so
            // trust.p12 ends up with all three certificates; the first import creates the store.
            for (String alias : new String[] { "server", "client", "expired" }) {
                keytool("-exportcert", "-alias", alias, "-keystore", alias + ".p12", "-file", alias + ".cer");
                keytool("-importcert", "-noprompt", "-alias", alias, "-file", alias + ".cer", "-keystore", "trust.p12");
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Peers() {
    }

    private static void keytool(String... args) throws Exception {
        // Five extra slots: the keytool path first, then args, then the four store options. For
        // example, 10 args give 15 entries: args at 1 to 10 and the options at 11 to 14.
        String[] command = new String[args.length + 5];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(new String[] { "-storetype", "PKCS12", "-storepass", "changeit" }, 0, command, args.length + 1, 4);
        // Runs in DIR so that relative store and certificate names resolve there. Merging stderr
        // into stdout and reading it all before waitFor keeps the process from blocking on a full
        // pipe, and it puts both streams into the error message.
        Process process = new ProcessBuilder(command).directory(DIR.toFile()).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + new String(output));
        }
    }

    static KeyStore load(String name) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR.resolve(name + ".p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    /**
     * The stand-in key manager over the key store's own.
     */
    static X509KeyManager keyManager(String keyStore) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(load(keyStore), PASSWORD);
        // The factory's first key manager is wrapped, and the first manager of the wrapped array
        // is returned.
        return StandInKeyManager.wrap(kmf.getKeyManagers())[0];
    }

    static TrustManager[] trustManagers() throws Exception {
        // The default trust managers over a store holding all three certificates, so each side
        // accepts the other's certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load("trust"));
        return tmf.getTrustManagers();
    }

    static SSLContext context(X509KeyManager keyManager) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS", new TLSProvider());
        // A null key manager keeps the array null for a keyless context; trust managers are always
        // set, and the SecureRandom argument is null.
        context.init(keyManager == null ? null : new KeyManager[] { keyManager }, trustManagers(), null);
        return context;
    }

    /**
     * A context with the key of keyStore, or with no key for null.
     */
    static SSLContext context(String keyStore) throws Exception {
        return context(keyStore == null ? null : keyManager(keyStore));
    }

    static SSLServerSocket listen(SSLContext context) throws Exception {
        // Port 0 on loopback with a backlog of 50; some tests connect several clients to one
        // listener.
        return (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, LOOPBACK);
    }

    static SSLSocket connect(SSLContext context, SSLServerSocket server) throws Exception {
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(LOOPBACK, server.getLocalPort());
        // A 20-second read timeout makes a stuck peer fail the read rather than hang until the
        // class timeout.
        socket.setSoTimeout(20000);
        return socket;
    }

    interface ServerJob<T> {
        T run(SSLSocket socket) throws Exception;
    }

    /**
     * Accepts one connection on another thread and runs job on it; the socket is closed after.
     */
    static <T> Future<T> serve(SSLServerSocket server, ServerJob<T> job) {
        return SERVER_THREADS.submit(() -> {
            // try-with-resources closes the accepted socket after the job returns or throws, so
            // the client then sees the connection end.
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                socket.setSoTimeout(20000);
                return job.run(socket);
            }
        });
    }

    interface ClientSetup {
        void run(SSLSocket socket) throws Exception;
    }

    /**
     * One handshake between a client of the context and the server: what each side ended with,
     * "protocol suite" of its session or the message of its exception (client first).
     */
    static String[] handshake(SSLContext client, SSLServerSocket server, ClientSetup setup) throws Exception {
        // The server task is queued before the client connects. Both ends report outcome strings
        // instead of throwing, so one side's failure does not hide the other's message.
        Future<String> served = serve(server, socket -> outcome(socket));
        String clientOutcome;
        try (SSLSocket socket = connect(client, server)) {
            setup.run(socket);
            clientOutcome = outcome(socket);
        }
        return new String[] { clientOutcome, served.get() };
    }

    /**
     * A plain server for one client: reads its ClientHello and, when extensions is not null,
     * answers with a TLSv1.2 DHT ServerHello carrying them. Gives the ClientHello and the client's
     * alert (null without a ServerHello).
     */
    static Future<Object[]> helloServer(ServerSocket listener, List<Extension> extensions) {
        return SERVER_THREADS.submit(() -> {
            try (Socket socket = listener.accept()) {
                // Expects the whole ClientHello in the first record read.
                TLSText text = TLSText.read(socket.getInputStream());
                ClientHello hello = (ClientHello) Handshake.read(new ByteArrayInputStream(text.fragment), null, null).getBody();
                if (extensions == null) {
                    return new Object[] { hello, null };
                }
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                // The ServerHello reuses the client's random and a 32-byte session ID, with the
                // DHT suite and null compression.
                new Handshake(Handshake.Type.SERVER_HELLO, new ServerHello(ProtocolVersion.TLS_1_2, hello.getRandom(),
                        new SSLSession.ID(new byte[32]), CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT,
                        CompressionMethod.NULL, extensions)).write(message);
                new TLSText(ContentType.HANDSHAKE, ProtocolVersion.TLS_1_2, message.toByteArray()).write(socket.getOutputStream());
                // After the ServerHello, the next record read is expected to be the client's
                // alert.
                TLSText alert = TLSText.read(socket.getInputStream());
                return new Object[] { hello, Alert.read(new ByteArrayInputStream(alert.fragment)).toString() };
            }
        });
    }

    /**
     * Turns a failed handshake into its exception message so that both peers' results fit in one
     * String array; String.valueOf gives "null" for an exception without a message.
     */
    private static String outcome(SSLSocket socket) {
        try {
            socket.startHandshake();
            return socket.getSession().getProtocol() + " " + socket.getSession().getCipherSuite();
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }
}
