package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuites.CipherSuite;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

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
import javax.crypto.spec.IvParameterSpec;

final class RecordCipher {

	// Cipher that does nothing.
	static final RecordCipher nullCipher;

	private static final Debug debug;

	// Protocol version
	private final ProtocolVersion version;

	// Block or stream cipher. May be null for nullCipher instance.
	private final Cipher cipher;

	// Block or stream cipher key.
	private final SecretKey key;

	// Size of blocks (-> CBC mode), or 0 for stream mode and the null cipher
	private int blockSize;

	// Whether this RecordCipher uses an explicit IV.
	private final boolean explicitIv;

	private SecureRandom random;

	private AlgorithmParameterSpec paramSpec;

	private SequenceCounter sequenceCounter;

	static final int TAG_LENGTH = 16;

	private RecordCipher() {
		version = ProtocolVersion.TLS_MIN;
		cipher = null;
		explicitIv = false;
		key = null;
	}

	/**
	 * Create a RecordCipher for the given suite, key and IV. Throws
	 * NoSuchAlgorithmException if the cipher cannot be set up.
	 */
	private RecordCipher(ProtocolVersion version, CipherSuite suite,
			SecretKey key, IvParameterSpec iv, SecureRandom random,
			boolean encrypt) throws NoSuchAlgorithmException {
		try {
			this.version = version;
			cipher = CryptoUtil.getCipher(suite.algorithm);
			this.key = key;
			int direction = (encrypt) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			this.explicitIv = suite.explicitIv;
			if (random == null) {
				random = CryptoUtil.getSecureRandom();
			}
			this.random = random;
			
			if ((iv == null) && (suite.ivSize != 0)
					&& (direction == Cipher.DECRYPT_MODE)
					&& (version.code >= ProtocolVersion.TLS_V1_1.code)) {
				// decrypting with TLS v1.1 or later and no IV given: use a
				// zero IV
				iv = zeroIvSpec(suite.ivSize);
			}
			this.paramSpec = iv;

			if (!isGcm(cipher)) { // gcm forces the following code to be
									// skipped
				cipher.init(direction, key, iv, random);
				if (debug != null && Debug.isOn(strings[16])) {
					System.out.println(strings[13] + suite.algorithm
							+ strings[11] + cipher.getProvider());
				}
			} else {
				// dummy values; the real nonce and AAD are set per record
				byte[] dummyAAD = new byte[] { 0x01, 0x01, 0x01, 0x01, 0x01,
						0x01 };
				byte[] dummyNonce = new byte[] {};
				GCMParameterSpec gcmIvSpec = new GCMParameterSpec(128,
						dummyNonce);
				gcmIvSpec.setAAD(dummyAAD, 0, dummyAAD.length);
				cipher.init(direction, key, gcmIvSpec);
			}
			blockSize = cipher.getBlockSize();
			if (blockSize == 1) {
				blockSize = 0; // set to 0 to signal no padding
			}
			if ((version.code >= ProtocolVersion.TLS_V1_1.code)
					&& (isGcm(cipher))) {
				sequenceCounter = new SequenceCounter();
			}
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (Exception e) {
			throw new NoSuchAlgorithmException(strings[26] + suite, e);
		} catch (ExceptionInInitializerError e) {
			throw new NoSuchAlgorithmException(strings[26] + suite, e);
		}
	}

	static RecordCipher create(ProtocolVersion version, CipherSuite suite,
			SecretKey key, IvParameterSpec iv, SecureRandom random,
			boolean encrypt) throws NoSuchAlgorithmException {
		if (suite.supported == false) {
			throw new NoSuchAlgorithmException(strings[28] + suite);
		}
		if (suite == CipherSuites.NULL_SUITE) {
			return nullCipher;
		} else {
			return new RecordCipher(version, suite, key, iv, random, encrypt);
		}
	}

	private static Hashtable<Integer, IvParameterSpec> ivCache;

	private static IvParameterSpec zeroIvSpec(int size) {
		if (ivCache == null) {
			ivCache = new Hashtable<Integer, IvParameterSpec>(5);
		}
		Integer key = Integer.valueOf(size);
		IvParameterSpec spec = (IvParameterSpec) ivCache.get(key);
		if (spec == null) {
			spec = new IvParameterSpec(new byte[size]);
			ivCache.put(key, spec);
		}
		return spec;
	}

	/**
	 * Encrypt the data in data starting at offset and continuing for length
	 * bytes and write the encrypted version back into that buffer. Returns the
	 * number of ciphertext bytes, this will be length plus padding.
	 * 
	 * This method will change the contents of the data array and needs room
	 * for the explicit IV and the padding beyond length.
	 */
	int encrypt(byte[] data, int offset, int length, byte contentType) {
		if (cipher == null) { // null cipher
			return length;
		} else if (isGcm(cipher)) {
			return encryptGcm(data, offset, length, contentType);
		}
		try {
			if (blockSize != 0) { // pad if block cipher
				if (version.code >= ProtocolVersion.TLS_V1_1.code) {
					// if protocol version is TLS1.1 or later, need to add
					// explicit IV.
					byte[] iv = new byte[blockSize];
					random.nextBytes(iv);
					System.arraycopy(data, offset, data, offset + iv.length,
							length);
					System.arraycopy(iv, 0, data, offset, iv.length);
					length += iv.length;
				}
				length = addPadding(data, offset, length, blockSize);
			}

			if (debug != null && Debug.isOn(strings[6])) { // Dump crypto data
				HexDumpEncoder hexDump = new HexDumpEncoder(); // before
				System.out.println(strings[24] + length);
				dumpRange(hexDump, data, offset, length);
			}

			// encrypt
			int n = cipher.update(data, offset, length, data, offset);
			if (n != length) {
				throw new RuntimeException(strings[25]
						+ cipher.getProvider().getName());
			}

			return n;
		} catch (ShortBufferException e) {
			// should never happen
			throw new ArrayIndexOutOfBoundsException(e.toString());
		}
	}

	/**
	 * 
	 * Encrypts the remaining bytes of the ByteBuffer data and writes the
	 * encrypted version into that buffer. This method will change the content
	 * of the data ByteBuffer and needs room beyond its limit.
	 * 
	 * If the protocol version is equal to or later than TLSv1.1 and the cipher
	 * is a block cipher, a random IV is added before the data.
	 * 
	 * If the cipher uses GCM mode, this method calls encryptGcmBuffer
	 */
	int encryptBuffer(ByteBuffer data, Byte contentType) {
		int length = data.remaining();
		if (cipher == null) { // null cipher
			data.position(data.limit());
			return length;
		} else if (isGcm(cipher)) {
			return encryptGcmBuffer(data, contentType.byteValue());
		}
		try {
			int position = data.position();

			if (blockSize != 0) { // pad if block cipher
				if (version.code >= ProtocolVersion.TLS_V1_1.code) {
					// if protocol version is TLS1.1 or later, need to add
					// explicit IV.

					byte[] iv = new byte[blockSize];
					random.nextBytes(iv);
					byte[] cpArray = null;

					// The following code extends position + length + iv.length
					// bytes with first iv.length bytes set to iv for readyness
					// for update.
					int limit = data.limit();
					if (data.hasArray()) {
						int arrayOffset = data.arrayOffset();
						cpArray = data.array();
						System.arraycopy(cpArray, arrayOffset + position,
								cpArray, arrayOffset + position + iv.length,
								length);
						data.limit(limit + iv.length);
					} else { // data.hasArray()==false
						cpArray = new byte[length];
						data.get(cpArray, 0, length);
						data.position(position + iv.length);
						data.limit(limit + iv.length);
						data.put(cpArray);
					}
					data.position(position);
					data.put(iv);
					data.position(position);
				}
				length = addPaddingBuffer(data, blockSize);
				data.position(position);
			}

			if (debug != null && Debug.isOn(strings[6])) { // Dump crypto data
				HexDumpEncoder hexDump = new HexDumpEncoder(); // before
				System.out.println(strings[24] + length);
				dumpBuffer(hexDump, data);
				data.position(position);
			}

			// encrypt
			ByteBuffer in = data.duplicate();
			int n = cipher.update(in, data);
			if (data.position() != in.position()) {
				throw new RuntimeException(strings[27]);
			}
			if (n != length) {
				throw new RuntimeException(strings[25]
						+ cipher.getProvider().getName());
			}
			return n;
		} catch (ShortBufferException e) {
			// should never happen
			RuntimeException ex = new RuntimeException(e.toString());
			ex.initCause(e);
			throw ex;
		}
	}

	int encryptGcmBuffer(ByteBuffer data, byte record_type) {

		int pos = data.position();
		int recLen = 0, fragLen = data.remaining();
		int limit = data.limit();
		byte[] explicitNonce = new byte[8];
		random.nextBytes(explicitNonce); // Generate the explicit nonce

		// Generate the additionalAuthenticatedData
		byte[] additionalAuthenticatedData = buildAad(
				sequenceCounter.current(), record_type, fragLen);

		// Construct the nonce
		byte[] implicitNonce = ((IvParameterSpec) this.paramSpec).getIV();
		byte[] nonce = buildNonce(implicitNonce, explicitNonce);

		// Extract the data not including the explicit nonce and tag.
		byte[] fragment = new byte[limit - pos];
		for (int i = 0; i < fragment.length; i++) {
			fragment[i] = data.get(pos + i);
		}

		if (debug != null && Debug.isOn(strings[6])) {
			HexDumpEncoder hexDump = new HexDumpEncoder();
			System.out.println(strings[4]);
			dumpBytes(hexDump, nonce);
			System.out.println(strings[3]);
			dumpBytes(hexDump, additionalAuthenticatedData);
			System.out.println(strings[9] + fragLen);
			dumpBytes(hexDump, fragment);
		}

		byte[] result = new byte[limit - pos + TAG_LENGTH];
		// Initialize the cipher instance.
		GCMParameterSpec gcmIvSpec = new GCMParameterSpec(128, nonce);
		gcmIvSpec.setAAD(additionalAuthenticatedData, 0,
				additionalAuthenticatedData.length);
		try {
			cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmIvSpec);
			cipher.doFinal(fragment, 0, fragment.length, result, 0); // Encrypting
			if (debug != null && Debug.isOn(strings[6])) {
				HexDumpEncoder hexDump = new HexDumpEncoder();
				System.out.println(strings[8]);
				dumpBytes(hexDump, result);
			}
		} catch (Exception e) {
			throw new RuntimeException(strings[5] + e.getMessage());
		}
		byte[] gcmResult = new byte[result.length + explicitNonce.length];
		System.arraycopy(explicitNonce, 0, gcmResult, 0, explicitNonce.length);
		System.arraycopy(result, 0, gcmResult, explicitNonce.length,
				result.length);
		sequenceCounter.advance();

		recLen = pos + gcmResult.length;
		data.limit(recLen);
		data.position(pos);
		data.put(gcmResult, 0, gcmResult.length);
		data.position(recLen);
		return gcmResult.length;
	}

