/*
 * Provides a TLS socket that either uses its own inherited socket or wraps an existing socket,
 * sending every option, bind, connect and address query to the wrapped socket when one is given.
 * Application reads and writes go through inner stream classes that first force a handshake while
 * the connection state is PENDING, then carry APPLICATION_DATA through record streams built lazily
 * over the raw socket streams. The handshake is run by a HandshakeExecutor, and package-level
 * setters such as setSession, setChosenProtocolVersion, setConnectionState and
 * initSecurityParameters take its results; the state and version setters need both record streams
 * to exist first. Closing sends a close_notify warning alert and destroys both security parameter
 * objects. Unless a renegotiation is flagged, it also drops the per-connection state.
 */
package by.peltelin.net.tls;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

/**
 * Subclass of javax.net.ssl.SSLSocket whose public methods follow that API, while its
 * package-level methods let handshake code read and change the connection state, parameters and
 * record streams.
 */
class SSLSocket extends javax.net.ssl.SSLSocket {
	
	/**
	 * Size of the BufferedOutputStream between the record output stream and the raw socket output;
	 * records wait there until recordOut.flush() is called.
	 */
	private final static int OUTPUT_BUFFERING_SIZE = 32768;

    /**
     * When non-null, the connection this object wraps; each delegating method below checks it
     * first and otherwise falls back to the inherited socket.
     */
    private Socket              underlyingSocket;   
    private String              underlyingHost;     
    private int                 underlyingPort;     
    /**
     * Host name as the caller gave it; set only by constructors taking a String host or a wrapped
     * socket, and left null by the InetAddress ones.
     */
    private String              rawHostname;
    /**
     * When true, close() closes the wrapped socket; when false, close() closes only this object's
     * own base socket.
     */
    private boolean             autoClose;          
    /**
     * Set only by the package constructor and returned unchanged by getChannel(); null for every
     * other constructor.
     */
    private SocketChannel channel;

    private KeyManager[] keyManagers;
    private TrustManager[] trustManagers;
    private SecureRandom random;

    private SSLSessionContext sessionContext;
    
    private ConnectionEnd connectionEnd;
    private boolean enableSessionCreation;
    private boolean needClientAuth;
    private boolean wantClientAuth;
	/**
	 * Read and written through the public accessors below; renewHandshake also makes
	 * initSecurityParameters keep the previous parameters and makes cleanUp() keep the connection
	 * state.
	 */
	private boolean secureRenegotiation;
	private boolean renewHandshake;
    
    /**
     * Each enabled list is a synchronized wrapper around a copy of the SSLContext defaults; code
     * that iterates or replaces a list locks on the list itself, because the wrapper does not lock
     * iteration.
     */
    private List<ProtocolVersion>                  enabledProtocols;
    private List<CipherSuite>                      enabledCipherSuites;
    private List<CompressionMethod>                enabledCompressionMethods;
    /**
     * A plain ArrayList, not synchronized; close() clears it and cleanUp() sets it to null.
     */
    private List<HandshakeCompletedListener> handshakeListeners;

    /**
     * Starts PENDING; while it stays PENDING, every application read or write starts a handshake
     * first.
     */
    private ConnectionState connectionState;
    private SSLSession      session;

    private ApplicationInputStream  in;
    private ApplicationOutputStream out;

    private RecordInputStream  recordIn;
    private RecordOutputStream recordOut;

    /**
     * The active security parameters and, during a renegotiation with the DHT suite, the ones they
     * replaced; close() destroys both.
     */
    private SecurityParametersIntf securityParameters;
    private SecurityParametersIntf securityParametersOld;
    private HandshakeExecutor handshakeExecutor;
    private ProtocolVersion chosenProtocolVersion;

    /**
     * Both start as empty arrays, so the getters return a non-null array until a setter stores
     * something else.
     */
    private byte[] ownVerify = new byte[] {};
	private byte[] peerVerify = new byte[] {};
    
    /**
     * Unconnected socket; with no wrapped socket set, connect() later goes to the inherited
     * socket.
     */
    protected SSLSocket() throws IOException, UnknownHostException {
        super();
        init();
    }

    /**
     * Keeps the host string as rawHostname, which the InetAddress-based constructors leave null.
     */
    protected SSLSocket(final String host, final int port) throws IOException,
                                                                  UnknownHostException {
        super(host, port);
        this.rawHostname = host;
        init();
    }

    protected SSLSocket(final InetAddress address, final int port) throws IOException,
                                                                          UnknownHostException {
        super(address, port);
        init();
    }

    protected SSLSocket(final String address, final int port,
            final InetAddress clientAddress, final int clientPort)
            throws IOException, UnknownHostException {
        super(address, port, clientAddress, clientPort);
        this.rawHostname = address;
        init();
    }

