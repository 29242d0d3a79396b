/*
 * Splits inbound engine records into two paths and then decrypts and MAC-checks the
 * application-data ones. unwrap takes a buffer positioned at a record start. It sends handshake
 * records, and every record before the first accepted header, through the parent's stream-based
 * readRecord, and cuts application-data records out as a slice. unwrap sets handshakeRecord, which
 * peekType and decryptAndVerify read, so unwrap must run before decryptAndVerify for the same
 * record. Bytes the parent writes through writeAndFlush go to the engine's writer instead of a
 * stream.
 */
package com.ibm.jsse2;

import com.ibm.compat.ByteBufferInputStream;
import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class InputRecord2 extends InputRecord
{
    private SSLEngineImpl context;
    /**
     * True when unwrap sent the current record through the parent's stream path, so the parent
     * holds its bytes and header.
     */
    private boolean handshakeRecord;
    /**
     * One shared zero-capacity buffer, returned whenever a call yields no application data.
     */
    private static ByteBuffer emptyBuffer;
    /**
     * Message table filled once in the static block; entries are indexed for exception texts and
     * debug output.
     */
    private static final String[] strings2;
    
    static {
        // obfuscated string table
        final String[] encoded = { "", "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        // Each entry's characters are XORed with a key chosen by index modulo 5, then interned.
        for (int n = 0; n < encoded.length; n++) {
            final char[] charArray = encoded[n].toCharArray();
            int i = 0;
            if (charArray.length > 0) do {
                char c2;
                switch (i % 5) {
                    case 0: {
                        c2 = 'H';
                        break;
                    }
                    case 1: {
                        c2 = 'M';
                        break;
                    }
                    case 2: {
                        c2 = '?';
                        break;
                    }
                    case 3: {
                        c2 = 'r';
                        break;
                    }
                    default: {
                        c2 = 'i';
                        break;
                    }
                }
                charArray[i] ^= c2;
                ++i;
            } while (i < charArray.length);
            decoded[n] = new String(charArray).intern();
        }
        strings2 = decoded;
        emptyBuffer = ByteBuffer.allocate(0);
    }
    
    InputRecord2(final SSLEngineImpl context) {
        this.context = context;
    }
    
    @Override
    byte peekType() {
        // For sliced records the parent's header state is not filled in, so content type 23
        // (application data) is reported directly.
        if (this.handshakeRecord) {
            return super.peekType();
        }
        return 23;
    }
    
    // full record length including the header, or -1 while the header is incomplete
    int readRecordLength(final ByteBuffer byteBuffer) throws SSLException {
        // Five bytes are needed for a full header; -1 tells the caller to wait for more input.
        if (byteBuffer.remaining() < 5) {
            return -1;
        }
        final int position = byteBuffer.position();
        final byte firstByte = byteBuffer.get(position);
        final int length;
        // Until a record is accepted, a first byte other than 22 (handshake) or 21 (alert) is read
        // as an SSLv2-style header.
        if (!this.started && firstByte != 22 && firstByte != 21) {
            // SSLv2-format header
            final boolean twoByteHeader = ((firstByte & 0x80) != 0x0);
            // Only a header with the high bit set and message type 1 or 4 at offset 2 gets past
            // this check.
            if (!twoByteHeader || (byteBuffer.get(position + 2) != 1 && byteBuffer.get(position + 2) != 4)) {
                throw new SSLException(InputRecord2.strings2[3]);
            }
            this.checkVersion(ProtocolVersion.valueOf(byteBuffer.get(position + 3), byteBuffer.get(position + 4)), true);
            // Example: leading bytes 0x80 0x2E give ((0x80 & 127) << 8) + 46 + 2 = 48.
            length = ((firstByte & (twoByteHeader ? 127 : 63)) << 8) + (byteBuffer.get(position + 1) & 0xFF) + (twoByteHeader ? 2 : 3);
        }
        else {
            // The header is type, two version bytes and two length bytes; setting started skips
            // the SSLv2 check for later records.
            this.checkVersion(ProtocolVersion.valueOf(byteBuffer.get(position + 1), byteBuffer.get(position + 2)), false);
            this.started = true;
            // Example: length bytes 0x01 0x00 give 256 + 5 = 261.
            length = ((byteBuffer.get(position + 3) & 0xFF) << 8) + (byteBuffer.get(position + 4) & 0xFF) + 5;
        }
        return length;
    }
    
    ByteBuffer decryptAndVerify(final MacCalculator macCalculator, final BulkCipher bulkCipher, final ByteBuffer buffer) throws BadPaddingException {
        if (this.handshakeRecord) {
            // The parent already holds a handshake record's bytes, so it decrypts them and no
            // slice is returned.
            this.decryptAndVerify(macCalculator, bulkCipher);
            return InputRecord2.emptyBuffer;
        }
        final int macLength = macCalculator.getMacLength();
        // A padding failure is kept here rather than thrown, so the MAC check below still runs
        // before any exception.
        BadPaddingException failure = null;
        final int remaining = buffer.remaining();
        if (!bulkCipher.isNullCipher()) {
            if (!bulkCipher.isComplete(macLength, remaining)) {
                throw new BadPaddingException(InputRecord2.strings2[5]);
            }
            try {
                bulkCipher.decrypt(buffer, macLength, this.peekType());
            }
            catch (final BadPaddingException ex) {
                failure = ex;
            }
            finally {
                // Rewinding lets the MAC check read the decrypted bytes from the start.
                buffer.rewind();
            }
        }
        if (macLength != 0) {
            int limit = buffer.limit() - macLength;
            // When fewer bytes than the MAC remain, a failure is recorded and the limit is reset
            // to the original length so the compare still has bytes to read.
            if (buffer.remaining() < macLength) {
                if (failure == null) {
                    failure = new BadPaddingException(InputRecord2.strings2[7]);
                }
                limit = remaining - macLength;
                buffer.limit(remaining);
            }
            final boolean macMismatch = verifyMac(this.peekType(), buffer, macCalculator, false);
            if (macMismatch && failure == null) {
                failure = new BadPaddingException(InputRecord2.strings2[6]);
            }
            // With an explicit IV, a second MAC pass runs over the parent's buf for
            // computeOverhead bytes, which must fit in buf.
            if (bulkCipher.isExplicitIv()) {
                final int overhead = this.computeOverhead(macCalculator, remaining, limit);
                if (overhead > buf.length) {
                    throw new RuntimeException(InputRecord2.strings2[4]);
                }
                verifyMac(this.peekType(), buf, 0, overhead, macCalculator, true);
            }
            // The limit ends before the MAC, so the returned slice holds only content.
            buffer.limit(limit);
        }
        if (failure != null) {
            // Only the first recorded failure is thrown, and only after all MAC work is done.
            throw failure;
        }
        return buffer.slice();
    }
    
    // true if the received MAC differs from the computed one
    private static boolean verifyMac(final byte contentType, final ByteBuffer byteBuffer, final MacCalculator macCalculator, final boolean isV13) {
        final int macLength = macCalculator.getMacLength();
        final int limit = byteBuffer.limit();
        // Narrowing the limit to macStart makes computeMac see the content without the trailing
        // MAC.
        final int macStart = limit - macLength;
        byteBuffer.limit(macStart);
        final byte[] computedMac = macCalculator.computeMac(contentType, byteBuffer, isV13);
        // A null MAC or one of the wrong length ends in a RuntimeException, not a mismatch result.
        if (computedMac != null && macLength == computedMac.length) {
            byteBuffer.position(macStart);
            byteBuffer.limit(limit);
            try {
                // Every byte is compared with no early exit; a nonzero mismatch count means the
                // MACs differ.
                return countMatches(byteBuffer, computedMac)[0] != 0;
            }
            finally {
                // Leaves the buffer at position 0 with its limit at macStart, so callers see only
                // the content.
                byteBuffer.rewind();
                byteBuffer.limit(macStart);
            }
        }
        throw new RuntimeException(InputRecord2.strings2[8]);
    }
    
    /**
     * Returns mismatches in slot 0 and matches in slot 1, and advances the buffer by
     * expected.length.
     */
    private static int[] countMatches(final ByteBuffer byteBuffer, final byte[] expected) {
        final int[] counts = { 0, 0 };
        for (int i = 0; i < expected.length; ++i) {
            if (byteBuffer.get() != expected[i]) {
                ++counts[0];
            }
            else {
                ++counts[1];
            }
        }
        return counts;
    }
    
    @Override
    void writeAndFlush(final OutputStream outputStream, final byte[] data, final int start, final int len) throws IOException {
        // Copies the bytes into a new buffer and flips it for reading before queueing it on the
        // engine's writer.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(len).put(data, 0, len).flip();
        this.context.writer.putOutboundData(byteBuffer);
    }
    
    ByteBuffer unwrap(final ByteBuffer byteBuffer) throws IOException {
        // A record takes the stream path if no record was accepted yet or its type byte is not 23.
        if (!this.started || byteBuffer.get(byteBuffer.position()) != 23) {
            this.handshakeRecord = true;
            this.readRecord(new ByteBufferInputStream(byteBuffer), (OutputStream)null);
            return InputRecord2.emptyBuffer;
        }
        this.handshakeRecord = false;
        final int position = byteBuffer.position();
        final int limit = byteBuffer.limit();
        this.checkVersion(ProtocolVersion.valueOf(byteBuffer.get(position + 1), byteBuffer.get(position + 2)), false);
        final int recordLength = this.readRecordLength(byteBuffer);
        assert recordLength > 0;
        if (debug != null && Debug.isOn(InputRecord2.strings2[0])) {
            try {
                final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                // The limit is narrowed to the record end so the hex dump covers only this record;
                // the duplicate keeps the source position unchanged.
                byteBuffer.limit(position + recordLength);
                final ByteBuffer duplicate = byteBuffer.duplicate();
                System.out.println(InputRecord2.strings2[1] + recordLength);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                hexDumpEncoder.encodeBuffer(duplicate, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(InputRecord2.strings2[2]));
            }
            catch (final IOException ex) {}
        }
        // The slice skips the 5-byte header; the source then moves past the record and gets its
        // original limit back, ready for the next record.
        byteBuffer.position(position + 5);
        byteBuffer.limit(position + recordLength);
        final ByteBuffer slice = byteBuffer.slice();
        byteBuffer.position(byteBuffer.limit());
        byteBuffer.limit(limit);
        return slice;
    }
}
