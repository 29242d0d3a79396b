package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class SslOutputRecord extends ByteArrayOutputStream implements RecordOutput {


    // the protocol version for this record.
    ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;

    // Hello version; SSL20_HELLO selects the SSLv2-compatible ClientHello.
    private ProtocolVersion handshakeState = ProtocolVersion.DEFAULT_HELLO;

    private final byte contentType;

    // offset within the buffer of the record header; the data starts at 5 + 256.
    private int headerOffset;

    // Receives the buffered handshake record data.
    private RecordTransport transport;

    // position up to which data has been passed to the transport
    private int flushedPos;

    private boolean firstRecord = true;

    // XOR-encoded strings for debug options and messages
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    static final Debug debug = Debug.getInstance(decode(""));

    // SSLv2 cipher kinds of the suites 0x0000 to 0x000A: first and last byte, -1 where there is none
    private static int[] cipherKeyMap = new int[] {-1, -1, -1, 2, 1, -1, 4, 5, -1, 6, 7};

    private static int[] cipherIvMap = new int[] {-1, -1, -1, 128, 128, -1, 128, 128, -1, 64, 192};

    SslOutputRecord(byte contentType, int bufferSize) {
        // leave room before the data for the 5-byte header and up to
        // 256 bytes placed in front of the data.
        super(bufferSize);
        count = 5 + 256;
        this.contentType = contentType;
        flushedPos = count;
        headerOffset = 256;
    }

    SslOutputRecord(byte contentType) {
        this(contentType, bufferSizeFor(contentType));
    }

    // Determine which buffer size is appropriate for the content type
    private static int bufferSizeFor(byte contentType) {
        return (contentType == 20 || contentType == 21) ? 539 : 16921;
    }

    synchronized void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    synchronized void setHandshakeState(ProtocolVersion handshakeState) {
        this.handshakeState = handshakeState;
    }

    // Reset so that the output record can be reused.
    @Override
    public synchronized void reset() {
        // leave space for the header
        super.reset();
        count = 5 + 256;
        flushedPos = count;
        headerOffset = 256;
    }

    void setTransport(RecordTransport transport) {
        assert contentType == 22;
        this.transport = transport;
    }

    void flushBuffered() {
        // flush any lingering handshake record output
        int toWrite = count - flushedPos;
        if (toWrite > 0) {
            sendRecord(buf, flushedPos, toWrite);
            flushedPos = count;
        }
    }

    private void sendRecord(byte[] buf, int offset, int length) {
        try {
            if (debug != null && Debug.isOn(STRINGS[9])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(STRINGS[11] + length);
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    hd.encodeBuffer(new ByteArrayInputStream(buf, flushedPos, length), outStream);
                    System.out.println(outStream.toString(STRINGS[10]));
                } catch (IOException ioe) {
                    // ignore
                }
            }
            transport.write(buf, flushedPos, length);
            flushedPos = count;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    boolean isEmpty() {
        return count == 5 + 256;
    }

    // Checks the description byte of a buffered alert record
    boolean hasHandshakeType(byte type) {
        if (count <= 5 + 256 + 1 || contentType != 21) {
            return false;
        }
        return buf[5 + 256 + 1] == type;
    }

    // encrypt data and write to the outputstream

    void fillRecord(RecordAuthenticator cipherState, RecordCipher cipher) throws IOException {
        // flush any lingering handshake record output if
        // there's any pending data to encrypt
        if (contentType == 22) {
            flushBuffered();
        }
        if (cipherState instanceof RecordMac) {
            RecordMac s = (RecordMac) cipherState;
            if (s.macLength() != 0) {
                // append the MAC to the data
                write(s.compute(contentType, buf, 5 + 256, count
                        - (5 + 256), false));
            }
        }
        if (cipher.isNullCipher()) {
            return;
        }

        // place an explicit nonce in front of the data where the
        // protocol version and the cipher need one
        if (protocolVersion.value >= ProtocolVersion.TLS11.value
                && (cipher.isBlockCipher() || cipher.isAeadCipher())) {
            byte[] cBlock = cipher.createExplicitNonce(cipherState, contentType, count - (5 + 256));
            int blockOffset = (5 + 256) - cBlock.length;
            System.arraycopy(cBlock, 0, buf, blockOffset, cBlock.length);
            headerOffset = blockOffset - 5;
        } else {
            headerOffset = 256;
        }

        // the nonce stays unencrypted for AEAD ciphers
        int ivOffset = 5 + 256;
        if (!cipher.isAeadCipher()) {
            ivOffset = headerOffset + 5;
        }

        // write out the final encrypted ciphertext unit
        count = ivOffset + cipher.encrypt(buf, ivOffset, count - ivOffset);
    }

    // Return count of bytes that can still be added to this record
    final int remainingCapacity() {
        return 16384 - (count - (5 + 256));
    }

    private void ensureCapacity(final int minCapacity) {
        if (minCapacity > buf.length) {
            buf = Arrays.copyOf(buf, minCapacity);
        }
    }

    final byte getContentType() {
        return contentType;
    }

    void emitRecord(OutputStream os, boolean thread, ByteArrayOutputStream alertBuffer)
            throws IOException {
        if (count == 5 + 256) {
            return;
        }
        int temp = count - headerOffset;
        int size = temp - 5;
        if (size < 0) {
            throw new SSLException(STRINGS[3] + size);
        }
        if (debug != null) {
            if (Debug.isOn(STRINGS[4]) || Debug.isOn(STRINGS[7])) {
                if ((debug != null && Debug.isOn(STRINGS[5])) || getContentType() == 20) {
                    System.out.println(Thread.currentThread().getName() + STRINGS[1] + protocolVersion + " "
                            + ContentTypeNames.nameOf(getContentType()) + STRINGS[8] + size);
                }
            }
        }

        // The first ClientHello is rewritten into the SSLv2-compatible format
        // when the hello version asks for it.
        if (firstRecord && isClientHello()) {
            int handshakeLen = size - 4;
            byte[] handshakeFrag = new byte[handshakeLen];
            System.arraycopy(buf, 5 + 256 + 4, handshakeFrag, 0, handshakeLen);
            headerOffset = 0;
            buildHelloHeader(handshakeFrag);
            transport.reset();
            flushedPos = 2;  // skip the 2-byte SSLv2 record header
            flushBuffered();

            if (debug != null && Debug.isOn(STRINGS[0])) {
                System.out.println(Thread.currentThread().getName() + STRINGS[6] + STRINGS[2] + (count - 2));
            }
        } else {
            buf[headerOffset + 0] = contentType;
            buf[headerOffset + 1] = protocolVersion.major;
            buf[headerOffset + 2] = protocolVersion.minor;
            buf[headerOffset + 3] = (byte) (size >> 8);
            buf[headerOffset + 4] = (byte) size;
        }

        firstRecord = false;

        int offset = 0;
        if (thread) {
            // hold the record back in the buffer instead of sending it
            writeBytes(alertBuffer, buf, headerOffset, count - headerOffset, offset);
        } else {
            // Are there any bytes held back in the buffer?
            if (alertBuffer != null && (alertBuffer.size() > 0)) {
                // if so, flush them before the current record
                int shift = alertBuffer.size();
                // expand buffer to make room for them
                int newSize = count + shift - headerOffset;
                ensureCapacity(newSize);
                // Move current bytes up (into newly created space)
                System.arraycopy(buf, headerOffset, buf, shift, count - headerOffset);
                // Now copy the held bytes to the bottom
                System.arraycopy(alertBuffer.toByteArray(), 0, buf, 0, shift);
                count = newSize;
                headerOffset = 0;
                alertBuffer.reset();
                offset = shift;
            }
            writeBytes(os, buf, headerOffset, count - headerOffset, offset);
        }
        // reset this output record for reuse
        reset();
    }

    void writeBytes(OutputStream os, byte[] buf, int off, int len, int off2)
            throws IOException {
        os.write(buf, off, len);
        os.flush();

        if (debug == null || !Debug.isOn(STRINGS[13])) {
            return;
        }

        try {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(STRINGS[14] + (len - off2));

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            hd.encodeBuffer(new ByteArrayInputStream(buf, off + off2, len - off2), outStream);

            System.out.println(outStream.toString(STRINGS[12]));
        } catch (IOException ioe) {
            // ignore
        }
    }

    private boolean isClientHello() {
        // first handshake record, SSLv2 hello version, ClientHello type
        // byte and an empty session ID
        return firstRecord && (handshakeState == ProtocolVersion.SSL20_HELLO)
                && (contentType == 22)
                && (buf[5 + 256] == 1)
                && (buf[5 + 256 + 38] == 0);
    }

    private void buildHelloHeader(byte[] handshakeFrag) throws SSLException {
        // skip client version (2) and random (32)
        int ptr = 34;

        // skip session ID
        ptr = ptr + 1 + handshakeFrag[ptr];

        // Parse cipher suites
        int cipherSuiteLen = (((handshakeFrag[ptr] & 0xff) << 8) + (handshakeFrag[ptr + 1] & 0xff)) / 2;
        ptr += 2;

        int reviseCipherSuiteLen = 0;

        // cipher specs follow the 11-byte SSLv2 ClientHello header
        count = 11;

        // write cipher suite specs
        for (int i = 0; i < cipherSuiteLen; i++, ptr += 2) {
            reviseCipherSuiteLen += writeCipherSuite(handshakeFrag[ptr], handshakeFrag[ptr + 1]);
        }

        // message type and client version
        buf[2] = 1;
        buf[3] = handshakeFrag[0];
        buf[4] = handshakeFrag[1];

        // cipher spec length
        buf[5] = (byte) (reviseCipherSuiteLen >>> 8);
        buf[6] = (byte) reviseCipherSuiteLen;

        // zero length session Id
        buf[7] = 0;
        buf[8] = 0;

        // length of challenge
        buf[9] = 0;
        buf[10] = 32;
        System.arraycopy(handshakeFrag, 2, buf, count, 32);
        count += 32;

        // SSLv2 record length with the high bit set
        count -= 2;
        buf[0] = (byte) (count >>> 8);
        buf[0] |= 0x80;
        buf[1] = (byte) count;
        count += 2;
    }

    private int writeCipherSuite(byte byte1, byte byte2) {
        // write the suite as an SSLv2 cipher spec and add a mapped
        // spec where the table has one
        int fakeLen = 3;

        buf[count++] = 0;
        buf[count++] = byte1;
        buf[count++] = byte2;

        if ((byte2 & 0xFF) <= 0x0A) {
            int value = cipherKeyMap[byte2];
            if (value != -1) {
                buf[count++] = (byte) value;
                buf[count++] = 0;
                buf[count++] = (byte) cipherIvMap[byte2];

                fakeLen = 6;
            }
        }

        return fakeLen;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws X {
        throw (X) thrown;
    }
}