    protected SSLSocket(final InetAddress address, final int port,
            final InetAddress clientAddress, final int clientPort)
            throws IOException, UnknownHostException {
        super(address, port, clientAddress, clientPort);
        init();
    }

    /**
     * Wraps an existing socket; the inherited socket is never connected here, so all I/O and
     * options go to the given socket, and autoClose decides whether close() also closes it.
     */
    protected SSLSocket(final Socket socket, final String host, final int port,
                        final boolean autoClose) throws IOException {
        this.underlyingSocket = socket;
        this.rawHostname = host;
        this.underlyingHost = host;
        this.underlyingPort = port;
        this.autoClose = autoClose;
        init();
    }

    /**
     * Holds a channel only for getChannel(). There is no host, port or autoClose, so close() never
     * closes the given socket.
     */
    SSLSocket(final Socket socket, final SocketChannel channel) throws IOException {
        this.underlyingSocket = socket;
        this.channel = channel;
        init();
    }

    /**
     * Sets the defaults every constructor shares: client mode, session creation on, no client
     * authentication and PENDING state. It also makes fresh copies of the SSLContext default
     * protocols, cipher suites and compression methods, so edits on one socket leave the defaults
     * unchanged.
     */
    private void init() throws IOException {
    	if (Util.isDebug())
        	Util.log("Socket created: "+hashCode());
		if (Util.isDebugFrag()) {
			Util.logFrag("[socket:" + hashCode() + "] socket created;");
		}



        this.enableSessionCreation = true;
        this.wantClientAuth = false;
        this.needClientAuth = false;

        this.enabledProtocols = Collections.synchronizedList(new ArrayList<ProtocolVersion>(
                SSLContext.getDefaultProtocols()));
        this.enabledCipherSuites = Collections.synchronizedList(new ArrayList<CipherSuite>(
                SSLContext.getDefaultCipherSuites()));
        this.enabledCompressionMethods = Collections
                .synchronizedList(new ArrayList<CompressionMethod>(SSLContext
                        .getDefaultCompressionMethods()));
        this.handshakeListeners = new ArrayList<HandshakeCompletedListener>();

        this.connectionState = ConnectionState.PENDING;
        this.connectionEnd = ConnectionEnd.CLIENT;
    }

    /**
     * Reports the new state to the session context first, then sets it on both record streams;
     * recordIn and recordOut are dereferenced without a check, so they must already exist.
     */
    void setConnectionState(final ConnectionState connectionState) {
        if (sessionContext != null) {
            sessionContext.updateSocketInfo(this, connectionState);
        }
        this.connectionState = connectionState;
        this.recordIn.setState(connectionState);
        this.recordOut.setState(connectionState);
    }

    ConnectionState getConnectionState() {
        return connectionState;
    }

    void setKeyManagers(final KeyManager[] keyManagers) {
        this.keyManagers = keyManagers;
    }

    KeyManager[] getKeyManagers() {
        return keyManagers;
    }

