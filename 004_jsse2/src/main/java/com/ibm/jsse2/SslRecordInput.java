/*
 * Reads incoming records for an engine. Application-data records are sliced out here; all other
 * input goes to the inherited read path and is later serviced through dispatch. readRecord sets
 * the pending flag, which steers contentType and decrypt: when pending, contentType defers to the
 * superclass and decrypt only dispatches; otherwise the content type is 23 and decrypt removes the
 * cipher and checks the MAC. packetLength works out a record's full length from its header and
 * records the protocol version. Records written by the inherited code go to the context's
 * handshakeOutput.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class SslRecordInput extends ByteDump {
    private EngineContext context;
    /**
     * True while the current input is handled by the inherited read path rather than as an
     * application-data record; set and cleared only in readRecord.
     */
    private boolean pending;

    SslRecordInput(EngineContext context) {
        this.context = context;
    }

    @Override
    byte contentType() {
        if (pending)
            return super.contentType();
        else
            return 23;
    }

    int packetLength(ByteBuffer buffer) throws SSLException {
        // Fewer than 5 bytes cannot hold a full header, so -1 tells the caller to wait for more
        // input.
        if (buffer.remaining() < 5)
            return -1;

        int pos = buffer.position();
        byte b0 = buffer.get(pos);

        // Before started is set, a first byte other than 22 (handshake) or 21 (alert) is treated
        // as an SSLv2-style header.
        if (!started && !((b0 == 22) || (b0 == 21))) {
            // Only a two-byte header with message type 1 or 4 is accepted here.
            boolean useTwoByteHeader = ((b0 & 0x80) != 0);

            if (useTwoByteHeader) {
                boolean isClientHello = ((buffer.get(pos + 2)==1)
                    || (buffer.get(pos + 2)==4));

                if (isClientHello) {
                    this.setVersion(ProtocolVersion.valueOf(buffer.get(pos + 3),
                            buffer.get(pos + 4)), true);
                } else {
                    throw new SSLException(errorMessages[6]);
                }
            } else {
                throw new SSLException(errorMessages[6]);
            }

            int firstByteMask = (useTwoByteHeader ? 0x007f : 0x003f);
            // With the high bit set, the length is the low 7 bits of byte 0 followed by byte 1,
            // plus the 2 header bytes: 0x80 0x2E gives 0 + 46 + 2 = 48.
            return ((b0 & firstByteMask) << 8) + (buffer.get(pos + 1)&0x00ff)
                + (useTwoByteHeader ? 2 : 3);

        } else {
            this.setVersion(ProtocolVersion.valueOf(buffer.get(pos + 1),
                    buffer.get(pos + 2)), false);
            started = true;
            // Standard 5-byte header: the version is in bytes 1 and 2 and the body length in bytes
            // 3 and 4, so 0x01 0x00 gives 256 + 5 = 261.
            return ((buffer.get(pos + 3) & 0xff) << 8)
                + (buffer.get(pos + 4) & 0xff) + 5;
        }
    }

    ByteBuffer decrypt(ContentFragment fragment, RecordCipher cipher,
            ByteBuffer buffer) throws BadPaddingException {
        if (pending) {
            dispatch(fragment, cipher);
            return emptyBuffer;
        }

        // A padding failure is held here rather than thrown at once, so the MAC is still checked
        // and a single exception is raised at the end.
        BadPaddingException exception = null;
        SslMac mac = fragment instanceof SslMac ? ((SslMac) fragment) : null;
        int macSize = (mac != null ? mac.getMacSize() : 0);
        int remaining = buffer.remaining();

        if (!cipher.isNull()) {
            try {
                int newPosition = cipher.decryptFragment(fragment,
                    this.contentType(), buffer);

                if (cipher.consumesInput())
                    buffer.position(buffer.position() + newPosition);

                cipher.trimPadding(buffer, macSize);

                buffer.position(newPosition);
            } catch (BadPaddingException e) {
                exception = e;
            }
        }

        if (mac != null && macSize > 0) {
            // Content ends where the trailing MAC begins.
            int contentLimit = buffer.limit() - macSize;

            // Too short to hold the MAC: check against the original length.
            if (buffer.remaining() < macSize) {
                if (exception == null)
                    exception = new BadPaddingException(errorMessages[5]);
                // When too little data is left, the length recorded before decryption is used to
                // set the limits instead.
                contentLimit = remaining - macSize;
                buffer.limit(remaining);
            }

            if (hasMacMismatch(this.contentType(), buffer, mac, false)) {
                if (exception == null)
                    exception = new BadPaddingException(errorMessages[4]);
            }

            if (cipher.hasMac()) {
                int len = fragmentLength(mac, remaining, contentLimit);

                // The inherited buf must fit the computed length; otherwise an unchecked exception
                // ends processing.
                if (len > buf.length)
                    throw new RuntimeException(errorMessages[3]);

                writeMac(this.contentType(), buf, 0, len, mac, true);
            }

            buffer.limit(contentLimit);
        }

        if (exception != null)
            throw exception;

        // The slice covers only the content from the position up to contentLimit, without the MAC.
        return buffer.slice();
    }

    private static boolean hasMacMismatch(byte contentType, ByteBuffer buffer,
            SslMac mac, boolean includeVersion) {
        // The position and limit are saved so that the buffer is left with its position unchanged
        // and its limit cut back to exclude the MAC.
        int pos = buffer.position();
        int macSize = mac.getMacSize();
        int limit = buffer.limit();
        buffer.limit(limit - macSize);
        byte[] computedMac = mac.computeMac(contentType, buffer, includeVersion);

        // A missing or wrongly sized result from computeMac is treated as an internal error, not a
        // padding failure.
        if (computedMac == null || (macSize != computedMac.length))
            throw new RuntimeException(errorMessages[0]);

        buffer.position(limit - macSize);
        buffer.limit(limit);

        try {
            int[] result = compareMac(buffer, computedMac);
            // Any nonzero mismatch count means the received MAC differs from the computed one.
            return result[0] != 0;
        } finally {
            buffer.position(pos);
            buffer.limit(limit - macSize);
        }
    }

    // Compares every byte; result[0] counts mismatches, result[1] matches.
    private static int[] compareMac(ByteBuffer buffer, byte[] mac) {
        int[] result = { 0, 0 };

        // Reads mac.length bytes from the current position and advances it; the finally block in
        // hasMacMismatch then restores the position.
        for (int i = 0; i < mac.length; i++) {
            if (buffer.get() != mac[i])
                result[0]++;
            else
                result[1]++;
        }

        return result;
    }

    @Override
    void writeRecord(OutputStream out, byte[] b, int off, int len)
            throws IOException {
        // Flipped so that the copy reads from index 0 to len.
        ByteBuffer buffer = (ByteBuffer) ByteBuffer.allocate(len).put(b, 0, len).flip();
        context.handshakeOutput.write(buffer);
    }

    ByteBuffer readRecord(ByteBuffer buffer) throws IOException {
        // 23 is the application-data type; once started is set, such records are sliced here
        // without using the inherited read path.
        if (started && buffer.get(buffer.position())==23) {
            pending = false;
            int pos = buffer.position();
            int limit = buffer.limit();
            this.setVersion(ProtocolVersion.valueOf(buffer.get(pos + 1),
                    buffer.get(pos + 2)), false);
            int packetLen = packetLength(buffer);
            assert (packetLen > 0);

            if (debug != null) {
                if (Debug.isOn(errorMessages[2])) {
                    try {
                        HexDumpEncoder encoder = new HexDumpEncoder();
                        ByteBuffer dup = buffer.duplicate();
                        dup.limit(pos + packetLen);
                        System.out.println(errorMessages[1] + packetLen);
                        encoder.encodeBuffer(dup, System.out);
                    } catch (IOException ioe) {}
                }
            }

            // The body starts after the 5-byte header. The slice has its own position and limit,
            // and the source buffer is then moved past the whole record with its limit restored.
            buffer.position(pos + 5);
            buffer.limit(pos + packetLen);
            ByteBuffer buffer2 = buffer.slice();
            buffer.position(buffer.limit());
            buffer.limit(limit);
            return buffer2;
        }

        pending = true;
        // Other input goes to the inherited read path; the caller gets the shared empty buffer,
        // and decrypt later dispatches it.
        read(new BufferRecord(buffer), null);
        return emptyBuffer;
    }

    /**
     * Shared zero-length result for calls that produce no data.
     */
    private static ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
    private static final String[] errorMessages = new String[7];
    static {
        // Decodes the obfuscated message strings in place.
        String[] encoded = { "", "", "", "", "", "", "" };
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 116;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 53;
                        break;
                    case 3:
                        mask = 101;
                        break;
                    default:
                        mask = 119;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            } while (i < chars.length);
            errorMessages[n] = new String(chars).intern();
        }
    }
}
