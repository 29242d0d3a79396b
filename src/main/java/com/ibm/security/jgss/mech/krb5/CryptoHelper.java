/*
 * Packs a sequence number into the 8-byte SND_SEQ field and reads it back, using only the low four
 * bytes.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The 8-byte big-endian SND_SEQ field of RFC 4121 tokens.
 */
class CryptoHelper {

    byte[] encodeSeq(int seq) {
        byte[] low = new byte[4];
        Krb5TokenBase.writeBigEndianInt(seq, low);
        byte[] out = new byte[8];
        System.arraycopy(low, 0, out, 4, 4);
        return out;
    }

    /**
     * Bytes 0 to 3 are ignored. The array needs at least eight bytes.
     */
    int decodeSeq(byte[] seq) {
        byte[] low = new byte[4];
        System.arraycopy(seq, 4, low, 0, 4);
        return Krb5TokenBase.readBigEndianInt(low);
    }
}
