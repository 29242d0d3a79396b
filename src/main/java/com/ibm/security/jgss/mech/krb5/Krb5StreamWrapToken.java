/*
 * Unwraps tokens read one at a time from an InputStream instead of from a held byte array. The
 * constructor stores the stream. Each copy() call in mode 2 reads one mechanism token with
 * readMechToken and passes it to the inherited unwrapToken, which returns a mode-3 token for
 * checksum checks.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5StreamWrapToken extends Krb5WrapToken
{
	private InputStream stream;

	/**
	 * Message texts built once at class load by decode. Index 0 is used for a wrong mode in copy
	 * and index 1 for a null stream.
	 */
	private static final String[] messages;

	static {
		String[] encoded = {
				"", ""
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
				k = 123;
				break;
			case 1:
				k = 4;
				break;
			case 2:
				k = 40;
				break;
			case 3:
				k = 101;
				break;
			default:
				k = 110;
				break;
			}
			chars[i] = (char) (chars[i] ^ k);
		}
		return new String(chars).intern();
	}

	protected Krb5StreamWrapToken(
			int aWrapMode,
			InputStream in,
			MessageProp aMsgProp, int aSeqNumber,
			boolean aConfidentiality,
			EncryptionKey aKey,
			Krb5Context aContext)
	throws GSSException
	{
		super(aWrapMode, aMsgProp, aSeqNumber,
				aConfidentiality, aKey, aContext);

		// A null stream is not stored; it is reported as FAILURE through
		// I18NException.throwGSSException.
		if (in != null)
		{
			this.stream = in;
		}
		else
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[1]);
		}
	}

	/**
	 * We extract one WrapToken from stream, unwrap it, and return the contents.
	 */
	@Override
	Krb5TokenBase copy()
	throws GSSException
	{
		// Only mode 2 may unwrap. Each call reads the next token from the stream, so the stream
		// position advances with every call.
		if (wrapMode != 2)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[0],
					new Integer[]{new Integer(wrapMode)});
		}
		// Read one WrapToken from stream.
		byte[] wrappedToken = readMechToken(stream);

		return unwrapToken(wrappedToken);
	}
}
