/*
 * Builds and parses Kerberos GSS wrap tokens made of a 16-byte header, which holds token fields
 * and an encoded sequence number, followed by the protected payload. wrap works only on token type
 * 1 and emits header plus encrypted payload-and-header when privacy is on, or header plus
 * plaintext plus checksum when it is off. unwrap works only on type 2 and hands the bytes to
 * decryptToken. decryptToken parses the header, checks the 12-byte checksum trailer or decrypts
 * and strips the appended header, decodes the sequence number, and builds an object-class 3
 * WrapToken2 whose copied bytes getPayload returns. The messages table is decoded once at class
 * load and supplies every error and debug text.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken2 extends Krb5Token4 {
    private Debug debug = new Debug();

    /**
     * Source bytes; after the first constructor this is either the caller's array, when the slice
     * already covers all of it, or a private copy starting at index 0.
     */
    private byte[] token;

    private int tokenOffset;

    private int tokenLength;

    /**
     * Copy of the payload, filled only when the first constructor gets object class 3; getPayload
     * returns it.
     */
    private byte[] data;

    /**
     * Selects encryption (true) or checksum-only (false) in wrap; decryptToken resets it from the
     * parsed header.
     */
    private boolean confidential = false;

    private static final String[] messages;

    // Message table, XOR-decoded once at class load
    static {
        String objs[] = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Each character is XORed with one of five keys chosen by its position modulo 5, then
        // interned, before the array is published as messages.
        for (int index = 0; index < objs.length; index++) {
            char chars[] = objs[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int c = chars[pos];
                switch (pos % 5) {
                    case 0: chars[pos] = (char)(c ^ 92); break;
                    case 1: chars[pos] = (char)(c ^ 74); break;
                    case 2: chars[pos] = (char)(c ^ 105); break;
                    case 3: chars[pos] = (char)(c ^ 4); break;
                    default: chars[pos] = (char)(c ^ 99); break;
                }
            }
            objs[index] = new String(chars).intern();
        }
        messages = objs;
    }

    /**
     * The int parameter named confidential is the slice length, not a flag; privacy comes from mp
     * unless keyInfo overrides it.
     */
    WrapToken2(int objClass, byte[] token, int tokenOffset, int confidential, MessageProp mp, int tokenType, boolean id, EncryptionKey key,
        byte[] keyInfo) throws GSSException {
        super(objClass, keyInfo, mp, tokenType, id, key);
        if (token == null) {
            I18NException.throwGSSException(11, 0, messages[0x1]);
        }
        this.token = token;
        this.tokenOffset = tokenOffset;
        this.tokenLength = confidential;
        // Keep a private copy unless the slice already spans the whole array
        if (tokenOffset != 0 || token.length - tokenOffset != confidential) {
            // Example: a 10-byte array with offset 4 and length 8 leaves only 6 bytes, so this
            // throws; offset 2 and length 8 fit and are copied.
            if (token.length - tokenOffset < confidential) {
                I18NException
                    .throwGSSException(11, 0, messages[0],
                        new Integer[] { new Integer(token.length), new Integer(tokenOffset), new Integer(confidential) });
            }
            byte[] data = new byte[confidential];
            System.arraycopy(token, tokenOffset, data, 0, confidential);
            this.token = data;
            this.tokenOffset = 0;
        }
        // Object class 3 marks a token built from unwrapped plaintext, so its payload is kept
        // separately for getPayload.
        if (objClass == 3) {
            this.data = new byte[this.tokenLength];
            System.arraycopy(this.token, this.tokenOffset, this.data, 0, this.tokenLength);
        }
        // keyInfo becomes the raw token, and privacy is set only when every bit of TWO_BYTES[0] is
        // present in its first byte, replacing what mp held.
        if (keyInfo != null) {
            super.rawToken = keyInfo;
            mp.setPrivacy((keyInfo[0] & TWO_BYTES[0]) == TWO_BYTES[0]);
        }
        this.confidential = mp.getPrivacy();
    }

    /**
     * Takes no plaintext slice, so token, offsets and data stay unset; only the privacy flag is
     * read from the first byte of tokenBytes when given.
     */
    protected WrapToken2(int objClass, byte[] tokenBytes, MessageProp rawToken, int id, boolean useRc4, EncryptionKey key)
        throws GSSException {
        super(objClass, tokenBytes, rawToken, id, useRc4, key);
        if (tokenBytes != null) {
            super.rawToken = tokenBytes;
            rawToken.setPrivacy((tokenBytes[0] & TWO_BYTES[0]) == TWO_BYTES[0]);
        }
        this.confidential = rawToken.getPrivacy();
    }

    @Override
    byte[] getPayload() throws GSSException {
        // The null return below is reached only if the throw helper returns.
        if (super.tokenType == 3) {
            return this.data;
        }
        I18NException.throwGSSException(11, 0, messages[0x12], new Integer[] { new Integer(super.tokenType) });
        return null;
    }

    @Override
    byte[] wrap() throws GSSException {
        if (super.tokenType != 1) {
            I18NException.throwGSSException(11, 0, messages[0x6], new Integer[] { new Integer(super.tokenType) });
        }
        try {
            if (this.debug.on(6)) {
                this.debug.out(6, messages[0x10] + this.tokenLength + messages[0x4] + this.tokenOffset
                    + messages[0x9]);
                this.debug.out(6, this.token);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The header is built into a fixed 16-byte buffer; any bytes not covered by hdr and
            // seqNum stay zero.
            byte[] hdr = buildHeader();
            byte[] seqNum = new CryptoHelper().encodeSeqNumber(super.seqNumber);
            this.debug.out(10, messages[0xE]);
            this.debug.out(10, seqNum);
            // Token header followed by the encoded sequence number
            byte[] header = new byte[16];
            System.arraycopy(hdr, 0, header, 0, hdr.length);
            int off = hdr.length;
            System.arraycopy(seqNum, 0, header, off, seqNum.length);
            // rc4 picks algorithm 24, otherwise 22; the same value drives both encryption and
            // checksum.
            int signingAlgo = super.rc4 ? 24 : 22;
            byte[] encryptedData = null;
            byte[] checksum = null;
            if (this.confidential) {
                if (this.debug.on(6)) {
                    this.debug.out(6, messages[0xC]);
                }
                // Plaintext goes first and the header after it, so a 5-byte payload yields 21
                // bytes to encrypt; decryptToken later drops the trailing 16.
                byte[] dataToEncrypt = new byte[this.tokenLength + header.length];
                System.arraycopy(this.token, this.tokenOffset, dataToEncrypt, 0, this.tokenLength);
                System.arraycopy(header, 0, dataToEncrypt, this.tokenLength, header.length);
                EncryptedData codeInput = new EncryptedData(super.sessionKey, dataToEncrypt, null, signingAlgo);
                encryptedData = codeInput.getBytes();
            } else {
                if (this.debug.on(6)) {
                    this.debug.out(6, messages[0xB]);
                }
                checksum = computeChecksum(header, this.token, this.tokenOffset, this.tokenLength, signingAlgo, super.sessionKey);
                // Record the checksum length in the header
                header[4] = (byte)(checksum.length >>> 8);
                header[5] = (byte)checksum.length;
            }
            stream.write(header);
            // A null encryptedData marks the checksum path; writing the whole token array matches
            // the slice because the first constructor leaves tokenOffset 0 and the array sized to
            // tokenLength.
            if (encryptedData == null) {
                stream.write(this.token);
                stream.write(checksum);
            } else {
                stream.write(encryptedData);
            }
            if (this.debug.on(6)) {
                this.debug.out(6, messages[0xD]);
                this.debug.out(6, header);
                this.debug.out(6, messages[0xA]);
                this.debug.out(6, checksum);
                this.debug.out(6, messages[0x7]);
                this.debug.out(6, (encryptedData == null) ? this.token : encryptedData);
                this.debug.out(6, messages[0x11]);
                this.debug.out(6, messages[0x5] + signingAlgo);
            }
            return stream.toByteArray();
        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException ke) {
            I18NException.throwGSSException(11,
                ke
                    .returnCode(), messages[0xF],
                new String[] { ke
                    .toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(11, 0, messages[0x8], new String[] { e.toString() });
        }
        return null;
    }

    @Override
    Krb5TokenBase unwrap() throws GSSException {
        if (super.tokenType != 2) {
            try {
                I18NException.throwGSSException(11, 0, messages[0x3], new Integer[] { new Integer(super.tokenType) });
            } catch (GSSException gsse) {
                throw gsse;
            }
        }
        if (this.debug.on(10)) {
            this.debug.out(10, messages[0x2]);
            this.debug.out(10, this.token);
        }
        return decryptToken(this.token);
    }

    /**
     * Reverses wrap for the given bytes and returns a new token rather than changing this one,
     * apart from resetting confidential.
     */
    protected Krb5TokenBase decryptToken(byte[] tokenBytes) throws GSSException {
        WrapToken2 token2 = null;
        try {
            TokenHeader2 tokenHeader = parseTokenHeader(tokenBytes);
            if (this.debug.on(10))
                this.debug.out(10, messages[0x1A]);
            byte[] header = tokenHeader.getRawToken();
            byte[] data = tokenHeader.getData();
            // rc4 picks 22 here and 24 otherwise; this choice is used for both checksum
            // verification and decryption.
            int signingAlgo = super.rc4 ? 22 : 24;
            byte[] unencrypted;
            this.confidential = tokenHeader.isConfidential();
            decode: {
                if (!this.confidential) {
                    // not confidential
                    if (this.debug.on(10)) {
                        this.debug.out(10, messages[0x15]);
                    }
                    // Payload followed by a 12-byte checksum trailer
                    int len = data.length - 12;
                    unencrypted = new byte[len];
                    System.arraycopy(data, 0, unencrypted, 0, len);
                    byte[] trailer = new byte[12];
                    System.arraycopy(data, len, trailer, 0, 12);
                    byte[] header2 = tokenHeader.getChecksumHeader();
                    byte[] calculatedTrailer = computeChecksum(header2, unencrypted, this.tokenOffset, this.tokenLength, signingAlgo,
                        super.sessionKey);
                    if (this.debug.on(10)) {
                        this.debug.out(10, messages[0x17] + Thread.currentThread().getName() + messages[0x20]);
                        this.debug.out(10, messages[0x1B]);
                        this.debug.out(10, tokenHeader.getChecksumHeader());
                        this.debug.out(10, messages[0x13]);
                        this.debug.out(10, unencrypted);
                        this.debug.out(10, messages[0x22]);
                        this.debug.out(10, calculatedTrailer);
                        this.debug.out(10, messages[0x16] + this.tokenOffset + messages[0x21] + this.tokenLength);
                        this.debug.out(10, messages[0x19]);
                        this.debug.out(10, messages[0x1E] + signingAlgo);
                    }
                    // A length mismatch is reported with major code 6 before any byte comparison.
                    if (tokenHeader.getChecksumLength() != calculatedTrailer.length) {
                        I18NException.throwGSSException(6, 0, messages[0x1F]);
                    }
                    // A matching trailer leaves the labelled block with unencrypted set; a
                    // mismatch throws with major code 6.
                    if (Arrays.equals(calculatedTrailer, trailer)) {
                        break decode;
                    }
                    if (this.debug.on(10)) {
                        this.debug.out(10, messages[0x1C]);
                        this.debug.out(10, trailer);
                        this.debug.out(10, calculatedTrailer);
                    }
                    I18NException.throwGSSException(6, 0, messages[0x14]);
                    break decode;
                }
                if (this.debug.on(10)) {
                    this.debug.out(10, messages[0x18]);
                }
                Decryptor codeOutput = new Decryptor();
                codeOutput.decrypt(data, super.sessionKey.getBytes(), null, signingAlgo);
                byte[] decryptData = codeOutput.decryptedData(null);
                // Drop the 16-byte header appended before encryption
                unencrypted = new byte[decryptData.length - 16];
                System.arraycopy(decryptData, 0, unencrypted, 0, unencrypted.length);
            }
            if (this.debug.on())
                this.debug.out(10, messages[0x1D]);
            int seqNumber = new CryptoHelper().decodeSeqNumber(tokenHeader.getSeqNumber());
            MessageProp mp = new MessageProp(this.confidential);
            // Passing the received header as keyInfo makes the new token take its privacy flag
            // from that header, and object class 3 makes it keep a copy of the payload.
            token2 = new WrapToken2(3, unencrypted, 0, unencrypted.length, mp, seqNumber, super.rc4, super.sessionKey,
                header);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            I18NException.throwGSSException(11, 0, messages[0x23], new String[] { e.toString() });
        }
        return token2;
    }

}
