package com.ibm.security.jgss.mech.krb5;

import static com.ibm.security.jgss.mech.krb5.Krb5TokenBase.CHECKSUM_LEN;
import static com.ibm.security.jgss.mech.krb5.Krb5TokenBase.FOUR_INT;
import static com.ibm.security.jgss.mech.krb5.Krb5TokenBase.ONE_INT;
import static com.ibm.security.jgss.mech.krb5.Krb5TokenBase.SEQ_LEN;
import static com.ibm.security.jgss.mech.krb5.Krb5TokenBase.ZERO_INT;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * Encodes and decodes sequence numbers of Krb5 tokens.
 *
 */
class SeqNumberCodec {

    private Debug debug = new Debug();
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private static final String[] strings;

    static {
        // string table, each entry masked with a repeating five-value XOR sequence
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 89;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    default:
                        mask = 96;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    byte[] encryptSeqNum(int seqNum, boolean fromInitiator, byte[] handle, EncryptionKey key) throws GSSException {
        byte[] result = null;
        try {
            byte[] seqNumBytes = new byte[SEQ_LEN]; // little-endian seq number followed by fill bytes
            try {
                Krb5TokenBase.writeLittleEndianInt(seqNum, seqNumBytes, 0);
                byte fillByte  = (byte) (fromInitiator ? ZERO_INT : -ONE_INT);
                for (int i = FOUR_INT; i < SEQ_LEN; i++){
                    seqNumBytes[i] = fillByte;
                }
            } catch (Exception e) {
                throw e;
            }

            debug.out(6, strings[16] + seqNum);
            debug.out(6, seqNumBytes);

            if (key.getEType() == 16) {   //  DES3-CBC
                result = des3Encrypt(seqNumBytes, key.getBytes(), handle, Cipher.ENCRYPT_MODE);
            } else if (key.getEType() != 17 && key.getEType() != 18) { //  DES-CBC-MD4, DES-CBC-MD5
                Cipher des = Cipher.getInstance(strings[13]);
                IvParameterSpec iv = new IvParameterSpec(handle, ZERO_INT, SEQ_LEN);
                des.init(Cipher.ENCRYPT_MODE, Krb5TokenBase.desKey(key.getBytes()), iv, new SecureRandom());
                result = des.doFinal(seqNumBytes);
            } else {
                result = seqNumBytes;
            }

            if (result.length != SEQ_LEN){
                I18NException.throwGSSException(
                        GSSException.FAILURE,
                        0,
                        strings[12],
                        new Integer[] {new Integer(result.length), new Integer(SEQ_LEN)});
            }
            debug.out(6, strings[15] + hexEncoder.encode(result));
        }
        catch(Exception e) {
            I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    strings[14],
                    new String[] {e.toString()});
            return null;
        }
        return result;
    }

    /* only customized for MIC tokens using AES128/AES256 etypes */
    byte[] makeSeqChecksum(int seqNum, boolean fromInitiator, EncryptionKey key) throws GSSException {
        byte[] seqNumBytes = new byte[CHECKSUM_LEN];
        Krb5TokenBase.writeLittleEndianInt(seqNum, seqNumBytes, ZERO_INT);
        if (key.getEType() != 17 && key.getEType() != 18) { //  not-supported etypes
            return seqNumBytes; // just return the bytes in given order
        }

        debug.out(6, strings[11] + hexEncoder.encode(seqNumBytes));
        return seqNumBytes;
    }

