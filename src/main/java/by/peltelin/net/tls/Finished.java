/*
 * Carries a Finished message's verify_data with no length prefix of its own. read therefore takes
 * every byte the stream reports available, and write sends the bytes unchanged.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finished: the verify_data, the whole body.
 */
class Finished implements Handshake.Body {
    private final byte[] verifyData;

    Finished(byte[] verifyData) {
        this.verifyData = verifyData;
    }

    static Finished read(InputStream in) throws IOException {
        // This relies on the body-bounded stream from Handshake.read, whose available() equals the
        // bytes left in the body; a 12-byte body, for example, gives 12 bytes of verify data.
        return new Finished(Util.read(in, in.available()));
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(verifyData);
    }

    byte[] getVerifyData() {
        return verifyData;
    }

    @Override
    public String toString() {
        return "verify_data = " + Util.toHexString(verifyData, ' ') + ";";
    }
}
