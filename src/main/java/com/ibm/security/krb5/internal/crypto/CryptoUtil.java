package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Primitives of the RC4-HMAC encryption type (RFC 4757).
 */
public class CryptoUtil {

    /**
     * The label from which the signing key is derived.
     */
    public static final byte[] SIGNATURE_KEY_LABEL = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    private CryptoUtil() {
    }

    /**
     * A key usage number as the 4 little-endian bytes RFC 4757 mixes into
     * its HMACs.
     */
    public static byte[] constantBytes(int usage) {
        return new byte[] {(byte) usage, (byte) (usage >>> 8), (byte) (usage >>> 16), (byte) (usage >>> 24)};
    }

    /**
     * RC4 over len bytes of data from off, with the given key.
     */
    public static byte[] crypt(byte[] key, byte[] data, int off, int len, boolean decrypt)
            throws GeneralSecurityException {
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return rc4.doFinal(data, off, len);
    }

    public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws GeneralSecurityException {
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }
}