	/**
	 * Decrypt the data in data starting at offset and continuing to
	 * offset+length and write the decrypted data back into the data array. The
	 * data parameter may be modified. The return value is the number of
	 * plaintext data bytes. The difference between the return value and length
	 * is the amount of padding.
	 * 
	 * @return the length of data after decryption (and potential padding
	 *         removal)
	 * @throws BadPaddingException if the padding is wrong
	 */
	int decrypt(byte[] data, int offset, int length, byte contentType)
			throws BadPaddingException {
		if (cipher == null) { // null cipher
			return length;
		} else if (isGcm(cipher)) {
			return decryptGcm(data, offset, length, contentType);
		} else {
			try {
				int n = cipher.update(data, offset, length, data, offset);
				if (n != length) {
					throw new RuntimeException(strings[25]
							+ cipher.getProvider().getName());
				}
				if (debug != null && Debug.isOn(strings[6])) {/* Dump crypto data */
					HexDumpEncoder hexDump = new HexDumpEncoder();
					dumpRange(hexDump, data, offset, length);
				}
				if (blockSize != 0) { // remove padding if block cipher
					length = removePadding(data, offset, length, blockSize,
							version);
					if (version.code >= ProtocolVersion.TLS_V1_1.code) {
						// TLS v1.1 or later: the first block is the explicit
						// IV
						if (length < blockSize) {
							throw new BadPaddingException(strings[29]);
						}
						// skip explicitIv bytes.
						System.arraycopy(data, offset + blockSize, data,
								offset, length - blockSize);
						length -= blockSize;
					}
				}
				return length;
			} catch (ShortBufferException e) {
				// should never happen
				throw new ArrayIndexOutOfBoundsException(e.toString());
			}
		}
	}

