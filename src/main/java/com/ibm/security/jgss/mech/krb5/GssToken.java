package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

import sun.security.krb5.internal.crypto.EType;

/**
 * Base of the RFC 4121 MIC tokens: TOK_ID 04 04, flags, five FF fillers,
 * 8-byte SND_SEQ, then the checksum of the key's encryption type.
 */
abstract class GssToken extends Krb5TokenBase {

    static final byte[] MIC_ID = {4, 4};

    static final int SENT_BY_ACCEPTOR = 1;

    static final int ACCEPTOR_SUBKEY = 4;

    protected int wrapMode;

    protected int tokenAlgorithm;

    /**
     * Whether the sender is the initiator.
     */
    protected boolean confidential;

    protected EncryptionKey key;

    /**
     * The 16 header bytes of a received token.
     */
    protected byte[] signature;

    /**
     * The checksum of a received token.
     */
    protected byte[] sealedData;

    /**
     * The acceptor's subkey, when the token is protected with it.
     */
    protected byte[] peerKey;

    protected GssToken(int wrapMode, MessageProp prop, int tokenAlgorithm, boolean confidential, EncryptionKey key,
            byte[] peerKey) throws GSSException {
        this.wrapMode = wrapMode;
        this.tokenAlgorithm = tokenAlgorithm;
        this.confidential = confidential;
        this.key = key;
        this.peerKey = peerKey;
    }

    protected GssToken(int wrapMode, MessageProp prop, int tokenAlgorithm, boolean confidential, EncryptionKey key,
            byte[] signature, byte[] sealedData, byte[] peerKey) throws GSSException {
        this(wrapMode, prop, tokenAlgorithm, confidential, key, peerKey);
        this.signature = signature;
        this.sealedData = sealedData;
    }

    abstract byte[] wrap() throws GSSException;

    abstract Krb5TokenBase unwrap() throws GSSException;

    abstract void verify(byte[] data, int offset, int len) throws GSSException;

    abstract byte[] getPayload() throws GSSException;

    @Override
    byte[] getToken() throws GSSException {
        return wrap();
    }

    @Override
    Krb5TokenBase copy() throws GSSException {
        return unwrap();
    }

    /**
     * The first 8 header bytes: TOK_ID, flags, fillers.
     */
    protected byte[] buildToken() {
        byte[] header = {MIC_ID[0], MIC_ID[1], 0, -1, -1, -1, -1, -1};
        header[2] = (byte) ((confidential ? 0 : SENT_BY_ACCEPTOR) | (peerKey != null ? ACCEPTOR_SUBKEY : 0));
        return header;
    }

    /**
     * The checksum of the key's encryption type, with the given key usage,
     * over data then header (headerLast) or header then data.
     */
    static byte[] computeChecksum(byte[] header, byte[] data, EncryptionKey key, int usage, boolean headerLast)
            throws GSSException {
        byte[] input = new byte[header.length + data.length];
        System.arraycopy(headerLast ? data : header, 0, input, 0, headerLast ? data.length : header.length);
        System.arraycopy(headerLast ? header : data, 0, input, headerLast ? data.length : header.length,
                headerLast ? header.length : data.length);
        try {
            return new Checksum(EType.getInstance(key.getEType()).checksumType(), input, key, usage).getBytes();
        } catch (sun.security.krb5.KrbException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    protected TokenParts2 parseToken(byte[] token) throws GSSException {
        if (token.length < 16 || token[0] != MIC_ID[0] || token[1] != MIC_ID[1]) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        byte[] seq = new byte[8];
        System.arraycopy(token, 8, seq, 0, 8);
        byte[] header = new byte[16];
        System.arraycopy(token, 0, header, 0, 16);
        byte[] checksum = new byte[token.length - 16];
        System.arraycopy(token, 16, checksum, 0, checksum.length);
        return new TokenParts2(seq, header, checksum, peerKey);
    }
}
