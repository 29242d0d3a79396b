/*
 * Wraps a byte array as a value with content-based equality and hashing, so two instances holding
 * the same bytes compare equal. The bytes are either drawn from RandomBytes or supplied by the
 * caller. copyBytes hands out copies, so callers never touch the held array through it.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

final class ByteArrayValue
{
    private byte[] bytes;
    private static String separator;
    
    static {
        separator = decode("");
    }
    
    /**
     * When b is false the value is an empty array of length 0, which prints as {}.
     */
    ByteArrayValue(final boolean b, final SecureRandom secureRandom) {
        if (b) {
            this.bytes = new RandomBytes(secureRandom).bytes;
        }
        else {
            this.bytes = new byte[0];
        }
    }
    
    /**
     * Keeps the given array itself, not a copy, so later changes the caller makes to it show
     * through in this value.
     */
    ByteArrayValue(final byte[] bytes) {
        this.bytes = bytes;
    }
    
    int length() {
        return this.bytes.length;
    }
    
    byte[] copyBytes() {
        return this.bytes.clone();
    }
    
    @Override
    public String toString() {
        final int length = this.bytes.length;
        final StringBuffer sb = new StringBuffer(10 + 2 * length);
        sb.append("{");
        for (int i = 0; i < length; ++i) {
            // Masking with 255 prints each byte as unsigned, so byte -1 appears as 255.
            sb.append(255 & this.bytes[i]);
            if (i != length - 1) {
                sb.append(ByteArrayValue.separator);
            }
        }
        sb.append("}");
        return sb.toString();
    }
    
    @Override
    public int hashCode() {
        int n = 0;
        for (int i = 0; i < this.bytes.length; ++i) {
            // Sums the signed bytes, e.g. {1, -1} gives 0; equal arrays always give equal sums,
            // which keeps this consistent with equals.
            n += this.bytes[i];
        }
        return n;
    }
    
    @Override
    public boolean equals(final Object o) {
        // instanceof also rejects null, so no separate null check is needed.
        if (!(o instanceof ByteArrayValue)) {
            return false;
        }
        final byte[] bytes = ((ByteArrayValue)o).copyBytes();
        if (bytes.length != this.bytes.length) {
            return false;
        }
        for (int i = 0; i < this.bytes.length; ++i) {
            if (bytes[i] != this.bytes[i]) {
                return false;
            }
        }
        return true;
    }
    
    // XOR-decodes a string constant with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        final int length = chars.length;
        int i = 0;
        do {
            int n;
            switch (i % 5) {
                case 0:
                    n = 115;
                    break;
                case 1:
                    n = 6;
                    break;
                case 2:
                    n = 71;
                    break;
                case 3:
                    n = 15;
                    break;
                default:
                    n = 6;
                    break;
            }
            chars[i] ^= (char)n;
            ++i;
        } while (i < length);
        return new String(chars).intern();
    }
}
