/*
 * Carries the server BDH parameters and a signature. On the wire the parameters come first and the
 * signature follows as a length-prefixed value, and read and write keep this order.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ServerKeyExchange of the BDH suite: the server's BDH parameters and their signature.
 */
class ServerKeyExchange implements Handshake.Body {
    private final ServerBDHParams params;
    private final byte[] signature;

    ServerKeyExchange(ServerBDHParams params, byte[] signature) {
        this.params = params;
        this.signature = signature;
    }

    static ServerKeyExchange read(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the parameters are read before the signature,
        // matching the wire order.
        return new ServerKeyExchange(ServerBDHParams.read(in), ServerBDHParams.readValue(in));
    }

    @Override
    public void write(OutputStream out) throws IOException {
        params.write(out);
        ServerBDHParams.writeValue(out, signature);
    }

    ServerBDHParams getParams() {
        return params;
    }

    byte[] getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "struct {\n" + params + "\nsignature = " + Util.toHexString(signature, ' ') + ";\n} ServerKeyExchange;";
    }
}
