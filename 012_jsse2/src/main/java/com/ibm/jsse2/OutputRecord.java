package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLHandshakeException;

/**
 * Writes outgoing SSL/TLS records to an output stream.
 */
final class OutputRecord extends AbstractOutputRecord implements Writable {

    private OutputStream out = null;

    private static final String[] strings;

    static {
        String[] decoded = new String[20];
        int stored = 0;
        String encoded = "";
        int length = encoded.length();
        char step = '\u0007';
        int index = -1;
        int key = 67;
        boolean secondPart = false;
        while (true) {
            index++;
            char[] value = encoded.substring(index, index + step).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 39;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    case 4:
                        mask = 23;
                        break;
                    case 5:
                        mask = 98;
                        break;
                    default:
                        mask = 96;
                        break;
                }
                value[pos] = (char) (value[pos] ^ (key ^ mask));
                pos++;
            } while (pos < value.length);
            decoded[stored++] = new String(value).intern();
            if ((index += step) < length) {
                // the character after each chunk gives the next chunk's length
                step = encoded.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            // continue with the second encoded block
            encoded = "";
            length = encoded.length();
            step = '\u000b';
            index = -1;
            key = 88;
            secondPart = true;
        }
        strings = decoded;
    }

    OutputRecord(ConnectionContext connectionContext) {
        this(connectionContext, null);
    }

    OutputRecord(ConnectionContext connectionContext,
        ProtocolOptions protocolOptions) {
        super(connectionContext, SSLSupport.Encoder.nullEncoder());
        this.protocolOptions = protocolOptions;
        fragmentLimit = 16709;
        recordVersion = ProtocolVersion.NONE;
    }

    @Override
    void sendAlert(byte level, byte description) throws IOException {

        lock.lock();
        try {
            if (isClosed()) {
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(strings[13]))
                    SSLLogger.warning(strings[4]
                            + HexUtil.toHex(description));
                return;
            }

            count = 5 + encoder.overhead();
            write(level);
            write(description);

            if (SSLLogger.isOn &&
                    SSLLogger.isOn(strings[11])) {
                SSLLogger.fine(strings[0]
                        + recordVersion
                        + " " + ContentType.ALERT.name + ""
                        + HexUtil.toHex(description)
                        + strings[5] + (count - 5));
            }

            /*
             * Write the pseudo-header to our output stream.
             */
            writeHeader(encoder, ContentType.ALERT.id, 5);

            /*
             * Finally, write to the socket.
             */
            out.write(buf, 0, count);
            out.flush();
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(strings[12])) {
                SSLLogger.fine(strings[7],
                        new ByteArrayInputStream(buf, 0, count));
            }
            count = 0;
        } finally {
            lock.unlock();
        }
    }

    @Override
    void sendRecord(byte[] intBuf, int offset, int len) throws IOException {

        lock.lock();
        try {
            if (isClosed()) {
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(strings[14]))
                    SSLLogger.warning(strings[9],
                            ByteBuffer.wrap(intBuf, offset, len));
                return;
            }

            if (v2HelloPending) {
                v2HelloPending = false;

                /* If this is a ClientHello being sent using the
                 * V2 ClientHello backward compatible format, write it out
                 * in that format.
                 */
                if (helloVersion == ProtocolVersion.SSL20Hello &&
                        intBuf[offset] == HandshakeType.CLIENT_HELLO.id &&
                        intBuf[offset + 4 + 2 + 32] == 0x00) {
                    ByteBuffer bytes = encodeRecord(intBuf, offset + 4, len - 4);

                    byte[] target = bytes.array();
                    int idx = bytes.limit();

                    recordProcessor.process(target, 2, idx - 2);
                    if (SSLLogger.isOn &&
                            SSLLogger.isOn(strings[8])) {
                        SSLLogger.fine(strings[6] + idx);
                    }

                    out.write(target, 0, idx );
                    out.flush();
                    if (SSLLogger.isOn &&
                            SSLLogger.isOn(strings[2])) {
                        SSLLogger.fine(strings[19],
                                new ByteArrayInputStream(target, 0, idx ));
                    }
                    return;
                }
            }

            byte contentType = intBuf[0];
            if (recordProcessor.needsProcessing(contentType)) {
                recordProcessor.process(intBuf, offset, len);
            }

            int credit = computeRecordLength();
            int overhead = 5 + encoder.overhead();

            if (count == 0) {
                count = overhead;
            }

            if (count - overhead < credit - len) {
                write(intBuf, offset, len);
            } else {
                /*
                 * Need to send as multiple records.
                 */
                int start = offset;
                int end = offset + len;
                while (start < end) {
                    int putin = (end - start) + (count - overhead);
                    int amount = Math.min(credit, putin);
                    write(intBuf, start, amount);
                    if (putin < credit) {
                        break;
                    }

                    /*
                     * Write the pseudo-header to our output stream.
                     */
                    if (SSLLogger.isOn &&
                            SSLLogger.isOn(strings[11])) {
                        SSLLogger.fine(strings[15]
                                + recordVersion
                                + " " + ContentType.HANDSHAKE.name
                                + strings[17] + (count - 5));
                    }

                    writeHeader(encoder, ContentType.HANDSHAKE.id, 5);

                    /*
                     * Finally, write to the socket.
                     */
                    out.write(buf, 0, count);
                    out.flush();
                    if (SSLLogger.isOn &&
                            SSLLogger.isOn(strings[12])) {
                        SSLLogger.fine(strings[7],
                                new ByteArrayInputStream(buf, 0, count));
                    }

                    /*
                     * reset to start writing at next chunk
                     */
                    start += amount;
                    count = overhead;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    void sendChangeCipherSpec() throws IOException {

        lock.lock();
        try {
            if (isClosed()) {
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(strings[13]))
                    SSLLogger.warning(strings[16]);
                return;
            }

            count = 5 + encoder.overhead();
            /*
             * One byte of payload data.  This is the specified value of '1'
             * which is used in the Change Cipher Spec protocol.
             */
            write(1);

            /*
             * Write the pseudo-header to our output stream.
             */
            writeHeader(encoder, ContentType.CHANGE_CIPHER_SPEC.id, 5);

            /*
             * Finally, write to the socket.
             */
            out.write(buf, 0, count);
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(strings[12])) {
                SSLLogger.fine(strings[7],
                        new ByteArrayInputStream(buf, 0, count));
            }
            count = 0;
        } finally {
            lock.unlock();
        }
    }

    @Override
    void releaseBuffer() {
        encoder.reset();
    }

    /**
     * Writes out any buffered data to the output stream.
     */
    @Override
    public void flush() throws IOException {

        lock.lock();
        try {
            if (count <= (5 + encoder.overhead())) {
                return;
            }

            /*
             * Write the pseudo-header to our output stream.
             */
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(strings[11])) {
                SSLLogger.fine(strings[0]
                        + recordVersion
                        + " " + ContentType.HANDSHAKE.name
                        + strings[18] + (count - 5));
            }

            writeHeader(encoder, ContentType.HANDSHAKE.id, 5);

            /*
             * Finally, write to the socket,
             */
            out.write(buf, 0, count);
            out.flush();
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(strings[12])) {
                SSLLogger.fine(strings[7],
                        new ByteArrayInputStream(buf, 0, count));
            }
            count = 0;
        } finally {
            lock.unlock();
        }
    }

    @Override
    void writeApplicationData(byte[] intBuf, int off, int len) throws IOException {

        lock.lock();
        try {
            if (isClosed()) {
                throw new SocketException(strings[10]);
            }

            if (encoder.sequence.hasOverflowed()) {
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(strings[13])) {
                    SSLLogger.fine(strings[1]);
                }

                throw new SSLHandshakeException(strings[3]);
            }

            int start = off;

            boolean fragmented = true;

            int end = off + len;
            while (start < end) {
                int lenToGo;
                // Is the record size limited?
                if (this.fragmentLimit > 0) {
                    int reclen = Math.min(16709,
                            this.fragmentLimit);
                    lenToGo = Math.min(encoder.fragmentSize(
                                    reclen, 5),
                            16384);
                } else {
                    lenToGo = 16384;
                }
                lenToGo = limitToPayload(lenToGo);

                /*
                 * Send a one-byte first record when a split is needed.
                 */
                if (fragmented && isSplitNeeded()) {
                    lenToGo = 1;
                    fragmented = false;
                } else {
                    lenToGo = Math.min(lenToGo, end - start);
                }

                int overhead = 5 + encoder.overhead();
                count = overhead;
                write(intBuf, start, lenToGo);
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(strings[11])) {
                    SSLLogger.fine(strings[0]
                            + recordVersion
                            + " " + ContentType.APPLICATION_DATA.name
                            + strings[18] + (count - overhead));
                }

                /*
                 * Write the pseudo-header to our output stream.
                 */
                writeHeader(encoder, ContentType.APPLICATION_DATA.id, 5);

                /*
                 * Finally, write to the socket.
                 */
                out.write(buf, 0, count);
                out.flush();
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(strings[12])) {
                    SSLLogger.fine(strings[7],
                            new ByteArrayInputStream(buf, 0, count));
                }
                count = 0;

                if (splitSuppressed) {
                    this.splitSuppressed = false;
                }
                // advance for the next record.
                start += lenToGo;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    void setOutput(OutputStream socketOutputStream) {
        lock.lock();
        try {
            out = socketOutputStream;
        } finally {
            lock.unlock();
        }
    }

    private boolean isSplitNeeded() {
        return !recordVersion.isTls11OrLater() &&
                encoder.isEnabled() &&
                !splitSuppressed &&
                SSLConfig.enabled;
    }


    private int computeRecordLength() {
        int credit;
        if (this.fragmentLimit > 0) {
            int reclen = Math.min(
                    16709, fragmentLimit);
            credit = Math.min(encoder.fragmentSize(reclen, 5),
                    16384);
        } else {
            credit = 16384;
        }
        return limitToPayload(credit);
    }

}
