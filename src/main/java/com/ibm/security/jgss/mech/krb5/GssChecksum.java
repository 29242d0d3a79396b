/*
 * Builds and checks a keyed Kerberos checksum over a channel-binding prefix followed by 8 or 16
 * bytes of data. The constructors only store their inputs and check the data length.
 * withChecksum() picks the checksum type from the key's encryption type, computes the value with
 * makeChecksum(), and returns a new instance that holds it. getChecksum() and verify() work only
 * on such an instance. getFirst8() and getSecond8() split a checksum into 8-byte pieces.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

class GssChecksum {
	/**
	 * prefix holds the channel bindings and suffix holds the data; the checksum is taken over
	 * prefix followed by suffix.
	 */
	private byte[] prefix = null;
	private byte[] suffix = null;
	private EncryptionKey key = null;
	private int keyType = 0;
	private boolean flagged = false;
	/**
	 * Null until an instance is built by withChecksum(); getChecksum() and verify() throw
	 * UNAVAILABLE while it is null.
	 */
	private byte[] checksum = null;
	private int keyUsage;
	private Debug debug = new Debug();
	private static final String[] strings = new String[] {
		decode(""),	// 0
		decode(""),	// 1
		decode(""),	// 2
		decode(""),	// 3
		decode(""),	// 4
		decode(""),	// 5
		decode(""),	// 6
		decode(""),	// 7
		decode(""),	// 8
		decode(""),	// 9
		decode(""),	// 10
		decode(""),	// 11
        };

	// Reverses the XOR masking of the string table.
	private static String decode(String s) {
		int[] mask = {92, 84, 28, 54, 105};
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) (chars[i] ^ mask[i % 5]);
		return new String(chars).intern();
	}

	GssChecksum (byte[] origData, byte[] chanBind, EncryptionKey key, boolean sequenceFlag, int keyUsage) throws GSSException {
		this(origData, chanBind, key);
		this.flagged = sequenceFlag;
		this.keyUsage = keyUsage;
	}

	GssChecksum (byte[] origData, byte[] chanBind, EncryptionKey key, int keyUsage) throws GSSException {
		// Only 8-byte or 16-byte data is accepted; any other length gives BAD_STATUS.
		if ((origData.length != 8) && (origData.length != 0x10)) {
			I18NException.throwGSSException(GSSException.BAD_STATUS, 0, strings[3], new Integer[]{new Integer(8), new Integer(origData.length)});
		}

		prefix = chanBind;
		suffix = origData;
		this.key = key;
		this.keyUsage = keyUsage; 
	}

	/**
	 * This constructor leaves keyUsage at 0 and flagged at false unless a calling constructor sets
	 * them.
	 */
	GssChecksum(byte[] origData, byte[] chanBind, EncryptionKey key) 
	throws GSSException 
	{

		if ((origData.length != 8) && (origData.length != 0x10)) {
			I18NException.throwGSSException(GSSException.BAD_STATUS, 0, strings[7], new Integer[]{new Integer(8), new Integer(origData.length)});
		}

		prefix = chanBind;
		suffix = origData;
		this.key = key;
	}

	private GssChecksum(byte[] origData, byte[] chanBind, EncryptionKey key, byte[] cksm, boolean sequenceFlag, int keyUsage) 
	throws GSSException 
	{

		this(origData, chanBind, key);
		checksum = cksm;
		flagged = sequenceFlag;
		this.keyUsage = keyUsage;
	}

	// Computes the checksum and returns a copy of this object holding it.
	GssChecksum withChecksum() throws GSSException {
		GssChecksum gcksum = null;
		byte[] ckbytes = null;

		try {
			// Encryption type 17 maps to checksum type 15 and type 18 maps to type 16; any other
			// type gives BAD_QOP, so ckbytes stays unused.
			switch(key.getEType()) {
			case 17:
				ckbytes = checksumType15();
				break;
			case 18:
				ckbytes = checksumType16();
				break;
			default:
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[0], new Integer[]{new Integer(keyType)});
				break;
			}

			debug.out(6, strings[1]);
			debug.out(6, ckbytes);

			// The new instance gets the same inputs plus the result, so this object's own checksum
			// field is left untouched.
			gcksum = new GssChecksum(suffix, prefix, key, ckbytes, flagged, keyUsage);
		}
		catch (GSSException e) {
			throw(e);
		}
		catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2], new String[]{e.toString()});
		}

		return gcksum;
	}
	
	byte[] computeChecksum() throws GSSException {
		// This needs no separate call to withChecksum(), because the result is taken straight from
		// the new instance.
		return withChecksum().getChecksum();
	}

	boolean verify(byte[] cksm) throws GSSException {
		if (checksum == null) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[5]);
		}

		// The comparison is exact over both the bytes and the length; a null argument returns
		// false.
		return (Arrays.equals(cksm, checksum));	
	}

	byte[] getChecksum() throws GSSException {	
		if (checksum == null) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[4]);
		}

		return checksum;
	}

	/**
	 * Returns the array itself when it is exactly 8 bytes; a longer one, such as a 12-byte
	 * checksum, gives a new array with bytes 0 to 7; a shorter one gives BAD_MIC.
	 */
	byte[] getFirst8(byte[] cksm) throws GSSException {
		if (cksm.length == 8)
			return cksm;

		if (cksm.length > 8) {
			byte[] first = new byte[8];
			System.arraycopy(cksm, 0, first, 0, 8);
			return first;	
		}

		I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[6], new Integer[]{new Integer(cksm.length), new Integer(8)});

		return null;
	}

	byte[] getSecond8(byte[] cksm) throws GSSException {
		// Also if we have more than 0x10
		if (cksm.length >= 0x10) {
			byte[] second = new byte[8];
			System.arraycopy(cksm, 8, second, 0, 8);
			return second;	
		}

		I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[11], new Integer[]{new Integer(cksm.length), new Integer(8)});

		return null;
	}

	// Compute the checksum over prefix followed by suffix
	private byte[] makeChecksum(int expectedKeySize, int requestedCksumType) throws GSSException {
		byte[] chksumMessage = null;
		byte[] myChecksum = null;

		try {
			// For example, 16 bytes of bindings and 8 bytes of data make a 24-byte message with
			// the bindings first. A null prefix or suffix fails here and is reported as FAILURE by
			// the catch below.
			chksumMessage = new byte[suffix.length+prefix.length];
			System.arraycopy(prefix, 0, chksumMessage, 0, prefix.length);
			System.arraycopy(suffix, 0, chksumMessage, prefix.length, suffix.length);

			Checksum chaksum = new Checksum(requestedCksumType, chksumMessage, (EncryptionKey)key, keyUsage);
			myChecksum = chaksum.getBytes();

			//Verify the size:
			if (myChecksum.length != expectedKeySize) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[8], new Integer[]{new Integer(myChecksum.length), new Integer(12)});
			}
		}
		catch(GSSException e) {
			throw(e);
		}
		catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[9], new String[]{strings[10], e.toString()});
			return null;
		}

		return myChecksum;
	}

	private byte[] checksumType15() throws GSSException {
		// Checksum type 15 is expected to give 12 bytes.
		return makeChecksum(12, 15);
	}

	private byte[] checksumType16() throws GSSException {
			return makeChecksum(12, 16);
	}
}
