package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class represents a wrapper for JCE bulk data ciphers, covering
 * stream ciphers, block ciphers with TLS padding and GCM.
 */
final class BulkCipher {

    /**
     * The NULL bulk cipher.
     */
    static final BulkCipher NULL_INSTANCE = new BulkCipher();

    private static final String[] strings = new String[34];
    static {
        String s = "", d = "";
        int c = -1;
        for (;;) {
            d = toXorString(toXorChars(s));
            switch (c) {
                case 0: strings[1] = d; s=""; c=1; continue;
                case 1: strings[2] = d; s=""; c=2; continue;
                case 2: strings[3] = d; s=""; c=3; continue;
                case 3: strings[4] = d; s=""; c=4; continue;
                case 4: strings[5] = d; s=""; c=5; continue;
                case 5: strings[6] = d; s=""; c=6; continue;
                case 6: strings[7] = d; s=""; c=7; continue;
                case 7: strings[8] = d; s=""; c=8; continue;
                case 8: strings[9] = d; s=""; c=9; continue;
                case 9: strings[10] = d; s=""; c=10; continue;
                case 10: strings[11] = d; s=""; c=11; continue;
                case 11: strings[12] = d; s=""; c=12; continue;
                case 12: strings[13] = d; s=""; c=13; continue;
                case 13: strings[14] = d; s=""; c=14; continue;
                case 14: strings[15] = d; s=""; c=15; continue;
                case 15: strings[16] = d; s=""; c=16; continue;
                case 16: strings[17] = d; s=""; c=17; continue;
                case 17: strings[18] = d; s=""; c=18; continue;
                case 18: strings[19] = d; s=""; c=19; continue;
                case 19: strings[20] = d; s=""; c=20; continue;
                case 20: strings[21] = d; s=""; c=21; continue;
                case 21: strings[22] = d; s=""; c=22; continue;
                case 22: strings[23] = d; s=""; c=23; continue;
                case 23: strings[24] = d; s=""; c=24; continue;
                case 24: strings[25] = d; s=""; c=25; continue;
                case 25: strings[26] = d; s=""; c=26; continue;
                case 26: strings[27] = d; s=""; c=27; continue;
                case 27: strings[28] = d; s=""; c=28; continue;
                case 28: strings[29] = d; s=""; c=29; continue;
                case 29: strings[30] = d; s=""; c=30; continue;
                case 30: strings[31] = d; s=""; c=31; continue;
                case 31: strings[32] = d; s=""; c=32; continue;
                case 32: strings[33] = d; break;
                default: strings[0] = d; s=""; c=0; continue;
            }
            break;
        }
    }


    /**
     * Length of the GCM authentication tag in bytes.
     */
    static final int GCM_TAG_LENGTH = 16;

    /**
     * Private debug stream. Used for development.
     */
    private final static Debug debug = Debug.getInstance(toXorString(toXorChars(""))); 

    /**
     * The configured version.
     */
    private final ProtocolVersion config;

    /**
     * The cipher used by this object.
     */
    private final Cipher cipher;

    /**
     * The key used with this cipher.
     */
    private final SecretKey key;

    /**
     * Block size of the cipher, 0 for stream ciphers.
     */
    private int blockSize;

    /**
     * Does this cipher use block padding?
     */
    private final boolean blockPadded;

    /**
     * The random number generator.
     */
    private SecureRandom random;

    /**
     * The base IV.
     */
    private AlgorithmParameterSpec paramSpec;

    // Record sequence number used in the GCM additional data
    private SequenceCounter sequence;

    // Cache of zero IVs by length
    private static Hashtable<Integer,IvParameterSpec> ivCache = null;


    /**
     * Construct an instance of the BulkCipher class.
     */
    private BulkCipher() {
	this.config = ProtocolVersion.DEFAULT;
	this.cipher = null;
	this.blockPadded = false;
	this.key = null;
    }

