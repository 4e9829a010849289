package by.peltelin.net.tls;

/**
 * Java Management Interface
 */
public interface SSLSessionContextMBean {

    /**
     * Current number of SSL sessions in the cache.
     */
    int getSessionsCount();

    /**
     * Current number of SSL sockets connected.
     */
    int getSocketsCount();

    /**
     * Current number of SSL sockets in current state.
     */
    int getSocketsCurrentCount();

    /**
     * Current number of SSL sockets in pending state.
     */
    int getSocketsPendingCount();

    /**
     * Current number of SSL server sockets.
     */
    int getServerSocketsCount();
}
