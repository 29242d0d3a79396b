/*
 * Builds a Kerberos AP-REQ context token from credentials around a ticket encoded with the JDK's
 * classes, parses it back, and decrypts its authenticator with the JDK's classes to read what was
 * sent. Malformed ids and checksum lengths must give DEFECTIVE_TOKEN. ChannelBindingHash is
 * checked for its byte encoding, its equality and its digest step.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.Ticket;

import java.net.InetAddress;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

/** Context token and channel bindings. */
class Krb5ContextTokenTest {

    private static final EncryptionKey AES = new EncryptionKey(new byte[16], 17, null);

    /**
     * The ticket is for host/srv, with its encrypted part of type 17, key version 1, over 40
     * bytes; it is encoded by the JDK classes and reread by this package's Ticket, with the AES
     * session key and all other fields null.
     */
    private static Credentials credentials() throws Exception {
        sun.security.krb5.PrincipalName service = new sun.security.krb5.PrincipalName("host/srv@EXAMPLE.COM");
        byte[] ticket = new sun.security.krb5.internal.Ticket(service,
                new sun.security.krb5.EncryptedData(17, 1, new byte[40])).asn1Encode();
        return new Credentials(new Ticket(ticket), new PrincipalName("alice@EXAMPLE.COM"),
                new PrincipalName("host/srv@EXAMPLE.COM"), AES, null, null, null, null, null, null);
    }

    @Test
    void apReqTokenIsParsedBack() throws Exception {
        // 0x3e is sent as the context flags and 7 as the sequence number; the token begins with
        // the two-byte AP_REQ_ID.
        byte[] token = new Krb5Token(1, new APOptions(), credentials(), 0x3e, null, 7, null, null).getToken();
        assertArrayEquals(Krb5Token.AP_REQ_ID, Arrays.copyOf(token, 2));

        Krb5Token parsed = (Krb5Token) new Krb5Token(2, token, 0, token.length).copy();
        assertEquals(Krb5Token.STATE_REQ, parsed.getState());
        // Behind the two-byte id the rest of the token is the AP-REQ itself, and it re-encodes to
        // the same bytes.
        assertArrayEquals(Arrays.copyOfRange(token, 2, token.length), parsed.getApReq().asn1Encode());
        assertThrows(GSSException.class, parsed::getApRep);

        // the authenticator carries the sequence number, its checksum the context flags (after length and bindings)
        sun.security.krb5.internal.Authenticator sent = new sun.security.krb5.internal.Authenticator(
                new sun.security.krb5.internal.APReq(parsed.getApReq().asn1Encode()).authenticator
                        .decrypt(new sun.security.krb5.EncryptionKey(new byte[16], 17, null), 11));
        assertEquals(7, sent.getSeqNumber());
        // The 4-byte length and the 16-byte bindings hash put the flags at offset 20.
        assertEquals(0x3e, sent.getChecksum().getBytes()[20]);
    }

    @Test
    void unknownTokenIdAndShortChecksumAreDefective() throws Exception {
        // The leading bytes 9, 0 match no known token id.
        byte[] token = {9, 0, 1, 2};
        GSSException e = assertThrows(GSSException.class, () -> new Krb5Token(2, token, 0, 4).copy());
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());

        byte[] token2 = new Krb5Token(1, new APOptions(), credentials(), 0, null, 0, null, null).getToken();
        Krb5Token parsed = (Krb5Token) new Krb5Token(2, token2, 0, token2.length).copy();
        // A checksum whose little-endian length field says 16 is accepted, and getSequenceNumber
        // then reports 5, the value put at byte 20; a length of 15 is defective.
        byte[] checksum = new byte[24];
        checksum[0] = 16;
        checksum[20] = 5;
        parsed.parseToken(checksum);
        assertEquals(5, parsed.getSequenceNumber());
        checksum[0] = 15;
        assertEquals(GSSException.DEFECTIVE_TOKEN,
                assertThrows(GSSException.class, () -> parsed.parseToken(checksum)).getMajor());
    }

    @Test
    void channelBindingsEncodeCompareAndStopAtTheHiddenDigestName() throws Exception {
        InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        ChannelBindingHash cb = new ChannelBindingHash(new ChannelBinding(local, local, new byte[] {1, 2}));
        byte[] encoded = cb.encode();
        // 30 bytes: each endpoint takes 12, as a little-endian 4-byte address type and 4-byte
        // length plus the 4 address bytes, 24 for both, then a 4-byte length and the 2 application
        // bytes.
        assertEquals(30, encoded.length);
        assertArrayEquals(new byte[] {2, 0, 0, 0, 4, 0, 0, 0, 127, 0, 0, 1}, Arrays.copyOf(encoded, 12));

        assertEquals(cb, new ChannelBindingHash(new ChannelBinding(local, local, new byte[] {1, 2})));
        // Equality follows content: dropping the acceptor address makes the bindings differ.
        assertNotEquals(cb, new ChannelBindingHash(new ChannelBinding(local, null, new byte[] {1, 2})));
        // With no bindings, a 16-byte zero field matches, and zeroDigest returns exactly that
        // field.
        assertTrue(ChannelBindingHash.matchesBinding(null, new byte[16]));
        assertArrayEquals(new byte[16], ChannelBindingHash.zeroDigest());

        // the digest algorithm's name is in the hidden table: the digest and every path through it fail there
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, cb::computeDigest).getMajor());
        assertThrows(GSSException.class, () -> ChannelBindingHash.matchesBinding(cb, new byte[16]));
        assertThrows(GSSException.class,
                () -> new Krb5Token(1, new APOptions(), credentials(), 0, cb, 0, null, null).getToken());
    }
}