    /**
     * Construct an instance of the BulkCipher class.
     * 
     * @param conf protocol version
     * @param cs cipher suite
     * @param key
     * @param iv
     * @param random
     * @param encrypt
     * @exception NoSuchAlgorithmException
     */
    private BulkCipher(ProtocolVersion conf,
	    CipherSuite.CipherSuiteSpec cs, SecretKey key,
	    IvParameterSpec iv, SecureRandom random, boolean encrypt) 
					throws NoSuchAlgorithmException {
	try {
	    this.config = conf;
	    cipher = CipherFactory.getCipher(cs.algorithm);
	    this.key = key;
	    int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
	    blockPadded = cs.blockCipher;

	    random = (random != null) ? random : CipherFactory.getSecureRandom();
	    this.random = random;

	    // Initialize the base IV
	    if (iv == null && cs.ivSize != 0 && mode == Cipher.DECRYPT_MODE
		    && conf.v >= ProtocolVersion.TLS11.v) {
		iv = ivForLength(cs.ivSize);
	    }
	    paramSpec = iv;

	    if (!isGcm(cipher)) {
		// Initialize the cipher for all modes and protocol except for GCM 
		cipher.init(mode, key, paramSpec, random);
		if (debug != null && Debug.isOn(strings[5])) {
		    System.out.println(strings[8] + cs.algorithm
			    + strings[0] + cipher.getProvider());
		}
	    } else {
		// Initialize AAD for GCM
		byte[] dummy_iv = new byte[] { };
		byte[] dummy_aad = new byte[] { 0x1, 0x1, 0x1, 0x1, 0x1, 0x1 };
		GCMParameterSpec paramSpec = new GCMParameterSpec(8*GCM_TAG_LENGTH, dummy_iv);
		cipher.init(mode, key, paramSpec);
		cipher.updateAAD(dummy_aad, 0, dummy_aad.length);
	    }

	    blockSize = cipher.getBlockSize();
	    // stream ciphers report a block size of 1
	    if (blockSize == 1) {
		blockSize = 0;
	    }
	    
	    if (conf.v >= ProtocolVersion.TLS11.v && isGcm(cipher)) {
		sequence = new SequenceCounter(); 
	    }
	} catch (NoSuchAlgorithmException e) {
	    throw e;
	} catch (Exception e) {
	    throw new NoSuchAlgorithmException(strings[29] + cs, e);
	} catch (ExceptionInInitializerError e) {
	    throw new NoSuchAlgorithmException(strings[29] + cs, e);
	}
    }

    /**
     * Create an instance of the BulkCipher class with the passed key
     * and initialization vector.
     * 
     * @param conf protocol version
     * @param cs cipher suite
     * @param key
     * @param iv
     * @param random
     * @param encrypt
     * 
     * @exception NoSuchAlgorithmException
     * 		if the cipher suite is not allowed or the cipher can not be found.
     */
    static BulkCipher create(ProtocolVersion conf,
	    CipherSuite.CipherSuiteSpec cs, SecretKey key,
	    IvParameterSpec iv, SecureRandom random, boolean encrypt)
					throws NoSuchAlgorithmException {
	if (!cs.allowed) {
	    throw new NoSuchAlgorithmException(strings[30] + cs);
	}
	if (cs == CipherSuite.NULL_CIPHER) {
	    return NULL_INSTANCE;
	}
	return new BulkCipher(conf, cs, key, iv, random, encrypt);
    }
    /*
     * Return a cached all-zero IV of the specified length.
     */
    private static IvParameterSpec ivForLength(int length) {
	if (ivCache == null) { 
	    ivCache = new Hashtable<Integer,IvParameterSpec>(5);	// create small table
	}
	IvParameterSpec iv = ivCache.get(length);
	if (iv == null) {
	    iv = new IvParameterSpec(new byte [length]);
	    ivCache.put (length, iv); 
	}
	return iv;
    }

    /**
     * Encrypt a buffer.
     * 
     * @param buf
     *   Contains the data to encrypt.
     * @param pos
     *   The offset from the start of the buffer to the data.
     * @param len
     *   The length of the data to encrypt.
     * @param ContentType
     *   The content type of this record
     * 
     * @return the content size of the encrypted data.
     */
    int encrypt(byte[] buf, int pos, int len, byte ContentType) {
	if (cipher == null) {
	    return len;
	}
	if (isGcm(cipher)) {
	    return encryptAead(buf, pos, len, ContentType);
	}
	try {
	    if (blockSize != 0) {
		// 
		// add the TLS packet padding if cipher uses blocks
		// 
		if (config.v >= ProtocolVersion.TLS11.v) {
		    // generate an IV and shift the plaintext
		    byte[] iv = new byte[blockSize];
		    random.nextBytes(iv);
		    System.arraycopy(buf, pos, buf, pos + iv.length, len);
		    System.arraycopy(iv, 0, buf, pos, iv.length);
		    len += iv.length;
		}
		len = addPadding(buf, pos, len, blockSize);
	    }
	    
	    if (debug != null && Debug.isOn(strings[4])) {
		HexDumpEncoder hd = new HexDumpEncoder();
		System.out.println(strings[31] + len);
		dump(hd, buf, pos, len);
	    }

	    int newlen = cipher.update(buf, pos, len, buf, pos);
	    if (newlen != len) {
		throw new RuntimeException(strings[12] + cipher.getProvider().getName());
	    }

	    return newlen;
	} catch (ShortBufferException e) {
	    // buffer is pre-allocated to the correct length. Should not happen.
	    throw new ArrayIndexOutOfBoundsException(e.toString());
	}
    }

