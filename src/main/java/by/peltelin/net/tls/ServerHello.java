package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * ServerHello, instances are immutable.
 */
class ServerHello implements Handshake.Body {
    
    /**
     * Protocol version.
     */
    private final ProtocolVersion protocolVersion;
    
    /**
     * Random bytes.
     */
    private final Random random;
    
    /**
     * Session identifier.
     */
    private final SSLSession.ID sessionID;
    
    /**
     * Cipher suite.
     */
    private final CipherSuite cipherSuite;
    
    /**
     * Compression method.
     */
    private final CompressionMethod compressionMethod;
    
    /**
     * Extension list.
     */
    private final List<Extension> extensions;
    
    /**
     * Constructs a ServerHello instance.
     * 
     * @param protocolVersion
     * @param random
     * @param sessionID
     * @param cipherSuite
     * @param compressionMethod
     * @param extensions may be <code>null</code>
     */
    ServerHello(ProtocolVersion protocolVersion, 
        Random random, 
        SSLSession.ID sessionID, 
        CipherSuite cipherSuite,
        CompressionMethod compressionMethod,
        List<Extension> extensions) {

        this.protocolVersion = protocolVersion;
        this.random = random;
        this.sessionID = sessionID;
        this.cipherSuite = cipherSuite;
        this.compressionMethod = compressionMethod;
        // The list is copied, so later changes to the caller's list do not reach this instance. A
        // null list stays null and is not turned into an empty list.
        this.extensions = (extensions == null) ? null : new ArrayList<Extension>(extensions);
    }
    
    /**
     * Write this instance to the output stream in TLS format.
     *
     * @param out The output stream.
     */
    public void write(OutputStream out)
        throws IOException {

        protocolVersion.write(out);

        random.write(out);
        
        sessionID.write(out);
        
        out.write(cipherSuite.getEncoded());
        
        out.write(compressionMethod.getEncoded());
        
        // The extension block is written only when there is at least one extension. A null list
        // and an empty list both give a body that ends after the compression method.
        if (extensions != null && !extensions.isEmpty()) {
            // protocols: выражение в синтаксисе языка описания данных
            // uint16 длина списка расширений
            // struct { типы расширений }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (Extension ext : extensions) {
                ext.write(baos);
            }
            // Extensions are collected in a buffer first, because their uint16 length prefix must
            // come before them and is known only once all are encoded.
            byte[] byteArray = baos.toByteArray();
            
            DataOutputStream dos = new DataOutputStream(out);
            // writeShort keeps only the low 16 bits, so the encoded extensions must fit in 65535
            // bytes. For example, 260 bytes are prefixed with 0x01 0x04.
            dos.writeShort(byteArray.length);
            dos.write(byteArray);
        }
    }
    
    /**
     * Reads an instance of ServerHello from the input stream in TLS format.
     * 
     * @param is
     * @return a ServerHello instance.
     * @throws IOException
     */
    public static Handshake.Body read(InputStream is)
        throws IOException {
        
        ProtocolVersion protocolVersion = ProtocolVersion.read(is);
        Random random = Random.read(is);
        SSLSession.ID sessionID = SSLSession.ID.read(is);
        CipherSuite cipherSuite = CipherSuite.read(is);
        CompressionMethod compressionMethod = CompressionMethod.read(is);
        
        // A parsed message always has a non-null list, which is empty when no extension block is
        // present.
        List<Extension> extensions = new ArrayList<Extension>();
        // available() decides whether extensions follow, so the stream must end exactly at this
        // message's body. Any extra bytes would be read as an extension length.
        if (is.available() > 0) {
            // protocols: выражение в синтаксисе языка описания данных
            // uint16 длина списка расширений
            // struct { типы расширений }
            DataInputStream din = new DataInputStream(is);
            int extLen = din.readUnsignedShort();
            Util.checkAvailable(extLen, is);
            
            byte[] buf = new byte[extLen];
            din.readFully(buf);
            
            // Extensions are parsed from the length-bounded copy, so a malformed extension hits
            // end of input instead of reading into following data.
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            while (bais.available() > 0) {
                extensions.add(Extension.read(bais));
            }
        }
        
        return new ServerHello(
                protocolVersion, 
                random, 
                sessionID, 
                cipherSuite, 
                compressionMethod, 
                extensions);
    }
    
    /**
     * Returns the protocol version.
     * 
     * @return the protocol version.
     */
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Returns the cipher suite.
     * 
     * @return the cipher suite.
     */
    public CipherSuite getCipherSuite() {
        return cipherSuite;
    }

    /**
     * Returns the compression method.
     * 
     * @return the compression method.
     */
    public CompressionMethod getCompressionMethod() {
        return compressionMethod;
    }

    /**
     * Returns the random value.
     * 
     * @return the random value.
     */
    public Random getRandom() {
        return random;
    }

    /**
     * Returns the session identifier.
     * 
     * @return the session identifier.
     */
    public SSLSession.ID getSessionID() {
        return sessionID;
    }
    
    /**
     * Returns the extension list, may be <code>null</code>.
     * 
     * @return the extension list, may be <code>null</code>.
     */
    public List<Extension> getExtensions() {
        return extensions;
    }
    
    /**
     * Returns extension by id.
     * 
     * @param id
     * @return the extension or <code>null</code> if does not exist.
     */
    public Extension getExtensionById(int id) {
        // If the same id occurs more than once, the first match is returned.
        if (extensions == null || extensions.isEmpty()) {
            return null;
        }

        for (Extension extension : extensions) {
            if (id == extension.getId()) {
                return extension;
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);
        
        out.println("struct {");
        out.println("protocolVersion = " + protocolVersion);
        out.println(random);
        out.println("sessionID = " + sessionID);
        out.println("cipherSuite = " + cipherSuite);
        out.println("compressionMethod = " + compressionMethod);
        // A null list prints no block, while an empty list prints an empty one.
        if (extensions != null) {
            out.println("list { ");
            for (Extension extension : extensions) {
                out.println(extension);
            }
            out.println("} Extensions;");
        }
        out.println("} ServerHello;");
        
        return writer.toString();
    }

}
