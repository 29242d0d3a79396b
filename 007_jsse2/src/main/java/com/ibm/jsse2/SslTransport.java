/*
 * Base for a ciphered record endpoint that holds a reader, a protocol version, a maximum fragment
 * size and a closed flag. The version starts at TLS 1.0 and the fragment size at 16384. Subclasses
 * supply decryptRecords and may override read, available, the stream attach methods and
 * getPacketLimit, which here only throw UnsupportedOperationException. close and isClosed share
 * the object lock, so the reader is disposed once however many times close runs. Two static
 * helpers work on raw bytes: convertV2Hello rebuilds an SSLv2-style ClientHello as a TLS handshake
 * message, and extractRecord copies one complete length-prefixed record that may span several
 * buffers.
 */
package com.ibm.jsse2;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;

abstract class SslTransport implements ByteVectors, Closeable {
    private static final String message;
    final HandshakeHash context;
    RecordCipher.Reader connection;
    HandshakeParams protocolVersion;
    boolean closed;
    int maxFragmentSize;
    HandshakeState pendingRecords;

    static {
        // XOR-decodes the stored text with a five-value rolling key
        final char[] charArray = "".toCharArray();
        final int length = charArray.length;
        int index = 0;
        do {
            charArray[index] = (char)(charArray[index] ^ ((index % 5 != 0) ? ((index % 5 != 1) ? ((index % 5 != 2) ? ((index % 5 != 3) ? 76 : 94) : 3) : 23) : 95));
            ++index;
        } while (index < length);
        message = new String(charArray).intern();
    }

    SslTransport(final HandshakeHash context, final RecordCipher.Reader connection) {
        super();
        this.connection = connection;
        this.protocolVersion = HandshakeParams.TLS10;
        this.context = context;
        this.closed = false;
        // 16384 is 2^14, the TLS limit on a record's plaintext fragment.
        this.maxFragmentSize = 16384;
    }
    
    void setProtocolVersion(final HandshakeParams protocolVersion) {
        this.protocolVersion = protocolVersion;
    }
    
    boolean hasPendingData() {
        // True only when the reader has a counter and that counter reports exhausted; a null
        // counter gives false.
        if (this.connection.counter != null && this.connection.counter.isExhausted()) {
            return true;
        }
        return false;
    }
    
    boolean needsHandshake() {
        return false;
    }
    
    @Override
    public synchronized void close() throws IOException {
        if (!this.closed) {
            this.closed = true;
            this.connection.dispose();
        }
    }
    
    synchronized boolean isClosed() {
        return this.closed;
    }
    
    void replaceConnection(final RecordCipher.Reader connection) {
        // The old reader is disposed before the new one is installed, so it must not be used after
        // this call.
        this.connection.dispose();
        this.connection = connection;
    }
    
    void setMaxFragmentSize(final int maxFragmentSize) {
        this.maxFragmentSize = maxFragmentSize;
    }
    
    abstract DecodedRecord[] decryptRecords(final ByteBuffer[] buffers, final int offset, final int length) throws IOException, BadPaddingException;
    
    int read(final ByteBuffer[] buffers, final int offset, final int length) throws IOException {
        throw new UnsupportedOperationException(SslTransport.message);
    }
    
    int available() throws IOException {
        throw new UnsupportedOperationException();
    }
    
    void attachInputStream(final InputStream inputStream) {
        throw new UnsupportedOperationException();
    }
    
    void attachOutputStream(final OutputStream outputStream) {
        throw new UnsupportedOperationException();
    }
    
    int getPacketLimit(final int packetSize) {
        throw new UnsupportedOperationException();
    }
    