    int encrypt(ByteBuffer bb, Byte contentType) {
	int len = bb.remaining();
	if (cipher == null) {
	    bb.position(bb.limit());
	    return len;
	}
	if (isGcm(cipher)) {
	    return encryptGcm(bb, contentType.byteValue());
	}
	try {
	    int pos = bb.position();
	    int newlen;
	    if (blockSize != 0) {
		// 
		// add the TLS packet padding if cipher uses blocks
		// 
		if (config.v >= ProtocolVersion.TLS11.v) {
		    // generate an IV and shift the plaintext
		    byte[] iv = new byte[blockSize];
		    random.nextBytes(iv);
		    byte[] tmpBuf = null;
		    int blim = bb.limit();
		    if (bb.hasArray()) {
			int off = bb.arrayOffset();
			tmpBuf = bb.array();
			System.arraycopy(tmpBuf, pos + off, tmpBuf,
					pos + off + iv.length, blim - pos);
			bb.limit(blim + iv.length);
		    } else {
			tmpBuf = new byte[blim - pos];
			bb.get(tmpBuf, 0, blim - pos);
			bb.position(pos + iv.length);
			bb.limit(blim + iv.length);
			bb.put(tmpBuf);
		    }

		    bb.position(pos);
		    bb.put(iv);
		    bb.position(pos);
		}
		len = addPadding(bb, blockSize);
		bb.position(pos);
	    }
	    
	    if (debug != null && Debug.isOn(strings[4])) {
		HexDumpEncoder hd = new HexDumpEncoder();
		System.out.println(strings[31] + len);
		dump(hd, bb);
		bb.position(pos);
	    }

	    ByteBuffer outBuf = bb.duplicate();

	    newlen = cipher.update(outBuf, bb);
	    if (bb.position() != outBuf.position()) {
		throw new RuntimeException(strings[32]);
	    }
	    if (newlen != len) {
		throw new RuntimeException(strings[12] + cipher.getProvider().getName());
	    }
	    return newlen;
	} catch (ShortBufferException e) {
	    // buffer pre-allocated to the correct size
	    RuntimeException newe = new RuntimeException(e.toString());
	    newe.initCause(e);
	    throw newe;
	}
    }

    
    int encryptGcm(ByteBuffer bb, byte ContentType) {

	int pos = bb.position();
	int len = bb.remaining();
	int blim = bb.limit();

	// prepare nonce explicit
	byte[] nonce_explicit = new byte[8];
	random.nextBytes(nonce_explicit);

	// additional_data
	byte[] additional_data = buildAad(sequence.toByteArray(), ContentType, len);

	// nonce
	byte[] iv = ((IvParameterSpec) paramSpec).getIV();
	byte[] nonce = buildNonce(iv, nonce_explicit);

	// copy the plaintext out of the buffer
	byte[] plaintext = new byte[blim - pos];
	for (int i = 0; i < plaintext.length; i++)
	    plaintext[i] = bb.get(pos + i);

	if (debug != null && Debug.isOn(strings[4])) {
	    HexDumpEncoder hd = new HexDumpEncoder();
	    System.out.println(strings[6]);
	    dump(hd, nonce);
	    System.out.println(strings[9]);
	    dump(hd, additional_data);
	    System.out.println(strings[3] + len);
	    dump(hd, plaintext);
	}

	// gcm encrypted record chunk
	byte[] record = new byte[blim - pos + GCM_TAG_LENGTH];
	GCMParameterSpec spec = new GCMParameterSpec(8*GCM_TAG_LENGTH, nonce);
	try {
	    cipher.init(Cipher.ENCRYPT_MODE, key, spec);
	    cipher.updateAAD(additional_data, 0, additional_data.length);
	    cipher.doFinal(plaintext, 0, plaintext.length, record, 0);
	    if (debug != null && Debug.isOn(strings[4])) {
		HexDumpEncoder hd = new HexDumpEncoder();
		System.out.println(strings[27]);
		dump(hd, record);
	    }
	} catch (Exception e) {
	    throw new RuntimeException(strings[1] + e.getMessage());
	}

	// nonce explicit + encrypted content and tag
	byte[] result = new byte[record.length + nonce_explicit.length];
	System.arraycopy(nonce_explicit, 0, result, 0, nonce_explicit.length);
	System.arraycopy(record, 0, result, nonce_explicit.length, record.length);

	sequence.increment();

	int newLim = pos + result.length;
	bb.limit(newLim);
	bb.position(pos);
	bb.put(result, 0, result.length);
	bb.position(newLim);
	return result.length;
    }
    
