/*
 * Reads SSL/TLS records from an input stream into one buffer that holds a 5-byte header followed
 * by the record body, decrypts the body and checks its MAC in place, and passes bytes on to a
 * RecordSink. readRecord fills the header, resuming partial reads through bytesRead. On the first
 * record it picks a TLS record or an SSLv2 client hello, which is rewritten into a TLS handshake
 * record; later records are read as TLS. Three positions share the buffer: count ends the body,
 * pos is the read position, and flushedPos marks how far consumed bytes have been handed to the
 * sink. decryptAndVerify works on the body as readRecord left it, so it runs after a record is
 * read.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

class InputRecord extends ByteArrayInputStream implements Record {

	/**
	 * Receives delivered bytes; deliver writes to it without a null check, so setOutput must run
	 * before anything is delivered.
	 */
	private RecordSink output;
	/**
	 * Bytes from flushedPos up to pos were consumed through the stream read methods but not yet
	 * delivered; advance moves both together, so skipped bytes are never delivered.
	 */
	private int flushedPos;
	/**
	 * Cleared by reset, so the next readRecord again checks the first header byte for an SSLv2
	 * hello.
	 */
	boolean started;
	private boolean closed;
	private boolean ready;
	private ProtocolVersion version;
	static final Debug debug;
	/**
	 * Counts the bytes of the current record, header included, read so far across calls, so an
	 * interrupted read resumes where it stopped; it returns to 0 once a record is complete or a
	 * read is abandoned.
	 */
	private int bytesRead;
	/**
	 * Holds one SSLv2 hello body only; it is allocated per hello and dropped after conversion.
	 */
	private byte[] v2Buffer;
	private static final byte[] emptyArray;
	private static final String[] strings;

	InputRecord() {
		// Room for the header plus a large record; readTlsRecord and convertV2Hello swap in a
		// bigger array when a record needs it.
		super(new byte[16921]);
		bytesRead = 0;
		v2Buffer = null;
		setVersion(ProtocolVersion.DEFAULT);
		// pos and count both at 5 mean an empty body behind the header slot.
		pos = 5;
		count = 5;
		flushedPos = count;
	}

	void setVersion(ProtocolVersion ver) {
		version = ver;
	}

	ProtocolVersion getVersion() {
		return version;
	}

	public void reset() {
		started = false;
	}

	boolean getReady() {
		return ready;
	}

	void setReady(boolean value) {
		ready = value;
	}

	byte peekType() {
		// Byte 0 of the header is the record content type.
		return buf[0];
	}

	void setOutput(RecordSink s) {
		output = s;
	}

	RecordSink getOutput() {
		return output;
	}

	/**
	 * Decrypts the body in place, then checks the MAC that trails it. The first failure is kept in
	 * e and thrown only at the end, so the MAC is still computed after a padding error.
	 */
	void decryptAndVerify(MacCalculator mac, BulkCipher cipher) throws BadPaddingException {
		BadPaddingException e = null;
		int macLen = mac.getMacLength();
		// Body length before decryption; count still ends the ciphertext here.
		int dataLen = count - 5;
		if (!cipher.isNullCipher())
			if (!cipher.isComplete(macLen, dataLen)) {
				throw new BadPaddingException(strings[17]);
			} else {
				try {
					// decrypt returns the remaining body length, so count now ends the decrypted
					// data.
					count = 5 + cipher.decrypt(buf, 5, dataLen, macLen, peekType());
				} catch (BadPaddingException bp) {
					e = bp;
				}
			}
		if (macLen != 0) {
			int plaintextLen = (count - macLen) - 5;
			// If the decrypted body is shorter than a MAC, the MAC is still computed over dataLen
			// - macLen bytes, e.g. dataLen 48 and macLen 20 give 28.
			if (plaintextLen < 0) {
				if (e == null)
					e = new BadPaddingException(strings[18]);
				plaintextLen = dataLen - macLen;
			}
			// The body now ends before the MAC, so readers see plaintext only.
			count -= macLen;
			boolean badMac = verifyMac(peekType(), buf, 5, plaintextLen, mac, false);
			if (badMac && e == null)
				e = new BadPaddingException(strings[20]);
			// For explicit-IV ciphers a second MAC is computed from offset 0 over computeOverhead
			// bytes; its result is not used.
			if (cipher.isExplicitIv()) {
				int paddedPlainLen = computeOverhead(mac, dataLen, plaintextLen);
				if (paddedPlainLen > buf.length)
					throw new RuntimeException(strings[19]);
				verifyMac(peekType(), buf, 0, paddedPlainLen, mac, true);
			}
		}
		if (e != null)
			throw e;
		else
			return;
	}

	/**
	 * Returns true when the MAC is wrong. It computes the MAC over contentSize bytes at offset and
	 * compares it with the macLength bytes that follow them; a calculator result of the wrong size
	 * is a RuntimeException.
	 */
	static boolean verifyMac(byte content_type, byte buf[], int offset, int contentSize, MacCalculator mac, boolean isV13) {
		int size = mac.getMacLength();
		byte hash[] = mac.computeMac(content_type, buf, offset, contentSize, isV13);
		if (hash == null || size != hash.length)
			throw new RuntimeException(strings[13]);
		// compareBytes visits every byte even after a mismatch.
		int counts[] = compareBytes(buf, offset + contentSize, hash);
		if (counts[0] != 0)
			return true;
		else
			return false;
	}

	/**
	 * counts[0] holds mismatching bytes and counts[1] matching ones.
	 */
	private static int[] compareBytes(byte buf[], int offset, byte expected[]) {
		int counts[] = {
			0, 0
		};
		for (int i = 0; i < expected.length; i++)
			if (buf[offset + i] != expected[i])
				counts[0]++;
			else
				counts[1]++;

		return counts;
	}

	/**
	 * Worked example: key length 64, IV length 9, dataLen 100, plaintextLen 20. The shift
	 * 13-(64-9) is -42, ceil(58/64) is 1 and ceil(-22/64) is 0, so the result is 1 + 1*64 = 65.
	 */
	static int computeOverhead(MacCalculator mac, int dataLen, int plaintextLen) {
		int hashBlockSize = mac.getKeyLength();
		int minPaddingLen = mac.getIvLength();
		return 1 + (int) (Math.ceil((double) (dataLen + (13 - (hashBlockSize - minPaddingLen))) / (1.0D * (double) hashBlockSize)) - Math.ceil((double) (plaintextLen + (13 - (hashBlockSize - minPaddingLen))) / (1.0D * (double) hashBlockSize))) * mac.getKeyLength();
	}

	void advance(int n) {
		// Zero or negative n is ignored.
		if (n > 0) {
			pos += n;
			flushedPos = pos;
		}
	}

	void flushBuffered() {
		// Delivers only bytes consumed since the last flush or advance, then marks them delivered.
		int n = pos - flushedPos;
		if (n > 0) {
			deliver(buf, flushedPos, n);
			flushedPos = pos;
		}
	}

	private void deliver(byte deliver_buf[], int start, int length) {
		// With the debug option on, the bytes are hex-dumped first; an IOException from the dump
		// is swallowed, so delivery still happens.
		if (debug != null && Debug.isOn(strings[21]))
			try {
				HexDumpEncoder hd = new HexDumpEncoder();
				System.out.println(strings[22] + length);
				ByteArrayOutputStream hexOut = new ByteArrayOutputStream();
				ByteArrayInputStream hexIn = new ByteArrayInputStream(deliver_buf, start, length);
				hd.encodeBuffer(hexIn, hexOut);
				System.out.println(hexOut.toString(strings[14]));
			} catch (IOException e) {
			}
		output.write(deliver_buf, start, length);
	}

	/**
	 * Flushes pending bytes, moves this record's unread bytes down to offset 5, grows buf if
	 * needed and appends every unread byte of src, leaving src fully consumed.
	 */
	void absorb(InputRecord src) throws IOException {
		flushBuffered();
		if (pos > 5) {
			int remaining = this.count - pos;
			if (remaining != 0)
				System.arraycopy(buf, pos, buf, 5, remaining);
			pos = 5;
			flushedPos = pos;
			this.count = pos + remaining;
		}
		// For a ByteArrayInputStream, available() is count - pos, so newSize is the combined
		// unread length.
		int newSize = src.available() + count;
		if (buf.length < newSize) {
			byte newBuf[] = new byte[newSize];
			System.arraycopy(buf, 0, newBuf, 0, count);
			buf = newBuf;
		}
		System.arraycopy(src.buf, src.pos, buf, count, newSize - count);
		count = newSize;
		// This flushedPos shifts by src's gap between flushedPos and pos; if pos is not 5, as
		// after close, it throws instead, although the bytes are already copied.
		int nTotal = src.flushedPos - src.pos;
		if (pos == 5) {
			flushedPos += nTotal;
			src.pos = src.count;
		} else
			throw new SSLProtocolException(strings[0]);
	}

	@Override
	public void close() {
		// Once closed is set, readRecord returns at once.
		ready = false;
		closed = true;
		mark = 0;
		pos = 0;
		count = 0;
	}

	/**
	 * Reads until len bytes arrive. A negative read result is returned as is and the partial total
	 * is lost, but bytesRead already counts each chunk, which is what callers check.
	 */
	private int readInto(InputStream in, byte dstBuf[], int offset, int len) throws IOException {
		int total;
		int nread;
		for (total = 0; total < len; total += nread) {
			nread = in.read(dstBuf, offset + total, len - total);
			if (nread < 0)
				return nread;
			if (debug != null && Debug.isOn(strings[16]))
				try {
					HexDumpEncoder hd = new HexDumpEncoder();
					ByteBuffer bb = ByteBuffer.wrap(dstBuf, offset + total, nread);
					System.out.println(strings[15] + bb.remaining());
					ByteArrayOutputStream hexOut = new ByteArrayOutputStream();
					hd.encodeBuffer(bb, hexOut);
					System.out.println(hexOut.toString(strings[14]));
				} catch (IOException e) {
				}
			bytesRead += nread;
		}

		return total;
	}

	void readRecord(InputStream in, OutputStream streamOut) throws IOException {
		if (closed)
			return;
		int n;
		// The header may arrive over several calls; only its missing bytes are read.
		if (bytesRead < 5) {
			n = readInto(in, buf, bytesRead, 5 - bytesRead);
			if (n == -1)
				throw new EOFException(strings[1]);
			// On -2 the state returns to an empty header so the whole record is read again, and
			// the SSLException carries a BufferUnderflowException cause.
			if (n == -2) {
				bytesRead = 0;
				pos = 5;
				count = 5;
				flushedPos = pos;
				throw (SSLException) (new SSLException("")).initCause(new BufferUnderflowException());
			}
			if (bytesRead != 5)
				throw new SSLProtocolException(strings[30] + n);
			pos = 5;
			count = 5;
			flushedPos = pos;
		}
		if (!started) {
			started = true;
			// Content types 20 to 23 mean a TLS record. On the first record any other byte is
			// handled as an SSLv2 header.
			if (buf[0] >= 20 && buf[0] <= 23)
				readTlsRecord(in, streamOut);
			else
				readSslv2Record(in, streamOut);
		} else {
			readTlsRecord(in, streamOut);
		}
	}

	static void checkVersion(ProtocolVersion version, boolean allowSSL20) throws SSLException {
		// Rejects versions below MIN or with a major number above MAX's; an SSL20_HELLO version
		// passes only when allowSSL20 is set.
		if (version.value < ProtocolVersion.MIN.value || (version.major & 255) > (ProtocolVersion.MAX.major & 255))
			if (!allowSSL20 || version.value != ProtocolVersion.SSL20_HELLO.value)
				throw new SSLException(strings[23] + version);
	}

	private void readTlsRecord(InputStream in, OutputStream streamOut) throws IOException {
		ProtocolVersion rec_version = ProtocolVersion.valueOf(buf[1], buf[2]);
		checkVersion(rec_version, false);
		// Big-endian length from header bytes 3 and 4, e.g. 0x01 0x00 gives 256.
		int recLen = ((buf[3] & 255) << 8) + (buf[4] & 255);
		if (recLen < 0 || recLen > 33300)
			throw new SSLProtocolException(strings[28] + recLen + strings[29] + buf.length);
		// Grows buf to fit the record, keeping the header.
		if (recLen > buf.length - 5) {
			byte newBuf[] = new byte[5 + recLen];
			System.arraycopy(buf, 0, newBuf, 0, 5);
			buf = newBuf;
		}
		if (bytesRead < 5 + recLen) {
			// The return value is ignored; bytesRead shows how much arrived.
			readInto(in, buf, bytesRead, 5 + recLen - bytesRead);
			if (bytesRead - 5 != recLen) {
				SSLException e = new SSLException(strings[1]);
				// A short read clears the state and throws with a BufferUnderflowException cause.
				if (bytesRead - 5 < recLen) {
					bytesRead = 0;
					pos = 0;
					count = 0;
					throw (SSLException) e.initCause(new BufferUnderflowException());
				} else {
					throw e;
				}
			}
		}
		// Record complete: count ends the body and bytesRead restarts for the next record.
		if (bytesRead >= 5 + recLen) {
			count = 5 + recLen;
			bytesRead = 0;
		}
		if (debug != null && Debug.isOn(strings[2])) {
			if (count < 0 || count > 16916)
				System.out.println(Thread.currentThread().getName() + strings[27] + strings[26] + count);
			System.out.println(Thread.currentThread().getName() + strings[24] + rec_version + " " + contentTypeName(peekType()) + strings[25] + available());
		}
	}

	private void readSslv2Record(InputStream in, OutputStream streamOut) throws IOException {
		// A set high bit in byte 0 marks a two-byte SSLv2 length, and message type 1 in byte 2 is
		// a client hello; bytes 3 and 4 carry its version.
		if ((buf[0] & 128) != 0 && buf[2] == 1) {
			ProtocolVersion rec_version = ProtocolVersion.valueOf(buf[3], buf[4]);
			if (rec_version == ProtocolVersion.SSL20_HELLO)
				try {
					writeAndFlush(streamOut, emptyArray, 0, emptyArray.length);
				} catch (Exception e) {
				}
			if (rec_version == ProtocolVersion.SSL20_HELLO)
				throw new SSLException(strings[5]);
			// Masked length minus the 3 bytes already read past the length, e.g. 0x80 0x2E gives
			// 46 - 3 = 43.
			int recLen = ((buf[0] & 127) << 8) + (buf[1] & 255) - 3;
			if (recLen < 0)
				throw new SSLProtocolException("Invalid SSLv2 record length: " + recLen);
			if (v2Buffer == null)
				v2Buffer = new byte[recLen];
			if (bytesRead < 5 + recLen) {
				// v2Buffer holds only bytes after the 5-byte header, hence offset bytesRead - 5.
				int n = readInto(in, v2Buffer, bytesRead - 5, (5 + recLen) - bytesRead);
				if (n < 0) {
					if (n == -2) {
						bytesRead = 0;
						pos = 0;
						count = 0;
						throw (SSLException) (new SSLException("")).initCause(new BufferUnderflowException());
					} else {
						throw new EOFException(strings[1]);
					}
				} else {
					bytesRead = 0;
				}
			}
			// The v2 header tail and body go to the sink before convertV2Hello overwrites buf.
			deliver(buf, 2, 3);
			deliver(v2Buffer, 0, recLen);
			convertV2Hello(v2Buffer);
			v2Buffer = null;
			// The converted record counts as already delivered.
			flushedPos = count;
			if (debug != null && Debug.isOn(strings[2]))
				System.out.println(Thread.currentThread().getName() + strings[7] + contentTypeName(peekType()) + strings[4] + available());
			return;
		}
		// Message type 4 in an SSLv2 header is rejected.
		if ((buf[0] & 128) != 0 && buf[2] == 4)
			throw new SSLException(strings[6]);
		for (int i = 0; i < emptyArray.length; i++)
			if (buf[i] != emptyArray[i])
				throw new SSLException(strings[3]);

		throw new SSLException(strings[6]);
	}

	void writeAndFlush(OutputStream out, byte buf[], int start, int len) throws IOException {
		out.write(buf, 0, len);
		out.flush();
	}

	// Rewrites the SSLv2 client hello body in v2 as a handshake record in buf.
	private void convertV2Hello(byte v2[]) throws SSLException {
		// The body starts with three 2-byte lengths: cipher specs, session id and challenge.
		if (v2.length < 6)
			throw new SSLProtocolException("Invalid SSLv2 client hello length: " + v2.length);
		int cipher_spec_len = ((v2[0] & 255) << 8) + (v2[1] & 255);
		int session_id_len = ((v2[2] & 255) << 8) + (v2[3] & 255);
		int challenge_len = ((v2[4] & 255) << 8) + (v2[5] & 255);
		if (6 + cipher_spec_len + session_id_len + challenge_len > v2.length)
			throw new SSLProtocolException("Invalid SSLv2 client hello length: " + v2.length);
		// Header and handshake header (11), 32 random bytes, session id with its length byte, 2
		// bytes per kept 3-byte cipher spec plus a 2-byte length, and 2 compression bytes.
		// Example: specs 30, session 0, challenge 16 give 68.
		int maxLen = 11 + 32 + 1 + session_id_len + 2 + (cipher_spec_len / 3) * 2 + 2;
		if (buf.length < maxLen) {
			byte newBuf[] = new byte[maxLen];
			System.arraycopy(buf, 0, newBuf, 0, 5);
			buf = newBuf;
		}
		// Record type 22 with the hello's version; byte 5 is handshake type 1, and bytes 9 and 10
		// repeat the version inside the hello.
		buf[0] = 22;
		buf[1] = buf[3];
		buf[2] = buf[4];
		buf[5] = 1;
		buf[9] = buf[1];
		buf[10] = buf[2];
		count = 11;
		int offset = 6 + cipher_spec_len + session_id_len;
		// The random field is always 32 bytes: a 16-byte challenge gets 16 leading zeros, and a
		// longer one keeps only its last 32 bytes.
		if (challenge_len < 32) {
			for (int i = 0; i < 32 - challenge_len; i++)
				buf[count++] = 0;

			System.arraycopy(v2, offset, buf, count, challenge_len);
			count += challenge_len;
		} else {
			System.arraycopy(v2, offset + (challenge_len - 32), buf, count, 32);
			count += 32;
		}
		// offset steps back from the challenge to the session id, and later to the cipher specs.
		offset -= session_id_len;
		buf[count++] = (byte) session_id_len;
		System.arraycopy(v2, offset, buf, count, session_id_len);
		count += session_id_len;
		offset -= cipher_spec_len;
		int writePos = count + 2;
		// Only specs whose first byte is 0 are kept, as their last two bytes; writePos leaves 2
		// bytes in front for the list length.
		for (int i = 0; i + 2 < cipher_spec_len; i += 3)
			if (v2[offset + i] == 0) {
				buf[writePos++] = v2[offset + i + 1];
				buf[writePos++] = v2[offset + i + 2];
			}

		int kept = writePos - (count + 2);
		buf[count++] = (byte) (kept >>> 8);
		buf[count++] = (byte) kept;
		count += kept;
		// One compression method, value 0.
		buf[count++] = 1;
		buf[count++] = 0;
		// Lengths are filled in once count is final: the record length is count - 5, and the
		// 3-byte handshake length is 4 less. With the 68-byte example and all specs kept, these
		// are 63 and 59.
		buf[3] = (byte) (((count - 5) >>> 8) & 255);
		buf[4] = (byte) ((count - 5) & 255);
		buf[6] = 0;
		buf[7] = (byte) (((count - 5) - 4 >>> 8) & 255);
		buf[8] = (byte) ((count - 5) - 4 & 255);
		this.pos = 5;
	}

	static String contentTypeName(int contentType) {
		// Types 20 to 23 have names; any other value gets a prefix plus its number.
		switch (contentType) {
			case 20:
				return strings[11];

			case 21:
				return strings[10];

			case 22:
				return strings[9];

			case 23:
				return strings[8];
		}
		return strings[12] + contentType;
	}

	// First decoding step of the string table: single-character strings get their only char flipped.
	private static char[] xorChars(String s) {
		char chars[] = s.toCharArray();
		if (chars.length == 0)
			return chars;
		int length;
		do {
			length = chars.length;
			if (length >= 2)
				return chars;
		} while (length == 0);
		chars[0] ^= 0xc;
		return chars;
	}

	// Second decoding step of the string table: a repeating five-char XOR key.
	private static String decode(char chars[]) {
		for (int i = 0; i < chars.length; i++)
			switch (i % 5) {
				case 0:
					chars[i] ^= '?';
					break;

				case 1:
					chars[i] ^= '\\';
					break;

				case 2:
					chars[i] ^= '$';
					break;

				case 3:
					chars[i] ^= 'R';
					break;

				default:
					chars[i] ^= '\f';
					break;
			}

		// Interned, so equal results share one instance.
		return (new String(chars)).intern();
	}

	static {
		// Fills the 31 entries in order. Each pass runs s through xorChars and decode, stores the
		// result at i, and j picks the next index; the final case publishes strings, then creates
		// debug and emptyArray.
		String as[] = new String[31];
		String as1[] = as;
		int i = 0;
		String s = "";
		int j = -1;
		String s2;
		for (;;) {
			s2 = decode(xorChars(s));
			switch (j) {
				case 0:
					as1[i] = s2;
					as1 = as;
					i = 2;
					s = "";
					j = 1;
					continue;
				case 1:
					as1[i] = s2;
					as1 = as;
					i = 3;
					s = "";
					j = 2;
					continue;
				case 2:
					as1[i] = s2;
					as1 = as;
					i = 4;
					s = "";
					j = 3;
					continue;
				case 3:
					as1[i] = s2;
					as1 = as;
					i = 5;
					s = "";
					j = 4;
					continue;
				case 4:
					as1[i] = s2;
					as1 = as;
					i = 6;
					s = "";
					j = 5;
					continue;
				case 5:
					as1[i] = s2;
					as1 = as;
					i = 7;
					s = "";
					j = 6;
					continue;
				case 6:
					as1[i] = s2;
					as1 = as;
					i = 8;
					s = "";
					j = 7;
					continue;
				case 7:
					as1[i] = s2;
					as1 = as;
					i = 9;
					s = "";
					j = 8;
					continue;
				case 8:
					as1[i] = s2;
					as1 = as;
					i = 10;
					s = "";
					j = 9;
					continue;
				case 9:
					as1[i] = s2;
					as1 = as;
					i = 11;
					s = "";
					j = 10;
					continue;
				case 10:
					as1[i] = s2;
					as1 = as;
					i = 12;
					s = "";
					j = 11;
					continue;
				case 11:
					as1[i] = s2;
					as1 = as;
					i = 13;
					s = "";
					j = 12;
					continue;
				case 12:
					as1[i] = s2;
					as1 = as;
					i = 14;
					s = "";
					j = 13;
					continue;
				case 13:
					as1[i] = s2;
					as1 = as;
					i = 15;
					s = "";
					j = 14;
					continue;
				case 14:
					as1[i] = s2;
					as1 = as;
					i = 16;
					s = "";
					j = 15;
					continue;
				case 15:
					as1[i] = s2;
					as1 = as;
					i = 17;
					s = "";
					j = 16;
					continue;
				case 16:
					as1[i] = s2;
					as1 = as;
					i = 18;
					s = "";
					j = 17;
					continue;
				case 17:
					as1[i] = s2;
					as1 = as;
					i = 19;
					s = "";
					j = 18;
					continue;
				case 18:
					as1[i] = s2;
					as1 = as;
					i = 20;
					s = "";
					j = 19;
					continue;
				case 19:
					as1[i] = s2;
					as1 = as;
					i = 21;
					s = "";
					j = 20;
					continue;
				case 20:
					as1[i] = s2;
					as1 = as;
					i = 22;
					s = "";
					j = 21;
					continue;
				case 21:
					as1[i] = s2;
					as1 = as;
					i = 23;
					s = "";
					j = 22;
					continue;
				case 22:
					as1[i] = s2;
					as1 = as;
					i = 24;
					s = "";
					j = 23;
					continue;
				case 23:
					as1[i] = s2;
					as1 = as;
					i = 25;
					s = "";
					j = 24;
					continue;
				case 24:
					as1[i] = s2;
					as1 = as;
					i = 26;
					s = "";
					j = 25;
					continue;
				case 25:
					as1[i] = s2;
					as1 = as;
					i = 27;
					s = "";
					j = 26;
					continue;
				case 26:
					as1[i] = s2;
					as1 = as;
					i = 28;
					s = "";
					j = 27;
					continue;
				case 27:
					as1[i] = s2;
					as1 = as;
					i = 29;
					s = "";
					j = 28;
					continue;
				case 28:
					as1[i] = s2;
					as1 = as;
					i = 30;
					s = "";
					j = 29;
					continue;
				case 29:
					as1[i] = s2;
					strings = as;
					debug = Debug.getInstance(decode(xorChars("")));
					emptyArray = new byte[0];
					break;

				default:
					as[i] = s2;
					as1 = as;
					i = 1;
					s = "";
					j = 0;
					continue;
			}
			break;
		}
	}
}
