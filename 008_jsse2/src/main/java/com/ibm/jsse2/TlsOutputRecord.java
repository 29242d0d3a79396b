/*
 * Frames outgoing TLS records in the inherited buf, encrypts them through cipherBox and writes
 * them to the stream given to setOutputStream. Alerts, ChangeCipherSpec and application data each
 * build and send their records at once. sendRecord instead gathers handshake bytes across calls
 * and sends a record only when a fragment fills or flush() is called. All paths share buf and
 * count: count 0 means no record is in progress, and a larger value is the reserved header and
 * nonce space plus the payload written so far. Every path that touches them is synchronized, so
 * records from different threads don't interleave.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLHandshakeException;

final class TlsOutputRecord extends OutputRecord implements RecordOutput
{
	/**
	 * Null until setOutputStream is called; every send path writes to it, so that call must come
	 * first.
	 */
	private OutputStream outputStream = null;

	TlsOutputRecord(HandshakeDigest digest)
	{
		this(digest, null);
	}

	TlsOutputRecord(HandshakeDigest digest, CipherState cipherState)
	{
		super(digest, InitialCipher.DEFAULT.create());
		this.cipherState = cipherState;
		// Any positive fragmentLimit is later capped at this same constant, so this is the largest
		// limit that takes effect.
		fragmentLimit = '\u4145';
		version = ProtocolVersion.NONE;
	}

	@Override
	synchronized void sendAlert(byte level, byte description) throws IOException
	{
		// When isActive() is true, the alert is only logged and nothing is sent.
		if (isActive())
		{
			if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[0]))
				SSLLogger.warning((new StringBuilder()).append(decodedStrings[5]).append(AlertDescription.nameOf(description)).toString());
			return;
		}
		// Payload starts after the 5-byte record header and any explicit nonce the cipher needs,
		// so a fresh record begins with count at that offset.
		int i = 5 + cipherBox.explicitNonceSize();
		count = i;
		write(level);
		write(description);
		if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[2]))
			SSLLogger.fine((new StringBuilder()).append(decodedStrings[6]).append(version).append(" ").append(ContentType.ALERT.name).append("").append(AlertDescription.nameOf(description)).append(decodedStrings[3]).append(count - 5).toString());
		encryptRecord(cipherBox, ContentType.ALERT.id, 5);
		outputStream.write(buf, 0, count);
		outputStream.flush();
		if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[4]))
			SSLLogger.fine(decodedStrings[1], (new ByteArrayInputStream(buf, 0, count)));
		count = 0;
	}

	@Override
	synchronized void sendRecord(byte data[], int offset, int length) throws IOException
	{
		if (isActive())
		{
			if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[19]))
				SSLLogger.warning(decodedStrings[26], (ByteBuffer.wrap(data, offset, length)));
			return;
		}
		if (ssl20HelloPending)
		{
			ssl20HelloPending = false;
			// Only a ClientHello with an empty session id is sent in SSLv2 form; that length byte
			// follows the 4-byte handshake header, the 2-byte version and the 32-byte random. Any
			// other message falls through and is sent as a normal handshake record.
			if (helloVersion == ProtocolVersion.SSL20Hello && data[offset] == HandshakeType.CLIENT_HELLO.id && data[(offset + 4 + 2) + 32] == 0)
			{
				ByteBuffer byteBuffer = toV2ClientHello(data, offset + 4, length - 4);
				byte hello[] = byteBuffer.array();
				int helloLength = byteBuffer.limit();
				// The first 2 bytes are the SSLv2 record header, so only the message after them is
				// passed to RecordEncryptor.update.
				RecordEncryptor.update(hello, 2, helloLength - 2);
				if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[24]))
					SSLLogger.fine((new StringBuilder()).append(decodedStrings[23]).append(helloLength).toString());
				outputStream.write(hello, 0, helloLength);
				outputStream.flush();
				if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[25]))
					SSLLogger.fine(decodedStrings[17], (new ByteArrayInputStream(hello, 0, helloLength)));
				return;
			}
		}
		byte type = data[0];
		if (RecordEncryptor.accepts(type))
			RecordEncryptor.update(data, offset, length);
		int i = getFragmentSize();
		int headerSize = 5 + cipherBox.explicitNonceSize();
		if (count == 0)
			count = headerSize;
		// When the buffered payload plus this input is still below one fragment, the bytes are
		// appended and wait for more input or for flush().
		if (count - headerSize < i - length)
		{
			write(data, offset, length);
			return;
		}
		int end = offset + length;
		while (offset < end)
		{
			// Example with a fragment of 16384, 16000 bytes buffered and 1000 new: j is 17000 and
			// k is 384, which fills the record, so it is sent. The next pass buffers the remaining
			// 616 bytes and returns.
			int j = end - offset + (count - headerSize);
			int k = Math.min(i, j) - (count - headerSize);
			write(data, offset, k);
			if (j >= i)
			{
				if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[16]))
					SSLLogger.fine((new StringBuilder()).append(decodedStrings[20]).append(version).append(" ").append(ContentType.HANDSHAKE.name).append(decodedStrings[21]).append(count - 5).toString());
				encryptRecord(cipherBox, ContentType.HANDSHAKE.id, 5);
				outputStream.write(buf, 0, count);
				outputStream.flush();
				if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18]))
					SSLLogger.fine(decodedStrings[22], (new ByteArrayInputStream(buf, 0, count)));
				offset += k;
				// Header space is reserved again rather than count being zeroed, so the next write
				// continues into a fresh record.
				count = headerSize;
			}
			else
				return;
		}
	}

	@Override
	synchronized void sendChangeCipherSpec() throws IOException
	{
		if (isActive())
		{
			if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[9]))
				SSLLogger.warning(decodedStrings[7]);
			return;
		}
		int i = 5 + cipherBox.explicitNonceSize();
		count = i;
		// A ChangeCipherSpec record carries the single byte 1.
		write(1);
		encryptRecord(cipherBox, ContentType.CHANGE_CIPHER_SPEC.id, 5);
		outputStream.write(buf, 0, count);
		if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[8]))
			SSLLogger.fine(decodedStrings[10], (new ByteArrayInputStream(buf, 0, count)));
		count = 0;
	}

	@Override
	public synchronized void flush() throws IOException
	{
		int i = 5 + cipherBox.explicitNonceSize();
		// There is nothing to send when no record was started (count 0) or only header space is
		// reserved.
		if (count <= i)
			return;
		if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[15]))
			SSLLogger.fine((new StringBuilder()).append(decodedStrings[11]).append(version).append(" ").append(ContentType.HANDSHAKE.name).append(decodedStrings[12]).append(count - 5).toString());
		encryptRecord(cipherBox, ContentType.HANDSHAKE.id, 5);
		outputStream.write(buf, 0, count);
		outputStream.flush();
		if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[13]))
			SSLLogger.fine(decodedStrings[14], (new ByteArrayInputStream(buf, 0, count)));
		count = 0;
	}

	@Override
	synchronized void writeApplicationData(byte data[], int offset, int length) throws IOException
	{
		if (isActive())
			throw new SocketException(decodedStrings[33]);
		if (cipherBox.cipher.isNullCipher())
		{
			if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[30]))
				SSLLogger.fine(decodedStrings[35]);
			throw new SSLHandshakeException(decodedStrings[34]);
		}
		// flag limits the one-byte split to the first record of each call.
		boolean flag = true;
		int i = offset + length;
		// With a fragment size of 16384, 20000 bytes go out as records of 16384 and 3616; with
		// splitting, as 1, 16384 and 3615.
		while (offset < i)
		{
			int j;
			if (fragmentLimit > 0)
			{
				int k = Math.min('\u4145', fragmentLimit);
				int l = cipherBox.calculateFragmentSize(k, 5);
				j = Math.min(l, 16384);
			}
			else
				j = 16384;
			int i1 = adjustFragmentSize(j);
			int chunk;
			// The first record may carry a single byte to split the data (record splitting)
			if (flag && shouldSplitRecord())
			{
				chunk = 1;
				flag = false;
			}
			else
				chunk = Math.min(i1, i - offset);
			int j1 = 5 + cipherBox.explicitNonceSize();
			count = j1;
			write(data, offset, chunk);
			if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[29]))
				SSLLogger.fine((new StringBuilder()).append(decodedStrings[27]).append(version).append(" ").append(ContentType.APPLICATION_DATA.name).append(decodedStrings[31]).append(count - j1).toString());
			encryptRecord(cipherBox, ContentType.APPLICATION_DATA.id, 5);
			outputStream.write(buf, 0, count);
			outputStream.flush();
			if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[32]))
				SSLLogger.fine(decodedStrings[28], (new ByteArrayInputStream(buf, 0, count)));
			count = 0;
			// Every record sent clears a pending split, which shouldSplitRecord otherwise treats
			// as blocking a new split.
			if (splitPending)
				splitPending = false;
			offset += chunk;
		}
	}

	@Override
	synchronized void setOutputStream(OutputStream outputStream)
	{
		this.outputStream = outputStream;
	}

	private boolean shouldSplitRecord()
	{
		// Splitting applies only to block ciphers on versions without explicit IVs, only when
		// SSLConfiguration enables it, and only when no split is pending.
		return !(version.usesExplicitIv()) && cipherBox.isBlockMode() && !(splitPending) && SSLConfiguration.splitRecords;
	}

	private int getFragmentSize()
	{
		// This uses the same size rule as writeApplicationData. fragmentLimit is capped at the
		// constant, cipherBox turns it into a plaintext size for a 5-byte header, and the result
		// never exceeds 16384, the TLS plaintext maximum. Without a positive limit, 16384 is used.
		int i;
		if (fragmentLimit > 0)
		{
			int j = Math.min('\u4145', fragmentLimit);
			int k = cipherBox.calculateFragmentSize(j, 5);
			i = Math.min(k, 16384);
		}
		else
			i = 16384;
		return adjustFragmentSize(i);
	}

	private static final String[] decodedStrings;

	// Log strings are kept XOR-encoded and decoded once when the class loads.
	static
	{
		String encoded[] = {
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", ""
		};
		String decoded[] = new String[36];
		for (int n = 0; n < encoded.length; n++)
		{
			char ac[] = encoded[n].toCharArray();
			int l = 0;
			do
			{
				int key;
				switch (l % 5)
				{
				case 0:
					key = 106;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 42;
					break;
				case 3:
					key = 11;
					break;
				default:
					key = 17;
					break;
				}
				ac[l] = (char)(ac[l] ^ key);
				l++;
			} while (l < ac.length);
			// Each result keeps the index of its encoded entry, and the log calls select strings
			// by that index.
			decoded[n] = (new String(ac)).intern();
		}
		decodedStrings = decoded;
	}
}
