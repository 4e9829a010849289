/*
 * Wraps the client's key-exchange parameters. read chooses the parameter parser by the negotiated
 * cipher suite, and write delegates to the held parameters without adding any header of its own.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * ClientKeyExchange: ClientBDHParams for the BDH suite, ClientDHTParams for the DHT suite.
 */
class ClientKeyExchange implements Handshake.Body {
    private final Constructed params;

    ClientKeyExchange(Constructed params) {
        this.params = params;
    }

    static ClientKeyExchange read(InputStream in, CipherSuite cipherSuite) throws IOException {
        // The suites are compared by identity, which works because CipherSuite.read returns the
        // shared constants for known codes; any other suite, null included, ends in
        // SSLProtocolException.
        if (cipherSuite == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
            return new ClientKeyExchange(ClientBDHParams.read(in));
        } else if (cipherSuite == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
            return new ClientKeyExchange(ClientDHTParams.read(in));
        }
        throw new SSLProtocolException("ClientKeyExchange for cipher suite " + cipherSuite + ".");
    }

    @Override
    public void write(OutputStream out) throws IOException {
        params.write(out);
    }

    Constructed getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "struct {\n" + params + "\n} ClientKeyExchange;";
    }
}
