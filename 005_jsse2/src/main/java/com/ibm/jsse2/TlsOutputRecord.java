/*
 * Builds TLS records in the inherited buffer `buf` and writes them to `out`, under `lock` for
 * every operation. `count` marks the end of the buffered bytes. Each record reserves 5 header
 * bytes plus the cipher state's explicit nonce before its payload. Handshake bytes from
 * `sendRecord` collect across calls and are encrypted and written once a record fills or `flush`
 * runs. Alerts, change-cipher-spec messages and application data each go out at once as their own
 * records, and `out` is null until `setOutputStream` supplies it.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLHandshakeException;

final class TlsOutputRecord extends OutputRecord implements RecordWriter {

    /**
     * Destination for every encrypted record; it is read only while `lock` is held, and a send
     * before `setOutputStream` has run would find it null.
     */
    private OutputStream out = null;

    /**
     * Delegates with a null handshake hash.
     */
    TlsOutputRecord(ConnectionContext connectionContext) {
        this(connectionContext, null);
    }

    TlsOutputRecord(ConnectionContext connectionContext,
                        HandshakeHash handshakeHash) {
        // Starts from a cipher state built on the null bulk cipher, so `cipherState` stays in that
        // form until the superclass replaces it.
        super(connectionContext, BulkCipher.NullCipher.create());
        this.handshakeHash = handshakeHash;
        // The same constant caps `mss` in `getRecordBufferSize` and `writeApplicationData`
        // whenever `limit` is positive.
        limit = 16709;
        protocolState = ProtocolState.NONE;
    }

    @Override
    void sendAlert(byte level, byte description) throws IOException {
        lock.lock();
        try {
            if (isClosed()) {
                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(messages[11])) {
                        SSLLogger.warning(messages[6] +
                                         Alert.nameOf(description));
                    }
                }

                return;
            }
            // Positions `count` just past the header and explicit nonce, so the two alert bytes
            // land where `encrypt` expects the payload to begin.
            count = 5 + cipherState.getExplicitNonceSize();
            write(level);
            write(description);

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(messages[9])) {
                    SSLLogger.fine(
                          messages[2] +
                          protocolState + " " +
                          ContentType.ALERT.name + "" +
                          Alert.nameOf(description) + messages[7] +
                          (count-5));
                }
            }

            // Encrypts the payload that starts after the 5-byte header and fills in the alert
            // record header, leaving `count` at the end of the complete record that is then
            // written.
            encrypt(cipherState, ContentType.ALERT.id, 5);
            out.write(buf, 0, count);
            out.flush();

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(messages[16])) {
                    SSLLogger.fine(messages[8],
                          new ByteArrayInputStream(buf, 0, count));
                }
            }
            // Resetting to 0 marks the buffer empty, so the next `sendRecord` reserves a fresh
            // header.
            count = 0;
        } finally {
            lock.unlock();
        }
    }

    @Override
    void sendRecord(byte[] data, int offset, int length) throws IOException {
        lock.lock();
        try {
            if (isClosed()) {
                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(messages[11])) {
                        SSLLogger.warning(messages[15],
                            ByteBuffer.wrap(data, offset, length));
                    }
                }

                return;
            }
            // Only the first call can take the SSLv2 path, because the flag is cleared before the
            // checks.
            if (firstMessage) {
                firstMessage = false;
                // A ClientHello without session id is sent in SSLv2 hello format
                if (state == ProtocolState.SSL20Hello) {
                    if (data[offset] == HandshakeType.CLIENT_HELLO.id) {
                        // Skips the 4-byte handshake header, the 2-byte version and the 32-byte
                        // random to reach the session-id length byte, so with `offset` 0 it reads
                        // index 38.
                        int sessionIdLen =
                                data[offset + 4 + 2 + 32] & 255;
                        if (sessionIdLen == 0) {
                            // Passes the ClientHello body without its 4-byte handshake header; the
                            // encoded result is written directly and bypasses `buf`.
                            ByteBuffer buffer = encodeV2ClientHello(
                                 data, offset + 4, length - 4);
                            byte[] extended = buffer.array();
                            int limit = buffer.limit();
                            RecordProtector.update(extended, 2, limit - 2);

                            if (SSLLogger.isOn) {
                                if (SSLLogger.isOn(messages[9])) {
                                    SSLLogger.fine(
                                      messages[12] +
                                      limit);
                                }
                            }

                            out.write(extended, 0, limit);
                            out.flush();
                            if (SSLLogger.isOn) {
                                if (SSLLogger.isOn(messages[16])) {
                                    SSLLogger.fine(
                                          messages[8],
                                          new ByteArrayInputStream(
                                              extended, 0, limit));
                                }
                            }
                            return;
                        }
                    }
                }
            }
            if (RecordProtector.accepts(data[0])) {
                RecordProtector.update(data, offset, length);
            }
            // `availSize` is the payload capacity of one record, and `headerSize` is where payload
            // bytes start in `buf`.
            int availSize = getRecordBufferSize();
            int headerSize = 5 + cipherState.getExplicitNonceSize();
            if (count == 0) {
                count = headerSize;
            }
            // When the buffered bytes plus the new data stay strictly below capacity, the data is
            // only buffered. For example, with 100 bytes buffered, `length` 200 and `availSize`
            // 16384, 100 < 16184 holds, so nothing is written yet. An exact fill falls through to
            // the loop and is sent at once.
            if ((count - headerSize) < (availSize - length)) {
                write(data, offset, length);
                return;
            }
            int newOffset = offset + length;
            while (offset < newOffset) {
                // Remaining input plus the bytes already buffered, capped at one record.
                int fragLen = (newOffset - offset) +
                                 (count - headerSize);
                fragLen = Math.min(availSize, fragLen);
                // Only fill what is left of the record after the buffered bytes
                int written = fragLen - (count - headerSize);
                write(data, offset, written);
                if (fragLen < availSize) {
                    return;
                }

                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(messages[9])) {
                        SSLLogger.fine(
                          messages[2] +
                          protocolState + " " +
                          ContentType.HANDSHAKE.name + messages[5] +
                          (count-5));
                    }
                }

                encrypt(cipherState, ContentType.HANDSHAKE.id, 5);
                out.write(buf, 0, count);
                out.flush();
                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(messages[16])) {
                        SSLLogger.fine(messages[8],
                            new ByteArrayInputStream(buf, 0, count));
                    }
                }
                // Resets to `headerSize` rather than 0 because the loop keeps writing into the
                // next record.
                count = headerSize;
                offset += written;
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
                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(messages[0])) {
                        SSLLogger.warning(messages[18]);
                    }
                }

                return;
            }
            count = 5 + cipherState.getExplicitNonceSize();
            // The change-cipher-spec message is the single byte 1, sent as a record of its own.
            write(1);


            encrypt(cipherState,
                       ContentType.CHANGE_CIPHER_SPEC.id, 5);
            out.write(buf, 0, count);

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(messages[13])) {
                    SSLLogger.fine(messages[10],
                        new ByteArrayInputStream(buf, 0, count));
                }
            }

            count = 0;
        } finally {
            lock.unlock();
        }
    }

    @Override
    void finishRecord() {
        // Releases the current cipher state and sends nothing.
        cipherState.dispose();
    }

    @Override
    public void flush() throws IOException {
        lock.lock();
        try {
            int headerSize = 5 + cipherState.getExplicitNonceSize();
            // A buffer holding no more than the reserved header has nothing to send, so no empty
            // handshake record is produced.
            if (count <= headerSize) {

                return;
            }

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(messages[17])) {
                    SSLLogger.fine(
                          messages[19] +
                          protocolState + " " +
                          ContentType.HANDSHAKE.name + messages[4] +
                          (count-5));
                }
            }

            encrypt(cipherState, ContentType.HANDSHAKE.id, 5);
            out.write(buf, 0, count);
            out.flush();

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(messages[16])) {
                    SSLLogger.fine(messages[8],
                        new ByteArrayInputStream(buf, 0, count));
        }
            }

            // Resets to 0 so the next `sendRecord` reserves the header again.
            count = 0;
        } finally {
            lock.unlock();
        }
    }

    @Override
    void writeApplicationData(byte[] buffer, int offset, int length)
            throws IOException {
        lock.lock();
        try {
            if (isClosed()) {
                throw new SocketException(messages[14]);
            }

            // Once the cipher state's sequence number space is exhausted, no more application
            // records are sent, and the call fails with a handshake exception.
            if (cipherState.sequence.isExhausted()) {
                if (SSLLogger.isOn) {
                        if (SSLLogger.isOn(messages[11])) {
                            SSLLogger.fine(messages[1]);
                    }
                }
                throw new SSLHandshakeException(messages[3]);
            }
            // Allows at most one 1-byte split record per call.
            boolean sendEmptyRecordPriorData = true;
            int newOffset = offset + length;
            while (offset < newOffset) {
                int mss;
                // Same capacity computation as `getRecordBufferSize`, repeated on each pass.
                if (limit > 0) {
                    mss = Math.min(16709, limit);
                    mss =
                            Math.min(cipherState.getFragmentSize(
                                        mss, 5), 16384);
                } else {
                    mss = 16384;
                }
                int fragLen = getRecordBufferSize0(mss);
                // When the split applies, the first record carries only one byte and the remaining
                // bytes follow in later records, so 1000 bytes go out as 1 and then 999 if 999
                // fits one record.
                if (sendEmptyRecordPriorData && shouldSendEmptyRecord()) {
                    fragLen = 1;
                    sendEmptyRecordPriorData = false;
                } else {
                    fragLen = Math.min(fragLen, newOffset - offset);
                }
                int headerSize = 5 + cipherState.getExplicitNonceSize();
                // Each application record is built from the header position, independent of
                // earlier `count`.
                count = headerSize;
                write(buffer, offset, fragLen);

                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(messages[9])) {
                        SSLLogger.fine(
                          messages[2] +
                          protocolState + " " +
                          ContentType.APPLICATION_DATA.name + messages[5] +
                          (count-headerSize));
                    }
                }

                encrypt(cipherState, ContentType.APPLICATION_DATA.id, 5);
                out.write(buf, 0, count);
                out.flush();
                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(messages[16])) {
                        SSLLogger.fine(messages[8],
                            new ByteArrayInputStream(buf, 0, count));
        }
                }
                count = 0;

                // After the first application record, later records become eligible for the 1-byte
                // split.
                if (firstAppOutputRecord) {
                    firstAppOutputRecord = false;
                }
                offset += fragLen;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    void setOutputStream(OutputStream out) {
        lock.lock();
        try {
            this.out = out;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The split applies only before TLS 1.1, with a CBC cipher, after the first application
     * record, and when `SSLOptions.enableCbcProtection` is set.
     */
    private boolean shouldSendEmptyRecord() {
        return (!protocolState.isTls11OrLater())
            && cipherState.isCbcMode()
                && !firstAppOutputRecord
                && SSLOptions.enableCbcProtection;
    }

    /**
     * Payload capacity for one record: with `limit` positive, it is the cipher's fragment size for
     * at most 16709 bytes, capped at 16384, passed to `getRecordBufferSize0`; otherwise 16384 is
     * used directly.
     */
    private int getRecordBufferSize() {
        int mss;
        if (limit > 0) {
            mss = Math.min(16709, limit);
            mss = Math.min(cipherState
                        .getFragmentSize(mss, 5), 16384);
        } else {
            mss = 16384;
        }
        return getRecordBufferSize0(mss);
    }

    private static final String[] messages;
    // Decodes the message table from its two encoded parts.
    static {
        String[] encoded = new String[20];
        int index = 0;
        String rawData = "";
        int dataLength = rawData.length();
        int fragmentSize = 3;
        int position = -1;
        int key = 1;
        boolean secondPart = false;
        while (true) {
            position++;
            String fragment = rawData.substring(position, position + fragmentSize);
            char[] chars2 = fragment.toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0: mask = 6; break;
                    case 1: mask = 5; break;
                    case 2: mask = 17; break;
                    case 3: mask = 29; break;
                    case 4: mask = 87; break;
                    case 5: mask = 101; break;
                    default: mask = 97; break;
                }
                // Each char is XORed with `key` XOR a mask chosen by its index modulo 7.
                chars2[j] = (char)(chars2[j] ^ (key ^ mask));
                j++;
            } while (j < chars2.length);
            String assembled = new String(chars2).intern();
            encoded[index++] = assembled;
            position += fragmentSize;
            if (position < dataLength) {
                // The char after each fragment gives the length of the next one.
                fragmentSize = rawData.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // After the first part, decoding restarts on the second part with `key` 95 and stops
            // when that part ends.
            rawData = "";
            dataLength = rawData.length();
            fragmentSize = '?';
            position = -1;
            key = 95;
            secondPart = true;
        }
        messages = encoded;
    }
}
