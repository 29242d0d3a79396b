package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders.
 */
class RandomBytes {

    private static final SecureRandom random = new SecureRandom();

    static byte[] generate(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }
}
