/* Stand-in for the maker's crypto provider (not available here): key manager answering the provider's key type names with EC keys. */
package by.peltelin.crypto.provider;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

/** Answers every key type asked for (bign/BDS OIDs and names) with the delegate's answer for "EC". */
public class StandInKeyManager implements X509KeyManager {
    private static final String EC = "EC";
    private final X509KeyManager delegate;

    public StandInKeyManager(X509KeyManager delegate) {
        this.delegate = delegate;
    }

    /** Wraps every X509KeyManager in the array; other key managers are left out. */
    public static X509KeyManager[] wrap(KeyManager[] managers) {
        List<X509KeyManager> out = new ArrayList<>();
        for (KeyManager m : managers) {
            if (m instanceof X509KeyManager) {
                out.add(new StandInKeyManager((X509KeyManager) m));
            }
        }
        return out.toArray(new X509KeyManager[0]);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return delegate.getClientAliases(EC, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return delegate.chooseClientAlias(new String[] {EC}, issuers, socket);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.getServerAliases(EC, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return delegate.chooseServerAlias(EC, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return delegate.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return delegate.getPrivateKey(alias);
    }
}
