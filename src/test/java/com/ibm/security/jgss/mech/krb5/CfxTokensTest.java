/*
 * Round-trips RFC 4121 tokens: a sender built with 1 and the message makes the bytes, and a
 * receiver built with 2 and those bytes unwraps them. The receiver then checks the message or
 * gives back the payload. MIC tokens go through KerberosWrapToken and wrap tokens through
 * WrapToken3, and a single flipped bit must be caught in each.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

/** RFC 4121 MIC and Wrap tokens. */
class CfxTokensTest {

    private static final byte[] MSG = "hello rfc 4121".getBytes();

    /**
     * A 32-byte key with Kerberos encryption type 18, aes256-cts-hmac-sha1-96.
     */
    private static final EncryptionKey AES = new EncryptionKey(new byte[32], 18, null);

    @Test
    void micTokenIsVerifiedByTheAcceptor() throws Exception {
        // The 9 given by the sender is read back by the receiver as tokenAlgorithm.
        byte[] token = new KerberosWrapToken(1, MSG, 0, MSG.length, new MessageProp(false), 9, true, AES, null).wrap();
        KerberosWrapToken received = (KerberosWrapToken) new KerberosWrapToken(2, token, 0, token.length,
                new MessageProp(false), 0, false, AES, null).unwrap();
        assertEquals(9, received.tokenAlgorithm);
        received.verify(MSG, 0, MSG.length);

        byte[] flipped = MSG.clone();
        flipped[3] ^= 1;
        assertEquals(GSSException.BAD_MIC,
                assertThrows(GSSException.class, () -> received.verify(flipped, 0, flipped.length)).getMajor());
    }

    @Test
    void micDebugOutputLeavesOutTheSessionKey() throws Exception {
        byte[] keyBytes = new byte[32];
        Arrays.fill(keyBytes, (byte) 0x7c);
        EncryptionKey key = new EncryptionKey(keyBytes, 18, null);
        byte[] token = new KerberosWrapToken(1, MSG, 0, MSG.length, new MessageProp(false), 9, true, key, null).wrap();
        KerberosWrapToken received = (KerberosWrapToken) new KerberosWrapToken(2, token, 0, token.length,
                new MessageProp(false), 0, false, key, null).unwrap();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The debug level is shared static state, so it is unset and System.out restored in
        // finally.
        Krb5TokenBase.debug.set(10);
        System.setOut(new PrintStream(captured, true));
        try {
            received.verify(MSG, 0, MSG.length);
        } finally {
            System.setOut(out);
            Krb5TokenBase.debug.unset(10);
        }
        // "68 65 6C 6C 6F" is "hello" in hex, the start of MSG, while a run of "7C" would be the
        // key filled above.
        assertTrue(captured.toString().contains("68 65 6C 6C 6F"), "the message is dumped");
        assertFalse(captured.toString().contains("7C 7C 7C 7C 7C 7C 7C 7C"), "the key is not dumped");
    }

    @Test
    void wrapTokenGivesBackTheData() throws Exception {
        for (boolean privacy : new boolean[] {true, false}) {
            byte[] token = new WrapToken3(1, MSG, 0, MSG.length, new MessageProp(0, privacy), 3, true, AES, null)
                    .wrap();
            WrapToken3 received = (WrapToken3) new WrapToken3(2, token, 0, token.length, new MessageProp(0, false), 0,
                    false, AES, null).unwrap();
            assertArrayEquals(MSG, received.getPayload());
            assertEquals(3, received.seqBytes);

            // Flipping the token's last byte must make the next unwrap fail, both with and without
            // privacy.
            token[token.length - 1] ^= 1;
            assertThrows(GSSException.class, () -> new WrapToken3(2, token, 0, token.length,
                    new MessageProp(0, false), 0, false, AES, null).unwrap());
        }
    }
}
