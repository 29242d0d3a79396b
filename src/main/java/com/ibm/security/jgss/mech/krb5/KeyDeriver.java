/*
 * Derives a per-token RC4 key in two HMAC-MD5 steps: the stored key signs the usage constant, and
 * that result signs the sequence bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * The RC4 key of an RC4-HMAC Wrap token (RFC 4757 7.3):
 * HMAC-MD5(HMAC-MD5(key, usage), sequence bytes).
 */
class KeyDeriver {

    private EncryptionKey key;

    private byte[] seq;

    private int usage;

    KeyDeriver(EncryptionKey key, byte[] seq, int usage) {
        this.key = key;
        this.seq = seq;
        this.usage = usage;
    }

    byte[] derive() throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        // The same Mac object serves both steps, and the first step's output becomes the key of
        // the second.
        byte[] usageKey = CryptoUtil.hmac(mac, key.getBytes(), CryptoUtil.constantBytes(usage));
        return CryptoUtil.hmac(mac, usageKey, seq);
    }
}
