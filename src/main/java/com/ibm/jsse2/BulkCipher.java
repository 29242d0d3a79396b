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

final class BulkCipher {

    private static final String[] strings;
    

	static final BulkCipher   nullCipher;
    private final static Debug debug;


    private final ProtocolVersion protocolVersion;
    private final Cipher          cipher;
    private final SecretKey       key;
    private int                   blockSize;
    private final boolean         explicitIv;
    private SecureRandom          random;
    private AlgorithmParameterSpec paramSpec;

    private SequenceNumber        sequence;
    
    static final int TAG_LENGTH = 16;

    static 
    {
    	// encoded string table
    	String[] encoded = {
    		"", "", "", "", "", "", "", "", "", "",
    		"", "", "", "", "", "", "", "", "", "",
    		"", "", "", "", "", "", "", "", "", "",
    		"", "", "", ""
    	};
    	String[] table = new String[34];
    	for (int n = 0; n < table.length; n++) {
    		table[n] = decode(toChars(encoded[n]));
    	}
    	strings = table;

    	nullCipher = new BulkCipher();
    	debug = Debug.getInstance(decode(toChars("")));
    }


    private BulkCipher() {
	protocolVersion = ProtocolVersion.NONE;
	cipher = null;
	explicitIv = false;
	key = null;
    }


    private BulkCipher(
		ProtocolVersion version, CipherSuite.CipherSpec suite,
		SecretKey key, IvParameterSpec iv, SecureRandom random,
		boolean encrypting) throws NoSuchAlgorithmException {
	    
	    try {
	    	this.protocolVersion = version;
	    	this.cipher = CryptoUtil.getCipher(suite.cipherName);
	    	this.key = key;
	    	int cipherMode = encrypting? Cipher.ENCRYPT_MODE:Cipher.DECRYPT_MODE;
	    	this.explicitIv = suite.explicitIv;
	    	this.random = random == null? CryptoUtil.getSecureRandom():random;
			
	    	if (iv == null) {
	    		if ((suite.ivLength != 0) && (cipherMode ==Cipher.DECRYPT_MODE) && 
							(version.value >= ProtocolVersion.TLS11.value)) {
	    			iv = cachedIv(suite.ivLength);
	    		}
	    	}	    
			this.paramSpec = iv;

			if (!isGcm(cipher)) {
				// not a GCM type
				// can use simple init
				cipher.init(cipherMode, key, iv, this.random);
				
				if (debug != null && Debug.isOn(strings[10])) {
					System.out.println(strings[9] + 
							suite.cipherName + strings[8] + cipher.getProvider());
				}
			} else {
				// is a GCM cipher, needs GCMParameterSpec
				byte[] emptyIv = {};
				byte[] aad = {1,1,1,1,1,1}; // dummy value
				GCMParameterSpec gcmspec = new GCMParameterSpec(128,emptyIv);
				cipher.init(cipherMode, key, gcmspec);
				cipher.updateAAD(aad, 0, aad.length);
			}
	
	    	blockSize = cipher.getBlockSize();
	    	if (blockSize == 1) {
	    		blockSize = 0;	// hack
	    	}
	    	
	    	// For TLS 1.1+ GCM mode, allocate a sequence counter that
	    	// goes into the additional authenticated data
	    	if ((version.value >= ProtocolVersion.TLS11.value) && isGcm(cipher))
	    		sequence = new SequenceNumber(version);
	    } catch (NoSuchAlgorithmException nsae) {
	    	throw nsae;
	    } catch (Exception ce) {
	    	throw new NoSuchAlgorithmException(strings[31] + suite, ce);
	    } catch (ExceptionInInitializerError iie) {
	    	throw new NoSuchAlgorithmException(strings[31] + suite, iie);
	    }
    }

    // figures out which BulkCipher to create, then creates it
    //
    static BulkCipher getInstance(ProtocolVersion version, 
    		CipherSuite.CipherSpec suite, SecretKey key, IvParameterSpec iv, 
    		SecureRandom random, boolean encrypting) 
    				throws NoSuchAlgorithmException {
	
	if (suite.enabled == false) {
	    throw new NoSuchAlgorithmException(strings[27]
					       + suite);
	}
	if (suite == CipherSuite.NULL)
	    return BulkCipher.nullCipher;
	return new BulkCipher(version, suite, key, iv, random, encrypting);
    }
    
