package by.peltelin.net.tls;

/**
 * Record protection of TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT: keys from the master secret and the
 * randoms with BelPRDBelT, belt-mac over sequence number, header and fragment, belt-ctr
 * encryption of fragment and MAC.
 */
class SecurityParametersDHT extends SecurityParameters {

    @Override
    String getCipherAlgorithm() {
        return "Belt";
    }

    @Override
    String getTransformation() {
        return "Belt/CTR/NoPadding";
    }

    @Override
    String getMacAlgorithm() {
        return "BeltMAC";
    }

    @Override
    int getIvLength() {
        return 16;
    }

    @Override
    byte[] getSeed(SSLSession session, Random clientRandom, Random serverRandom) {
        return concat(serverRandom.getEncoded(), clientRandom.getEncoded());
    }
}
