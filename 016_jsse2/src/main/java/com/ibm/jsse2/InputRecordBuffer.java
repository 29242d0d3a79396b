/*
 * Buffers incoming SSL/TLS records in a ByteArrayInputStream whose first five bytes hold the
 * record header and whose body starts at offset 5. readRecord resumes or reads the header, then
 * sends the first record either to the normal record reader or to the SSLv2 client hello path,
 * which rewrites the hello in place as an SSLv3-style handshake record. decryptRecord and
 * checkAndStripMac then cut count down to the plaintext body. advance and flushRecords hand
 * consumed bytes to the HandshakeState sink, with flushedPos tracking how far delivery has gone.
 * appendFrom merges another buffer's unread data behind this buffer's own.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Buffer handling of an input record
 * 
 * This class supports buffering up for read one or more
 * SSL records.
 * 
 * This ByteArrayInputStream buffer is the main buffer. Two positions are maintained.
 * 'pos' is an index from which to read data out.
 * There is another position 'flushedPos' up to which data has been delivered to the record sink.
 * 
 * A separate buffer holds the body of an SSLv2 client hello, which is
 * converted into an SSLv3 hello in the main buffer.
 */
class InputRecordBuffer
	extends java.io.ByteArrayInputStream
	implements RecordReader
{
	/**
	 * Receives every byte range passed through emit, including the original SSLv2 hello bytes.
	 */
	private HandshakeState recordSink;

	/**
	 * End of the range already delivered to recordSink; flushRecords emits buf[flushedPos, pos)
	 * and then moves this up to pos.
	 */
	private int flushedPos;

	/** Set once the first record has been read; only the first record may be SSLv2 */
	boolean firstRecord;

	/**
	 * Set by close; once true, readRecord returns without reading anything.
	 */
	private boolean closed;
	private boolean readable;
	private ProtocolVersion version;
	
	static final Debug debug;
	private static final String[] strings;
	
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
		};
		String decoded [] = new String[27];
		for (int index = 0; index < decoded.length; index++) {
			decoded[index] = xorToString(xorChars(encoded[index]));
		}
		strings = decoded;
		debug = Debug.getInstance(xorToString(xorChars("")));	
		v2Header		= new byte[] {};
	}

	/**
	 * Bytes of the current record read so far, header included; it survives between calls so an
	 * interrupted read resumes at this offset, and it is reset to 0 once a record is complete.
	 */
	private int bytesRead;
	/**
	 * Body of an SSLv2 client hello after the five bytes kept in buf; allocated on first need and
	 * dropped after conversion.
	 */
	private byte[] v2Buffer;

	private static final byte[] v2Header;

	InputRecordBuffer() {
		// Initial capacity; readSSLRecord and appendFrom replace buf with a larger array when a
		// record needs more.
		super(new byte[16665]);

		setVersion(ProtocolVersion.DEFAULT);

		// pos, count and flushedPos all at 5 mean an empty body with nothing to read or flush.
		pos = 5;
		count = pos;
		flushedPos = count;

		bytesRead = 0;
		v2Buffer = null;
	}

	void setVersion(ProtocolVersion version) {
		this.version = version;
	}
	ProtocolVersion getVersion() {
		return version;
	}
	void clearFirstRecord() {
		firstRecord = false;
	}

	boolean isReadable() {
		return readable;
	}
	void setReadable(boolean readable) {
		this.readable = readable;
	}

	byte getRecordType() {
		return buf[0];
	}

	void setSink(HandshakeState sink) {
		this.recordSink = sink;
	}

	HandshakeState getSink() {
		return recordSink;
	}

	/**
	 * Computes the MAC over the body buf[5, count-macSize) and compares it with the trailing
	 * macSize bytes using MessageDigest.isEqual; on a match count drops by macSize. A zero-size
	 * MAC passes unchecked. Example: count 41 and macSize 20 give plainLen 21, so the MAC covers
	 * 16 bytes at buf[5..21), is compared with buf[21..41), and count becomes 21.
	 */
	boolean checkAndStripMac(MacFunction mac) {
		int macSize = mac.size();
		if (macSize == 0)
			return true;
		int plainLen = count - macSize;
		final int APPDATA_OFFSET = 5;
		if (plainLen < APPDATA_OFFSET)
			return false;

		byte[] macData = mac.compute(getRecordType(), buf,
				APPDATA_OFFSET, plainLen - APPDATA_OFFSET);
		if (macSize != macData.length)
			throw new RuntimeException(strings[26]);
		if (!MessageDigest.isEqual(Arrays.copyOfRange(buf, plainLen, count), macData))
			return false;
		count -= macSize;
		return true;
	}

	/**
	 * Decrypts the body in place; count becomes 5 plus the length the cipher returns, so later
	 * reads stop at the plaintext.
	 */
	void decryptRecord(CipherState cipher) throws BadPaddingException {
		final int APPDATA_OFFSET = 5;
		int size  = count - APPDATA_OFFSET;

		int plaintextLength = cipher.decrypt(buf, APPDATA_OFFSET, size);

		count = APPDATA_OFFSET + plaintextLength;
	}

	/**
	 * Skipped bytes are also marked as flushed, so they are never emitted to the sink; a size of
	 * zero or less is ignored.
	 */
	void advance(int size) {
		if (size > 0) {
			pos  += size;
			flushedPos = pos ;
		}
	}

	void flushRecords() {
		int bufContentSize = (pos) - flushedPos;
		if (bufContentSize > 0) {
			emit(buf, flushedPos, bufContentSize);
			flushedPos = pos ;
		}
	}

	/**
	 * When the debug flag is on, hex-dumps the range first and ignores dump failures; the sink
	 * update happens either way.
	 */
	private void emit(final byte[] buf, final int offset, final int size) {
		if (debug != null && Debug.isOn(strings[2])) {
			try {
				HexDumpEncoder enc = new HexDumpEncoder();
				System.out.println(strings[1] + size);
				java.io.ByteArrayOutputStream out =
					new java.io.ByteArrayOutputStream();
				enc.encodeBuffer(new java.io.ByteArrayInputStream(buf, offset,
					size), out);
				System.out.println(out.toString(strings[0]));
			} catch (java.io.IOException e) {
			}
		}
		recordSink.update(buf, offset, size);
	}

	/**
	 * Flushes first, so nothing pending is lost when data moves. Example: pos 20 and count 30 move
	 * 10 unread bytes to 5..15 and set count to 15; if other has 8 available, count becomes 23.
	 */
	void appendFrom(InputRecordBuffer other) throws java.io.IOException {
		flushRecords();

		if (pos  > 5) {
			int moveSize = count - pos ;
			if (moveSize != 0)
				System.arraycopy(buf, pos , buf,
						5, moveSize);

			pos  = 5;
			flushedPos = pos ;
			count = 5
					+ moveSize;
		}

		int requiredCount = count + other.available();
		if (buf.length < requiredCount) {
			byte[] newBuf = new byte[requiredCount];
			System.arraycopy(buf, 0, newBuf, 0, count);
			buf = newBuf;
		}
		System.arraycopy(other.buf, other.pos, buf, count, requiredCount
				- count);
		count = requiredCount;

		// Bytes that other already delivered past its read position; adding them to flushedPos
		// keeps them from being emitted a second time.
		int flushedCount = other.flushedPos - other.pos;
		if (pos  == 5) {
			flushedPos += flushedCount;
			other.pos  = other.count;
		} else {
			// Reached when pos was below 5, as close and some failed reads leave pos at 0.
			throw new SSLProtocolException(strings[3]);
		}

	}

	/**
	 * Marks this stream as closed and discards its content.
	 */
	@Override
	public void  close() {
		readable = false;
		closed = true;
		// A count of zero makes available() return 0.
		mark = pos = count = 0;
	}

	/**
	 * Loops until length bytes arrive and returns any negative read result at once; bytes already
	 * read stay counted in this.bytesRead. Callers treat -1 as end of stream and -2 as input
	 * running out for now.
	 */
	private int readInto(InputStream in, byte[] buffer, int offset, int length) throws IOException {
		int		totalBytesRead = 0;
		int		bytesRead;

		while (totalBytesRead < length) {
			bytesRead = in.read(buffer, offset+totalBytesRead, length-totalBytesRead);
			if (bytesRead < 0)  return bytesRead;

			if (debug != null && Debug.isOn(strings[14]))  {
				try {
					HexDumpEncoder		enc = new HexDumpEncoder();
					ByteBuffer			buf = ByteBuffer.wrap(buffer, offset+totalBytesRead, bytesRead);
					System.out.println(strings[13]+buf.remaining());
					ByteArrayOutputStream	out = new ByteArrayOutputStream();
					enc.encodeBuffer(buf, out);
					System.out.println(out.toString(strings[0]));
				} catch (IOException e) {}
			}
		
			totalBytesRead += bytesRead;

			this.bytesRead += bytesRead;
		}
		return totalBytesRead;
	}

	void readRecord(InputStream is, OutputStream os) throws IOException {
		if (closed)  return;

		// the record header has not been read completely yet
		if (bytesRead < 5) {
			// Resumes the header at offset bytesRead after an earlier partial read.
			int ret = readInto(is, buf, bytesRead, 5-bytesRead);
			if (ret == -1) {
				throw new EOFException(strings[6]);
			}
			if (ret == -2) {
				// The partly read header is discarded, and the SSLException carries a
				// BufferUnderflowException as its cause.
				bytesRead = 0;
				pos = count = flushedPos = 5;
				throw (SSLException)(new SSLException("").initCause( new BufferUnderflowException() ));
			}
			
			if (bytesRead != 5) {
				throw new SSLProtocolException(strings[20]+ret);
			}
			// Full header present; the body is still empty.
			pos = count = flushedPos = 5;
		}
		
		// this could be SSLv2, let's see
		if (firstRecord==false)  {
			firstRecord = true;
			// Content types 20 to 23 are change_cipher_spec, alert, handshake and
			// application_data; any other first byte on the first record is taken as SSLv2.
			if ((buf[0] >= 20) && 
				(buf[0] <= 23))
			{
				readSSLRecord(is, os);
			}
			else
				readSSLv2Record(is, os);
		}
		else
			readSSLRecord(is, os);
	}
	
	private void readSSLRecord(InputStream is, OutputStream os) throws IOException {
		ProtocolVersion version = ProtocolVersion.valueOf(buf[1], buf[2]);
		if (version.value < ProtocolVersion.MIN.value ||
		    version.major > ProtocolVersion.MAX.major)
		{
			throw new SSLException(strings[9] + version);
		}

		// Big-endian 16-bit body length from header bytes 3 and 4; for example 0x01 0x00 gives
		// 256.
		int length = (buf[3] & 0xff) << 8;
		length += (buf[4] & 0xff);

		if (length < 0 || length > 33044) {
			throw new SSLProtocolException(strings[7] +
				length + strings[4] + buf.length
			);
		}

		// now we have length, let's read in the rest of the message if we don't already have it all
		if (length > (buf.length - 5)) {
			// Grows buf to hold the whole record and keeps the five header bytes.
			byte[] temp = new byte[length + 5];
			System.arraycopy(buf, 0, temp, 0, 5);
			buf = temp;
		}

		if (bytesRead < (length+5)) {
			// The return value is not checked; success is judged by bytesRead. A short read resets
			// the state to 0 and throws with an underflow cause.
			readInto(is, buf, bytesRead, (5+length)-bytesRead);
		
			if ((bytesRead-5) != length) {
				SSLException oldsse = new SSLException(strings[6]);
				if ((bytesRead-5) < length) {
					bytesRead = 0;
					pos = count = 0;
					throw (SSLException)(oldsse.initCause( new BufferUnderflowException() ));
				}
				throw oldsse;
			}
		}
		
		if (bytesRead >= (length+5)) {
			// Record complete: count marks its end, and bytesRead is reset so the next call starts
			// a new header.
			count = length + 5;
			bytesRead = 0;
		}
		
		if (debug != null && Debug.isOn(strings[12])) {
			if (count < 0 || count > 16660)
			{
				System.out.println(Thread.currentThread().getName() + strings[10]
					+ strings[8] + count);
			}
			System.out.println(Thread.currentThread().getName() + strings[5]
					+ version + " " + contentTypeName(getRecordType())
					+ strings[11] + available());
		}
	}
	
	private void readSSLv2Record(InputStream is, OutputStream os) throws IOException {
		// In an SSLv2 header the high bit of byte 0 marks a two-byte length, and byte 2 is the
		// message type, where 1 is CLIENT-HELLO and 4 is SERVER-HELLO.
		if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
			// this is SSLv2 client hello
			ProtocolVersion version = ProtocolVersion.valueOf(buf[3], buf[4]);
			if (version == ProtocolVersion.SSL20) {
				// this is SSLv2 client hello with unsupported version
				try {
					// Sends v2Header to the peer as best effort; a failed send is ignored and the
					// exception still follows.
					sendBytes(os, v2Header, 0, v2Header.length);
				} catch (Exception e) {
					;
				}
				throw new SSLException(strings[16]);
			}
			// 15-bit record length minus the message type and version bytes already in buf[2..4].
			// Example: 0x80 0x2E gives 46 - 3 = 43 body bytes.
			int length = ((buf[0] & 0x7f) << 8) + (buf[1] & 0xff) - 3;
			if (length < 6) {
				throw new SSLProtocolException("Invalid SSLv2 client hello length: " + length);
			}
			if (v2Buffer == null) {
				v2Buffer = new byte[length];
			} 
			if(bytesRead < (length+5))
			{
				// The body offset is bytesRead minus the five bytes kept in buf, so a resumed read
				// continues where it stopped.
				int ret = readInto(is, v2Buffer, bytesRead-5, (length+5)-bytesRead);
				if (ret < 0) {
					if (ret == -2) {
						bytesRead = 0;
						pos = count = 0;
						throw (SSLException)(new SSLException("").initCause( new BufferUnderflowException() ));
					}
					throw new EOFException(strings[6]);
				}
				bytesRead = 0;
			}
			// The sink receives the original type, version and body before conversion.
			emit(buf, 2, 3);
			emit(v2Buffer, 0, length);
			convertV2Hello(v2Buffer);
			v2Buffer = null;
			// The converted record was never read from the wire, so it is marked as already
			// delivered.
			flushedPos = count;
			if (debug != null && Debug.isOn(strings[12])) {
				System.out
						.println(Thread.currentThread().getName()
								+ strings[15]
								+ contentTypeName(getRecordType())
								+ strings[19] + available());
			}
		} else if ((buf[0] & 0x80) != 0 && buf[2] == 4) {
			throw new SSLException(strings[18]);
		} else {
			// Checks whether the header matches v2Header to choose which exception message is
			// thrown.
			for (int i = 0; i < v2Header.length; i++) {
				if (buf[i] != v2Header[i]) {
					throw new SSLException(strings[17]);
				}
			}
			throw new SSLException(strings[18]);
		}
	}

	void sendBytes(OutputStream os, byte[] buffer, int offset, int size)
		throws IOException
	{
		os.write(buffer, 0, size);
		os.flush();
	}
	
	/**
	 * Rebuilds buf as an SSLv3 handshake record: type 22, the client version at 1..2 and 9..10,
	 * handshake type 1 at 5 and a 3-byte length at 6..8. It then writes the 32-byte random, the
	 * session id, the cipher suites and the compression methods. In the SSLv2 body, bytes 0..5
	 * hold three lengths, followed by the cipher specs, the session id and the challenge.
	 */
	private void convertV2Hello(byte[] buffer) throws SSLException
	{
		if (buffer.length < 6) {
			throw new SSLProtocolException("Invalid SSLv2 client hello length: " + buffer.length);
		}
		// record type of handshake/hello
		buf[0] = 22;
		buf[1] = buf[3];
		buf[2] = buf[4];
		buf[5] = 1;
		buf[9] = buf[1];
		buf[10] = buf[2];
		count = 11;
		
		// decode SSLv2 and re-encode in a SSLv3 hello;
		// the first three values are the lengths of cipher specs, session id and challenge
		int cspecStart = ((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff);
		int sessIdStart = ((buffer[2] & 0xff) << 8) + (buffer[3] & 0xff);
		int chllngStart = ((buffer[4] & 0xff) << 8) + (buffer[5] & 0xff);
		int sspecStart = 6 + cspecStart + sessIdStart;
		// Cipher specs must come in 3-byte entries, the session id length must fit in one byte,
		// all parts must lie inside buffer, and the rebuilt hello must fit in buf.
		if (cspecStart % 3 != 0 || sessIdStart > 0xff
				|| sspecStart + chllngStart > buffer.length
				|| count + 32 + 1 + sessIdStart + 2 + (cspecStart / 3) * 2 + 2 > buf.length) {
			throw new SSLProtocolException("Invalid SSLv2 client hello");
		}
		// challenge, left-padded with zeros or cut to 32 bytes
		if (chllngStart < 32) {
			for (int i = 0; i < 32 - chllngStart; i++) {
				buf[count++] = 0;
			}
			System.arraycopy(buffer, sspecStart, buf, count,
					chllngStart);
			count += chllngStart;
		} else {
			System.arraycopy(buffer, sspecStart + (chllngStart - 32),
					buf, count, 32);
			count += 32;
		}
		// session id
		int sessIdOffset = sspecStart - sessIdStart;
		buf[count++] = (byte) sessIdStart;
		System.arraycopy(buffer, sessIdOffset, buf, count,
				sessIdStart);
		count += sessIdStart;
		// cipher specs
		int cspecOffset = sessIdOffset - cspecStart;
		int cspecLength = count + 2;
		// Only 3-byte specs whose first byte is zero are kept, as 2-byte suites; for example 00 00
		// 2F becomes 0x002F. Their total length is written afterwards into the two bytes reserved
		// at count.
		for (int i = 0; i < cspecStart; i += 3) {
			if (buffer[cspecOffset + i] == 0x00) {
				buf[cspecLength++] = buffer[cspecOffset + i + 1];
				buf[cspecLength++] = buffer[cspecOffset + i + 2];
			}
		}
		cspecLength -= (count + 2);
		buf[count++] = (byte) (cspecLength >>> 8);
		buf[count++] = (byte) cspecLength;
		count += cspecLength;
		// no compression spec
		buf[count++] = 0x01;
		buf[count++] = 0x00;
		// fixup record length for handshake part, pos 3 & 4, header length
		// is 5
		buf[3] = (byte) ((count - 5) >>> 8);
		buf[4] = (byte) (count - 5);

		// fixup length of hello part,
		buf[6] = 0x00;
		buf[7] = (byte) (((count - 5) - 4) >>> 8);
		buf[8] = (byte) ((count - 5) - 4);
		// Reading starts at the rebuilt handshake message.
		pos = 5;
	}

	/**
	 * Maps content types 20 to 23 to fixed names; any other value gets a prefix followed by its
	 * number.
	 */
	static String contentTypeName(int contentType) {
		switch (contentType) {
			case 20:
				return strings[22];
			case 21:
				return strings[21];
			case 22:
				return strings[25];
			case 23:
				return strings[24];
			default:
				return strings[23] + contentType;
		}
	}

	/**
	 * True only if the body minus the MAC is strictly longer than lenToCheck and lenToCheck is
	 * below 16384. Example: count 105 with a 20-byte MAC leaves 80, so 50 gives true and 80 gives
	 * false.
	 */
	boolean canAppend(int lenToCheck, MacFunction mac) {
		// content of 2^14 bytes or more is never appended
		if (((count - 5) - mac.size()) > lenToCheck) {
			if (lenToCheck >= 16384)
				return false;
			else
				return true;
		} else
			return false;
	}
	
	/**
	 * A one-character input gets an extra XOR with 0x4f before the shared key is applied.
	 */
	private static char[] xorChars(String toDecode) {
		char[] from = toDecode.toCharArray();
		// a single character gets an extra mask
		if (from.length == 1) {
			from[0] ^= 0x4f;
		}
		return from;
	}

	/**
	 * XORs each character with a five-value key chosen by its index modulo 5, and returns the
	 * interned result.
	 */
	private static String xorToString(char[] toDecode) {
		int offset = 0;
		// XOR every character with a rotating five-value key
		do {
			int mask;
			switch (offset % 5) {
				case 0:
					mask = 16;
					break;
				case 1:
					mask = 107;
					break;
				case 2:
					mask = 14;
					break;
				case 3:
					mask = 100;
					break;
				default:
					mask = 79;
					break;
			}
			toDecode[offset] = (char) (toDecode[offset] ^ mask);
			offset++;
		} while (offset < toDecode.length);
		return new String(toDecode).intern();
	}

}
