/*
 * Parses and encodes the body of the server name extension: a uint16 byte length, then entries
 * that are each a one-byte name type followed by a uint16-length-prefixed name. read keeps one
 * name per type in a map and records the first-seen wire order in a LinkedHashSet, which
 * getEncoded and toString then walk. Instances built with the public constructor have no order and
 * follow the map's iteration order instead. host_name entries become HostName text, other types
 * stay raw bytes in UnknownName, and both write the same length-prefixed layout, so either
 * re-encodes the same way.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * SNI extension.
 */
class ServerNameExtension extends Extension {
    
    /**
     * Extension id.
     */
    public static final int ID = 0;
    
    /**
     * Keyed by NameType, which keeps Object identity; only the shared HOSTNAME constant matches
     * across separate reads.
     */
    private Map<NameType, Constructed> names = new HashMap<NameType, Constructed>();
    /**
     * Wire order of name types when parsed; null after the public constructor, so iteration falls
     * back to names.keySet().
     */
    private Set<NameType> order;
    
    /**
     * Constructs a ServerNameExtension instance using specified names.
     * 
     * @param names
     */
    public ServerNameExtension(Map<NameType, Constructed> names) {
        super(ID);
        
        // Copies the entries, so later changes to the caller's map are not seen here.
        this.names.putAll(names);
    }
    
    /**
     * Constructs a ServerNameExtension instance using specified names and 
     * ordering.
     * 
     * @param names map of name type to name.
     * @param order name types in wire order.
     */
    private ServerNameExtension(Map<NameType, Constructed> names, Set<NameType> order) {
        super(ID);
        
        this.names.putAll(names);
        // The set is kept as given, not copied; read builds a fresh one for each instance.
        this.order = order;
    }
    
    /**
     * Reads a ServerNameExtension instance from the input stream.
     * 
     * @param is
     * @return a ServerNameExtension instance.
     * @throws IOException
     */
    public static ServerNameExtension read(InputStream is)
        throws IOException {
        
        // An empty extension body yields no names; getEncoded of that instance writes only the two
        // zero length bytes.
        if (is.available() == 0) {
            return new ServerNameExtension(new HashMap());
        }
        
        // protocols: выражение в синтаксисе языка описания данных
        // uint16 длина списка
        // struct { значения структуры }
        DataInputStream din = new DataInputStream(is);
        // namesLength is unsigned 16-bit, 0 to 65535, so buf holds at most 65535 bytes.
        int namesLength = din.readUnsignedShort();
        Util.checkAvailable(namesLength, is);

        byte[] buf = new byte[namesLength];
        din.readFully(buf);
        
        Map<NameType, Constructed> names = new HashMap<NameType, Constructed>();
        Set<NameType> order = new LinkedHashSet<NameType>();
        // Entries are parsed from the copied buffer, so a malformed entry cannot read past the
        // declared list into the rest of is.
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        try {
            while (bais.available() > 0) {
                NameType nameType = NameType.read(bais);
                // Only the first entry per type is kept; this catches a repeated host_name, but a
                // repeated unknown type byte arrives as a new NameType instance and is stored as
                // another entry.
                if (!names.containsKey(nameType)) {
                    order.add(nameType);
                    // Identity comparison works because NameType.read returns the HOSTNAME
                    // constant for type byte 0.
                    if (nameType == NameType.HOSTNAME) {
                        names.put(nameType, HostName.read(bais));
                    } else {
                        names.put(nameType, UnknownName.read(bais));
                    }
                } else {
                    // A repeated type's name is read past; the first one stays.
                    UnknownName.read(bais);
                }
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception ex) {
            // Any non-IO failure while parsing, such as a runtime exception from a name reader,
            // becomes an Error carrying only the exception's toString text.
            throw new Error(ex.toString());
        }
        
        return new ServerNameExtension(names, order);
    }
    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.Extension#getEncoded()
     */
    public byte[] getEncoded() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        
        // Each entry is the type byte, then the name's own length-prefixed bytes; an entry added
        // to names through getNames but absent from order is not written.
        for (NameType nameType : (order == null) ? names.keySet() : order) {
            temp.write(nameType.getEncoded());
            names.get(nameType).write(temp);
        }
        
        // Outer uint16 length written big-endian by hand: 300 bytes of entries give 0x01 then
        // 0x2C; sizes above 65535 keep only their low 16 bits.
        int len = temp.size();
        baos.write((len >>> 8) & 0xFF);
        baos.write(len & 0xFF);
        baos.write(temp.toByteArray());

        return baos.toByteArray();
    }

