/*
 * Creates this package's SSLSocket for every standard socket factory entry point and gives each
 * new socket the key managers, trust managers and session context passed to the constructor, so
 * sockets from one factory share one session cache. The default and supported cipher suite lists
 * come from SSLContext's static lists, converted to string arrays.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {

    /**
     * These arrays and the context are kept by reference, not copied here, and are shared by every
     * socket this factory makes.
     */
    private KeyManager[] keyManagers;
    private TrustManager[] trustManagers;
    private SSLSessionContext sessions;

    public SSLSocketFactory(KeyManager[] keyManagers,
                            TrustManager[] trustManagers,
                            SSLSessionContext sessions) {
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;
        this.sessions = sessions;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return Util.list2StringArray(SSLContext.getDefaultCipherSuites());
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return Util.list2StringArray(SSLContext.getSupportedCipherSuites());
    }

    @Override
    public Socket createSocket() throws IOException, UnknownHostException {
        if (Util.isDebugTime()) {
            Util.logTime("create socket");
        }
        SSLSocket result = new SSLSocket();
        setup(result);
        return result;
    }

    @Override
    public Socket createSocket(String host,
                               int port) throws IOException, UnknownHostException {
        if (Util.isDebugTime()) {
            Util.logTime("create socket");
        }
        SSLSocket result = new SSLSocket(host, port);
        setup(result);
        return result;
    }

    @Override
    public Socket createSocket(Socket socket,
                               String host,
                               int port,
                               boolean autoClose) throws IOException {
        if (Util.isDebugTime()) {
            Util.logTime("create socket");
        }
        SSLSocket result = new SSLSocket(socket, host, port, autoClose);
        setup(result);
        return result;
    }

    @Override
    public Socket createSocket(InetAddress address,
                               int port) throws IOException {
        if (Util.isDebugTime()) {
            Util.logTime("create socket");
        }
        SSLSocket result = new SSLSocket(address, port);
        setup(result);
        return result;
    }

    @Override
    public Socket createSocket(String host,
                               int port,
                               InetAddress localAddress,
                               int localPort) throws IOException, UnknownHostException {
        if (Util.isDebugTime()) {
            Util.logTime("create socket");
        }
        SSLSocket result = new SSLSocket(host, port, localAddress, localPort);
        setup(result);
        return result;
    }

    @Override
    public Socket createSocket(InetAddress address,
                               int port,
                               InetAddress localAddress,
                               int localPort) throws IOException {
        if (Util.isDebugTime()) {
            Util.logTime("create socket");
        }
        SSLSocket result = new SSLSocket(address, port, localAddress, localPort);
        setup(result);
        return result;
    }

    /**
     * Each createSocket variant calls this right after construction, so all of them end with the
     * same managers and session context.
     */
    private void setup(SSLSocket socket) {
        socket.setKeyManagers(keyManagers);
        socket.setTrustManagers(trustManagers);
        socket.setSessionContext(sessions);
    }
}
