/*
 * Computes SSL/TLS record MACs with a JCE Mac picked from the suite's MAC kind and the protocol
 * version. The shared instance uses NULL_MAC with no Mac and no key. When the MAC length is zero,
 * computeMac returns an empty array without touching the Mac. Otherwise it feeds an optional
 * header from buildHeader, then the record data, and finishes with doFinal. release frees a
 * PKCS#11 key when the MAC used one.
 */
package com.ibm.jsse2;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

final class TlsMac extends AbstractMac
{
	private static final String[] strings = new String[] { decode(""),
			decode(""), decode(""),
			decode(""), decode(""),
			decode(""), decode(""),
			decode(""), decode(""),
			decode(""), decode(""),
			decode("") };

	// MAC that produces no output, backed by the null MAC algorithm
	static final TlsMac instance = new TlsMac();

	private static final Debug debug = Debug.getInstance(decode(""));

	private static final byte[] emptyBytes = new byte[0];

	private final CipherSuite.MacAlg version;

	private final Mac mac;

	private final SecretKey key;

	/**
	 * mac stays null here, so only code paths that skip the Mac are valid for this instance.
	 */
	private TlsMac()
	{
		version = CipherSuite.NULL_MAC;
		mac = null;
		key = null;
	}

	TlsMac(CipherSuite.MacAlg version, ProtocolVersion protocolVersion, SecretKey key)
			throws NoSuchAlgorithmException, InvalidKeyException
	{
		super(protocolVersion);
		this.version = version;
		this.key = key;
		// Compares numeric version values, so TLS 1.0 and every later version take the first name;
		// for the first two MAC kinds this picks between two algorithms, while the TLS-only kinds
		// ignore it.
		boolean tls10 = protocolVersion.value >= ProtocolVersion.TLS10.value;
		String algorithm;
		if (version == CipherSuite.SSL_OR_TLS_MAC)
		{
			algorithm = tls10 ? strings[5] : strings[6];
		}
		else if (version == CipherSuite.SSL_OR_TLS_MAC_ALT)
		{
			algorithm = tls10 ? strings[3] : strings[2];
		}
		else if (version == CipherSuite.TLS_ONLY_MAC)
		{
			algorithm = strings[4];
		}
		else if (version == CipherSuite.TLS_ONLY_MAC_ALT)
		{
			algorithm = strings[10];
		}
		else
		{
			// An unrecognised MAC kind fails at construction instead of at the first record.
			throw new RuntimeException(strings[9] + version);
		}
		mac = CryptoFactory.getMac(algorithm);
		mac.init(key);

		if (debug != null)
		{
			if (Debug.isOn(strings[11]))
			{
				System.out.println(strings[7] + algorithm
						+ strings[8]
						+ mac.getProvider());
			}
		}
	}

	int getMacLength()
	{
		return version.macLength;
	}

	int getKeyLength()
	{
		return version.keyLength;
	}

	int getIvLength()
	{
		return version.ivLength;
	}

	final byte[] computeMac(byte contentType, byte[] data, int offset,
			int length, boolean compact)
	{
		// Returns the shared zero-length array, which callers must not write to.
		if (version.macLength == 0)
		{
			return emptyBytes;
		}

		// Compact mode MACs only the data bytes and skips the content-type and length header.
		if (!compact)
		{
			byte[] header = buildHeader(contentType, length);
			mac.update(header);
		}
		mac.update(data, offset, length);
		// doFinal also resets the Mac, so the next record starts from a fresh state under the same
		// key.
		return mac.doFinal();
	}

	final byte[] computeMac(byte contentType, ByteBuffer dst, boolean compact)
	{
		if (version.macLength == 0)
		{
			return emptyBytes;
		}

		if (!compact)
		{
			// The length is read before update, because update consumes dst up to its limit.
			byte[] header = buildHeader(contentType, dst.remaining());
			mac.update(header);
		}
		mac.update(dst);
		return mac.doFinal();
	}

	void release()
	{
		try
		{
			// Only PKCS#11 keys are removed; any exception is swallowed, so release never throws.
			if (key != null && key instanceof P11Key)
			{
				if (debug != null)
				{
					if (Debug.isOn(strings[0]))
					{
						System.out.println(strings[1]);
					}
				}

				((P11Key) key).rm();
			}
		}
		catch (Exception ignore)
		{
		}
	}

	// Reverses the XOR obfuscation applied to string constants
	private static String decode(String str)
	{
		char[] chars = str.toCharArray();
		for (int i = 0, l = chars.length; i < l; ++i)
		{
			switch (i % 5)
			{
			case 0:
				chars[i] ^= 0x02;
				break;
			case 1:
				chars[i] ^= 0x7b;
				break;
			case 2:
				chars[i] ^= 0x44;
				break;
			case 3:
				chars[i] ^= 0x67;
				break;
			default:
				chars[i] ^= 0x5b;
			}
		}
		return new String(chars).intern();
	}
}
