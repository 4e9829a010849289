/*
 * Turns the records of an underlying stream into a byte stream that callers read one content type
 * at a time. Each typed read returns bytes from the single buffered record (text), starting at
 * count. It fetches the next record through readFragment only once that one is used up. While the
 * connection state reports current, each incoming record goes through sc before it is buffered,
 * and handshake or change-cipher-spec records can be diverted to socket.renewHandshake instead.
 * setState must be called before the first record is fetched, and setSecurityParameters before the
 * state becomes current.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class RecordInputStream extends FilterInputStream
{
    /** Current TLS text. */
    private TLSText text;
    
    /**
     * When not null, a buffered record whose protocol version differs makes the typed read return
     * 0; null turns that check off.
     */
    private ProtocolVersion expectedProtocolVersion;
    
    /** Number of already readed bytes. */
    private int count;
    
    /** SSL socket. */
    private SSLSocket socket;
    
    /** Current security parameters. */
    private SecurityParametersIntf sc;
    
    /** Current connection state. */
    private SSLSocket.ConnectionState state;
    
    RecordInputStream(InputStream in, SSLSocket socket)
    {
        super(in);
        this.socket = socket;
        text = null;
        count = 0;
    }
    
    @Override
    public synchronized int read()
        throws IOException
    {
        return read((ContentType)null);
    }
    
    @Override
    public int read(byte[] b)
        throws IOException
    {
        return read(null, b);
    }
    
    @Override
    public synchronized int read(byte[] buffer, int offset, int length)
        throws IOException
    {
        return read(null, buffer, offset, length);
    }
    
    public int read(ContentType contentType)
        throws AlertException, IOException
    {
        byte[] buffer = new byte[1];
        if (read(contentType, buffer) == buffer.length) {
            // Masks the signed byte into 0..255, so a byte of -1 is returned as 255 and is not
            // confused with end of stream.
            return buffer[0] & 0xFF;
        }
        // Reached when the typed read returned 0 (type or version mismatch) or -1 (close notify).
        return -1;
    }

    public int read(ContentType contentType, byte[] buffer)
        throws AlertException, IOException
    {
        return read(contentType, buffer, 0, buffer.length);
    }
    
    public int read(ContentType contentType, byte[] buffer, int offset, int length)
        throws IOException, AlertException
    {
        if (contentType == null) {
            throw new NullPointerException("contentType cannot be null.");
        }
        if (buffer == null) {
            throw new NullPointerException("Input bufer cannot be null.");
        }
        if ((offset < 0) || (length < 0) || (offset + length > buffer.length)) {
            throw new IndexOutOfBoundsException("Invalid offset and length parameters.");
        }
        if (length == 0) {
            return 0;
        }
        
        // A new record is fetched only when nothing is buffered or every byte of the current one
        // has been returned.
        if ((text == null) || (count >= text.fragment.length)) {
            try {
                readFragment();
            }
            catch(AlertException e) {
                // A close-notify alert ends the stream with -1; any other alert is passed on to
                // the caller.
                if (e.getAlert().getDescription() == Alert.Description.CLOSE_NOTIFY) {
                    if (Util.isDebug()) {
                        Util.log("Close notify alert received.");
                    }
                    return -1;
                }
                else {
                    throw e;
                }
            }
        }
        
        // A mismatch returns 0 without advancing count, so the buffered record stays available to
        // a later call that asks for its type and version.
        if ((text.contentType != contentType) ||
            ((expectedProtocolVersion != null) && (text.protocolVersion != expectedProtocolVersion))) {
            return 0;
        }
        // Copies no more than what is left of the record: with a 100-byte fragment, count 40 and
        // length 80, result is 60 and count becomes 100, so the next call fetches a new record.
        int result = Math.min(length, text.fragment.length - count);
        System.arraycopy(text.fragment, count, buffer, offset, result);

        count += result;
        return result;
    }
    
    private void readFragment()
        throws IOException
    {
        if (Util.isDebugTime()) {
            Util.logTime("socket read fragment start");
        }
        // Blocks until one whole record has been read from the underlying stream.
        TLSText textIn = TLSText.read(in);
        
        if (state.isCurrent()) {
            if (Util.isDebug()) {
                Util.log("Reading fragment. Current connection state. Fragment length = " + textIn.fragment.length + ".");
            }
            // Decrypt
            if (textIn.contentType == ContentType.ALERT) {
                // An alert under the current state is handed to sc and is never buffered; the
                // method then recurses to fetch the following record.
                sc.processReadAlert(textIn);
                readFragment();
            	return;
            }
            else {
                if (textIn.contentType == ContentType.APPLICATION_DATA) {
                	Util.log("Reading fragment. Before process read application data.");
                	sc.processRead(textIn);
                	Util.log("Reading fragment. After process read application data.");
                }
                else if ((textIn.contentType == ContentType.HANDSHAKE) || 
                         (textIn.contentType == ContentType.CHANGE_CIPHER_SPEC)) {
                    // A handshake or change-cipher-spec record on an established connection that
                    // is not already renegotiating starts a renewed handshake and is not buffered;
                    // sc processes it first only for TLS 1.2 and later.
                    if (socket.getConnectionState().isCurrent() && !socket.isRenewHandshake()) {
                        if (textIn.protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0) {
                            sc.processRead(textIn);
                        }
                        socket.renewHandshake(textIn);
                        readFragment();
                        return;
                    }
                    else {
                        // During a renegotiation the record is processed by sc and then buffered
                        // like application data.
                        sc.processRead(textIn);
                    }
                }
                else {
                    throw new RuntimeException("Invalid TLS text content type: " + textIn.contentType + ".");
                }
            }
        	Util.log("Read fragment end.");
        }
        else if (textIn.contentType == ContentType.ALERT) {
            // Before the state is current, an alert record is parsed from its raw bytes and
            // raised, which the typed read turns into -1 for close notify.
            throw new AlertException(Alert.read(new ByteArrayInputStream(textIn.fragment)), false);
        }
        // 16384 (2^14) is the TLS limit on record plaintext; the check runs after sc has processed
        // the record, so it applies to the processed length.
        if (textIn.fragment.length > 16384) {
            throw new AlertException(Alert.fatal("record_overflow"), true);
        }
        // Only here does a new record become readable, with count reset to its start.
        text = textIn;
        count = 0;
        
        if (Util.isDebugTime()) {
            Util.logTime("socket read fragment end");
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
    
    public void setExpectedProtocolVersion(ProtocolVersion expectedProtocolVersion)
    {
        this.expectedProtocolVersion = expectedProtocolVersion;
    }
    
    public ProtocolVersion getLastRecordProtocolVersion()
    {
        // Null until the first record has been buffered.
        if (text == null) {
            return null;
        }
        return text.protocolVersion;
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

    @Override
    public synchronized int available()
        throws IOException
    {
        // Counts only the bytes left in the buffered record and never reads from the underlying
        // stream, so 0 does not mean end of stream.
        if ((text == null) || (count >= text.fragment.length)) {
            return 0;
        }
        return text.fragment.length - count;
    }
    
}
