/*
 * Reads and writes the server BDH parameters as three length-prefixed values in the order p, g,
 * va. readValue and writeValue also serve other length-prefixed values, such as the
 * ServerKeyExchange signature.
 */
package by.peltelin.net.tls;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Server BDH parameters p, g and va, each with a 2-byte length.
 */
class ServerBDHParams implements Constructed {
    private final byte[] paramP;
    private final byte[] paramG;
    private final byte[] paramVa;

    ServerBDHParams(byte[] paramP, byte[] paramG, byte[] paramVa) {
        // The arrays are stored without copying, and the getters return these same arrays.
        this.paramP = paramP;
        this.paramG = paramG;
        this.paramVa = paramVa;
    }

    static ServerBDHParams read(InputStream in) throws IOException {
        return new ServerBDHParams(readValue(in), readValue(in), readValue(in));
    }

    /**
     * Reads a value with a 2-byte length.
     */
    static byte[] readValue(InputStream in) throws IOException {
        // readUnsignedShort reads two big-endian bytes, giving 0 to 65535, and throws EOFException
        // if the stream ends first.
        int length = new DataInputStream(in).readUnsignedShort();
        Util.checkAvailable(length, in);
        return Util.read(in, length);
    }

    static void writeValue(OutputStream out, byte[] value) throws IOException {
        // Only the low 16 bits of the length are written, high byte first, so a 256-byte value is
        // prefixed with 0x01, 0x00.
        out.write(value.length >>> 8);
        out.write(value.length);
        out.write(value);
    }

    @Override
    public void write(OutputStream out) throws IOException {
        writeValue(out, paramP);
        writeValue(out, paramG);
        writeValue(out, paramVa);
    }

    byte[] getParamP() {
        return paramP;
    }

    byte[] getParamG() {
        return paramG;
    }

    byte[] getParamVa() {
        return paramVa;
    }

    @Override
    public String toString() {
        return "p = " + Util.toHexString(paramP, ' ') + "; g = " + Util.toHexString(paramG, ' ')
                + "; va = " + Util.toHexString(paramVa, ' ') + ";";
    }
}
