/*
 * Frames and unprotects incoming TLS records for a connection, and writes outgoing records through
 * it. readRecord examines each buffered record. Application data (type 23) is version-checked,
 * measured with getPacketLength and sliced out past its five-byte header; anything else sets
 * pendingHandshake and is passed to the inherited readFrom. unwrap then either sets up the cipher,
 * when a handshake record is pending, or decrypts the record, strips its padding, and checks and
 * cuts off its MAC. The pendingHandshake flag and the inherited started flag carry state between
 * calls, so unwrap acts on whatever kind of record readRecord last saw.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class SSLRecordCodec extends InputBuffer {
    /**
     * Connection whose output stream receives every record passed to writeRecord.
     */
    private SSLConnectionImpl connection;
    /**
     * Set when readRecord hands a non-application record to readFrom and cleared on application
     * data; it makes contentType defer to the superclass and makes unwrap set up the cipher
     * instead of decrypting.
     */
    private boolean pendingHandshake;
    /**
     * Zero-length buffer returned to mean that the call produced no application data.
     */
    private static ByteBuffer emptyBuffer;
    private static final String[] strings;

    SSLRecordCodec(SSLConnectionImpl connection) {
        this.connection = connection;
    }

    @Override
    byte contentType() {
        // Outside a pending handshake, records are treated as application data (content type 23),
        // which is the type fed into decryption and MAC computation.
        return this.pendingHandshake ? super.contentType() : 23;
    }

    /**
     * Returns the record's full length, header included, without moving the position, or -1 when
     * fewer than five bytes are present.
     */
    int getPacketLength(ByteBuffer buffer) throws SSLException {
        if (buffer.remaining() < 5) {
            return -1;
        } else {
            int position = buffer.position();
            byte firstByte = buffer.get(position);
            // Before the first header is accepted, a first byte other than handshake (22) or alert
            // (21) is read as an SSLv2-style hello.
            if (!this.started && firstByte != 22 && firstByte != 21) {
                // SSLv2-style header: the high bit marks a two-byte length field
                boolean shortHeader = (firstByte & 128) != 0;
                // Only headers with the high bit set and a message-type byte of 1 or 4 are
                // accepted; any other header is rejected with an SSLException.
                if (shortHeader && (buffer.get(position + 2) == 1 || buffer.get(position + 2) == 4)) {
                    ProtocolVersion version = ProtocolVersion.of(buffer.get(position + 3), buffer.get(position + 4));
                    this.checkVersion(version, true);
                    int lengthMask;
                    if (shortHeader) {
                        lengthMask = 127;
                    } else {
                        lengthMask = 63;
                    }

                    // For example, bytes 0x80 0x2E give ((0x80 & 127) << 8) + 46 + 2 = 48 bytes in
                    // all.
                    return ((firstByte & lengthMask) << 8) + (buffer.get(position + 1) & 255) + (shortHeader ? 2 : 3);
                } else {
                    throw new SSLException(strings[1]);
                }
            } else {
                // Standard five-byte header: the version is in bytes 1 and 2 and the length in
                // bytes 3 and 4. The first header accepted sets started, so later records skip the
                // SSLv2 branch.
                this.checkVersion(ProtocolVersion.of(buffer.get(position + 1), buffer.get(position + 2)), false);
                this.started = true;
                // For example, length bytes 0x01 0x00 give 256 + 5 = 261.
                return ((buffer.get(position + 3) & 255) << 8) + (buffer.get(position + 4) & 255) + 5;
            }
        }
    }

    /**
     * Returns the plaintext, without padding or MAC, as a slice. When a handshake record is
     * pending, only initCipher runs and the empty buffer is returned.
     */
    ByteBuffer unwrap(AbstractMac mac, CipherEngine cipher, ByteBuffer buffer) throws BadPaddingException {
        if (this.pendingHandshake) {
            this.initCipher(mac, cipher);
            return emptyBuffer;
        } else {
            // Holds the first failure. Decryption and padding errors are caught here so that the
            // MAC step below still runs before anything is thrown.
            BadPaddingException failure = null;
            int length;
            if (mac instanceof TlsMac) {
                length = ((TlsMac)mac).getMacLength();
            } else {
                length = 0;
            }

            int macLength = length;
            // Length before decryption, used as a fallback bound when too little is left after
            // padding is removed.
            int remaining = buffer.remaining();
            if (!cipher.isNull()) {
                try {
                    int offset = cipher.decrypt(mac, this.contentType(), buffer);
                    if (cipher.hasExplicitIv()) {
                        buffer.position(buffer.position() + offset);
                    }

                    cipher.trimPadding(buffer, macLength);
                    buffer.position(offset);
                } catch (BadPaddingException e) {
                    failure = e;
                }
            }

            // With a 32-byte MAC and 100 bytes left, contentLimit is 68 and verifyMac compares
            // bytes 68 to 99. The final limit then hides those bytes from the returned slice.
            if (mac instanceof TlsMac && macLength != 0) {
                TlsMac tlsMac = (TlsMac)mac;
                int contentLimit = buffer.limit() - macLength;
                if (buffer.remaining() < macLength) {
                    if (failure == null) {
                        failure = new BadPaddingException(strings[7]);
                    }

                    // The record is too short to hold a MAC, so a failure is recorded. The buffer
                    // is still bounded by the pre-decryption length so that the MAC step runs
                    // anyway.
                    contentLimit = remaining - macLength;
                    buffer.limit(remaining);
                }

                boolean macMismatch = this.verifyMac(this.contentType(), buffer, tlsMac, false);
                if (macMismatch && failure == null) {
                    failure = new BadPaddingException(strings[6]);
                }

                // When the cipher requires it, an extra MAC is encoded into the inherited buf over
                // a length taken from computeRecordMac, and that length must fit in buf.
                if (cipher.needsMac()) {
                    int macDataLength = this.computeRecordMac(tlsMac, remaining, contentLimit);
                    if (macDataLength > this.buf.length) {
                        throw new RuntimeException(strings[5]);
                    }

                    this.encodeMac(this.contentType(), this.buf, 0, macDataLength, tlsMac, true);
                }

                buffer.limit(contentLimit);
            }

            // Because only the first failure is kept, a padding failure takes precedence over a
            // MAC mismatch.
            if (failure != null) {
                throw failure;
            } else {
                return buffer.slice();
            }
        }
    }

    // Returns true if the MAC at the end of the buffer does not match the computed one.
    private static boolean verifyMac(byte contentType, ByteBuffer buffer, TlsMac mac, boolean isDummy) {
        // Position and limit are saved, and the limit is pulled back to the MAC's start so that
        // computeMac covers only the content.
        int position = buffer.position();
        int macLength = mac.getMacLength();
        int limit = buffer.limit();
        int macStart = limit - macLength;
        buffer.limit(macStart);
        byte[] computed = mac.computeMac(contentType, buffer, isDummy);
        // A missing computed MAC, or one of the wrong length, raises a RuntimeException rather
        // than being reported as a mismatch.
        if (computed != null && macLength == computed.length) {
            buffer.position(macStart);
            buffer.limit(limit);

            boolean mismatch;
            try {
                int[] counts = compareBytes(buffer, computed);
                mismatch = counts[0] != 0;
            } finally {
                // Restores the position but leaves the limit at the MAC's start, so callers see
                // the buffer without its MAC.
                buffer.position(position);
                buffer.limit(macStart);
            }

            return mismatch;
        } else {
            throw new RuntimeException(strings[0]);
        }
    }

    // Compares every byte so the work done does not depend on where a mismatch occurs.
    private static int[] compareBytes(ByteBuffer buffer, byte[] expected) {
        // counts[0] collects mismatching bytes and counts[1] matching ones, so together they
        // always equal expected.length. The buffer's position advances by that many bytes.
        int[] counts = new int[]{0, 0};

        for(int index = 0; index < expected.length; ++index) {
            if (buffer.get() != expected[index]) {
                ++counts[0];
            } else {
                ++counts[1];
            }
        }

        return counts;
    }

    @Override
    void writeRecord(OutputStream out, byte[] data, int offset, int length) throws IOException {
        // Copies the first length bytes of data into a new buffer, flips it for reading and hands
        // it to the connection's output.
        ByteBuffer record = (ByteBuffer)ByteBuffer.allocate(length).put(data, 0, length).flip();
        this.connection.output.write(record);
    }

    ByteBuffer readRecord(ByteBuffer buffer) throws IOException {
        // Only application data (type 23) arriving after the first accepted header is framed here;
        // every other record goes through readFrom.
        if (this.started && buffer.get(buffer.position()) == 23) {
            this.pendingHandshake = false;
            int position = buffer.position();
            int limit = buffer.limit();
            ProtocolVersion version = ProtocolVersion.of(buffer.get(position + 1), buffer.get(position + 2));
            this.checkVersion(version, false);
            int packetLength = this.getPacketLength(buffer);

            assert packetLength > 0;

            // Prints a debug hex dump of the whole record, header included, taken from a duplicate
            // so that the real buffer's position and limit stay unchanged.
            if (trace != null && Debug.isOn(strings[2])) {
                try {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    ByteBuffer dump = buffer.duplicate();
                    dump.limit(position + packetLength);
                    System.out.println(strings[4] + packetLength);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    encoder.encodeBuffer(dump, out);
                    System.out.println(out.toString(strings[3]));
                } catch (IOException ignored) {
                }
            }

            // Slices out the payload after the five-byte header, then moves the buffer past the
            // record and restores its old limit so that any following records stay readable.
            buffer.position(position + 5);
            buffer.limit(position + packetLength);
            ByteBuffer record = buffer.slice();
            buffer.position(buffer.limit());
            buffer.limit(limit);
            return record;
        } else {
            this.pendingHandshake = true;
            this.readFrom(new ByteBufferStream(buffer), (OutputStream)null);
            return emptyBuffer;
        }
    }

    static {
        // Decodes the obfuscated message strings.
        String[] encoded = new String[]{"", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];

        for(int index = 0; index < encoded.length; ++index) {
            char[] chars = encoded[index].toCharArray();

            // Each character is XORed with one of five keys chosen by its index modulo 5, and the
            // resulting string is interned.
            for(int position = 0; position < chars.length; ++position) {
                int key;
                switch(position % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 91;
                }

                chars[position] = (char)(chars[position] ^ key);
            }

            strings[index] = (new String(chars)).intern();
        }

        emptyBuffer = ByteBuffer.allocate(0);
    }
}
