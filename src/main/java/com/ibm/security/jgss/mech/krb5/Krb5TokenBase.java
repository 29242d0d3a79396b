package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Acts as base class for Krb5 token classes.
 *
 */
abstract class Krb5TokenBase {

    /*
     * Fill bytes and small byte constants used in Krb5 token code.
     */
    static final byte[] FILL_PAIR = {-1, -1};

    protected static byte[] ONE_BYTES =    { 1 },
    TWO_BYTES =    { 2 },
    FOUR_BYTES =   { 4 };

    static final byte ZERO_BYTE = 0,
    FF_BYTE = (byte)0xff;

    static final int    ZERO_INT = 0,
    ONE_INT = 1,
    TWO_INT = 2,
    TWO_INT_ALT = 2,
    THREE_INT = 3,
    FOUR_INT = 4,
    SIX_INT = 6,
    EIGHT_INT = 8,
    SEQ_LEN = 8,
    CHECKSUM_LEN = 8,
    KEY_LEN_16  = 16;

    protected static Debug debug = new Debug();

    /**
     * The encryption or sub-session key used by this token.
     */
    protected EncryptionKey encryptionKey = null;

    /**
     * Returns the raw mech-token bytes corresponding to this token,
     * without the TokenHeader.
     *
     */
    abstract byte[] getToken() throws GSSException;

    /**
     * Returns a copy of this token object.
     */
    abstract Krb5TokenBase copy() throws GSSException;

