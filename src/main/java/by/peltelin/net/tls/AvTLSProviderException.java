package by.peltelin.net.tls;

/**
 * Unchecked wrapper for a failure that a JSSE method cannot declare.
 */
public class AvTLSProviderException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AvTLSProviderException(Throwable cause) {
        super(cause);
    }
}
