/*
 * Builds and parses Kerberos per-message wrap tokens. An outbound token (mode 1) is built by
 * getToken. The caller's bytes are framed with 8 random bytes and a flag byte, then authenticated
 * with a truncated HMAC over a fixed prefix plus header. The body is encrypted under a derived key
 * when privacy is requested, and the result is written as header, sequence bytes, HMAC and body.
 * An incoming token (mode 2) goes through copy and parseToken2, which reverse these steps, verify
 * the HMAC and return a new mode-3 token whose payload holds the recovered user data.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;
import com.ibm.security.krb5.internal.crypto.RandomBytes;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken2 extends Krb5Token3 {

    private static final byte FLAG_DEFAULT = 0x01;

    private static final int MAJOR_VERSION = 1;

    private static final int CHECKSUM_SIZE = 8;

    private static final byte KEY_XOR_MASK = (byte) 0xF0;

    /**
     * Fixed 13 bytes from CryptoUtil.constantBytes, placed ahead of the header in the HMAC input
     * on both the building and the parsing side.
     */
    private static final byte[] PREFIX;

    static {
        PREFIX = CryptoUtil.constantBytes(13);
    }

    /**
     * After construction with data, offset is 0 and data.length equals length, because any other
     * slice is copied; a whole array passed with offset 0 is kept by reference.
     */
    private byte[] data;

    private int offset;

    private int length;

    /**
     * Set only for mode 3 tokens; getPayload refuses every other mode.
     */
    private byte[] payload;

    private Debug debug4 = new Debug();

    protected Krb5WrapToken2(int mode, byte[] data, int off, int len, MessageProp prop, int seq, boolean initiate, EncryptionKey key, Krb5Context context) throws GSSException {
        super(mode, prop, seq, initiate, key, context);

        if (data == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages7[19]);

        this.data = data;
        this.offset = off;
        this.length = len;

        // Example: 10 bytes of data with off 2 and len 5 are copied into a new 5-byte array and
        // offset becomes 0, while off 2 with len 10 fails the check below because only 8 bytes
        // remain.
        if (off != 0 || data.length - off != len) {

            if (data.length - off < len)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages7[18], new Integer[] { new Integer(data.length), new Integer(off), new Integer(len) });

            byte temp[] = new byte[len];

            System.arraycopy(data, off, temp, 0, len);

            this.data = temp;
            this.offset = 0;
        }

        // inbound token: keep a copy of the unwrapped data
        if (mode == 3) {
            // Mode 3 tokens are created by parseToken2, and the payload is a second array filled
            // from data.
            payload = new byte[length];
            System.arraycopy(this.data, offset, payload, 0, length);
        }
    }

    /**
     * Data-less constructor for subclasses that take the token from elsewhere, such as a stream;
     * data, offset and length stay unset.
     */
    protected Krb5WrapToken2(int mode, MessageProp prop, int seq, boolean initiate, EncryptionKey key, Krb5Context context) throws GSSException {
        super(mode, prop, seq, initiate, key, context);
    }

    @Override
    byte[] getPayload() throws GSSException {
        if (mode == 3)
            return payload;

        I18NException.throwGSSException(GSSException.FAILURE, 0, messages7[17], new Integer[] { new Integer(mode) });
        return null;
    }

    @Override
    byte[] buildBody() throws GSSException {
        // Only valid in mode 1, since getToken enforces it; the encoded token is then passed
        // through extractMechToken to give just the mechanism part.
        byte[] token = getToken();
        return extractMechToken(token, 0, token.length);
    }

    @Override
    byte[] getToken() throws GSSException {
        if (mode != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages7[3], new Integer[] { new Integer(mode) });
            return null;
        }

        try {
            if (debug4.on(6)) {
                debug4.out(6, messages7[5] + length + messages7[0] + offset + messages7[2]);
                debug4.out(6, data);
            }

            ByteArrayOutputStream encodedToken = new ByteArrayOutputStream();
            byte header[] = buildHeader();
            // Layout: 13-byte prefix, header, 8 random bytes, the user data and one flag byte, so
            // 5 bytes of data with an h-byte header give 27 + h bytes.
            byte additionalDataBeforEncryption[] = new byte[PREFIX.length + header.length + CHECKSUM_SIZE + data.length + 1];
            int idx = 0;
            System.arraycopy(PREFIX, 0, additionalDataBeforEncryption, idx, PREFIX.length);
            idx += PREFIX.length;
            System.arraycopy(header, 0, additionalDataBeforEncryption, idx, header.length);
            idx += header.length;
            System.arraycopy(RandomBytes.generate(CHECKSUM_SIZE), 0, additionalDataBeforEncryption, idx, CHECKSUM_SIZE);
            idx += CHECKSUM_SIZE;
            System.arraycopy(data, offset, additionalDataBeforEncryption, idx, length);
            idx += length;
            additionalDataBeforEncryption[idx++] = FLAG_DEFAULT;

            // The HMAC covers the whole buffer, prefix included, and is cut to 8 bytes by hmac();
            // parseToken2 rebuilds the same layout from the received body to check it.
            byte hmac[] = hmac(key, additionalDataBeforEncryption);
            byte checksum[] = (new Checksummer(confidential, hmac, key)).encryptSequenceNumber(flags);

            byte encrypted[] = null;

            // The key derivation input depends on this setting: when GSSUtil.is2478Behavior() is
            // false the 4-byte big-endian form of flags is used, otherwise the encrypted sequence
            // bytes; parseToken2 makes the matching choice on receipt.
            if (!GSSUtil.is2478Behavior()) {
                byte seqbuf[] = new byte[4];
                Krb5TokenBase.writeBigEndianInt(flags, seqbuf);
                // decrypt drops the first 12 bytes of the buffer and encrypts the rest only when
                // the message property asks for privacy; otherwise the rest is returned unchanged.
                encrypted = decrypt(key, seqbuf, additionalDataBeforEncryption, prop.getPrivacy());
            } else {
                encrypted = decrypt(key, checksum, additionalDataBeforEncryption, prop.getPrivacy());
            }

            // The body must be 8 random bytes, the data and the flag byte, so 5 bytes of data give
            // 14; any other length is reported as FAILURE.
            int encryptedSize = CHECKSUM_SIZE + data.length + 1;
            if (encrypted.length != encryptedSize)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages7[1], new Integer[] { new Integer(encrypted.length), new Integer(encryptedSize) });

            encodedToken.write(header);
            encodedToken.write(checksum);
            encodedToken.write(hmac);
            encodedToken.write(encrypted);

            return encodeHeader(encodedToken.toByteArray());
        } catch (GSSException ge) {
            // GSSExceptions pass through unchanged; any other exception, such as an I/O or
            // algorithm lookup error, becomes a FAILURE carrying its text.
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages7[4], new String[] { e.toString() });
        }

        // This is only reached if an exception was thrown in the try block, in
        // which case the exception will be rethrown in the catch block. Returning null
        // here avoids a "missing return statement" compiler error.
        return null;
    }

    @Override
    Krb5TokenBase copy() throws GSSException {
        if (mode != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages7[13], new Integer[] { new Integer(mode) });

        if (debug4.on(10)) {
            debug4.out(10, messages7[15] + length + messages7[16] + offset + messages7[14]);
            debug4.out(10, data);
        }

        // Parses the stored bytes as an incoming token; the stream subclass overrides this method
        // to read from an InputStream instead.
        return parseToken2(extractMechToken(data, offset, length));
    }

    protected Krb5TokenBase parseToken2(byte[] mechToken) throws GSSException {
        try {
            ParsedToken parsed = parseToken(mechToken);

            byte hmac[] = parsed.getHmac();
            // The HMAC from the token is handed to Checksummer to recover the sequence value from
            // the received sequence bytes, the reverse of encryptSequenceNumber in getToken.
            int checksum = new Checksummer(confidential, hmac, key).decryptSequenceNumber(parsed.getSequenceBytes());
            boolean privacy = false;
            byte encOut[] = null;
            int tokenId = parsed.getTokenId();

            // Token id 7 marks a private message whose body is decrypted, 9 marks one whose body
            // is carried as is, and any other id is BAD_QOP.
            if (tokenId == 7) {
                privacy = true;
                if (!GSSUtil.is2478Behavior()) {
                    byte seqbuf[] = new byte[4];
                    Krb5TokenBase.writeBigEndianInt(checksum, seqbuf);
                    encOut = encrypt(key, seqbuf, parsed.getData());
                } else
                    encOut = encrypt(key, parsed.getSequenceBytes(), parsed.getData());
            } else if (tokenId == 9) {
                encOut = parsed.getData();
                privacy = false;
            } else {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages7[10], new Integer[] { new Integer(tokenId) });
            }

            // Strips the 8 leading random bytes and the trailing flag byte, so a 14-byte body
            // yields 5 bytes of user data. For id 9, a body under 9 bytes gives a negative size,
            // which the generic catch reports as FAILURE; for id 7, encrypt rejects it first.
            byte userData[] = new byte[encOut.length - CHECKSUM_SIZE - 1];
            System.arraycopy(encOut, CHECKSUM_SIZE, userData, 0, userData.length);

            byte header[] = parsed.getHeader();
            // Rebuilds the HMAC input from prefix, header and the full body in getToken's layout,
            // so a layout change must be made in both methods.
            byte additionalDataBeforEncryption[] = new byte[PREFIX.length + header.length + encOut.length];
            int idx = 0;
            System.arraycopy(PREFIX, 0, additionalDataBeforEncryption, idx, PREFIX.length);
            idx += PREFIX.length;
            System.arraycopy(header, 0, additionalDataBeforEncryption, idx, header.length);
            idx += header.length;
            System.arraycopy(encOut, 0, additionalDataBeforEncryption, idx, encOut.length);

            byte[] hmac2 = hmac(key, additionalDataBeforEncryption);

            // A mismatch means the header or body differs from what was signed, or another key was
            // used, and is reported as BAD_MIC.
            if (!MessageDigest.isEqual(hmac2, parsed.getHmac()))
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages7[9]);

            MessageProp msgprop = new MessageProp(false);
            msgprop.setPrivacy(privacy);
            // The privacy found is written both to the new token's property and to this token's
            // caller-supplied property.
            prop.setPrivacy(privacy);

            return new Krb5WrapToken2(3, userData, 0, userData.length, msgprop, checksum, confidential, key, paramsFor(tokenId, key));
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages7[11], new String[] { e.toString() });
        }

        // This is only reached if an exception was thrown in the try block, in
        // which case the exception will be rethrown in the catch block. Returning null
        // here avoids a "missing return statement" compiler error.
        return null;
    }

    private byte[] decrypt(EncryptionKey key, byte seqNumber[], byte data[], boolean doEncrypt) throws Exception {
        // The first 12 bytes of the input are discarded before any encryption; shorter input
        // throws and ends up as a FAILURE in the caller's catch.
        int ROTATION_COUNT = 12;

        byte[] cipherText = new byte[data.length - ROTATION_COUNT];
        System.arraycopy(data, ROTATION_COUNT, cipherText, 0, cipherText.length);

        if (!doEncrypt) {
            return cipherText;
        }

        return CryptoUtil.crypt(deriveKey(key, seqNumber), cipherText, 0, cipherText.length, true);
    }

    private byte[] encrypt(EncryptionKey key, byte seqNumber[], byte data[]) throws Exception {
        byte[] encryptBytes = CryptoUtil.crypt(deriveKey(key, seqNumber), data, 0, data.length, false);

        // A result under 9 bytes cannot hold the 8 random bytes plus the flag byte that
        // parseToken2 strips.
        if(encryptBytes.length < CHECKSUM_SIZE + 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages7[12],
                new Integer[] { new Integer(encryptBytes.length), new Integer(CHECKSUM_SIZE + 1) });
        }
        return encryptBytes;

    }

    private byte[] deriveKey(EncryptionKey key, byte seqNumber[]) throws Exception {
        byte[] encKeyBytes = key.getBytes();
        // xor the key with 0xF0
        byte[] derivedKey = new byte[encKeyBytes.length];
        // Example: a key byte 0x3C becomes 0xCC; the masked key keeps the original type and
        // version before KeyDeriver combines it with the sequence bytes.
        for (int idx = 0; idx < encKeyBytes.length; idx++)
            derivedKey[idx] = (byte) (((encKeyBytes[idx] ^ KEY_XOR_MASK) & 0xFF));
        EncryptionKey derivedEncryptionKey = new EncryptionKey(derivedKey, key.getKeyType(), key.getKeyVersionNumber());
        KeyDeriver deriver = new KeyDeriver(derivedEncryptionKey, seqNumber, 0);
        return deriver.derive();
    }

    private byte[] hmac(EncryptionKey key, byte data[]) throws Exception {
        MessageDigest md = MessageDigest.getInstance(messages7[6]);
        // The data is hashed first, then the digest is HMACed under a signing key that is itself
        // an HMAC of the base key with CryptoUtil.SIGNATURE_KEY_LABEL; both algorithm names come
        // from the message table.
        byte digestedData[] = md.digest(data);

        Mac hmac = Mac.getInstance(messages7[8]);
        byte[] checksum = CryptoUtil.hmac(hmac, CryptoUtil.hmac(hmac, key.getBytes(), CryptoUtil.SIGNATURE_KEY_LABEL), digestedData);

        byte [] hmacOut;
        // Longer results are cut to their first 8 bytes, so a 20-byte MAC keeps bytes 0 to 7;
        // shorter ones are a FAILURE.
        if (checksum.length > CHECKSUM_SIZE) {
            hmacOut = new byte[CHECKSUM_SIZE];
            System.arraycopy(checksum, 0, hmacOut, 0, CHECKSUM_SIZE);
        } else {
            hmacOut = checksum;
            if (checksum.length != CHECKSUM_SIZE)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages7[7], new Integer[] { new Integer(checksum.length), new Integer(CHECKSUM_SIZE) });
        }
        return hmacOut;
    }

    /**
     * Text table indexed by position in the error and debug calls above, filled once by the static
     * block below.
     */
    private static final String[] messages7;

    static {
        // message texts, each char XORed with a five-value key
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        int[] mask = { 96, 11, 21, 21, 57 };
        messages7 = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= mask[i % 5];
            }
            messages7[n] = new String(chars).intern();
        }
    }
}
