package by.peltelin.net.tls;

/**
 * A TLS enumerated value: its numeric value and its wire encoding.
 */
interface Enumerated {
    byte[] getEncoded();

    int getValue();
}