	/**
	 * 
	 * Decrypts the remaining bytes of the ByteBuffer data and writes the
	 * decrypted version into that buffer. This method will remove the padding
	 * bytes and change the position accordingly. If the decrypt and removePad
	 * operation succeeds the return value will be the length of the decrypted
	 * and unpadded data; a BadPaddingException will be thrown otherwise.
	 * 
	 * If the protocol version is equal to or later than TLSv1.1 and the cipher
	 * is a block cipher, the first blockSize bytes are discarded.
	 * 
	 * If the cipher uses GCM, this method calls decryptGcmBuffer
	 */
	int decryptBuffer(ByteBuffer data, byte contentType)
			throws BadPaddingException {
		int length = data.remaining();
		if (cipher == null) { // null cipher
			data.position(data.limit());
			return length;
		} else if (isGcm(cipher)) {
			return decryptGcmBuffer(data, contentType);
		} else {
			try {
				int start = data.position();
				ByteBuffer in = data.duplicate();

				int n = cipher.update(in, data);
				if (n != length) {
					throw new RuntimeException(strings[25]
							+ cipher.getProvider().getName());
				}
				if (debug != null && Debug.isOn(strings[6])) {/* Dump crypto data */
					HexDumpEncoder hexDump = new HexDumpEncoder();
					data.position(start);
					dumpBuffer(hexDump, data);
				}
				if (blockSize != 0) { // remove padding if block cipher
					data.position(start);
					length = removePaddingBuffer(data, blockSize, version);
					if (version.code >= ProtocolVersion.TLS_V1_1.code) {
						// TLS v1.1 or later: the first block is the explicit
						// IV
						if (length < blockSize) {
							throw new BadPaddingException(strings[29]);
						}
						// skip explicitIv bytes by moving the rest of the data
						// to the start.
						int limit = data.limit();
						if (data.hasArray()) {
							int arrayOffset = data.arrayOffset();
							byte[] tmpArray = data.array();
							System.arraycopy(tmpArray, start + arrayOffset
									+ blockSize, tmpArray, start + arrayOffset,
									limit - start - blockSize);
							data.limit(limit - blockSize);
						} else { // data.hasArray()==false
							byte[] tmpArray = new byte[limit - start - blockSize];
							data.position(start + blockSize);
							data.get(tmpArray);
							data.position(start);
							data.put(tmpArray);
							data.limit(limit - blockSize);
						}
						data.position(data.limit());
					}
				}
				return length;
			} catch (ShortBufferException e) {
				// should never happen
				RuntimeException ex = new RuntimeException(e.toString());
				ex.initCause(e);
				throw ex;
			}
		}
	}

