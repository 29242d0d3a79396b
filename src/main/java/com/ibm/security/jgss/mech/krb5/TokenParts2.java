package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 4121 MIC token.
 */
class TokenParts2 {

    private byte[] algorithm;

    private byte[] subkey;

    private byte[] seqNumber;

    private byte[] peerKey;

    /**
     * @param algorithm the 8 SND_SEQ bytes
     * @param subkey the 16 header bytes the checksum covers
     * @param seqNumber the checksum bytes
     * @param peerKey the peer key the receiving token holds
     */
    TokenParts2(byte[] algorithm, byte[] subkey, byte[] seqNumber, byte[] peerKey) {
        this.algorithm = algorithm;
        this.subkey = subkey;
        this.seqNumber = seqNumber;
        this.peerKey = peerKey;
    }

    byte[] getAlgorithm() {
        return algorithm;
    }

    byte[] getSubkey() {
        return subkey;
    }

    byte[] getSeqNumber() {
        return seqNumber;
    }

    byte[] getPeerKey() {
        return peerKey;
    }
}
