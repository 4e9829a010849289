/*
 * Creates server sockets for this TLS implementation. Every overload builds an SSLServerSocket and
 * passes it through setup, which hands it the factory's key managers, trust managers and session
 * context. Sessions kept in that shared context are therefore reachable from connections on any
 * socket this factory made.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Every server socket from this factory shares one set of key managers, one set of trust
 * managers and one session context.
 */
class SSLServerSocketFactory extends javax.net.ssl.SSLServerSocketFactory {

    private KeyManager[] keyManagers;
    private TrustManager[] trustManagers;
    private SSLSessionContext sessions;

    SSLServerSocketFactory(KeyManager[] keyManagers,
                           TrustManager[] trustManagers,
                           SSLSessionContext sessions) {
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;
        this.sessions = sessions;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // The suite lists come from SSLContext's static lists and do not depend on this factory's
        // managers.
        return Util.list2StringArray(SSLContext.getDefaultCipherSuites());
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return Util.list2StringArray(SSLContext.getSupportedCipherSuites());
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        return setup(new SSLServerSocket());
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return setup(new SSLServerSocket(port));
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return setup(new SSLServerSocket(port, backlog));
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return setup(new SSLServerSocket(port, backlog, address));
    }

    /**
     * Passes the same array and context references to every socket; nothing is copied here.
     */
    private SSLServerSocket setup(SSLServerSocket socket) {
        socket.setKeyManagers(keyManagers);
        socket.setTrustManagers(trustManagers);
        socket.setSessionContext(sessions);
        return socket;
    }
}
