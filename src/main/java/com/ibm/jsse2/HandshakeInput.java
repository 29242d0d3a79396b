package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * Reads handshake messages from the handshake bytes of the records received.
 * Bytes that are read go into the handshake hash when updateHash() is called;
 * reading past the bytes received refuses the message as truncated.
 */
public final class HandshakeInput extends InputStream {

    private final HandshakeHash handshakeHash;
    private byte[] buffer = new byte[0];
    private int position;
    private int count;
    private int hashed;

    HandshakeInput(HandshakeHash handshakeHash) {
        this.handshakeHash = handshakeHash;
    }

    // Appends the handshake bytes of one record; bytes read and hashed before are dropped.
    void incomingRecord(byte[] data, int offset, int length) {
        byte[] grown = new byte[count - hashed + length];
        System.arraycopy(buffer, hashed, grown, 0, count - hashed);
        System.arraycopy(data, offset, grown, count - hashed, length);
        position -= hashed;
        count = grown.length;
        hashed = 0;
        buffer = grown;
    }

    // Feeds the bytes read since the last call into the handshake hash.
    void updateHash() {
        handshakeHash.write(buffer, hashed, position - hashed);
        hashed = position;
    }

    @Override
    public int available() {
        return count - position;
    }

    @Override
    public int read() throws IOException {
        if (position >= count) {
            throw new SSLProtocolException("Handshake message truncated");
        }
        return buffer[position++] & 0xff;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        if (length > count - position) {
            throw new SSLProtocolException("Handshake message truncated");
        }
        System.arraycopy(buffer, position, bytes, offset, length);
        position += length;
        return length;
    }

    int getInt8() throws IOException {
        return read();
    }

    int getInt16() throws IOException {
        return getInt8() << 8 | getInt8();
    }

    int getInt24() throws IOException {
        return getInt8() << 16 | getInt16();
    }

    private byte[] getBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        read(bytes, 0, length);
        return bytes;
    }

    byte[] getBytes8() throws IOException {
        return getBytes(getInt8());
    }

    public byte[] getBytes16() throws IOException {
        return getBytes(getInt16());
    }

    byte[] getBytes24() throws IOException {
        return getBytes(getInt24());
    }
}
