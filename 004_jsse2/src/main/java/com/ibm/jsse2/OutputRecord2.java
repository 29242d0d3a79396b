/*
 * Builds outgoing TLS records for an engine context and hands the finished bytes to context.output
 * as ByteBuffers instead of writing them to an OutputStream. The constructor sizes the inherited
 * buffer by content type. Change cipher spec, alert and handshake records go out through
 * sendRecord, while application data is framed in place inside a caller's RecordBuffer by
 * writeFragments and writeFragment. writeFragment lays out the header gap, optional explicit
 * nonce, data and MAC, encrypts them, and fills in the five-byte header last.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class OutputRecord2 extends OutputRecord {
	
	private SocketOutput sink;
	private EngineContext context;
	
	/**
	 * Set by markDirty and cleared only by flush, which writes nothing; isDirty reports it.
	 */
	private boolean dirty = false;
	
	private static final String[] strings2;
	
	static {
		strings2 = new String[6];
		strings2[0] = decode("");
		strings2[1] = decode("");
		strings2[2] = decode("");
		strings2[3] = decode("");
		strings2[4] = decode("");
		strings2[5] = decode("");
	}
	
	// strings are stored XOR-masked with a five-byte key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 75;
				break;
			case 1:
				key = 125;
				break;
			case 2:
				key = 103;
				break;
			case 3:
				key = 43;
				break;
			default:
				key = 77;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	OutputRecord2(byte contentType, EngineContext context) {
		super(contentType, recordSize(contentType));
		this.sink = context.output;
		this.context = context;
	}
	// buffer size needed for records of the given content type
	private static int recordSize(byte contentType) {
		// The cases follow the TLS content type codes. Application data (23) gets a zero-size
		// buffer because it is framed in the caller's RecordBuffer, and any other type throws.
		switch (contentType) {
		case 20 :
		case 21 :
			return 539;
		case 22 :
			return 16921;
		case 23 :
			return 0;
		}
		throw new RuntimeException(strings2[5] + contentType);
	}
	void markDirty() {
		dirty = true;
	}
	
	@Override
	public void flush() throws IOException {
		dirty = false;
	}
	boolean isDirty() {
		return dirty;
	}
	@Override
	void writeBytes(OutputStream out, byte[] data, int offset, int length, int cipherTextSize) throws IOException {
		// The slice is copied into a fresh buffer and flipped so the sink reads from position 0 up
		// to length; the out stream and cipherTextSize are not used here.
		ByteBuffer buffer = (ByteBuffer)ByteBuffer.allocate(length).put(data, offset, length).flip();
		sink.queueOutbound(buffer);
	}
	void sendRecord(ContentFragment fragment, RecordCipher cipher) throws IOException {
		switch (getContentType()) {
		case 20 :
		case 21 :
		case 22 :
			// An empty body sends nothing. Type 23 and any unknown type fall through to the
			// exception.
			if (!isBodyEmpty()) {
				writeRecord(fragment, cipher);
				writeOut(null, false, null);
			}
			return;
		}
		throw new RuntimeException(strings2[4]);
	}
	void writeFragments(RecordBuffer recordBuffer, ContentFragment fragment, RecordCipher cipher) throws IOException {
		assert (getContentType() == 23);
		// Passing the shared SslMac.INSTANCE fragment makes this call a no-op, and so does an
		// empty buffer.
		if (fragment == SslMac.INSTANCE) {
			return;
		}
		if (recordBuffer.remaining() == 0) {
			return;
		}
		int maxSize;
		// When splitting, the rest after the one-byte fragment is capped at 15846 instead of
		// 16384, the TLS plaintext limit. For example, 20000 bytes without splitting yield one
		// 16384-byte fragment from this call.
		if (context.shouldSplit(cipher, protocolVersion)) {
			// send a one-byte fragment first, then the rest
			writeFragment(recordBuffer, fragment, cipher, 1);
			recordBuffer.resetLimit();
			
			maxSize = Math.min(recordBuffer.remaining(), 15846);
		} else {
			maxSize = Math.min(recordBuffer.remaining(), 16384);
		}
		if (maxSize > 0) {
			writeFragment(recordBuffer, fragment, cipher, maxSize);
		}
	}
	void writeFragment(RecordBuffer recordBuffer, ContentFragment fragment, RecordCipher cipher, int len) throws IOException {
		ByteBuffer recordBody = recordBuffer.buffer;
		// the 5-byte header is written last, at this position
		int positionOfHeader = recordBody.position();
		int limitAfterLastFrag = recordBody.limit();
		int explicitNonceSize = cipher.getExplicitNonceSize();
		// The position skips past the header and nonce gap so that len bytes of data are gathered
		// behind them.
		recordBody.position(positionOfHeader + 5 + explicitNonceSize);
		recordBuffer.gather(len);
		
		// The limit now ends at the data, and the position goes back to its start, so the MAC
		// covers exactly the gathered data.
		recordBody.limit(recordBody.position());
		recordBody.position(positionOfHeader + 5 + explicitNonceSize);
		// append the MAC if present
		if (fragment instanceof SslMac) {
			SslMac mac = (SslMac)fragment;
			if ( mac.getMacSize() != 0 ) {
				byte[] checksum = mac.computeMac(getContentType(), recordBody, false);
				// The limit is widened just enough to append the checksum, then pulled in to end
				// right after it.
				recordBody.limit(recordBody.limit() + checksum.length);
				recordBody.put(checksum);
				recordBody.limit(recordBody.position());
				recordBody.position(positionOfHeader + 5 + explicitNonceSize);
			}
		}
		if (!cipher.isNullCipher()) {
			// For TLS 1.1 and later block or AEAD ciphers, the nonce fills the gap after the
			// header. Block mode rewinds so the nonce is encrypted too, while AEAD leaves the
			// position past it.
			if (protocolVersion.value >= ProtocolVersion.TLS11.value
					&& (cipher.isBlockMode() || cipher.isAeadMode())) {
				byte[] nonce = cipher.createExplicitNonce(fragment, getContentType(), recordBody.remaining());
				recordBody.position(positionOfHeader + 5);
				recordBody.put(nonce);
				if( !cipher.isAeadMode() ) {
					recordBody.position( positionOfHeader + 5 );
				}
			}
			cipher.encrypt( recordBody, limitAfterLastFrag );

			if ( debug != null ) {
				if( Debug.isOn( strings2[3] ) ||
						( Debug.isOn( strings2[0] ) && getContentType() == 20 ) ) {
					System.out.println( Thread.currentThread().getName() + strings2[2] + protocolVersion + " " + InputRecord.contentName( getContentType() ) + strings2[1] + len );
				}
			}
		} else {
			// With a null cipher the position moves to the limit, and the data and MAC stay as
			// plaintext.
			recordBody.position( recordBody.limit() );
		}
		// The length counts nonce, data, MAC and any padding. For example, a null cipher with 100
		// data bytes and a 20-byte MAC gives 120, written as bytes 0x00 and 0x78.
		int length = recordBody.limit() - positionOfHeader - 5;
		/*
		 * write the header
		 */
		recordBody.put(positionOfHeader, getContentType());
		recordBody.put(positionOfHeader + 1, protocolVersion.major);
		recordBody.put(positionOfHeader + 2, protocolVersion.minor);
		recordBody.put(positionOfHeader + 3, (byte) (length >> 8));
		recordBody.put(positionOfHeader + 4, (byte) length);

		// Restoring the original limit leaves the rest of the caller's data available for later
		// fragments.
		recordBody.limit(limitAfterLastFrag);
	}
}
