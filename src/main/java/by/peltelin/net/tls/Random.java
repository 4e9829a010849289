/*
 * Holds the 32-byte random of a hello message and converts it between wire form and fields; key
 * derivation uses getEncoded of both randoms as seed material.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hello random: a 4-byte Unix time followed by 28 random bytes.
 */
class Random implements Constructed {
    private final int unixTime;
    private final byte[] randomBytes;

    Random(int unixTime, byte[] randomBytes) {
        if (randomBytes.length != 28) {
            throw new IllegalArgumentException("Random bytes must be 28 bytes long.");
        }
        this.unixTime = unixTime;
        // Cloned so that later changes to the caller's array do not alter this random.
        this.randomBytes = randomBytes.clone();
    }

    static Random read(InputStream in) throws IOException {
        byte[] encoded = Util.read(in, 4);
        // The four bytes are read big-endian, and masking each with 0xff keeps sign extension out
        // of the higher bytes.
        int unixTime = ((encoded[0] & 0xff) << 24) | ((encoded[1] & 0xff) << 16)
                | ((encoded[2] & 0xff) << 8) | (encoded[3] & 0xff);
        return new Random(unixTime, Util.read(in, 28));
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(getEncoded());
    }

    byte[] getEncoded() {
        byte[] result = new byte[32];
        result[0] = (byte) (unixTime >>> 24);
        result[1] = (byte) (unixTime >>> 16);
        result[2] = (byte) (unixTime >>> 8);
        result[3] = (byte) unixTime;
        System.arraycopy(randomBytes, 0, result, 4, 28);
        return result;
    }

    @Override
    public String toString() {
        // The mask prints the time as unsigned, so a value with the top bit set shows as a
        // positive number rather than a negative int.
        return "random = { gmt_unix_time = " + (unixTime & 0xffffffffL) + "; random_bytes = "
                + Util.toHexString(randomBytes, ' ') + "; }";
    }
}
