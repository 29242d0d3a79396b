package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the RFC 4121 Wrap tokens: TOK_ID 05 04, flags, FF filler, EC,
 * RRC, 8-byte SND_SEQ, then the data with its checksum, or all of it
 * encrypted.
 */
abstract class Krb5Token4 extends Krb5TokenBase {

    static final byte[] WRAP_ID = {5, 4};

    static final int SENT_BY_ACCEPTOR = 1;

    static final int SEALED = 2;

    protected int tokenType;

    protected byte[] rawToken;

    protected MessageProp prop;

    protected int seqBytes;

    /**
     * Whether the sender is the initiator.
     */
    protected boolean longHeader;

    protected Krb5Token4(int tokenType, byte[] rawToken, MessageProp prop, int seqBytes, boolean longHeader,
            EncryptionKey key) throws GSSException {
        this.tokenType = tokenType;
        this.rawToken = rawToken;
        this.prop = prop;
        this.seqBytes = seqBytes;
        this.longHeader = longHeader;
        this.encryptionKey = key;
    }

    abstract byte[] wrap() throws GSSException;

    abstract Krb5TokenBase unwrap() throws GSSException;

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
     * The first 8 header bytes, EC and RRC zero.
     */
    protected byte[] buildHeader() {
        byte[] header = {WRAP_ID[0], WRAP_ID[1], 0, -1, 0, 0, 0, 0};
        header[2] = (byte) ((longHeader ? 0 : SENT_BY_ACCEPTOR) | (prop.getPrivacy() ? SEALED : 0));
        return header;
    }

    /**
     * The checksum over data then header. The data is the caller's own copy
     * of the message; offset and length are those of the token's message.
     */
    protected byte[] computeChecksum(byte[] header, byte[] data, int offset, int length, int usage,
            EncryptionKey key) throws GSSException {
        return GssToken.computeChecksum(header, data, key, usage, true);
    }

    /**
     * Splits a received token into its header and the rest, undoing the
     * right rotation by RRC bytes.
     */
    protected TokenHeader2 parseToken(byte[] token) throws GSSException {
        if (token.length < 16 || token[0] != WRAP_ID[0] || token[1] != WRAP_ID[1]) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        byte[] header = new byte[16];
        System.arraycopy(token, 0, header, 0, 16);
        int size = token.length - 16;
        int rrc = size == 0 ? 0 : (((token[6] & 0xff) << 8) | (token[7] & 0xff)) % size;
        byte[] rest = new byte[size];
        System.arraycopy(token, 16 + rrc, rest, 0, size - rrc);
        System.arraycopy(token, 16, rest, size - rrc, rrc);
        return new TokenHeader2(header, rest);
    }
}
