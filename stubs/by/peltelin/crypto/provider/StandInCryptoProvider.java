/* Stand-in for the maker's crypto provider (not available here): registers the stand-in services. */
package by.peltelin.crypto.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.concurrent.Callable;

/** JCA provider "StandInCrypto" 1.0; the bign/belt/BDH names are served by JDK (or Bouncy Castle) algorithms. */
public final class StandInCryptoProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public StandInCryptoProvider() {
        super("StandInCrypto", "1.0", "Stand-in for the maker's crypto provider (JDK/Bouncy Castle backed)");
        add("SecureRandom", "BelPrd", BelPrdRandomSpi.class, BelPrdRandomSpi::new);
        add("KeyPairGenerator", "BDHEphemer", BdhKeyPairGeneratorSpi.class, BdhKeyPairGeneratorSpi::new);
        add("KeyFactory", "Bdh", BdhKeyFactorySpi.class, BdhKeyFactorySpi::new);
        add("KeyGenerator", "AvTLSMasterSecret", AvTLSMasterSecretGeneratorSpi.class,
                AvTLSMasterSecretGeneratorSpi::new);
        add("SecretKeyFactory", "Generic", GenericSecretKeyFactorySpi.class, GenericSecretKeyFactorySpi::new);
        add("Cipher", "BignWrap", BignWrapCipherSpi.class, BignWrapCipherSpi::new);
        add("Cipher", "Belt", BeltCipherSpi.class, BeltCipherSpi::new);
        for (String name : new String[] {"AvBhfWithBign", "AvBhfWithAvBds", "BeltWithBign"}) {
            // All three signature names share one JDK SHA256withECDSA engine, so they take only EC
            // keys or keys whose encoding reads as EC, and they give ECDSA signatures.
            add("Signature", name, DelegatingSignatureSpi.class, () -> new DelegatingSignatureSpi("SHA256withECDSA"));
        }
        for (String name : new String[] {"BeltHash", "Bhf"}) {
            add("MessageDigest", name, DelegatingDigestSpi.class, () -> new DelegatingDigestSpi("SHA-256"));
        }
        for (String name : new String[] {"BeltMAC", "HmacBhf"}) {
            add("Mac", name, DelegatingMacSpi.class, () -> new DelegatingMacSpi("HmacSHA256"));
        }
        // Only a class name is registered, so this cipher can be obtained only when Bouncy Castle
        // is on the class path.
        put("Cipher.GOST28147", "org.bouncycastle.jcajce.provider.symmetric.GOST28147$ECB");
    }

    private void add(String type, String algorithm, Class<?> spi, Callable<?> factory) {
        putService(new Svc(this, type, algorithm, spi.getName(), factory));
    }

    /** Service whose newInstance builds the SPI through a factory (constructor arguments allowed). */
    private static final class Svc extends Provider.Service {
        private final Callable<?> factory;

        Svc(Provider provider, String type, String algorithm, String className, Callable<?> factory) {
            super(provider, type, algorithm, className, null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            try {
                return factory.call();
            } catch (Exception e) {
                throw new NoSuchAlgorithmException("Cannot create " + getType() + "." + getAlgorithm(), e);
            }
        }
    }
}
