/*
 * Writes Kerberos protocol fields to a buffered output stream in big-endian order: four-byte and
 * two-byte integers, single bytes, and strings as a four-byte length followed by their encoded
 * bytes. That string layout is the one readCountedBytes and readString decode on the reading side.
 * writeString encodes with a charset chosen once in the static initializer. Output stays in the
 * BufferedOutputStream buffer until it is flushed or closed.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * <p>
 * This class is used to write a stream from the KRB protocol.
 */
public class KrbOutputStream extends BufferedOutputStream {

    /**
     * Starts at 1283 and is replaced only by the two-argument constructor; no method shown here
     * reads it.
     */
    protected int tag = 1283;
    private static Charset charset;

    public KrbOutputStream(OutputStream outputStream) {
        super(outputStream);
    }

    public KrbOutputStream(OutputStream outputStream, int tag) {
        super(outputStream);
        this.tag = tag;
    }

    public void writeInt(int i) throws IOException {
        writeInt32(i);
    }

    public void writeShort(int i) throws IOException {
        writeInt16(i);
    }

    public void writeByte(int i) throws IOException {
        // Only the low eight bits are written, so 0x1FF goes out as 0xFF.
        write(i & 0xff);
    }

    protected void writeInt32(int i) throws IOException {
        byte[] b = new byte[4];

        // Unsigned shifts split i most significant byte first, so -2 becomes 0xFF 0xFF 0xFF 0xFE,
        // the layout readInt32 decodes.
        b[0] = (byte) ((i >>> 24) & 0xff);
        b[1] = (byte) ((i >>> 16) & 0xff);
        b[2] = (byte) ((i >>> 8) & 0xff);
        b[3] = (byte) ((i & 0xff));

        write(b, 0, 4);
    }

    protected void writeInt16(int i) throws IOException {
        byte[] b = new byte[2];

        // Only the low 16 bits survive, so 0x12345 is written as 0x23 0x45, and a negative input
        // loses its sign.
        b[0] = (byte) ((i & 0xff00) >>> 8 & 0xff);
        b[1] = (byte) (i & 0xff);

        write(b, 0, 2);
    }

    protected void writeString(String str) throws IOException {
        // A null string writes nothing, not even a length, so the stream has no field for it. An
        // empty string writes a zero length and no bytes.
        if (str == null) {
            return;
        }
        else {
            // The length prefix counts encoded bytes, not chars, so a multi-byte encoding can make
            // it larger than str.length().
            byte[] sba = str.getBytes(charset);
            writeInt(sba.length);
            if (sba.length > 0) {
                write(sba);
            }
        }
    }


    // Chooses the charset for strings from system properties and the platform
    static {

        // This has the same branch structure as the reading class's static block: a system
        // property test and Platform.check() choose one of five Charset.forName calls.
        if (System.getProperty(fromXorChars(toXorChars(""))).equals(fromXorChars(toXorChars("")))) {
            if (System.getProperty(fromXorChars(toXorChars(""))) != null
                    && System.getProperty(fromXorChars(toXorChars("")))
                    .equalsIgnoreCase("")) {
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
        // The array comes fresh from toCharArray, so a one-char string has its char XORed with 121
        // in place and other lengths pass through unchanged.
        char[] charstr = str.toCharArray();
        if(charstr.length>=2 || charstr.length==0)
            return charstr;
        charstr[0] = (char) (charstr[0]^121);
        return charstr;
    }

    // Unmasks every char with a repeating five-value key
    private static String fromXorChars(char[] charstr){
        // The key is picked by i % 5, so index 6 gives 6 % 5 = 1 and that char is XORed with 36.
        // The fifth value, 121, matches the one toXorChars applies.
        for(int i=0; i<charstr.length; i++){
            switch(i%5){
                case 0:
                    charstr[i]^=17;
                    break;
                case 1:
                    charstr[i]^=36;
                    break;
                case 2:
                    charstr[i]^=69;
                    break;
                case 3:
                    charstr[i]^=48;
                    break;
                default:
                    charstr[i]^=121;

            }
        }
        // intern() returns the canonical instance, so equal results share one String object.
        return new String(charstr).intern();
    }

}