    /**
     * Returns all server names.
     * 
     * @return map of names.
     */
    public Map<NameType, Constructed> getNames() {
        // Returns the live map, not a copy; changes made through it alter later getEncoded and
        // toString output.
        return names;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);
        
        out.println("struct {");
        out.println("list { ");
        for (NameType nameType : (order == null) ? names.keySet() : order) {
            out.println("struct {");
            out.println("name_type = " + nameType + ";");
            out.println("name = " + names.get(nameType) + ";");
            out.println("} ServerName;");
        }
        out.println("} names;");
        // print rather than println, so the text has no trailing line break.
        out.print("} ServerNameExtension;");
        
        return writer.toString();
    }
    
    /**
     * Name type representation.
     */
    static final class NameType implements Enumerated {
        /**
         * Shared instance that read returns for type byte 0, which lets callers compare with ==.
         */
        static final NameType HOSTNAME = new NameType(0);
        
        private final int value;
        
        public NameType(int value) {
            this.value = value;
        }
        
        public static NameType read(InputStream in)
            throws IOException {
            
            // read gives 0 to 255, or -1 at end of stream, so the 0xFF mask below leaves the value
            // unchanged.
            int i = in.read();
            if (i == -1) {
                throw new EOFException("Unexpected end of input stream.");
            }
            
            switch (i & 0xFF) {
                case 0:
                    return HOSTNAME;
                default:
                    // Every other type byte gets a fresh instance holding that value.
                    return new NameType(i);
            }
        }
        
        public byte[] getEncoded() {
            // Encodes as one byte; values above 255 keep only their low 8 bits.
            return new byte[] {(byte) value};
        }
        
        public int getValue() {
            return value;
        }
        
        public String toString() {
            switch (value) {
                case 0:
                    return "host_name";
                default:
                    return "unknown(" + value + ")";
            }
        }

    }
    
    /**
     * Hostname which client wants to connect to.
     */
    static final class HostName implements Constructed {
        /**
         * Java charset name for US-ASCII; decoding maps non-ASCII bytes to replacement characters
         * and encoding maps non-ASCII characters to '?'.
         */
        private static final String ENCODING = "ASCII";
        private String hostname;
        
        public HostName(String hostname) {
            this.hostname = hostname;
        }
        
        public static HostName read(InputStream in)
            throws IOException {
            
            DataInputStream din = new DataInputStream(in);
            int len = din.readUnsignedShort();
            Util.checkAvailable(len, in);
            byte[] name = new byte[len];
            din.readFully(name);
            return new HostName(new String(name, ENCODING));
        }
        
        public String getHostname() {
            return hostname;
        }
        
        public void write(OutputStream out)
            throws IOException {
            
            byte[] name = hostname.getBytes(ENCODING);
            // Same big-endian uint16 prefix that read expects, so an all-ASCII parsed name
            // re-encodes to its original bytes.
            out.write((name.length >>> 8) & 0xFF);
            out.write(name.length & 0xFF);
            out.write(name);
        }
        
        public String toString() {
            return hostname;
        }

    }
    
    /**
     * Representation of an unknown name type.
     */
    static final class UnknownName implements Constructed {
        private byte[] name;
        
        public UnknownName(byte[] name) {
            this.name = name;
        }
        
        /**
         * Also used by ServerNameExtension.read to step over a repeated host_name, since both name
         * classes share this layout.
         */
        public static UnknownName read(InputStream in)
            throws IOException {
            
            DataInputStream din = new DataInputStream(in);
            int len = din.readUnsignedShort();
            Util.checkAvailable(len, in);
            byte[] name = new byte[len];
            din.readFully(name);
            return new UnknownName(name);
        }
        
        public byte[] getName() {
            return name;
        }
        
        public void write(OutputStream out)
            throws IOException {
            
            out.write((name.length >>> 8) & 0xFF);
            out.write(name.length & 0xFF);
            // Writes the stored array as is; it is the same array passed to the constructor and
            // returned by getName.
            out.write(name);
        }
        
        public String toString() {
            // Shows the raw name bytes as hex separated by spaces.
            return Util.toHexString(name, ' ');
        }

    }
    
}
