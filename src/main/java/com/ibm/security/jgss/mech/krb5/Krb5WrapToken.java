/*
 * Builds and checks Kerberos wrap tokens, with the wrap mode choosing the behaviour. In mode 1,
 * getToken assembles a header, a checksum over the header and data, and an encrypted sequence
 * number into an encoded token. In mode 2, copy extracts the mechanism token from the held data,
 * and unwrapToken parses it into a new mode-3 token. A mode-3 token takes update calls that verify
 * a checksum over the caller's bytes, and finish returns its stored copy of the wrapped bytes.
 * Each method reports a GSSException when called in a mode it does not handle.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken extends Krb5Token2 {

	/**
	 * Slice this token works on. When setData had to copy, the slice starts at 0 and fills the
	 * array exactly.
	 */
	private byte[] data;

	private int offset;

	private int length;

	private byte[] token; // What will be returned

	private Debug debug = new Debug();

	/**
	 * Message texts shared by all instances and looked up by fixed index in each error and debug
	 * path.
	 */
	private static final String[] messages;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", ""
		};
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			messages[i] = decode(encoded[i]);
		}
	}

	// Reverses the XOR scrambling applied to the message strings
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k;
			switch (i % 5) {
			case 0:
				k = 65;
				break;
			case 1:
				k = 115;
				break;
			case 2:
				k = 102;
				break;
			case 3:
				k = 97;
				break;
			default:
				k = 103;
				break;
			}
			chars[i] = (char) (chars[i] ^ k);
		}
		return new String(chars).intern();
	}

	protected Krb5WrapToken(
			int aWrapMode,
			byte[] someData, int anOffset, int aLen,
			MessageProp aMsgProp, int aSeqNumber,
			boolean aConfidentiality,
			EncryptionKey aKey,
			Krb5Context aContext)
	throws GSSException
	{
		super(aWrapMode, aMsgProp, aSeqNumber,
				aConfidentiality, aKey, aContext);

		setData(someData, anOffset, aLen);
	}

	protected Krb5WrapToken(
			int aWrapMode,
			MessageProp aMsgProp, int aSeqNumber,
			boolean aConfidentiality,
			EncryptionKey aKey,
			Krb5Context aContext)
	throws GSSException
	{
		super(aWrapMode, aMsgProp, aSeqNumber,
				aConfidentiality, aKey, aContext);
	}


	private Krb5WrapToken(
			int aWrapMode,
			byte[] someSealedData, int anOffset, int aLen,
			MessageProp aMsgProp, int aSeqNum,
			boolean aConfidentiality,
			EncryptionKey aKey,
			byte[] aPadding, byte[] aSignature,
			Krb5Context aContext)
	throws GSSException
	{
		super(aWrapMode, aMsgProp, aSeqNum, aConfidentiality, aKey,
				aPadding, aSignature, aContext);

		setData(someSealedData, anOffset, aLen);
	}

	/**
	 * Validates and stores the slice. Example: a 10-byte array with offset 2 and length 5 has 8
	 * bytes available, which covers 5, so bytes 2 to 6 are copied into a new 5-byte array. With
	 * length 9, the 8 available bytes fall short and FAILURE is reported. A slice that spans the
	 * whole array is kept without copying.
	 */
	private void setData(byte[] someData, int anOffset, int aLen)
	throws GSSException
	{
		if(someData != null)
		{
			data = someData;
			offset = anOffset;
			length = aLen;

			// Copy the slice when it does not span the whole array
			if (anOffset != 0 || someData.length - anOffset != aLen)
			{
				if ((someData.length - anOffset) < aLen)
				{
					I18NException.throwGSSException(GSSException.FAILURE, 0,
							messages[10],
							new Integer[]{new Integer(someData.length),
							new Integer(anOffset),
							new Integer(aLen)});
				}
				// Shrink it
				byte[] temp = new byte[aLen];
				System.arraycopy(someData, anOffset, temp, 0, aLen);
				data = temp;
				offset = 0;
			}

			// Keep a copy of the data for finish()
			if (wrapMode == 3) {
				// Mode 3 keeps its own array, so finish returns bytes separate from the array
				// passed in.
				token = new byte[length];
				System.arraycopy(data, offset, token, 0, length);
			}

		}
		else
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[11]);
		}

	}

	/**
	 * Returns sealed token for WrapToken
	 */
	@Override
	byte[] getToken()
	throws GSSException
	{
		// Only mode 1 produces a token; other modes report UNAVAILABLE.
		if (wrapMode == 1) {

			try {
				if (debug.on(6))
				{
					debug.out(6, messages[7] + length +
							messages[5] + offset + messages[6]);
					debug.out(6, data);
				}

				ByteArrayOutputStream h = new ByteArrayOutputStream();

				// Header
				byte[] temp = buildToken();
				h.write(temp);

				// Checksum
				Krb5Checksum cksum = new Krb5Checksum(temp, data, key,
						tokenAlgorithm, true);
				byte[] checksum = cksum.encode();

				// Sequence number
				byte[] seqNum = new SeqNumberCodec().
				encryptSeqNum(sequenceNumber, confidential, checksum, key);

				// The buffer holds the header, then the encrypted sequence number, then the
				// checksum, and encodeHeader wraps the whole buffer.
				h.write(seqNum);
				h.write(checksum);

				return encodeHeader(h.toByteArray());
			} catch (GSSException e) {
				throw e;
			} catch (Exception e) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						messages[4], new String[]{e.toString()});
				return null;
			}

		} else {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
				messages[8], new Integer[]{new Integer(wrapMode)});
			return null;
		}
	}

	@Override
	Krb5TokenBase copy()
	throws GSSException
	{
		// copy works only in mode 2.
		if (wrapMode != 2)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[12],
					new Integer[]{new Integer(wrapMode)});
		}

		if (debug.on(10))
		{
			debug.out(10, messages[14] + length +
					messages[13] + offset + messages[15]);
			debug.out(10, data);
		}

		// extractMechToken pulls the token out of the held slice, and unwrapToken does the parsing
		// and checks.
		byte[] wrappedToken = extractMechToken(data, offset, length);

		return unwrapToken(wrappedToken);
	}

	protected  Krb5TokenBase unwrapToken(byte[] aWrappedToken)
	throws GSSException
	{

		try {
			TokenParts temp = parseToken(aWrappedToken);
			int etype = temp.getAlgorithm();
			// Only algorithm values 2 and 5 are accepted; any other value is reported as BAD_QOP
			// along with the value.
			switch (etype) {
			case 2:
			case 5:
				break;
			default:
				I18NException.throwGSSException(GSSException.BAD_QOP, 0,
					messages[1], new Integer[]{new Integer(etype)});
			}
			// The sequence number is decrypted from the parsed checksum together with the payload,
			// under this token's key and confidentiality flag.
			int mySeqNum = (new SeqNumberCodec()).
			decryptSeqNum(temp.getChecksum(), confidential,
					temp.getPayload(), key);

			// Create a new MessageProp object
			MessageProp msgProp = new MessageProp(false);

			// The result is a mode-3 token over the whole wrapped array, with the payload and
			// signature passed as its padding and signature, so setData copies the bytes into
			// token for finish.
			return new Krb5WrapToken(
					3,
					aWrappedToken, 0, aWrappedToken.length,
					msgProp,
					mySeqNum,
					confidential,
					key,
					temp.getPayload(),
					temp.getSignature(),
					selectAlgorithm(etype, key));

		} catch (GSSException e) {
			throw e;
		} catch (Exception  e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[0], new String[]{e.toString()});
		}

		return null;
	}

	@Override
	void update(byte[] aBuf, int anOffset, int aLen)
	throws GSSException
	{
		// Only mode 3 accepts update calls; other modes report UNAVAILABLE.
		if (wrapMode != 3)
		{
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					messages[2],
					new Integer[]{new Integer(wrapMode)});
		}

		// The caller's slice is copied to a fresh array before it is checked against the stored
		// signature.
		byte[] toBeDigested = new byte[aLen];

		System.arraycopy(aBuf, anOffset, toBeDigested, 0, aLen);

		Krb5Checksum dig = new Krb5Checksum(signature, toBeDigested, key,
				tokenAlgorithm, true);
		Krb5Checksum digest = dig.parse();

		// verify checksum
		if (!digest.verify(sealedData))
		{
			I18NException.throwGSSException(GSSException.BAD_MIC, 0,
					messages[3]);
		}

	}

	@Override
	byte[] finish()
	throws GSSException
	{
		// finish returns the copy made in setData; update calls only verify and do not change it.
		if (wrapMode == 3)
		{
			return token;
		}
		else
		{
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					messages[9],
					new Integer[]{new Integer(wrapMode)});
		}

		return null;
	}

}
