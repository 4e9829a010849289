/*
 * Checks the wire encoding without sockets. The first test writes or reads each enumerated kind
 * and asserts that known codes come back as the shared constants, while an unknown code gives a
 * distinct object. The second test sends every handshake message type through roundTrip, which
 * frames it with a Handshake header, reads it back with a version and a suite, and compares the
 * parsed fields. It ends with an unknown message type that must fail with an alert.
 */
package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/**
 * The wire rules: known codes read back as the shared constants, and the
 * framing of each handshake message.
 */
class WireTest {

    /**
     * Takes ints so that codes above 127, such as 0xC0, can be written without casts; each int is
     * cut to its low byte.
     */
    private static ByteArrayInputStream in(int... bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) bytes[i];
        }
        return new ByteArrayInputStream(result);
    }

    @Test
    void knownCodesReadBackAsSharedConstants() throws Exception {
        // Each version must come back from write then read as the same instance, and getInstance
        // must find it by its upper-cased name, so the name lookup ignores case.
        for (ProtocolVersion version : new ProtocolVersion[] { ProtocolVersion.TLS_1, ProtocolVersion.TLS_1_1, ProtocolVersion.TLS_1_2 }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            version.write(out);
            assertSame(version, ProtocolVersion.read(new ByteArrayInputStream(out.toByteArray())));
            assertSame(version, ProtocolVersion.getInstance(version.toString().toUpperCase()));
        }
        // The bytes 3,4 read as a version newer than TLSv1.2, and compareTo must return exactly 1,
        // not just any positive value.
        assertEquals(1, ProtocolVersion.read(in(3, 4)).compareTo(ProtocolVersion.TLS_1_2));
        // read scans KNOWN and returns the constant itself; getInstance matches the lower-cased
        // name through equalsIgnoreCase.
        for (CipherSuite suite : new CipherSuite[] { CipherSuite.TLS_NULL_WITH_NULL_NULL, CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV,
                CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF, CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT }) {
            assertSame(suite, CipherSuite.read(new ByteArrayInputStream(suite.getEncoded())));
            assertSame(suite, CipherSuite.getInstance(suite.toString().toLowerCase()));
        }
        // The encoding is two bytes, high byte first, so 0x00FF becomes 0 then 0xFF.
        assertArrayEquals(new byte[] { 0, (byte) 0xFF }, CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV.getEncoded());
        // 0xC02F is not in KNOWN, so read builds a new object named Unknown(0xC02F). equals
        // compares codes, so this object matches no supported suite.
        CipherSuite unknown = CipherSuite.read(in(0xC0, 0x2F));
        assertFalse(SSLContext.getSupportedCipherSuites().contains(unknown));
        // Code 0 reads as the NULL constant; code 1 gives an object that does not equal NULL.
        assertSame(CompressionMethod.NULL, CompressionMethod.read(in(0)));
        assertFalse(CompressionMethod.NULL.equals(CompressionMethod.read(in(1))));
        assertSame(ContentType.APPLICATION_DATA, ContentType.valueOf(23));
        // A close_notify alert written at warning level reads back as the WARNING and CLOSE_NOTIFY
        // constants.
        Alert alert = Alert.read(new ByteArrayInputStream(Alert.warn("close_notify").getEncoded()));
        assertSame(Alert.Level.WARNING, alert.getLevel());
        assertSame(Alert.Description.CLOSE_NOTIFY, alert.getDescription());
        // A fatal alert encodes level 2 first, then description 40 for handshake_failure.
        assertArrayEquals(new byte[] { 2, 40 }, Alert.fatal("handshake_failure").getEncoded());
        assertSame(SignatureAndHashAlgorithm.BELT_WITH_BIGN, SignatureAndHashAlgorithm.read(in(231, 231)));
        // With no bytes at all, TLSText.read gets -1 for the content type and throws instead of
        // returning.
        assertThrows(EOFException.class, () -> TLSText.read(in()));
    }

    /**
     * Writes a message and reads it back as a TLSv1.2 message of the suite.
     */
    private static Handshake roundTrip(Handshake.Type type, Handshake.Body body, CipherSuite suite) throws Exception {
        // The Handshake header is one type byte and a three-byte big-endian length. For example, a
        // 12-byte Finished body is written as 16 bytes with length bytes 0,0,12, and 16 - 4 = 12.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Handshake(type, body).write(out);
        byte[] encoded = out.toByteArray();
        assertEquals(encoded.length - 4, ((encoded[1] & 0xff) << 16) | ((encoded[2] & 0xff) << 8) | (encoded[3] & 0xff));
        // A following message stays unread.
        ByteArrayInputStream in = new ByteArrayInputStream(Arrays.copyOf(encoded, encoded.length + 1));
        // The one zero byte appended after the message must still be unread, which shows that read
        // consumed exactly the length given in the header.
        Handshake result = Handshake.read(in, ProtocolVersion.TLS_1_2, suite);
        assertEquals(1, in.available());
        assertSame(type, result.getType());
        return result;
    }

    @Test
    void handshakeFramingOfEachMessageType() throws Exception {
        CipherSuite dht = CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT;
        CipherSuite bdh = CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
        // These two messages have no body and read back with a null body; HELLO_REQUEST is read
        // with no suite at all.
        assertNull(roundTrip(Handshake.Type.HELLO_REQUEST, null, null).getBody());
        assertNull(roundTrip(Handshake.Type.SERVER_HELLO_DONE, null, dht).getBody());

        Random random = new Random(1, new byte[28]);
        // The message carries a one-byte session ID, two suites and a renegotiation_info extension
        // built from two arrays. It is read with a null suite because no suite has been chosen yet
        // at this point.
        ClientHello clientHello = (ClientHello) roundTrip(Handshake.Type.CLIENT_HELLO, new ClientHello(ProtocolVersion.TLS_1_2,
                random, new SSLSession.ID(new byte[] { 9 }), Arrays.asList(dht, bdh), CompressionMethod.NULL,
                Collections.singletonList(new RenegotiationInfoExtension(new byte[] { 1 }, new byte[] { 2 }))), null).getBody();
        assertEquals(Arrays.asList(dht, bdh), clientHello.getCipherSuites());
        assertArrayEquals(random.getEncoded(), clientHello.getRandom().getEncoded());
        // The renegotiated_connection read back is the two arrays joined, first array then second.
        assertArrayEquals(new byte[] { 1, 2 }, ((RenegotiationInfoExtension) clientHello.getExtensionById(RenegotiationInfoExtension.ID)).getRenegotiatedConnection());

        // The message says TLSv1.1 although read is given TLSv1.2, so the checked version comes
        // from the body. Null extensions read back as an empty list.
        ServerHello serverHello = (ServerHello) roundTrip(Handshake.Type.SERVER_HELLO, new ServerHello(ProtocolVersion.TLS_1_1,
                random, new SSLSession.ID(new byte[32]), bdh, CompressionMethod.NULL, null), null).getBody();
        assertSame(ProtocolVersion.TLS_1_1, serverHello.getProtocolVersion());
        assertSame(bdh, serverHello.getCipherSuite());
        assertEquals(Collections.emptyList(), serverHello.getExtensions());

        // The certificate comes from the server keystore, and the parsed copy must be equal to it.
        X509Certificate certificate = (X509Certificate) Peers.load("server").getCertificate("server");
        assertEquals(certificate, ((Certificate) roundTrip(Handshake.Type.CERTIFICATE,
                new Certificate(new X509Certificate[] { certificate }), dht).getBody()).getCertificates()[0]);

        // Only the third BDH parameter and the signature are checked after the round trip.
        ServerKeyExchange keyExchange = (ServerKeyExchange) roundTrip(Handshake.Type.SERVER_KEY_EXCHANGE, new ServerKeyExchange(
                new ServerBDHParams(new byte[] { 1 }, new byte[] { 2 }, new byte[] { 3 }), new byte[] { 4 }), bdh).getBody();
        assertArrayEquals(new byte[] { 3 }, keyExchange.getParams().getParamVa());
        assertArrayEquals(new byte[] { 4 }, keyExchange.getSignature());

        // The request carries one certificate type, one signature algorithm and one authority, and
        // is read as TLSv1.2 with the DHT suite.
        CertificateRequest request = (CertificateRequest) roundTrip(Handshake.Type.CERTIFICATE_REQUEST, new CertificateRequest(
                new CertificateRequest.ClientCertificateType[] { CertificateRequest.ClientCertificateType.BIGN128_SIGN },
                new SignatureAndHashAlgorithm[] { SignatureAndHashAlgorithm.BELT_WITH_BIGN },
                new X500Principal[] { new X500Principal("CN=ca") }), dht).getBody();
        assertSame(CertificateRequest.ClientCertificateType.BIGN128_SIGN, request.getCertificateTypes()[0]);
        assertSame(SignatureAndHashAlgorithm.BELT_WITH_BIGN, request.getSupportedSignatureAlgorithms()[0]);
        assertEquals(new X500Principal("CN=ca"), request.getCertificateAuthorities()[0]);
        // A malformed authority name fails the read as an IOException.
        assertThrows(IOException.class, () -> CertificateRequest.read(in(1, 1, 0, 5, 0, 3, 0x30, 1, 0), ProtocolVersion.TLS_1, bdh));

        // The signature bytes come back unchanged after the round trip.
        assertArrayEquals(new byte[] { 5, 6 }, ((CertificateVerify) roundTrip(Handshake.Type.CERTIFICATE_VERIFY,
                new CertificateVerify(new byte[] { 5, 6 }, SignatureAndHashAlgorithm.BELT_WITH_BIGN), dht).getBody()).getSignature());
        // The same message type parses its params by suite: BDH gives ClientBDHParams and DHT
        // gives ClientDHTParams, so each cast holds only with the suite passed in.
        assertArrayEquals(new byte[] { 7 }, ((ClientBDHParams) ((ClientKeyExchange) roundTrip(Handshake.Type.CLIENT_KEY_EXCHANGE,
                new ClientKeyExchange(new ClientBDHParams(new byte[] { 7 })), bdh).getBody()).getParams()).getParamVb());
        assertArrayEquals(new byte[] { 8 }, ((ClientDHTParams) ((ClientKeyExchange) roundTrip(Handshake.Type.CLIENT_KEY_EXCHANGE,
                new ClientKeyExchange(new ClientDHTParams(new byte[] { 8 })), dht).getBody()).getParams()).getToken());
        // A token over 255 bytes goes with a two-byte length.
        assertArrayEquals(new byte[300], ((ClientDHTParams) ((ClientKeyExchange) roundTrip(Handshake.Type.CLIENT_KEY_EXCHANGE,
                new ClientKeyExchange(new ClientDHTParams(new byte[300])), dht).getBody()).getParams()).getToken());
        // Finished carries 12 bytes of verify data, the length that computeVerifyData produces;
        // here twelve zero bytes read back as they are.
        assertArrayEquals(new byte[12], ((Finished) roundTrip(Handshake.Type.FINISHED, new Finished(new byte[12]), dht)
                .getBody()).getVerifyData());

        // Type 99 with length 0 is not a known message type, so read throws an AlertException
        // whose description prints as unexpected_message.
        AlertException e = assertThrows(AlertException.class, () -> Handshake.read(in(99, 0, 0, 0), null, null));
        assertEquals("unexpected_message", e.getAlert().getDescription().toString());
    }
}
