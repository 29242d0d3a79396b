/*
 * Checks the buffer-backed input streams and the slice helper. A stream over one ByteBuffer and a
 * stream over an array of buffers are read byte by byte and in blocks, then skipped, marked and
 * reset. At the end of the data their result is compared with END_OF_DATA. The slice test copies
 * the same bytes into a heap buffer and a direct buffer, feeds each through BufferSlice into
 * SHA-256, and compares the result with the digest of the plain array.
 */
package com.ibm.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class BufferStreamsTest {

    /**
     * These streams report the end of data as -2, not the -1 of java.io.InputStream, so every
     * end-of-data assertion below uses this value.
     */
    private static final int END_OF_DATA = -2;

    @Test
    void streamOverOneBufferReadsToTheEnd() throws Exception {
        ByteBufferInputStream in = new ByteBufferInputStream(ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5}));
        assertEquals(1, in.read());
        byte[] rest = new byte[10];
        // The block read asks for 10 bytes, but after the single read only 4 remain, so it returns
        // 4 and leaves rest[4..9] as zeros.
        assertEquals(4, in.read(rest, 0, rest.length));
        assertArrayEquals(new byte[] {2, 3, 4, 5}, java.util.Arrays.copyOf(rest, 4));
        assertEquals(0, in.available());
        assertEquals(END_OF_DATA, in.read(rest, 0, rest.length));
        assertEquals(END_OF_DATA, in.read());
        // A byte of 0xFF comes back as 255, so single reads return the byte unsigned and cannot be
        // mistaken for the end marker.
        assertEquals(0xFF, new ByteBufferInputStream(ByteBuffer.wrap(new byte[] {(byte) 0xFF})).read());

        ByteBufferInputStream longer = new ByteBufferInputStream(ByteBuffer.wrap(new byte[100]));
        assertEquals(16, longer.read(new byte[16]));
        assertEquals(84, longer.available());
        // After 16 of the 100 bytes are read, 84 remain; skipping 10 leaves 74.
        assertEquals(10, longer.skip(10));
        // A skip larger than what remains is clipped to the 74 bytes left, not refused.
        assertEquals(74, longer.skip(100));
        assertEquals(END_OF_DATA, longer.read(new byte[16]));
    }

    @Test
    void resetGoesBackToWhereMarkWasCalled() {
        ByteBufferInputStream one = new ByteBufferInputStream(ByteBuffer.wrap(new byte[] {1, 2, 3}));
        one.read();
        // The mark is taken after byte 1 has been read, so reset returns to byte 2.
        one.mark(1024);
        assertEquals(2, one.read());
        one.reset();
        assertEquals(2, one.read());

        ByteBufferArrayInputStream several = new ByteBufferArrayInputStream(new ByteBuffer[] {ByteBuffer.wrap(new byte[] {1, 2, 3})});
        several.read();
        // Only two bytes are read after mark(2), which stays within its read limit, so reset still
        // goes back to byte 2.
        several.mark(2);
        assertEquals(2, several.read());
        assertEquals(3, several.read());
        several.reset();
        assertEquals(2, several.read());
    }

    @Test
    void streamOverSeveralBuffersCrossesTheirBorders() {
        ByteBuffer[] buffers = {ByteBuffer.wrap(new byte[] {1, 2}), ByteBuffer.wrap(new byte[] {3, 4, 5})};
        ByteBufferArrayInputStream in = new ByteBufferArrayInputStream(buffers);
        assertEquals(5, in.available());
        byte[] b = new byte[4];
        // One call of 4 bytes takes both bytes of the first buffer and two of the second, so block
        // reads cross buffer borders in a single call.
        assertEquals(4, in.read(b, 0, 4));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, b);
        assertEquals(5, in.read());
        assertEquals(0, in.available());
        assertEquals(END_OF_DATA, in.read());

        ByteBufferArrayInputStream skipping = new ByteBufferArrayInputStream(
                new ByteBuffer[] {ByteBuffer.wrap(new byte[] {1, 2, 3, 4}), ByteBuffer.wrap(new byte[] {5})});
        assertEquals(1, skipping.read());
        // After byte 1, a skip of 2 passes bytes 2 and 3 inside the first buffer, so the next read
        // gives 4.
        assertEquals(2, skipping.skip(2));
        assertEquals(4, skipping.read());
        // Only byte 5 in the second buffer is left, so a skip of 5 returns 1.
        assertEquals(1, skipping.skip(5));
        assertEquals(0xFE, new ByteBufferArrayInputStream(new ByteBuffer[] {ByteBuffer.wrap(new byte[] {(byte) 0xFE})}).read());
    }

    @Test
    void heapAndDirectSlicesFeedTheSameDigest() throws Exception {
        byte[] data = "buffer slice".getBytes();
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(data);
        for (boolean direct : new boolean[] {false, true}) {
            // The flag chooses a direct or a heap buffer, as the next line asserts.
            ByteBuffer buffer = BufferSlice.copyToBuffer(data, direct);
            assertEquals(direct, buffer.isDirect());
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Both kinds of buffer must give the digest of the plain byte array, so the slice must
            // read direct memory the same way it reads a heap array.
            BufferSlice.slice(buffer).updateDigest(md, buffer);
            assertArrayEquals(expected, md.digest(), "direct=" + direct);
        }
    }
}
