/*
 * Drives OutputRecord and InputRecord through in-memory streams. Records written with a null
 * cipher and an empty MAC are read back, the SSLv2 hello form is converted in both directions, and
 * SequenceNumber's MAC header layout is checked byte by byte. Sink collects what each record feeds
 * to the handshake hash, so tests can compare it with the bytes sent. send and receive wrap the
 * write-then-send and the read steps. Cipher and MAC set-up with real algorithms is checked only
 * as far as the exceptions it raises.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.ibm.HiddenNameStop;

class RecordLayerTest {

    /**
     * The sizes matter here: 16 bytes fits an AES-128 key and a CBC IV.
     */
    private static final SecretKey KEY = new SecretKeySpec(new byte[16], "AES");
    private static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);

    // the handshake hash as the records see it
    static class Sink extends ByteArrayOutputStream implements RecordSink {
    }

    /**
     * The body is buffered first, writeMessage then applies the MAC and the cipher, and only
     * sendRecord puts bytes on the wire stream. The method returns exactly those bytes.
     */
    private static byte[] send(OutputRecord out, byte[] body, MacCalculator mac, BulkCipher cipher) throws IOException {
        out.write(body);
        out.writeMessage(mac, cipher);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.sendRecord(wire, false, null);
        return wire.toByteArray();
    }

    /**
     * Each call reads one record from the given bytes into a fresh InputRecord.
     */
    private static InputRecord receive(byte[] wire) throws IOException {
        InputRecord in = new InputRecord();
        in.readRecord(new ByteArrayInputStream(wire), null);
        return in;
    }

    @Test
    void plainHandshakeRecordIsReadBackAndFeedsBothHashes() throws Exception {
        byte[] body = "client hello body".getBytes();
        OutputRecord out = new OutputRecord((byte) 22);
        out.setProtocolVersion(ProtocolVersion.TLS12);
        Sink written = new Sink();
        out.setTransport(written);
        byte[] wire = send(out, body, MacCalculator.EMPTY, BulkCipher.nullCipher);
        // The header is type 22 (handshake), version 3,3 (TLS 1.2), then a two-byte length: 0 and
        // 17 for the 17-byte body.
        assertArrayEquals(new byte[] {22, 3, 3, 0, (byte) body.length}, Arrays.copyOf(wire, 5));
        // The transport sink receives the body without the record header.
        assertArrayEquals(body, written.toByteArray());

        InputRecord in = receive(wire);
        Sink read = new Sink();
        in.setOutput(read);
        // peekType reports the record type from the header.
        assertEquals(22, in.peekType());
        in.decryptAndVerify(MacCalculator.EMPTY, BulkCipher.nullCipher);
        assertArrayEquals(body, in.readAllBytes());
        // flushBuffered passes the consumed body to the output sink, so the read side hashes the
        // same 17 bytes as the write side.
        in.flushBuffered();
        assertArrayEquals(body, read.toByteArray());

        // A major version of 4 is not accepted, so reading the record throws SSLException.
        wire[1] = 4;
        assertThrows(SSLException.class, () -> receive(wire));
    }

    // CryptoUtil.getCipher reaches SSLLogger, whose class init reads System.getProperty(<hidden name>)
    private static void assertStopsInSslLogger(Executable lookup) {
        HiddenNameStop.assertStopsInStaticInit("SSLLogger", "key can't be empty", lookup);
    }

    @Test
    void cipherAndMacSetUpStopAtHiddenNames() throws Exception {
        SecureRandom random = new SecureRandom();
        // For the NULL spec, the shared nullCipher instance is returned without any key or IV.
        assertSame(BulkCipher.nullCipher,
                BulkCipher.getInstance(ProtocolVersion.TLS12, CipherSuite.NULL, null, null, random, true));
        assertStopsInSslLogger(() -> BulkCipher.getInstance(ProtocolVersion.TLS11,
                CipherSuite.CipherSpec.B_AES_128, KEY, IV, random, true));
        // For GCM, only a 4-byte IV is passed, not 16 bytes.
        assertStopsInSslLogger(() -> BulkCipher.getInstance(ProtocolVersion.TLS12,
                CipherSuite.CipherSpec.B_AES_128_GCM, KEY, new IvParameterSpec(new byte[4]), random, true));
        // the MAC algorithm names sit in MacCalculator's empty string table
        SecretKey macKey = new SecretKeySpec(new byte[20], "HmacSHA1");
        // 20 bytes is the HMAC-SHA1 key length.
        assertThrows(NoSuchAlgorithmException.class,
                () -> new MacCalculator(CipherSuite.MacAlg.M_SHA, ProtocolVersion.TLS12, macKey));
    }

    @Test
    void macHeaderCarriesTheCounterTypeVersionAndLength() {
        SequenceNumber tls = new SequenceNumber(ProtocolVersion.TLS12);
        // After 256 headers the counter stands at 256.
        for (int i = 0; i < 256; i++)
            tls.nextRecordHeader((byte) 23, 0);
        // The header is 13 bytes: the 8-byte sequence number 256 (…,1,0), type 23, version 3,3,
        // and length 258 written as 1,2 (1×256+2).
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 0, 23, 3, 3, 1, 2}, tls.nextRecordHeader((byte) 23, 258));
        // getSequence gives the next number, 257, written as …,1,1.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 1}, tls.getSequence());
        assertFalse(tls.isPartlyExhausted());
        assertFalse(tls.isExhausted());
        // SSLv3 has no version in its MAC header
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 5},
                new SequenceNumber(ProtocolVersion.SSL3).nextRecordHeader((byte) 22, 5));
    }

    @Test
    void sslv2ClientHelloBecomesATlsHandshakeRecord() throws Exception {
        byte[] challenge = new byte[16];
        Arrays.fill(challenge, (byte) 7);
        ByteArrayOutputStream v2 = new ByteArrayOutputStream();
        // SSLv2 header 0x80 and a length byte that is filled in later, then type 1, version 3,1,
        // spec length 6, session id length 0 and challenge length 16, each two bytes.
        v2.write(new byte[] {(byte) 0x80, 0, 1, 3, 1, 0, 6, 0, 0, 0, 16});
        // Each cipher spec is three bytes. 00 00 2f has a zero first byte and carries a TLS suite;
        // 01 00 80 does not.
        v2.write(new byte[] {0, 0, 0x2f, 1, 0, (byte) 0x80}); // one TLS suite, one SSLv2-only suite
        v2.write(challenge);
        byte[] wire = v2.toByteArray();
        // The length counts everything after the two header bytes: 11+6+16−2 = 31.
        wire[1] = (byte) (wire.length - 2);

        InputRecord in = new InputRecord();
        Sink hash = new Sink();
        in.setOutput(hash);
        in.readRecord(new ByteArrayInputStream(wire), null);
        assertEquals(22, in.peekType());
        byte[] hello = in.readAllBytes();
        // A TLS handshake header follows: type 1, a three-byte length, then version 3,1.
        assertArrayEquals(new byte[] {1, 0, 0, (byte) (hello.length - 4), 3, 1}, Arrays.copyOf(hello, 6));
        // The 16-byte challenge fills the last 16 bytes of the 32-byte random, which starts at
        // offset 6: 6+32−16 = 22.
        assertArrayEquals(challenge, Arrays.copyOfRange(hello, 22, 38));
        // Session id length 0, suite list length 2 with only 0x002f, then one compression method,
        // null. The SSLv2-only spec is dropped.
        assertArrayEquals(new byte[] {0, 0, 2, 0, 0x2f, 1, 0}, Arrays.copyOfRange(hello, 38, 45));
        // The hash receives the original v2 message after its two header bytes, not the converted
        // hello.
        assertArrayEquals(Arrays.copyOfRange(wire, 2, wire.length), hash.toByteArray());
    }

    @Test
    void firstClientHelloGoesOutInSslv2Form() throws Exception {
        ByteArrayOutputStream v3 = new ByteArrayOutputStream();
        // Type 1 and body length 43 = 2 version + 32 random + 1 session id length + 2 suite length
        // + 4 suites + 2 compression bytes.
        v3.write(new byte[] {1, 0, 0, 43, 3, 1});
        v3.write(new byte[32]);
        v3.write(new byte[] {0, 0, 4, 0, 4, 0, (byte) 0xff, 1, 0}); // no session id, two suites, no compression
        byte[] hello = v3.toByteArray();

        OutputRecord out = new OutputRecord((byte) 22);
        out.setProtocolVersion(ProtocolVersion.TLS10);
        // Setting the hello version to SSL20_HELLO makes the first hello go out in SSLv2 form.
        out.setHelloVersion(ProtocolVersion.SSL20_HELLO);
        Sink written = new Sink();
        out.setTransport(written);
        byte[] wire = send(out, hello, MacCalculator.EMPTY, BulkCipher.nullCipher);
        // the first suite is also offered as its SSLv2 cipher kind
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) (wire.length - 2), 1, 3, 1, 0, 9, 0, 0, 0, 32,
                0, 0, 4, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff}, Arrays.copyOf(wire, 20));
        // The hash receives the v2 message after its two header bytes.
        assertArrayEquals(Arrays.copyOfRange(wire, 2, wire.length), written.toByteArray());
        // Reads the length field at bytes 3 and 4 of the protected record buffer, which holds the
        // header the converted record is given.
        class ConvertedRecord extends InputRecord {
            int headerLength() {
                return ((buf[3] & 255) << 8) + (buf[4] & 255);
            }
        }
        ConvertedRecord in = new ConvertedRecord();
        in.setOutput(new Sink());
        in.readRecord(new ByteArrayInputStream(wire), null);
        // Reading the v2 record back produces a TLS record whose header length equals the original
        // 47-byte hello.
        assertEquals(hello.length, in.headerLength());
        assertArrayEquals(hello, in.readAllBytes());
    }
}
