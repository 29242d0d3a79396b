/*
 * Reads incoming TLS records for one connection and splits them by record type. readRecord returns
 * application-data records (first byte 23) as a slice of the caller's buffer once the header
 * format has been verified. It passes any other record to the inherited read path through a
 * BufferRecord, setting sendingRecord so that getContentType and decryptRecord follow that path.
 * parseRecordLength sizes a record from a five-byte header or, before verification, from an
 * SSLv2-style hello header. decryptRecord decrypts in place, strips padding and checks the MAC,
 * holding back any padding or MAC failure until every check has run.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class SSLRecordReader extends Record {
	/**
	 * Exception and debug texts, looked up by index and decoded once when the class loads.
	 */
	private static final String[] messages = decode(new String[] { "", "",
			"", "", "", "", "", "" });
	/**
	 * Shared zero-length result, returned when the inherited read path consumed the record.
	 */
	private static ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
	/**
	 * Set by readRecord for each record; getContentType and decryptRecord branch on it.
	 */
	private boolean sendingRecord;
	private ConnectionState connection;

	SSLRecordReader(ConnectionState connection) {
		this.connection = connection;
	}

	/**
	 * Each char is XORed with keyAt of its position, which restarts at 0 for every string, and the
	 * result is interned.
	 */
	private static String[] decode(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; ++index) {
			char[] chars = encoded[index].toCharArray();
			for (int position = 0; position < chars.length; ++position) {
				chars[position] = (char) (chars[position] ^ keyAt(position));
			}
			decoded[index] = new String(chars).intern();
		}
		return decoded;
	}

	/**
	 * The key sequence repeats every five characters, so positions 0 and 5 use the same value.
	 */
	private static int keyAt(int position) {
		switch (position % 5) {
		case 0:
			return 112;
		case 1:
			return 123;
		case 2:
			return 124;
		case 3:
			return 23;
		default:
			return 57;
		}
	}

	@Override
	byte getContentType() {
		// The direct path is taken only for records whose first byte is 23, so that type is
		// reported there.
		return this.sendingRecord ? super.getContentType() : 23;
	}

	/**
	 * Returns the full record length including its header, or -1 if fewer than five bytes remain;
	 * the buffer position is never moved.
	 */
	int parseRecordLength(ByteBuffer buffer) throws SSLException {
		if (buffer.remaining() < 5) {
			return -1;
		} else {
			int position = buffer.position();
			byte firstByte = buffer.get(position);
			ProtocolVersion version;
			// Before a standard header has been accepted, a first byte other than handshake (22)
			// or alert (21) is parsed as an SSLv2-style header.
			if (!formatVerified && firstByte != 22 && firstByte != 21) {
				// SSLv2-style header, accepted only for hello messages
				boolean shortHeader = (firstByte & 128) != 0;
				// Needs the top bit set and the byte at offset 2 equal to 1 or 4; anything else
				// throws SSLException.
				if (shortHeader && (buffer.get(position + 2) == 1
						|| buffer.get(position + 2) == 4)) {
					version = ProtocolVersion.valueOf(buffer.get(position + 3),
							buffer.get(position + 4));
					this.checkRecordVersion(version, true);
				} else {
					throw new SSLException(messages[7]);
				}

				int lengthMask = shortHeader ? 127 : 63;
				// Example: header bytes 0x80 0x2E give ((0x80 & 127) << 8) + 46 + 2 = 48.
				return ((firstByte & lengthMask) << 8)
						+ (buffer.get(position + 1) & 255) + (shortHeader ? 2 : 3);
			}

			version = ProtocolVersion.valueOf(buffer.get(position + 1),
					buffer.get(position + 2));
			this.checkRecordVersion(version, false);
			// After this the SSLv2 branch is skipped for every later header.
			formatVerified = true;
			// Example: length bytes 0x01 0x00 give 256 + 5 = 261.
			return ((buffer.get(position + 3) & 255) << 8)
					+ (buffer.get(position + 4) & 255) + 5;
		}
	}

	ByteBuffer decryptRecord(CipherContext context, RecordCipher cipher,
			ByteBuffer buffer) throws BadPaddingException {
		if (this.sendingRecord) {
			this.decrypt(context, cipher);
			return emptyBuffer;
		} else {
			BadPaddingException failure = null;
			// A MAC length of 0 skips the whole MAC block below.
			int macLength = context instanceof HmacCalculator
					? ((HmacCalculator) context).getMacLength()
					: 0;
			// The length before decryption, reused when the content is too short to hold a MAC.
			int remaining = buffer.remaining();
			if (!cipher.isNullCipher()) {
				try {
					int newPosition = cipher.decrypt(context,
							this.getContentType(), buffer);
					if (cipher.hasExplicitIv()) {
						buffer.position(buffer.position() + newPosition);
					}

					cipher.removePadding(buffer, macLength);
					buffer.position(newPosition);
				} catch (BadPaddingException e) {
					// A padding failure is stored, not thrown, so the MAC is still computed.
					failure = e;
				}
			}

			if (context instanceof HmacCalculator && macLength != 0) {
				HmacCalculator mac = (HmacCalculator) context;
				int contentLimit = buffer.limit() - macLength;
				// The limit becomes the length from before decryption, and the MAC is still
				// checked over that range.
				if (buffer.remaining() < macLength) {
					// too short to hold the MAC: check against the whole record
					if (failure == null) {
						failure = new BadPaddingException(messages[1]);
					}

					contentLimit = remaining - macLength;
					buffer.limit(remaining);
				}

				boolean macMismatch = checkMac(this.getContentType(), buffer,
						mac, false);
				if (failure == null && macMismatch) {
					failure = new BadPaddingException(messages[2]);
				}

				if (cipher.isBlockCipher()) {
					// additional MAC computation over the internal buffer
					int extraLength = this.calculateRemainingLength(mac,
							remaining, contentLimit);
					// buf must hold extraLength bytes, or a RuntimeException is thrown.
					if (extraLength > this.buf.length) {
						throw new RuntimeException(messages[3]);
					}

					this.checkMacTags(this.getContentType(), this.buf, 0,
							extraLength, mac, true);
				}

				// Cuts the MAC off so the returned slice holds only the content.
				buffer.limit(contentLimit);
			}

			if (failure != null) {
				throw failure;
			} else {
				return buffer.slice();
			}
		}
	}

	/**
	 * Computes the MAC over position up to limit minus macLength and compares it with the trailing
	 * bytes. It returns true on a mismatch, restores the position and leaves the limit at the MAC
	 * start.
	 */
	private static boolean checkMac(byte contentType, ByteBuffer buffer,
			HmacCalculator mac, boolean isSimulated) {
		int position = buffer.position();
		int macLength = mac.getMacLength();
		int limit = buffer.limit();
		int macStart = limit - macLength;
		buffer.limit(macStart);
		byte[] computed = mac.computeMac(contentType, buffer, isSimulated);
		if (computed == null || macLength != computed.length) {
			throw new RuntimeException(messages[0]);
		} else {
			boolean mismatch = false;
			buffer.position(macStart);
			buffer.limit(limit);

			try {
				// Every byte is read, so the loop does not stop at the first difference.
				int[] results = countMismatches(buffer, computed);
				mismatch = results[0] != 0;
			} finally {
				buffer.position(position);
				buffer.limit(macStart);
			}

			return mismatch;
		}
	}

	// returns { mismatching bytes, matching bytes }, always comparing every byte
	private static int[] countMismatches(ByteBuffer buffer, byte[] expected) {
		int[] results = new int[] { 0, 0 };

		for (int index = 0; index < expected.length; ++index) {
			if (buffer.get() != expected[index]) {
				++results[0];
			} else {
				++results[1];
			}
		}

		return results;
	}

	@Override
	void writeRecord(OutputStream stream, byte[] data, int offset, int length)
			throws IOException {
		// Copies the given range into a new buffer, flipped so it is ready to read.
		ByteBuffer buffer = (ByteBuffer) ByteBuffer.allocate(length)
				.put(data, offset, length).flip();
		this.connection.recordOutput.writeBuffer(buffer);
	}

	ByteBuffer readRecord(ByteBuffer buffer) throws IOException {
		if (formatVerified && buffer.get(buffer.position()) == 23) {
			// application data is returned as a slice of the input buffer
			this.sendingRecord = false;
			int position = buffer.position();
			int limit = buffer.limit();
			ProtocolVersion version = ProtocolVersion.valueOf(
					buffer.get(position + 1), buffer.get(position + 2));
			this.checkRecordVersion(version, false);
			int recordLength = this.parseRecordLength(buffer);
			// The caller must supply at least a full five-byte header.
			assert recordLength > 0;
			if (debug != null && Debug.isOn(messages[4])) {
				try {
					HexDumpEncoder encoder = new HexDumpEncoder();
					ByteBuffer dumpBuffer = buffer.duplicate();
					dumpBuffer.limit(position + recordLength);
					System.out.println(messages[6] + recordLength);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					encoder.encodeBuffer(dumpBuffer, stream);
					System.out.println(stream.toString(messages[5]));
				} catch (IOException e) {
				}
			}

			// Skips the header and slices only this record's body. The input then moves past the
			// record with its original limit restored, so the next record can be read.
			buffer.position(position + 5);
			buffer.limit(position + recordLength);
			ByteBuffer payload = buffer.slice();
			buffer.position(buffer.limit());
			buffer.limit(limit);
			return payload;
		} else {
			this.sendingRecord = true;
			// The BufferRecord wraps the caller's buffer; the inherited read receives a null
			// output stream.
			this.read(new BufferRecord(buffer), (OutputStream) null);
			return emptyBuffer;
		}
	}
}
