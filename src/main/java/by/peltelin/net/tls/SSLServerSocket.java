/*
 * A server socket whose accept returns this package's SSLSocket instead of a plain socket. It
 * keeps the settings a server socket exposes: enabled protocols and cipher suites, client-auth
 * mode, client mode, session creation, managers and the session context. Each accept copies the
 * current settings into a new SSLSocket before binding it to the incoming connection, so later
 * changes affect only sockets accepted afterwards. Every constructor runs init, which enables the
 * SSLContext defaults, turns session creation on and turns client authentication off.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

class SSLServerSocket extends javax.net.ssl.SSLServerSocket
{
    private List<ProtocolVersion> enabledProtocols;

    private List<CipherSuite> enabledCipherSuites;
    
    private boolean enableSessionCreation;
    
    private boolean wantClientAuth;
    
    private boolean needClientAuth;
    
    private boolean useClientMode;
    
    private KeyManager[] keyManagers;
    
    private TrustManager[] trustManagers;
    
    /**
     * Set by setSessionContext, which also registers this socket with it; finalize undoes that
     * registration.
     */
    private SSLSessionContext sessions;
    
    /**
     * Creates an unbound server socket, which must be bound before accept.
     */
    SSLServerSocket()
        throws IOException
    {
        init();
    }
    
    SSLServerSocket(int port)
        throws IOException
    {
        super(port);
        init();
    }
    
    SSLServerSocket(int port, int backlog)
        throws IOException
    {
        super(port, backlog);
        init();
    }
    
    SSLServerSocket(int port, int backlog, InetAddress address)
        throws IOException
    {
        super(port, backlog, address);
        init();
    }
    
    private void init()
    {
        enableSessionCreation = true;
        wantClientAuth = false;
        needClientAuth = false;
        // Copies of the defaults, so replacing or editing them here cannot change the shared lists
        // in SSLContext.
        enabledProtocols = new ArrayList<ProtocolVersion>(SSLContext.getDefaultProtocols());
        enabledCipherSuites = new ArrayList<CipherSuite>(SSLContext.getDefaultCipherSuites());
    }
    
    /**
     * Returns the remote address as text for the accept log, dropping the leading slash the
     * address string carries when it has no host name.
     */
    private static String getRemoteAddr4Log(Socket socket)
    {
    	String result = socket.getRemoteSocketAddress().toString();
    	if (result.startsWith("/")) {
    		result = result.substring(1);
    	}
    	return result;
    }
    
    @Override
    public Socket accept()
        throws IOException
    {
        // The socket is configured before implAccept, so its settings are in place as soon as it
        // is connected.
        SSLSocket socket = new SSLSocket();
        
        String pref = "[" + socket.hashCode() + "] ";
        if (Util.isDebugAccept()) {
            Util.logAccept(pref + "created");
        }
        
        // Each socket receives string arrays built from the current enabled lists.
        socket.setEnabledCipherSuites(getEnabledCipherSuites());
        socket.setEnabledProtocols(getEnabledProtocols());
        
        socket.setUseClientMode(useClientMode);
        
        // Only a true flag is passed on, so when client auth is off here, the accepted socket
        // keeps its own defaults.
        if (wantClientAuth) {
            socket.setWantClientAuth(wantClientAuth);
        }
        if (needClientAuth) {
            socket.setNeedClientAuth(needClientAuth);
        }
        
        // Passed as stored, so they stay null if they were never set.
        socket.setKeyManagers(keyManagers);
        socket.setTrustManagers(trustManagers);
        socket.setSessionContext(sessions);
        socket.setEnableSessionCreation(enableSessionCreation);
        
        if (Util.isDebugAccept()) {
            Util.logAccept(pref + "configured");
        }
        // Blocks until a client connects, then attaches that connection to the prepared socket.
        implAccept(socket);
        if (Util.isDebugAccept()) {
            Util.logAccept(pref + "accepted. Address: " + getRemoteAddr4Log(socket));
        }
        
        return socket;
    }
    
    @Override
    public String[] getSupportedCipherSuites()
    {
        return Util.list2StringArray(SSLContext.getSupportedCipherSuites());
    }
    
    private List<CipherSuite> getEnabledCipherSuitesList()
    {
        // Wraps the current list in a new synchronized view on each call; the view is only used to
        // build the returned string array.
        return Collections.synchronizedList(enabledCipherSuites);
    }
    
    @Override
    public String[] getEnabledCipherSuites()
    {
        return Util.list2StringArray(getEnabledCipherSuitesList());
    }
    
    @Override
    public void setEnabledCipherSuites(String[] suites)
    {
        if (suites == null) {
            throw new IllegalArgumentException("Cipher suites parameter cannot be null.");
        }
        // Every name is checked before the field is replaced, so an unsupported name throws and
        // leaves the previous list in place; an empty array enables no suites.
        List<CipherSuite> newList = new ArrayList<CipherSuite>();
        
        for (String suite : suites) {
            SSLContext.checkCipherSuiteSupported(suite);
            newList.add(CipherSuite.getInstance(suite));
        }
        enabledCipherSuites = newList;
    }
    
    @Override
    public String[] getSupportedProtocols()
    {
        return Util.list2StringArray(SSLContext.getSupportedProtocols());
    }
    
    private List<ProtocolVersion> getEnabledProtocolsList()
    {
        return Collections.unmodifiableList(enabledProtocols);
    }
    
    @Override
    public String[] getEnabledProtocols()
    {
        return Util.list2StringArray(getEnabledProtocolsList());
    }
    
    @Override
    public void setEnabledProtocols(String[] protocols)
    {
        if (protocols == null) {
            throw new IllegalArgumentException("Protocols parameter cannot be null.");
        }
        // Uses the same all-or-nothing replacement as for cipher suites.
        List<ProtocolVersion> newList = new ArrayList<ProtocolVersion>();
        
        for (String protocol : protocols) {
            SSLContext.checkProtocolSupported(protocol);
            newList.add(ProtocolVersion.getInstance(protocol));
        }
        enabledProtocols = newList;
    }
    
    @Override
    public void setEnableSessionCreation(boolean enableSessionCreation)
    {
        this.enableSessionCreation = enableSessionCreation;
    }
    
    @Override
    public boolean getEnableSessionCreation()
    {
        return enableSessionCreation;
    }
    
    @Override
    public void setUseClientMode(boolean useClientMode)
    {
        this.useClientMode = useClientMode;
    }
    
    @Override
    public boolean getUseClientMode()
    {
        return useClientMode;
    }
    
    @Override
    public void setNeedClientAuth(boolean need)
    {
        // Need and want exclude each other: each setter clears the other flag, so
        // setWantClientAuth(true) followed by setNeedClientAuth(false) leaves both false.
        wantClientAuth = false;
        needClientAuth = need;
    }
    
    @Override
    public boolean getNeedClientAuth()
    {
        return needClientAuth;
    }
    
    @Override
    public void setWantClientAuth(boolean want)
    {
        needClientAuth = false;
        wantClientAuth = want;
    }
    
    @Override
    public boolean getWantClientAuth()
    {
        return wantClientAuth;
    }
    
    void setKeyManagers(KeyManager[] keyManagers)
    {
        this.keyManagers = keyManagers;
    }
    
    void setTrustManagers(TrustManager[] trustManagers)
    {
        this.trustManagers = trustManagers;
    }
    
    void setSessionContext(SSLSessionContext sessions)
    {
        this.sessions = sessions;
        if (this.sessions != null) {
            // Registers this server socket with the session context; a null context skips
            // registration.
            this.sessions.addSocketInfo(this);
        }
    }

    /**
     * Unregisters from the session context when the socket is finalized; any exception is
     * swallowed, and super.finalize runs regardless.
     */
    @Override
  protected void finalize() throws Throwable
  {
        try {
            if (sessions != null) {
                sessions.removeSocketInfo(this);
            }
        }
        catch(Exception e) {
            if (Util.isDebug()) {
                Util.log("ignore excpt: " + e.getMessage());
            }
        }
        finally {
            super.finalize();
        }
    }
}
