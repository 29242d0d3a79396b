/*
 * Computes the SGN_CKSUM of an RFC 1964 token over header then data, with the algorithm taken from
 * the Krb5Context, and compares it with a received one. To check a token, call parse, which
 * computes the checksum into a fresh object, then call verify on that returned object. The
 * checksum field is set only by parse.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

import sun.security.krb5.internal.crypto.ArcFourHmac;
import sun.security.krb5.internal.crypto.Des3;

/**
 * The SGN_CKSUM of an RFC 1964 token over its 8 header bytes and data:
 * DES MAC MD5 (algorithm 2), HMAC-MD5 of RFC 4757 (4, first 8 bytes) or
 * HMAC-SHA1-DES3-KD (5).
 */
class Krb5Checksum {

    private static final int SIGN_USAGE = 23;

    private static final int RC4_SIGN_USAGE = 15;

    private byte[] header;

    private byte[] data;

    private EncryptionKey key;

    private Krb5Context context;

    private byte[] checksum;

    Krb5Checksum(byte[] header, byte[] data, EncryptionKey key, Krb5Context context, boolean sign) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.context = context;
    }

    byte[] encode() throws GSSException {
        try {
            byte[] input = new byte[header.length + data.length];
            System.arraycopy(header, 0, input, 0, header.length);
            System.arraycopy(data, 0, input, header.length, data.length);
            // With algorithm 2, the 16-byte MD5 of header and data is DES-CBC encrypted with a
            // zero IV, and the last 8-byte block is the MAC. Algorithm 4 keeps the first 8 bytes
            // of the HMAC, and algorithm 5 returns the DES3 checksum whole.
            switch (context.getAlgorithm()) {
                case 2:
                    byte[] digest = MessageDigest.getInstance("MD5").digest(input);
                    Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
                    des.init(Cipher.ENCRYPT_MODE, Krb5TokenBase.desKey(key.getBytes()), new IvParameterSpec(new byte[8]));
                    byte[] mac = des.doFinal(digest);
                    byte[] last8 = new byte[8];
                    System.arraycopy(mac, mac.length - 8, last8, 0, 8);
                    return last8;
                case 4:
                    byte[] hmac = ArcFourHmac.calculateChecksum(key.getBytes(), RC4_SIGN_USAGE, input, 0, input.length);
                    byte[] first8 = new byte[8];
                    System.arraycopy(hmac, 0, first8, 0, 8);
                    return first8;
                case 5:
                    return Des3.calculateChecksum(key.getBytes(), SIGN_USAGE, input, 0, input.length);
                default:
                    throw new GSSException(GSSException.BAD_QOP, 0, "algorithm " + context.getAlgorithm());
            }
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    /**
     * Computes the checksum and returns a copy of this object holding it.
     */
    Krb5Checksum parse() throws GSSException {
        Krb5Checksum computed = new Krb5Checksum(header, data, key, context, true);
        computed.checksum = encode();
        return computed;
    }

    /**
     * MessageDigest.isEqual compares the whole arrays in time that does not depend on where they
     * first differ.
     */
    boolean verify(byte[] received) {
        return MessageDigest.isEqual(checksum, received);
    }
}
