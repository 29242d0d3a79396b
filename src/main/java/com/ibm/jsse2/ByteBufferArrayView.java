/*
 * Records where a single buffer and a slice of a buffer array stood at construction, then moves
 * bytes between them. drain copies from the slice into the single buffer, and fill copies from a
 * given buffer into the slice. Each narrows a limit so that one bulk put moves just the bytes
 * wanted. Byte counts are position advances from the recorded starts, and resetPositions and
 * resetLimits restore the recorded state, which undoes the limits that drain narrows.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

// Tracks the positions and limits of a single buffer and of a range of a
// buffer array while bytes are copied between them.
class ByteBufferArrayView {
    ByteBuffer singleBuffer;
    ByteBuffer[] buffers;
    private int offset;
    private int length;
    private int startPosition;
    private int endLimit;
    private int[] startPositions;
    private int[] endLimits;
    private int remaining = 0;

    /**
     * Set before init runs because init reads it: true demands a writable single buffer, the side
     * drain writes into, and false demands writable slice buffers, the side fill writes into.
     */
    private boolean writable;
    
    ByteBufferArrayView(ByteBuffer[] buffers, int offset, int length,
                        ByteBuffer singleBuffer) {
        this.writable = true;
        init(singleBuffer, buffers, offset, length);
    }
    
    ByteBufferArrayView(ByteBuffer singleBuffer, ByteBuffer[] buffers,
                        int offset, int length) {
        this.writable = false;
        init(singleBuffer, buffers, offset, length);
    }

    private void init(ByteBuffer singleBuffer, ByteBuffer[] buffers, 
                        int offset, int length) {
        if(singleBuffer == null || buffers == null) {
            throw new IllegalArgumentException(strings[0]);
        }
        // Comparing offset with buffers.length - length avoids int overflow in offset + length;
        // for example four buffers with offset 3 and length 2 fail because 3 > 2.
        if(offset < 0 || length < 0 || offset > buffers.length - length) {
            throw new IndexOutOfBoundsException();
        }        
        if(writable && singleBuffer.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
        startPosition = singleBuffer.position();
        endLimit = singleBuffer.limit();
        // Sized to the whole array and indexed by absolute position, so only entries offset
        // through offset + length - 1 are filled and read.
        startPositions = new int[buffers.length];
        endLimits = new int[buffers.length];
        for(int i = offset; i < offset + length; ++i) {
            if(buffers[i] == null) {
                throw new IllegalArgumentException(strings[1] + i + strings[2]);
            }
            if(!writable && buffers[i].isReadOnly()) {
                throw new ReadOnlyBufferException();                
            }
            // Total bytes left in the slice at construction; getRemaining returns it and nothing
            // updates it as bytes move.
            remaining += buffers[i].remaining();
            startPositions[i] = buffers[i].position();
            endLimits[i] = buffers[i].limit();
        }        
        this.singleBuffer = singleBuffer;
        this.buffers = buffers;
        this.offset = offset;
        this.length = length;
    }
    
    // Copies up to n bytes from the buffer range into the single buffer.
    void drain(int n) {
        // Cutting each limit to position + num makes put copy exactly num bytes: with n = 10 and
        // buffers holding 6 and 8, the first gives 6, the second 4, and the second's limit stays
        // narrowed until resetLimits.
        for(int i=offset; i<offset+length && n>0; ++i) {
            int num = Math.min(buffers[i].remaining(), n);
            buffers[i].limit(buffers[i].position() + num);
            singleBuffer.put(buffers[i]);
            n-=num;
        }
    }
    
    void fill(ByteBuffer singleBufferToFill) {
        int remaining = singleBufferToFill.remaining();
        for(int i=offset; i<offset+length && remaining > 0; ++i) {
            int num = Math.min(buffers[i].remaining(), remaining);
            // Narrowing the source's limit caps each put at the room left in buffers[i], and the
            // caller's limit is left at the end of the last chunk copied.
            singleBufferToFill.limit(singleBufferToFill.position() + num);
            buffers[i].put(singleBufferToFill);
            remaining-=num;
        }
        assert(singleBufferToFill.remaining() == 0);
    }
    
    int getRemaining() {
        return remaining;
    }
    
    int getBytesWritten() {
        return singleBuffer.position() - startPosition;
    }
    
    int getBytesProcessed() {
        int result = 0;
        for(int i=offset; i<offset+length; ++i) {
            // Starts of 0 and 5 with positions now at 6 and 9 give 6 + 4 = 10.
            result += buffers[i].position() - startPositions[i];
        }
        return result;
    }
    
    // Restores the positions recorded at construction.
    void resetPositions() {        
        singleBuffer.position(startPosition);
        for(int i=offset; i<offset+length; ++i) {
            buffers[i].position(startPositions[i]);
        }
    }
    
    // Restores the limits recorded at construction.
    void resetLimits() {
        singleBuffer.limit(endLimit);
        for(int i=offset; i<offset+length; ++i) {
            buffers[i].limit(endLimits[i]);
        }
    }
    
    private static final String[] strings;
    static {
        // Messages for init's errors: entry 0 for a null argument, entries 1 and 2 placed around
        // the index of a null element in the slice.
        strings = new String[] {
            decodeString(""),
            decodeString(""),
            decodeString("")
        };
    }
    
    // Reverses the XOR masking of the strings stored in this class.
    private static String decodeString(String s) {
        char[] ca = s.toCharArray();
        for(int i=0; i<ca.length; i++) {
            // The five keys cycle by i % 5, and intern returns the shared canonical copy of the
            // result.
            switch(i%5) {
            case 0:
                ca[i] ^= (char)126;
                break;
            case 1:
                ca[i] ^= (char)25;
                break;
            case 2:
                ca[i] ^= (char)62;
                break;
            case 3:
                ca[i] ^= (char)54;
                break;
            default:
                ca[i] ^= (char)97;
            }
        }
        return new String(ca).intern();
    }
}
