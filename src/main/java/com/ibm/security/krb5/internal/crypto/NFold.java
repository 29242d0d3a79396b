package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961, 5.1: stretches or shrinks input bytes to a
 * given length, with rotations and one's-complement addition.
 */
class NFold {

    private final byte[] input;

    NFold(String str) {
        input = str.getBytes(StandardCharsets.UTF_8);
    }

    NFold(byte[] bytes) {
        input = bytes;
    }

    byte[] fold(int outBytes) {
        int inBytes = input.length;
        int a = outBytes;
        int b = inBytes;
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        int lcm = outBytes * inBytes / a;
        byte[] out = new byte[outBytes];
        int carry = 0;
        for (int i = lcm - 1; i >= 0; i--) {
            // the bit where byte i starts in the input rotated 13 bits per copy
            int msbit = (((inBytes << 3) - 1) + (((inBytes << 3) + 13) * (i / inBytes))
                    + ((inBytes - (i % inBytes)) << 3)) % (inBytes << 3);
            carry += ((((input[((inBytes - 1) - (msbit >>> 3)) % inBytes] & 0xff) << 8)
                    | (input[(inBytes - (msbit >>> 3)) % inBytes] & 0xff)) >>> ((msbit & 7) + 1)) & 0xff;
            carry += out[i % outBytes] & 0xff;
            out[i % outBytes] = (byte) carry;
            carry >>>= 8;
        }
        for (int i = outBytes - 1; carry != 0 && i >= 0; i--) {
            carry += out[i] & 0xff;
            out[i] = (byte) carry;
            carry >>>= 8;
        }
        return out;
    }
}
