package by.peltelin.net.tls;

/**
 * The provider a program registers to reach this library:
 * javax.net.ssl.SSLContext.getInstance("TLS", new TLSProvider()).
 */
public final class TLSProvider extends java.security.Provider {
    private static final long serialVersionUID = 1L;

    public TLSProvider() {
        super("PeltelinTLS", "1.0", "TLS provider for TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT and "
                + "TLS_BDH_BDS_WITH_GOST28147_CFB_BHF");
        put("SSLContext.TLS", SSLContext.class.getName());
    }
}
