/*
 * Carries one public value in a handshake message. The value is built from a BigInteger, read from
 * handshake input, or left empty, and is stored as unsigned magnitude bytes. getBodyLength and
 * writeBody both treat a null or zero-length value as an empty body; otherwise the body is a
 * two-byte length prefix followed by the bytes. Error and debug text comes from a static table
 * filled once at class load.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

import javax.net.ssl.SSLHandshakeException;

/**
 * Handshake message (type 16) carrying a public value as an unsigned
 * big integer.
 */
final class DHPublicValue extends HandshakeMessage {

    private static final String[] strings;

    /**
     * Unsigned magnitude bytes of the value; null means no value is present.
     */
    private byte[]  encoded;

    @Override
    int getMessageType() { return 16; }

    /**
     * Signum 1 makes the bytes read as non-negative, so {0xFF} yields 255 rather than -1.
     */
    BigInteger getPublicValue()
        { return encoded == null ? null : new BigInteger(1, encoded); }


    DHPublicValue(BigInteger value)
    {
        encoded = toUnsignedBytes(value);
    }

    DHPublicValue()
    {
        encoded = null;
    }


    /*
     * Reads the value from the handshake input.
     */
    DHPublicValue(HandshakeInput input) throws IOException {
        // Fewer than two bytes cannot hold the 16-bit length prefix, so the message is rejected
        // before any read.
        if (input.available() < 2) {
            throw new SSLHandshakeException(strings[3]);
        }
        encoded = input.getBytes16();
    }


    /*
     * Render to wire ...
     */
    @Override
    int getBodyLength() { return encoded == null || encoded.length == 0 ? 0 : 2 + encoded.length; }

    @Override
    void writeBody(HandshakeOutput out) throws IOException {
        // Must agree with getBodyLength: an empty value writes nothing, matching length 0; a
        // 3-byte value writes 5 bytes (2 for the length, 3 for the data).
        if (encoded == null || encoded.length == 0) {
            return;
        }
        out.putBytes16(encoded);
    }

    @Override
    void print(PrintStream out) throws IOException {
        out.println(strings[2]);
        // The raw bytes are dumped only when debug is set and the named option is on.
        if (debug != null && Debug.isOn(strings[1])) {
            Debug.println(out, strings[0], encoded);
        }
    }

    /**
     * Each char is XORed with one of five masks, picked by its position modulo 5, so position 5
     * reuses the mask of position 0; the result is interned.
     */
    private static String xorToString(String s) {
        char[] ac = s.toCharArray();
        int i = 0;
        if (ac.length > 0) do {
            char c;
            switch (i % 5) {
                case 0:
                    c = 'r';
                    break;

                case 1:
                    c = '0';
                    break;

                case 2:
                    c = '\f';
                    break;

                case 3:
                    c = '|';
                    break;

                default:
                    c = '-';
                    break;
            }
            ac[i] ^= c;
            i++;
        } while (i < ac.length);
        return (new String(ac)).intern();
    }

    /**
     * The loop walks states -1, 0, 1, 2, decoding the current source and storing it at indexes 0
     * to 3 in turn; state 2 stores the last entry and leaves the loop before the table is
     * published.
     */
    static 
    {
        String as[] = new String[4];
        String as1[] = as;
        int i = 0;
        String s = "";
        int j = -1;
        label0:
        do
        {
            String s1 = xorToString(s);
            switch (j)
            {
            default:
                as1[i] = s1;
                as1 = as;
                i = 1;
                s = "";
                j = 0;
                break;

            case 0:
                as1[i] = s1;
                as1 = as;
                i = 2;
                s = "";
                j = 1;
                break;

            case 1:
                as1[i] = s1;
                as1 = as;
                i = 3;
                s = "";
                j = 2;
                break;

            case 2:
                as1[i] = s1;
                break label0;
            }
        } while (true);
        strings = as;
    }
}
