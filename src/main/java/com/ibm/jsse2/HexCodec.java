/*
 * Turns a byte array into lowercase hex digits with no separators.
 */
package com.ibm.jsse2;

import java.util.HexFormat;

final class HexCodec {

    private HexCodec() {
    }

    static String toHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
