package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes handshake messages. The bytes of a message are held until
 * finishMessage(), which hands them on to the record stream, whose record
 * feeds the handshake hash; flush() finishes the message and flushes that stream.
 */
public final class HandshakeOutput extends OutputStream {

    private final OutputStream out;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();

    HandshakeOutput(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) {
        message.write(b);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        message.write(bytes, offset, length);
    }

    void putInt8(int value) {
        write(value);
    }

    void putInt16(int value) {
        write(value >> 8);
        write(value);
    }

    void putInt24(int value) {
        write(value >> 16);
        putInt16(value);
    }

    void putBytes8(byte[] bytes) {
        putInt8(bytes.length);
        write(bytes, 0, bytes.length);
    }

    // null is written as an empty vector
    public void putBytes16(byte[] bytes) {
        if (bytes == null) {
            bytes = new byte[0];
        }
        putInt16(bytes.length);
        write(bytes, 0, bytes.length);
    }

    void putBytes24(byte[] bytes) {
        putInt24(bytes.length);
        write(bytes, 0, bytes.length);
    }

    void finishMessage() throws IOException {
        byte[] bytes = message.toByteArray();
        message.reset();
        out.write(bytes);
    }

    @Override
    public void flush() throws IOException {
        finishMessage();
        out.flush();
    }
}