    /**
     * Decrypt a buffer.
     * 
     * @param buf
     *   Contains the data to decrypt.
     * @param pos
     *   The offset from the start of the buffer to the data.
     * @param len
     *   The length of the data to decrypt.
     * @param tagLen
     *   The length of the data that must remain after the padding
     * @param ContentType
     *   The content type of this record
     * 
     * @return the content size of the decrypted data.
     * 
     * @exception BadPaddingException
     *   if the decrypted data does not have expected padding bytes.
     */
    int decrypt(byte[] buf, int pos, int len, int tagLen, byte ContentType)
						throws BadPaddingException {

	if (cipher == null) {
	    return len;
	}
	if (isGcm(cipher)) {
	    return decryptAead(buf, pos, len, ContentType);
	}
	try {
	    int newlen = cipher.update(buf, pos, len, buf, pos);
	    if (newlen != len) {
		throw new RuntimeException(strings[12] + cipher.getProvider().getName());
	    }

	    if (debug != null && Debug.isOn(strings[4])) {
		HexDumpEncoder hd = new HexDumpEncoder();
		dump(hd, buf, pos, newlen);
	    }

	    if (blockSize != 0) {
		newlen = removePadding(buf, pos, newlen, tagLen, blockSize, config);
		
		//
		// drop the explicit IV in front of the data
		// 
		if (config.v >= ProtocolVersion.TLS11.v) {
		    if (newlen < blockSize) {
			throw new BadPaddingException(strings[11]);
			}
		    System.arraycopy(buf, pos + blockSize, buf, pos, newlen - blockSize);
		    newlen -= blockSize;
		}
	    }
	    return newlen;
	} catch (ShortBufferException e) {
	    // buffer is pre-allocated to the correct length. Should not happen.
	    throw new ArrayIndexOutOfBoundsException(e.toString());
	}
    }

    int decrypt(ByteBuffer bb, int tagLen, byte ContentType)
						throws BadPaddingException {
	int newlen;
	int len = bb.remaining();
	if (cipher == null) {
	    bb.position(bb.limit());
	    return len;
	}
	if (isGcm(cipher)) {
	    if (len < 8 + GCM_TAG_LENGTH) {
		throw new BadPaddingException("Insufficient record length");
	    }
	    return decryptAeadBuffer(bb, ContentType);
	}
	try {
	    int pos = bb.position();
	    ByteBuffer outBuf = bb.duplicate();
	    newlen = cipher.update(outBuf, bb);
	    if (newlen != len) {
	       throw new RuntimeException(strings[12] + cipher.getProvider().getName());

	    }
	    if (debug != null && Debug.isOn(strings[4])) {
		try {
		    HexDumpEncoder hd = new HexDumpEncoder();
		    System.out.println(strings[13] + newlen);
		    ByteArrayOutputStream bOut =
			new ByteArrayOutputStream();
		    hd.encodeBuffer((ByteBuffer)bb.duplicate().position(
								    pos),
				    bOut);
		    System.out.println(bOut.toString(strings[14]));
		} catch (IOException e) {
		    // ignore
		}
	    }
	    if (blockSize != 0) {
		bb.position(pos);
		newlen = removePadding(bb, tagLen, blockSize, config);
		
		//
		// drop the explicit IV in front of the data
		// 
		if (config.v >= ProtocolVersion.TLS11.v) {
		    if (newlen < blockSize) {
			throw new BadPaddingException(strings[11]);
			}
		    byte tmpBuf[] = null; 
		    int blim = bb.limit();
		    if (bb.hasArray()) {
			int off = bb.arrayOffset();
			tmpBuf = bb.array();
			System.arraycopy(tmpBuf, pos + off + blockSize,
					tmpBuf, pos + off, blim - pos - blockSize);
			bb.limit(blim - blockSize);
		    } else {
			tmpBuf = new byte[blim - pos - blockSize];
			bb.position(pos + blockSize);
			bb.get(tmpBuf);
			bb.position(pos);
			bb.put(tmpBuf);
			bb.limit(blim - blockSize);
		    }
		    bb.position(bb.limit());
		}
	    }
	    return newlen;
	} catch (ShortBufferException e) {
	    // buffer pre-allocated to the correct size
	    RuntimeException newe = new RuntimeException(e.toString());
	    newe.initCause(e);
	    throw newe;
	}
    }