    /**
     * Decrypts and returns the 4-byte sub-key sequence number from the given
     * seq number bytes.
     * @param encSeqNumBuf the encrypted seq number bytes from an MIC/Wrap token.
     * @param fromInitiator indicates whether the side sending this token is
     * the initiator or not (ie. acceptor).
     * @param iv the bytes whose first 8 bytes are used as the IV for decryption.
     * @param key the EncryptionKey from which to create the Cipher object.
     * @return the 4-byte unencrypted Seq Number.
     */
    int decryptSeqNum(byte[] encSeqNumBuf, boolean fromInitiator, byte[] iv, EncryptionKey key) throws GSSException {
        byte[] cipherText;
        int seqNum = -ONE_INT;
        try {
            cipherText = new byte[encSeqNumBuf.length];
            System.arraycopy(encSeqNumBuf, ZERO_INT, cipherText, ZERO_INT, encSeqNumBuf.length);
            byte[] plainBytes = null;
            if (key.getEType() == 16) {   //  DES3-CBC
                plainBytes = des3Encrypt(cipherText, key.getBytes(), iv, Cipher.DECRYPT_MODE);
            } else if (key.getEType() != 17 && key.getEType() != 18) { //  DES-CBC-MD4, DES-CBC-MD5
                Cipher des = Cipher.getInstance(strings[7]);
                IvParameterSpec iv2 = new IvParameterSpec(iv, ZERO_INT, SEQ_LEN);
                des.init(Cipher.DECRYPT_MODE, Krb5TokenBase.desKey(key.getBytes()), iv2, new SecureRandom());
                plainBytes = des.doFinal(cipherText);
            } else {
                plainBytes = cipherText;
            }

            if (plainBytes.length != SEQ_LEN){
                I18NException.throwGSSException(
                        GSSException.FAILURE,
                        0,
                        strings[9],
                        new Integer[] {new Integer(plainBytes.length), new Integer(SEQ_LEN)});
            }
            byte fillByte;

            debug.out(10, strings[5] + hexEncoder.encode(plainBytes));

            fillByte  = (byte) (fromInitiator ? -ONE_INT : ZERO_INT);
            for (int i = FOUR_INT; i < SEQ_LEN - ONE_INT; i++){
                if (plainBytes[i] != fillByte){
                    I18NException.throwGSSException(
                        GSSException.BAD_MIC,
                        0,
                        strings[10]);
                }
            }

            seqNum = Krb5TokenBase.readLittleEndianInt(plainBytes);
            debug.out(10, strings[8] + seqNum);
        }
        catch(Exception e) {
            I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    strings[6],
                    new String[] {e.toString()});
            return -ONE_INT;
        }
        return seqNum;
    }

    /**
     * Verifies and returns the 4-byte sub-key sequence number from the given
     * checksum bytes.
     * @param checksum the checksum bytefield from an MIC/Wrap token.
     * @param fromInitiator indicates whether the side sending this token is
     * the initiator or not (ie. acceptor). Ignored in checksum.
     * @param key the EncryptionKey whose etype selects the handling.
     * @return the 4-byte unencrypted Seq Number.
     * @throws GSSException when the GSS engine detects a problem
     */
    int verifySeqNum(byte[] checksum, boolean fromInitiator, EncryptionKey key) throws GSSException {
        byte[] cipherText;
        int seqNum = -ONE_INT;
        try {
            cipherText = new byte[checksum.length];
            System.arraycopy(checksum, ZERO_INT, cipherText, ZERO_INT, checksum.length);
            byte[] checksumBytes = null;
            if (key.getEType() == 17 || key.getEType() == 18) {
                checksumBytes = cipherText;
            }

            if (checksumBytes.length != CHECKSUM_LEN){
                I18NException.throwGSSException(
                        GSSException.FAILURE,
                        0,
                        strings[1],
                        new Integer[] {new Integer(checksumBytes.length), new Integer(CHECKSUM_LEN)});
            }

            debug.out(10, strings[0] + hexEncoder.encode(checksumBytes));

            seqNum = Krb5TokenBase.readLittleEndianInt(checksumBytes);
            debug.out(10, strings[2] + seqNum);
        }
        catch(Exception e) {
            I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    strings[3],
                    new String[] {e.toString()});
            return -ONE_INT;
        }
        return seqNum;
    }


    /**
     * Encrypts or decrypts using the DES3 (Triple-DES) algorithm.
     *
     * @param clearData the cleartext/ciphertext to encrypt/decrypt with.
     * @param keyBytes the key bytes to use for the encryption.
     * @param iv the initial vector (IV); only its first 8 bytes are used.
     * @param doFinalAction
     *            one of Cipher.DECRYPT_MODE or Cipher.ENCRYPT_MODE
     *
     * @return the encrypted or decrypted data.
     */
    private byte[] des3Encrypt(byte[] clearData, byte[] keyBytes, byte[] iv, int doFinalAction)
    throws Exception {
        if (iv.length < SEQ_LEN) {
            I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    strings[4],
                    new Integer[] { new Integer(iv.length), new Integer(SEQ_LEN) });
        }

        byte[] localIV = new byte[SEQ_LEN];
        System.arraycopy(iv, ZERO_INT, localIV, ZERO_INT, SEQ_LEN);

        return Des3EType.des3encrypt(clearData, 
                                     localIV, 
                                     keyBytes, 
                                     doFinalAction);
    }
}
