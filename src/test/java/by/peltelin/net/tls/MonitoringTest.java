/*
 * Checks the JMX attributes of the provider's client and server session contexts as a listener and
 * a client socket are created and a handshake completes. The counts asserted assume that the one
 * context built here is the context registered under the type=Client and type=Server names.
 */
package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Both session contexts as JMX MBeans.
 */
@Timeout(120)
class MonitoringTest {

    @Test
    void sessionContextCountsReadThroughJmx() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName client = new ObjectName("by.peltelin.net.tls.SSLSessionContext:type=Client");
        ObjectName server = new ObjectName("by.peltelin.net.tls.SSLSessionContext:type=Server");
        // Only the first context of a JVM registers: make this test's context that one.
        for (ObjectName name : new ObjectName[] { client, server }) {
            // isRegistered is checked first because unregisterMBean throws for a name that is not
            // registered.
            if (mbs.isRegistered(name)) {
                mbs.unregisterMBean(name);
            }
        }
        // One context plays both roles: its server session context counts the listener and the
        // accepted socket, and its client session context counts the connecting socket.
        javax.net.ssl.SSLContext context = Peers.context("server");
        try (SSLServerSocket listener = Peers.listen(context)) {
            assertEquals(1, mbs.getAttribute(server, "ServerSocketsCount"));
            try (javax.net.ssl.SSLSocket socket = Peers.connect(context, listener)) {
                assertEquals(1, mbs.getAttribute(client, "SocketsCount"));
                // Before the handshake, the client socket counts as pending and no session exists
                // yet.
                assertEquals(1, mbs.getAttribute(client, "SocketsPendingCount"));
                assertEquals(0, mbs.getAttribute(client, "SessionsCount"));
                // The server's handshake runs on a pool thread and its Future is not awaited; the
                // client's startHandshake returning is what the later counts rely on.
                Peers.serve(listener, s -> {
                    s.startHandshake();
                    return null;
                });
                socket.startHandshake();
                assertEquals(0, mbs.getAttribute(client, "SocketsPendingCount"));
                assertEquals(1, mbs.getAttribute(client, "SocketsCurrentCount"));
                assertEquals(1, mbs.getAttribute(client, "SessionsCount"));
                assertEquals(1, mbs.getAttribute(server, "SocketsCount"));
            }
        }
    }
}
