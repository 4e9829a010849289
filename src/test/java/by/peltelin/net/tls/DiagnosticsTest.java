/*
 * The handshake helper swaps System.err for a buffer around one handshake and returns what was
 * printed, so a test can check the log text as well as the outcome pair. The first test checks
 * silence with every property unset and tagged output with them set, then clears them; the other
 * two check the expired-certificate option and the DHT token length prefix against how this run
 * was started.
 */
package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Debug logging by system properties, and the two options read once when their class
 * loads. The build runs this class a second time with both options set.
 */
@Timeout(120)
class DiagnosticsTest {
    /**
     * The properties set for one handshake and cleared in finally, so later tests run with logging
     * off.
     */
    private static final String[] DEBUG = { "debug", "debug.time", "debug.handshake", "debug.frag", "debug.data", "debug.accept" };
    /**
     * Any value of this property, even an empty one, counts as set, while the legacy-encoding
     * option must equal "true".
     */
    private static final boolean ALLOW_INVALID = System.getProperty("by.peltelin.net.tls.allowInvalidServerCertificate") != null;
    private static final boolean LEGACY_ENCODING = Boolean.getBoolean("by.peltelin.net.tls.dht.clientUseLegacyEncoding");

    /**
     * What a handshake with the server's key store prints on System.err, and the two outcomes.
     */
    private static String handshake(String serverKeyStore, javax.net.ssl.SSLContext client, String[] outcome) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer before it is read; the finally block
        // restores the old stream even when the handshake throws.
        System.setErr(new PrintStream(printed, true));
        try (SSLServerSocket server = Peers.listen(Peers.context(serverKeyStore))) {
            // The method returns the printed text, so the outcome pair is copied into the caller's
            // array.
            System.arraycopy(Peers.handshake(client, server, s -> { }), 0, outcome, 0, 2);
        } finally {
            System.setErr(err);
        }
        return printed.toString();
    }

    @Test
    void debugPropertiesSwitchLogging() throws Exception {
        String[] outcome = new String[2];
        // With no property set, nothing at all is printed during a full handshake.
        assertEquals("", handshake("server", Peers.context((String) null), outcome));
        // The client is made before the properties are switched on, showing that they are read at
        // each log call and not when objects are created.
        javax.net.ssl.SSLContext client = Peers.context((String) null);
        for (String name : DEBUG) {
            System.setProperty("by.peltelin.net.tls." + name, "true");
        }
        try {
            String printed = handshake("server", client, outcome);
            // Each tag must appear at least once in the captured output.
            for (String tag : new String[] { "] Start handshake.", "[time ", "[handshake] [", "[Server.doHandshake] ", "[frag] [socket:", "SocketDebugInputStream: attempt to read", "[accept] [" }) {
                assertTrue(printed.contains(tag), tag);
            }
        } finally {
            for (String name : DEBUG) {
                System.clearProperty("by.peltelin.net.tls." + name);
            }
        }
        // The outcome is checked after the properties are cleared, so a failed assertion cannot
        // leave logging on.
        assertEquals("TLSv1.2 TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT", outcome[0]);
    }

    @Test
    void expiredServerCertificateNeedsTheOption() throws Exception {
        // A client that takes any server certificate, so only the server's own check counts.
        javax.net.ssl.SSLContext client = javax.net.ssl.SSLContext.getInstance("TLS", new TLSProvider());
        // An empty key manager array and a trust manager that accepts any chain, so the handshake
        // can fail only on the server's own check.
        client.init(new KeyManager[0], new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        String[] outcome = new String[2];
        String printed = handshake("expired", client, outcome);
        // With the option, the handshake succeeds and a warning is printed first; without it, the
        // server side reports the failure.
        if (ALLOW_INVALID) {
            assertEquals("TLSv1.2 TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT", outcome[1]);
            assertTrue(printed.startsWith("WARNING: server certificate validity check failed"), printed);
        } else {
            assertEquals("server certificate validity check failed", outcome[1]);
        }
    }

    @Test
    void dhtTokenLengthEncoding() throws Exception {
        // The token is all zeros; only its length is checked.
        byte[] token = new byte[145];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ClientDHTParams(token).write(out);
        byte[] encoded = out.toByteArray();
        // Cutting off the token leaves the length prefix: one byte normally, or two bytes high
        // byte first when the legacy option is on.
        assertArrayEquals(LEGACY_ENCODING ? new byte[] { 0, (byte) 145 } : new byte[] { (byte) 145 },
                java.util.Arrays.copyOf(encoded, encoded.length - token.length));
        // The server reads both forms.
        for (byte[] form : new byte[][] { { (byte) 145 }, { 0, (byte) 145 } }) {
            // copyOf pads with zeros, giving the prefix followed by the 145-byte token.
            byte[] message = java.util.Arrays.copyOf(form, form.length + token.length);
            assertArrayEquals(token, ClientDHTParams.read(new ByteArrayInputStream(message)).getToken());
        }
        String[] outcome = new String[2];
        // A full handshake must still succeed with whichever prefix form this run writes.
        handshake("server", Peers.context((String) null), outcome);
        assertEquals("TLSv1.2 TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT", outcome[1]);
    }
}
