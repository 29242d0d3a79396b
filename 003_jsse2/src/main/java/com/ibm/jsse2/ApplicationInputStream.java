/*
 * Presents the decrypted application data of a Connection as a blocking InputStream. Reads drain
 * an InputBuffer, and when it is empty they ask the connection to read the next record into that
 * same buffer, looping until bytes arrive or the connection closes. The single-byte read and skip
 * are built on the bulk read, and all three synchronize on the stream. A static initializer
 * decodes the class's strings, looks up a Debug instance and sets a flag from a system property,
 * which available() consults.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class ApplicationInputStream extends InputStream
{
    private Connection connection;
    /**
     * Filled by connection.readRecord and drained by read; available() checks it for application
     * data.
     */
    InputBuffer buffer;
    /**
     * One-byte scratch array that lets read() reuse the bulk read; safe to share because read() is
     * synchronized.
     */
    private final byte[] singleByte;
    /**
     * Shared discard area for skip; its 1024-byte length caps each chunk that skip reads.
     */
    private static final byte[] skipBuffer;
    private static final Debug debug;
    /**
     * Set once in the static initializer when the system property matches; when true, available()
     * also counts the connection's buffered bytes.
     */
    private static boolean debugEnabled;
    private static final String[] strings;
    
    ApplicationInputStream(final Connection connection) {
        super();
        this.singleByte = new byte[1];
        buffer = new InputBuffer();
        this.connection = connection;
    }
    
    @Override
    public int available() throws IOException {
        // A closed connection or a buffer holding non-application data reports nothing available,
        // so callers are not told of bytes that read would not return.
        if (connection.isClosed() || !buffer.isApplicationData()) {
            return 0;
        }
        final int available = buffer.available();
        if (ApplicationInputStream.debugEnabled) {
            return available + connection.bufferedBytes();
        }
        return available;
    }
    
    @Override
    public synchronized int read() throws IOException {
        // A result of -1 or 0 becomes end of stream; otherwise the byte is masked with 0xFF so the
        // value is 0 to 255 and never negative.
        return (read(singleByte, 0, 1) <= 0) ? -1 : (singleByte[0] & 0xFF);
    }
    
    @Override
    public synchronized int read(final byte[] array, final int n, final int n2) throws IOException {
        if (array == null) {
            throw new NullPointerException();
        }
        // The bound is written as n2 > length - n so that a large offset plus count cannot
        // overflow an int.
        if (n < 0 || n2 < 0 || n2 > array.length - n) {
            throw new IndexOutOfBoundsException();
        }
        if (connection.isClosed()) {
            return -1;
        }
        try {
            while (true) {
                // An empty buffer blocks on reading a whole record, even when n2 is 0, so a
                // zero-length read can wait for data.
                if (buffer.available() == 0) {
                    connection.readRecord(buffer);
                    if (connection.isClosed()) {
                        return -1;
                    }
                }
                else {
                    final int min = Math.min(n2, buffer.available());
                    final int read = buffer.read(array, n, min);
                    // A zero-length request returns 0 once data is buffered; a zero-byte result
                    // for a non-empty request loops again instead of returning.
                    if (n2 == 0 && read == 0) {
                        return 0;
                    }
                    if (read == 0 && ApplicationInputStream.debug != null && Debug.isOn(strings[0])) {
                        System.out.println(strings[1]);
                    }
                    if (read != 0) {
                        return read;
                    }
                }
            }
        }
        catch (Exception exception) {
            // Any failure, including IOException, goes to the connection's handler and the read
            // then reports end of stream.
            connection.handleException(exception);
            return -1;
        }
    }
    
    @Override
    public synchronized long skip(long n) throws IOException {
        long n2 = 0L;
        while (n > 0L) {
            // Each pass reads at most 1024 bytes; for example skip(2500) reads 1024, 1024 and then
            // 452, and returns the total actually read.
            final int read = this.read(ApplicationInputStream.skipBuffer, 0, (int)Math.min(n, ApplicationInputStream.skipBuffer.length));
            // Stops at end of stream or a zero read and returns the bytes skipped so far, which
            // may be less than asked.
            if (read <= 0) {
                return n2;
            }
            n -= read;
            n2 += read;
        }
        return n2;
    }
    
    @Override
    public void close() throws IOException {
        // Closing the stream closes the whole connection.
        connection.close();
    }
    
    // Strings are stored XOR-masked and decoded once at class load.
    static {
        strings = new String[] { decode(toChars("")), decode(toChars("")) };
        skipBuffer = new byte[1024];
        debug = Debug.getInstance(decode(toChars("")));
        final String property = (String)AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                return System.getProperty(unmask(""), unmask(""));
            }

            // Each character is XORed with a key chosen by its index modulo 5, and the result is
            // interned.
            private String unmask(String s) {
                char[] chars = s.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    switch (i % 5) {
                        case 0:
                            chars[i] ^= 15;
                            break;
                        case 1:
                            chars[i] ^= 103;
                            break;
                        case 2:
                            chars[i] ^= 2;
                            break;
                        case 3:
                            chars[i] ^= 15;
                            break;
                        default:
                            chars[i] ^= 74;
                            break;
                    }
                }
                return new String(chars).intern();
            }
        });
        // Only an exact, case-insensitive match of the property value turns the flag on; any other
        // value or none leaves it off.
        if (decode(toChars("")).equalsIgnoreCase(property)) {
            if (ApplicationInputStream.debug != null && Debug.isOn(decode(toChars("")))) {
                System.out.println(decode(toChars("")));
            }
            debugEnabled = true;
        }
        else {
            debugEnabled = false;
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character input gets an extra XOR before decode applies its per-position keys.
        if (chars.length == 1) {
            chars[0] ^= 0x7b;
        }
        return chars;
    }

    /**
     * Works in place on the given array, using a key chosen by each index modulo 5, and returns
     * the interned result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 79;
                    break;
                case 1:
                    chars[i] ^= 125;
                    break;
                case 2:
                    chars[i] ^= 117;
                    break;
                case 3:
                    chars[i] ^= 37;
                    break;
                default:
                    chars[i] ^= 123;
                    break;
            }
        }
        return new String(chars).intern();
    }
}
