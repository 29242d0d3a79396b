/*
 * Holds the bytes of a wrap token and moves them through numbered states. A token in state 1 is
 * encoded as a 16-byte block, made of header and checksum, followed by the ciphered data. A token
 * in state 2 is decoded by splitting its bytes into parts and building a new WrapToken in state 3.
 * That state-3 token keeps its own payload copy and can check its signature against a freshly
 * computed cipher result. parseToken sets data, dataOffset and dataLength, which encode and decode
 * both read, and every public step throws GSSException when called in the wrong state.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken extends GssToken {
	private byte[] data;
	private int dataOffset;
	private int dataLength;
	private byte[] payload;
	private static final String[] strings;

	protected WrapToken(int s, byte bs[], int i, int j, MessageProp messageprop, int k, boolean flag, 
            EncryptionKey encryptionkey, byte abyte1[]) throws GSSException {
		super(s, messageprop, k, flag, encryptionkey, abyte1);
		parseToken(bs, i, j, abyte1);
	}

	protected WrapToken(int i, MessageProp messageprop, int j, boolean flag, EncryptionKey encryptionkey, byte seq[])
			throws GSSException {
		super(i, messageprop, j, flag, encryptionkey, seq);

	}

	private WrapToken(int i, byte bs[], int j, int k, MessageProp messageprop, int l, boolean flag, 
            EncryptionKey encryptionkey, byte bs1[], byte bs2[], byte seq[]) throws GSSException {
		super(i, messageprop, l, flag, encryptionkey, bs1, bs2, seq);
		parseToken(bs, j, k, seq);
	}
	
	/**
	 * Reuses the caller's array when the slice starts at 0 and runs to the end; otherwise it
	 * copies len bytes so dataOffset becomes 0. For example, an array of length 20 with offset 4
	 * and len 10 copies bytes 4 to 13. A len longer than the bytes left after offset throws.
	 */
	private void parseToken(byte bs[], int offset, int len, byte seq[])
			throws GSSException {
		if (bs == null) {
			I18NException.throwGSSException(11, 0, strings[14]);
		}

		if (offset == 0 && (bs.length - offset) == len) {
			data = bs;
			dataOffset = offset;
			dataLength = len;
		} else if ((bs.length - offset) < len) {
			I18NException.throwGSSException(11, 0, strings[13],
					new Integer[] { new Integer(bs.length),
							new Integer(offset), new Integer(len) });
		} else {
			byte rest[] = new byte[len];
			System.arraycopy(bs, offset, rest, 0, len);
			data = rest;
			dataOffset = 0;
			dataLength = len;
		}
		
		// A null seq leaves trailer as the superclass set it.
		if (seq != null)
			trailer = seq;
		// In state 3 the payload gets a separate copy, so later changes to data do not reach
		// callers of getPayload.
		if (state == 3) {
			payload = new byte[dataLength];
			System.arraycopy(data, dataOffset, payload, 0, dataLength);
		}
	}

	@Override
	byte[] encode() throws GSSException {
		if (state != 1)
			I18NException.throwGSSException(16, 0, strings[18],
					new Integer[] { new Integer(state) });
		try {
			if (debug.on(6)) {
				debug.out(6, strings[15]
						+ dataLength
						+ strings[19]
						+ dataOffset
						+ strings[16]);
				debug.out(6, data);
			}
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();

			// Header and checksum must together fit in the fixed 16-byte block, and any bytes they
			// leave unused stay zero; this whole block is both written out and passed to cipher.
			byte abyte2[] = buildHeader();
			byte abyte3[] = new CryptoHelper().computeChecksum(seed);
			debug.out(10, strings[20]);
			debug.out(10, abyte3);
			
			byte abyte4[] = new byte[16];
			System.arraycopy(abyte2, 0, abyte4, 0, abyte2.length);
			int pos = abyte2.length;
			System.arraycopy(abyte3, 0, abyte4, pos, abyte3.length);
			bytearrayoutputstream.write(abyte4);
            int usage = (confidential)? 25:23;
			byte abyte5[] = cipher(abyte4, data, key, usage, true);
			bytearrayoutputstream.write(abyte5);
			return bytearrayoutputstream.toByteArray();
		} catch (GSSException gssexception) {
			throw gssexception;
		} catch (Exception exception) {
			I18NException.throwGSSException(11, 0, strings[17],
					new String[] { exception.toString() });
		}
		return null;
	}

	@Override
	Krb5TokenBase decode() throws GSSException {
		if (state != 2) {
			I18NException.throwGSSException(11, 0, strings[0],
					new Integer[] { new Integer(state) });
		}
		if (debug.on(10)) {
			debug.out(10, strings[1]);
			debug.out(10, data);
		}

		return decodeToken(data);
	}

	/**
	 * Splits tok into parts and reads the algorithm value from their algorithm bytes. It then
	 * builds a fresh state-3 token over the whole of tok, passing the three parts to the
	 * superclass and the third also as trailer. This token's own state and fields are left
	 * unchanged.
	 */
	protected Krb5TokenBase decodeToken(byte tok[]) throws GSSException {
		try {		
			TokenParts2 tparts = parseToken(tok);
            int algorithm = new CryptoHelper().toInt(tparts.getAlgorithmBytes());
			MessageProp mp = new MessageProp(false);         
			return new WrapToken(3, tok, 
					0, tok.length, mp, algorithm, confidential, key,
					tparts.getFirstPart(), tparts.getSecondPart(), tparts.getThirdPart());
		} catch (GSSException gssexception) {
			throw gssexception;
		} catch (Exception exception) {
			I18NException.throwGSSException(11, 0, strings[12],
					new String[] { exception.toString() });
		}
		return null;
	}

	/**
	 * Copies msg from offset for len bytes and ciphers the copy with keyBytes and the session key.
	 * The result must match signature byte for byte, or a GSSException is thrown.
	 */
	@Override
	void verify(byte msg[], int offset, int len) throws GSSException {
		if (state != 3)
			I18NException.throwGSSException(16, 0, strings[11],
					new Integer[] { new Integer(state) });
		byte bodyCopy[] = new byte[len];
		System.arraycopy(msg, offset, bodyCopy, 0, len);
			
		int usage = (confidential)? 23:25;
		byte trailerChecksum[] = cipher(keyBytes, bodyCopy, key, usage, true);
		
		if (debug.on(10)) {
			debug.out(10, strings[4] + Thread.currentThread().getName()
					+ strings[8]);
			debug.out(10, strings[3]);
			debug.out(10, trailerChecksum);
			debug.out(10, strings[10]);
			debug.out(10, bodyCopy);
			debug.out(10, strings[9]);
			debug.out(10, strings[5] + usage);
		}
		if (!Arrays.equals(trailerChecksum, signature)) {
			if (debug.on(10)) {
				debug.out(10, strings[7]);
				debug.out(10, signature);
				debug.out(10, trailerChecksum);
			}
			I18NException.throwGSSException(6, 0, strings[6]);
		}
	}

	/**
	 * Returns the array that parseToken filled, not a new copy, so callers share it; any state
	 * other than 3 throws.
	 */
	@Override
	byte[] getPayload() throws GSSException {
		if (state == 3)
			return payload;
		else {
			I18NException.throwGSSException(16, 0, strings[2],
					new Integer[] { new Integer(state) });
		}
		return null;
	}

	// decodes the message keys used for errors and tracing
	static {
		// Each string is XORed char by char with a key picked by position mod 5 and then interned;
		// every strings[n] used above indexes into this array.
		String encoded[] = { "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" };
		String as[] = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char ac[] = encoded[n].toCharArray();
			for (int i = 0; i < ac.length; i++)
				ac[i] ^= (char) ((i % 5) != 0 ? (i % 5) != 1 ? (i % 5) != 2 ? (i % 5) != 3 ? 22 : 60
						: 60
						: 51
						: 90);

			as[n] = (new String(ac)).intern();
		}
		strings = as;
	}
}
