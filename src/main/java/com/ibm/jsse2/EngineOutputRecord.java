/*
 * Builds TLS records for an SSLEngine. Handshake, alert and change-cipher-spec records go through
 * sendRecord, and writeRecord copies the finished bytes into a fresh buffer for the engine's
 * writer. Application data is framed in place in the caller's buffer by writeApplicationData and
 * writeFragment: header room, then payload, MAC and encryption, then the header itself.
 * markFlushed sets the flushed flag and flush clears it.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class EngineOutputRecord extends OutputRecord
{
	private SSLEngineImpl connection;
	private boolean flushed = false;
	private static final String[] stringTable;

	static
	{
		String[] strings = new String[6];
		for (int i = 0; i < strings.length; i++)
			strings[i] = xorString("");
		stringTable = strings;
	}

	EngineOutputRecord(byte contentType, SSLEngineImpl engine)
	{
		super(contentType, recordSize(contentType));
		this.connection = engine;
	}

	private static int recordSize(byte contentType)
	{
		// Content types 20, 21 and 22 get a record buffer size. Type 23 gets 0 because application
		// data is framed in the caller's buffer, and any other type throws.
		switch (contentType) {
		case 20:
		case 21:
			return 539;
		case 22:
			return 16921;
		case 23:
			return 0;
		}

		throw new RuntimeException(stringTable[5] + contentType);
	}

	void markFlushed()
	{
		this.flushed = true;
	}

	public void flush()
			throws IOException
	{
		this.flushed = false;
	}

	boolean isFlushed()
	{
		return this.flushed;
	}

	private void addMac(MacCalculator mac, ByteBuffer buffer)
			throws IOException
	{
		if (mac.getMacLength() != 0) {
			byte[] macBytes = mac.computeMac(getContentType(), buffer, false);

			buffer.limit(buffer.limit() + macBytes.length);
			buffer.put(macBytes);
		} else {
			// With no MAC the position still moves to the limit, so in both branches position
			// marks the end of payload plus MAC for writeFragment.
			buffer.position(buffer.limit());
		}
	}

	void encrypt(BulkCipher cipher, ByteBuffer buffer) {
		cipher.encrypt(buffer, Byte.valueOf(getContentType()));
	}

	@Override
	void writeRecord(OutputStream out, byte[] data, int offset, int length, int pendingLength)
			throws IOException
	{
		ByteBuffer buffer = ByteBuffer.allocate(length).put(data, offset, length).flip();

		this.connection.writer.putOutboundData(buffer);
	}

	void sendRecord(MacCalculator mac, BulkCipher cipher)
			throws IOException
	{
		// Only types 20 to 22 are sent here, and application data must use writeApplicationData.
		// An empty payload sends nothing.
		switch (getContentType()) { case 20:
		case 21:
		case 22:
			if (!isEmptyPayload()) {
				writeMessage(mac, cipher);
				sendRecord((OutputStream) null, false, (ByteArrayOutputStream) null);
			}
			break;
		default:
			throw new RuntimeException(stringTable[4]);
		} }

	void writeApplicationData(ByteBufferArrayView data, MacCalculator mac, BulkCipher cipher)
			throws IOException
	{
		assert getContentType() == 23;

		int length = data.getRemaining();
		if (length == 0) return;

		// When the engine asks for a split, a 1-byte fragment goes first and the rest is capped at
		// 15846 bytes; otherwise one fragment takes up to 16384 bytes. Anything beyond stays in
		// data for a later call: 20000 bytes without a split write 16384 and leave 3616.
		if (this.connection.needsSplit(cipher, this.protocolVersion)) {
			writeFragment(data, mac, cipher, 1);

			data.resetLimits();
			length = Math.min(data.getRemaining(), 15846);
		}
		else {
			length = Math.min(length, 16384);
		}if (length > 0)
			writeFragment(data, mac, cipher, length);
	}

	void writeFragment(ByteBufferArrayView data, MacCalculator mac, BulkCipher cipher, int length)
			throws IOException
	{
		ByteBuffer buffer = data.singleBuffer;
		int start = buffer.position();
		int limit = buffer.limit();

		// The first 5 bytes are kept for the header. It is filled last because its length field
		// needs the size after MAC and encryption.
		int payloadStart = start + 5;

		buffer.position(payloadStart);
		data.drain(length);
		buffer.limit(buffer.position());

		buffer.position(payloadStart);
		addMac(mac, buffer);
		buffer.limit(buffer.position());

		buffer.position(payloadStart);
		encrypt(cipher, buffer);

		if ((debug != null) && ((Debug.isOn(stringTable[0])) || (Debug.isOn(stringTable[3]))) && (((debug != null) && (Debug.isOn(stringTable[0]))) || (getContentType() == 20))) {
			System.out.println(Thread.currentThread().getName() + stringTable[2] + this.protocolVersion + " " + InputRecord.contentTypeName(getContentType()) + stringTable[1] + length);
		}

		// The length is recomputed from the limit after encryption. For example, 100 plaintext
		// bytes with a 20-byte MAC and no padding give 120, while the debug line above printed
		// 100.
		length = buffer.limit() - payloadStart;
		buffer.put(start, getContentType());
		buffer.put(start + 1, this.protocolVersion.major);
		buffer.put(start + 2, this.protocolVersion.minor);
		buffer.put(start + 3, (byte)(length >> 8));
		buffer.put(start + 4, (byte)length);

		buffer.limit(limit);
	}

	// Decodes the encoded string constants: each character is XORed with a repeating five-value key.
	private static String xorString(String paramString)
	{
		char[] arrayOfChar = paramString.toCharArray();
		int i = 0;
		if (arrayOfChar.length > 0) do {
			switch (i % 5) { case 0:
				arrayOfChar[i] = (char)(arrayOfChar[i] ^ 0x66);
				break;
			case 1:
				arrayOfChar[i] = (char)(arrayOfChar[i] ^ 0x61);
				break;
			case 2:
				arrayOfChar[i] = (char)(arrayOfChar[i] ^ 0xA);
				break;
			case 3:
				arrayOfChar[i] = (char)(arrayOfChar[i] ^ 0x3D);
				break;
			default:
				arrayOfChar[i] = (char)(arrayOfChar[i] ^ 0x22);
			}
			i++;
		} while (i < arrayOfChar.length);

		return new String(arrayOfChar).intern();
	}
}
