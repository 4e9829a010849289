package by.peltelin.net.tls;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A structure of the TLS wire format that can write itself.
 */
interface Constructed {
    void write(OutputStream out) throws IOException;
}
