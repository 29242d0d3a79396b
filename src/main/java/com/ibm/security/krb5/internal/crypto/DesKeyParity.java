package com.ibm.security.krb5.internal.crypto;

/**
 * DES key parity: each byte of a key gets odd parity in its lowest bit.
 */
class DesKeyParity {

    static void setParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xfe;
            key[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
        }
    }
}