    /* 
     * Tiny cache of zero-filled IVs, keyed by length
     */
    private static Hashtable<Integer, IvParameterSpec> ivCache;
    
    private static IvParameterSpec cachedIv(int length) {
    	if (ivCache == null)
    		ivCache = new Hashtable<Integer, IvParameterSpec>(5);
    	
    	IvParameterSpec iv = ivCache.get(length);
    	if (iv == null) {
    		iv = new IvParameterSpec(new byte[length]);
    		ivCache.put(length,iv);
    	}
    	
    	return iv;
    }


    int encrypt(byte buf[], int offset, int len, byte contentType) {
	if (cipher == null) {
	    return len;
	}

	if (isGcm(cipher))
		return encryptAead(buf, offset, len, contentType);
	
	
	try {
	    if (blockSize != 0) {
		if (this.protocolVersion.value >= ProtocolVersion.TLS11.value) {
		    byte[] tmp = new byte[blockSize];
		    random.nextBytes(tmp);

		    System.arraycopy(buf, offset, buf, offset + tmp.length, len);
		    System.arraycopy(tmp, 0, buf, offset, tmp.length);
		    len += tmp.length;
		}
		len = addPadding(buf, offset, len, blockSize);
	    }

	    if (debug != null && Debug.isOn(strings[6])) {
		HexDumpEncoder dump = new HexDumpEncoder();
		System.out.println(strings[25] + len);
		dump(dump, buf, offset, len);
	    }
	    
	    // encrypt buf to buf
	    int newLen = cipher.update(buf, offset, len, buf, offset);
	    if (newLen != len) {
		throw new RuntimeException(strings[23]
					   + cipher.getProvider().getName());
	    }
	    len = newLen;

	} catch (ShortBufferException e) {
	    throw new ArrayIndexOutOfBoundsException(e.toString());
	}

	return len;
    }
    
    // Encrypt len bytes from buffer and place the encrypted bytes back
    // into the buffer. That is, both the input and output parameters of the
    // ByteBuffer are updated accordingly. This method returns the number
    // of bytes that have been encrypted/updated.
    //
    int encrypt(ByteBuffer bb, Byte contentType) {
	int len = bb.remaining();
	if (cipher == null) {
	    bb.position(bb.limit());
	    return len;
	}
	
	if (isGcm(cipher))
		return encryptAeadBuffer(bb, contentType);

	try {
	    int offset = bb.position();
	    if (blockSize != 0) {
		if (protocolVersion.value >= ProtocolVersion.TLS11.value) {
		    byte[] tmp = new byte[blockSize];
		    random.nextBytes(tmp);

		    ByteBuffer ibb = null;

		    int lim = bb.limit();
		    if (bb.hasArray()) {
			// Shift the content inside the backing array.
			int off = bb.arrayOffset() + offset;
			byte[] bbary = bb.array();
			System.arraycopy(bbary, off,
				bbary, off + tmp.length, lim - offset);

			// Set the new limit.
			bb.limit(lim + tmp.length);
		    } else {
			// Buffer doesn't have a backing buffer.
			byte[] bbCopy = new byte[lim - offset];
			bb.get(bbCopy, 0, bbCopy.length);

			bb.position(offset + tmp.length);
			bb.limit(lim + tmp.length);

			bb.put(bbCopy);
		    }

		    // We've copied the data behind the reserved space for
		    // the explicit IV.  Reset the position of the buffer.
		    bb.position(offset);
		    bb.put(tmp);         // rolling the position on bb

		    // Need to update the position of the original bb.
		    bb.position(offset);
		}

		len = addPadding(bb, blockSize);

		// Reset the position of the variable bb to correspond
		// to the current bufOfs.
		bb.position(offset);
	    }

	    if (debug != null && Debug.isOn(strings[6])) {
		HexDumpEncoder hd = new HexDumpEncoder();

		System.out.println(strings[25] + len);
		dump(hd, bb);

		// Need to reset the position of the bb.
		bb.position(offset);
	    }

	    ByteBuffer eb = bb.duplicate();

	    // encrypt bb to bb
	    int newLen = cipher.update(eb, bb);
	    if (bb.position() != eb.position()) {
		throw new RuntimeException(strings[29]);
	    }
	    if (newLen != len) {
		throw new RuntimeException(strings[23]
		    + cipher.getProvider().getName());
	    }

	    len = newLen;
	} catch (ShortBufferException e) {
	    RuntimeException wrapped = new RuntimeException(e.toString());
	    wrapped.initCause(e);

	    throw wrapped;
	}

	return len;
    }

