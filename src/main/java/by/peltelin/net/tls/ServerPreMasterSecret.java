/*
 * Server side of the BDH pre-master secret exchange. The constructor creates an ephemeral key pair
 * and extracts P, G and the public value Va, which getServerParams hands out. The client's Vb
 * arrives through setClientParams and both randoms through their setters. generate needs all
 * three: it first forms c0 from the randoms, then derives the shared key K from Vb and the server
 * private key and returns K. cleanUp destroys the key pair afterwards, and getParamC0 exposes the
 * c0 from the last generate.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.pkcs11.provider.bign.SecretKeyAvTLSMasterSecret;
import by.peltelin.crypto.provider.AvTLSMasterSecretParameterSpec;
import by.peltelin.crypto.provider.Destroyable;
import by.peltelin.crypto.provider.KeyBdhSpec;
import by.peltelin.crypto.provider.KeyPairGenParameterBdhImpl;
import by.peltelin.crypto.provider.PublicVB;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Class for server implementation of AvTLS master secret calculation.
 */
class ServerPreMasterSecret extends TimingLog implements PreMasterSecret<ServerBDHParams, ClientBDHParams, SecretKeyAvTLSMasterSecret>, OldAvTLSFirstTimeGeneratedParamC0Container {
    private static final String DOMAIN_PARAMSET_OID = "1.3.6.1.4.1.12656.7.2.2";
    
    /**
     * Shared key.
     */
    private SecretKey paramK;
    
    /**
     * c0 param's value.
     */
    private byte[] paramC0; 
    
    /**
     * Server key, created by BDH algorithm.
     */
    private PublicKey publicKey;
    
    /**
     * Server private key, created by BDH algorithm.
     */
    private PrivateKey privateKey;
    
    /**
     * vb parameter's value.
     */
    private byte[] paramVb;
    
    /**
     * Parameter P for BDH.
     */
    private byte[] paramP;
    
    /**
     * Parameter G for BDH.
     */
    private byte[] paramG;
    
    /**
     * Parameter Va for BDH.
     */
    private byte[] paramVa;
    
    /**
     * Client random value.
     */
    private byte[] clientRandom;

