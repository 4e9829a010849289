/*
 * Parses and writes a ClientHello body in this order: version, random, session id, a cipher suite
 * list with a 2-byte byte count, compression methods with a 1-byte count, and an optional
 * extension block with a 2-byte length. Lists given to the constructor are copied into new
 * ArrayLists, and the getters return those internal lists. recordProtocolVersion is never read
 * from or written to the wire; it stays null until setRecordProtocolVersion is called.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ClientHello. The record protocol version is not part of the message: the server stores the
 * version of the record that carried it, since protocol selection reads it.
 */
class ClientHello implements Handshake.Body {
    private final ProtocolVersion protocolVersion;
    private final Random random;
    private final SSLSession.ID sessionID;
    private final List<CipherSuite> cipherSuites;
    private final List<CompressionMethod> compressionMethods;
    private final List<Extension> extensions;
    private ProtocolVersion recordProtocolVersion;

    ClientHello(ProtocolVersion protocolVersion, Random random, SSLSession.ID sessionID,
                List<CipherSuite> cipherSuites, List<CompressionMethod> compressionMethods,
                List<Extension> extensions) {
        this.protocolVersion = protocolVersion;
        this.random = random;
        this.sessionID = sessionID;
        // Copying keeps later changes to the caller's list out of the hello; the getters hand back
        // these copies themselves, so changes made through getCipherSuites do reach the hello.
        this.cipherSuites = new ArrayList<CipherSuite>(cipherSuites);
        this.compressionMethods = new ArrayList<CompressionMethod>(compressionMethods);
        this.extensions = new ArrayList<Extension>(extensions);
    }

    /**
     * A hello that offers one compression method, as a resuming client does.
     */
    ClientHello(ProtocolVersion protocolVersion, Random random, SSLSession.ID sessionID,
                List<CipherSuite> cipherSuites, CompressionMethod compressionMethod,
                List<Extension> extensions) {
        // The single method is wrapped in a singleton list, which the main constructor copies into
        // a modifiable ArrayList.
        this(protocolVersion, random, sessionID, cipherSuites,
                Collections.singletonList(compressionMethod), extensions);
    }

    /**
     * The stream must end at this message's body: extensions follow when bytes remain.
     */
    static ClientHello read(InputStream in) throws IOException {
        // DataInputStream does no buffering of its own, so its unsigned length reads and the
        // direct reads from in share one stream position.
        DataInputStream din = new DataInputStream(in);
        ProtocolVersion protocolVersion = ProtocolVersion.read(in);
        Random random = Random.read(in);
        SSLSession.ID sessionID = SSLSession.ID.read(in);

        int length = din.readUnsignedShort();
        // Each declared length is passed to Util.checkAvailable with the stream before any item of
        // that list is read.
        Util.checkAvailable(length, in);
        List<CipherSuite> cipherSuites = new ArrayList<CipherSuite>();
        // The length counts bytes, two per suite, and the loop reads whole pairs only; a length of
        // 4, for example, reads two suites.
        for (int i = 0; i + 1 < length; i += 2) {
            cipherSuites.add(CipherSuite.read(in));
        }

        length = din.readUnsignedByte();
        Util.checkAvailable(length, in);
        List<CompressionMethod> compressionMethods = new ArrayList<CompressionMethod>();
        // Unlike the suite list, this length counts methods, one byte each.
        for (int i = 0; i < length; i++) {
            compressionMethods.add(CompressionMethod.read(in));
        }

        List<Extension> extensions = new ArrayList<Extension>();
        // Whether extensions follow is decided by available(), which is exact on the body-bounded
        // stream that Handshake.read passes in.
        if (in.available() > 0) {
            length = din.readUnsignedShort();
            Util.checkAvailable(length, in);
            // Extensions are parsed from a copy of exactly length bytes, so reading one extension
            // cannot run past the block into any bytes that follow it.
            ByteArrayInputStream bais = new ByteArrayInputStream(Util.read(in, length));
            while (bais.available() > 0) {
                extensions.add(Extension.read(bais));
            }
        }
        return new ClientHello(protocolVersion, random, sessionID, cipherSuites, compressionMethods, extensions);
    }

    @Override
    public void write(OutputStream out) throws IOException {
        protocolVersion.write(out);
        random.write(out);
        sessionID.write(out);
        // Writes the byte count high byte first, and write(int) keeps only the low 8 bits; three
        // suites, for example, give 6, written as 0x00 0x06.
        out.write((cipherSuites.size() * 2) >>> 8);
        out.write(cipherSuites.size() * 2);
        for (CipherSuite cipherSuite : cipherSuites) {
            out.write(cipherSuite.getEncoded());
        }
        // The count takes a single byte, matching readUnsignedByte on the read side.
        out.write(compressionMethods.size());
        for (CompressionMethod compressionMethod : compressionMethods) {
            out.write(compressionMethod.getEncoded());
        }
        // With no extensions the length field is left out entirely, which the read side detects
        // when no bytes are available.
        if (!extensions.isEmpty()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (Extension extension : extensions) {
                extension.write(baos);
            }
            // The block length comes from the buffered size; 300 bytes, for example, are written
            // as 0x01 0x2C, followed by the block.
            out.write(baos.size() >>> 8);
            out.write(baos.size());
            baos.writeTo(out);
        }
    }

    ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    Random getRandom() {
        return random;
    }

    SSLSession.ID getSessionID() {
        return sessionID;
    }

    List<CipherSuite> getCipherSuites() {
        return cipherSuites;
    }

    List<CompressionMethod> getCompressionMethods() {
        return compressionMethods;
    }

    /**
     * The first extension with this id, or null.
     */
    Extension getExtensionById(int id) {
        // The search is linear, so a later duplicate with the same id is never returned.
        for (Extension extension : extensions) {
            if (extension.getId() == id) {
                return extension;
            }
        }
        return null;
    }

    ProtocolVersion getRecordProtocolVersion() {
        return recordProtocolVersion;
    }

    void setRecordProtocolVersion(ProtocolVersion recordProtocolVersion) {
        this.recordProtocolVersion = recordProtocolVersion;
    }

    @Override
    public String toString() {
        return "struct {\nprotocolVersion = " + protocolVersion + "\n" + random
                + "\nsessionID = " + sessionID + "\ncipherSuites = " + cipherSuites
                + "\ncompressionMethods = " + compressionMethods + "\nextensions = " + extensions
                + "\n} ClientHello;";
    }
}
