/*
 * Client side of a key-transport exchange. generate draws a random 48-byte pre-master secret and
 * wraps it under the server's public key into token. It then derives a 48-byte master secret from
 * the pre-master secret, the label "master secret" and paramC0, which is the client random
 * followed by the server random. The server key comes in through setServerParams, and the token
 * goes out through getClientParams. Both randoms and the server key must be set before generate,
 * and getClientParams should follow it.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.avcryptj.BelPRDBelT;
import by.peltelin.crypto.provider.Destroyable;
import by.peltelin.crypto.provider.KeyHeaderWrapParameterSpec;
import by.peltelin.crypto.provider.SecretKeyGenericSpec;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

class ClientPreMasterSecretDHT implements
        PreMasterSecret<ServerDHTParams, ClientDHTParams, SecretKey> {
    private SecretKey paramK;
    private byte[] paramC0;
    private PublicKey serverPublicKey;
    /**
     * Null until generate or setClientParams runs; getClientParams before then hands null to the
     * ClientDHTParams constructor, which clones it and throws NullPointerException.
     */
    private byte[] token;

    // client and server random byte arrays
    private byte[] clientRandom;
    private byte[] serverRandom;

    @Override
    public ServerDHTParams getServerParams() {
        return new ServerDHTParams(serverPublicKey);
    }

    @Override
    public void setServerParams(ServerDHTParams params) {
        this.serverPublicKey = params.getServerPublicKey();
    }

    @Override
    public ClientDHTParams getClientParams() {
        return new ClientDHTParams(token);
    }

    @Override
    public void setClientParams(ClientDHTParams params) {
        token = params.getToken();
    }

    @Override
    public void setServerRandom(byte[] random) {
        this.serverRandom = random;
    }

    @Override
    public void setClientRandom(byte[] random) {
        this.clientRandom = random;
    }

    @Override
    public SecretKey generate() {
        if (Util.isDebug()) {
            Util.log("Generate master secret.");
        }

        if (clientRandom == null) {
            throw new RuntimeException("Client random not initialized.");
        }
        if (serverRandom == null) {
            throw new RuntimeException("Server random not initialized.");
        }

        // paramC0 is built before the server key is checked, so it is set even when generate then
        // throws for a missing key.
        generateC0();

        if (serverPublicKey == null) {
            throw new RuntimeException("Parameter serverPublicKey not initialized.");
        }

        generateK();

        return paramK;
    }

    private void generateK() {
        try {
            if (Util.isDebug()) {
                Util.log("Generate paramK.");
                Util.log("serverPublicKey: " + Util.toHexString(serverPublicKey.getEncoded(), ' '));
            }

            SecureRandom sr = SecureRandom.getInstance("BelPRD");
            // Fresh randomness on every generate call, so each call yields a new token and a new
            // master secret.
            byte[] preMasterSecretValue = new byte[48];
            sr.nextBytes(preMasterSecretValue);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("Generic");
            SecretKey preMasterSecret = skf.generateSecret(new SecretKeyGenericSpec(preMasterSecretValue, null));
            // Generate token
            Cipher cipherWrap = Cipher.getInstance("BignWrap");
            byte[] keyHeader = new byte[16];
            Arrays.fill(keyHeader, (byte) 0x00);
            KeyHeaderWrapParameterSpec spec = new KeyHeaderWrapParameterSpec(keyHeader);
            cipherWrap.init(Cipher.WRAP_MODE, serverPublicKey, spec);
            // The token is the wrapped pre-master secret; the server must unwrap it to derive the
            // same master secret.
            token = cipherWrap.wrap(preMasterSecret);
            // Generate key K
            BelPRDBelT prd = new BelPRDBelT(preMasterSecret, "master secret", paramC0);
            byte[] masterSecretValue = prd.next(48);
            skf = SecretKeyFactory.getInstance("Generic");
            paramK = skf.generateSecret(new SecretKeyGenericSpec(masterSecretValue, null));
            // Only a Destroyable key is destroyed; paramK holds a separate 48-byte value.
            if (preMasterSecret instanceof Destroyable) {
                ((Destroyable) preMasterSecret).destroy();
            }
            if (Util.isDebug()) {
                Util.log("ParamK generated.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message is kept in the RuntimeException.
            throw new RuntimeException(e.getMessage());
        }
    }

    private void generateC0() {
        if (Util.isDebug()) {
            Util.log("Generate paramC0.");
        }

        // Each random must be exactly 32 bytes. Client bytes fill offsets 0 to 31 and server bytes
        // fill 32 to 63, giving 64 bytes.
        paramC0 = new byte[clientRandom.length + serverRandom.length];
        System.arraycopy(clientRandom, 0, paramC0, 0, 32);
        System.arraycopy(serverRandom, 0, paramC0, 32, 32);
        if (Util.isDebug()) {
            Util.log("ParamC0 generated.");
        }
    }

    /**
     * Nothing is held to release; the pre-master secret key is destroyed inside generateK.
     */
    @Override
    public void cleanUp() {
    }
}
