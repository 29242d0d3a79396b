/*
 * Fills a new array of the requested size from a single shared SecureRandom.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders.
 */
public class RandomBytes {

    private static final SecureRandom random = new SecureRandom();

    public static byte[] generate(int size) {
        // A size of 0 gives an empty array, and a negative size throws NegativeArraySizeException.
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }
}
