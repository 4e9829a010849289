/*
 * Turns each typed write into one or more TLS records of that content type and sends them to the
 * underlying stream. write checks its arguments and passes the slice to writeFragment, which
 * copies it and cuts it into chunks of at most 16384 minus macSize bytes. Each chunk becomes a
 * TLSText carrying the current protocolVersion. While the connection state reports current, each
 * chunk goes through sc.processWrite before it is serialized. setState must be called before the
 * first write, and setSecurityParameters before the state becomes current.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class RecordOutputStream extends FilterOutputStream
{
    /** Protocol version. */
    private ProtocolVersion protocolVersion;
    
    /** MAC size (in bytes). */
    private int macSize;
    
    /** Socket hash to logging. */
    private int socketHashCode;
    
    /** Current security parameters. */
    private SecurityParametersIntf sc;
    
    /** Current connection state. */
    private SSLSocket.ConnectionState state;
    
    RecordOutputStream(OutputStream out, ProtocolVersion protocolVersion)
    {
        super(out);
        this.macSize = 0;
        this.protocolVersion = protocolVersion;
    }
    
    @Override
    public synchronized void write(int b)
        throws IOException
    {
        write(null, b);
    }

    @Override
    public void write(byte[] b)
        throws IOException
    {
        write(null, b);
    }

    @Override
    public synchronized void write(byte[] bytes, int offset, int length)
        throws IOException
    {
        write(null, bytes, offset, length);
    }
    
    public void write(ContentType contentType, int b)
        throws IOException
    {
        byte[] bytes = { (byte)b };
        write(contentType, bytes);
    }

    public void write(ContentType contentType, byte[] bytes)
        throws IOException
    {
        write(contentType, bytes, 0, bytes.length);
    }
    
    public void write(ContentType contentType, byte[] bytes, int offset, int length)
        throws IOException
    {
        if (contentType == null) {
            throw new NullPointerException("contentType cannot be null.");
        }
        if (bytes == null) {
            throw new NullPointerException("Input data cannot be null.");
        }
        if ((offset < 0) || (length < 0) || (offset + length > bytes.length)) {
            throw new IndexOutOfBoundsException("Invalid offset and length parameters.");
        }
        if (length == 0) {
            return;
        }
        
        // writeFragment reports how many bytes it took; because it always takes the whole slice,
        // the loop body runs once.
        for (int count = 0; count < length;) {
            count += writeFragment(contentType, bytes, offset + count, length - count);
        }
    }
    
    /**
     * Creates and writes fragment.
     * 
     * @return Number of bytes written.
     * @throws IOException 
     */
    private int writeFragment(ContentType contentType, byte[] bytes, int offset, int length) 
        throws IOException
    {
        // Copies the slice so the chunking below can index its own array from 0.
        byte[] fullFragment = new byte[length];
        System.arraycopy(bytes, offset, fullFragment, 0, length);
        writeFragment(contentType, fullFragment);
        return length;
    }
    
    private static final byte[] HTTP = { 'H', 'T', 'T', 'P' };
    
    private void writeFragment(ContentType contentType, byte[] fullFragment) 
        throws IOException
    {
        if (Util.isDebugTime()) {
            Util.logTime("socket write fragment start");
        }
        int length = fullFragment.length;
        while (length > 0) {
            // With macSize 20, a 40000-byte input is sent as records of 16364, 16364 and 7272
            // bytes.
            int size = Math.min(16384 - macSize, length);
            byte[] fragment = new byte[size];
            // fullFragment.length - length is the index of the first byte not yet sent.
            System.arraycopy(fullFragment, fullFragment.length - length, fragment, 0, size);
            length -= size;

            TLSText textOut = new TLSText(contentType, protocolVersion, fragment);
            
            if (state.isCurrent()) {
                if (Util.isDebug()) {
                    Util.log("Writting fragment. Current connection state. Fragment length = " + fragment.length + ".");
                }
                // Runs after the record is built and before it is serialized, so the processed
                // record is what reaches the underlying stream.
                sc.processWrite(textOut);
            	Util.log("Writting fragment end");
            }
            
            // Serializing into memory first lets the whole record reach the underlying stream in
            // one write call and gives its encoded length for the log.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            textOut.write(baos);
            byte[] textenc = baos.toByteArray();
            if (Util.isDebugFrag()) {
    			Util.logFrag(
    					"[socket:" + socketHashCode + "][type:" + contentType.getValueString() + "] " 
    					+ String.format("%10d", textenc.length) + " (bytes);");
            }
            out.write(textenc);
        }

        if (Util.isDebugTime()) {
            Util.logTime("socket write fragment end");
        }
    }
    
    /**
     * Sets connection state.
     * 
     * @param state Connection state.
     */
    public void setState(SSLSocket.ConnectionState state)
    {
        this.state = state;
    }
    
    /**
     * Sets protocol version.
     * 
     * @param protocolVersion Protocol version.
     */
    public void setProtocolVersion(ProtocolVersion protocolVersion)
    {
        // Applies only to records built after this call.
        this.protocolVersion = protocolVersion;
    }
    
    /**
     * Sets MAC size.
     * 
     * @param macSize MAC size (in bytes).
     */
    public void setMacSize(int macSize)
    {
        // Takes effect on the next chunk size computed in writeFragment.
        this.macSize = macSize;
    }
    
    /**
     * Sets current secucity parameters.
     * 
     * @param sc Current secucity parameters.
     */
    public void setSecurityParameters(SecurityParametersIntf sc)
    {
        this.sc = sc;
    }
    
    public void setSocketHashCode(int hashCode)
    {
        socketHashCode = hashCode;
    }
}