    // encrypt based on an AEAD cipher; the sequence counter goes into the aad
    int encryptAeadBuffer(ByteBuffer bb, byte contentType) {
    	int offset = bb.position();
    	int bufLen = bb.remaining();
    	int lim = bb.limit();
    	
    	// explicit part of the nonce, filled with random bytes
    	byte[] explicitNonce = new byte[8];
    	
    	random.nextBytes(explicitNonce);
    			
    	// the nonce is the implicit IV followed by the 8 explicit bytes
    	byte[] aad = buildAad(sequence.getSequence(),contentType,bufLen);
    	byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(),explicitNonce);  	
    	    	
    	byte[] tmpBuf = new byte[lim - offset]; // only encrypt the payload (not tag).
    	for (int n = 0; n < tmpBuf.length; n++) {
    		tmpBuf[n] = bb.get(offset + n);  	 
    	}
    	
    	if (debug != null && Debug.isOn(strings[6])) {
    		HexDumpEncoder hd = new HexDumpEncoder();

    		System.out.println(strings[19]);
    		System.out.println(strings[18]);
    		dump(hd, nonce);
    		System.out.println(strings[17]);
    		dump(hd, aad);
    		System.out.println(strings[16] + bufLen);
    		dump(hd, tmpBuf);
    	}
    	
    	byte [] encryptedBuf = new byte[lim - offset + TAG_LENGTH]; // room for the tag
    	
    	GCMParameterSpec gcmspec = new GCMParameterSpec(128, nonce);
    	
    	try {
    		cipher.init(Cipher.ENCRYPT_MODE, key, gcmspec);
    		cipher.updateAAD(aad, 0, aad.length);
    		
			cipher.doFinal(tmpBuf, 0, tmpBuf.length, encryptedBuf, 0);

			if (debug != null && Debug.isOn(strings[6])) {
				HexDumpEncoder hd = new HexDumpEncoder();
				System.out.println(strings[20]);
				dump(hd, encryptedBuf);
			}
			
    	} catch (Exception e) {
    		throw new RuntimeException(strings[15] + e.getMessage());
    	}
    	    	
    	int packetLen = encryptedBuf.length + explicitNonce.length;    	// not a valid AEAD record until we prepend the counter
    	byte[] packet = new byte[packetLen];
    	System.arraycopy(explicitNonce, 0, packet,0,explicitNonce.length);
    	System.arraycopy(encryptedBuf,0,packet,explicitNonce.length,encryptedBuf.length);
    	
    	sequence.advance();
    	// packet is a valid AEAD record, copy to bb
    	
    	lim = offset + packetLen;
    	bb.limit(lim);
    	bb.position(offset);
    	bb.put(packet, 0, packetLen);
    	// bb is the final representation of the record
    	bb.position(lim);

