/*
 * Collects the bytes of one outgoing record in a buffer whose payload starts at index 261. The
 * space in front holds the 5-byte header at recordStart and any nonce that encrypt inserts. For
 * content type 22, bytes written since the last flush are also passed to a RecordSink, and flushed
 * marks how far that has gone. The usual order is to write the payload, call encrypt, then call
 * send, which adds the header, writes the record to a stream and resets the buffer. The first
 * handshake record may instead be rewritten by send into a frame with a 2-byte length header.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

/**
 * Buffers one outgoing record, leaving room in front of the data for the record header.
 */
class RecordOutputBase extends ByteArrayOutputStream implements RecordOutput {

    /**
     * Supplies the major and minor bytes of each normal record header.
     */
    ProtocolVersion version = ProtocolVersion.INITIAL;
    /**
     * Read only by isHelloRecord, which compares it by identity with TLS_1_2.
     */
    private ProtocolVersion negotiated = ProtocolVersion.DEFAULT;

    /**
     * Looked up by index for debug option names, message prefixes and the charset of the hex
     * dumps.
     */
    private static final String[] strings = {
            unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
            unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
            unscramble(""), unscramble(""), unscramble(""), unscramble("")
    };

    static final Debug debug = Debug.getInstance(unscramble(""));

    private final byte contentType;
    /**
     * Set through setSink, and used by flushPending and send only for content type 22.
     */
    private RecordSink sink;
    /**
     * Stays true until the first send, so at most one record can take the hello-frame path.
     */
    private boolean unsent = true;
    /**
     * Buffer index up to which bytes have gone to the sink; equal to count when nothing is
     * pending.
     */
    private int flushed;
    /**
     * Index of the first header byte; it moves earlier when encrypt places a nonce, and to 0 for a
     * rewritten hello or prepended pads.
     */
    private int recordStart;
    // SSLv2 cipher kinds of the suites 0x0000 to 0x000A: first and last byte, -1 where there is none
    private static int[] suiteMap = {-1, -1, -1, 2, 1, -1, 4, 5, -1, 6, 7};
    /**
     * Third extra byte that appendSuite writes for each index where suiteMap is not -1.
     */
    private static int[] suiteExtra = {-1, -1, -1, 128, 128, -1, 128, 128, -1, 64, 192};

