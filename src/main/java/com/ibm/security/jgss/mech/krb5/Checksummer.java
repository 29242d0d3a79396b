package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;

import sun.security.krb5.internal.crypto.ArcFourHmac;

/**
 * The SND_SEQ field of RC4-HMAC tokens (RFC 4757): the big-endian sequence
 * number and four direction bytes, RC4-encrypted under a key derived from
 * the token's checksum; the JDK's ArcFourHmac does the cipher work.
 */
class Checksummer {

    private static final int SEQ_USAGE = 0;

    private boolean initiator;

    private byte[] checksum;

    private EncryptionKey key;

    /**
     * @param initiator on sending, whether the sender is the initiator; on
     * receiving, whether the receiver is
     */
    Checksummer(boolean initiator, byte[] checksum, EncryptionKey key) {
        this.initiator = initiator;
        this.checksum = checksum;
        this.key = key;
    }

    byte[] encryptSequenceNumber(int seq) throws GSSException {
        byte[] plain = new byte[8];
        Krb5TokenBase.writeBigEndianInt(seq, plain);
        byte fill = initiator ? 0 : (byte) 0xff;
        for (int i = 4; i < 8; i++) {
            plain[i] = fill;
        }
        try {
            return ArcFourHmac.encryptSeq(key.getBytes(), SEQ_USAGE, checksum, plain, 0, 8);
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    int decryptSequenceNumber(byte[] encrypted) throws GSSException {
        byte[] plain;
        try {
            plain = ArcFourHmac.decryptSeq(key.getBytes(), SEQ_USAGE, checksum, encrypted, 0, 8);
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
        byte fill = initiator ? (byte) 0xff : 0;
        for (int i = 4; i < 8; i++) {
            if (plain[i] != fill) {
                throw new GSSException(GSSException.BAD_MIC, 0, "sequence number direction");
            }
        }
        return Krb5TokenBase.readBigEndianInt(plain);
    }
}
