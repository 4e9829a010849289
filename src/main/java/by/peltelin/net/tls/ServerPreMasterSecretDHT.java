/*
 * Server side of a key-transport exchange: the client sends a token holding the pre-master secret
 * wrapped under the server public key, and the server unwraps it with its private key. Both keys
 * come from the constructor; getServerParams publishes the public key and setClientParams stores
 * the token. Both randoms must be set before generate, which builds c0 from them, then unwraps the
 * token and runs BelPRDBelT with the label "master secret" and c0 to produce a 48-byte master
 * secret key.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.avcryptj.BelPRDBelT;
import by.peltelin.crypto.provider.Destroyable;
import by.peltelin.crypto.provider.KeyHeaderWrapParameterSpec;
import by.peltelin.crypto.provider.SecretKeyGenericSpec;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Class for server implementation of DHT master secret calculation.
 */
class ServerPreMasterSecretDHT extends TimingLog implements PreMasterSecret<ServerDHTParams, ClientDHTParams, SecretKey> {
    
    /**
     * Shared key.
     */
    private SecretKey paramK;
    
    /**
     * c0 param's value.
     */
    private byte[] paramC0; 
    
    /**
     * Server public key.
     */
    private PublicKey publicKey;
    
    /**
     * Server private key.
     */
    private PrivateKey privateKey;
    
    /**
     * Wrapped pre-master secret received from the client.
     */
    private byte[] token;
    
    /**
     * Client random value.
     */
    private byte[] clientRandom;

    /**
     * Server random value.
     */
    private byte[] serverRandom;
    
    
    /**
     * Constructor. Server keys are initialized.
     */
    ServerPreMasterSecretDHT(PrivateKey privateKey, PublicKey publicKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
    
    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.PreMasterSecret#getServerParams()
     */
    public ServerDHTParams getServerParams() {
        try {
            // Only the public key goes to the client; the private key stays in this object.
            return new ServerDHTParams(publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.PreMasterSecret#setServerParams(java.lang.Object)
     */
    public void setServerParams(ServerDHTParams params) {
        // Replaces the public key only; privateKey stays as given to the constructor, and
        // generateK unwraps with it.
        this.publicKey = params.getServerPublicKey();
    }

    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.PreMasterSecret#getClientParams()
     */
    public ClientDHTParams getClientParams() {
        return new ClientDHTParams(token);
    }

    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.PreMasterSecret#setClientRandom(byte[])
     */
    public void setClientRandom(byte[] random) {
        this.clientRandom = random;
        
    }
    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.PreMasterSecret#setServerRandom(byte[])
     */
    public void setServerRandom(byte[] random) {
        this.serverRandom = random;
    }

    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.PreMasterSecret#setClientParams(java.lang.Object)
     */
    public void setClientParams(ClientDHTParams params) {
        // Token stored by reference; generate refuses to run while it is null.
        this.token =  params.getToken();
    }

    
    /**
     * Generates the shared key and the param c0 using client params. 
     */
    public SecretKey generate() {
        if (clientRandom == null) {
            throw new RuntimeException("Client random not initialized.");
        }

        if (serverRandom == null) {
            throw new RuntimeException("Server random not initialized.");
        }
        
        startTiming("initMasterSecret.ServerPreMasterSecretDHT.generateC0");
        try {
            // c0 must exist before generateK, which passes it to BelPRDBelT; it is rebuilt before
            // the token check, so it changes even when generate then throws.
            generateC0();
        } finally {
            stopTiming("initMasterSecret.ServerPreMasterSecretDHT.generateC0");
        }
        
        startTiming("initMasterSecret.ServerPreMasterSecretDHT.generateK");
        try {
            if (this.token == null) {
                throw new RuntimeException("Parameter vb value not initialized.");
            }
            
            generateK();
        } finally {
            stopTiming("initMasterSecret.ServerPreMasterSecretDHT.generateK");
        }
        
        return paramK;
    }
    
    
    /**
     * Unwraps the pre-master secret from the token with the server private 
     * key and derives the master secret from it.
     */
    private void generateK() {
        try {
            if (Util.isDebug()) {
                Util.log("Generate paramK.");
                Util.log("token: " + Util.toHexString(token, ' '));
            }

            Cipher cipherWrap = Cipher.getInstance ("BignWrap");
            byte[] keyHeader = new byte[16];
            Arrays.fill(keyHeader, (byte) 0);
            KeyHeaderWrapParameterSpec spec = new KeyHeaderWrapParameterSpec(keyHeader);
            cipherWrap.init(Cipher.UNWRAP_MODE, this.privateKey, spec);

            SecretKey preMasterSecret = (SecretKey) cipherWrap.unwrap(token, "Generic", Cipher.SECRET_KEY);
            SecretKeyFactory preskf = SecretKeyFactory.getInstance ("Generic");
            // The unwrapped key is turned into its Generic spec and rebuilt by a Generic factory,
            // so BelPRDBelT receives a key produced by that factory rather than the object unwrap
            // returned.
            SecretKeyGenericSpec keySpec = (SecretKeyGenericSpec) preskf.getKeySpec(preMasterSecret, SecretKeyGenericSpec.class);
            preskf = SecretKeyFactory.getInstance ("Generic");
            preMasterSecret = preskf.generateSecret(keySpec);
            
            BelPRDBelT prd = new BelPRDBelT(
                    preMasterSecret, 
                    "master secret", 
                    this.paramC0);
            
            // 48 bytes are drawn, the master secret length used by TLS.
            byte[] masterSecretValue = prd.next(48);
            
            SecretKeyFactory skf = SecretKeyFactory.getInstance("Generic");
            paramK = skf.generateSecret(new SecretKeyGenericSpec(masterSecretValue, null));
            
            // The rebuilt pre-master key is destroyed once the master secret key exists, when it
            // supports Destroyable.
            if (preMasterSecret instanceof Destroyable) {
                ((Destroyable) preMasterSecret).destroy();
            }
            
            if (Util.isDebug()) {
                Util.log("ParamK generated.");
            }
        } catch (Exception e) {
            // Unlike the BDH variant, the original exception is kept as the cause.
            throw new RuntimeException(e);
        }
    }

    
    /**
     * Generates the param c0 as concatenation of client and server random values.
     */
    private void generateC0() {
        if (Util.isDebug()) {
            Util.log("Generate paramC0.");
        }
        
        // Layout is client random then server random; the copies take 32 bytes each, so two
        // 32-byte randoms give a 64-byte c0 with the server bytes at 32 to 63, and a random
        // shorter than 32 bytes makes arraycopy throw.
        this.paramC0 = new byte[clientRandom.length + serverRandom.length];
        System.arraycopy(clientRandom, 0, this.paramC0, 0, 32);
        System.arraycopy(serverRandom, 0, this.paramC0, 32, 32);
        
        if (Util.isDebug()) {
            Util.log("ParamC0 generated.");
        }

    }
    
    public void cleanUp() {
    }
    
}