    /**
     * Pad the data to the proper length.
     * 
     * @return the content size of the padded data.
     */
    private static int addPadding(byte[] buf, int offset, int len,
	    int blockSize) {
	byte padding_length;
	int newlen;

	// add 1 for the length byte
	newlen = len + 1;
	if ((newlen % blockSize) != 0) {
	    newlen += blockSize - 1;
	    newlen -= newlen % blockSize;
	}
	padding_length = (byte) (newlen - len);

	if (buf.length < offset + newlen) {
	    throw new IllegalArgumentException(strings[19]);
	}
	int i = offset + len;
	for (int k = 0; k < padding_length; k++, i++) {
	    buf[i] = (byte) (padding_length - 1);
	}
	return newlen;
    }

    private static int addPadding(ByteBuffer bb, int blockSize) {
	int len = bb.remaining();
	int pos = bb.position();
	byte padding_length;
	int newlen;

	//
	// addPadding() increases the length of the data for
	// TLS padding. we will add 1 for the length byte
	//
	newlen = len + 1;
	if ((newlen % blockSize) != 0) {
	    newlen += blockSize - 1;
	    newlen -= newlen % blockSize;
	}
	padding_length = (byte) (newlen - len);
	// write back to the input buffer
	bb.limit(newlen + pos);
	int i = pos + len;
	for (int k = 0; k < padding_length; k++, i++) {
	    bb.put(i, (byte)(padding_length - 1));
	}
	bb.position(i);
	bb.limit(i);
	return newlen;
    }

    /**
     * Counts matching and non-matching bytes, always examining 257 bytes
     * by cycling over the data.
     */
    private static int[] countBytes(byte[] buf, int offset, int len,
	    byte padding_length) {
	if (len <= 0) {
	    throw new RuntimeException(strings[33]);
	}
	int[] results = {0, 0}; // foundBadBytes, goodBytes
	int idx = 0;
	while (idx <= 256) {
	    for (int jdx = 0; jdx < len && idx <= 256; jdx++, idx++) {
		if (buf[offset + jdx] != padding_length) {
		    results[0]++;
		} else {
		    results[1]++;
		}
	    }
	}
	return results;
    }

    private static int[] countBytes(ByteBuffer bb, byte padding_length) {
	boolean hasLen = bb.hasRemaining();
	if (!hasLen) {
	    throw new RuntimeException(strings[28]);
	}
	int[] results = {0, 0}; // foundBadBytes, goodBytes

	bb.mark();
	int idx = 0;
	while (idx <= 256) {
	    for (; bb.hasRemaining() && idx <= 256; idx++) {
		if (bb.get() != padding_length) {
		    results[0]++;
		} else {
		    results[1]++;
		}
	    }
	    bb.reset();
	}
	return results;
    }

    /**
     * The caller should ensure len is no greater than buf.length.
     */
    private static int removePadding(byte[] buf, int offset, int len,
	    int tagLen, int blockSize, ProtocolVersion config)
					throws BadPaddingException {
	int[] results;
	// last byte is the padding length
	int padding_length = buf[offset + len - 1] & 0xFF;
	int newlen = len - (padding_length + 1);

	if ((newlen - tagLen) >= 0) {
	    // check the padding data
	    // SSLv3 does not define the content of the padding except the
	    // length, so no additional padding array check for SSLv3.
	    results = countBytes(buf, offset+newlen, padding_length+1,
		(byte)(padding_length & 0xFF));
	} else {
	    // count over the whole data anyway before failing
	    countBytes(buf, offset, len, (byte)(padding_length & 0xFF));
	    throw new BadPaddingException(strings[16]
					+ padding_length);
	}
	if (config.v >= ProtocolVersion.TLS10.v) {
	    if (results[0] != 0) {
		  throw new BadPaddingException(strings[17]);
	    }
	} else {
	    if (padding_length > blockSize) {
		throw new BadPaddingException(strings[18]);
	    }
	}
	return newlen;
    }

