/*
 * Exercises Des3EType's failure paths: encrypt, decrypt and string-to-key each end in
 * KrbCryptoException, with encrypt's message naming NoSuchAlgorithmException, while wrong key, IV
 * and ciphertext lengths are refused earlier with IllegalArgumentException.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Des3ETypeTest {

    /**
     * 24 bytes passes the key-length check that a 16-byte key fails below.
     */
    private static final byte[] KEY = new byte[24];

    @Test
    void everyCipherPathStopsAtTheHiddenCipherName() {
        Des3EType des3 = new Des3EType();
        // des3encrypt: Cipher.getInstance(strings[19]), the transformation name is in the empty table
        KrbCryptoException e = assertThrows(KrbCryptoException.class, () -> des3.encrypt("data".getBytes(), KEY, 11));
        assertTrue(e.getMessage().startsWith("java.security.NoSuchAlgorithmException"), e.getMessage());
        // 36 bytes gets past the length check that 19 bytes fails, so decrypt throws
        // KrbCryptoException rather than IllegalArgumentException.
        byte[] tampered = new byte[36];
        tampered[3] ^= 1;
        assertThrows(KrbCryptoException.class, () -> des3.decrypt(tampered, KEY, 11));
        assertThrows(KrbCryptoException.class, () -> Des3EType.stringToKey("password", "ATHENA.MIT.EDUraeburn"));
        assertNull(des3.decryptedData(null));
    }

    @Test
    void inputsAreCheckedBeforeAnyCipherWork() {
        Des3EType des3 = new Des3EType();
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt("d".getBytes(), new byte[16], 11));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt("d".getBytes(), KEY, new byte[4], 11));
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[19], KEY, 11));
        // Overloads without a key usage number throw UnsupportedOperationException whatever their
        // inputs.
        assertThrows(UnsupportedOperationException.class, () -> des3.encrypt("d".getBytes(), KEY));
        assertThrows(UnsupportedOperationException.class, () -> des3.decrypt(new byte[32], KEY, new byte[8]));
    }
}
