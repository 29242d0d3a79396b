/*
 * Covers RFC 1964 style per-message tokens from the Krb5Token2 and Krb5Token3 factories. It checks
 * an RC4-HMAC MIC round trip between initiator and acceptor, the algorithm chosen for each QOP and
 * key type, and DES and DES3 paths that fail. It also parses a hand-built DES3 wrap token and
 * checks the sequence number's direction bytes and GssChecksum.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

/** RFC 1964 MIC and Wrap tokens and their sequence numbers. */
class Krb5MessageTokensTest {

    private static final byte[] MSG = "hello kerberos".getBytes();

    /**
     * Key bytes follow i * 7 + 1 (1, 8, 15, ...), so keys of one size are equal across calls;
     * eType uses Kerberos numbers: 3 DES, 16 DES3, 17 AES-128, 23 RC4-HMAC.
     */
    private static EncryptionKey key(int eType, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7 + 1);
        }
        return new EncryptionKey(bytes, eType, null);
    }

    /**
     * Returns the GSS major code of the GSSException that the step must throw.
     */
    private static int major(org.junit.jupiter.api.function.Executable step) {
        return assertThrows(GSSException.class, step).getMajor();
    }

    @Test
    void rc4MicTokenIsVerifiedByTheAcceptor() throws Exception {
        EncryptionKey rc4 = key(23, 16);
        // The initiator (true) sends sequence number 5, which the receiver reads back.
        byte[] token = Krb5Token2.createBufferToken(1, MSG, 0, MSG.length, new MessageProp(0, false), 5, true, rc4)
                .getToken();

        Krb5Token2 received = (Krb5Token2) Krb5Token2
                .createBufferToken(2, token, 0, token.length, new MessageProp(0, false), 0, false, rc4).copy();
        assertEquals(5, received.getSequenceNumber());
        assertEquals(4, received.getAlgorithmId());
        received.update(MSG, 0, MSG.length);

        byte[] flipped = MSG.clone();
        flipped[0] ^= 1;
        assertEquals(GSSException.BAD_MIC, major(() -> received.update(flipped, 0, flipped.length)));
        // the initiator's own direction is refused
        assertEquals(GSSException.BAD_MIC, major(() -> Krb5Token2
                .createBufferToken(2, token, 0, token.length, new MessageProp(0, false), 0, true, rc4).copy()));
    }

    @Test
    void qopChoosesTheAlgorithm() throws Exception {
        // QOP 0 gives each key its default: algorithm 5 for a DES3 key, 2 for AES-128, and QOP 7
        // for RC4. For DES3, QOP 9 gives the same algorithm as 0, while QOP 3 and 1 are refused
        // with BAD_QOP.
        assertEquals(5, Krb5Token2.selectAlgorithm(0, key(16, 24)).getAlgorithm());
        assertEquals(2, Krb5Token2.selectAlgorithm(0, key(17, 16)).getAlgorithm());
        assertEquals(7, Krb5Token3.paramsFor(0, key(23, 16)).getQop());
        assertEquals(5, Krb5Token3.paramsFor(9, key(16, 24)).getAlgorithm());
        assertEquals(GSSException.BAD_QOP, major(() -> Krb5Token2.selectAlgorithm(3, key(16, 24))));
        assertEquals(GSSException.BAD_QOP, major(() -> Krb5Token3.paramsFor(1, key(16, 24))));
    }

    @Test
    void desAndDes3TokensStopAtHiddenAlgorithmNames() {
        MessageProp prop = new MessageProp(0, true);
        // DES: the DES key factory name (Krb5TokenBase.desKey); DES3: the cipher name of Des3EType.des3encrypt
        assertEquals(GSSException.FAILURE, major(() -> Krb5Token2
                .createBufferToken(1, MSG, 0, MSG.length, prop, 1, true, key(3, 8)).getToken()));
        assertEquals(GSSException.FAILURE, major(() -> Krb5Token2
                .createBufferToken(1, MSG, 0, MSG.length, prop, 1, true, key(16, 24)).getToken()));
        assertEquals(GSSException.FAILURE, major(() -> Krb5Token3
                .wrapToken(1, MSG, 0, MSG.length, prop, 1, true, key(16, 24)).getToken()));
        // RC4-HMAC Wrap: the digest name of Krb5WrapToken2.hmac
        assertEquals(GSSException.FAILURE, major(() -> Krb5Token3
                .wrapToken(1, MSG, 0, MSG.length, prop, 1, true, key(23, 16)).getToken()));
    }

    @Test
    void des3WrapTokenWithoutPrivacyCarriesTheLongChecksum() throws Exception {
        EncryptionKey des3 = key(16, 24);
        // The token is an 8-byte header, an 8-byte sequence number, a 20-byte checksum and 16 data
        // bytes, 52 in all. The header starts with the wrap token id 2, 1, and its seal algorithm
        // bytes ff ff mean no encryption, matching the privacy-off MessageProp.
        byte[] token = new byte[8 + 8 + 20 + 16];
        System.arraycopy(new byte[] {2, 1, 4, 0, -1, -1, -1, -1}, 0, token, 0, 8);
        // 52 - 16 = 36 is where the data starts.
        token[token.length - 16] = 42; // the first data byte
        ParsedToken parsed = new Krb5SealedToken(2, token, 0, token.length, new MessageProp(9, false), 0, false,
                des3, Krb5Token3.paramsFor(9, des3)).parseToken(token);
        assertEquals(20, parsed.getHmac().length);
        assertEquals(42, parsed.getData()[0]);
    }

    @Test
    void sequenceNumberCarriesTheSendersDirection() throws Exception {
        EncryptionKey aes = key(17, 16);
        byte[] iv = new byte[8];
        // The asserted bytes are 42 in little-endian followed by four zero direction bytes for an
        // initiator sender. Decoding needs the opposite flag: false gives 42, while true fails
        // with FAILURE.
        byte[] sent = new SeqNumberCodec().encryptSeqNum(42, true, iv, aes);
        assertArrayEquals(new byte[] {42, 0, 0, 0, 0, 0, 0, 0}, sent);
        assertEquals(42, new SeqNumberCodec().decryptSeqNum(sent, false, iv, aes));
        assertEquals(GSSException.FAILURE, major(() -> new SeqNumberCodec().decryptSeqNum(sent, true, iv, aes)));
    }

    @Test
    void gssChecksumIsAesOnly() throws Exception {
        // The AES checksum is 12 bytes, the HMAC-SHA1-96 length, and verify accepts one computed
        // afresh from the same inputs; an RC4 key is refused with BAD_QOP.
        GssChecksum checksum = new GssChecksum(new byte[8], new byte[16], key(17, 16), 11).withChecksum();
        assertEquals(12, checksum.getChecksum().length);
        assertTrue(checksum.verify(new GssChecksum(new byte[8], new byte[16], key(17, 16), 11).computeChecksum()));
        assertEquals(GSSException.BAD_QOP, major(() -> new GssChecksum(new byte[8], new byte[16], key(23, 16), 11)
                .withChecksum()));
    }
}
