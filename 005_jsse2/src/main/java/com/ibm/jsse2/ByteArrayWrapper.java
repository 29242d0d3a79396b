package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

/**
 * A simple wrapper class for a byte array.
 */
final class ByteArrayWrapper {

    private final byte bytes[];

    /**
     * Generates a wrapped byte array initialized with random values.
     *
     * @param createRandomBytes whether to create a random array of bytes
     * @param rng optional random generator to use
     */
    ByteArrayWrapper(boolean createRandomBytes, SecureRandom rng) {
        bytes = (createRandomBytes && rng != null) ?
                    (new RandomBytes(rng).bytes) : new byte[0];
    }

    /**
     * Wrap the specified byte array.
     *
     * @param sessionId the ByteArray to be wrapped
     */
    ByteArrayWrapper(byte sessionId[]) {
        bytes = sessionId.clone();
    }

    /**
     * Returns the length of the underlying byte array.
     */
    int size() {
        return bytes.length;
    }

    /**
     * Returns the underlying byte array.
     */
    byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * Returns a string representation of this object.
     */
    @Override
    public String toString() {
        if (bytes.length == 0) {
            return "";
        }

        return ByteFormatter.format(bytes);
    }

    /**
     * Return the computed hashcode.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /**
     * Compares this object with the specified object.
     *
     * @param obj the object to be compared
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof ByteArrayWrapper) {
            ByteArrayWrapper wrapped = (ByteArrayWrapper) obj;
            return MessageDigest.isEqual(bytes, wrapped.bytes);
        }

        return false;
    }

    void checkLength(int maxLen) throws SSLProtocolException {
        // Check the byte array against the fixed maximum length
        if (bytes.length > maxLength) {
            throw new SSLProtocolException(strings[1]
                        + bytes.length + strings[0]);
        }
    }
    private final static int maxLength = 32;
    private static final String[] strings;
    static {
        String[] t = new String[2];
        int offset = 0;
        String s = "";
        int len = s.length();
        char k = 7;
        int pos = -1;
        step: do {
            String data;
            data = s.substring(++pos, pos + k);
            {
                char[] chars;
                int key;
                chars = data.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    switch (i % 7) {
                    case 0:
                        key = 4;
                        break;
                    case 1:
                        key = 27;
                        break;
                    case 2:
                        key = 91;
                        break;
                    case 3:
                        key = 92;
                        break;
                    case 4:
                        key = 33;
                        break;
                    case 5:
                        key = 53;
                        break;
                    default:
                        key = 66;
                    }
                    chars[i] ^= key ^ 16;
                }
                data = new String(chars).intern();
            }
            t[offset++] = data;
            pos += k;
            if (pos < len) {
                k = s.charAt(pos);
                continue step;
            }
            break step;
        } while (true);
        strings = t;
    }
}
