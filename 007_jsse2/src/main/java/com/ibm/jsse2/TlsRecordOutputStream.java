/*
 * Frames outgoing TLS records onto a byte stream. Handshake messages are hashed and added to the
 * inherited buffer, then cut into records no larger than the fragment capacity. Alerts,
 * change-cipher-spec and application data are each built and written at once. Every method that
 * touches the buffer or the stream holds the shared lock. The buffer position count is shared
 * state: zero means no record is open, and the header size means a record is started but still
 * empty. setOutputStream has to be called before anything is sent, because the stream field starts
 * as null.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLHandshakeException;

final class TlsRecordOutputStream extends OutputRecordBase implements RecordSink {
    /**
     * Destination for every finished record; it stays null until setOutputStream supplies it.
     */
    private java.io.OutputStream outputStream = null;
    /**
     * Log message texts, filled once by the static initializer and read by index in the logging
     * calls.
     */
    private static final String[] messages;

    /**
     * Starts with a null cipher writer and no negotiated parameters, so early records carry no
     * protection. The fragment limit starts at 16709, and getFragmentCapacity clamps it further.
     */
    TlsRecordOutputStream(HandshakeHash handshakeHash, HandshakeState handshakeState) {
        super(handshakeHash, RecordCipher.NULL.newWriter());
        this.handshakeState = handshakeState;
        this.fragmentLimit = 16709;
        this.params = HandshakeParams.NONE;
    }

    TlsRecordOutputStream(HandshakeHash handshakeHash) {
        // Builds a stream with no handshake state attached.
        this(handshakeHash, null);
    }

    /**
     * Writes a two-byte alert as its own record; on a closed stream it only logs. Setting count to
     * the bare header size restarts the buffer, so handshake bytes still buffered are not part of
     * this record. Afterwards count returns to zero, so the next writeRecords opens a fresh
     * record.
     */
    @Override
    void sendAlert(byte level, byte description) throws IOException {
        this.lock.lock();

        try {
            if (this.isClosed()) {
                if (SSLLogger.isOn && SSLLogger.isOn(messages[6])) {
                    SSLLogger.warning(messages[2] + AlertDescription.nameOf(description));
                }
            } else {
                int headerSize = 5 + this.recordLayer.extraHeaderSize();
                this.count = headerSize;
                this.write(level);
                this.write(description);
                if (SSLLogger.isOn && SSLLogger.isOn(messages[4])) {
                    SSLLogger.fine(messages[3] + this.params + " " + ContentType.ALERT.name + "" + AlertDescription.nameOf(description) + messages[1] + (this.count - 5));
                }

                // Fills in the header in front of the payload, after which buf from zero to count
                // is the complete record.
                this.sendRecordHeader(this.recordLayer, ContentType.ALERT.id, 5);
                this.outputStream.write(this.buf, 0, this.count);
                this.outputStream.flush();
                if (SSLLogger.isOn && SSLLogger.isOn(messages[0])) {
                    SSLLogger.fine(messages[5], new ByteArrayInputStream(this.buf, 0, this.count));
                }

                this.count = 0;
                return;
            }
        } finally {
            this.lock.unlock();
        }

    }

    /**
     * Hashes a handshake message and appends it to the open handshake record. Full records are
     * written whenever the buffer reaches capacity, and any shorter tail stays buffered for a
     * later call or flush.
     */
    @Override
    void writeRecords(byte[] data, int offset, int length) throws IOException {
        this.lock.lock();

        try {
            if (this.isClosed()) {
                if (SSLLogger.isOn && SSLLogger.isOn(messages[31])) {
                    SSLLogger.warning(messages[27], ByteBuffer.wrap(data, offset, length));
                }

                return;
            }

            if (this.firstRecord) {
                this.firstRecord = false;
                // Adding 4 + 2 + 32 skips the handshake header, the client version and the random,
                // landing on the session ID length. Only a first ClientHello with an empty session
                // ID is therefore re-encoded in the version 2 hello format.
                if (this.version == HandshakeParams.SSL20Hello && data[offset] == HandshakeType.CLIENT_HELLO.id && data[offset + 4 + 2 + 32] == 0) {
                    ByteBuffer v2Hello = encodeV2ClientHello(data, offset + 4, length - 4);
                    byte[] v2Bytes = v2Hello.array();
                    int v2Length = v2Hello.limit();
                    // The hash covers the encoded version 2 hello minus its first two bytes, not
                    // the original message.
                    this.handshakeHash.updateRange(v2Bytes, 2, v2Length - 2);
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[29])) {
                        SSLLogger.fine(messages[24] + v2Length);
                    }

                    this.outputStream.write(v2Bytes, 0, v2Length);
                    this.outputStream.flush();
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[30])) {
                        SSLLogger.fine(messages[21], new ByteArrayInputStream(v2Bytes, 0, v2Length));
                    }

                    return;
                }
            }

            byte handshakeType = data[0];
            // HelloRequest messages are kept out of the handshake hash.
            if (this.handshakeHash.isNotHelloRequest(handshakeType)) {
                this.handshakeHash.updateRange(data, offset, length);
            }

            int capacity = this.getFragmentCapacity();
            int headerSize = 5 + this.recordLayer.extraHeaderSize();
            // A zero count means no record is open, so room for the header is reserved first.
            if (this.count == 0) {
                this.count = headerSize;
            }

            // Fast path when the message fits strictly below capacity next to the bytes already
            // buffered. An exact fill goes through the loop instead, so the full record is sent.
            if (this.count - headerSize < capacity - length) {
                this.write(data, offset, length);
            } else {
                int end = offset + length;

                while (offset < end) {
                    // remaining counts buffered plus unwritten bytes. With capacity 16384, 100
                    // bytes buffered and a 16300-byte message, remaining is 16400. That gives
                    // 16284 bytes, which complete one record that is sent. The next pass has
                    // remaining 16 and fragmentLength 16, and those bytes stay buffered.
                    int remaining = end - offset + (this.count - headerSize);
                    int fragmentLength = Math.min(capacity, remaining) - (this.count - headerSize);
                    this.write(data, offset, fragmentLength);
                    // A remainder below capacity is left open for later messages or flush.
                    if (remaining < capacity) {
                        return;
                    }

                    if (SSLLogger.isOn && SSLLogger.isOn(messages[22])) {
                        SSLLogger.fine(messages[28] + this.params + " " + ContentType.HANDSHAKE.name + messages[23] + (this.count - 5));
                    }

                    this.sendRecordHeader(this.recordLayer, ContentType.HANDSHAKE.id, 5);
                    this.outputStream.write(this.buf, 0, this.count);
                    this.outputStream.flush();
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[26])) {
                        SSLLogger.fine(messages[25], new ByteArrayInputStream(this.buf, 0, this.count));
                    }

                    offset += fragmentLength;
                    // The next fragment is written right after the reserved header.
                    this.count = headerSize;
                }

                return;
            }
        } finally {
            this.lock.unlock();
        }

    }

    /**
     * Sends the single byte 1 as a change-cipher-spec record. It writes to the stream without
     * flushing it, and it restarts the buffer at the header size like sendAlert.
     */
    @Override
    void sendChangeCipherSpec() throws IOException {
        this.lock.lock();

        try {
            if (this.isClosed()) {
                if (SSLLogger.isOn && SSLLogger.isOn(messages[35])) {
                    SSLLogger.warning(messages[33]);
                }
            } else {
                int headerSize = 5 + this.recordLayer.extraHeaderSize();
                this.count = headerSize;
                this.write(1);
                this.sendRecordHeader(this.recordLayer, ContentType.CHANGE_CIPHER_SPEC.id, 5);
                this.outputStream.write(this.buf, 0, this.count);
                if (SSLLogger.isOn && SSLLogger.isOn(messages[32])) {
                    SSLLogger.fine(messages[34], new ByteArrayInputStream(this.buf, 0, this.count));
                }

                this.count = 0;
                return;
            }
        } finally {
            this.lock.unlock();
        }

    }

    /**
     * Sends whatever handshake bytes writeRecords left in the buffer as one record. A buffer that
     * is empty or holds only the header sends nothing.
     */
    @Override
    public void flush() throws IOException {
        this.lock.lock();

        try {
            int headerSize = 5 + this.recordLayer.extraHeaderSize();
            if (this.count <= headerSize) {
                return;
            }

            if (SSLLogger.isOn && SSLLogger.isOn(messages[17])) {
                SSLLogger.fine(messages[20] + this.params + " " + ContentType.HANDSHAKE.name + messages[18] + (this.count - 5));
            }

            this.sendRecordHeader(this.recordLayer, ContentType.HANDSHAKE.id, 5);
            this.outputStream.write(this.buf, 0, this.count);
            this.outputStream.flush();
            if (SSLLogger.isOn && SSLLogger.isOn(messages[19])) {
                SSLLogger.fine(messages[16], new ByteArrayInputStream(this.buf, 0, this.count));
            }

            this.count = 0;
        } finally {
            this.lock.unlock();
        }

    }

    /**
     * Splits application data into records, each written and flushed before the next one is built.
     * A closed stream or an exhausted sequence number raises an exception, and a zero length sends
     * nothing.
     */
    @Override
    void sendApplicationData(byte[] data, int offset, int length) throws IOException {
        this.lock.lock();

        try {
            if (this.isClosed()) {
                throw new SocketException(messages[9]);
            }

            if (this.recordLayer.sequence.isExhausted()) {
                if (SSLLogger.isOn && SSLLogger.isOn(messages[11])) {
                    SSLLogger.fine(messages[15]);
                }

                throw new SSLHandshakeException(messages[13]);
            }

            boolean firstFragment = true;
            int end = offset + length;
            while (offset < end) {
                int fragmentSize;
                if (this.fragmentLimit > 0) {
                    int limit = Math.min(16709, this.fragmentLimit);
                    // recordLayer.fragmentSize turns the limit into payload room, and the result
                    // is capped at 16384, the largest plaintext a TLS record may carry.
                    fragmentSize = Math.min(this.recordLayer.fragmentSize(limit, 5), 16384);
                } else {
                    fragmentSize = 16384;
                }

                fragmentSize = this.limitFragmentSize(fragmentSize);
                int chunk;
                // The first record of a split carries a single byte.
                if (firstFragment && this.isFirstRecordSplitNeeded()) {
                    chunk = 1;
                    firstFragment = false;
                } else {
                    // Later chunks take the rest up to fragmentSize. For example, 40000 bytes with
                    // a size of 16384 go out as 16384, 16384 and 7232.
                    chunk = Math.min(fragmentSize, end - offset);
                }

                int headerSize = 5 + this.recordLayer.extraHeaderSize();
                // Each chunk starts a fresh record, so nothing is left buffered between
                // iterations.
                this.count = headerSize;
                this.write(data, offset, chunk);
                if (SSLLogger.isOn && SSLLogger.isOn(messages[14])) {
                    SSLLogger.fine(messages[12] + this.params + " " + ContentType.APPLICATION_DATA.name + messages[8] + (this.count - headerSize));
                }

                this.sendRecordHeader(this.recordLayer, ContentType.APPLICATION_DATA.id, 5);
                this.outputStream.write(this.buf, 0, this.count);
                this.outputStream.flush();
                if (SSLLogger.isOn && SSLLogger.isOn(messages[7])) {
                    SSLLogger.fine(messages[10], new ByteArrayInputStream(this.buf, 0, this.count));
                }

                this.count = 0;
                if (this.splitPending) {
                    this.splitPending = false;
                }

                offset += chunk;
            }
        } finally {
            this.lock.unlock();
        }

    }

    @Override
    void setOutputStream(java.io.OutputStream stream) {
        this.lock.lock();

        try {
            this.outputStream = stream;
        } finally {
            this.lock.unlock();
        }

    }

    /**
     * A split applies only with an implicit IV, a CBC cipher, no split already pending and the
     * global switch turned on.
     */
    private boolean isFirstRecordSplitNeeded() {
        return !this.params.usesExplicitIv() && this.recordLayer.isCbcMode() && !this.splitPending && ByteVectors.cbcProtectionEnabled;
    }

    /**
     * Uses the same sizing as each sendApplicationData record; writeRecords uses it to decide
     * where handshake records break.
     */
    private int getFragmentCapacity() {
        int fragmentSize;
        if (this.fragmentLimit > 0) {
            int limit = Math.min(16709, this.fragmentLimit);
            fragmentSize = Math.min(this.recordLayer.fragmentSize(limit, 5), 16384);
        } else {
            fragmentSize = 16384;
        }

        fragmentSize = this.limitFragmentSize(fragmentSize);
        return fragmentSize;
    }

    // Message strings are stored XOR-encoded and decoded once at class load.
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[36];

        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                // Each character is XORed with a key picked by its position modulo 5, and
                // positions 3 and 4 share the same key.
                switch (position % 5) {
                    case 0:
                        key = 66;
                        break;
                    case 1:
                        key = 78;
                        break;
                    case 2:
                        key = 53;
                        break;
                    case 3:
                        key = 76;
                        break;
                    default:
                        key = 76;
                }

                chars[position] = (char) (chars[position] ^ key);
            }

            // Interning lets equal decoded texts share one instance.
            decoded[index] = new String(chars).intern();
        }

        messages = decoded;
    }
}
