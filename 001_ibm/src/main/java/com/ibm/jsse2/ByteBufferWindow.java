package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

/**
 * Provides a window of sorts onto a pool of byte buffers.  The window spans a range of an array of
 * buffers on one side and a single buffer on the other side; bytes are moved between the two.
 *
 * The window stores the beginning positions and limits of all buffers involved.  They are used to
 * count the bytes written and consumed, and to reset the buffers as if nothing had happened.
 */
class ByteBufferWindow {

    /** The buffer array this window spans. */
    ByteBuffer[] buffers;
    /** The single buffer on the other side of the window. */
    ByteBuffer destination;
    /** Offset into the 'buffers' array where this window starts. */
    private int offset;
    /** Number of used buffers. */
    private int count;
    private int remaining = 0;

    private boolean readOnly;

    /**
     * Window onto one or more byte array sources (packets)
     */
    ByteBufferWindow(ByteBuffer[] packets, int i, int n, ByteBuffer dstBuffer) {
        readOnly = true;
        init(dstBuffer, packets, i, n);
    }

    /**
     * Window onto one or more ByteBuffer destinations (application buffers)
     */
    ByteBufferWindow(ByteBuffer srcBuffer, ByteBuffer[] destPackets, int i, int n) {
        readOnly = false;
        init(srcBuffer, destPackets, i, n);
    }

    private void init(ByteBuffer mainBuf, ByteBuffer[] subBufs, int i, int n) {
        if ((mainBuf == null) || (subBufs == null)) {
            throw new IllegalArgumentException(STRINGS[1]);
        }

        if ((i < 0) || (n < 0) || (i > subBufs.length - n)) {
            throw new IndexOutOfBoundsException();
        }

        if (readOnly && mainBuf.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }

        savedPosition = mainBuf.position();
        savedLimit = mainBuf.limit();
        savedPositions = new int[subBufs.length];
        savedLimits = new int[subBufs.length];

        for (int index = i; index < i + n; index++) {
            if (subBufs[index] == null) {
                throw new IllegalArgumentException(STRINGS[0] + index + STRINGS[2]);
            } else if (!readOnly && subBufs[index].isReadOnly()) {
                throw new ReadOnlyBufferException();
            }

            remaining += subBufs[index].remaining();
            savedPositions[index] = subBufs[index].position();
            savedLimits[index] = subBufs[index].limit();
        }

        destination = mainBuf;
        buffers = subBufs;
        offset = i;
        count = n;
    }

    /*
     * Takes the given number of bytes and transfers them from this window's source byte array buffers
     * to the single buffer on the other side.
     */
    void transferBytes(int targetBytes) {
        int leftOver = 0;

        for (int index = offset; (index < offset + count && targetBytes > 0); index++) {
            leftOver = Math.min(buffers[index].remaining(), targetBytes);
            buffers[index].limit(buffers[index].position() + leftOver);
            destination.put(buffers[index]);

            targetBytes -= leftOver;
        }
    }

    /*
     * This is actually the opposite operator of 'transferBytes' above.
     *
     * Takes some source buffer and splits it up across the given subset of this window's byte array
     * destination buffers.
     */
    void writeFrom(ByteBuffer srcBuffer) {
        int remaining = srcBuffer.remaining();
        int leftOver = 0;

        for (int index = offset; (index < offset + count && remaining > 0); index++) {
            leftOver = Math.min(buffers[index].remaining(), remaining);
            srcBuffer.limit(srcBuffer.position() + leftOver);
            buffers[index].put(srcBuffer);
            remaining -= leftOver;
        }

        if (!ASSERTIONS_OFF && srcBuffer.remaining() != 0) {
            throw new AssertionError();
        }
    }

    int getRemaining() {
        return remaining;
    }

    int getWritten() {
        return destination.position() - savedPosition;
    }

    int getConsumed() {
        int length = 0;
        for (int index = offset; (index < offset + count); index++) {
            length += (buffers[index].position() - savedPositions[index]);
        }
        return length;
    }

    void resetPositions() {
        destination.position(savedPosition);
        for (int index = offset; (index < offset + count); index++) {
            buffers[index].position(savedPositions[index]);
        }
    }

    void resetLimits() {
        destination.limit(savedLimit);
        for (int index = offset; (index < offset + count); index++) {
            buffers[index].limit(savedLimits[index]);
        }
    }


    // ----- Fields ----- //

    private int savedPosition;
    private int savedLimit;

    private int[] savedPositions;
    private int[] savedLimits;

    // ----- Statics ----- //

    private static final boolean ASSERTIONS_OFF;

    private static final String[] STRINGS;
    static {
        STRINGS = new String[] {
            decode(""),
            decode(""),
            decode("")
        };
        ASSERTIONS_OFF = !ByteBufferWindow.class.desiredAssertionStatus();
    }

    /** Decodes an encoded string constant. */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
            case 0:
                mask = 21;
                break;
            case 1:
                mask = 103;
                break;
            case 2:
                mask = 91;
                break;
            case 3:
                mask = 63;
                break;
            default:
                mask = 64;
                break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
