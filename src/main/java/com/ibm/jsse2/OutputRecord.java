package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

/**
 * Buffers an outgoing record. The first 261 bytes of the buffer are reserved
 * for the record header and an explicit nonce.
 */
class OutputRecord extends ByteArrayOutputStream implements Record {
    private final byte contentType;

    // offset of the record header within the buffer
    private int headerOffset;

    // offset of the first byte not yet handed to the transport
    private int sendOffset;

    // Sink (the handshake hash) for use when splitting pre-2.1 SSL client hello messages.
    private RecordSink transport;

    // Are we performing special processing of pre-2.1 SSL client hello messages?
    private boolean splitFragmentEnabled = true;

    ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;

    // decides whether the first client hello is sent in the pre-2.1 SSL form
    private ProtocolVersion helloVersion = ProtocolVersion.DEFAULT_HELLO;

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    static final Debug debug = Debug.getInstance(decode(""));

    OutputRecord(byte contentType, int size) {
        super(size);

        // leave room for the header and an explicit nonce
        count = 261;

        this.contentType = contentType;

        sendOffset = count;

        headerOffset = 256;
    }

    // change_cipher_spec and alert records get a small buffer
    private static int initialBufferSize(byte contentType) {
        if (contentType == 20 || contentType == 21)
            return 539;

        return 16921;
    }

    OutputRecord(byte contentType) {
        this(contentType, initialBufferSize(contentType));
    }

    synchronized void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    synchronized void setHelloVersion(ProtocolVersion helloVersion) {
        this.helloVersion = helloVersion;
    }

    /**
     * Resets the buffer while keeping room for the header.
     */
    @Override
    public synchronized void reset() {
        super.reset();

        // account for header
        count = 261;

        sendOffset = count;

        headerOffset = 256;
    }
    
    /**
     * @param transport The transport object to set.
     */
    void setTransport(RecordSink transport) {
        assert contentType == 22;
        this.transport = transport;
    } 

    /**
     * Flush any pending bytes to the transport.
     */
    void flushPending() {  
        int length = count - sendOffset;
        if (length > 0) {
            // Flush the bytes to the transport.
            sendBytes(buf, sendOffset, length);
            sendOffset = count;            
        }
    }     
    
