/*
 * Ties one ByteBuffer to a slice (offset, count) of a ByteBuffer array and moves bytes between
 * them, recording every position and limit at setup so they can be restored. fillBuffer gathers
 * bytes from the slice into the single buffer, while writeFrom scatters a source buffer across the
 * slice. getConsumed and getWritten report how far positions have moved since setup. fillBuffer
 * narrows the slice buffers' limits as it copies, so resetLimit must run before those buffers are
 * read normally again; resetPosition rewinds the positions of the single buffer and the slice.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class ByteBufferSpan
{
    ByteBuffer buffer;
    ByteBuffer[] buffers;
    private int offset;
    private int count;
    private int savedPosition;
    private int savedLimit;
    private int[] startPositions;
    private int[] endLimits;
    /**
     * Sum of remaining() over the slice, taken at setup; later transfers do not update it.
     */
    private int totalRemaining;
    /**
     * True for the first constructor, where the single buffer must be writable; false for the
     * second, where every buffer in the slice must be writable.
     */
    private boolean readOnly;
    private static String[] strings;
    
    static {
        strings = new String[] { decode(""), decode(""), decode("") };
    }
    
    ByteBufferSpan(final ByteBuffer[] array, final int n, final int n2, final ByteBuffer byteBuffer) {
        // Reset before setup because setup adds each slice buffer's remaining count to it.
        this.totalRemaining = 0;
        this.readOnly = true;
        this.setup(byteBuffer, array, n, n2);
    }
    
    ByteBufferSpan(final ByteBuffer byteBuffer, final ByteBuffer[] array, final int n, final int n2) {
        this.totalRemaining = 0;
        this.readOnly = false;
        this.setup(byteBuffer, array, n, n2);
    }
    
    private void setup(final ByteBuffer byteBuffer, final ByteBuffer[] array, final int n, final int n2) {
        if (byteBuffer == null || array == null) {
            throw new IllegalArgumentException(ByteBufferSpan.strings[1]);
        }
        // Written as n > length - n2 rather than n + n2 > length so large values cannot overflow;
        // e.g. length 4, n 3, n2 2 fails because 3 > 2.
        if (n < 0 || n2 < 0 || n > array.length - n2) {
            throw new IndexOutOfBoundsException();
        }
        if (this.readOnly && byteBuffer.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
        this.savedPosition = byteBuffer.position();
        this.savedLimit = byteBuffer.limit();
        // Sized to the whole array and indexed by absolute position, so only the slots from offset
        // to offset+count-1 are filled.
        this.startPositions = new int[array.length];
        this.endLimits = new int[array.length];
        for (int n3 = n; n3 < n + n2; ++n3) {
            if (array[n3] == null) {
                // The message names the index of the null slot.
                throw new IllegalArgumentException(ByteBufferSpan.strings[0] + n3 + ByteBufferSpan.strings[2]);
            }
            if (!this.readOnly && array[n3].isReadOnly()) {
                throw new ReadOnlyBufferException();
            }
            this.totalRemaining += array[n3].remaining();
            this.startPositions[n3] = array[n3].position();
            this.endLimits[n3] = array[n3].limit();
        }
        this.buffer = byteBuffer;
        this.buffers = array;
        this.offset = n;
        this.count = n2;
    }
    
    /**
     * Copies up to remaining bytes from the slice into the single buffer, in order, by capping
     * each source's limit at position+min before put. E.g. sources with 5 and 10 bytes left and
     * remaining 8 copy 5 and then 3, which leaves the second source's limit 7 bytes short until
     * resetLimit. If the single buffer lacks room, put throws BufferOverflowException.
     */
    void fillBuffer(int remaining) {
        for (int i = this.offset; i < this.offset + this.count && remaining > 0; ++i) {
            final int min = Math.min(this.buffers[i].remaining(), remaining);
            this.buffers[i].limit(this.buffers[i].position() + min);
            this.buffer.put(this.buffers[i]);
            remaining -= min;
        }
    }
    
    /**
     * Fills each destination in the slice up to its remaining space before moving on. The source's
     * limit is narrowed to the end of each chunk and stays at the end of the last one.
     */
    void writeFrom(final ByteBuffer byteBuffer) {
        int remaining = byteBuffer.remaining();
        for (int i = this.offset; i < this.offset + this.count && remaining > 0; ++i) {
            final int min = Math.min(this.buffers[i].remaining(), remaining);
            byteBuffer.limit(byteBuffer.position() + min);
            this.buffers[i].put(byteBuffer);
            remaining -= min;
        }
        assert byteBuffer.remaining() == 0;
    }
    
    int getRemaining() {
        return this.totalRemaining;
    }
    
    /**
     * How far the single buffer's position has advanced since setup, e.g. the bytes fillBuffer put
     * into it.
     */
    int getConsumed() {
        return this.buffer.position() - this.savedPosition;
    }
    
    /**
     * Total position advance across the slice since setup, summed from the recorded start
     * positions.
     */
    int getWritten() {
        int n = 0;
        for (int i = this.offset; i < this.offset + this.count; ++i) {
            n += this.buffers[i].position() - this.startPositions[i];
        }
        return n;
    }
    
    void resetPosition() {
        this.buffer.position(this.savedPosition);
        for (int i = this.offset; i < this.offset + this.count; ++i) {
            this.buffers[i].position(this.startPositions[i]);
        }
    }
    
    /**
     * Restores the recorded limits, including those fillBuffer narrowed; positions are left as
     * they are.
     */
    void resetLimit() {
        this.buffer.limit(this.savedLimit);
        for (int i = this.offset; i < this.offset + this.count; ++i) {
            this.buffers[i].limit(this.endLimits[i]);
        }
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
                    n = 36;
                    break;
                case 1:
                    n = 85;
                    break;
                case 2:
                    n = 26;
                    break;
                case 3:
                    n = 42;
                    break;
                default:
                    n = 35;
                    break;
            }
            chars[i] ^= (char)n;
            ++i;
        } while (i < length);
        return new String(chars).intern();
    }
}
