/* Stand-in for the maker's crypto provider (not available here): SecureRandom "BelPrd" over the JDK's DRBG. */
package by.peltelin.crypto.provider;

import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

class BelPrdRandomSpi extends SecureRandomSpi {
    private static final long serialVersionUID = 1L;
    private final SecureRandom drbg;

    BelPrdRandomSpi() {
        try {
            drbg = SecureRandom.getInstance("DRBG");
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }

    @Override
    protected void engineSetSeed(byte[] seed) {
        drbg.setSeed(seed);
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        drbg.nextBytes(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        return drbg.generateSeed(numBytes);
    }
}