    /*
     * Remove the padding from the buffer and return the length of the
     * remaining data; position and limit are set to its end.
     */

    private static int removePadding(ByteBuffer bb, int tagLen,
	    int blockSize, ProtocolVersion config)
	    throws BadPaddingException {
	int[] results;
	int len = bb.remaining();
	int pos = bb.position();
        // maximum length is 255, unsigned.
	int padding_length = bb.get(pos + len - 1) & 0xFF;
	int newlen = len - (padding_length + 1);

	if ((newlen - tagLen) >= 0) {
	    // check the padding data
	    // SSLv3 does not define the content of the padding except the
	    // length, so no additional padding array check for SSLv3.
	    results = countBytes((ByteBuffer)bb.duplicate().position(pos + newlen),
				    (byte)(padding_length & 0xFF));
	}
	else {
	    countBytes(bb.duplicate(), (byte)(padding_length & 0xFF));
	    throw new BadPaddingException(strings[16]
		    + padding_length);
	}
	if (config.v >= ProtocolVersion.TLS10.v) {
	    if (results[0] != 0) {
		throw new BadPaddingException(strings[17]);
	    }
	} else {
	    if (padding_length > blockSize) {
		throw new BadPaddingException(strings[18]);
	    }	    
	}
	bb.position(pos + newlen); // pos of the mac
	bb.limit(pos + newlen);

	return newlen;
    }

    byte[] doFinal(byte[] buf) {
	try {
	    return cipher.doFinal(buf);
	} catch (Exception e) {
	    return null;
	}
    }

    // Close, dispose the cipher underneath.
    void close() {
	try {
	    if (cipher != null)
		doFinal(new byte[0]); // a failure here (GCM) must not skip the key removal
	    if (key != null && key instanceof P11Key) {
		if (debug != null && Debug.isOn(strings[5])) {
		    System.out.println(strings[20]);
		}
		((P11Key) key).rm();
	    }
	} catch (Exception e) {
	    // discard as we are closing
	}
    }
    
    /**
     * Does this cipher use block padding?
     */
    boolean isBlockPadded() {
	return blockPadded;
    }

    boolean isNull() {
	return cipher == null;
    }
    
    boolean isLengthValid(int dataLen, int recordLen) {
	if (!blockPadded) {
	    return (recordLen >= dataLen) ? true : false;
	}
	// Check of record is a multiple of cipher block length. 
	if ((recordLen % this.blockSize) == 0) {
	    int minPad = dataLen+1;
	    minPad = (minPad >= this.blockSize) ? minPad : this.blockSize;
	    if (config.v >= ProtocolVersion.TLS11.v) {
		minPad += this.blockSize;
	    }
	    return ((recordLen >= minPad) ? true : false);
	}
	return false;
    }
    
    private int encryptAead(byte[] tbuf, int pos, int len, byte ContentType) {

	// prepare content
	byte[] plaintext = new byte[len];
	System.arraycopy(tbuf, pos, plaintext, 0, len);

	// prepare nonce explicit
	byte[] nonce_explicit = new byte[8];
	random.nextBytes(nonce_explicit);

	// additional_data
	byte[] additional_data = buildAad(sequence.toByteArray(), ContentType, len);

	// nonce
	byte[] iv = ((IvParameterSpec) paramSpec).getIV();
	byte[] nonce = buildNonce(iv, nonce_explicit);

	if (debug != null && Debug.isOn(strings[4])) {

	    HexDumpEncoder hd = new HexDumpEncoder();
	    System.out.println(strings[6]);
	    dump(hd, nonce);
	    System.out.println(strings[9]);
	    dump(hd, additional_data);
	    System.out.println(strings[3] + len);
	    dump(hd, plaintext);
	}

	// gcm encrypted record chunk
	byte[] record = new byte[len + GCM_TAG_LENGTH];
	GCMParameterSpec spec = new GCMParameterSpec(8*GCM_TAG_LENGTH, nonce);

	try {
	    cipher.init(Cipher.ENCRYPT_MODE, key, spec);
	    if (debug != null && Debug.isOn(strings[5])) {
         	System.out.println(strings[8] + cipher.getAlgorithm()
         		+ strings[0]
         		+ cipher.getProvider());
            }
	    cipher.updateAAD(additional_data, 0, additional_data.length);
	    cipher.doFinal(plaintext, 0, len, record, 0);
	} catch (Exception e) {
	    throw new RuntimeException(strings[1] + e.getMessage());
	}

	// nonce explicit + encrypted content and tag
	byte[] result
		= new byte[len + GCM_TAG_LENGTH + nonce_explicit.length];
	System.arraycopy(nonce_explicit, 0, result, 0, nonce_explicit.length);
	System.arraycopy(record, 0, result, nonce_explicit.length, record.length);

	System.arraycopy(result, 0, tbuf, pos, result.length);

	if (debug != null && Debug.isOn(strings[4])) {
	    HexDumpEncoder hd = new HexDumpEncoder();
	    System.out.println(strings[2] + record.length);
	    dump(hd, record);
	}

	sequence.increment();

	// return the encrypted length
	return result.length;
    }

