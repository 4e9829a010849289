/*
 * Holds the client's BDH public value vb and frames it with the same length-prefixed value helpers
 * as the server's parameters, so read and write are symmetric.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client BDH public value vb with a 2-byte length.
 */
class ClientBDHParams implements Constructed {
    private final byte[] paramVb;

    ClientBDHParams(byte[] paramVb) {
        this.paramVb = paramVb;
    }

    static ClientBDHParams read(InputStream in) throws IOException {
        return new ClientBDHParams(ServerBDHParams.readValue(in));
    }

    @Override
    public void write(OutputStream out) throws IOException {
        ServerBDHParams.writeValue(out, paramVb);
    }

    byte[] getParamVb() {
        return paramVb;
    }

    @Override
    public String toString() {
        return "vb = " + Util.toHexString(paramVb, ' ') + ";";
    }
}
