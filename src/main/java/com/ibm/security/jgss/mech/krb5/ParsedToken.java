package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 1964 Wrap token.
 */
class ParsedToken {

    private int algorithm;

    private int tokenId;

    private byte[] header;

    private byte[] sequenceBytes;

    private byte[] hmac;

    private byte[] data;

    /**
     * @param algorithm the token algorithm named by SGN_ALG
     * @param tokenId the QOP named by SEAL_ALG (9: not encrypted)
     * @param header the 8 header bytes
     * @param sequenceBytes the 8 SND_SEQ bytes
     * @param hmac the SGN_CKSUM bytes
     * @param data the (encrypted) confounder, data and padding
     */
    ParsedToken(int algorithm, int tokenId, byte[] header, byte[] sequenceBytes, byte[] hmac, byte[] data) {
        this.algorithm = algorithm;
        this.tokenId = tokenId;
        this.header = header;
        this.sequenceBytes = sequenceBytes;
        this.hmac = hmac;
        this.data = data;
    }

    int getAlgorithm() {
        return algorithm;
    }

    int getTokenId() {
        return tokenId;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getSequenceBytes() {
        return sequenceBytes;
    }

    byte[] getHmac() {
        return hmac;
    }

    byte[] getData() {
        return data;
    }
}