    // Rebuilds an SSLv2-format ClientHello as a handshake record holding a ClientHello message
    static ByteBuffer convertV2Hello(final ByteBuffer byteBuffer) {
        // Input layout: two length bytes with the top bit masked off, one skipped type byte, two
        // version bytes, then three 2-byte lengths for cipher specs, session id and challenge. The
        // length gets 2 added for its own bytes; for example, 0x80 0x2E gives 46 + 2 = 48.
        final int position = byteBuffer.position();
        final int recordLength = ((byteBuffer.get() & 0x7F) << 8 | byteBuffer.get() & 0xFF) + 2;
        byteBuffer.position(position + 3);
        final int majorVersion = byteBuffer.get();
        final int minorVersion = byteBuffer.get();
        final int cipherSpecHigh = (byteBuffer.get() & 0xFF) << 8;
        final int cipherSpecLength = (byteBuffer.get() & 0xFF) + cipherSpecHigh;
        final int sessionIdHigh = (byteBuffer.get() & 0xFF) << 8;
        final int sessionIdLength = (byteBuffer.get() & 0xFF) + sessionIdHigh;
        final int challengeHigh = (byteBuffer.get() & 0xFF) << 8;
        final int challengeLength = (byteBuffer.get() & 0xFF) + challengeHigh;
        // The whole v2 record must already be in the buffer before any body field is read.
        if (recordLength > byteBuffer.limit() - position) {
            throw new BufferUnderflowException();
        }
        // Each v2 cipher spec takes 3 bytes, the session id is at most 32 bytes, and the 11 fixed
        // bytes plus all three fields must fit in the record.
        if (cipherSpecLength % 3 != 0 || sessionIdLength > 32 || 11 + cipherSpecLength + sessionIdLength + challengeLength > recordLength) {
            throw new IllegalArgumentException();
        }
        // 43 counts the 4-byte handshake header, 2 version bytes, 32 random bytes, 1 session id
        // length, 2 suite-list length and 2 compression bytes; each 3-byte spec yields at most 2
        // bytes. For example, 9 spec bytes and no session id give 5 + 43 + 6 = 54.
        final byte[] array = new byte[5 + 43 + sessionIdLength + cipherSpecLength * 2 / 3];
        array[0] = ContentType.HANDSHAKE.id;
        array[1] = (byte)majorVersion;
        array[2] = (byte)minorVersion;
        // Handshake type 1 is ClientHello, and the version is repeated in its body; bytes 3-4 and
        // 6-8 are filled in once the final size is known.
        array[5] = 1;
        array[9] = (byte)majorVersion;
        array[10] = (byte)minorVersion;
        int offset = 11;
        final int challengeOffset = position + 11 + cipherSpecLength + sessionIdLength;
        // The 32-byte random comes from the challenge. A shorter one is left-padded with zeros, so
        // a 16-byte challenge gives 16 zeros then its bytes; a longer one contributes its last 32
        // bytes.
        if (challengeLength < 32) {
            for (int i = 0; i < 32 - challengeLength; ++i) {
                array[offset++] = 0;
            }
            byteBuffer.position(challengeOffset);
            byteBuffer.get(array, offset, challengeLength);
            offset += challengeLength;
        }
        else {
            byteBuffer.position(challengeOffset + challengeLength - 32);
            byteBuffer.get(array, offset, 32);
            offset += 32;
        }
        // In the v2 layout the session id sits just before the challenge and the specs just before
        // the session id, so offsets are computed backwards from challengeOffset.
        final int sessionIdOffset = challengeOffset - sessionIdLength;
        array[offset++] = (byte)(sessionIdLength & 0xFF);
        byteBuffer.position(sessionIdOffset);
        byteBuffer.get(array, offset, sessionIdLength);
        offset += sessionIdLength;
        byteBuffer.position(sessionIdOffset - cipherSpecLength);
        // Suites start 2 bytes past offset, leaving room for the list length written after the
        // loop.
        int suiteEnd = offset + 2;
        for (int k = 0; k < cipherSpecLength; k += 3) {
            // A spec whose first byte is nonzero has no TLS form and is dropped; otherwise its
            // last two bytes are a TLS suite, so 00 00 2F becomes 00 2F.
            if (byteBuffer.get() != 0) {
                byteBuffer.get();
                byteBuffer.get();
            }
            else {
                array[suiteEnd++] = byteBuffer.get();
                array[suiteEnd++] = byteBuffer.get();
            }
        }
        final int suitesLength = suiteEnd - (offset + 2);
        array[offset++] = (byte)(suitesLength >>> 8 & 0xFF);
        array[offset++] = (byte)(suitesLength & 0xFF);
        int end = offset + suitesLength;
        // A compression list of length 1 holding only method 0, null compression.
        array[end++] = 1;
        array[end++] = 0;
        // The record length excludes the 5-byte record header, and the handshake length also
        // excludes the 4-byte handshake header, so it is end - 9, written in 3 bytes.
        final int recordBodyLength = end - 5;
        array[3] = (byte)(recordBodyLength >>> 8 & 0xFF);
        array[4] = (byte)(recordBodyLength & 0xFF);
        final int messageLength = end - 9;
        array[6] = (byte)(messageLength >>> 16 & 0xFF);
        array[7] = (byte)(messageLength >>> 8 & 0xFF);
        array[8] = (byte)(messageLength & 0xFF);
        // Leaves the input positioned just after the whole v2 record.
        byteBuffer.position(position + recordLength);
        // The view starts at the handshake header, so the built 5-byte record header is in the
        // array but outside the returned buffer; the view also covers only the bytes written,
        // since dropped specs can leave the array longer than needed.
        return ByteBuffer.wrap(array, 5, end - 5);
    }
    
