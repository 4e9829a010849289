package by.peltelin.net.tls;

import java.io.IOException;

/**
 * Record protection of one connection, both directions. The process methods replace the record's
 * fragment in place.
 */
interface SecurityParametersIntf {
    /**
     * Derives the keys of both directions from the session's master secret and the hello randoms.
     */
    void init(SSLSocket.ConnectionEnd connectionEnd, SSLSession session, Random clientRandom,
              Random serverRandom) throws IOException;

    void processWrite(TLSText text) throws IOException;

    /**
     * Throws a fatal bad_record_mac AlertException when the record does not verify.
     */
    void processRead(TLSText text) throws IOException;

    void processWriteAlert(TLSText text) throws IOException;

    /**
     * Unprotects an alert record and throws it as AlertException(alert, false).
     */
    void processReadAlert(TLSText text) throws IOException;

    void destroy();
}
