package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

/*
 * Buffers the data of one record.  The data starts at offset 261; the bytes
 * before it leave room for an explicit nonce and the five byte record header.
 * When the record is sent, the header is filled in and the record is written
 * to the given stream.
 */
class OutputRecord extends ByteArrayOutputStream implements Record {

    private DataSink    transport;

    /*
     * True until the first record has been sent.
     */
    private boolean pending;

    /*
     * The version written into record headers, and the version that
     * decides the format of the hello message.
     */
    ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;
    private ProtocolVersion state = ProtocolVersion.DEFAULT_HELLO;

    /*
     * Initial buffer sizes: alert and change cipher spec records are small,
     * all others get room for a full record.
     */
    private static final int    FIRST_HANDSHAKE_SIZE = 16921;
    private static final int    OTHERS_INITIAL_SIZE = 539;

    private static int initialCapacity(byte contentType) {
        if (contentType == 21
            || contentType == 20) {
            return OTHERS_INITIAL_SIZE;
        } else {
            return FIRST_HANDSHAKE_SIZE;
        }
    }

    /**
     * Start of the bytes that have not yet been passed to the transport.
     */
    private int flushedPos;

    /**
     * Position of the current record header in the buffer.
     */
    private int headerPos;

    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    final static Debug debug = Debug.getInstance(decode(""));

    // SSLv2 cipher kinds of the suites 0x0000 to 0x000A: first and last byte, -1 where there is none
    private static int[]  suiteHigh = new int[]{-1, -1, -1, 2, 1, -1, 4, 5, -1, 6, 7};
    private static int[]  suiteLow  = new int[]{-1, -1, -1, 128, 128, -1, 128, 128, -1, 64, 192};

    private final byte contentType;

    OutputRecord(byte contentType, int initialCapacity) {
        super(initialCapacity);

        this.pending = true;
        this.count = 261; // data starts after room for a nonce and the header

        this.contentType = contentType;

        this.flushedPos = this.count;
        this.headerPos = this.count - 5;
    }

    OutputRecord(byte contentType) {
        this(contentType, initialCapacity(contentType));
    }

    /* Change the version we use on outgoing packets */
    synchronized void
    setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /* Change the version that decides the hello format */
    synchronized void
    setState(ProtocolVersion state) {
        this.state = state;
    }

    @Override
    public synchronized void reset() {
        // clear buffer
        super.reset();
        this.count = 261;

        // clear state info
        this.flushedPos = this.count;
        this.headerPos = this.count - 5;
    }

    void setTransport(DataSink transport) {
        assert(contentType == 22);
        this.transport = transport;
    }

    void flushPending() {
        int len = this.count - this.flushedPos;
        if (len > 0) {
            sendBytes(buf, flushedPos, len);
            flushedPos = count;
        }
    }

    private void sendBytes(byte[] buffer, final int offset, final int len) {
        if(debug != null && Debug.isOn(STRINGS[13])) {
            try {
                HexDumpEncoder hd = new HexDumpEncoder();

                System.out.println(STRINGS[12] + len);

                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                hd.encodeBuffer(new ByteArrayInputStream(
                        buffer, flushedPos, len), bs);

                System.out.println(bs.toString(STRINGS[14]));
            } catch (IOException e) { }
        }

        transport.send(buffer, flushedPos, len);
        flushedPos = count;
    }

    boolean isBodyEmpty() {
        return count == 261;
    }

    boolean hasMessageType(byte messageType) {
        return count > 262 && contentType == 21
                && buf[262] == messageType;
    }

    void writeRecord(ContentFragment fragment,
             RecordCipher writeCipher) throws IOException {
        if (contentType == 22) {
            flushPending();
        }

        /*
         * Compute the Mac bytes and append them to the data.
         */
        if ( (fragment instanceof SslMac) &&
                (((SslMac)fragment).getMacSize() != 0)) {
            SslMac fragmentMac = (SslMac)fragment;
            byte[] macBytes = fragmentMac.computeMac(contentType, buf,
                261, this.count - 261, false);
            write(macBytes);
        }

        if (writeCipher.isNull()) {
            return;
        }

        if (protocolVersion.v >= ProtocolVersion.TLS11.v &&
            (writeCipher.isCbcMode() || writeCipher.isAeadMode())) {
            // place the explicit nonce right before the data
            byte[] nonce = writeCipher.createExplicitNonce(fragment,
                    contentType, count - 261);
            int nonceOffset = 261 - nonce.length;
            System.arraycopy(nonce, 0,
                buf, nonceOffset,
                nonce.length);

            // the header goes right before the nonce
            headerPos = nonceOffset - 5;
        } else {
            headerPos = 256;
        }

        // the explicit nonce of AEAD ciphers is not encrypted
        int offset = 261;
        if (!writeCipher.isAeadMode()) {
            offset = headerPos + 5;
        }
        count = offset + writeCipher.encrypt(buf, offset, count - offset);
    }

    final int availableSpace() {
        return 16384 - (count - 261);
    }

    private void ensureCapacity(int newcount) {
        if (newcount > buf.length) {
            byte[] newbuf = Arrays.copyOf(buf, newcount);
            buf = newbuf;
        }
    }

    final byte getContentType() {
        return contentType;
    }