    private int decryptAeadBuffer(ByteBuffer bb, byte ContentType) {
	int pos = bb.position();
	int blim = bb.limit();

	byte[] nonce_explicit = new byte[8];
	for (int i = 0; i < 8; i++) {
	    nonce_explicit[i] = bb.get(pos + i);
	}

	// nonce
	byte[] iv = ((IvParameterSpec) paramSpec).getIV();
	byte[] nonce = buildNonce(iv, nonce_explicit);

	int ciphertext_len = blim - pos - nonce_explicit.length - GCM_TAG_LENGTH;
	byte[] additional_data = buildAad(sequence.toByteArray(), ContentType,
			    ciphertext_len);

	byte[] ciphertext = new byte[ciphertext_len + GCM_TAG_LENGTH];
	byte[] plaintext = new byte[ciphertext_len];

	for (int i = 0; i < ciphertext_len + GCM_TAG_LENGTH; i++) {
	    ciphertext[i] = bb.get(pos + 8 + i);
	}

	try {
	    GCMParameterSpec spec = new GCMParameterSpec(8*GCM_TAG_LENGTH, nonce);
	    cipher.init(Cipher.DECRYPT_MODE, key, spec);
	    if (debug != null && Debug.isOn(strings[5])) {
		System.out.println(strings[8] + cipher.getAlgorithm()
			+ strings[0]
			+ cipher.getProvider());
	    }
	    cipher.updateAAD(additional_data, 0, additional_data.length);
	    cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
	} catch (Exception e) {
	    throw new RuntimeException(strings[22] + e.getMessage());		
	}

	if (debug != null && Debug.isOn(strings[4])) {
	    HexDumpEncoder hd = new HexDumpEncoder();
	    System.out.println(strings[21]);
	    dump(hd, nonce);
	    System.out.println(strings[25]);
	    dump(hd, additional_data);
	    System.out.println(strings[24] + plaintext.length);
	    dump(hd, plaintext);
	}

	// overwrite the record with the plaintext
	bb.position(pos);
	bb.put(plaintext, 0, ciphertext_len);
	bb.limit(pos + ciphertext_len);

	sequence.increment();
	return ciphertext_len;      // the length of plaintext
	}
    
