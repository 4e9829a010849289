package by.peltelin.net.tls;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;

/**
 * The server's public key of the DHT suite, taken from its certificate; it is not sent in a
 * ServerKeyExchange.
 */
class ServerDHTParams implements Constructed {
    private final PublicKey serverPublicKey;

    ServerDHTParams(PublicKey serverPublicKey) {
        this.serverPublicKey = serverPublicKey;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        ServerBDHParams.writeValue(out, serverPublicKey.getEncoded());
    }

    PublicKey getServerPublicKey() {
        return serverPublicKey;
    }
}
