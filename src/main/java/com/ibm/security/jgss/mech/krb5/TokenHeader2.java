package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 4121 Wrap token.
 */
class TokenHeader2 {

    private byte[] header;

    private byte[] payloadBytes;

    /**
     * @param header the 16 header bytes
     * @param payloadBytes the bytes after the header, rotation undone
     */
    TokenHeader2(byte[] header, byte[] payloadBytes) {
        this.header = header;
        this.payloadBytes = payloadBytes;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getPayloadBytes() {
        return payloadBytes;
    }

    boolean isPrivacy() {
        return (header[2] & 2) != 0;
    }

    /**
     * The header as the checksum covers it: EC and RRC set to zero.
     */
    byte[] getKey() {
        byte[] key = header.clone();
        for (int i = 4; i < 8; i++) {
            key[i] = 0;
        }
        return key;
    }

    /**
     * The EC field: the length of the checksum that follows the data.
     */
    int getSignatureLength() {
        return ((header[4] & 0xff) << 8) | (header[5] & 0xff);
    }

    byte[] getSequence() {
        byte[] seq = new byte[8];
        System.arraycopy(header, 8, seq, 0, 8);
        return seq;
    }
}