    /*
     * Decrypt a GCM record held in the array; the plaintext is written
     * back at the same offset.
     */
    private int decryptAead(byte[] tbuf, int pos, int len, byte ContentType)
				    throws BadPaddingException {
	if (len < 8 + GCM_TAG_LENGTH) {
	    throw new BadPaddingException("Insufficient record length");
	}
	byte[] ciphertext = new byte[len];
	System.arraycopy(tbuf, pos, ciphertext, 0, len);

	byte[] nonce_explicit = new byte[8];
	System.arraycopy(ciphertext, 0, nonce_explicit, 0, nonce_explicit.length);

	// nonce
	byte[] iv = ((IvParameterSpec) paramSpec).getIV();
	byte[] nonce = buildNonce(iv, nonce_explicit);

	byte[] enc = new byte[ciphertext.length - nonce_explicit.length];
	System.arraycopy(ciphertext, nonce_explicit.length, enc, 0, enc.length);
	byte[] additional_data = buildAad(sequence.toByteArray(), ContentType,
				enc.length - GCM_TAG_LENGTH);
	ciphertext = enc;

	byte[] plaintext = new byte[ciphertext.length - GCM_TAG_LENGTH];

	if (debug != null && Debug.isOn(strings[4])) {
	    HexDumpEncoder hd = new HexDumpEncoder();
	    System.out.println(strings[21]);
	    dump(hd, nonce);
	    System.out.println(strings[25]);
	    dump(hd, additional_data);
	    System.out.println(strings[26] + ciphertext.length);
	    dump(hd, ciphertext);
	}

	try {
	    GCMParameterSpec spec = new GCMParameterSpec(8*GCM_TAG_LENGTH, nonce);
	    cipher.init(Cipher.DECRYPT_MODE, key, spec);
	    if (debug != null && Debug.isOn(strings[5])) {
		System.out.println(strings[8] + cipher.getAlgorithm()
			+ strings[0]
			+ cipher.getProvider());
	    }
	    cipher.updateAAD(additional_data, 0, additional_data.length);
	    cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
	} catch (Exception e) {
	    throw new RuntimeException(strings[22] + e.getMessage());		
	}

	if (debug != null && Debug.isOn(strings[4])) {
	    HexDumpEncoder hd = new HexDumpEncoder();
	    System.out.println(strings[24] + plaintext.length);
	    dump(hd, plaintext);
	}

	// length of the decrypted fragment
	int fragLen = len - 8 - GCM_TAG_LENGTH;

	System.arraycopy(plaintext, 0, tbuf, pos, plaintext.length);
	sequence.increment();
	return fragLen;
    }
    
    private boolean isGcm(Cipher cipher) {
	return cipher.getAlgorithm().equalsIgnoreCase(strings[10]);
    }

    private byte[] buildAad(byte[] seq, byte contentType, int len) {
	byte[] aad = new byte[13];
	System.arraycopy(seq, 0, aad, 0, seq.length);
	aad[8] = contentType;
	aad[9] = config.major;
	aad[10] = config.minor;
	aad[aad.length - 2] = (byte) (len >> 8);
	aad[aad.length - 1] = (byte) len;
	return aad;
    }

    private byte[] buildNonce(byte[] iv, byte[] nonce_explicit) {
	byte[] nonce = new byte[12];
	int fixedLen = iv.length;
	System.arraycopy(iv, 0, nonce, 0, fixedLen);
	System.arraycopy(nonce_explicit, 0, nonce, fixedLen, 8);
	return nonce;
    }
    
    /*
     * Private dump method for debugging
     * 
     * @param hd
     * @param buf
     */
    private static void dump(HexDumpEncoder hd, byte[] buf) {
	ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	if (buf == null) {
	    System.out.println(strings[15]);
	} else {
	    try {
		hd.encodeBuffer(buf, bOut);
		System.out.println(bOut.toString(strings[14]));
		bOut.reset();
	    } catch (IOException e) {
	    }
	}
    }

    /*
     * Private dump method for debugging
     * 
     * @param hd
     * @param buf
     * @param pos
     * @param len
     */
    private static void dump(HexDumpEncoder hd, byte[] buf, int pos, int len) {
	byte[] tmpBuf = new byte[len];
	System.arraycopy(buf, pos, tmpBuf, 0, len);
	dump(hd, tmpBuf);
    }

    private static void dump(HexDumpEncoder hd, ByteBuffer bb) {
	ByteArrayOutputStream bOut = new ByteArrayOutputStream();

	if (bb.limit() == 0) {
	    System.out.println(strings[15]);
	} else {
	    try {
		hd.encodeBuffer(bb, bOut);
		System.out.println(bOut.toString(strings[14]));
		bOut.reset();
	    } catch (IOException e) {
	    }
	}
    }


    private static char[] toXorChars(String input) {
	char[] cAry = input.toCharArray();
	char[] cXor = cAry;
	if (cAry.length < 2) {
	    if (cAry.length == 0) {
		return cXor;
	    }
	    cXor[0] = (char) (cXor[0] ^ 100);
	    return cXor;
	}
	return cXor;
    }

    private static String toXorString(char[] input) {
	int len = input.length;
	char[] cXor = input;
	for (int i = 0; i < len; i++) {
	    int c;
	    switch (i % 5) {
		case 0: c = (int) '.'; break;
		case 1: c = (int) 'j'; break;
		case 2: c = (int) 'X'; break;
		case 3: c = (int) '6'; break;
		default: c = (int) 'd';
	    }
	    cXor[i] = (char) (cXor[i] ^ c);
	}
	return new String(cXor).intern();
    }
}
