/*
 * Contract for pre-master secret handlers, generic over the server parameter type, the client
 * parameter type and the master secret key type. Callers pass both randoms and the peer's
 * parameters through the setters, call generate to get the master secret, and then call cleanUp.
 * In ClientPreMasterSecret and ClientPreMasterSecretDHT, generate fills the client's own
 * parameters, so getClientParams belongs after it. The nested BDH class holds fixed key agreement
 * constants.
 */
package by.peltelin.net.tls;

import javax.crypto.SecretKey;

public interface PreMasterSecret<SrvPrm extends Constructed, CliPrm extends Constructed, MS extends SecretKey> {
    /**
     * In the client classes, this stores the parameters received from the server; generate then
     * checks that the needed ones are present.
     */
    public void setServerParams(SrvPrm params);

    /**
     * The client classes build a new object from their stored fields on each call.
     */
    public SrvPrm getServerParams();

    /**
     * Stores the client parameters; in the client classes, a later generate call replaces them
     * with fresh values.
     */
    public void setClientParams(CliPrm params);

    /**
     * In the client classes, this returns vb or the token, which generate produces.
     */
    public CliPrm getClientParams();

    /**
     * The client classes keep the array reference. The DHT client needs exactly 32 bytes, and the
     * BDH client needs at least as many bytes as the client random.
     */
    public void setServerRandom(byte[] random);

    /**
     * Same storage rule as the server random; the DHT client also needs exactly 32 bytes here.
     */
    public void setClientRandom(byte[] random);

    /**
     * Implementations throw RuntimeException if either random is missing. The client ones also
     * produce fresh client parameters (vb or token) while generating.
     */
    public MS generate();

    /**
     * ServerPreMasterSecret destroys its BDH key pair here; the others leave this empty.
     */
    public void cleanUp();