    // Copies one whole record, whose body length sits in the last two header bytes, out of the buffers
    static ByteBuffer extractRecord(final ByteBuffer[] buffers, final int offset, final int length, final int headerSize) {
        // The first pass reads header bytes with absolute gets, so no position moves; the header
        // may straddle buffers, and its last two bytes give the body length big-endian. For
        // example, with headerSize 5 and bytes 0x01 0x00 the length is 256 and the record is 261
        // bytes.
        int contentLength = -1;
        int headerIndex = 0;
        boolean hasFullHeader = false;
        int i = offset;
        while (i < offset + length && headerIndex < headerSize && !hasFullHeader) {
            final int remaining = buffers[i].remaining();
            final int position = buffers[i].position();
            int index = 0;
            while (index < remaining && headerIndex < headerSize) {
                final byte value = buffers[i].get(position + index);
                if (headerIndex == headerSize - 2) {
                    contentLength = (value & 0xFF) << 8;
                }
                else if (headerIndex == headerSize - 1) {
                    contentLength |= value & 0xFF;
                    hasFullHeader = true;
                    break;
                }
                ++headerIndex;
                ++index;
            }
            ++i;
        }
        // Too few header bytes throws before any buffer is consumed.
        if (!hasFullHeader) {
            throw new BufferUnderflowException();
        }
        final int recordLength = headerSize + contentLength;
        int j = offset;
        int available = 0;
        // The second pass only sums remaining bytes until the record fits, so an underflow here
        // also leaves every buffer untouched.
        while (j < offset + length) {
            available += buffers[j].remaining();
            if (available >= recordLength) {
                break;
            }
            ++j;
        }
        if (available < recordLength) {
            throw new BufferUnderflowException();
        }
        final byte[] record = new byte[recordLength];
        int copied = 0;
        int needed = recordLength;
        // Only this pass consumes bytes, draining buffers in order; the last one used keeps any
        // bytes beyond the record.
        for (int k = offset; k < offset + length; ++k) {
            if (buffers[k].hasRemaining()) {
                final int min = Math.min(needed, buffers[k].remaining());
                buffers[k].get(record, copied, min);
                copied += min;
                needed -= min;
            }
            if (needed <= 0) {
                break;
            }
        }
        return ByteBuffer.wrap(record);
    }
}
