/*
 * Provides the JSSE context service: it fixes which protocol versions, cipher suites and
 * compression methods the package supports and enables by default, and it builds socket factories
 * from the managers given to init. Each instance creates separate client and server session
 * contexts, registers them as MBeans when possible, and passes them to the socket and server
 * socket factories respectively. When init receives no managers, or an empty array, placeholders
 * are used. For keys, that is a key manager that returns null for every lookup. For trust, it is
 * the platform trust managers or, failing those, one that rejects every chain. The static check
 * helpers let sockets validate names given to them as strings.
 */
package by.peltelin.net.tls;

import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLContext extends SSLContextSpi
{
    /**
     * Filled once in the static block and exposed only through unmodifiable views, so these lists
     * do not change after class loading.
     */
    private static final List<ProtocolVersion> supportedProtocols;
    private static final List<CipherSuite> supportedCipherSuites;
    private static final List<CompressionMethod> supportedCompressionMethods;

    private static final List<ProtocolVersion> defaultProtocols;
    private static final List<CipherSuite> defaultCipherSuites;
    private static final List<CompressionMethod> defaultCompressionMethods;

    static {
    	// TLS 1.0, 1.1 and 1.2 are supported, and all three are enabled by default.
    	supportedProtocols = new ArrayList<ProtocolVersion>();
    	supportedProtocols.add(ProtocolVersion.TLS_1);
    	supportedProtocols.add(ProtocolVersion.TLS_1_1);
    	supportedProtocols.add(ProtocolVersion.TLS_1_2);

    	defaultProtocols = new ArrayList<ProtocolVersion>();
    	defaultProtocols.addAll(supportedProtocols);

    	supportedCipherSuites = new ArrayList<CipherSuite>();
    	
    	supportedCipherSuites.add(CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF);
    	supportedCipherSuites.add(CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT);
    	// TLS_NULL_WITH_NULL_NULL is supported, so its name passes the checks, but it is left out
    	// of the defaults below; a socket gets it only if it is enabled explicitly.
    	supportedCipherSuites.add(CipherSuite.TLS_NULL_WITH_NULL_NULL);

    	defaultCipherSuites = new ArrayList<CipherSuite>();
    	defaultCipherSuites.add(CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF);
    	defaultCipherSuites.add(CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT);
    	
    	supportedCompressionMethods = new ArrayList<CompressionMethod>();
    	// NULL is the only compression method, both supported and default.
    	supportedCompressionMethods.add(CompressionMethod.NULL);

    	defaultCompressionMethods = new ArrayList<CompressionMethod>();
    	defaultCompressionMethods.addAll(supportedCompressionMethods);
    }
    
    static List<ProtocolVersion> getSupportedProtocols()
    {
        // An unmodifiable view of the shared list; SSLServerSocket copies it into its own
        // ArrayList before changing anything.
        return Collections.unmodifiableList(supportedProtocols);
    }
    
    static List<ProtocolVersion> getDefaultProtocols()
    {
        return Collections.unmodifiableList(defaultProtocols);
    }
    
    static void checkProtocolSupported(String protocol)
    {
        if (protocol == null) {
            throw new IllegalArgumentException("Protocol name cannot be null.");
        }
        for (ProtocolVersion element : supportedProtocols) {
            // Matches each version's toString without regard to case; the first match returns, and
            // no match throws.
            if (protocol.equalsIgnoreCase(element.toString())) {
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + protocol + ".");
    }

    static List<CipherSuite> getSupportedCipherSuites()
    {
        return Collections.unmodifiableList(supportedCipherSuites);
    }
    
    static List<CipherSuite> getDefaultCipherSuites()
    {
        return Collections.unmodifiableList(defaultCipherSuites);
    }
    
    /**
     * Unlike the check methods, compares CipherSuite objects with equals and returns the result
     * instead of throwing.
     */
    static boolean isCipherSuiteSupported(CipherSuite cipherSuite)
    {
        if (cipherSuite == null) {
            throw new IllegalArgumentException("Cipher suite name cannot be null.");
        }
        for (CipherSuite element : SSLContext.getSupportedCipherSuites()) {
            if (cipherSuite.equals(element)) {
                return true;
            }
        }
        return false;
    }
    
    static void checkCipherSuiteSupported(String cipherSuite)
    {
        if (cipherSuite == null) {
            throw new IllegalArgumentException("Cipher suite name cannot be null.");
        }
        for (CipherSuite element : SSLContext.getSupportedCipherSuites()) {
            // Uses the same case-insensitive name matching as for protocols, over all three
            // supported suites, the NULL suite included.
            if (cipherSuite.equalsIgnoreCase(element.toString())) {
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported cipher suite: " + cipherSuite + ".");
    }
    
    static List<CompressionMethod> getSupportedCompressionMethods()
    {
        return Collections.unmodifiableList(supportedCompressionMethods);
    }
    
    static List<CompressionMethod> getDefaultCompressionMethods()
    {
        return Collections.unmodifiableList(defaultCompressionMethods);
    }
    
    static void checkCompressionMethodSupported(String method)
    {
        if (method == null) {
            throw new IllegalArgumentException("Compression method name cannot be null.");
        }
        for (CompressionMethod element : getSupportedCompressionMethods()) {
            if (method.equalsIgnoreCase(element.toString())) {
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported compression method: " + method + ".");
    }

    private KeyManager[] keyManagers;
    
    private TrustManager[] trustManagers;
    
    private SecureRandom secureRandom;
    
    /**
     * Each SSLContext has one session context per side; the client one goes to socket factories
     * and the server one to server socket factories.
     */
    private SSLSessionContext clientSessionContext = new SSLSessionContext();
    
    private SSLSessionContext serverSessionContext = new SSLSessionContext();
    
    public SSLContext()
    {
        try {
            // Both contexts are registered under fixed ObjectNames, so a second SSLContext in the
            // same JVM finds those names taken. That exception, like any other here, is caught and
            // logged only in debug mode, and the context still works without the MBeans.
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            mbs.registerMBean(clientSessionContext, new ObjectName("by.peltelin.net.tls.SSLSessionContext:type=Client"));
            mbs.registerMBean(serverSessionContext, new ObjectName("by.peltelin.net.tls.SSLSessionContext:type=Server"));
        }
        catch (Throwable t) {
            if (Util.isDebug()) {
                Util.log("Exception occured on MBean creation. " + t.getMessage());
                t.printStackTrace();
            }
        }
    }
    
    @Override
    protected javax.net.ssl.SSLSessionContext engineGetClientSessionContext()
    {
        return clientSessionContext;
    }
    
    @Override
    protected javax.net.ssl.SSLSessionContext engineGetServerSessionContext()
    {
        return serverSessionContext;
    }

    @Override
    protected javax.net.ssl.SSLSocketFactory engineGetSocketFactory()
    {
        // Builds a new factory on each call and resolves the managers at that moment, so a later
        // init affects only factories obtained afterwards.
        return new SSLSocketFactory(
                getKeyManagers(),
                getTrustManagers(),
                clientSessionContext);
    }

    @Override
    protected javax.net.ssl.SSLServerSocketFactory engineGetServerSocketFactory()
    {
        return new SSLServerSocketFactory(
                getKeyManagers(),
                getTrustManagers(),
                serverSessionContext);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() 
    {
        return null;
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) 
    {
        return null;
    }

    @Override
    protected synchronized void engineInit(KeyManager[] kms, TrustManager[] tms, SecureRandom sr) 
        throws KeyManagementException 
    {
        // The arrays are copied, so later changes to the caller's array do not reach this context,
        // though the manager objects themselves are shared; a null SecureRandom is stored as is.
        initKeyManager(kms);
        initTrustManager(tms);
        secureRandom = sr;
    }
    
    private void initKeyManager(KeyManager[] kms)
        throws KeyManagementException
    {
        if (kms != null) {
            keyManagers = kms.clone();
        }
        else {
            keyManagers = null;
        }
    }
    
    private void initTrustManager(TrustManager[] tms)
        throws KeyManagementException
    {
        if (tms != null) {
            trustManagers = tms.clone();
        }
        else {
            trustManagers = null;
        }
    }
    
    private KeyManager[] getKeyManagers()
    {
        // Null and empty arrays are treated alike and fall back to the placeholder key manager.
        if ((keyManagers != null) && (keyManagers.length != 0)) {
            return keyManagers;
        }
        return getDefaultKeyManagers();
    }
    
    private KeyManager[] getDefaultKeyManagers()
    {
    	// A new one-element array on each call, wrapping one shared instance.
    	return new KeyManager[] { DummyX509KeyManager.INSTANCE };
    }
    
    private TrustManager[] getTrustManagers()
    {
        if (trustManagers != null && trustManagers.length != 0) {
            return trustManagers;
        }
        return getDefaultTrustManagers();
    }
    
    private TrustManager[] getDefaultTrustManagers()
    {
        try {
            TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust material.
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        }
        catch (Exception e) {
            // Any failure in creating or initializing the factory falls back to a trust manager
            // that rejects every chain.
            return new TrustManager[] { DummyX509TrustManager.INSTANCE };
        }
    }
    
    synchronized SecureRandom getSecureRandom()
    {
    	// Returns exactly what engineInit stored: null before init or when init was given null. It
    	// is synchronized like engineInit, so a reader sees a completed init.
    	return secureRandom;
    }
    
    /**
     * Used only when no trust manager is available: both checks always throw, so every peer
     * certificate chain is refused, and it advertises no accepted issuers.
     */
    static final class DummyX509TrustManager implements X509TrustManager {
        static final X509TrustManager INSTANCE = new DummyX509TrustManager();
        
        private DummyX509TrustManager()
        {
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException 
        {
            throw new CertificateException("No X509TrustManager implementation avaiable"); 
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException 
        {
            throw new CertificateException("No X509TrustManager implementation available");
        }

        public X509Certificate[] getAcceptedIssuers() 
        { 
            return new X509Certificate[0]; 
        }
    }

    /**
     * Every method returns null, so no alias, certificate chain or private key can ever be
     * obtained from this key manager.
     */
    static final class DummyX509KeyManager implements X509KeyManager
    {
        static final X509KeyManager INSTANCE = new DummyX509KeyManager();
        
        private DummyX509KeyManager()
        {
        }

        public String[] getClientAliases(String keyType, Principal[] issuers)
        {
            return null;
        }

        public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
                Socket socket)
        {
            return null;
        }

        public String[] getServerAliases(String keyType, Principal[] issuers)
        {
            return null;
        }

        public String chooseServerAlias(
                String keyType,
                Principal[] issuers,
                Socket socket)
        {
            return null;
        }

        public X509Certificate[] getCertificateChain(String alias)
        {
            return null;
        }
        
        public PrivateKey getPrivateKey(String alias)
        {
            return null;
        }
    }
}
