/*
 * Builds one outgoing TLS record at a time inside its own growing byte array. The payload is
 * written from offset 261, which leaves a five-byte header slot at 256 and room in front of it for
 * an explicit nonce. For a handshake buffer, flushRecord feeds newly written bytes to the
 * handshake hash, and sealRecord appends a MAC and encrypts in place. sendRecord then fills in the
 * header, puts any held records in front, writes the result out and resets the buffer. On the
 * first send only, a handshake record in the SSL20_HELLO state may instead be rewritten as an
 * SSLv2 hello with a two-byte header.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class RecordBuffer extends ByteArrayOutputStream implements RecordLayer
{
    /**
     * Version written into each record header; sealRecord also checks it to decide whether an
     * explicit nonce is needed (TLS 1.1 or later).
     */
    ProtocolVersion version;
    /**
     * Compared only against SSL20_HELLO, which allows the SSLv2 hello rewrite.
     */
    private ProtocolVersion handshakeState;
    private final byte contentType;
    /**
     * Start of the record header; it is 256 unless a nonce or a prefix of held records has moved
     * it.
     */
    private int headerOffset;
    /**
     * First buffer byte not yet fed to the handshake hash.
     */
    private int flushStart;
    private HandshakeHash transport;
    /**
     * Stays true until the first sendRecord; reset() leaves it unchanged, so the SSLv2 rewrite can
     * happen at most once per buffer.
     */
    private boolean finishedPending;

    RecordBuffer(final byte contentType) {
        this(contentType, bufferSizeFor(contentType));
    }
    
    RecordBuffer(final byte contentType, final int size) {
        super(size);
        this.version = ProtocolVersion.DEFAULT;
        this.handshakeState = ProtocolVersion.DEFAULT_HELLO;
        this.finishedPending = true;
        // 261 = 256 bytes reserved for a nonce plus the 5-byte header, so an empty record has
        // count 261.
        this.count = 261;
        this.contentType = contentType;
        this.flushStart = this.count;
        this.headerOffset = 256;
    }
    
    /**
     * Content types 20 and 21 get a small buffer; every other type gets room for a full 16384-byte
     * payload plus the reserved prefix and some overhead.
     */
    private static int bufferSizeFor(final byte contentType) {
        switch (contentType) {
            case 20:
            case 21: {
                return 539;
            }
            default: {
                return 16921;
            }
        }
    }
    
    synchronized void setVersion(final ProtocolVersion version) {
        this.version = version;
    }
    
    synchronized void setHandshakeState(final ProtocolVersion handshakeState) {
        this.handshakeState = handshakeState;
    }
    
    /**
     * ByteArrayOutputStream.reset sets count to 0, so the payload start and header slot have to be
     * restored afterwards.
     */
    @Override
    public synchronized void reset() {
        super.reset();
        this.count = 261;
        this.flushStart = this.count;
        this.headerOffset = 256;
    }
    
    void setTransport(final HandshakeHash transport) {
        assert this.contentType == 22;
        this.transport = transport;
    }
    
    /**
     * Hashes only the bytes written since the last flush, so calling this twice in a row adds
     * nothing the second time.
     */
    void flushRecord() {
        final int size = this.count - this.flushStart;
        if (size > 0) {
            this.transmit(this.buf, this.flushStart, size);
            this.flushStart = this.count;
        }
    }
    
    private void transmit(final byte[] data, final int offset, final int length) {
        if (RecordBuffer.debug != null && Debug.isOn(RecordBuffer.messages[11])) {
            try {
                final HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(RecordBuffer.messages[13] + length);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                encoder.encodeBuffer(new ByteArrayInputStream(data, this.flushStart, length), byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(RecordBuffer.messages[12]));
            }
            catch (IOException ex) {}
        }
        // Requires setTransport to have been called, otherwise transport is null.
        this.transport.update(data, this.flushStart, length);
        this.flushStart = this.count;
    }
    
    boolean hasNoPayload() {
        return this.count == 261;
    }
    
    /**
     * True only for a content type 21 buffer with at least two payload bytes whose second payload
     * byte equals the argument.
     */
    boolean hasHandshakeType(final byte type) {
        return this.count > 262 && this.contentType == 21 && this.buf[262] == type;
    }
    
    void sealRecord(final Message message, final CipherSpec cipherSpec) throws IOException {
        // Handshake bytes are hashed before the MAC and encryption change the buffer.
        if (this.contentType == 22) {
            this.flushRecord();
        }
        if (message instanceof TlsMac) {
            final TlsMac tlsMac = (TlsMac)message;
            if (tlsMac.getMacSize() != 0) {
                // The MAC covers only the plaintext payload from 261 to count, and write() appends
                // it after that payload.
                final byte[] computeMac = tlsMac.computeMac(this.contentType, this.buf, 261, this.count - 261, false);
                this.write(computeMac);
            }
        }
        if (!cipherSpec.isNullCipher()) {
            if (this.version.value >= ProtocolVersion.TLS11.value && (cipherSpec.isCbcMode() || cipherSpec.isAeadMode())) {
                // the explicit nonce is placed right in front of the payload
                final byte[] nonce = cipherSpec.createExplicitNonce(message, this.contentType, this.count - 261);
                // The nonce ends exactly at 261, and the header moves in front of it; an 8-byte
                // nonce sits at 253..260 with the header at 248.
                final int headerOffset = 261 - nonce.length;
                System.arraycopy(nonce, 0, this.buf, headerOffset, nonce.length);
                this.headerOffset = headerOffset - 5;
            }
            else {
                this.headerOffset = 256;
            }
            // AEAD encrypts only the payload and leaves the nonce in the clear; other modes
            // encrypt from just after the header, which includes any CBC nonce.
            final int start = cipherSpec.isAeadMode() ? 261 : (this.headerOffset + 5);
            this.count = start + cipherSpec.encrypt(this.buf, start, this.count - start);
        }
    }
    
    final int remainingCapacity() {
        // A full 16384-byte payload gives 0; once the MAC is appended the result can go negative.
        return 16384 - (this.count - 261);
    }
    
    private void ensureCapacity(final int newLength) {
        // Grows the array to exactly the requested length and never shrinks it.
        if (newLength > this.buf.length) {
            this.buf = Arrays.copyOf(this.buf, newLength);
        }
    }
    
    final byte getContentType() {
        return this.contentType;
    }
    
    void sendRecord(final OutputStream outputStream, final boolean holdRecord, final ByteArrayOutputStream heldRecords) throws IOException {
        if (this.count == 261) {
            return;
        }
        // Covers nonce, payload and MAC. Example: headerOffset 248 and count 377 give a length of
        // 124.
        final int length = this.count - this.headerOffset - 5;
        if (length < 0) {
            throw new SSLException(RecordBuffer.messages[0] + length);
        }
        if (RecordBuffer.debug != null && (Debug.isOn(RecordBuffer.messages[4]) || Debug.isOn(RecordBuffer.messages[7])) && (Debug.isOn(RecordBuffer.messages[5]) || this.getContentType() == 20)) {
            System.out.println(Thread.currentThread().getName() + RecordBuffer.messages[3] + this.version + " " + ContentType.nameOf(this.getContentType()) + RecordBuffer.messages[1] + length);
        }
        if (this.finishedPending && this.shouldFinish()) {
            // rewrite the first handshake message as an SSLv2-style hello
            final byte[] body = new byte[length - 4];
            System.arraycopy(this.buf, 265, body, 0, body.length);
            this.headerOffset = 0;
            this.buildHello(body);
            // The handshake hash restarts and then covers the rewritten hello, without its
            // two-byte length header.
            this.transport.reset();
            this.flushStart = 2;
            this.flushRecord();
            if (RecordBuffer.debug != null && Debug.isOn(RecordBuffer.messages[2])) {
                System.out.println(Thread.currentThread().getName() + RecordBuffer.messages[6] + (this.count - 2));
            }
        }
        else {
            this.buf[this.headerOffset + 0] = this.contentType;
            this.buf[this.headerOffset + 1] = this.version.major;
            this.buf[this.headerOffset + 2] = this.version.minor;
            this.buf[this.headerOffset + 3] = (byte)(length >> 8);
            this.buf[this.headerOffset + 4] = (byte)length;
        }
        this.finishedPending = false;
        int prefixLength = 0;
        // A held record is appended to heldRecords and not written to the stream; it is sent
        // together with the next record that is not held.
        if (holdRecord) {
            this.writeRecord(heldRecords, this.buf, this.headerOffset, this.count - this.headerOffset, prefixLength);
        }
        else {
            // previously held records are sent in front of this one
            if (heldRecords != null && heldRecords.size() > 0) {
                final int heldSize = heldRecords.size();
                // Example: 30 held bytes and a record at 256..376 give newCount = 377 + 30 - 256 =
                // 151; the record moves to 30..150 and the held bytes fill 0..29.
                final int newCount = this.count + heldSize - this.headerOffset;
                this.ensureCapacity(newCount);
                // The current record is moved first, because the held bytes are copied over the
                // front of the array.
                System.arraycopy(this.buf, this.headerOffset, this.buf, heldSize, this.count - this.headerOffset);
                System.arraycopy(heldRecords.toByteArray(), 0, this.buf, 0, heldSize);
                this.count = newCount;
                this.headerOffset = 0;
                heldRecords.reset();
                // Tells writeRecord to leave the already-traced held bytes out of the hex dump.
                prefixLength = heldSize;
            }
            this.writeRecord(outputStream, this.buf, this.headerOffset, this.count - this.headerOffset, prefixLength);
        }
        this.reset();
    }
    
    /**
     * The whole range is written and flushed; the debug dump shows only the bytes after
     * prefixLength.
     */
    void writeRecord(final OutputStream outputStream, final byte[] data, final int offset, final int length, final int prefixLength) throws IOException {
        outputStream.write(data, offset, length);
        outputStream.flush();
        if (RecordBuffer.debug != null && Debug.isOn(RecordBuffer.messages[8])) {
            try {
                final HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(RecordBuffer.messages[10] + (length - prefixLength));
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                encoder.encodeBuffer(new ByteArrayInputStream(data, offset + prefixLength, length - prefixLength), byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(RecordBuffer.messages[9]));
            }
            catch (IOException ex) {}
        }
    }
    
    private boolean shouldFinish() {
        // Requires the pending flag, the SSL20_HELLO state, handshake content, byte 5 equal to 1
        // and byte 43 equal to 0.
        return this.finishedPending && this.handshakeState == ProtocolVersion.SSL20_HELLO && this.contentType == 22 && this.buf[5] == 1 && this.buf[43] == 0;
    }
    
    private void buildHello(final byte[] body) throws SSLException {
        int sessionIdOffset = 34;
        // The body holds the version (2 bytes) and random (32) before the session-id length byte
        // at 34. The cipher-suite length follows the session id.
        final int suitesOffset = sessionIdOffset + 1 + body[sessionIdOffset];
        final int suiteCount = (((body[suitesOffset] & 0xFF) << 8) + (body[suitesOffset + 1] & 0xFF)) / 2;
        int position = suitesOffset + 2;
        int writeCipherSuite = 0;
        // Cipher specs start after the 11-byte SSLv2 header.
        this.count = 11;
        for (int i = 0; i < suiteCount; ++i) {
            writeCipherSuite += this.writeCipherSuite(body[position++], body[position++]);
        }
        // The header holds message type 1, the client version, the cipher-spec length, a zero
        // session-id length and a 32-byte challenge taken from the random.
        this.buf[2] = 1;
        this.buf[3] = body[0];
        this.buf[4] = body[1];
        this.buf[5] = (byte)(writeCipherSuite >>> 8);
        this.buf[6] = (byte)writeCipherSuite;
        this.buf[7] = 0;
        this.buf[8] = 0;
        this.buf[9] = 0;
        this.buf[10] = 32;
        System.arraycopy(body, 2, this.buf, this.count, 32);
        this.count += 32;
        // The length excludes its own two bytes and has its top bit set. Example: nine spec bytes
        // give count 52 and a header of 0x80, 50.
        this.count -= 2;
        this.buf[0] = (byte)(this.count >>> 8);
        this.buf[0] |= 0x80;
        this.buf[1] = (byte)this.count;
        this.count += 2;
    }
    
    /**
     * Each suite becomes a 3-byte spec 0, high, low. If the low byte is at most 10 and has a table
     * entry, a 3-byte SSLv2 kind is added after it. The return value is the number of bytes
     * written.
     */
    private int writeCipherSuite(final byte high, final byte low) {
        this.buf[this.count++] = 0;
        this.buf[this.count++] = high;
        this.buf[this.count++] = low;
        // The range check comes first, so a negative byte never indexes the table; the table
        // lookup uses only the low byte.
        if ((low & 0xFF) > 10 || RecordBuffer.suiteMajor[low] == -1) {
            return 3;
        }
        this.buf[this.count++] = (byte)RecordBuffer.suiteMajor[low];
        this.buf[this.count++] = 0;
        this.buf[this.count++] = (byte)RecordBuffer.suiteMinor[low];
        return 6;
    }
    
    // strings are stored XOR-masked with a five-char key
    private static String unmask(final String masked) {
        // Each character is XORed with a key chosen by its index mod 5. The result is interned so
        // equal strings share one instance.
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * May be null; every trace in this class checks it before calling Debug.isOn.
     */
    static final Debug debug = Debug.getInstance(unmask(""));
    // SSLv2 cipher kinds of the suites 0x0000 to 0x000A: first and last byte, -1 where there is none
    private static int[] suiteMajor = {-1, -1, -1, 2, 1, -1, 4, 5, -1, 6, 7};
    private static int[] suiteMinor = {-1, -1, -1, 128, 128, -1, 128, 128, -1, 64, 192};
    /**
     * Used as trace labels, Debug.isOn selectors, charset names for the hex dumps (indices 9 and
     * 12) and the sendRecord exception text.
     */
    private static final String[] messages = {
        unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
        unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask("")
    };
}
