/*
 * Builds and sends outgoing TLS records of one content type chosen at construction. Handshake,
 * alert and change-cipher-spec records go through sendRecord, which encrypts the bytes gathered by
 * the base class, writes them, and ends in writeRecordBytes, which passes a copy to the
 * connection's RecordWriter. Application data goes through sendFragments, which lays out each
 * record in place in a FragmentBuffer: header space, payload, MAC, explicit nonce, encryption and
 * finally the header bytes. Callers set and read a flush-pending flag, and flush clears it.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class TlsRecordOutput extends RecordOutputBase
{
    private RecordWriter writer;
    private boolean flushPending;
    private SSLConnectionImpl session;
    private static final String[] strings;

    /**
     * The content type byte selects the second value passed to the base constructor; an
     * unsupported type fails here through versionFor.
     */
    TlsRecordOutput(byte b, SSLConnectionImpl sSLConnectionImpl) {
        super(b, versionFor(b));
        flushPending = false;
        writer = sSLConnectionImpl.writer;
        session = sSLConnectionImpl;
    }
    
    /**
     * Type 23 maps to 0 and types 20 to 22 each map to fixed values; any other byte throws a
     * RuntimeException that names it.
     */
    private static int versionFor(byte b) {
        switch (b) {
        default: 
            throw new RuntimeException(strings[1] + b);
        case 23: {
            return 0;
        }
        case 22: {
            return 16915 + 6;
        }
        case 20: 
        case 21: {
            return 540 - 1;
        }
        }
    }
    
    void setFlushPending() {
        flushPending = true;
    }
    
    @Override
    public void flush() throws IOException {
        flushPending = false;
    }
    
    boolean isFlushPending() {
        return flushPending;
    }
    
    @Override
    void writeRecordBytes(final OutputStream outputStream, final byte[] array, final int n, final int n2, final int n3) throws IOException {
        // Copies n2 bytes starting at offset n into a new buffer, flips it for reading, and queues
        // it with the writer rather than writing to the stream argument.
        writer.putRecord((ByteBuffer)ByteBuffer.allocate(n2).put(array, n, n2).flip());
    }
    
    void sendRecord(final AbstractMac mac, final CipherEngine cipherEngine) throws IOException {
        switch (contentType()) {
            case 20:
            case 21:
            case 22: {
                // An empty record is not sent at all, so this call does nothing when no bytes are
                // pending.
                if (!isEmpty()) {
                    encrypt(mac, cipherEngine);
                    writeRecord((OutputStream) null, false, (ByteArrayOutputStream) null);
                    break;
                }
                break;
            }
            default: {
                throw new RuntimeException(strings[0]);
            }
        }
    }
    
    void sendFragments(final FragmentBuffer fragmentBuffer, final AbstractMac mac, final CipherEngine cipherEngine) throws IOException {
        assert contentType() == 23;
        // Nothing is sent while the MAC is the shared TlsMac.instance or when no application data
        // remains.
        if (mac == TlsMac.instance || fragmentBuffer.appRemaining() == 0) {
            return;
        }
        final int min;
        if (session.needToSplitPayload(cipherEngine, protocolVersion)) {
            // Send a one-byte record first, then the rest in a shorter record.
            writeFragment(fragmentBuffer, mac, cipherEngine, 1);
            fragmentBuffer.resetLimit();
            // After the one-byte record the second record is capped at 15846 bytes rather than the
            // full 16384.
            min = Math.min(fragmentBuffer.appRemaining(), 15846);
        }
        else {
            // 16384 is the largest TLS plaintext fragment; for example, with 20000 bytes pending
            // only 16384 are sent and 3616 stay in the FragmentBuffer for a later call.
            min = Math.min(fragmentBuffer.appRemaining(), 16384);
        }
        if (min > 0) {
            writeFragment(fragmentBuffer, mac, cipherEngine, min);
        }
    }
    
    void writeFragment(final FragmentBuffer fragmentBuffer, final AbstractMac abstractMac, final CipherEngine cipherEngine, final int n) throws IOException {
        // The record is built in place, starting at the buffer's current position, and the
        // original limit is kept so it can be restored at the end.
        final ByteBuffer buffer = fragmentBuffer.buffer;
        final int position = buffer.position();
        final int limit = buffer.limit();
        // Leave room for the 5-byte record header and any explicit nonce.
        final int n2 = position + 5 + cipherEngine.explicitNonceSize();
        buffer.position(n2);
        // Copies n payload bytes to the area after the header and nonce space, then narrows the
        // limit to the end of that payload.
        fragmentBuffer.gather(n);
        buffer.limit(buffer.position());
        buffer.position(n2);
        if (abstractMac instanceof TlsMac) {
            final TlsMac tlsMac = (TlsMac)abstractMac;
            if (tlsMac.macLength() != 0) {
                // The MAC covers the payload only and is appended after it, extending the limit by
                // its length.
                final byte[] a = tlsMac.compute(contentType(), buffer, false);
                buffer.limit(buffer.limit() + a.length);
                buffer.put(a);
                buffer.limit(buffer.position());
                buffer.position(n2);
            }
        }
        if (cipherEngine.isNullCipher()) {
            // With no cipher the record ends at the limit; for example, at position 0 with no
            // nonce, 100 payload bytes and a 20-byte MAC the limit is 125 and the header length is
            // 120.
            buffer.position(buffer.limit());
        }
        else {
            if (this.protocolVersion.value >= ProtocolVersion.TLS11.value && (cipherEngine.isCbcMode() || cipherEngine.isAeadMode())) {
                // The nonce depends on the remaining length of payload plus MAC and is written
                // right after the header.
                final byte[] array = cipherEngine.createExplicitNonce(abstractMac, contentType(), buffer.remaining());
                buffer.position(position + 5);
                buffer.put(array);
                if (!cipherEngine.isAeadMode()) {
                    // In CBC mode the position moves back so the nonce is encrypted with the
                    // payload; in AEAD mode it stays after the nonce, so only the payload and MAC
                    // are encrypted.
                    buffer.position(position + 5);
                }
            }
            // The saved original limit bounds how far encryption may grow the record.
            cipherEngine.encrypt(buffer, limit);
            if (debug != null && (Debug.isOn(strings[2]) || (Debug.isOn(strings[4]) && contentType() == 20))) {
                System.out.println(Thread.currentThread().getName() + strings[5] + this.protocolVersion + " " + InputBuffer.contentName(contentType()) + strings[3] + n);
            }
        }
        // Record header: content type, version, 16-bit length.
        final int n3 = buffer.limit() - position - 5;
        buffer.put(position, contentType());
        buffer.put(position + 1, this.protocolVersion.major);
        buffer.put(position + 2, this.protocolVersion.minor);
        buffer.put(position + 3, (byte)(n3 >> 8));
        buffer.put(position + 4, (byte)n3);
        // Restoring the original limit lets the FragmentBuffer keep its remaining data for the
        // next record.
        buffer.limit(limit);
    }
    
    // Strings are stored XOR-masked and decoded once at class load.
    static {
        strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
    }

    /**
     * Each character is XORed with the key from mask for its index modulo 5, and the result is
     * interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= mask(i % 5);
        }
        return new String(chars).intern();
    }

    private static int mask(int index) {
        switch (index) {
            case 0:
                return 111;
            case 1:
                return 41;
            case 2:
                return 116;
            case 3:
                return 36;
            default:
                return 105;
        }
    }
}
