package com.ibm.jsse2;

import com.ibm.compat.ByteBufferInputStream;
import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class InputRecord2 extends InputRecord
{
    private SSLEngineImpl context;
    private boolean handshakeRecord;
    private static ByteBuffer emptyBuffer;
    private static final String[] strings2;
    
    static {
        // obfuscated string table
        final String[] encoded = { "", "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            final char[] charArray = encoded[n].toCharArray();
            int i = 0;
            if (charArray.length > 0) do {
                char c2;
                switch (i % 5) {
                    case 0: {
                        c2 = 'H';
                        break;
                    }
                    case 1: {
                        c2 = 'M';
                        break;
                    }
                    case 2: {
                        c2 = '?';
                        break;
                    }
                    case 3: {
                        c2 = 'r';
                        break;
                    }
                    default: {
                        c2 = 'i';
                        break;
                    }
                }
                charArray[i] ^= c2;
                ++i;
            } while (i < charArray.length);
            decoded[n] = new String(charArray).intern();
        }
        strings2 = decoded;
        emptyBuffer = ByteBuffer.allocate(0);
    }
    
    InputRecord2(final SSLEngineImpl context) {
        this.context = context;
    }
    
    @Override
    byte peekType() {
        if (this.handshakeRecord) {
            return super.peekType();
        }
        return 23;
    }
    
    // full record length including the header, or -1 while the header is incomplete
    int readRecordLength(final ByteBuffer byteBuffer) throws SSLException {
        if (byteBuffer.remaining() < 5) {
            return -1;
        }
        final int position = byteBuffer.position();
        final byte value = byteBuffer.get(position);
        final int n;
        if (!this.started && value != 22 && value != 21) {
            // SSLv2-format header
            final boolean b = ((value & 0x80) != 0x0);
            if (!b || (byteBuffer.get(position + 2) != 1 && byteBuffer.get(position + 2) != 4)) {
                throw new SSLException(InputRecord2.strings2[3]);
            }
            this.checkVersion(ProtocolVersion.valueOf(byteBuffer.get(position + 3), byteBuffer.get(position + 4)), true);
            n = ((value & (b ? 127 : 63)) << 8) + (byteBuffer.get(position + 1) & 0xFF) + (b ? 2 : 3);
        }
        else {
            this.checkVersion(ProtocolVersion.valueOf(byteBuffer.get(position + 1), byteBuffer.get(position + 2)), false);
            this.started = true;
            n = ((byteBuffer.get(position + 3) & 0xFF) << 8) + (byteBuffer.get(position + 4) & 0xFF) + 5;
        }
        return n;
    }
    
    ByteBuffer decryptAndVerify(final MacCalculator macCalculator, final BulkCipher bulkCipher, final ByteBuffer buffer) throws BadPaddingException {
        if (this.handshakeRecord) {
            this.decryptAndVerify(macCalculator, bulkCipher);
            return InputRecord2.emptyBuffer;
        }
        final int macLength = macCalculator.getMacLength();
        BadPaddingException ex2 = null;
        final int remaining = buffer.remaining();
        if (!bulkCipher.isNullCipher()) {
            if (!bulkCipher.isComplete(macLength, remaining)) {
                throw new BadPaddingException(InputRecord2.strings2[5]);
            }
            try {
                bulkCipher.decrypt(buffer, macLength, this.peekType());
            }
            catch (final BadPaddingException ex) {
                ex2 = ex;
            }
            finally {
                buffer.rewind();
            }
        }
        if (macLength != 0) {
            int limit = buffer.limit() - macLength;
            if (buffer.remaining() < macLength) {
                if (ex2 == null) {
                    ex2 = new BadPaddingException(InputRecord2.strings2[7]);
                }
                limit = remaining - macLength;
                buffer.limit(remaining);
            }
            final boolean verifyMac = verifyMac(this.peekType(), buffer, macCalculator, false);
            if (verifyMac && ex2 == null) {
                ex2 = new BadPaddingException(InputRecord2.strings2[6]);
            }
            if (bulkCipher.isExplicitIv()) {
                final int computeOverhead = this.computeOverhead(macCalculator, remaining, limit);
                if (computeOverhead > buf.length) {
                    throw new RuntimeException(InputRecord2.strings2[4]);
                }
                verifyMac(this.peekType(), buf, 0, computeOverhead, macCalculator, true);
            }
            buffer.limit(limit);
        }
        if (ex2 != null) {
            throw ex2;
        }
        return buffer.slice();
    }
    
    // true if the received MAC differs from the computed one
    private static boolean verifyMac(final byte b, final ByteBuffer byteBuffer, final MacCalculator macCalculator, final boolean b2) {
        final int macLength = macCalculator.getMacLength();
        final int limit = byteBuffer.limit();
        final int n = limit - macLength;
        byteBuffer.limit(n);
        final byte[] computeMac = macCalculator.computeMac(b, byteBuffer, b2);
        if (computeMac != null && macLength == computeMac.length) {
            byteBuffer.position(n);
            byteBuffer.limit(limit);
            try {
                return countMatches(byteBuffer, computeMac)[0] != 0;
            }
            finally {
                byteBuffer.rewind();
                byteBuffer.limit(n);
            }
        }
        throw new RuntimeException(InputRecord2.strings2[8]);
    }
    
    private static int[] countMatches(final ByteBuffer byteBuffer, final byte[] array) {
        final int[] array2 = { 0, 0 };
        for (int i = 0; i < array.length; ++i) {
            if (byteBuffer.get() != array[i]) {
                final int[] array3 = array2;
                final int n = 0;
                ++array3[n];
            }
            else {
                final int[] array4 = array2;
                final int n2 = 1;
                ++array4[n2];
            }
        }
        return array2;
    }
    
    @Override
    void writeAndFlush(final OutputStream outputStream, final byte[] array, final int n, final int n2) throws IOException {
        final ByteBuffer byteBuffer = (ByteBuffer)ByteBuffer.allocate(n2).put(array, 0, n2).flip();
        this.context.writer.putOutboundData(byteBuffer);
    }
    
    ByteBuffer unwrap(final ByteBuffer byteBuffer) throws IOException {
        if (!this.started || byteBuffer.get(byteBuffer.position()) != 23) {
            this.handshakeRecord = true;
            this.readRecord(new ByteBufferInputStream(byteBuffer), (OutputStream)null);
            return InputRecord2.emptyBuffer;
        }
        this.handshakeRecord = false;
        final int position = byteBuffer.position();
        final int limit = byteBuffer.limit();
        this.checkVersion(ProtocolVersion.valueOf(byteBuffer.get(position + 1), byteBuffer.get(position + 2)), false);
        final int recordLength = this.readRecordLength(byteBuffer);
        assert recordLength > 0;
        if (debug != null && Debug.isOn(InputRecord2.strings2[0])) {
            try {
                final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                byteBuffer.limit(position + recordLength);
                final ByteBuffer duplicate = byteBuffer.duplicate();
                System.out.println(InputRecord2.strings2[1] + recordLength);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                hexDumpEncoder.encodeBuffer(duplicate, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(InputRecord2.strings2[2]));
            }
            catch (final IOException ex) {}
        }
        byteBuffer.position(position + 5);
        byteBuffer.limit(position + recordLength);
        final ByteBuffer slice = byteBuffer.slice();
        byteBuffer.position(byteBuffer.limit());
        byteBuffer.limit(limit);
        return slice;
    }
}
