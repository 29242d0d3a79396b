package com.ibm.jsse2;

import java.security.SecureRandom;

/*
 * 32 random bytes, the length of a session id.
 */
final class RandomBytes {

    final byte[] bytes = new byte[32];

    RandomBytes(SecureRandom random) {
        random.nextBytes(bytes);
    }
}
