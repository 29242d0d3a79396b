/*
 * Adapts ByteBuffer contents to the (array, offset, length) update calls of MessageDigest,
 * Signature, Cipher and Mac, and converts between arrays and buffers. The static slice factory
 * either points into a heap buffer's backing array or copies the remaining bytes into a new array;
 * both paths leave the buffer's position where it was, and each update method feeds that slice to
 * its engine. sliceInto instead consumes bytes from a buffer into a caller's array. copyToBuffer
 * and wrap build buffers from arrays, and the private constructor leaves the factories as the only
 * source of instances.
 */
package com.ibm.compat;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

/**
 * This class is a wrapper for a ByteBuffer which may expose
 * a byte array which available for direct reference.
 *
 * The basic usage expectation is to provide a readonly version of
 * sorts for use with transient buffer operations.  It is assumed
 * that the byte[] and associated offsets contained within should
 * be provided directly to such internal operations and not
 * modified.
 *
 */
public class BufferSlice
{
	public static final int NOT_SET = -1;

	/**
	 * A slice covers bytes[offset] through bytes[offset + length - 1].
	 */
	public byte[] bytes;
	public int offset;
	public int length;

	private BufferSlice()
	{
		// private to force users toward factory
	}

	public void updateDigest(MessageDigest digest, ByteBuffer buffer)
	{
		// slice does not advance the buffer, so the same bytes are still readable after the digest
		// is updated.
		BufferSlice slice = slice( buffer );

		digest.update( slice.bytes, slice.offset, slice.length );
	}

	public void updateSignature(Signature signature, ByteBuffer buffer)
			throws SignatureException
	{
		BufferSlice slice = slice( buffer );

		signature.update( slice.bytes, slice.offset, slice.length );
	}

	public void updateCipher(Cipher cipher, ByteBuffer in, 
				ByteBuffer out)
			throws IllegalStateException, ShortBufferException
	{
		BufferSlice slice = BufferSlice.slice( in );

		byte[] encodedByteBufferSlice = null;
		// Cipher.update can return null when it produces no output yet, which is why the loop
		// below checks for null. Each put advances out and throws BufferOverflowException if out
		// runs out of room.
		encodedByteBufferSlice = cipher.update( slice.bytes, 
							slice.offset, 
							slice.length );

		for (int i = 0; encodedByteBufferSlice != null && i < encodedByteBufferSlice.length; i++ ) {
		    out.put(encodedByteBufferSlice[i]);
		}
	}

	// same as updateCipher, but returns the number of bytes written to out
	public int updateCipherCount(Cipher cipher, ByteBuffer in, 
				ByteBuffer out)
			throws IllegalStateException, ShortBufferException
	{
		int initPos = out.position();
		BufferSlice slice = BufferSlice.slice( in );
        
		byte[] encodedByteBufferSlice = null;
		encodedByteBufferSlice = cipher.update( slice.bytes, 
							slice.offset, 
							slice.length );

		for (int i = 0; encodedByteBufferSlice != null && i < encodedByteBufferSlice.length; i++ ) {
		    out.put(encodedByteBufferSlice[i]);
		}
		// The count is how far out's position moved. For example, 16 output bytes move the
		// position from 0 to 16, so this returns 16.
		return (out.position()-initPos);

	}

	public void updateMac(Mac mac, ByteBuffer buffer)
			throws IllegalStateException
	{
		BufferSlice slice = BufferSlice.slice( buffer );

		mac.update( slice.bytes, slice.offset, slice.length );
	}

	public static BufferSlice slice(ByteBuffer buffer)
	{
		BufferSlice slice = new BufferSlice();

		if ( buffer.hasArray() )
		{
			try
			{	// refer to the backing array directly
				slice.bytes = buffer.array();
				// arrayOffset is added because the buffer may view only part of a larger array.
				// With arrayOffset 4 and position 3, the slice starts at index 7.
				slice.offset = buffer.arrayOffset() + buffer.position();
				slice.length = buffer.remaining();
				if (debug)
				{
					System.out.println( strings[3] + slice.length );
					System.out.println( strings[2] +
							buffer.arrayOffset()
						);
				}
			}
			catch (Exception ex)
			{
				// ignore
			}
		}

		// bytes is still null for direct buffers, or when array() threw (for example
		// ReadOnlyBufferException on a read-only heap buffer), so this path copies the bytes
		// instead.
		if ( slice.bytes == null )
		{	// copy buffer into byte array...
			slice.offset = 0;
			slice.length = buffer.remaining();
			if (debug)
			{
				System.out.println( strings[1] + slice.length );
			}
			slice.bytes = new byte[slice.length];
			
			if ( slice.length > 0 )
			{
				int pos = buffer.position();
				buffer.get( slice.bytes, 0, slice.length );
				// Restoring the position makes the copy path match the heap path, which never
				// consumes bytes from the buffer.
				buffer.position( pos );
			}
		}

		return slice;
	}

	public static BufferSlice sliceInto(ByteBuffer buffer, byte[] bytes,
				int offset, int length)
	{
		BufferSlice slice = new BufferSlice();

		slice.bytes = bytes;
		slice.offset = offset;

		int size = buffer.remaining();
		// The length is the smaller of remaining and length. With 10 bytes remaining and length 4,
		// it copies 4. Unlike slice, this advances the buffer.
		slice.length = ( size < length ) ? size : length;

		if (debug)
		{
			System.out.println( strings[0] + slice.length );
		}
		if ( slice.length > 0 )
		{
			buffer.get( bytes, slice.offset, slice.length );
		}

		return slice;
	}

	public static BufferSlice sliceInto(ByteBuffer buffer, byte[] bytes)
	{
		return sliceInto( buffer, bytes, 0, bytes.length );
	}

	public static ByteBuffer copyToBuffer(byte[] bytes, boolean direct)
	{
		return copyToBuffer( bytes, 0, bytes.length, direct );
	}

	public static ByteBuffer copyToBuffer
		(byte[] src, int offset, int length, boolean direct)
	{
		ByteBuffer result = null;
		
		// For example, offset 2 and length 5 with a 6-byte source gives 7 > 6, so this throws.
		if ( offset < 0 || offset + length > src.length )
			throw new IllegalArgumentException();
		
		result = direct
				? ByteBuffer.allocateDirect( length )
				: ByteBuffer.allocate( length );

		result.put( src, offset, length );
		// flip sets the limit to length and the position to 0, so the result reads back exactly
		// the copied bytes.
		result.flip();

		return result;
	}

	public static ByteBuffer wrap(byte[] bytes)
	{
		return wrap( bytes, 0, bytes.length );
	}

	public static ByteBuffer wrap(byte[] bytes, int offset, int length)
	{
		// The returned buffer shares the array, with position offset and limit offset + length, so
		// writes through either side show in the other.
		return ByteBuffer.wrap( bytes, offset, length );
	}

	private static final String[] strings = new String[] {
		decryptString(""), 
		decryptString(""), 
		decryptString(""), 
		decryptString("")
	};

	private static boolean debug = false;

	// decodes an obfuscated string constant
	private static String decryptString(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 97;
					break;
				case 1:
					key = 2;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 116;
					break;
				default:
					key = 103;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