	/**
	 * Add padding to the end of this buffer starting at the offset
	 * buffer[offset+length] for blockSize blocks. Return the updated length.
	 */
	private static int addPadding(byte[] buffer, int offset, int length,
			int blockSize) {
		int newLength = length + 1;
		if ((newLength % blockSize) != 0) {
			newLength = ((newLength + (blockSize - 1)) / blockSize)
					* blockSize;
		}
		byte padByte = (byte) (newLength - length);
		if (buffer.length < (newLength + offset)) {
			throw new IllegalArgumentException(strings[20]);
		}
		offset += length;
		for (int i = 0; i < padByte; i++) {
			buffer[offset++] = (byte) (padByte - 1);
		}
		return newLength;
	}

	/**
	 * Add padding to the end of this buffer starting at data[position+length]
	 * for blockSize blocks. After adding the padding the byte buffer's
	 * position and limit are both at the end of the padding.
	 */
	private static int addPaddingBuffer(ByteBuffer data, int blockSize) {
		int length = data.remaining();
		int position = data.position();

		int newLength = length + 1;
		if ((newLength % blockSize) != 0) {
			newLength = ((newLength + (blockSize - 1)) / blockSize)
					* blockSize;
		}
		byte padByte = (byte) (newLength - length);
		data.limit(position + newLength);
		position += length;
		for (int i = 0; i < padByte; i++) {
			data.put(position++, (byte) (padByte - 1));
		}
		data.position(position);
		data.limit(position);
		return newLength;
	}

