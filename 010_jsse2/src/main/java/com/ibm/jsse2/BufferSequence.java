/*
 * Presents a run of ByteBuffers (count entries starting at firstIndex) as one sequence that is
 * copied to or from a single buffer. The order of the constructor arguments selects the direction.
 * Buffers-first builds a write-mode sequence whose transfer drains the array into dest. Dest-first
 * builds a read-mode sequence whose fill loads the array from a source. Setup records the starting
 * position and limit of dest and of each buffer in range, so getBytesConsumed and
 * getBytesTransferred can measure progress and restorePositions and restoreLimits can roll back.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class BufferSequence
{
    ByteBuffer[] buffers;
    ByteBuffer dest;
    private int totalRemaining = 0;
    private int firstIndex;
    private int count;

    private int savedPosition;
    private int savedLimit;
    private int[] savedPositions;
    private int[] savedLimits;
    private boolean writeMode;
    private static final boolean assertionsOff;
    private static final String[] strings;

    BufferSequence(ByteBuffer[] buffers, int firstIndex, int count, ByteBuffer dest)
    {
        writeMode = true;
        setBuffers(dest, buffers, firstIndex, count);
    }

    BufferSequence(ByteBuffer dest, ByteBuffer[] buffers, int firstIndex, int count)
    {
        writeMode = false;
        setBuffers(dest, buffers, firstIndex, count);
    }

    private void setBuffers(ByteBuffer dest, ByteBuffer[] buffers, int firstIndex, int count)
    {
        if ((dest == null) || (buffers == null))
            throw new IllegalArgumentException(strings[0]);
        // Writing the test as firstIndex > length - count avoids the overflow that firstIndex +
        // count could hit. For example, with length 4 and count 3, only firstIndex 0 or 1 passes.
        if ((firstIndex < 0) || (count < 0) || (firstIndex > buffers.length - count)) {
            throw new IndexOutOfBoundsException();
        }
        if ((writeMode) && (dest.isReadOnly()))
            throw new ReadOnlyBufferException();
        savedPosition = dest.position();
        savedLimit = dest.limit();
        // Both saved arrays are sized to the whole array and indexed by absolute position, so only
        // slots firstIndex to firstIndex+count-1 hold recorded values.
        savedPositions = new int[buffers.length];
        savedLimits = new int[buffers.length];
        for (int i = firstIndex; i < firstIndex + count; i++) {
            if (buffers[i] == null) {
                throw new IllegalArgumentException(strings[2] + i + strings[1]);
            }
            if ((!writeMode) && (buffers[i].isReadOnly())) {
                throw new ReadOnlyBufferException();
            }
            // The total is computed once here, so later transfer or fill calls do not change what
            // getRemaining returns.
            totalRemaining += buffers[i].remaining();
            savedPositions[i] = buffers[i].position();
            savedLimits[i] = buffers[i].limit();
        }

        this.dest = dest;
        this.buffers = buffers;
        this.firstIndex = firstIndex;
        this.count = count;
    }

    void transfer(int length) {
        for (int index = firstIndex; (index < firstIndex + count) && (length > 0); index++)
        {
            // Cutting each buffer's limit to position + i makes dest.put copy at most i bytes. For
            // example, buffers with 5 and 10 bytes remaining and a length of 8 copy 5 and then 3.
            // The second buffer's limit is then left 3 past its position until restoreLimits runs.
            int i = Math.min(buffers[index].remaining(), length);
            buffers[index].limit(buffers[index].position() + i);
            dest.put(buffers[index]);
            length -= i;
        }
    }

    void fill(ByteBuffer source) {
        int remaining = source.remaining();
        for (int i = firstIndex; (i < firstIndex + count) && (remaining > 0); i++)
        {
            int j = Math.min(buffers[i].remaining(), remaining);
            // Narrowing the source's limit to the chunk end makes put copy exactly j bytes into
            // buffers[i]. Any bytes beyond that chunk sit past the limit afterwards.
            source.limit(source.position() + j);
            buffers[i].put(source);
            remaining -= j;
        }
        // This check runs only when assertions are enabled for this class.
        if (!assertionsOff)
            if (source.remaining() != 0)
                throw new AssertionError();
    }

    int getRemaining()
    {
        return totalRemaining;
    }

    int getBytesConsumed() {
        // The result is the advance of dest's position since setup.
        return dest.position() - savedPosition;
    }

    int getBytesTransferred() {
        // Sums how far each buffer's position has moved from the value recorded at setup.
        int total = 0;
        for (int i = firstIndex; i < firstIndex + count; i++)
            total += buffers[i].position() - savedPositions[i];
        return total;
    }

    void restorePositions() {
        // Only positions are reset here; limits narrowed by transfer need restoreLimits.
        dest.position(savedPosition);
        for (int i = firstIndex; i < firstIndex + count; i++)
            buffers[i].position(savedPositions[i]);
    }

    void restoreLimits()
    {
        dest.limit(savedLimit);
        for (int i = firstIndex; i < firstIndex + count; i++)
            buffers[i].limit(savedLimits[i]);
    }
    static  {
        // The assertion status is cached once, so fill pays only a field test when assertions are
        // disabled.
        assertionsOff = !BufferSequence.class.desiredAssertionStatus();

        // decode the masked message strings
        String[] encoded = { "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // Each char is XORed with one of five keys chosen by its index modulo 5, and the
            // result is interned into the exception-message table.
            for (int i = 0; i < chars.length; i++)
                chars[i] ^= (char)(i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 84 : 29 : 111 : 67 : 25);

            decoded[index] = (new String(chars)).intern();
        }
        strings = decoded;
    }
}
