/*
 * Delivers decrypted application data from a connection as an InputStream. The array read pulls
 * whole records into the InputRecord buffer through connection.readRecord and copies bytes out of
 * it, and it reports end of stream whenever connection.checkEof says so. The single-byte read and
 * skip are both built on that array read, and all three are synchronized over the shared buffer. A
 * static initializer sets debugEnabled once from a system property, and available uses that flag
 * to decide whether bytes buffered in the connection are counted.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class AppInputStream extends InputStream {
		
	// for skipping purposes only 
	private static final byte[] skipBuffer;

	private Connection connection;

	InputRecord buffer;
	
	// for reading single bytes only 
	private final byte[] singleByte = new byte[1];

	private static final Debug debug;

	private static boolean debugEnabled;

	private static final String[] strings;

	static {
		strings = new String[2];
		strings[0] = decode(toChars(""));
		strings[1] = decode(toChars(""));
		skipBuffer = new byte[1024];
		debug = Debug.getInstance(decode(toChars("")));
		// The property is looked up under doPrivileged so the lookup runs with this code's own
		// permissions. The result is then compared case-insensitively with a fixed string to set
		// debugEnabled.
		String property = (String) AccessController.doPrivileged( new PrivilegedAction() {
				
				private static final String[] strings;
				
				static {
					strings = new String[2];
					strings[0] = unmask("");
					strings[1] = unmask("");
				}
				
				// strings are stored XOR-masked with a five-byte key
				private static String unmask(String s) {
					char[] chars = s.toCharArray();
					for (int i = 0; i < chars.length; i++) {
						int key;
						switch (i % 5) {
						case 0:
							key = 97;
							break;
						case 1:
							key = 30;
							break;
						case 2:
							key = 95;
							break;
						case 3:
							key = 35;
							break;
						default:
							key = 86;
							break;
						}
						chars[i] = (char) (chars[i] ^ key);
					}
					return new String(chars).intern();
				}
				
				@Override
				public Object run() {
					return System.getProperty(strings[1], strings[0]);
				}
			});
		if (decode(toChars("")).equalsIgnoreCase(property)) {
			if (debug != null && Debug.isOn(decode(toChars("")))) {
				System.out.println(decode(toChars("")));
			}
			debugEnabled = true;
		} else {
			debugEnabled = false;
		}
	}
	
	// a single-character string gets an extra mask on its only character
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x73;
		}
		return chars;
	}
	
	// strings are stored XOR-masked with a five-byte key
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 41;
				break;
			case 1:
				key = 104;
				break;
			case 2:
				key = 29;
				break;
			case 3:
				key = 15;
				break;
			default:
				key = 115;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


	AppInputStream(Connection conn) {
		buffer = new InputRecord();
		connection = conn;
	}

	@Override
	public int available() throws IOException {
		if (connection.checkEof()) {
			return 0;
		}

		if (!buffer.isDataValid()) {
			return 0;
		}

		// These are the bytes left in the current record. For example, 40 bytes left here plus 200
		// from connection.bufferedBytes gives 240 when debugEnabled is set, and 40 otherwise.
		int remaining = buffer.available();

		if (debugEnabled) {
			remaining += connection.bufferedBytes();
		}

		return remaining;
	}

	@Override
	public synchronized int read() throws IOException {
		int n = read(singleByte, 0, 1);
		if (n <= 0) {
			return -1;
		}
		// Masking turns byte 0xFF into 255 rather than -1, so a data byte is never mistaken for
		// end of stream.
		return singleByte[0] & 0xFF;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}

		if (connection.checkEof()) {
			return -1;
		}

		try {

			// The loop runs until some bytes are copied or end of stream is reached. An empty
			// buffer is refilled with one record, and a record that yields nothing sends the loop
			// round again.
			for (;;) {
				if (buffer.available() == 0) {
					connection.readRecord(buffer);
					if (connection.checkEof()) {
						return -1;
					}
				} else {
					int howmuch = Math.min(len, buffer.available());
					int result = buffer.read(b, off, howmuch);

					// A zero-length request returns 0 only once a record with data is buffered, so
					// it can still wait on readRecord.
					if (len == 0 && result == 0) {
						// n can be zero if requested len is zero
						return 0;
					}

					if (result == 0 && debug != null && Debug.isOn(strings[0])) {
						System.out.println(strings[1]);
					}

					if (result != 0) {
						return result;
					}
				}
			}
		} catch (Exception ioe) {
			// Every exception, runtime ones included, goes to the connection. If handleException
			// returns, the caller sees end of stream.
			connection.handleException(ioe);
			return -1;
		}
	}

	@Override
	public synchronized long skip(long len) throws IOException {
		long n = 0;
		while (len > 0) {
			// Skipping works in chunks of at most 1024 bytes, so skip(2500) reads 1024, 1024 and
			// then 452. A read that returns end of stream stops the loop early, and the count so
			// far is returned.
			int r = (int) Math.min(len, skipBuffer.length);
			r = read(skipBuffer, 0, r);
			if (r <= 0) {
				break;
			}
			len -= r;
			n += r;
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		connection.close();
	}
}