    /**
     * Send bytes over the transport.
     * 
     * @param bytes - The bytes to send.
     * @param offset - The offset to start from.
     * @param len - The number of bytes to send.
     */
    private void sendBytes(byte[] bytes, int offset, int len) {        
        try {
            if (debug != null && Debug.isOn(STRINGS[11])) {
                try {
                    HexDumpEncoder encoder = new HexDumpEncoder();

                    System.out.println(STRINGS[13] + len);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    encoder.encodeBuffer(new ByteArrayInputStream(
                                                           bytes, 
                                                           sendOffset,
                                                           len),
                                                           bOut);
                    System.out.println(bOut.toString(STRINGS[12]));
                } catch (IOException ioe) {
                    //  Ignore in this case.
                }
            }
            transport.write(bytes, sendOffset, len);

            // Set offset.
            sendOffset = count;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }  
    
    /**
     * Check for empty payload
     */
    boolean isEmptyPayload() {
        return (count == 261);
    }

    /**
     * Compare the description byte of an outgoing alert with the expected
     * value
     */
    boolean matchesAlertDescription(byte description) {
        return (count > 262
                && contentType == 21 && buf[262] == description);
    }

    // add the MAC and encrypt the record
    void writeMessage(MacCalculator macEngine, BulkCipher recordCipher)
            throws IOException {

        // send handshake bytes still pending
        if (contentType == 22)
            flushPending();

        //compute mac
        if (macEngine.getMacLength() != 0) {

            // Compute the MAC value for the data and write it out
            byte mac[] = macEngine.computeMac(contentType, buf,
                                            261, count - 261,
                                            false);

            write(mac);
        }

        // encrypt everything after the header; the cipher puts any explicit IV first
        count = 261 + recordCipher.encrypt(buf, 261, count - 261, contentType);
    }

    final int remainingCapacity() {
        return (16384 - (count - 261));
    }

    private void ensureCapacity(int minCapacity) {
        // overflow-conscious code
        if (minCapacity > buf.length)
            buf = Arrays.copyOf(buf, minCapacity);
    }

    final byte getContentType() {
        return contentType;
    }

    // Does not synchronize data.
    void sendRecord(OutputStream o, boolean isCiphertext,
            ByteArrayOutputStream pending) throws IOException {
        if (count == 261) {
            return;
        }
        
        int recLen = count - headerOffset - 5;
        if (recLen < 0) {
            throw new SSLException(STRINGS[1] + recLen);
        }

        if (debug != null &&
                (Debug.isOn(STRINGS[0]) || Debug.isOn(STRINGS[2]))) {
            if ((debug != null && Debug.isOn(STRINGS[6]))
                    || getContentType() == 20)
                System.out.println(Thread.currentThread().getName() + STRINGS[5]
                                        + protocolVersion + " "
                                        + InputRecord.contentTypeName(getContentType())
                                        + STRINGS[7] + recLen);
        }

        // Check to see if we're sending a clientHello.
        if (splitFragmentEnabled && isFirstClientHello()) {
            // Send it in the pre-2.1 SSL form.
            
            // Copy the handshake body, skipping record and handshake headers.
            byte[] helloBody = new byte[recLen - 4];
            System.arraycopy(buf, 
                             265, 
                             helloBody, 
                             0, 
                             helloBody.length);
            
            // Rebuild the buffer as a pre-2.1 client hello
            headerOffset = 0;
            buildClientHello(helloBody);
            
            // Now flush the first part of the "old" SSL subhandshake  
            transport.reset();
            sendOffset = 2;
            flushPending();
          
            // Trace the split.
            if (debug != null && Debug.isOn(STRINGS[3])) {
                System.out.println(Thread.currentThread().getName() +
                                               STRINGS[4] + 
                                               (count-2));
            }        

        } else {
            buf[headerOffset+0] = contentType;
            buf[headerOffset+1] = protocolVersion.major;
            buf[headerOffset+2] = protocolVersion.minor;
            buf[headerOffset+3] = (byte)(recLen >> 8);
            buf[headerOffset+4] = (byte)recLen;
        }
        
        // Reset splitFragment flag.
        splitFragmentEnabled = false;
        
        int pendingAdded = 0;

        if (isCiphertext) {
            // hold the record in the pending stream instead of sending it
            writeRecord(pending, buf, headerOffset, count - headerOffset,
                        pendingAdded);
        } else {
            // send held records together with this one
            if (pending != null && pending.size() > 0) {
                int oldSize = pending.size();
                //we need to reserve the room and let's define a new buffer size
                int newSize = count + oldSize - headerOffset;
                ensureCapacity(newSize);

                //move into position
                System.arraycopy(buf, headerOffset, buf, oldSize, count
                        - headerOffset);
                System.arraycopy(pending.toByteArray(), 0, buf, 0, oldSize);
                //adjust count and reset headerOffset
                count = newSize;
                headerOffset = 0;

                pending.reset();

                pendingAdded = oldSize;
            }
            
            writeRecord(o, buf, headerOffset, count - headerOffset,
                        pendingAdded);
        }

        reset();
    }

    void writeRecord(OutputStream o, byte[] buffer, int offset, int length,
            int pendingLength) throws IOException {
        o.write(buffer, offset, length);
        o.flush();
  
        if (debug != null && Debug.isOn(STRINGS[8])) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(STRINGS[9] + (length - pendingLength));
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                encoder.encodeBuffer(new ByteArrayInputStream(buffer, 
                                                              offset + pendingLength, 
                                                              length - pendingLength), 
                                     bOut);
                System.out.println(bOut.toString(STRINGS[10]));
            } catch (IOException ioe) {
                //  Ignore in this case.
            }
        }
    }

    /**
     * Check whether this record is the first client hello, to be sent in the
     * pre-2.1 SSL form
     */
    private boolean isFirstClientHello() {
        return (   splitFragmentEnabled 
                && helloVersion == ProtocolVersion.SSL20_HELLO
                && contentType == 22 
                && buf[261] == 1                // client hello
                && buf[299] == 0x00);           // session ID length
    }    

    /**
     * Take the extracted handshake bytes and build out a pre-2.1 handshake.
     *
     * @param helloBody The handshake bytes.
     */
    private void buildClientHello(byte[] helloBody)
        throws SSLException
    {
        // Determine size of ciphers.
        int offset = 2 + 32 + 1 + helloBody[2+32];
        int cipherBytes = ((helloBody[offset] & 0x000000ff) << 8) +
                          ((helloBody[offset+1] & 0x000000ff));
        int cipherNumber = cipherBytes / 2; // Number of ciphers.
        offset++;
  
        // Convert each cipher suite to the pre-2.1 form.
        int len = 0;
        count = 11; 
        for (int i = 0; i<cipherNumber; i++) {
            len += writeCipherSuite(helloBody[++offset],helloBody[++offset]);
        }
    
        // Now fill in the header.
        buf[2]  = 0x01; // Client Hello.
        buf[3]  = helloBody[0];  // Major version.
        buf[4]  = helloBody[1];  // Minor version.
        buf[5]  = (byte)(len >>> 8);     // Cipher spec length.
        buf[6]  = (byte)(len);
        buf[7]  = 0x00; // Zero session ID length.
        buf[8]  = 0x00;
        buf[9]  = 0x00; // Random data length. (32)
        buf[10] = 0x20;
    
        // Copy the random data.
        System.arraycopy(helloBody, 2, buf, count, 32);
        count += 32;
        count -= 2; 
        buf[0] = (byte)(count >>> 8);
        buf[0] |= 0x80;
        buf[1] = (byte)(count);
        count += 2;    
    }

    // SSLv2 cipher kinds of the suites 0x0000 to 0x000A: first and last byte, -1 where there is none
    private static int[] suiteHighBytes = {-1, -1, -1, 2, 1, -1, 4, 5, -1, 6, 7};

    private static int[] suiteLowBytes = {-1, -1, -1, 128, 128, -1, 128, 128, -1, 64, 192};

    private int writeCipherSuite(byte b1, byte b2) {
        int len = 0;

        buf[count++] = 0;

        buf[count++] = b1;
        buf[count++] = b2;

        //See if this is one of the cipher suites we know about.
        if ((b2 & 0xFF) <= 10 &&
                suiteHighBytes[b2] != -1) {
            buf[count++] = (byte) suiteHighBytes[b2];

            buf[count++] = 0;

            buf[count++] = (byte) suiteLowBytes[b2];
            len += 6;
        } else {
            len += 3;
        }

        return len;
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
