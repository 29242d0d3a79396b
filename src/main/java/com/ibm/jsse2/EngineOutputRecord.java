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

	EngineOutputRecord(byte paramByte, SSLEngineImpl paramSSLEngineImpl)
	{
		super(paramByte, recordSize(paramByte));
		this.connection = paramSSLEngineImpl;
	}

	private static int recordSize(byte paramByte)
	{
		switch (paramByte) {
		case 20:
		case 21:
			return 539;
		case 22:
			return 16921;
		case 23:
			return 0;
		}

		throw new RuntimeException(stringTable[5] + paramByte);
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

	private void encryptPayload(MacCalculator paramRecordBody, ByteBuffer paramByteBuffer)
			throws IOException
	{
		if (paramRecordBody.getMacLength() != 0) {
			byte[] arrayOfByte = paramRecordBody.computeMac(getContentType(), paramByteBuffer, false);

			paramByteBuffer.limit(paramByteBuffer.limit() + arrayOfByte.length);
			paramByteBuffer.put(arrayOfByte);
		} else {
			paramByteBuffer.position(paramByteBuffer.limit());
		}
	}

	void writeContentType(BulkCipher paramBulkCipher, ByteBuffer paramByteBuffer) {
		paramBulkCipher.encrypt(paramByteBuffer, Byte.valueOf(getContentType()));
	}

	@Override
	void writeRecord(OutputStream paramOutputStream, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3)
			throws IOException
	{
		ByteBuffer localByteBuffer = (ByteBuffer)ByteBuffer.allocate(paramInt2).put(paramArrayOfByte, paramInt1, paramInt2).flip();

		this.connection.writer.putOutboundData(localByteBuffer);
	}

	void sendRecord(MacCalculator paramRecordBody, BulkCipher paramBulkCipher)
			throws IOException
	{
		switch (getContentType()) { case 20:
		case 21:
		case 22:
			if (!isEmptyPayload()) {
				writeMessage(paramRecordBody, paramBulkCipher);
				sendRecord((OutputStream) null, false, (ByteArrayOutputStream) null);
			}
			break;
		default:
			throw new RuntimeException(stringTable[4]);
		} }

	void writeApplicationData(ByteBufferArrayView paramByteBufferArrayView, MacCalculator paramRecordBody, BulkCipher paramBulkCipher)
			throws IOException
	{
		assert getContentType() == 23;

		int i = paramByteBufferArrayView.getRemaining();
		if (i == 0) return;

		if (this.connection.needsSplit(paramBulkCipher, this.protocolVersion)) {
			writeFragment(paramByteBufferArrayView, paramRecordBody, paramBulkCipher, 1);

			paramByteBufferArrayView.resetLimits();
			i = Math.min(paramByteBufferArrayView.getRemaining(), 15846);
		}
		else {
			i = Math.min(i, 16384);
		}if (i > 0)
			writeFragment(paramByteBufferArrayView, paramRecordBody, paramBulkCipher, i);
	}

	void writeFragment(ByteBufferArrayView paramByteBufferArrayView, MacCalculator paramRecordBody, BulkCipher paramBulkCipher, int paramInt)
			throws IOException
	{
		ByteBuffer localByteBuffer = paramByteBufferArrayView.singleBuffer;
		int j = localByteBuffer.position();
		int k = localByteBuffer.limit();

		int i = j + 5;

		localByteBuffer.position(i);
		paramByteBufferArrayView.drain(paramInt);
		localByteBuffer.limit(localByteBuffer.position());

		localByteBuffer.position(i);
		encryptPayload(paramRecordBody, localByteBuffer);
		localByteBuffer.limit(localByteBuffer.position());

		localByteBuffer.position(i);
		writeContentType(paramBulkCipher, localByteBuffer);

		if ((debug != null) && ((Debug.isOn(stringTable[0])) || (Debug.isOn(stringTable[3]))) && (((debug != null) && (Debug.isOn(stringTable[0]))) || (getContentType() == 20))) {
			System.out.println(Thread.currentThread().getName() + stringTable[2] + this.protocolVersion + " " + InputRecord.contentTypeName(getContentType()) + stringTable[1] + paramInt);
		}

		paramInt = localByteBuffer.limit() - i;
		localByteBuffer.put(j, getContentType());
		localByteBuffer.put(j + 1, this.protocolVersion.major);
		localByteBuffer.put(j + 2, this.protocolVersion.minor);
		localByteBuffer.put(j + 3, (byte)(paramInt >> 8));
		localByteBuffer.put(j + 4, (byte)paramInt);

		localByteBuffer.limit(k);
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