    /**
     * Fixed group constants. PARAM_L and PARAM_R equal ClientPreMasterSecret's DEFAULT_L and
     * DEFAULT_R, and PARAM_P and PARAM_G are each 128 bytes long.
     */
    public static class BDH {
        public final static int PARAM_L = 1022;
        public final static int PARAM_R = 161;
        public final static byte[] PARAM_P = {
                (byte) 0x67, (byte) 0xA6, (byte) 0x2B, (byte) 0x95, (byte) 0x39, (byte) 0xF7, (byte) 0x46, (byte) 0xAE, (byte) 0x15, (byte) 0xDE, (byte) 0xEA, (byte) 0xF6,
                (byte) 0xAA, (byte) 0xA4, (byte) 0x94, (byte) 0xEA, (byte) 0x69, (byte) 0xFC, (byte) 0x17, (byte) 0x05, (byte) 0x5D, (byte) 0x0E, (byte) 0x87, (byte) 0x6F,
                (byte) 0xE4, (byte) 0xCF, (byte) 0xF6, (byte) 0x9D, (byte) 0x81, (byte) 0xED, (byte) 0xFC, (byte) 0x64, (byte) 0xF7, (byte) 0x7A, (byte) 0xA7, (byte) 0xAD,
                (byte) 0x2A, (byte) 0x4B, (byte) 0x21, (byte) 0xD6, (byte) 0x71, (byte) 0x53, (byte) 0x87, (byte) 0x2C, (byte) 0xC7, (byte) 0xF4, (byte) 0x9A, (byte) 0x91,
                (byte) 0x40, (byte) 0x22, (byte) 0xA0, (byte) 0xBE, (byte) 0xA9, (byte) 0xC9, (byte) 0xBA, (byte) 0x20, (byte) 0xDD, (byte) 0x08, (byte) 0xB3, (byte) 0xE5,
                (byte) 0x8A, (byte) 0xE8, (byte) 0x25, (byte) 0x2D, (byte) 0xF4, (byte) 0x79, (byte) 0x63, (byte) 0x35, (byte) 0xE9, (byte) 0x55, (byte) 0x18, (byte) 0x27,
                (byte) 0x76, (byte) 0xE0, (byte) 0x3D, (byte) 0xE4, (byte) 0xD7, (byte) 0xF4, (byte) 0xEA, (byte) 0x66, (byte) 0x56, (byte) 0xAF, (byte) 0xC2, (byte) 0xAF,
                (byte) 0x27, (byte) 0x91, (byte) 0x05, (byte) 0xCA, (byte) 0xF6, (byte) 0x46, (byte) 0xE4, (byte) 0x6F, (byte) 0x10, (byte) 0x15, (byte) 0xE0, (byte) 0x27,
                (byte) 0xA4, (byte) 0xD0, (byte) 0x05, (byte) 0xF2, (byte) 0xBA, (byte) 0x5E, (byte) 0x98, (byte) 0x7C, (byte) 0xFB, (byte) 0x37, (byte) 0x0C, (byte) 0x8A,
                (byte) 0x62, (byte) 0x18, (byte) 0xAF, (byte) 0xBC, (byte) 0x04, (byte) 0xF9, (byte) 0x9B, (byte) 0x59, (byte) 0xD4, (byte) 0x23, (byte) 0x73, (byte) 0xA0,
                (byte) 0x0A, (byte) 0x8D, (byte) 0x60, (byte) 0xE4, (byte) 0x58, (byte) 0x44, (byte) 0xCD, (byte) 0x38};
        public final static byte[] PARAM_G = {
                (byte) 0xB3, (byte) 0xFF, (byte) 0xFC, (byte) 0x8E, (byte) 0xAC, (byte) 0xC4, (byte) 0x21, (byte) 0x2D, (byte) 0xA9, (byte) 0x67, (byte) 0x56, (byte) 0x7A,
                (byte) 0xC7, (byte) 0xB1, (byte) 0xE2, (byte) 0xD3, (byte) 0xB2, (byte) 0xD4, (byte) 0xB7, (byte) 0x4E, (byte) 0x75, (byte) 0xE2, (byte) 0x93, (byte) 0x6B,
                (byte) 0xB8, (byte) 0xD3, (byte) 0x71, (byte) 0x65, (byte) 0x02, (byte) 0x9B, (byte) 0x9B, (byte) 0xD3, (byte) 0xA5, (byte) 0xE0, (byte) 0x5F, (byte) 0x86,
                (byte) 0x8A, (byte) 0x82, (byte) 0x1D, (byte) 0xAC, (byte) 0x4F, (byte) 0xA0, (byte) 0x43, (byte) 0x8D, (byte) 0x12, (byte) 0x2E, (byte) 0x96, (byte) 0xEB,
                (byte) 0x37, (byte) 0x5D, (byte) 0xE6, (byte) 0x6F, (byte) 0x23, (byte) 0x1B, (byte) 0xC5, (byte) 0x7C, (byte) 0x43, (byte) 0x20, (byte) 0xDF, (byte) 0xEB,
                (byte) 0x12, (byte) 0xF0, (byte) 0xFE, (byte) 0x8A, (byte) 0x29, (byte) 0x78, (byte) 0x3C, (byte) 0x6A, (byte) 0xFA, (byte) 0x53, (byte) 0x52, (byte) 0xCF,
                (byte) 0x02, (byte) 0x46, (byte) 0x60, (byte) 0xB1, (byte) 0x0E, (byte) 0xED, (byte) 0x61, (byte) 0x14, (byte) 0xF7, (byte) 0x2F, (byte) 0x28, (byte) 0xAE,
                (byte) 0x8A, (byte) 0x58, (byte) 0xDE, (byte) 0x11, (byte) 0xCD, (byte) 0xBE, (byte) 0x56, (byte) 0xC9, (byte) 0x30, (byte) 0xBB, (byte) 0x17, (byte) 0xD4,
                (byte) 0x80, (byte) 0xA7, (byte) 0x2B, (byte) 0xE5, (byte) 0xC3, (byte) 0x68, (byte) 0xC7, (byte) 0x0B, (byte) 0x90, (byte) 0x37, (byte) 0x58, (byte) 0xFB,
                (byte) 0x82, (byte) 0x59, (byte) 0xBA, (byte) 0xE4, (byte) 0x18, (byte) 0xE1, (byte) 0x92, (byte) 0x69, (byte) 0x6B, (byte) 0xA3, (byte) 0x65, (byte) 0x77,
                (byte) 0x4B, (byte) 0x5B, (byte) 0xE8, (byte) 0x01, (byte) 0xFB, (byte) 0x90, (byte) 0xEC, (byte) 0x14};
    }
}
