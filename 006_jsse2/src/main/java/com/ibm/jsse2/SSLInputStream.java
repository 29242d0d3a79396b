package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/*
 * This class provides the basic functions for reading data to
 * an application over an SSL/TLS connection. Application data is
 * pulled from the input source into a buffer as needed.
 */
class SSLInputStream extends InputStream {
	private SSLInputSource source; // input source to which read and close requests are directed.
	AppDataBuffer buffer = new AppDataBuffer(); // buffer for application data bytes, if any
	private static final Debug debug;
	private static boolean includeSourceBytes; // include the bytes from the source buffer
                // in the available method
	private static final String[] strings;
	static {
		strings = new String[] { decode(toChars("")), decode(toChars("")) };
		debug = Debug.getInstance(decode(toChars("")));
        String dbg = AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                return System.getProperty(decodePropertyString(""), decodePropertyString(""));
            }
        });

		/*
		 * When the property matches, available() also counts the bytes
		 * still buffered in the input source.
		 */
		if (decode(toChars("")).equalsIgnoreCase(dbg)) {
			if (debug != null && Debug.isOn(strings[0]))
				System.out.println(decode(toChars("")));
			includeSourceBytes = true;
		} else {
			includeSourceBytes = false;
		}
	}
	private static final byte[] skipBuffer = new byte[1024];
	private final byte[] singleByte = new byte[1]; // internal routine for single byte reads

	/*
	 * SSLInputStream() constructor
	 *
	 */
	SSLInputStream(SSLInputSource source) {
		this.source = source;
	}

	/*
	 * Return the number of bytes available for application data.
	 * This method will return zero any time there an EOF condition still exists.
	 * Otherwise, The count includes any undelivered application data already buffered by the implementation.
	 * If compatibility flags are set by property, it also includes any undelivered record data in the source buffer.
	 */

	@Override
	public int available() throws IOException {
		if (source.isClosed() || !buffer.isReadable())
			return 0;
		else {
			int count = buffer.available();
			if (!includeSourceBytes)
				return count;
			return count + source.bufferedByteCount();
		}
	}

	/*
	 * Return the next available byte on the InputStream
	 *
	 */

	@Override
	public synchronized int read() throws IOException {
		int numRead = read(singleByte, 0, 1);
		if (numRead <= 0)
			return -1;
		else
			return singleByte[0] & 0xff;
	}

	/*
	 * Read bytes from the InputStream, up to a maximum buffer size.
	 * Null pointer indicates a null buffer argument.
	 * Index out of bounds represents any invalid combination of indexes and length within the array.
	 * Other failures are handed to the input source and reported as end of stream.
	 */
	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (b == null)
			throw new NullPointerException();
		// throw index out of bounds (array length and index values),
		// not socket closed errors, if request is outside array bounds
		if ((off < 0) || (len < 0) || (len > b.length - off))
			throw new IndexOutOfBoundsException();

		// no bytes can be provided at EOF
		if (source.isClosed()) {
			return -1;
		}
		try {
			// wait till error, end of file, or application data received
			while (true) {
				if (buffer.available() == 0) {
					source.readRecord(buffer);
					// if EOF encountered, return -1
					if (source.isClosed()) {
						return -1;
					}
				} else {
					// max 'count' bytes of application data from the buffer
					int count = Math.min(len, buffer.available());
					int i = buffer.read(b, off, count);

					if (len == 0 && i == 0)
						return 0;
					if (i == 0) {
						if (debug != null && Debug.isOn(strings[0])) {
							System.out.println(strings[1]);
						}
						continue;
					}
					return i;
				}
			}
		} catch (Exception ex) {
			source.handleException(ex);
			return -1;
		}
	}

	/**
	 * Skips specified number of bytes of input.
	 *
	 * <p> The bytes are read into a shared buffer until <code>n</code>
	 * bytes have been read or the end of the stream has been reached.
	 *
	 * @param      n   the number of bytes to be skipped.
	 * @return     the actual number of bytes skipped.
	 */
	@Override
	public synchronized long skip(long n) throws IOException {
		long total = 0;

		while (n > 0) {
			int count = (int)Math.min(n, skipBuffer.length);
			int count_read = read(skipBuffer, 0, count);
			if (count_read <= 0)
				break;
			n -= count_read;
			total += count_read;
		}
		return total;
	}

	// Close the InputStream
	//
	@Override
	public void close() throws IOException {
		source.close();
	}

	// A single-character string gets its first char masked before decoding.
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length >= 2) {
			return chars;
		}
		// an empty string never leaves this loop
		while (chars.length == 0) {
		}
		chars[0] ^= 0x10;
		return chars;
	}

	private static String decode(char[] chars) {
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 36;
				break;
			case 1:
				mask = 3;
				break;
			case 2:
				mask = 19;
				break;
			case 3:
				mask = 57;
				break;
			default:
				mask = 16;
				break;
			}
			chars[i] ^= mask;
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	// The property name and default value use their own mask.
	private static String decodePropertyString(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 66;
				break;
			case 1:
				mask = 43;
				break;
			case 2:
				mask = 74;
				break;
			case 3:
				mask = 74;
				break;
			default:
				mask = 108;
				break;
			}
			chars[i] ^= mask;
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
