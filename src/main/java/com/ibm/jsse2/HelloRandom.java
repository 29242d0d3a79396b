package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/**
 * The 32-byte random of a ClientHello or ServerHello: the time in seconds in
 * the first four bytes, random bytes in the others.
 */
final class HelloRandom {

    final byte[] bytes = new byte[32];

    HelloRandom(SecureRandom random) {
        random.nextBytes(bytes);
        int seconds = (int) (System.currentTimeMillis() / 1000);
        bytes[0] = (byte) (seconds >> 24);
        bytes[1] = (byte) (seconds >> 16);
        bytes[2] = (byte) (seconds >> 8);
        bytes[3] = (byte) seconds;
    }

    HelloRandom(HandshakeInput input) throws IOException {
        input.read(bytes, 0, bytes.length);
    }

    void write(HandshakeOutput out) {
        out.write(bytes, 0, bytes.length);
    }

    void print(PrintStream stream) {
        stream.println(java.util.HexFormat.of().formatHex(bytes));
    }
}
