/*
 * Client side of the BDH key agreement. The setters collect the server's p, g and va and both
 * randoms. generate then checks them, derives paramC0 from the randoms and computes the master
 * secret key. generateK builds a fresh ephemeral BDH key pair from p and g and keeps its public
 * value as vb for getClientParams. It then feeds the server's va and the client private key to an
 * "AvTLSMasterSecret" key generator. The setters must run before generate, and vb is only set once
 * generate has run or setClientParams was called.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.pkcs11.provider.bign.SecretKeyAvTLSMasterSecret;
import by.peltelin.crypto.provider.AvTLSMasterSecretParameterSpec;
import by.peltelin.crypto.provider.Destroyable;
import by.peltelin.crypto.provider.KeyBdhSpec;
import by.peltelin.crypto.provider.KeyPairGenParameterBdhImpl;
import by.peltelin.crypto.provider.PublicVA;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

class ClientPreMasterSecret implements
        PreMasterSecret<ServerBDHParams, ClientBDHParams, SecretKeyAvTLSMasterSecret>,
        OldAvTLSFirstTimeGeneratedParamC0Container {
    /**
     * Same values as PreMasterSecret.BDH.PARAM_L and PARAM_R; both are passed to
     * KeyPairGenParameterBdhImpl in generateK.
     */
    private final static int DEFAULT_L = 1022;
    private final static int DEFAULT_R = 161;

    /**
     * The generated master secret; it stays null until generate succeeds.
     */
    private SecretKey paramK;
    /**
     * XOR of the two randoms, exposed through getParamC0.
     */
    private byte[] paramC0;
    private PublicKey publicKey;
    private PrivateKey privateKey;

    // server params
    private byte[] paramP;
    private byte[] paramG;
    private byte[] paramVa;

    // client params
    private byte[] paramVb;

    // random byte arrays
    private byte[] clientRandom;
    private byte[] serverRandom;

    /**
     * Builds a new parameter object from the stored arrays on each call; the fields are null if
     * setServerParams was never called.
     */
    @Override
    public ServerBDHParams getServerParams() {
        return new ServerBDHParams(paramP, paramG, paramVa);
    }

    @Override
    public void setServerParams(ServerBDHParams params) {
        this.paramP = params.getParamP();
        this.paramG = params.getParamG();
        this.paramVa = params.getParamVa();
    }

    /**
     * vb is null until generate or setClientParams fills it.
     */
    @Override
    public ClientBDHParams getClientParams() {
        return new ClientBDHParams(paramVb);
    }

    @Override
    public void setClientParams(ClientBDHParams params) {
        this.paramVb = params.getParamVb();
    }

    @Override
    public void setServerRandom(byte[] random) {
        this.serverRandom = random;
    }

    @Override
    public void setClientRandom(byte[] random) {
        this.clientRandom = random;
    }

    /**
     * Order matters. The randoms are checked and paramC0 is derived before p, g and va are
     * checked, so a missing p still leaves paramC0 set. Each call makes a new key pair and a new
     * vb.
     */
    @Override
    public SecretKeyAvTLSMasterSecret generate() {
        if (Util.isDebug()) {
            Util.log("Generate master secret.");
        }

        if (clientRandom == null) {
            throw new RuntimeException("Client random not initialized.");
        }
        if (serverRandom == null) {
            throw new RuntimeException("Server random not initialized.");
        }

        generateC0();

        if (paramP == null) {
            throw new RuntimeException("Parameter p not initialized.");
        }
        if (paramG == null) {
            throw new RuntimeException("Parameter g not initialized.");
        }
        if (paramVa == null) {
            throw new RuntimeException("Parameter va not initialized.");
        }

        generateK();

        // The cast holds only if the "AvTLSMasterSecret" generator returns a
        // SecretKeyAvTLSMasterSecret; otherwise it throws ClassCastException.
        return (SecretKeyAvTLSMasterSecret) paramK;
    }

    private void destroyKeys() {
        // Only keys that implement Destroyable are destroyed and cleared; any other key stays
        // referenced.
        if (privateKey instanceof Destroyable) {
            ((Destroyable) privateKey).destroy();
            privateKey = null;
        }
        if (publicKey instanceof Destroyable) {
            ((Destroyable) publicKey).destroy();
            publicKey = null;
        }
    }

    private void generateK() {
        try {
            if (Util.isDebug()) {
                Util.log("Generate paramK.");
                Util.log("ParamP: " + Util.toHexString(paramP, ' '));
                Util.log("ParamG: " + Util.toHexString(paramG, ' '));
            }

            // BDH key pair generation parameters
            KeyPairGenParameterBdhImpl kpgSpec = new KeyPairGenParameterBdhImpl(
                    DEFAULT_L, DEFAULT_R,
                    paramP, paramG, null);

            // Create and initialize key pair generator
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("BDHEphemer");
            // The generator is initialized from the server's p and g together with DEFAULT_L and
            // DEFAULT_R, so the client key lives in the same group as va.
            kpGen.initialize(kpgSpec);

            // Create key pair
            KeyPair kp = kpGen.generateKeyPair();
            publicKey = kp.getPublic();
            // Get key spec of public key
            KeyFactory kf = KeyFactory.getInstance("Bdh");
            // The public value becomes vb, which goes back to the server through getClientParams.
            KeyBdhSpec bdhKeySpec = kf.getKeySpec(publicKey, KeyBdhSpec.class);
            paramVb = bdhKeySpec.getValue();

            if (Util.isDebug()) {
                Util.log("ParamVb: " + Util.toHexString(paramVb, ' '));
            }

            privateKey = kp.getPrivate();
            if (Util.isDebugTime()) Util.logTime("generateK getPrivate");
            // Create public key parameter
            PublicVA publicVa = new PublicVA(paramVa);
            if (Util.isDebugTime()) Util.logTime("generateK PublicVA");
            // Create and initialize key generator
            KeyGenerator kg = KeyGenerator.getInstance("AvTLSMasterSecret");
            if (Util.isDebugTime()) Util.logTime("generateK KeyGenerator");
            // Key agreement input: the server public value va and this client's ephemeral private
            // key.
            kg.init(new AvTLSMasterSecretParameterSpec(publicVa, privateKey));

            // Generate key k
            paramK = kg.generateKey();
            if (Util.isDebug()) {
                Util.log("ParamK generated.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message is kept in the RuntimeException; the finally block still destroys
            // the keys.
            throw new RuntimeException(e.getMessage());
        } finally {
            // clean up keys
            destroyKeys();
        }

    }

    private void generateC0() {
        if (Util.isDebug()) {
            Util.log("Generate paramC0.");
        }

        // Output length follows clientRandom, so serverRandom must be at least that long. Each
        // byte is c[i]^s[i]; for example, 0x5A ^ 0x0F gives 0x55.
        byte[] result = new byte[clientRandom.length];
        for (int i = 0; i < clientRandom.length; i++) {
            result[i] = (byte) (clientRandom[i] ^ serverRandom[i]);

        }
        paramC0 = result;
        if (Util.isDebug()) {
            Util.log("ParamC0 generated.");
        }
    }

    @Override
    public byte[] getParamC0() {
        return paramC0;
    }

    /**
     * Nothing is left to release here, because generateK already destroys the key pair in its
     * finally block.
     */
    @Override
    public void cleanUp() {
    }
}
