package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

import java.security.GeneralSecurityException;

import sun.security.krb5.internal.crypto.Aes128;
import sun.security.krb5.internal.crypto.Aes256;

/**
 * AES-CTS-HMAC-SHA1-96 decryption (RFC 3962) with a raw key of 16 or 32
 * bytes; the JDK's Aes128 / Aes256 do the work.
 */
public class Decrypter {

    private byte[] decrypted;

    /**
     * Decrypts and checks the cipher text (a null iv is the zero block);
     * the plain text, its confounder removed, is then kept for decryptedData.
     */
    public void decrypt(byte[] cipher, byte[] key, byte[] iv, int usage) throws KrbException {
        if (iv == null) {
            iv = new byte[16];
        }
        try {
            decrypted = key.length == 16 ? Aes128.decrypt(key, usage, iv, cipher, 0, cipher.length)
                    : Aes256.decrypt(key, usage, iv, cipher, 0, cipher.length);
        } catch (GeneralSecurityException e) {
            throw new KrbException(e);
        }
    }

    /**
     * The plain text of the last decrypt call.
     */
    public byte[] decryptedData(byte[] data) {
        return decrypted;
    }
}
