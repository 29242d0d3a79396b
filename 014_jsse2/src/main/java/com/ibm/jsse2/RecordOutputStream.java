/*
 * Frames outgoing TLS records of a single content type and hands the resulting bytes to the
 * connection's transport. Handshake, alert and change-cipher-spec data collected in the inherited
 * buffer is sent through sendMessage, which fills and emits a record. Application data goes
 * through writeFragments, which cuts the caller's buffer into at most two records. writeFragment
 * builds each one in place: payload, optional MAC, optional explicit nonce, encryption, then the
 * 5-byte header. A pending flag is set by setPending, read by getPending and cleared by flush.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class RecordOutputStream extends SslOutputRecord {
    private RecordTransport output;
    private ConnectionState state;
    /**
     * Stays true from setPending until the next flush.
     */
    private boolean pending;

    /**
     * The record version comes from the content type, so an unsupported type fails here. The
     * transport is taken from the connection state once and reused for every write.
     */
    RecordOutputStream(byte p_type, ConnectionState p_state) {
        super(p_type, recordVersion(p_type));
        this.pending = false;
        this.output = p_state.transport;
        this.state = p_state;
    }

    /**
     * Maps each accepted content type to the version value passed to the superclass; any other
     * type throws.
     */
    private static int recordVersion(byte contentType) {
        switch (contentType) {
            // change_cipher_spec, alert
            case 20:
            case 21: {
                return 539;
            }
            // handshake
            case 22: {
                return 16921;
            }
            // application_data
            case 23: {
                return 0;
            }
            default: {
                throw new RuntimeException(strings[5] + contentType);
            }
        }
    }

    void setPending() {
        this.pending = true;
    }

    @Override
    public void flush() throws IOException {
        this.pending = false;
    }

    boolean getPending() {
        return this.pending;
    }

    @Override
    void writeBytes(final OutputStream p_out, final byte[] p_data, final int p_off, final int p_len, final int p_id) throws IOException {
        final ByteBuffer b = ByteBuffer.allocate(p_len);
        b.put(p_data, p_off, p_len);
        b.flip();
        this.output.writeBuffer(b);
    }

    /**
     * Accepts only content types 20, 21 and 22; an empty buffer sends nothing.
     */
    void sendMessage(CipherState cipherState, RecordCipher cipher) throws IOException {
        switch (this.getContentType()) {
            case 21:
            case 22:
            case 20: {
                if (!this.isEmpty()) {
                    this.fillRecord(cipherState, cipher);
                    this.emitRecord((OutputStream) null, false, (ByteArrayOutputStream) null);
                    break;
                }
                break;
            }
            default: {
                throw new RuntimeException(RecordOutputStream.strings[0]);
            }
        }
    }

    /**
     * Does nothing under the null MAC state or when no data remains.
     */
    void writeFragments(final RecordBuffer p_out, final CipherState cipherState, final RecordCipher cipher) throws IOException {
        assert this.getContentType() == 23;
        if (cipherState == SslMac.NULL_MAC) {
            return;
        }
        if (p_out.remaining() == 0) {
            return;
        }
        int max;
        // When the state requires record splitting, one record carrying a single byte goes first,
        // and the following record is capped at 15846 bytes instead of 16384.
        if (this.state.needsRecordSplit(cipher, this.protocolVersion)) {
            // the first fragment carries a single byte
            this.writeFragment(p_out, cipherState, cipher, 1);
            p_out.advance();
            max = Math.min(p_out.remaining(), 15846);
        } else {
            max = Math.min(p_out.remaining(), 16384);
        }
        // A call writes at most one further record after the optional split record.
        if (max > 0) {
            this.writeFragment(p_out, cipherState, cipher, max);
        }
    }

    /**
     * Builds one record in place at the buffer's current position.
     */
    void writeFragment(final RecordBuffer p_out, final CipherState cipherState, final RecordCipher cipher, final int p_len) throws IOException {
        final ByteBuffer buffer = p_out.buffer;
        final int pos = buffer.position();
        final int limit = buffer.limit();
        // 5-byte record header followed by the cipher's prefix
        final int skip = 5 + cipher.getExplicitNonceSize();
        // Copies the payload after the header and nonce gap, then narrows the limit to the
        // payload's end so that the MAC and the cipher see only this record.
        buffer.position(pos + skip);
        p_out.copyData(p_len);
        buffer.limit(buffer.position());
        buffer.position(pos + skip);
        if (cipherState instanceof SslMac) {
            final SslMac mac = (SslMac)cipherState;
            if (mac.getMacLength() != 0) {
                final byte[] blob = mac.computeMac(this.getContentType(), buffer, false);
                // Widens the limit by the MAC length, appends the MAC, then rewinds to the payload
                // start.
                buffer.limit(buffer.limit() + blob.length);
                buffer.put(blob);
                buffer.limit(buffer.position());
                buffer.position(pos + skip);
            }
        }
        if (cipher.isNullCipher()) {
            // With no encryption the record ends at the limit, so the position skips straight
            // there.
            buffer.position(buffer.limit());
        }
        else {
            // From TLS 1.1 on, block and AEAD ciphers get an explicit nonce written into the gap
            // right after the header. Block ciphers rewind to the nonce so it is encrypted
            // together with the payload; AEAD ciphers start encrypting after it.
            if (this.protocolVersion.value >= ProtocolVersion.TLS_1_1.value && (cipher.isBlockCipher() || cipher.isAead())) {
                final byte[] blob = cipher.createExplicitNonce(cipherState, this.getContentType(), buffer.remaining());
                buffer.position(pos + 5);
                buffer.put(blob);
                if (!cipher.isAead()) {
                    buffer.position(pos + 5);
                }
            }
            cipher.encrypt(buffer, limit);
            if (debug != null && (Debug.isOn(RecordOutputStream.strings[4]) || (Debug.isOn(RecordOutputStream.strings[2]) && this.getContentType() == 20))) {
                System.out.println(Thread.currentThread().getName() + RecordOutputStream.strings[3] + this.protocolVersion + " " + ContentTypeNames.nameOf(this.getContentType()) + RecordOutputStream.strings[1] + p_len);
            }
        }
        // header: content type, version, payload length
        final int n = buffer.limit() - pos - 5;
        buffer.put(pos, this.getContentType());
        buffer.put(pos + 1, this.protocolVersion.major);
        buffer.put(pos + 2, this.protocolVersion.minor);
        // For example, with the record at position 0, a 100-byte payload, no nonce and a 20-byte
        // MAC, the limit is 125 and n is 120, so the length bytes are 0x00 and 0x78.
        buffer.put(pos + 3, (byte)(n >> 8));
        buffer.put(pos + 4, (byte)n);
        // Restores the caller's original limit so the buffer can be reused for later records.
        buffer.limit(limit);
    }

    private static final String[] strings;
    
    static {
        // Fills the six table entries in a fixed order, one slot per loop pass, and stops after
        // the last slot.
        final String[] decoded = new String[6];
        int index = 0;
        String currentString = "";
        int intermediate = -1;
        decode:
        while (true) {
            final String correct = decodeString(currentString.toCharArray());
            switch (intermediate) {
                case 0: {
                    decoded[index] = correct;
                    index = 2;
                    currentString = "";
                    intermediate = 1;
                    continue;
                }
                case 1: {
                    decoded[index] = correct;
                    index = 3;
                    currentString = "";
                    intermediate = 2;
                    continue;
                }
                case 2: {
                    decoded[index] = correct;
                    index = 4;
                    currentString = "";
                    intermediate = 3;
                    continue;
                }
                case 3: {
                    decoded[index] = correct;
                    index = 5;
                    currentString = "";
                    intermediate = 4;
                    continue;
                }
                case 4: {
                    decoded[index] = correct;
                    break decode;
                }
                default: {
                    decoded[index] = correct;
                    index = 1;
                    currentString = "";
                    intermediate = 0;
                    continue;
                }
            }
        }
        strings = decoded;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5, then interns the result.
     */
    private static String decodeString(char[] b)
    {
        for (int i = 0, imax = b.length; i < imax; ++i)
        {
            b[i] = (char)(b[i] ^ ((i % 5 == 2) ? 0x53 :
                (i % 5 == 3) ? 0x40 :
                    (i % 5 == 4) ? 0x12 :
                        0x4D));
        }
        return new String(b).intern();
    }
}