    /*
     * Complete the header, then send the message down the connection.
     */
    void
    sendRecord(OutputStream sock, boolean corked, ByteArrayOutputStream bs)
            throws IOException {
        if (count == 261) {
            return;
        }

        int length = count - headerPos - 5;
        if (length < 0) {
            throw new SSLException(
                STRINGS[4]
                +length);
        }

        if (debug != null && (Debug.isOn(STRINGS[7]) || Debug.isOn(STRINGS[10]))) {
            if ((debug != null && Debug.isOn(STRINGS[6]))
                    || getContentType() == 20) {
                System.out.println(Thread.currentThread().getName()
                        + STRINGS[8] + protocolVersion + " " +
                        ByteDump.contentTypeName(getContentType()) +
                        STRINGS[11] + length);
            }
        }

        if (pending && isFinishedMessage()) {
            // resend the hello message body in SSL 2.0 hello format
            byte[] newBuffer = new byte[length - 4];
            System.arraycopy(buf,
                265,
                newBuffer, 0, newBuffer.length);

            headerPos = 0;
            buildHandshakeRecord(newBuffer);
            transport.prepare();
            flushedPos = 2;
            flushPending();

            if(debug != null && Debug.isOn(STRINGS[5])) {
                System.out.println(Thread.currentThread().getName()
                        + STRINGS[3] + STRINGS[9] +
                        (count - 2));
            }
        } else {
            buf[headerPos + 0] = contentType;
            buf[headerPos + 1] = protocolVersion.major;
            buf[headerPos + 2] = protocolVersion.minor;
            buf[headerPos + 3] = (byte)(length >> 8);
            buf[headerPos + 4] = (byte)(length);
        }

        pending = false;

        int size = 0;
        if (corked) {
            writeBytes(bs, buf, headerPos, count - headerPos, size);
        } else {
            if (bs != null && bs.size() > 0) {
                // put the held back bytes in front of this record
                size = bs.size();

                int newcount = count + size - headerPos;
                ensureCapacity(newcount);
                System.arraycopy(buf, headerPos, buf, size, count - headerPos);
                System.arraycopy(bs.toByteArray(), 0, buf, 0, size);
                count = newcount;
                headerPos = 0;

                bs.reset();
            }
            writeBytes(sock, buf, headerPos, count - headerPos, size);
        }

        reset();
    }

    void writeBytes(OutputStream s,
                byte[] buf, int off, int len, int size) throws IOException {
        s.write(buf, off, len);
        s.flush();

        if(debug != null && Debug.isOn(STRINGS[2])) {
            try {
                HexDumpEncoder hd = new HexDumpEncoder();

                System.out.println(STRINGS[0] + (len-size));

                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                hd.encodeBuffer(new ByteArrayInputStream(
                        buf, off+size, len-size), bs);

                System.out.println(bs.toString(STRINGS[1]));
            } catch (IOException e) { }
        }
    }

    /*
     * True for a first ClientHello without a session id that has to be
     * sent in SSL 2.0 hello format.
     */
    private boolean isFinishedMessage() {
        return (pending && state == ProtocolVersion.SSL20_HELLO &&
                contentType == 22 &&
                buf[261] == 1 &&
                buf[299] == 0);
    }


    /*
     * Write the ClientHello message body as an SSL 2.0 hello record
     * into this OutputRecord
     */
    private void buildHandshakeRecord(byte[] ms) throws SSLException {
        // skip client_version and random, then the session id
        int pos = 34;
        pos = pos + 1 + ms[pos];

        // number of cipher suites
        int suites = (((ms[pos] & 0xff) << 8) + (ms[pos + 1] & 0xff)) / 2;
        int cipherPos = pos + 2;
        int cipher_len = 0;

        count = 11;        // record header and fixed hello fields

        for(int i = 0; i < suites; i++) {
            cipher_len += writeCipherSuite(ms[cipherPos++], ms[cipherPos++]);
        }

        buf[2] = 1;                             // message type
        buf[3] = ms[0];                         // version
        buf[4] = ms[1];
        buf[5] = (byte)(cipher_len >>> 8);      // cipher specs length
        buf[6] = (byte)cipher_len;
        buf[7] = 0;                             // session id length
        buf[8] = 0;
        buf[9] = 0;                             // challenge length
        buf[10] = 32;

        // the random is used as challenge
        System.arraycopy(ms, 2, buf, this.count, 32);
        count += 32;

        count -= 2;        // the length excludes the two byte header

        buf[0] = (byte)(count >>> 8);
        buf[0] |= 0x80;
        buf[1] = (byte)count;

        count += 2;
    }

    private int writeCipherSuite(byte hi, byte lo) {
        buf[count++] = 0;
        buf[count++] = hi;
        buf[count++] = lo;

        if ( (((int)lo) & 0xFF) > 10 || (suiteHigh[lo] == -1)) {
            return 3;            // one cipher spec written
        } else {
            buf[count++] = (byte)suiteHigh[lo];
            buf[count++] = 0;
            buf[count++] = (byte)suiteLow[lo];
            return 6;            // two cipher specs written
        }
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 12;
                    break;
                case 3:
                    mask = 61;
                    break;
                default:
                    mask = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
