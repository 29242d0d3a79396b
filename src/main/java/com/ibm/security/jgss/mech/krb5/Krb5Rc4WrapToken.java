/*
 * Builds and decodes RC4-HMAC tokens. getToken checksums a copy of the message, then frames the
 * header, the encrypted sequence number and the checksum. unwrapToken splits a received token,
 * checks its algorithm and recovers the sequence number. The checksum must be computed first
 * because Checksummer uses it to key the sequence encryption.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * RFC 4757 MIC token for RC4-HMAC keys: header, SND_SEQ encrypted under a
 * key derived from the checksum, 8-byte HMAC-MD5 checksum.
 */
class Krb5Rc4WrapToken extends Krb5WrapToken {

    private byte[] message;

    Krb5Rc4WrapToken(int wrapMode, byte[] data, int offset, int len, MessageProp prop, int seq, boolean initiator,
            EncryptionKey key, Krb5Context context) throws GSSException {
        super(wrapMode, data, offset, len, prop, seq, initiator, key, context);
        // Copied so that later changes to the caller's array don't alter the token.
        message = new byte[len];
        System.arraycopy(data, offset, message, 0, len);
    }

    protected Krb5Rc4WrapToken(int wrapMode, MessageProp prop, int seq, boolean initiator, EncryptionKey key,
            Krb5Context context) throws GSSException {
        super(wrapMode, prop, seq, initiator, key, context);
    }

    @Override
    byte[] getToken() throws GSSException {
        if (wrapMode != 1) {
            throw new GSSException(GSSException.UNAVAILABLE, 0, "token mode " + wrapMode);
        }
        byte[] header = buildToken();
        byte[] checksum = new Krb5Checksum(header, message, key, tokenAlgorithm, true).encode();
        byte[] seq = new Checksummer(confidential, checksum, key).encryptSequenceNumber(sequenceNumber);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        out.write(seq, 0, seq.length);
        out.write(checksum, 0, checksum.length);
        return encodeHeader(out.toByteArray());
    }

    @Override
    protected Krb5TokenBase unwrapToken(byte[] token) throws GSSException {
        TokenParts parts;
        try {
            parts = parseToken(token);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
        if (parts.getAlgorithm() != 4) {
            throw new GSSException(GSSException.BAD_QOP, 0, "algorithm " + parts.getAlgorithm());
        }
        // The parts' payload is the checksum that keys the RC4 decryption of the sequence field.
        // Checksummer also rejects a direction fill that doesn't match this side's role.
        int seq = new Checksummer(confidential, parts.getPayload(), key).decryptSequenceNumber(parts.getChecksum());
        // The returned token is in mode 3 and holds the whole received token as its message, with
        // the payload and header stored in it.
        Krb5Rc4WrapToken received = new Krb5Rc4WrapToken(3, token, 0, token.length, new MessageProp(false), seq,
                confidential, key, tokenAlgorithm);
        received.sealedData = parts.getPayload();
        received.signature = parts.getSignature();
        return received;
    }
}
