/*
 * Reads Kerberos protocol fields from a buffered byte stream: fixed two-byte and four-byte
 * big-endian integers, an integer of caller-chosen width, and length-prefixed byte blocks that
 * readString turns into text. readCountedBytes reads a four-byte count through readInt, checks it
 * against what the buffer reports as available, then reads the payload. readString builds on it
 * with a charset chosen once in the static initializer. Messages and debug text come from the
 * strings table, built at class load by passing each literal through toXorChars and then
 * fromXorChars.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * <p>
 * This class is used to read a stream from the KRB protocol to the Java data
 * types.
 */
public class KrbInputStream extends BufferedInputStream {

    /**
     * Read only by readVariableInt, which puts the first byte in the most significant position
     * while this is true; nothing in this class changes it.
     */
    private boolean bigEndian = true;

    private static Charset charset;

    /**
     * Holds the latest value from readLastShort and stays 1283 until that method is first called.
     */
    protected int lastValue = 1283;
    private static final String[] strings = new String[] {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")) };

    public KrbInputStream(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Packs size bytes into an int by shifting byte i left by (size - i - 1) * 8 in big-endian
     * mode, so bytes 0x01 0x02 0x03 with size 3 give 0x010203. Fewer than size bytes raises
     * EOFException, and a size of zero returns 0.
     */
    public int readVariableInt(int size) throws IOException {
        byte[] b = new byte[size];

        int result = 0;

        if (readNBytes(b, 0, size) != size) {
            throw new EOFException();
        }

        for (int i = 0; i < size; i++) {
            if (bigEndian) {
                result |= (b[i] & 0xff) << ((size - i - 1) * 8);
            }
            else {
                // In little-endian mode byte i goes to bit i * 8 and up, so the same three bytes
                // give 0x030201.
                result |= (b[i] & 0xff) << (i * 8);
            }
        }

        return result;
    }

    public int readShort() throws IOException {
        return readInt16();
    }

    public int readInt() throws IOException {
        return readInt32();
    }

    /**
     * Unlike readShort, this keeps the value in the protected lastValue field.
     */
    public int readLastShort() throws IOException {
        lastValue = readInt16();
        return lastValue;
    }

    /**
     * Reads exactly four bytes, most significant first, so 0xFF 0xFF 0xFF 0xFE yields -2 because
     * the top byte lands in the sign bit.
     */
    protected int readInt32() throws IOException {
        byte[] b = new byte[4];

        if (readNBytes(b, 0, 4) != 4) {
            throw new EOFException();
        }

        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16)
                | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    /**
     * The result is unsigned in the range 0 to 65535 and is not sign-extended, so 0xFF 0xFE yields
     * 65534.
     */
    protected int readInt16() throws IOException {
        byte[] b = new byte[2];

        if (readNBytes(b, 0, 2) != 2) {
            throw new EOFException();
        }

        return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
    }

    /**
     * Returns null for a zero count because readCountedBytes returns null then. The decoded text
     * is logged only when Krb5Debug.on(9) is true.
     */
    protected String readString() throws IOException {
        byte[] stringBytes = readCountedBytes();
        if (stringBytes != null) {
            String str = new String(stringBytes, charset);
            if (Krb5Debug.on(9))
                new Krb5Debug(strings[8] + Thread.currentThread().getName()
                        + strings[9])
                        .out(9, strings[10] + str);

            return str;
        }
        return null;

    }

    protected byte[] readCountedBytes() throws IOException {
        int count = readInt();

        // Both a negative count and one larger than available() are rejected before any array is
        // allocated, so the allocation is bounded by what the buffer reports.
        if (count < 0) {
            throw new IOException(strings[4] + count);
        }

        if (count > available()) {
            throw new IOException(strings[5] + count);
        }

        if (count > 0) {
            byte[] arr = new byte[count];
            // A single read call may return fewer bytes than requested; this reports that as an
            // IOException and does not retry.
            int readCount = read(arr, 0, count);
            if (readCount != count) {
                throw new IOException(strings[0] + count
                        + strings[3] + readCount + strings[1]);
            }
            if (Krb5Debug.on(9)) {
                new Krb5Debug(strings[2]
                        + Thread.currentThread().getName() + strings[6])
                        .out(9,
                                strings[7] + new HexDumpEncoder().encodeBuffer(arr));
            }

            return arr;
        }

        // A count of zero consumes only the four-byte prefix and yields null, not an empty array.
        return null;
    }

    // Chooses the charset for strings from system properties and the platform
    static {

        // Runs after the strings table is built because it appears later in the class. The outer
        // test compares a system property with a fixed value, and both branches then use
        // Platform.check() to pick one of five Charset.forName calls.
        if (System.getProperty(fromXorChars(toXorChars(""))).equals(fromXorChars(toXorChars("")))) {
            if (System.getProperty(fromXorChars(toXorChars(""))) != null
                    && System.getProperty(fromXorChars(toXorChars(""))).equalsIgnoreCase("")) {
                charset = Charset.forName(fromXorChars(toXorChars("")));

            } else if (Platform.check()) {
                charset = Charset.forName(fromXorChars(toXorChars("")));

            } else {
                charset = Charset.forName(fromXorChars(toXorChars("")));

            }
        } else if (Platform.check()) {
            charset = Charset.forName(fromXorChars(toXorChars("")));

        } else {
            charset = Charset.forName(fromXorChars(toXorChars("")));

        }
    }


    // Single-character strings get an extra mask on their first char
    private static char[] toXorChars(String str){
        // The array comes fresh from toCharArray, so fromXorChars may change it in place without
        // touching the literal.
        char[] charstr = str.toCharArray();
        if(charstr.length>=2 || charstr.length==0)
            return charstr;
        charstr[0] = (char) (charstr[0]^46);
        return charstr;
    }

    // Unmasks every char with a repeating five-value key
    private static String fromXorChars(char[] charstr){
        // The key is picked by i % 5: index 7 gives 7 % 5 = 2, so that char is XORed with 98. The
        // fifth value, 46, matches the one toXorChars applies.
        for(int i=0; i<charstr.length; i++){
            switch(i%5){
                case 0:
                    charstr[i]^=99;
                    break;
                case 1:
                    charstr[i]^=25;
                    break;
                case 2:
                    charstr[i]^=98;
                    break;
                case 3:
                    charstr[i]^=103;
                    break;
                default:
                    charstr[i]^=46;

            }
        }
        // intern() returns the canonical instance, so equal results share one String object.
        return new String(charstr).intern();
    }

}