		return packetLen;
    }
    
    // decrypt and modify the buf 
    int decrypt(byte buf[], int offset, int len, int tagLen, byte contentType) throws BadPaddingException {
	if (cipher == null) {
		return len;
	}
	
	if (isGcm(this.cipher))
		return decryptAead(buf, offset, len, contentType);
	

	try {
	    int newLen = cipher.update(buf, offset, len, buf, offset);
	    if (newLen != len) {
		throw new RuntimeException(strings[23]
					   + cipher.getProvider().getName());
	    }

	    if (debug != null && Debug.isOn(strings[6])) {
		HexDumpEncoder dump = new HexDumpEncoder();
		dump(dump, buf, offset, newLen);
	    }

	    if (blockSize != 0) {
		len = removePadding(buf, offset, newLen, tagLen,
		    blockSize, protocolVersion);

		if (this.protocolVersion.value >= ProtocolVersion.TLS11.value) {
		    if (len < blockSize) {
			throw new BadPaddingException(strings[22]);
		    }

		    // discard the explicit IV
		    System.arraycopy(
			    buf, offset + blockSize, buf, offset,
			    len - blockSize);
		    len -= blockSize;
		}
	    } else {
		len = newLen;
	    }
	} catch (ShortBufferException e) {
	    throw new ArrayIndexOutOfBoundsException(e.toString());
	}

	return len;
    }

    // Decrypt the content in the ByteBuffer.  The padding is checked
    // in place in the original ByteBuffer.
    int decrypt(ByteBuffer bb, int tagLen,
	    byte contentType) throws BadPaddingException {
		int len = bb.remaining();
		if (cipher == null) {
		    bb.position(bb.limit());
		    return len;
		}
	
		if (isGcm(this.cipher)) {
			if (len < 8 + TAG_LENGTH) {
				throw new BadPaddingException("Invalid AEAD record length: " + len);
			}
			return decryptAeadBuffer(bb, contentType);
		}
	
		try {
		    int offset = bb.position();
		    ByteBuffer temp = bb.duplicate();
		    int newLen = cipher.update(temp, bb);
		    if (newLen != len) {
			throw new RuntimeException(strings[23]
						   + cipher.getProvider().getName());
		    }
		    
		    if (debug != null && Debug.isOn(strings[6])) {
			try {
				HexDumpEncoder dump = new HexDumpEncoder();
	
			    System.out.println(strings[32] + newLen);
	
			    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	        	temp = bb.duplicate();
			    temp.position(offset);
			    dump.encodeBuffer(temp, bOut);
			    System.out.println(bOut.toString(strings[0]));
			} catch (IOException e) { }
		    }
	
		    if (blockSize != 0) {
			bb.position(offset);
			newLen = removePadding(bb, tagLen, blockSize, protocolVersion);
	
			if (this.protocolVersion.value >= ProtocolVersion.TLS11.value) {
			    if (newLen < blockSize) {
			        throw new BadPaddingException(strings[22]);
			    }
	
			    // discard the explicit IV
			    ByteBuffer origByteBuffer = null;
			    int lim = bb.limit();
			    if (bb.hasArray()) {
	
			        // Shift the content inside the backing array.
			        int off = bb.arrayOffset();
			        byte[] bbary = bb.array();
			        System.arraycopy(bbary, off + offset + blockSize,
				    bbary, off + offset, lim - offset - blockSize);
	
			        // Set the new limit.
			        bb.limit(lim - blockSize);
			    } else {
			        // Buffer doesn't have a backing buffer.
			        byte[] bbCopy = new byte[lim - offset - blockSize];
			        bb.position(offset + blockSize);
			        bb.get(bbCopy);
			        bb.position(offset);
			        bb.put(bbCopy);
			        bb.limit(lim - blockSize);
			    }
	
			    // exclude the IV in this buffer
			    bb.position(bb.limit());
			}
		    }
	
		    return newLen;
		} catch (ShortBufferException e) {
		    RuntimeException wrapped = new RuntimeException(e.toString());
		    wrapped.initCause(e);

		    throw wrapped;
		}
	    }

    private int decryptAeadBuffer(ByteBuffer bb, byte contentType) {
    	int offset = bb.position();
    	int lim = bb.limit();
    	
    	// extract the session counter from the record
    	byte[] explicitNonce = new byte[8];
    	for (int i=0; i < explicitNonce.length; i++)
    		explicitNonce[i] = bb.get(offset + i);
    			
    	byte[] nonce = buildNonce(
    			((IvParameterSpec)paramSpec).getIV(),explicitNonce);
    	
    	// remove 8 bytes from the remaining packet so we can decrypt it
    	
    	int packetLen = lim - offset;
    	int payloadLen = packetLen - explicitNonce.length - TAG_LENGTH;
    	byte[] aad = buildAad(sequence.getSequence(),contentType,payloadLen);
    	
    	
    	byte[] tmpBuf = new byte[payloadLen + TAG_LENGTH]; // get the encrypted buffer
    	byte[] decryptedBuf = new byte[payloadLen];

    	for (int i=0; i < payloadLen + TAG_LENGTH; i++) {
    		tmpBuf[i] = bb.get(offset + explicitNonce.length + i);
    	}
    	
    	try {
	    	// attempt decryption, let JCE detect MAC errors
    		GCMParameterSpec gcmspec = new GCMParameterSpec(128,nonce);
    		cipher.init(Cipher.DECRYPT_MODE, key, gcmspec); // repeat
    		if (debug != null && Debug.isOn(strings[10])) {
				System.out.println(strings[9] + 
						cipher.getAlgorithm() + strings[8] + cipher.getProvider());
			}
    		cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(tmpBuf, 0, tmpBuf.length, decryptedBuf, 0);
		} catch (Exception e1) {
			throw new RuntimeException(strings[3] + e1.getMessage());
		}
		
		if (debug != null && Debug.isOn(strings[6])) {
			HexDumpEncoder hd = new HexDumpEncoder();

			System.out.println(strings[7]);
			System.out.println(strings[4]);
			dump(hd, nonce);
			System.out.println(strings[2]);
			dump(hd, aad);
			System.out.println(strings[5] + decryptedBuf.length);
			dump(hd, decryptedBuf);
		}
		
		bb.put(decryptedBuf,0,payloadLen);
		bb.limit(offset + payloadLen);

    	sequence.advance();
		
		return payloadLen;
					
    }
    
    
    // decrypt for an AEAD ciphersuite
    private int decryptAead(byte buf[], int offset, int len, byte contentType) throws BadPaddingException {
    	// GCM special: extract the session counter from the record 
    	
    	if (len < 8 + TAG_LENGTH) {
    		throw new BadPaddingException("Invalid AEAD record length: " + len);
    	}
    	
    	byte[] record = new byte[len];
    	System.arraycopy(buf, offset, record,0,len);
    	
    	byte[] explicitNonce = new byte[8];
    	System.arraycopy(record, 0, explicitNonce, 0, explicitNonce.length);
    	
    	byte[] nonce = buildNonce(
    			((IvParameterSpec)paramSpec).getIV(),explicitNonce);
    	
    	// remove 8 bytes from the remaining packet so we can decrypt it
    	
    	// peel off first 8 bytes of the encrypted!! record
    	byte[] encrypted = new byte[record.length - explicitNonce.length];
    	System.arraycopy(record, explicitNonce.length,
    			encrypted, 0, encrypted.length);
    	
    	// compute the aad based on the session, protocol and version
    			
    	byte[] aad = buildAad(sequence.getSequence(),
    			contentType,encrypted.length - TAG_LENGTH);
    	
    	// the plaintext is the ciphertext without the 16 byte tag
    	byte[] decryptedBuf = new byte[encrypted.length - TAG_LENGTH];
    	
    	if (debug != null && Debug.isOn(strings[6])) {
			HexDumpEncoder hd = new HexDumpEncoder();

			System.out.println(strings[7]);
			System.out.println(strings[4]);
			dump(hd, nonce);
			System.out.println(strings[2]);
			dump(hd, aad);
			System.out.println(strings[14] + encrypted.length);
			dump(hd, encrypted);
		}
		
    	try {
    		GCMParameterSpec gcmspec = new GCMParameterSpec(128,nonce);
    		cipher.init(Cipher.DECRYPT_MODE, key, gcmspec);
    		if (debug != null && Debug.isOn(strings[10])) {
				System.out.println(strings[9] + 
						cipher.getAlgorithm() + strings[8] + cipher.getProvider());
			}
    		cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(encrypted, 0, encrypted.length, decryptedBuf, 0);
    	} catch (Exception e) {
    		throw new RuntimeException(strings[3] + e.getMessage());	
    	}
    	
    	if (debug != null && Debug.isOn(strings[6])) {
    		HexDumpEncoder hd = new HexDumpEncoder();
    		System.out.println(strings[5] + decryptedBuf.length);
    		dump(hd, decryptedBuf);
    	}

    	// remove 24 bytes from the buffer (8 octet counter + 16 octet tag) len
    	int newLen = len - explicitNonce.length - TAG_LENGTH;
    	System.arraycopy(decryptedBuf, 0, buf, offset, decryptedBuf.length);
    	
    	sequence.advance();
    	
    	return newLen;
    }
    
    private boolean isGcm(Cipher c) {
    	return c.getAlgorithm().equalsIgnoreCase(strings[33]);
    }
    
    
    private byte[] buildAad(byte[] sequenceNumber, byte contentType, int bufLen) {
    	byte[] aad = new byte[13];
    	System.arraycopy(sequenceNumber,0,aad,0,sequenceNumber.length);
    	aad[8] =  contentType;
    	aad[9] = protocolVersion.major;
    	aad[10] = protocolVersion.minor;
    	aad[aad.length - 2] = (byte)(bufLen >> 8 & 0xff);
    	aad[aad.length - 1] = (byte)(bufLen & 0xff);
    	return aad;
    }
    
    
    private byte[] buildNonce(byte[] salt, byte[] explicitNonce) {
    	byte[] nonce = new byte[12];
    	int pos = salt.length;
    	System.arraycopy(salt,0,nonce,0,pos);
    	System.arraycopy(explicitNonce,0,nonce,pos,explicitNonce.length);
    	    	
    	return nonce;
    }

    // returns the padded length
    private static int addPadding(byte[] buf, int offset, int len,
	    int blockSize) {

	int newlen = len + 1;
	if (newlen % blockSize != 0) {
	    newlen = newlen + (blockSize - 1);
	    newlen = newlen - (newlen % blockSize);
	}
	byte pad = (byte)(newlen - len);

	if (buf.length < (newlen + offset)) {
	    throw new IllegalArgumentException(strings[24]);
	}

	offset = offset + len;
	for (int i = 0; i < pad; i++) {
	    buf[offset++] = (byte)(pad - 1);
	}
	
	return newlen;
    }

    // Apply the padding to the specified ByteBuffer.  Please make sure
    // the buffer's limit is the position for padding.  For safety, please
    // reserve enough space in the backing array for Pad when constructing
    // the ByteBuffer.
    private static int addPadding(ByteBuffer bb, int blockSize) {

		int len = bb.remaining();
		int offset = bb.position();
	
		int newlen = len + 1;
		if (newlen % blockSize != 0) {
		    newlen = newlen + (blockSize - 1);
		    newlen = newlen - (newlen % blockSize);
		}
		byte pad = (byte)(newlen - len);
	
		// Extend the limit of the ByteBuffer.
		bb.limit(newlen + offset);
	
		offset = offset + len;
		for (int i = 0; i < pad; i++) {
		    bb.put(offset++, (byte)(pad - 1));
		}
	
		// move the position to let the recipent check padding.
		bb.position(offset);
	
		// kickout the remaining.
		bb.limit(offset);
	
		return newlen;
    }


    /* returns { #invalid bytes, #valid bytes } */
    private static int[] scanPadding(byte[] buf, int offset,
	    int len, byte pad) {
	if (len <= 0) {
	    throw new RuntimeException(strings[28]);
	}

	// scan a fixed number of bytes regardless of the padding length
	int[] results = {0, 0};	// #invalids, #valids
	int i = 0;
	while (i <= 256) {
	    int k = 0;
	    while ((k < len) && (i <= 256)) {
		if (buf[offset + k] != pad) {
		    results[0]= results[0] + 1;
		} else {
		    results[1]= results[1] + 1;
		}
		k++;
		i++;
	    }
	}
	return results;
    }

    /* returns { #invalid bytes, #valid bytes } */
    private static int[] scanPadding(ByteBuffer bb, byte pad) {
		if (!bb.hasRemaining()) {
		    throw new RuntimeException(strings[30]);
		}
	
		// scan a fixed number of bytes regardless of the padding length
		int[] results = {0, 0};    // #invalids, #valids
		int i;
		bb.mark();
		i = 0;
		while (i <= 256) {
		    while (bb.hasRemaining() && (i <= 256)) {
		        if (bb.get() != pad) {
		            results[0] = results[0] + 1;
		        } else {
		            results[1] = results[1] + 1;
		        }
		        i++;
		    }
		    bb.reset();
		}
	
		return results;
    }

    // returns the length of the data without the padding
    private static int removePadding(byte[] buf, int offset,
	    int len, int tagLen, int blockSize, ProtocolVersion ver)
						throws BadPaddingException {
	int padOffset = offset + len - 1;
	int padding = buf[padOffset] & 0xFF;
	int newlen = len - (padding + 1);

	if ((newlen - tagLen) < 0) {
	    // it is a bad packet anyway, strip as much as possible.
	    scanPadding(buf, offset, len, (byte)(padding & 0xFF));
	    throw new BadPaddingException(strings[11] + padding);
	}

	// check the padding data, note potential buffer under-run
	int[] results = scanPadding(buf, offset + newlen,
				    padding + 1, (byte)(padding & 0xFF));
	if (ver.value >= ProtocolVersion.TLS10.value) {
	    if (results[0] != 0) {
		throw new BadPaddingException(strings[13]);
	    }
	} else {  // SSL v3.0
	    if (padding > blockSize) {  // SSL does not allow excessive padding
		throw new BadPaddingException(strings[12]);
	    }
	}

	return newlen;
    }

    // Remove the padding from the specified ByteBuffer; position and limit
    // are set to the end of the un-padded data.
    private static int removePadding(ByteBuffer bb,
	    int tagLen, int blockSize, ProtocolVersion tlsv)
						throws BadPaddingException {

		int inLen = bb.remaining();
		int pos = bb.position();
	
		int padOfs = pos + inLen - 1;
		int padding = bb.get(padOfs) & 0xFF;
		int newlen = inLen - (padding + 1);
	
		if ((newlen - tagLen) < 0) {
		    // it is a bad packet anyway, strip as much as possible.
	
		    //
		    // Need to rewind the buffer position, as scanPadding
		    // will update it.
		    ByteBuffer temp = bb.duplicate();
	
		    scanPadding(temp, (byte)(padding & 0xFF));
	
		    throw new BadPaddingException(strings[11] + padding);
		}
	
		// check the padding data, stop at the potential buffer under-run
		ByteBuffer temp = bb.duplicate();
		temp.position(pos + newlen);
		int[] results = scanPadding(temp, (byte)(padding & 0xFF));
	
		if (tlsv.value >= ProtocolVersion.TLS10.value) {
		    if (results[0] != 0) {
		        throw new BadPaddingException(strings[13]);
		    }
		} else {  // SSL v3.0
		    if (padding > blockSize) {  // SSL does not allow excessive padding
		        throw new BadPaddingException(strings[12]);
		    }
		}
	
		// Return the un-padded length, the caller is responsible for reset
		// the output buffer position.
		bb.position(pos + newlen);
		bb.limit(pos + newlen);
	
		return newlen;
    }

    /* finishes the cipher on the given input; null on failure */
    byte[] doFinal(byte[] input) {
	try {
	    return cipher.doFinal(input);
	} catch (Exception e) {
	    return null;
	}
    }

    /* do some finalization work before release this cipher */
    void release() {
    	try {
    		if (cipher != null) {
    			doFinal(new byte[0]); // a failure here (GCM) must not skip the key removal
    		}
    		// need to check if key is P11Key
    		if (key != null && (key instanceof P11Key)) {
    			if (debug != null && Debug.isOn(strings[10])) {
    				System.out.println(strings[26]);
    			}
				((P11Key)key).rm();
    		}
    	}
    	catch (Exception e) { 
    		;
    	}
    }
    
    boolean isExplicitIv() {
	return explicitIv;
    }

    boolean isNullCipher() {
	return (cipher == null);
    }

    /*
     * Given the data size, can this buffer be sufficient for the intended
     * operations of this BulkCipher?
     */
    boolean isComplete(int tagLen, int bufLen) {
		if (!explicitIv) {
		    return bufLen >= tagLen;
		}
	
		if (bufLen % blockSize != 0) {
		    return false;
		}
	
		int size = tagLen + 1;
		if (size < blockSize) {
		    size = blockSize;
		}
	
	    if (this.protocolVersion.value >= ProtocolVersion.TLS11.value) {
			size = size + blockSize;  // explicit IV
	    }
	
		return bufLen >= size;
    }
    
    private int encryptAead(byte buf[], int offset, int len, byte contentType) {
    	byte[] fragment = new byte[len];
    	System.arraycopy(buf, offset, fragment,0,len);
    	
    	// explicit part of the nonce (8 bytes), filled with random bytes
    	byte[] explicitNonce = new byte[8];
    	random.nextBytes(explicitNonce);
    			
    	// the nonce is the implicit IV followed by the 8 explicit bytes
    	byte[] aad = buildAad(sequence.getSequence(),contentType,len);
    	byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(),explicitNonce);
    	    	
    	if (debug != null && Debug.isOn(strings[6])) {
			HexDumpEncoder hd = new HexDumpEncoder();

			System.out.println(strings[19]);
			System.out.println(strings[18]);
			dump(hd, nonce);
			System.out.println(strings[17]);
			dump(hd, aad);
			System.out.println(strings[16] + len); 
			dump(hd, fragment);
		}
    	
    	
    	byte [] encryptedBuf = new byte[len + TAG_LENGTH]; // room for the tag
    	
    	GCMParameterSpec gcmspec = new GCMParameterSpec(128, nonce);
    	
    	try {
    		cipher.init(Cipher.ENCRYPT_MODE, key, gcmspec);
    		if (debug != null && Debug.isOn(strings[10])) {
				System.out.println(strings[9] + 
						cipher.getAlgorithm() + strings[8] + cipher.getProvider());
			}
    		
    		cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(fragment, 0, len, encryptedBuf, 0);

				
    	} catch (Exception e) {
    		throw new RuntimeException(strings[15] + e.getMessage());
    	}
    	    	
    	int packetLen = encryptedBuf.length + explicitNonce.length;    	// not a valid AEAD record until we prepend the counter
    	byte[] packet = new byte[packetLen];
    	System.arraycopy(explicitNonce, 0, packet,0,explicitNonce.length);
    	System.arraycopy(encryptedBuf,0,packet,explicitNonce.length,encryptedBuf.length);
    	
    	System.arraycopy(packet, 0, buf, offset, packet.length);
    	
    	if (debug != null && Debug.isOn(strings[6])) {
			HexDumpEncoder hd = new HexDumpEncoder();

			System.out.println(strings[21] + encryptedBuf.length); 
			dump(hd, encryptedBuf);
		}
    	
    	sequence.advance();
    			
		return packetLen;
    	
    }

    // utility methods

    /*
     * helper routine to dump out a 8-bit bytebuffer in readable format
     */
    private static void dump(HexDumpEncoder dump, byte[] bytes) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	
		if (bytes == null) {
		    System.out.println(strings[1]);
		} else {
		    try {
		        dump.encodeBuffer(bytes, bOut);
		        System.out.println(bOut.toString(strings[0]));
		        bOut.reset();
		    } catch (IOException e) { }
		}
    }

    private static void dump(HexDumpEncoder dump, byte[] buf, int offset, int len) {
		byte[] b = new byte[len];
		System.arraycopy(buf, offset, b, 0, len);
		dump(dump, b);
    }

    private static void dump(HexDumpEncoder dump, ByteBuffer byteBuf) {
	ByteArrayOutputStream bOut = new ByteArrayOutputStream();

	if (byteBuf.limit() == 0) {
	    System.out.println(strings[1]);
	} else {
	    try {
		dump.encodeBuffer(byteBuf, bOut);
		System.out.println(bOut.toString(strings[0]));
		bOut.reset();
	    } catch (IOException e) { }
	}
    }

    // first step of decoding a string table entry
    private static char[] toChars(String s) {
    	char[] chars = s.toCharArray();
    	if (chars.length == 1) {
    		chars[0] ^= 0x16;
    	}
    	return chars;
    }

    // second step of decoding a string table entry: cyclic XOR mask
    private static String decode(char[] chars) {
    	if (chars.length == 0)
    		return "";
    	int n = 0;
    	do {
    		char mask;
    		switch (n % 5) {
    			case 0 : mask = 66; break;
    			case 1 : mask = 77; break;
    			case 2 : mask = 17; break;
    			case 3 : mask = 22; break;
    			default : mask = 22; break;
    		}
    		chars[n] ^= mask;
    		n++;
    	} while (n < chars.length);
    	return new String(chars).intern();
    }


}
