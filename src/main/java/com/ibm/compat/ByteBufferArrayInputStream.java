package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class ByteBufferArrayInputStream extends InputStream {

	protected ByteBuffer[] buffers;
	
	private static final int END_OF_DATA = -2;
	private static final String[] strings = new String[] {
		decryptString(decryptChars("")),
		decryptString(decryptChars(""))
	};
	private static final Debug debug = Debug.getInstance(strings[0], decryptString(decryptChars("")));
	
	private int index = 0;
	
	public ByteBufferArrayInputStream(ByteBuffer[] input) {
		buffers = input;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long length) {
		long position = 0;
		
		// handle case where position is higher than the buffer
		for (int i = index; i < buffers.length; i++) {
			if (length <= buffers[i].remaining()) { 
				position += length;
				buffers[i].position(buffers[i].position() + (int) length);
				index = i;
				break;
			} else {
				length -= (long) buffers[i].remaining();
				position += (long) buffers[i].remaining();
				buffers[i].position((int) buffers[i].limit());
			}
		}
		
		return position;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() {
		int remaining = 0;
		
		for (int i = index; i < buffers.length; i++) {
			remaining += buffers[i].remaining();
		}
		
		return remaining;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() {
		int value = 0;
		
		for (int i = index; i < buffers.length; i++) {
			try {
				value = buffers[i].get() & 0xFF;
				index = i;
				break;
			} catch(BufferUnderflowException b) {
				if (i == buffers.length - 1) {
					value = END_OF_DATA;
					index = i;
					break;
				}
			}
		}
		
		return value;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) {
		int total = 0;
		
		if (index == buffers.length - 1) { // on the last buffer
			int remaining = buffers[index].remaining();
			if (remaining > 0) { // excess of len
				if (len > remaining) {
					len = remaining;
				}

				buffers[index].get(b, off, len);
				return len;
			} else { // return END_OF_DATA
				if (debug != null && Debug.isOn(strings[0])) {
					debug.println(strings[1]);
				}
				
				return END_OF_DATA;
			}
		} else { // more buffers follow
			for (int i = index; i < buffers.length; i++) {
				int remaining = buffers[i].remaining();
				if (len <= remaining) { // excess of len
					buffers[i].get(b, off, len);
					index = i;
					total += len;
					return total;
				} else if (remaining == 0) {
					if (i == buffers.length - 1) { 
						// final call of read should return length
						// cannot know when the last call will be made...
						index = i;
						return total;
					}
				} else {
					buffers[i].get(b, off, remaining);
					off += remaining;
					total += remaining;
					len -= remaining;
				}
			}
		}
		
		return total;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public void reset() {
		for (int i = 0; i < buffers.length; i++) {
			try {
				buffers[i].reset();
			} catch(InvalidMarkException e) {
				if (i == buffers.length - 1) {
					int pos = buffers[index].position();
					buffers[index].position(0);

					buffers[index].mark();

					buffers[index].position(pos);
				}
			}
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
		return true;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#mark(int)
	 */
	@Override
	public void mark(int readlimit) {
		// only marks the current position in the current buffer
		// and assumes rest positions are 0
		buffers[index].mark();
	}

	/**
	 * Wrapping call to read(byte[], int, int) method
	 */
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	/**
	 * Delegates to the wrapped buffer array
	 */
	@Override
	public int hashCode() {
		return buffers.hashCode();
	}
	
	/**
	 * Delegates to the wrapped buffer array
	 */
	@Override
	public boolean equals(Object obj) {
		return buffers.equals(obj);
	}
	
	/**
	 * Delegates to the wrapped buffer array
	 */
	@Override
	public String toString() {
		return buffers.toString();
	}

	// first step of decoding an obfuscated string constant
	private static char[] decryptChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length > 0 && chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 0x20);
		}
		return chars;
	}

	// second step of decoding an obfuscated string constant
	private static String decryptString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 34;
					break;
				case 1:
					key = 11;
					break;
				case 2:
					key = 36;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 32;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
