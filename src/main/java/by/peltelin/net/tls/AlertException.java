package by.peltelin.net.tls;

import javax.net.ssl.SSLException;

/**
 * An alert raised on this side (local, to be sent to the peer) or received from the peer.
 */
class AlertException extends SSLException {
    private static final long serialVersionUID = 1L;

    private final transient Alert alert;
    private final boolean local;

    AlertException(Alert alert, boolean local) {
        super((local ? "Alert sent: " : "Alert received: ") + alert);
        this.alert = alert;
        this.local = local;
    }

    Alert getAlert() {
        return alert;
    }

    boolean isLocal() {
        return local;
    }
}