	private static int removePadding(byte[] buffer, int offset, int length,
			int blockSize, ProtocolVersion version) throws BadPaddingException {
		// last byte of buf is padding length.
		int padOffset = offset + length - 1;
		int paddingLength = buffer[padOffset] & 0x0ff;
		length = length - (paddingLength + 1);
		// Check for possible ArrayIndexOutOfBoundsException
		if (length < 0) {
			throw new BadPaddingException(strings[23] + paddingLength);
		}
		// check padding data
		if (version.code >= ProtocolVersion.TLS_V1_0.code) {
			for (int i = 1; i <= paddingLength; i++) {
				if ((buffer[padOffset - i] & 0x0ff) != paddingLength) {
					throw new BadPaddingException(strings[22]
							+ (buffer[padOffset - i] & 0x0ff));
				}
			}
		} else { // SSL 3.0
			if (paddingLength > blockSize) {
				throw new BadPaddingException(strings[21] + paddingLength);
			}
		}
		return length;
	}

	int paddedLength(int length) {
		int newLength;
		if (blockSize != 0) {
			newLength = length + 1;
			if ((newLength % blockSize) != 0) {
				newLength = ((newLength + (blockSize - 1)) / blockSize)
						* blockSize;
			}
		} else {
			newLength = length;
		}
		return newLength;
	}

	private static int removePaddingBuffer(ByteBuffer data, int blockSize,
			ProtocolVersion version) throws BadPaddingException {
		int length = data.remaining();
		int position = data.position();

		// last byte of buf is padding length.
		int padIndex = position + length - 1;
		int paddingLength = data.get(padIndex) & 0x0ff;
		length = length - (paddingLength + 1);
		// Check for possible ArrayIndexOutOfBoundsException
		if (length < 0) {
			throw new BadPaddingException(strings[23] + paddingLength);
		}
		// check padding data
		if (version.code >= ProtocolVersion.TLS_V1_0.code) {
			data.put(padIndex, (byte) 0);
			for (int i = 1; i <= paddingLength; i++) {
				if ((data.get(padIndex - i) & 0x0ff) != paddingLength) {
					throw new BadPaddingException(strings[22]
							+ (data.get(padIndex - i) & 0x0ff));
				}
			}
		} else { // SSL 3.0
			if (paddingLength > blockSize) {
				throw new BadPaddingException(strings[21] + paddingLength);
			}
		}
		data.position(position + length);
		data.limit(position + length);
		return length;
	}

	byte[] doFinal(byte[] inBuf) {
		try {
			return cipher.doFinal(inBuf);
		} catch (Exception e) {
			return null;
		}
	}

	void close() {
		try {

			if (cipher != null) {
				doFinal(new byte[0]); // a failure here (GCM) must not skip the key removal
			}

			if ((key != null) && (key instanceof P11Key)) {
				if ((debug != null) && Debug.isOn(strings[16])) {
					System.out.println(strings[18]);
				}
				((P11Key) key).rm();
			}

		} catch (Exception e) {
		}
	}

	boolean isExplicitIv() {
		return explicitIv;
	}

	/*
	 * nonce = implicit IV (from key material) + random explicit nonce;
	 * additionalAuthenticatedData = sequenceNumber + recordType + version +
	 * length of plaintext
	 */
	private int encryptGcm(byte[] data, int offset, int length, byte recordType) {
		byte[] fragment = new byte[length];
		System.arraycopy(data, offset, fragment, 0, length);

		int tagLength = RecordCipher.TAG_LENGTH;
		byte[] explicitNonce = new byte[8];
		random.nextBytes(explicitNonce);
		byte[] additionalAuthenticatedData = buildAad(
				sequenceCounter.current(), recordType, length);
		byte[] implicitNonce = ((IvParameterSpec) this.paramSpec).getIV();
		byte[] nonce = buildNonce(implicitNonce, explicitNonce);

		if (debug != null && Debug.isOn(strings[6])) {
			HexDumpEncoder hexDump = new HexDumpEncoder();
			System.out.println(strings[4]);
			dumpBytes(hexDump, nonce);
			System.out.println(strings[3]);
			dumpBytes(hexDump, additionalAuthenticatedData);
			System.out.println(strings[9] + length);
			dumpBytes(hexDump, fragment);
		}

		byte[] result = new byte[length + tagLength];
		// Initialize the cipher instance.
		GCMParameterSpec gcmIvSpec = new GCMParameterSpec(128, nonce);
		gcmIvSpec.setAAD(additionalAuthenticatedData, 0,
				additionalAuthenticatedData.length);
		try {
			cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmIvSpec);
			if ((debug != null) && Debug.isOn(strings[16])) {
				System.out.println(strings[13] + cipher.getAlgorithm()
						+ strings[11] + cipher.getProvider());
			}
			// Encrypting
			cipher.doFinal(fragment, 0, fragment.length, result, 0);
		} catch (Exception e) {
			throw new RuntimeException(strings[5] + e.getMessage());
		}