    /**
     * Returns the result of encoding the given inner-token bytes
     * in a TokenHeader carrying the KRB5 mechanism's OID.
     */
    byte[] encodeHeader(byte[] innerBytes) throws GSSException {
        return new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, innerBytes).
            asn1Encode();
    }

    /**
     * Extracts and verifies the mech token bytes in the given token bytes.
     * The token bytes have to begin with a TokenHeader object.
     * @param inBuf the buffer holding the token bytes.
     * @param inBufOff is the offset at which to start reading in the
     * inBuf buffer.
     * @param inBufLen the number of bytes to read from inBuf.
     */
    static byte[] extractMechToken(byte[] inBuf, int inBufOff, int inBufLen)
        throws GSSException {
        try {
            byte[] buf = new byte[inBufLen];
            System.arraycopy(inBuf, inBufOff, buf, ZERO_INT, inBufLen);
            TokenHeader header = new TokenHeader(buf, true);
            Oid mech = header.getMechanism();
            if (!mech.equals(GSSManagerImpl.MECH_TYPE_KRB5)){
                I18NException.throwGSSException(
                        GSSException.DEFECTIVE_TOKEN,
                        0,
                        messages[10],
                        new String[] {mech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString()});
            }
            return header.getMechToken();
        }
        catch(GSSException ge) {
            throw ge;
        }
        catch(Exception e) {
            I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    messages[11],
                    new String[] {e.toString()});
        }
        return null;
    }

    /**
     * Reads a TokenHeader from the given InputStream, checks that it
     * carries the KRB5 mechanism's OID and returns its mech token.
     * @param is the InputStream from which to read token from.
     */
    static byte[] readMechToken(InputStream is)
        throws GSSException {
        try {
            TokenHeader header = new TokenHeader(is, true);
            Oid mech = header.getMechanism();
            if (!mech.equals(GSSManagerImpl.MECH_TYPE_KRB5)){
                I18NException.throwGSSException(
                        GSSException.DEFECTIVE_TOKEN,
                        0,
                        messages[2],
                        new String[] {mech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString()});
            }
            return header.getMechToken();
        }
        catch(GSSException ge) {
            throw ge;
        }
        catch(Exception e) {
            I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    messages[3],
                    new String[] {e.toString()});
        }
        return null;
    }

    /**
     * Converts the given integer using the designated number
     * of least significant bytes into a small array of bytes (little-endian)
     * @param i the integer to convert into an array of bytes.
     * @param numBytes the number of bytes to use to hold the
     * integer. Values above 4 or below 0 are treated as 4.
     * @return the byte array corresponding to the integer, or null
     * if numBytes is 0.
     */
    static byte[] intToBytes(int i, int numBytes) {
        if (numBytes > FOUR_INT || numBytes < ZERO_INT){
            numBytes = FOUR_INT;
        }
        if (numBytes == ZERO_INT){
            return null;
        }
        byte[] intArray = new byte[numBytes];
        for (int j = ZERO_INT; j < numBytes; j++){
            intArray[j] = (byte)(i & 0xff);
            i = i >>> 8;
        }
        return intArray;
    }

    /**
     * Converts the given integer into a small array of 4 bytes (little-endian)
     * @param i the integer to convert into an array of 4 bytes.
     * @return the byte array corresponding to the integer. The array
     * is intialized to be of length 4.
     */
    static byte[] intToBytes4(int i){
        return intToBytes(i, FOUR_INT);
    }

    /*
     * Writes the given int in little-endian order starting at the given
     * data[offset] index.
     * @param i the integer to write.
     * @param data the data buffer to write it to.
     * @param offset the index of data at which to start the write.
     */
            static void writeLittleEndianInt(int i, byte[] data, int offset) {
                for (int j=0; j < FOUR_INT; j++){
                    data[j+offset] = (byte)(i & 0xff);
                    i = i >>> 8;
                }
            }
            // Reads the first 4 bytes of buf as a little-endian int.
            static int readLittleEndianInt(byte[] buf){
                int k = ZERO_INT;
                for (int i = FOUR_INT; --i >= ZERO_INT; )
                    k = (k << 8) | (buf[i] & 0xff);
                return k;
            }
    /**
     * Converts up to the first 4 bytes of the given array into an integer (little-endian)
     * @param buf the array of bytes to convert into an integer.
     * @param len the number of bytes to use; values above 4 are treated as 4.
     * @return the integer corresponding to the bytes, or 0 if len is negative.
     */
    static int bytesToInt(byte[] buf, int len) {
        if (len > ONE_INT * FOUR_INT){
            len = ONE_INT * FOUR_INT;
        } else if (len < ZERO_INT){
            return ZERO_INT;
        }
        int k = ZERO_INT;
        for (int i = len; --i >= ZERO_INT; )
            k = (k << 8) | (buf[i] & 0xff);
        return k;
    }

    /**
     * Creates and returns a DES key given the raw keybytes.
     *
     *@param baseKey   the key bytes to convert into a DES SecretKey object.
     *
     *
     */
    static SecretKey desKey(byte[] baseKey) throws GSSException {
        SecretKey desKey = null;
        try {
            SecretKeyFactory keyFactory =
                SecretKeyFactory.getInstance(messages[4]);
            desKey = keyFactory.generateSecret(new DESKeySpec(baseKey));
        }
        catch(Exception e) {
            I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    messages[5],
                    new String[] {e.toString()});
        }
        return desKey;
    }

    static SecretKey aesKey(byte[] baseKey) throws GSSException {
    	SecretKey  aesKey  = null;
    	try {
    		SecretKeyFactory  keyFactory  = SecretKeyFactory.getInstance(messages[0]);
    		aesKey  = keyFactory.generateSecret(new AESKeySpec(baseKey));
    	} catch (Exception e) {
    		I18NException.throwGSSException(GSSException.FAILURE,
    				0, messages[1],
                    new String[] {e.toString()});
    	}
    	return  aesKey;
    }

    /**
     * Writes the bytes of the passed in integer (using four bytes) at the
     * beginning of supplied byte array, using big endian.
     *
     * @param i the integer for which the bytes are to be written.
     * @param b the array into which the integer bytes will go.
     *
     * @throws IllegalArgumentException if passed byte array is less than 4.
     */
    static void writeBigEndianInt(int i, byte[] b) {
        int nBytes = FOUR_INT;

        if (b == null)
            I18NException.throwIllegalArgumentException(messages[8]);
        if (b.length < nBytes)
            I18NException.throwIllegalArgumentException(
                    messages[9],
                    new Integer[] {new Integer(nBytes)});

        b[0] = (byte)((i >>> 24) & 0xFF);
        b[1] = (byte)((i >>> 16) & 0xFF);
        b[2] = (byte)((i >>> 8) & 0xFF);
        b[3] = (byte)((i >>> 0) & 0xFF);
    }

    /**
     * Reads the bytes of the passed in integer (using four bytes) at the
     * beginning of supplied byte array, using big endian, and returns the
     * integer representation.
     *
     * @param b the array from which the integer bytes will be read.
     *
     * @throws IllegalArgumentException if passed byte array is less than 4.
     */
    static int readBigEndianInt(byte[] b) {
        int nBytes = FOUR_INT;

        if (b == null)
            I18NException.throwIllegalArgumentException(messages[7]);
        if (b.length < nBytes)
            I18NException.throwIllegalArgumentException(
                    messages[6],
                    new Integer[] {new Integer(nBytes)});
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) |
        ((b[2] & 0xFF) << 8)  | ((b[3] & 0xFF) << 0);
    }
                    protected static final int TOKEN_ID_15 = 15,
                    ZERO_INDEX = ZERO_INT,
                    THIRTEEN_INT = 13,
                    ZERO_OFFSET = ZERO_INT,
                    ZERO_FLAG = ZERO_INT,
                    TWENTY_TWO = 22,
                    TWENTY_THREE = 23,
                    TWENTY_FOUR = 24,
                    TWENTY_FIVE = 25;
                    private static final String[] messages;

    static {
        // string table, each entry masked with a repeating five-value XOR sequence
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 53;
                        break;
                    case 3:
                        mask = 117;
                        break;
                    default:
                        mask = 52;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        messages = decoded;
    }
            }