    /**
     * XORs each character with one of five masks chosen by its position modulo 5, then interns the
     * result.
     */
    private static String unscramble(String scrambled) {
        char[] chars = scrambled.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 93;
                    break;
                case 2:
                    mask = 78;
                    break;
                case 3:
                    mask = 79;
                    break;
                default:
                    mask = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Types 20 and 21 get a small starting buffer and every other type a large one; writes beyond
     * either still grow the buffer.
     */
    private static int bufferSize(byte contentType) {
        return (contentType == 21 || contentType == 20)
                ? 539
                : 16921;
    }

    RecordOutputBase(byte contentType) {
        this(contentType, bufferSize(contentType));
    }

    RecordOutputBase(byte contentType, int size) {
        super(size);
        this.contentType = contentType;
        // The payload begins here, so an empty record has count 261, and the header slot at 256 to
        // 260 sits right before it.
        this.flushed = this.count = 261; // 255 + 4 + 2
        this.recordStart = 256; // 255 + 1
    }

    synchronized void setVersion(ProtocolVersion newVersion) {
        version = newVersion;
    }

    synchronized void setNegotiatedVersion(ProtocolVersion newVersion) {
        negotiated = newVersion;
    }

    /**
     * Reset the output to empty. All data is discarded and the count is restored to 261.
     */
    @Override
    public synchronized void reset() {
        // The superclass sets count to 0, so the layout offsets must be restored straight
        // afterwards.
        super.reset();
        flushed = this.count = 261;
        recordStart = 256; // 255 + 1
    }

    void setSink(RecordSink newSink) {
        assert contentType == 22;
        sink = newSink;
    }

    /**
     * Hands the bytes written since the last call to the sink.
     */
    void flushPending() {
        int toFlush = count - flushed;
        if (toFlush > 0) {
            // For example, with flushed 261 and count 300, bytes 261 to 299 go to the sink and
            // flushed becomes 300.
            emit(buf, flushed, toFlush);
            flushed = count;
        }
    }

    private void emit(byte[] buf, int offset, int len) {
        if (debug != null && Debug.isOn(strings[0])) {
            try {
                HexDumpEncoder enc = new HexDumpEncoder();
                System.out.println(strings[1] + len);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                enc.encodeBuffer(new ByteArrayInputStream(buf, flushed, len), stream);
                System.out.println(stream.toString(strings[2]));
            } catch (IOException ex) {
                // oh well
            }
        }
        // Reads from the field flushed rather than from the offset argument; the only caller
        // passes the same value.
        sink.update(buf, flushed, len);
        flushed = count;
    }

    boolean isEmpty() {
        return count == 261;
    }

    /**
     * @param description
     *            to compare to the second byte of the alert.
     * @return whether this is an alert record whose second byte is the given description.
     **/
    boolean alertIs(byte description) {
        if (count > 261 + 1 && contentType == 21) {
            // Index 262 is the second payload byte, so the record needs at least two payload
            // bytes.
            return buf[261 + 1] == description;
        }
        return false;
    }

    /**
     * Appends the MAC, if any, and encrypts the record in place.
     */
    void encrypt(AbstractMac hash, CipherEngine cipher) throws IOException {
        if (contentType == 22) {
            // Handshake bytes reach the sink before the MAC is appended and the buffer is
            // encrypted in place.
            flushPending();
        }
        if (hash instanceof TlsMac) {
            TlsMac tm = (TlsMac) hash;
            if (tm.getMacLength() != 0) {
                // The MAC covers the plaintext payload from 261 to count and is appended with
                // write, which grows count.
                write(tm.computeMac(contentType, buf, 261, count - 261, false));
            }
        }
        if (cipher.isNullCipher()) {
            // null cipher
            return;
        }
        if (version.rank >= ProtocolVersion.VERSION_3_1.rank && (cipher.isBlockMode()
                || cipher.isAeadMode())) {
            byte[] aad =
                    cipher.createNonce(hash, contentType, count - 261);
            // The nonce ends right before the payload and the header moves in front of it; a
            // 16-byte nonce gives offset 245 and recordStart 240.
            int offset = 261 - aad.length;
            System.arraycopy(aad, 0, buf, offset, aad.length);
            recordStart = offset - 5;
        } else {
            recordStart = 256; // 255 + 1
        }
        // AEAD encrypts only the payload and leaves the nonce in clear; the other modes start
        // right after the header, which includes any nonce.
        int offset = cipher.isAeadMode() ? 261 : recordStart + 5;
        count =
                offset + cipher.encrypt(buf, offset, count - offset);
    }

    /**
     * @return the number of bytes remaining to be written in this record
     */
    final int remaining() {
        // For example, 100 payload bytes give count 361 and 16284 remaining; this turns negative
        // if more than 16384 bytes are written.
        return 16384 - (count - 261);
    }

    /**
     * Grows the buffer so that it holds at least the given number of bytes.
     */
    private void ensureCapacity(int newCount) {
        if (newCount > buf.length) {
            buf = Arrays.copyOf(buf, newCount);
        }
    }

    final byte contentType() {
        return contentType;
    }

    void send(OutputStream out, boolean trusted, ByteArrayOutputStream pads) throws IOException {
        if (count == 261) {
            // don't bother to write nothing
            return;
        }
        // Counts every byte after the header, including any nonce, MAC and encryption overhead.
        int length = count - recordStart - 5;
        if (length < 0) {
            throw new SSLException(strings[6] + length);
        }
        if (debug != null
                && (Debug.isOn(strings[3]) || Debug.isOn(strings[5]))
                && ((debug != null && Debug.isOn(strings[8])) || contentType() == 20)) {
            System.out.println(Thread.currentThread().getName() + strings[4]
                    + version + " " + InputBuffer.typeName(contentType()) + strings[9] + length);
        }
        int skip = 0;
        if (unsent && isHelloRecord()) {
            // Drops the first four payload bytes and keeps the rest for writeHelloFrame.
            final byte[] body = new byte[length - 4];
            System.arraycopy(buf, 261 + 4, body, 0, body.length);
            recordStart = 0;
            writeHelloFrame(body);
            // The sink's earlier input is discarded and replaced by the rewritten frame, from
            // index 2 onward.
            sink.reset();
            // Re-do the flush.
            flushed = 2;
            flushPending();
            if (debug != null && Debug.isOn(strings[7])) {
                System.out.println(Thread.currentThread().getName() + strings[10] + (count - 2));
            }
        } else {
            // The length goes in big-endian order; 300 gives bytes 1 and 44.
            buf[recordStart + 0] = contentType;
            buf[recordStart + 1] = version.major;
            buf[recordStart + 2] = version.minor;
            buf[recordStart + 3] = (byte) (length >> 8);
            buf[recordStart + 4] = (byte) length;
        }
        unsent = false;

        if (trusted) {
            // With trusted set, the record is written to pads and not to out, and skip stays 0.
            writeRecord(pads, buf, recordStart, count - recordStart, skip);
        } else if (pads != null && pads.size() > 0) {
            int padlength = pads.size();
            // The pad bytes move to the front of buf, so skip keeps them out of the hex dump.
            skip = padlength;
            int newCount = count + padlength - recordStart;
            ensureCapacity(newCount);
            // Slides the record down to index padlength; arraycopy handles the overlap, and with 3
            // pad bytes, recordStart 256 and count 300, the record ends up at 3 to 46.
            System.arraycopy(buf, recordStart, buf, padlength, count
                    - recordStart);
            System.arraycopy(pads.toByteArray(), 0, buf, 0, padlength);
            count = newCount;
            recordStart = 0;
            pads.reset();
            writeRecord(out, buf, recordStart, count - recordStart, skip);
        } else {
            writeRecord(out, buf, recordStart, count - recordStart, skip);
        }
        reset();
    }

    void writeRecord(OutputStream out, byte[] buf, int offset, int length,
            int skip) throws IOException {
        out.write(buf, offset, length);
        out.flush();

        // The dump leaves out the first skip bytes, so only the record itself is shown.
        if (debug != null && Debug.isOn(strings[12])) {
            try {
                HexDumpEncoder enc = new HexDumpEncoder();
                System.out.println(strings[11]
                        + (length - skip));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                enc.encodeBuffer(new ByteArrayInputStream(buf,
                        offset + skip, length - skip), stream);
                System.out.println(stream.toString(strings[13]));
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private boolean isHelloRecord() {
        // buf[299] is body offset 34, the byte writeHelloFrame reads as a length to skip;
        // requiring zero means only that one byte is skipped.
        return unsent
                && negotiated == ProtocolVersion.TLS_1_2
                && contentType == 22
                && buf[261] == 1
                && buf[299] == 0;
    }

    private void writeHelloFrame(byte[] body) throws SSLException {
        // The 2-byte prefix of the body and the 32 bytes that are copied later occupy offsets 0 to
        // 33.
        int pos = 2 * 17;
        pos += 1 + body[pos];
        // Reads a big-endian byte length and halves it to get the number of 2-byte entries.
        int suitesCeiling = (((body[pos] & 0xff) << 8) + (body[pos + 1] & 0xff)) / 2;
        pos += 2;
        int suitesLength = 0;
        // Entries start at index 11, after the 2-byte length and the 9 fixed bytes set below.
        count = 2 + 3 + 4 + 2;
        for (int i = 0; i < suitesCeiling; ++i) {
            suitesLength += appendSuite(body[pos++], body[pos++]);
        }
        buf[2] = 1;
        buf[3] = body[0];
        buf[4] = body[1];
        buf[5] = (byte) (suitesLength >>> 8); // length of the appended suites
        buf[6] = (byte) suitesLength;
        buf[7] = 0;
        buf[8] = 0;
        buf[9] = 0;
        buf[10] = 32;
        System.arraycopy(body, 2, buf, count, 32);
        count += 32;
        // The frame length leaves out its own two bytes; two unmapped entries give count 49,
        // length 47, buf[0] 0x80 and buf[1] 47.
        count -= 2;
        buf[0] = (byte) (count >>> 8);
        buf[0] |= 0x80;
        buf[1] = (byte) count;
        count += 2;
    }

    /**
     * Each 2-byte entry becomes 0, b1 and b2, and b2 alone selects the table row.
     */
    private int appendSuite(byte b1, byte b2) {
        buf[count++] = 0;
        buf[count++] = b1;
        buf[count++] = b2;
        int v2suite = b2 & 0xff;
        // A negative b2 masks to 128 or more, so only indexes 0 to 10 reach the tables.
        if (v2suite <= 10 && suiteMap[b2] != -1) {
            buf[count++] = (byte) suiteMap[b2];
            buf[count++] = 0;
            buf[count++] = (byte) suiteExtra[b2];
            return 6;
        }
        return 3;
    }
}