    void setTrustManagers(final TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    void setRandom(final SecureRandom random) {
        this.random = random;
    }

    SecureRandom getRandom() {
        return random;
    }

    /**
     * Registers this socket with the context; setConnectionState later reports each state change
     * to it and finalize removes the entry.
     */
    void setSessionContext(final SSLSessionContext sessionContext) {
        this.sessionContext = sessionContext;
        if (this.sessionContext != null) {
            this.sessionContext.addSocketInfo(this);
        }
    }

    SSLSessionContext getSessionContext() {
        return sessionContext;
    }

    @Override
	public void setUseClientMode(final boolean mode) {
        connectionEnd = mode ? ConnectionEnd.CLIENT : ConnectionEnd.SERVER;
    }

    @Override
	public boolean getUseClientMode() {
        return connectionEnd.isClient();
    }

    ConnectionEnd getConnectionEnd() {
        return connectionEnd;
    }

    @Override
	public void setNeedClientAuth(final boolean need) {
        // wantClientAuth has meaning only if needClientAuth is false
        wantClientAuth = false;
        needClientAuth = need;
    }

    @Override
	public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    @Override
	public void setWantClientAuth(final boolean want) {
        // needClientAuth has meaning only if wantClientAuth is false
        needClientAuth = false;
        wantClientAuth = want;
    }

    @Override
	public boolean getWantClientAuth() {
        return wantClientAuth;
    }

	@Override
	public InputStream getInputStream() throws IOException {
		Util.log("getInputStream(): " + hashCode());
		
		// The first call to either stream getter builds both application streams, which in turn
		// creates both record streams.
		if (in == null) {
			this.setupIO();
		}
		return in;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		Util.log("getOutputStream(): " + hashCode());
		
		if (out == null) {
			this.setupIO();
		}
		return out;
	}

    /**
     * Builds both streams together; each constructor calls getRecordInput or getRecordOutput, so
     * this also opens the raw socket streams and can throw their IOException.
     */
    private synchronized void setupIO() throws IOException {
        if (Util.isDebug()) {
        	Util.log("SSLSocket setup IO.");
        }
        
        in = new ApplicationInputStream();
        out = new ApplicationOutputStream();
    }

    /**
     * Lazily builds the record input over the wrapped socket's stream or, without one, the
     * inherited socket's stream, and copies the current connection state into it.
     */
    RecordInputStream getRecordInput() throws IOException {
        if (recordIn == null) {
			InputStream inputStream = (underlyingSocket != null) ? underlyingSocket
					.getInputStream() : super.getInputStream();
			if (Util.isDebugData())
				inputStream = new SocketDebugInputStream(inputStream);

			recordIn = new RecordInputStream(inputStream, this);
			recordIn.setState(connectionState);
		}
        return recordIn;
    }

    RecordOutputStream getRecordOutput() throws IOException {
        if (recordOut == null) {
        	OutputStream outputStream = (underlyingSocket != null) ? underlyingSocket.getOutputStream()
					: super.getOutputStream();
			// Output is buffered with OUTPUT_BUFFERING_SIZE bytes and starts at TLS_1 until
			// setChosenProtocolVersion replaces the version.
			recordOut = new RecordOutputStream(
							new BufferedOutputStream(outputStream, OUTPUT_BUFFERING_SIZE),
							ProtocolVersion.TLS_1);


			recordOut.setState(connectionState);
			recordOut.setSocketHashCode(this.hashCode());
        }
        return recordOut;
    }

    @Override
	public void startHandshake() throws IOException {
        if (Util.isDebugTime())
        	Util.logTime("socket start handshake");
        
        try {
            // getInstance is given both record streams, so starting a handshake creates them if no
            // stream getter has been called yet.
            HandshakeExecutor he = HandshakeExecutor.getInstance(this,
                    getRecordInput(), getRecordOutput());
            he.doHandshake();
        } catch (AlertException e) {
            if (Util.isDebug()) {
            	Util.log("AlertException occured during handshake");
            	e.printStackTrace();
            }
            if (e.isLocal()) { // alert was NOT received from peer...
                // A locally raised alert is sent to the peer and flushed before being rethrown,
                // and a FATAL one also closes the socket; an alert received from the peer is only
                // rethrown.
                getRecordOutput().write(ContentType.ALERT,
                    e.getAlert().getEncoded());
                getRecordOutput().flush();
                if (e.getAlert().getLevel() == Alert.Level.FATAL) {
                    close();
                }
            }
            throw e;
        } catch (IOException e) {
            if (Util.isDebug()) {
            	Util.log("IOException occured during handshake");
            	e.printStackTrace();
            }
            throw e;
        }
        
        
        if (Util.isDebugTime())
        	Util.logTime("socket handshake done");
    }
    
	/**
	 * Runs a renegotiation through HandshakeExecutor.renewHandshake with the given record m.
	 * Unlike startHandshake, a FATAL alert closes the socket whether it was raised locally or
	 * received from the peer; only local alerts are written back.
	 */
	public void renewHandshake(TLSText m) throws IOException {

		if (Util.isDebugTime())
			Util.logTime("socket renew handshake");

		try {
			HandshakeExecutor he = HandshakeExecutor.getInstance(this,
					getRecordInput(), getRecordOutput());
			he.renewHandshake(m);
		} catch (AlertException e) {
			if (Util.isDebug()) {
				Util.log("AlertException occured during handshake");
				e.printStackTrace();
			}
			if (e.isLocal()) { // alert was NOT received from peer...
				getRecordOutput().write(ContentType.ALERT,
						e.getAlert().getEncoded());
				getRecordOutput().flush();
			}
			if (e.getAlert().getLevel() == Alert.Level.FATAL) {

				close();
			}

			throw e;
		} catch (IOException e) {
			if (Util.isDebug()) {
				Util.log("IOException occured during handshake");
				e.printStackTrace();
			}
			throw e;
		}

		if (Util.isDebugTime())
			Util.logTime("socket renew handshake done");
	}
    
    /**
     * Builds one event with the current session; every Throwable from a listener is swallowed, so
     * one failing listener does not stop the rest from being called.
     */
    void notifyHandshakeListeners() {
        HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
        for (HandshakeCompletedListener element : handshakeListeners) {
            try {
                element.handshakeCompleted(event);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Synchronized so that two threads reading or writing at once do not both run startHandshake;
     * a thread that waited sees the updated state. If a handshake throws and the state is still
     * PENDING, the next call tries again.
     */
    synchronized void ensureHandshakeDone() throws IOException {
        if (connectionState.isPending()) {
        	startHandshake();
        }
    }

    void setSession(final SSLSession session) {
        this.session = session;
    }

    @Override
	public SSLSession getSession() {        	
        // Forces a handshake first; if it throws, the error is swallowed and the session is
        // replaced by SSLSession.NULL, so callers get that value instead of an exception.
        try {
        	ensureHandshakeDone();
        } catch (IOException e) {
            if (Util.isDebug()) {
            	Util.log("exception occured during handshake in getSession(): ");
            	e.printStackTrace();
            }
            this.session = SSLSession.NULL;
        }
        return this.session;
    }

    void initSecurityParameters(final SSLSession session, final Random clientRandom,
            final Random serverRandom) throws IOException {
	    // Chooses the parameter class from the negotiated suite: SecurityParameters for
	    // TLS_BDH_BDS_WITH_GOST28147_CFB_BHF and SecurityParametersDHT for
	    // TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT. In the second case during a renegotiation, the
	    // current object is first saved in securityParametersOld so that close() can still destroy
	    // it.
	    if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {			
	    	securityParameters = new SecurityParameters();		
		} else if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
			if (this.renewHandshake) { 
				securityParametersOld = securityParameters; 
			}			
			securityParameters = new SecurityParametersDHT();
		}
        securityParameters.init(connectionEnd, session, clientRandom, serverRandom);
		
    }

    /**
     * Separate calls for output and input let each record stream switch to the new parameters at
     * its own moment in the handshake.
     */
    void initOutputSecurityParameters() {
    	recordOut.setSecurityParameters(securityParameters);
    }

    void initInputSecurityParameters() {
    	recordIn.setSecurityParameters(securityParameters);
    }
    
    HandshakeExecutor getHandshakeExecutor() {
        return handshakeExecutor;
    }

    void setHandshakeExecutor(HandshakeExecutor handshakeExecutor) {
        this.handshakeExecutor = handshakeExecutor;
    }

    synchronized SecurityParametersIntf getSecurityParameters() {
        return securityParameters;
    }

    @Override
	public String[] getSupportedProtocols() {
        return Util.list2StringArray(SSLContext.getSupportedProtocols());
    }

    List<ProtocolVersion> getEnabledProtocolsList() {
        return enabledProtocols;
    }

    @Override
	public String[] getEnabledProtocols() {
        return Util.list2StringArray(enabledProtocols);
    }

    @Override
	public void setEnabledProtocols(final String[] protocols) {
        if (protocols == null) {
            throw new IllegalArgumentException("Protocols parameter cannot be null.");
        }
        List<ProtocolVersion> newList = new ArrayList<ProtocolVersion>();
        for (String element : protocols) {
            SSLContext.checkProtocolSupported(element);
            newList.add(ProtocolVersion.getInstance(element));
        }
        synchronized (enabledProtocols) {
            enabledProtocols.clear();
            enabledProtocols.addAll(newList);
        }
    }

    /**
     * Linear scan under the list's lock, comparing with equals.
     */
    boolean isProtocolEnabled(final ProtocolVersion protocolVersion) {
        synchronized (enabledProtocols) {
            for (final ProtocolVersion pv : enabledProtocols) {
                if (protocolVersion.equals(pv)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the highest enabled version by compareTo, whatever the list order: for enabled
     * versions A, C, B with A < B < C, max starts at A, becomes C at the second item and stays C.
     * An empty list throws SSLHandshakeException.
     */
    ProtocolVersion chooseProtocolVersion() throws SSLHandshakeException {
        synchronized (enabledProtocols) {
            if (enabledProtocols.isEmpty()) {
                throw new SSLHandshakeException("No ProtocolVersion available.");
            }
            Iterator<ProtocolVersion> iterator = enabledProtocols.iterator();
            ProtocolVersion max = iterator.next();
            while (iterator.hasNext()) {
                ProtocolVersion next = iterator.next();
                if (max.compareTo(next) < 0) {
                    max = next;
                }
            }
            return max;
        }
    }

    @Override
	public String[] getSupportedCipherSuites() {
        return Util.list2StringArray(SSLContext.getSupportedCipherSuites());
    }

    List<CipherSuite> getEnabledCipherSuitesList() {
        return enabledCipherSuites;
    }

    @Override
	public String[] getEnabledCipherSuites() {
        return Util.list2StringArray(enabledCipherSuites);
    }

    @Override
	public void setEnabledCipherSuites(final String[] suites) {
        if (suites == null) {
            throw new IllegalArgumentException("Cipher suites parameter cannot be null.");
        }
        List<CipherSuite> newList = new ArrayList<CipherSuite>();
        for (String element : suites) {
            SSLContext.checkCipherSuiteSupported(element);
            newList.add(CipherSuite.getInstance(element));
        }
        synchronized (enabledCipherSuites) {
            enabledCipherSuites.clear();
            enabledCipherSuites.addAll(newList);
        }
    }

    boolean isCipherSuiteEnabled(final CipherSuite cipherSuite) {
        synchronized (enabledCipherSuites) {
            for (final CipherSuite cs : enabledCipherSuites) {
                if (cipherSuite.equals(cs)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Not part of the javax.net.ssl.SSLSocket API; these extra public accessors treat compression
     * methods the same way as protocols and cipher suites.
     */
    public String[] getSupportedCompressionMethods() {

        return Util.list2StringArray(SSLContext.getSupportedCompressionMethods());
    }

    List<CompressionMethod> getEnabledCompressionMethodsList() {
        return enabledCompressionMethods;
    }

    public String[] getEnabledCompressionMethods() {
        return Util.list2StringArray(enabledCompressionMethods);
    }

    public void setEnabledCompressionMethods(final String[] methods) {
        // Same build-then-swap under the list lock as the protocol and cipher suite setters.
        if (methods == null) {
            throw new IllegalArgumentException(
                    "Compression method parameter cannot be null.");
        }
        List<CompressionMethod> newList = new ArrayList<CompressionMethod>();
        for (String element : methods) {
            SSLContext.checkCompressionMethodSupported(element);
            newList.add(CompressionMethod.getInstance(element));
        }
        synchronized (enabledCompressionMethods) {
            enabledCompressionMethods.clear();
            enabledCompressionMethods.addAll(newList);
        }
    }

    boolean isCompressionMethodEnabled(final CompressionMethod compressionMethod) {
        synchronized (enabledCompressionMethods) {
            for (final CompressionMethod cm : enabledCompressionMethods) {
                if (compressionMethod.equals(cm)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
	public void setEnableSessionCreation(final boolean flag) {
        this.enableSessionCreation = flag;
    }

    @Override
	public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    @Override
	public void addHandshakeCompletedListener(
            final HandshakeCompletedListener listener) {
        // Listeners are called in insertion order; a listener added twice is called twice, and
        // remove takes out only the first match.
        handshakeListeners.add(listener);
    }

    @Override
	public void removeHandshakeCompletedListener(
            final HandshakeCompletedListener listener) {
        handshakeListeners.remove(listener);
    }

    ProtocolVersion getChosenProtocolVersion() {
        return chosenProtocolVersion;
    }

    /**
     * Besides storing the version, sets it as the expected version on recordIn and as the version
     * recordOut writes; both record streams must already exist.
     */
    void setChosenProtocolVersion(final ProtocolVersion chosenProtocolVersion) {
        this.chosenProtocolVersion = chosenProtocolVersion;
        this.recordIn.setExpectedProtocolVersion(chosenProtocolVersion);
        this.recordOut.setProtocolVersion(chosenProtocolVersion);
    }

	public final boolean isSecureRenegotiation() {
		return secureRenegotiation;
	}

	
	public final void setSecureRenegotiation(boolean secureRenegotiation) {
		this.secureRenegotiation = secureRenegotiation;
	}

	public final byte[] getOwnVerify() {
		return ownVerify;
	}

	
	public final void setOwnVerify(byte[] ownVerify) {
		this.ownVerify = ownVerify;
	}

	public final byte[] getPeerVerify() {
		return peerVerify;
	}

	
	public final void setPeerVerify(byte[] peerVerify) {
		this.peerVerify = peerVerify;
	}
	
	String getRawHostname() {
		return rawHostname;
	}

	
	public final boolean isRenewHandshake() {
		return renewHandshake;
	}

	
	public final void setRenewHandshake(boolean renewHandshake) {
		this.renewHandshake = renewHandshake;
	}


    /**
     * From here on, socket operations go to the wrapped socket when one exists and otherwise to
     * the inherited socket, so they act on the connection that actually carries the records.
     */
    @Override
	public void bind(final SocketAddress saddr) throws IOException {
        if (Util.isDebugTime()) Util.logTime("socket bind start");
        if (underlyingSocket != null) {
            underlyingSocket.bind(saddr);
        } else {
            super.bind(saddr);
        }
        if (Util.isDebugTime()) Util.logTime("socket bind end");
    }

    @Override
	public void connect(final SocketAddress saddr) throws IOException {
        if (Util.isDebugTime()) Util.logTime("socket connect start");
        if (underlyingSocket != null) {
            underlyingSocket.connect(saddr);
        } else {
            super.connect(saddr);
        }
        if (Util.isDebugTime()) Util.logTime("socket connect end");
    }

    @Override
	public void connect(final SocketAddress saddr, final int timeout) throws IOException {
        if (Util.isDebugTime()) Util.logTime("socket connect start");
        if (underlyingSocket != null) {
            underlyingSocket.connect(saddr, timeout);
        } else {
            super.connect(saddr, timeout);
        }
        if (Util.isDebugTime()) Util.logTime("socket connect end");
    }

    /**
     * Null unless the package constructor taking a SocketChannel was used.
     */
    @Override
	public SocketChannel getChannel() {
        return channel;
    }

    @Override
	public InetAddress getInetAddress() {
        if (underlyingSocket != null) {
            return underlyingSocket.getInetAddress();
        } else {
            return super.getInetAddress();
        }
    }

    @Override
	public boolean getKeepAlive() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getKeepAlive();
        } else {
            return super.getKeepAlive();
        }
    }

    @Override
	public InetAddress getLocalAddress() {
        if (underlyingSocket != null) {
            return underlyingSocket.getLocalAddress();
        } else {
            return super.getLocalAddress();
        }
    }

    @Override
	public int getLocalPort() {
        if (underlyingSocket != null) {
            return underlyingSocket.getLocalPort();
        } else {
            return super.getLocalPort();
        }
    }

    @Override
	public SocketAddress getLocalSocketAddress() {
        if (underlyingSocket != null) {
            return underlyingSocket.getLocalSocketAddress();
        } else {
            return super.getLocalSocketAddress();
        }
    }

    @Override
	public boolean getOOBInline() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getOOBInline();
        } else {
            return super.getOOBInline();
        }
    }

    @Override
	public int getPort() {
        if (underlyingSocket != null) {
            return underlyingSocket.getPort();
        } else {
            return super.getPort();
        }
    }

    @Override
	public synchronized int getReceiveBufferSize() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getReceiveBufferSize();
        } else {
            return super.getReceiveBufferSize();
        }
    }

    @Override
	public SocketAddress getRemoteSocketAddress() {
        if (underlyingSocket != null) {
            return underlyingSocket.getRemoteSocketAddress();
        } else {
            return super.getRemoteSocketAddress();
        }
    }

    @Override
	public boolean getReuseAddress() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getReuseAddress();
        } else {
            return super.getReuseAddress();
        }
    }

    @Override
	public int getSendBufferSize() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getSendBufferSize();
        } else {
            return super.getSendBufferSize();
        }
    }

    @Override
	public int getSoLinger() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getSoLinger();
        } else {
            return super.getSoLinger();
        }
    }

    @Override
	public synchronized int getSoTimeout() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getSoTimeout();
        } else {
            return super.getSoTimeout();
        }
    }

    @Override
	public boolean getTcpNoDelay() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getTcpNoDelay();
        } else {
            return super.getTcpNoDelay();
        }
    }

    @Override
	public int getTrafficClass() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getTrafficClass();
        } else {
            return super.getTrafficClass();
        }
    }

    @Override
	public boolean isBound() {
        if (underlyingSocket != null) {
            return underlyingSocket.isBound();
        } else {
            return super.isBound();
        }
    }

    @Override
	public boolean isClosed() {
        if (underlyingSocket != null) {
            // close() without autoClose closes this object's own base socket only.
            return underlyingSocket.isClosed() || super.isClosed();
        } else {
            return super.isClosed();
        }
    }

    @Override
	public boolean isConnected() {
        if (underlyingSocket != null) {
            return underlyingSocket.isConnected();
        } else {
            return super.isConnected();
        }
    }

    @Override
	public boolean isInputShutdown() {
        if (underlyingSocket != null) {
            return underlyingSocket.isInputShutdown();
        } else {
            return super.isInputShutdown();
        }
    }

    @Override
	public boolean isOutputShutdown() {
        if (underlyingSocket != null) {
            return underlyingSocket.isOutputShutdown();
        } else {
            return super.isOutputShutdown();
        }
    }

    @Override
	public void sendUrgentData(final int value) throws IOException {
        /* TODO: should we ignore this (let's say that
         * SSL data encryption its urgent) or should
         * we do something good with this?
         */
        throw new SocketException("This method is not supported by SSLSockets.");
    }

    @Override
	public void setKeepAlive(final boolean flag) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setKeepAlive(flag);
        } else {
            super.setKeepAlive(flag);
        }
    }

    @Override
	public void setOOBInline(final boolean flag) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setOOBInline(flag);
        } else {
            super.setOOBInline(flag);
        }
    }

    @Override
	public synchronized void setReceiveBufferSize(final int size) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setReceiveBufferSize(size);
        } else {
            super.setReceiveBufferSize(size);
        }
    }

    @Override
	public void setReuseAddress(final boolean flag) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setReuseAddress(flag);
        } else {
            super.setReuseAddress(flag);
        }
    }

    @Override
	public synchronized void setSendBufferSize(final int size) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setSendBufferSize(size);
        } else {
            super.setSendBufferSize(size);
        }
    }

    @Override
	public void setSoLinger(final boolean on, final int timeout) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setSoLinger(on, timeout);
        } else {
            super.setSoLinger(on, timeout);
        }
    }

    @Override
	public synchronized void setSoTimeout(final int timeout) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setSoTimeout(timeout);
        } else {
            super.setSoTimeout(timeout);
        }
    }

    @Override
	public void setTcpNoDelay(final boolean on) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setTcpNoDelay(on);
        } else {
            super.setTcpNoDelay(on);
        }
    }

    @Override
	public void setTrafficClass(final int value) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setTrafficClass(value);
        } else {
            super.setTrafficClass(value);
        }
    }

    /**
     * Both half-close operations throw UnsupportedOperationException, so ending the connection
     * goes through close().
     */
    @Override
	public void shutdownInput() throws IOException {
        throw new UnsupportedOperationException(
                "The method shutdownInput() is not supported in SSLSocket.");
    }

    @Override
	public void shutdownOutput() throws IOException {
        throw new UnsupportedOperationException(
                "The method shutdownOutput() is not supported in SSLSocket.");
    }

    /**
     * Unregisters from the session context and closes; any Exception is logged under debug and
     * dropped, and super.finalize() still runs.
     */
    @Override
	protected void finalize() throws Throwable {
        try {
            if (sessionContext != null) {
                sessionContext.removeSocketInfo(this);
            }
            close();
        } catch (Exception e) {
            if (Util.isDebug()) {
            	Util.log("ignore excpt: " + e.getMessage());
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Does nothing if the socket is already closed or was never connected. Otherwise it clears the
     * listeners and tries to send close_notify. In the finally block it destroys both parameter
     * sets, drops the connection state and closes either the wrapped socket (with autoClose) or
     * the inherited one. The session ID is turned into space-separated hex only for the log lines.
     */
    @Override
	public synchronized void close() throws IOException {
        if (isClosed() || (!isConnected())) {
            return;
        }

        this.handshakeListeners.clear();
        String sessionId = null;
        if ((session != null) && (session.getId() != null)) {
            sessionId = Util.toHexString(session.getId(), ' ');
        }
        if (Util.isDebug()) {
        	Util.log("SSLSocket start close (session ID = " + sessionId + ").");
        }
        
        try {
            try {
                // A failure to send the alert is ignored, so a peer that is already gone never
                // blocks the local cleanup in the finally block.
                sendCloseAlert();
                if (Util.isDebug()) {
                	Util.log("SSLSocket close alert sent (session ID = " + sessionId + ").");
                }
            } catch (IOException e) {

                if (Util.isDebugTrash()) {
                	Util.log("ignore excpt: ");
                	e.printStackTrace();
                }
            }
        }
        finally {
        	cleanUpSecurityParameters();
			cleanUpSecurityParametersOld();
			cleanUp();
			// Without autoClose the wrapped socket stays open; super.close() closes this object's
			// own base socket, which makes isClosed() report true from then on.
			if (underlyingSocket != null && autoClose) {
				underlyingSocket.close();
			} else {
				super.close();
			}
        }

        if (Util.isDebug()) {
        	Util.log("Socket closed: " + hashCode() + " (session ID = " + sessionId + ")");
        }
        
		if (Util.isDebugFrag()) {
			Util.logFrag("[socket:" + hashCode() + "][id:" + sessionId
					+ "] socket closed;");
		}
    }

    /**
     * While a renegotiation is flagged nothing is cleared, so the streams, settings and session
     * survive. Otherwise every per-connection reference is dropped and
     * session.notifyClientFinished is called with this socket.
     */
    void cleanUp() {
    	if (!this.renewHandshake) {
	        recordIn = null;
			recordOut = null;
			in = null;out = null;        	
	        keyManagers = null;	
	        trustManagers = null;                
	        enabledCipherSuites = null;
	        enabledProtocols = null;
	        enabledCompressionMethods = null;
	        handshakeListeners = null;
	        if (session != null) {
	            session.notifyClientFinished(this);
	        }
    	}
    }

	/**
	 * Any exception from destroy is dropped, so close() always reaches the remaining cleanup
	 * steps.
	 */
	private void cleanUpSecurityParameters() {
		try {

			if (securityParameters != null)
				securityParameters.destroy();
		} catch (Exception e) {
		}

	}

	void cleanUpSecurityParametersOld() {
		try {
			if (securityParametersOld != null)
				securityParametersOld.destroy();
		} catch (Exception e) {
		}
	}	   
    
	/**
	 * Writes close_notify straight to the raw socket stream, bypassing recordOut and its buffer; a
	 * null stream means there is nothing to write to.
	 */
	private void sendCloseAlert() throws IOException {
		OutputStream out = null;
		if (underlyingSocket != null) {
			out = underlyingSocket.getOutputStream();
		} else {
			out = super.getOutputStream();
		}
		if (out == null) {
			return;
		}
		Alert alert = Alert.warn("close_notify");
		writeAlert(alert, out);
	}

	/**
	 * Wraps the encoded alert in a TLSText with the negotiated version, or TLS_1 if none has been
	 * chosen yet. Once the state is CURRENT, the text first goes through processWriteAlert of the
	 * active security parameters; in PENDING state it is written as built.
	 */
	void writeAlert(Alert alert, OutputStream out) throws IOException {
		TLSText alertText = new TLSText(ContentType.ALERT,
				chosenProtocolVersion != null ? chosenProtocolVersion
						: ProtocolVersion.TLS_1, alert.getEncoded());


		if (this.getConnectionState().isCurrent()) {
			this.getSecurityParameters().processWriteAlert(alertText);
		}
		alertText.write(out);
	}

    /**
     * Reads only APPLICATION_DATA from recordIn after forcing the handshake, and turns an
     * EOFException into -1 so callers see a normal end of stream. The record stream given to the
     * superclass serves the FilterInputStream methods not overridden here, such as available and
     * skip.
     */
    class ApplicationInputStream extends FilterInputStream {
        protected ApplicationInputStream() throws IOException {
            super(SSLSocket.this.getRecordInput());
        }
        @Override
		public int read() throws IOException {
            ensureHandshakeDone();
            try{
            	return recordIn.read(ContentType.APPLICATION_DATA);
            	}catch (EOFException e) {
                    if (Util.isDebug()) {
                    	Util.log("EOF caught during application data reading");
                    	e.printStackTrace();

                    }
					return -1;
            	}
        }
        @Override
		public int read(final byte[] buffer) throws IOException {
            ensureHandshakeDone();
            try{
            return recordIn.read(ContentType.APPLICATION_DATA, buffer);
            }catch (EOFException e) {
                if (Util.isDebug()) {
                	Util.log("EOF caught during application data reading");
                	e.printStackTrace();
                }
				return -1;
            }
        }
        @Override
		public int read(final byte[] buffer, final int offset, final int length) throws IOException {
            ensureHandshakeDone();
			try {
				return recordIn.read(ContentType.APPLICATION_DATA, buffer,
						offset, length);
			} catch (EOFException e) {
                if (Util.isDebug()) {
                	Util.log("EOF caught during application data reading");
                	e.printStackTrace();
                }
				return -1;
            }
        }
    }

    /**
     * Each write forces the handshake, writes APPLICATION_DATA through recordOut and flushes at
     * once, so every call reaches the socket without waiting for the 32768-byte buffer to fill.
     */
    class ApplicationOutputStream extends FilterOutputStream {
        protected ApplicationOutputStream() throws IOException {
            super(SSLSocket.this.getRecordOutput());
        }
        @Override
		public void write(final int value) throws IOException {
            ensureHandshakeDone();
            recordOut.write(ContentType.APPLICATION_DATA, value);
            recordOut.flush();
        }
        @Override
		public void write(final byte[] buffer) throws IOException {
            ensureHandshakeDone();
            recordOut.write(ContentType.APPLICATION_DATA, buffer);
            recordOut.flush();
        }
        @Override
		public void write(final byte[] buffer, final int offset, final int length)
                throws IOException {
            ensureHandshakeDone();
            recordOut.write(ContentType.APPLICATION_DATA, buffer, offset, length);
            recordOut.flush();
        }
    }

    /**
     * Installed when data debugging is on; logs each raw read when debugging is on, with the byte
     * count asked for and the count returned; -1 means end of stream.
     */
    class SocketDebugInputStream extends FilterInputStream {
        protected SocketDebugInputStream(final InputStream in) {
            super(in);
        }
        @Override
		public int read() throws IOException {
            if (Util.isDebug()) {
            	Util.log("SocketDebugInputStream: attempt to read 1 byte");
            }
            int by = super.read();
            if (Util.isDebug()) {
            	Util.log("SocketDebugInputStream: 1 byte read");
            }
            return by;
        }
        /**
         * Only the single-byte read and the range read are overridden;
         * FilterInputStream.read(byte[]) calls the range read, so it is logged too.
         */
        @Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
            if (Util.isDebug()) {
            	Util.log("SocketDebugInputStream: attempt to read " + len +" bytes");
            }
            int result = super.read(b, off, len);
            if (Util.isDebug()) {
            	Util.log("SocketDebugInputStream: " + result +" bytes read");
            }
            return result;
        }
    }

    /**
     * Has exactly two instances, compared by identity; the private constructor and the throwing
     * clone prevent any others, so == is the right test.
     */
    static class ConnectionEnd {
        public static final ConnectionEnd CLIENT = new ConnectionEnd();
        public static final ConnectionEnd SERVER = new ConnectionEnd();
        private ConnectionEnd() {
        }
        @Override
		protected Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }
        public boolean isClient() {
            return this == CLIENT;
        }
        public boolean isServer() {
            return this == SERVER;
        }
    }

    /**
     * PENDING and CURRENT are the only instances and are compared by identity; setConnectionState
     * moves a socket between them.
     */
    static final class ConnectionState {
        public static final ConnectionState PENDING = new ConnectionState();
        public static final ConnectionState CURRENT = new ConnectionState();
        private ConnectionState() {
        }
        @Override
		protected Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }
        public boolean isCurrent() {
            return this == CURRENT;
        }
        public boolean isPending() {
            return this == PENDING;
        }
    }
}
