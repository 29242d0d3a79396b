/*
 * Models a handshake extension whose body is one byte array with a 16-bit length prefix. The array
 * comes from a BigInteger, is read from handshake input, or is left null. It reads back as a
 * non-negative BigInteger. The encoded length counts the two prefix bytes, and null or empty data
 * encodes as nothing at all, so getLength and encodeTo must stay in step. The string table is
 * unmasked once at class load and used only for messages and debug output.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

import javax.net.ssl.SSLHandshakeException;

final class ByteArrayExtension extends HandshakeMessage
{
    private byte data[];
    private static final String strings[];

    // Reverses the position-dependent XOR mask of the string constants.
    static
    {
        String encoded[] = { "", "", "", "" };
        String decoded[] = new String[4];
        // Each character is XORed with a mask chosen by its position modulo 5, and the cycle
        // repeats every five characters: position 6 gives 6 % 5 = 1 and mask 46. The result is
        // interned.
        for(int n = 0; n < encoded.length; n++)
        {
            char chars[] = encoded[n].toCharArray();
            int k = 0;
            do
            {
                int mask;
                switch(k % 5)
                {
                case 0:
                    mask = 83;
                    break;

                case 1:
                    mask = 46;
                    break;

                case 2:
                    mask = 17;
                    break;

                case 3:
                    mask = 32;
                    break;

                default:
                    mask = 14;
                    break;
                }
                chars[k] = (char)(chars[k] ^ mask);
                k++;
            } while(k < chars.length);
            decoded[n] = (new String(chars)).intern();
        }
        strings = decoded;
    }

    @Override
    int getType()
    {
        return 16;
    }

    BigInteger getBigInteger()
    {
        // The signum argument 1 reads the bytes as an unsigned big-endian magnitude, so a leading
        // byte at or above 0x80 still yields a positive value. Null data gives null, not zero.
        return data != null ? new BigInteger(1, data) : null;
    }

    ByteArrayExtension(BigInteger value)
    {
        data = toByteArray(value);
    }

    ByteArrayExtension()
    {
        data = null;
    }

    ByteArrayExtension(HandshakeInput input) throws IOException
    {
        // At least the two length bytes must be present before getBytes16 runs. With fewer, the
        // handshake fails here instead of reading past the input.
        if(input.available() >= 2)
        {
            data = input.getBytes16();
            return;
        } else
        {
            throw new SSLHandshakeException(strings[3]);
        }
    }

    @Override
    int getLength()
    {
        // With three data bytes the result is 3 + 2 = 5. Null or empty data gives 0, matching
        // encodeTo, which then writes nothing.
        return data != null && data.length != 0 ? data.length + 2 : 0;
    }

    @Override
    void encodeTo(HandshakeOutput output) throws IOException
    {
        if(data != null && data.length != 0)
            output.putBytes16(data);
    }

    @Override
    void printTo(PrintStream stream) throws IOException
    {
        stream.println(strings[1]);
        if(debug != null && Debug.isOn(strings[2]))
            Debug.println(stream, strings[0], data);
    }

}
