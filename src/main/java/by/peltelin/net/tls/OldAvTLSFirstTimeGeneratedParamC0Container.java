package by.peltelin.net.tls;

/**
 * Holds the C0 of the key exchange that created a session. The legacy suite derives its record
 * keys from it, also when the session is resumed later.
 */
interface OldAvTLSFirstTimeGeneratedParamC0Container {
    byte[] getParamC0();
}
