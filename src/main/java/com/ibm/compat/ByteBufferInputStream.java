package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class ByteBufferInputStream extends InputStream {
	
	protected ByteBuffer buffer;
	
	private static final int END_OF_DATA = -2;
	private static final String[] strings = new String[] {
		decryptString(decryptChars("")),
		decryptString(decryptChars(""))
	};
	private static final Debug debug = Debug.getInstance(strings[1], decryptString(decryptChars("")));
	
	public ByteBufferInputStream(ByteBuffer input) {
		buffer = input;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long length) {
		long position = 0;
		int start = buffer.position();
		
		// handle case where position is higher than the buffer
		if (length >= buffer.remaining()) { 
			position = buffer.limit();
		} else {
			position = buffer.position() + length;
		}
		
		buffer.position((int) position);
		
		return position - start;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() {
		return buffer.remaining();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() {
		byte value = 0;
		try {
			value = buffer.get();
		} catch(BufferUnderflowException b) {
			return END_OF_DATA;
		}
		
		return value & 0xFF;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) {
		int remaining = buffer.remaining();
		if (remaining > 0) { // excess of len
			if (len > remaining) {
				len = remaining;
			}

			buffer.get(b, off, len);
			return len;
		} else { // return END_OF_DATA
			if (debug != null && Debug.isOn(strings[1])) {
				debug.println(strings[0]);
			}
				
			return END_OF_DATA;
		}
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public void reset() {
		try {
			buffer.reset();
		} catch(InvalidMarkException e) {
			int pos = buffer.position(); // save current pos
			buffer.position(0);

			buffer.mark(); // should mark 0 for reset

			buffer.position(pos); // restore current pos
		}
	}

	/**
	 * Nothing to close
	 */
	@Override 
	public void close() throws IOException {
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		return true; // should support mark always
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#mark(int)
	 */
	@Override
	public void mark(int readlimit) {
		buffer.mark(); // mark the current position; the buffer keeps every byte, so readlimit needs no keeping
	}

	/**
	 * Copies the remaining bytes of the buffer, as many as the array holds, into the given array;
	 * END_OF_DATA when none remain
	 */
	@Override
	public int read(byte[] b) throws IOException {
		return buffer.hasRemaining() ? BufferSlice.sliceInto(buffer, b).length : END_OF_DATA;
	}
	
	/**
	 * Delegates to the wrapped buffer
	 */
	@Override
	public int hashCode() {
		return buffer.hashCode();
	}
	
	/**
	 * Delegates to the wrapped buffer
	 */
	@Override
	public boolean equals(Object obj) {
		return buffer.equals(obj);
	}
	
	/**
	 * Delegates to the wrapped buffer
	 */
	@Override
	public String toString() {
		return buffer.toString();
	}

	// first step of decoding an obfuscated string constant
	private static char[] decryptChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length > 0 && chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 1);
		}
		return chars;
	}

	// second step of decoding an obfuscated string constant
	private static String decryptString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 100;
					break;
				case 1:
					key = 30;
					break;
				case 2:
					key = 75;
					break;
				case 3:
					key = 30;
					break;
				default:
					key = 1;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