    /**
     * Server random value.
     */
    private byte[] serverRandom;
    
    
    /**
     * Constructor. Responsible for BDH keys generation.
     */
    ServerPreMasterSecret() {
        try {
            KeyPairGenParameterBdhImpl kpgSpec =  
                new KeyPairGenParameterBdhImpl(
                        BDH.PARAM_L,
                        BDH.PARAM_R,
                        BDH.PARAM_P,
                        BDH.PARAM_G,
                        null
                );

            // A fresh ephemeral key pair is generated for each instance, so each instance
            // publishes its own Va.
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("BDHEphemer");
            kpGen.initialize(kpgSpec);
            KeyPair kp = kpGen.generateKeyPair();
            
            publicKey = kp.getPublic();
            
            KeyFactory kf = KeyFactory.getInstance("BDH");
            // The public key is converted to a KeyBdhSpec to obtain its raw P, G and value bytes,
            // which are what ServerBDHParams carries.
            KeyBdhSpec keySpec = kf.getKeySpec(publicKey, KeyBdhSpec.class);
            paramP = keySpec.getP();
            paramG = keySpec.getG();
            paramVa = keySpec.getValue();
            
            privateKey = kp.getPrivate();
        } catch (Exception e) {
            e.printStackTrace();
            // Any provider failure is rethrown unchecked with only its message, so construction
            // either yields a full key pair or throws.
            throw new RuntimeException(e.getMessage());
        }
    }
    
    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.PreMasterSecret#getServerParams()
     */
    public ServerBDHParams getServerParams() {
        try {
            return new ServerBDHParams(paramP, paramG, paramVa);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.PreMasterSecret#setServerParams(java.lang.Object)
     */
    public void setServerParams(ServerBDHParams params) {
        // Replaces the values getServerParams returns; privateKey stays as generated by the
        // constructor.
        paramP = params.getParamP();
        paramG = params.getParamG();
        paramVa = params.getParamVa();
    }

    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.PreMasterSecret#getClientParams()
     */
    public ClientBDHParams getClientParams() {
        // paramVb is null until setClientParams has been called, and the returned params then hold
        // null.
        return new ClientBDHParams(paramVb);
    }

    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.PreMasterSecret#setClientRandom(byte[])
     */
    public void setClientRandom(byte[] random) {
        // Stored by reference, not copied; generate reads it when forming c0.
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
    public void setClientParams(ClientBDHParams params) {
        paramVb = params.getParamVb();
    }

    
    /**
     * Generates the shared key and the param c0 using client and server BDH 
     * parameters. 
     */
    public SecretKeyAvTLSMasterSecret generate() {
        // Both randoms are checked first, so a missing one fails before any timing or derivation
        // starts.
        if (clientRandom == null) {
            throw new RuntimeException("Client random not initialized.");
        }

        if (serverRandom == null) {
            throw new RuntimeException("Server random not initialized.");
        }
        
        startTiming("initMasterSecret.ServerPreMasterSecret.generateC0");
        try {
            // c0 is formed before the Vb check below, so paramC0 is updated even when generate
            // then throws for a missing Vb.
            generateC0();
        } finally {
            stopTiming("initMasterSecret.ServerPreMasterSecret.generateC0");
        }
        
        startTiming("initMasterSecret.ServerPreMasterSecret.generateK");
        try {
            if (paramVb == null) {
                throw new RuntimeException("Parameter vb value not initialized.");
            }
            
            generateK();
        } finally {
            stopTiming("initMasterSecret.ServerPreMasterSecret.generateK");
        }
        
        // The cast needs the AvTLSMasterSecret key generator to return a
        // SecretKeyAvTLSMasterSecret; any other key type throws ClassCastException here.
        return (SecretKeyAvTLSMasterSecret) paramK;
    }
    
    
    /**
     * Destroys the server keys where they support it.
     */
    private void destroyKeys() {
        // Only keys that implement Destroyable are destroyed and cleared; other keys keep their
        // references.
        if (privateKey instanceof Destroyable) {
            ((Destroyable) privateKey).destroy();
            privateKey = null;
        }

        if (publicKey instanceof Destroyable) {
            ((Destroyable) publicKey).destroy();
            publicKey = null;
        }
    }

    
    /**
     * Generates the shared key using the client vb value and the server 
     * private key.
     */
    private void generateK() {
        try {
            if (Util.isDebug()) {
                Util.log("Generate paramK.");
            }
            
            // Vb is wrapped as the client's public value and combined with the server private key
            // by the AvTLSMasterSecret key generator to give K.
            PublicVB publicVb = new PublicVB(paramVb);
            KeyGenerator kg = KeyGenerator.getInstance("AvTLSMasterSecret");
            kg.init(new AvTLSMasterSecretParameterSpec(
                    publicVb,
                    privateKey));
            
            paramK = kg.generateKey();
            
            if (Util.isDebug()) {
                Util.log("ParamK generated.");
            }
        } catch (Exception e) {
            // Rethrown unchecked with only the message text.
            throw new RuntimeException(e.getMessage());
        }
    }

    
    /**
     * Generates the param c0 as XOR of the client and server random values.
     */
    private void generateC0() {
        if (Util.isDebug()) {
            Util.log("Generate paramC0.");
        }
        
        // Output length follows the client random; serverRandom must be at least as long, or the
        // loop throws ArrayIndexOutOfBoundsException.
        byte[] result = new byte[clientRandom.length];

        for (int i = 0; i < clientRandom.length; i++) {
            // Byte-wise XOR: client byte 0x0F with server byte 0xF0 gives 0xFF.
            result[i] = (byte) (clientRandom[i] ^ serverRandom[i]);
        }

        paramC0 = result;
        
        if (Util.isDebug()) {
            Util.log("ParamC0 generated.");
        }

    }
    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.OldAvTLSFirstTimeGeneratedParamC0Container#getParamC0()
     */
    public byte[] getParamC0() {
        // Returns the live array; null before the first generate.
        return paramC0;
    }
    
    /* (non-Javadoc)
     * @see by.peltelin.net.tls.PreMasterSecret#cleanUp()
     */
    public void cleanUp() {
        destroyKeys();
    }

}
