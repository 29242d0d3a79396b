package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 1964 MIC token.
 */
class TokenParts {

    private int algorithm;

    private byte[] signature;

    private byte[] checksum;

    private byte[] payload;

    /**
     * @param algorithm the token algorithm named by SGN_ALG
     * @param signature the 8 header bytes the checksum covers
     * @param checksum the 8 SND_SEQ bytes
     * @param payload the SGN_CKSUM bytes
     */
    TokenParts(int algorithm, byte[] signature, byte[] checksum, byte[] payload) {
        this.algorithm = algorithm;
        this.signature = signature;
        this.checksum = checksum;
        this.payload = payload;
    }

    int getAlgorithm() {
        return algorithm;
    }

    byte[] getSignature() {
        return signature;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getPayload() {
        return payload;
    }
}
