/*
 * Builds and decodes RFC 1964 Wrap tokens for DES and DES3 keys. buildBody pads the message behind
 * an 8-byte random confounder, checksums the header and padded text, and encrypts the sequence
 * number using that checksum. It encrypts the text only when privacy is requested. decodeToken
 * reverses this: it verifies the checksum on the decrypted text, then strips confounder and
 * padding. The tokens it returns use mode 3 and point into the decrypted text.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

import sun.security.krb5.internal.crypto.Des3;

/**
 * RFC 1964 Wrap token for DES and DES3 keys: header, encrypted SND_SEQ,
 * SGN_CKSUM over header and confounder, data and padding, then those
 * bytes, encrypted when privacy is asked for (DES-CBC under the key XOR
 * F0, or DES3-CBC under the key derived for usage 22).
 */
class Krb5SealedToken extends Krb5Token3 {

    private static final int SEAL_USAGE = 22;

    private static final int BLOCK = 8;

    private byte[] data;

    private int offset;

    private int length;

    Krb5SealedToken(int mode, byte[] data, int offset, int length, MessageProp prop, int flags,
            boolean confidential, EncryptionKey key, Krb5Context params) throws GSSException {
        super(mode, prop, flags, confidential, key, params);
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    protected Krb5SealedToken(int mode, MessageProp prop, int flags, boolean confidential, EncryptionKey key,
            Krb5Context params) throws GSSException {
        super(mode, prop, flags, confidential, key, params);
    }

    @Override
    byte[] getToken() throws GSSException {
        return encodeHeader(buildBody());
    }

    @Override
    byte[] buildBody() throws GSSException {
        byte[] header = buildHeader();
        // Padding is always 1 to 8 bytes, each holding the pad length. Length 13 gives 13 % 8 = 5,
        // pad 3, and a 24-byte text; length 16 gives pad 8 and 32 bytes.
        int pad = BLOCK - length % BLOCK;
        byte[] plain = new byte[BLOCK + length + pad];
        // Filling the whole array puts the random confounder in bytes 0 to 7. The data and pad
        // bytes then overwrite the rest.
        new SecureRandom().nextBytes(plain);
        System.arraycopy(data, offset, plain, BLOCK, length);
        for (int i = BLOCK + length; i < plain.length; i++) {
            plain[i] = (byte) pad;
        }
        byte[] checksum = new Krb5Checksum(header, plain, key, params, true).encode();
        // The sequence number is encrypted after the checksum because the checksum goes into its
        // encryption.
        byte[] seq = new SeqNumberCodec().encryptSeqNum(flags, confidential, checksum, key);
        byte[] body = prop.getPrivacy() ? crypt(plain, Cipher.ENCRYPT_MODE) : plain;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        out.write(seq, 0, seq.length);
        out.write(checksum, 0, checksum.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    @Override
    Krb5TokenBase copy() throws GSSException {
        return unwrap();
    }

    Krb5TokenBase unwrap() throws GSSException {
        return decodeToken(extractMechToken(data, offset, length));
    }

    Krb5TokenBase decodeToken(byte[] token) throws GSSException {
        ParsedToken parsed;
        try {
            parsed = parseToken(token);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
        int seq = new SeqNumberCodec().decryptSeqNum(parsed.getSequenceBytes(), confidential, parsed.getHmac(), key);
        // A token id of 9 means no encryption. Any other id means the text is decrypted before the
        // checksum is checked.
        boolean privacy = parsed.getTokenId() != 9;
        byte[] plain = privacy ? crypt(parsed.getData(), Cipher.DECRYPT_MODE) : parsed.getData();
        Krb5Context received = new Krb5Context(parsed.getAlgorithm(), parsed.getTokenId());
        if (!new Krb5Checksum(parsed.getHeader(), plain, key, received, true).parse().verify(parsed.getHmac())) {
            throw new GSSException(GSSException.BAD_MIC);
        }
        // The last byte is the pad length. It is a signed byte, so values above 127 read as
        // negative and fail the check. Example: 24 bytes ending in 3 leave 13 bytes of data at
        // offset 8.
        int pad = plain[plain.length - 1];
        if (pad < 1 || pad > BLOCK || plain.length < BLOCK + pad) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        return new Krb5SealedToken(3, plain, BLOCK, plain.length - BLOCK - pad, new MessageProp(privacy), seq,
                confidential, key, received);
    }

    @Override
    byte[] getPayload() throws GSSException {
        byte[] payload = new byte[length];
        System.arraycopy(data, offset, payload, 0, length);
        return payload;
    }

    private byte[] crypt(byte[] in, int cipherMode) throws GSSException {
        try {
            byte[] keyBytes = key.getBytes();
            // Algorithm 5 uses DES3 with usage 22 and a zero IV. Any other algorithm uses single
            // DES-CBC with a zero IV, under the key with each byte XORed with F0. NoPadding needs
            // input in 8-byte multiples, which buildBody ensures.
            if (params.getAlgorithm() == 5) {
                return cipherMode == Cipher.ENCRYPT_MODE
                        ? Des3.encryptRaw(keyBytes, SEAL_USAGE, new byte[BLOCK], in, 0, in.length)
                        : Des3.decryptRaw(keyBytes, SEAL_USAGE, new byte[BLOCK], in, 0, in.length);
            }
            byte[] sealKey = new byte[keyBytes.length];
            for (int i = 0; i < sealKey.length; i++) {
                sealKey[i] = (byte) (keyBytes[i] ^ 0xf0);
            }
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(cipherMode, desKey(sealKey), new IvParameterSpec(new byte[BLOCK]));
            return des.doFinal(in);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }
}