		// Build the entire result: explicit nonce and result (cipher text
		// appended with tag)
		byte[] gcmResult = new byte[result.length + explicitNonce.length];
		System.arraycopy(explicitNonce, 0, gcmResult, 0, explicitNonce.length);
		System.arraycopy(result, 0, gcmResult, explicitNonce.length,
				result.length);
		System.arraycopy(gcmResult, 0, data, offset, gcmResult.length);

		if (debug != null && Debug.isOn(strings[6])) {
			HexDumpEncoder hexDump = new HexDumpEncoder();
			System.out.println(strings[30] + result.length);
			dumpBytes(hexDump, result);
		}
		sequenceCounter.advance();
		return gcmResult.length;
	}

	private int decryptGcmBuffer(ByteBuffer data, byte recordType) {
		int pos = data.position();
		int limit = data.limit();

		// Retrieve the explicit nonce
		byte[] explicitNonce = new byte[8];
		for (int i = 0; i < 8; i++) {
			explicitNonce[i] = data.get(pos + i);
		}
		byte[] implicitNonce = ((IvParameterSpec) this.paramSpec).getIV();
		byte[] nonce = buildNonce(implicitNonce, explicitNonce);

		int plainLength = limit - pos - explicitNonce.length - TAG_LENGTH;
		byte[] additionalAuthenticatedData = buildAad(
				sequenceCounter.current(), recordType, plainLength);
		byte[] cipherAndMac = new byte[plainLength + TAG_LENGTH];
		byte[] result = new byte[plainLength];
		for (int i = 0; i < plainLength + TAG_LENGTH; i++) {
			cipherAndMac[i] = data.get(pos + 8 + i);
		}

		try {
			// Initialize the cipher instance.
			GCMParameterSpec gcmIvSpec = new GCMParameterSpec(128, nonce);
			gcmIvSpec.setAAD(additionalAuthenticatedData, 0,
					additionalAuthenticatedData.length);
			cipher.init(Cipher.DECRYPT_MODE, this.key, gcmIvSpec);
			if ((debug != null) && Debug.isOn(strings[16])) {
				System.out.println(strings[13] + cipher.getAlgorithm()
						+ strings[11] + cipher.getProvider());
			}
			cipher.doFinal(cipherAndMac, 0, cipherAndMac.length, result, 0);
		} catch (Exception e) {
			throw new RuntimeException(strings[14] + e.getMessage());
		}
		if (debug != null && Debug.isOn(strings[6])) {
			HexDumpEncoder hexDump = new HexDumpEncoder();
			System.out.println(strings[10]);
			dumpBytes(hexDump, nonce);
			System.out.println(strings[17]);
			dumpBytes(hexDump, additionalAuthenticatedData);
			System.out.println(strings[15] + result.length);
			dumpBytes(hexDump, result);
		}
		data.put(result, 0, plainLength);
		data.limit(pos + plainLength);
		sequenceCounter.advance();
		return plainLength;
	}

	private int decryptGcm(byte[] data, int offset, int length, byte recordType)
			throws BadPaddingException {
		// Retrieve fragments
		byte[] fragment = new byte[length];
		System.arraycopy(data, offset, fragment, 0, length);

		// Compute nonce
		byte[] explicitNonce = new byte[8];
		System.arraycopy(fragment, 0, explicitNonce, 0, explicitNonce.length);
		byte[] implicitNonce = ((IvParameterSpec) this.paramSpec).getIV();
		byte[] nonce = buildNonce(implicitNonce, explicitNonce);

		byte[] cipherAndMac = new byte[fragment.length - explicitNonce.length];
		System.arraycopy(fragment, explicitNonce.length, cipherAndMac, 0,
				cipherAndMac.length);
		byte[] additionalAuthenticatedData = buildAad(
				sequenceCounter.current(), recordType, cipherAndMac.length
						- RecordCipher.TAG_LENGTH);
		byte[] result = new byte[cipherAndMac.length - RecordCipher.TAG_LENGTH];

		if (debug != null && Debug.isOn(strings[6])) {
			HexDumpEncoder hexDump = new HexDumpEncoder();
			System.out.println(strings[10]);
			dumpBytes(hexDump, nonce);
			System.out.println(strings[17]);
			dumpBytes(hexDump, additionalAuthenticatedData);
			System.out.println(strings[19] + cipherAndMac.length);
			dumpBytes(hexDump, cipherAndMac);
		}

		try {
			// Initialize the cipher instance.
			GCMParameterSpec gcmIvSpec = new GCMParameterSpec(128, nonce);
			gcmIvSpec.setAAD(additionalAuthenticatedData, 0,
					additionalAuthenticatedData.length);
			cipher.init(Cipher.DECRYPT_MODE, this.key, gcmIvSpec);
			if ((debug != null) && Debug.isOn(strings[16])) {
				System.out.println(strings[13] + cipher.getAlgorithm()
						+ strings[11] + cipher.getProvider());
			}
			cipher.doFinal(cipherAndMac, 0, cipherAndMac.length, result, 0);
		} catch (Exception e) {
			throw new RuntimeException(strings[14] + e.getMessage());
		}
		if (debug != null && Debug.isOn(strings[6])) {
			HexDumpEncoder hexDump = new HexDumpEncoder();
			System.out.println(strings[15] + result.length);
			dumpBytes(hexDump, result);
		}
		int newLength = length - explicitNonce.length - RecordCipher.TAG_LENGTH;
		System.arraycopy(result, 0, data, offset, result.length);
		sequenceCounter.advance();

		return newLength;
	}

	private boolean isGcm(Cipher cipher) {
		return cipher.getAlgorithm().equalsIgnoreCase(strings[0]);
	}

	/*
	 * Builds the AAD: sequence number (8 bytes) + record type (1 byte) +
	 * version (2 bytes) + length (2 bytes).
	 * 
	 * The length in additionalAuthenticatedData is the length of plaintext.
	 */

	private byte[] buildAad(byte[] sequenceNum, byte contentType, int length) {

		byte[] result = new byte[13];
		System.arraycopy(sequenceNum, 0, result, 0, sequenceNum.length);
		result[8] = contentType; // content type
		result[9] = version.major;
		result[10] = version.minor;
		result[result.length - 2] = (byte) (length >> 8); // length
		result[result.length - 1] = (byte) length;
		return result;
	}

	/*
	 * nonce = IV (implicit part) + explicit nonce
	 */
	private byte[] buildNonce(byte[] iv, byte[] expl) {
		int size = 12;
		byte[] nonce = new byte[size];
		System.arraycopy(iv, 0, nonce, 0, iv.length);
		System.arraycopy(expl, 0, nonce, iv.length, 8);
		return nonce;
	}

	private static void dumpBytes(HexDumpEncoder hexDump, byte[] bytes) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (bytes == null) {
			System.out.println(strings[2]);
		} else {
			try {
				hexDump.encodeBuffer(bytes, bos);
				System.out.println(bos.toString(strings[1]));
				bos.reset();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Dump out a portion of a byte array
	 */
	private static void dumpRange(HexDumpEncoder hexDump, byte[] line, int pos,
			int len) {
		// place the range in a byte array and call dumpBytes...
		byte[] logLine = new byte[len];
		System.arraycopy(line, pos, logLine, 0, len);
		dumpBytes(hexDump, logLine);
	}

	private static void dumpBuffer(HexDumpEncoder hexDump, ByteBuffer buffer) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (buffer.limit() == 0) {
			System.out.println(strings[2]);
		} else {
			try {
				hexDump.encodeBuffer(buffer, bos);
				System.out.println(bos.toString(strings[1]));
				bos.reset();
			} catch (IOException e) {
			}
		}
	}

	static {
		String[] decodedStrings = new String[31];
		String[] target = decodedStrings;
		int i = 0;
		String s = "";
		byte step = -1;
		while (true) {
			String decoded = decodeString(xorChars(s));
			switch (step) {
			default:
				target[i] = decoded;
				target = decodedStrings;
				i = 1;
				s = "";
				step = 0;
				continue;
			case 0:
				target[i] = decoded;
				target = decodedStrings;
				i = 2;
				s = "";
				step = 1;
				continue;
			case 1:
				target[i] = decoded;
				target = decodedStrings;
				i = 3;
				s = "";
				step = 2;
				continue;
			case 2:
				target[i] = decoded;
				target = decodedStrings;
				i = 4;
				s = "";
				step = 3;
				continue;
			case 3:
				target[i] = decoded;
				target = decodedStrings;
				i = 5;
				s = "";
				step = 4;
				continue;
			case 4:
				target[i] = decoded;
				target = decodedStrings;
				i = 6;
				s = "";
				step = 5;
				continue;
			case 5:
				target[i] = decoded;
				target = decodedStrings;
				i = 7;
				s = "";
				step = 6;
				continue;
			case 6:
				target[i] = decoded;
				target = decodedStrings;
				i = 8;
				s = "";
				step = 7;
				continue;
			case 7:
				target[i] = decoded;
				target = decodedStrings;
				i = 9;
				s = "";
				step = 8;
				continue;
			case 8:
				target[i] = decoded;
				target = decodedStrings;
				i = 10;
				s = "";
				step = 9;
				continue;
			case 9:
				target[i] = decoded;
				target = decodedStrings;
				i = 11;
				s = "";
				step = 10;
				continue;
			case 10:
				target[i] = decoded;
				target = decodedStrings;
				i = 12;
				s = "";
				step = 11;
				continue;
			case 11:
				target[i] = decoded;
				target = decodedStrings;
				i = 13;
				s = "";
				step = 12;
				continue;
			case 12:
				target[i] = decoded;
				target = decodedStrings;
				i = 14;
				s = "";
				step = 13;
				continue;
			case 13:
				target[i] = decoded;
				target = decodedStrings;
				i = 15;
				s = "";
				step = 14;
				continue;
			case 14:
				target[i] = decoded;
				target = decodedStrings;
				i = 16;
				s = "";
				step = 15;
				continue;
			case 15:
				target[i] = decoded;
				target = decodedStrings;
				i = 17;
				s = "";
				step = 16;
				continue;
			case 16:
				target[i] = decoded;
				target = decodedStrings;
				i = 18;
				s = "";
				step = 17;
				continue;
			case 17:
				target[i] = decoded;
				target = decodedStrings;
				i = 19;
				s = "";
				step = 18;
				continue;
			case 18:
				target[i] = decoded;
				target = decodedStrings;
				i = 20;
				s = "";
				step = 19;
				continue;
			case 19:
				target[i] = decoded;
				target = decodedStrings;
				i = 21;
				s = "";
				step = 20;
				continue;
			case 20:
				target[i] = decoded;
				target = decodedStrings;
				i = 22;
				s = "";
				step = 21;
				continue;
			case 21:
				target[i] = decoded;
				target = decodedStrings;
				i = 23;
				s = "";
				step = 22;
				continue;
			case 22:
				target[i] = decoded;
				target = decodedStrings;
				i = 24;
				s = "";
				step = 23;
				continue;
			case 23:
				target[i] = decoded;
				target = decodedStrings;
				i = 25;
				s = "";
				step = 24;
				continue;
			case 24:
				target[i] = decoded;
				target = decodedStrings;
				i = 26;
				s = "";
				step = 25;
				continue;
			case 25:
				target[i] = decoded;
				target = decodedStrings;
				i = 27;
				s = "";
				step = 26;
				continue;
			case 26:
				target[i] = decoded;
				target = decodedStrings;
				i = 28;
				s = "";
				step = 27;
				continue;
			case 27:
				target[i] = decoded;
				target = decodedStrings;
				i = 29;
				s = "";
				step = 28;
				continue;
			case 28:
				target[i] = decoded;
				target = decodedStrings;
				i = 30;
				s = "";
				step = 29;
				continue;
			case 29:
				target[i] = decoded;
				break;
			}
			break;
		}
		strings = decodedStrings;
		nullCipher = new RecordCipher();
		debug = Debug.getInstance(decodeString(xorChars("")));
	}

	private static final String[] strings;

	// first step of the string table decoding
	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 111;
		return chars;
	}

	// second step of the string table decoding: XOR with a 5-char key
	private static String decodeString(char[] chars) {
		int len = chars.length;
		int idx = 0;
		do {
			int key;
			switch (idx % 5) {
			case 0:
				key = 31;
				break;
			case 1:
				key = 53;
				break;
			case 2:
				key = 54;
				break;
			case 3:
				key = 48;
				break;
			default:
				key = 111;
				break;
			}
			chars[idx] = (char) (chars[idx] ^ key);
			idx++;
		} while (idx < len);
		return new String(chars).intern();
	}
}
