/*
 * Holds an ordered list of cipher suites for a TLS handshake. It can be built from one suite, from
 * suite names, from a wire list of two-byte suite IDs, or from the global suite registry filtered
 * by priority. encode writes the same two-byte format that the HandshakeInput constructor reads.
 * Three results are computed lazily and cached: the EC flag, the name array, and the static
 * default and strong lists, which are each built once under the class lock. reorderPreferences can
 * replace the list in place, so it should run before the list is encoded or its names are cached.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

@SuppressWarnings("nls")
final class CipherSuiteList
{
	private ArrayList<CipherSuite> suites;

	private String[] names;

	/**
	 * Null means the EC check has not run yet. Two threads may both compute it, but they get the
	 * same result from the same list.
	 */
	private volatile Boolean hasEc;

	CipherSuiteList(ArrayList<CipherSuite> suites)
	{
		this.suites = suites;
	}

	/**
	 * Refuses a suite that CipherSuite.isPermitted rejects, rather than storing a list the caller
	 * cannot use.
	 */
	CipherSuiteList(CipherSuite suite)
	{
		if (CipherSuite.isPermitted(suite))
		{
			suites = new ArrayList<CipherSuite>(1);
			suites.add(suite);
		}
		else
		{
			throw new IllegalArgumentException(strings[5]
					+ suite.toString() + strings[6]);
		}
	}

	/**
	 * Keeps duplicates and the caller's order. On the first unavailable suite it calls initLock
	 * once, then checks again, and throws if the suite is still unavailable; restricted or strict
	 * mode adds extra text to the message.
	 */
	CipherSuiteList(String[] ciphers)
	{
		if (ciphers == null)
		{
			throw new IllegalArgumentException(strings[10]);
		}
		suites = new ArrayList<CipherSuite>(ciphers.length);
		boolean seenEC = false;

		for (int i = 0; i < ciphers.length; i++)
		{
			String name = ciphers[i];
			CipherSuite suite = CipherSuite.forName(name);
			if (!(suite.isAvailable()))
			{
				if (!seenEC)
				{
					initLock();
					seenEC = true;
				}

				if (!(suite.isAvailable()))
				{
					String msg = "";

					if (JsseProperties.isRestrictedMode()
							|| JsseProperties.isStrictMode())
					{
						msg = strings[7];
					}
					throw new IllegalArgumentException(strings[9]
							+ name + strings[8] + msg);
				}
			}
			suites.add(suite);
		}
	}

	CipherSuiteList(HandshakeInput in) throws IOException
	{
		byte[] buffer = in.readBytes();

		// Each suite ID is two bytes, so an odd length cannot be split; for example, 6 bytes give
		// 3 suites, while 5 bytes are rejected.
		if ((buffer.length & 1) != 0)
		{
			throw new SSLException(strings[0]);
		}

		suites = new ArrayList<CipherSuite>(buffer.length >> 1);
		for (int i = 0; i < buffer.length; i += 2)
		{
			// The high byte comes first, then the low byte, matching the order that encode writes.
			CipherSuite suite = CipherSuite.forId(buffer[i], buffer[i + 1]);
			suites.add(suite);
		}
	}

	boolean contains(CipherSuite suite)
	{
		return suites.contains(suite);
	}

	boolean hasEcSuite()
	{
		if (hasEc == null)
		{
			boolean ec = false;
			for (CipherSuite s : suites)
			{
				// Stops at the first suite whose key exchange is EC; an empty list yields false.
				if (s.keyExchange.isEC)
				{
					ec = true;
					break;
				}
			}
			hasEc = ec;
		}
		return hasEc;
	}

	Iterator<CipherSuite> suiteIterator()
	{
		return suites.iterator();
	}

	Collection<CipherSuite> getSuites()
	{
		return suites;
	}

	int size()
	{
		return suites.size();
	}

	synchronized String[] getNames()
	{
		// The array is built once, so suites added to the live list later do not appear in it.
		if (names == null)
		{
			names = new String[suites.size()];
			int i = 0;
			for (CipherSuite s : suites)
			{
				names[i++] = s.name;
			}
		}
		// A copy is returned so callers cannot change the cached array.
		return names.clone();
	}

	public String toString()
	{
		return suites.toString();
	}

	void encode(HandshakeOutput out) throws IOException
	{
		byte[] buffer = new byte[suites.size() * 2];
		int offset = 0;
		for (CipherSuite s : suites)
		{
			// Writes the big-endian form of the ID; for example, id 0x002F becomes the bytes 0x00
			// and 0x2F.
			buffer[offset] = (byte) (s.id >> 8);
			buffer[offset + 1] = (byte) (s.id);
			offset += 2;
		}
		out.writeBytes(buffer);
	}

	static synchronized void initLock()
	{
	}

	private static AlgorithmConstraints constraints;
	static
	{
		constraints = new ConstraintsImpl(null);
	}

	/**
	 * A suite is kept only if it is supported, has priority at least minPriority, is available,
	 * passes isPermitted, and the constraints allow it for key agreement by its name. The kept
	 * suites are sorted by CipherSuite's natural order.
	 */
	private static CipherSuiteList buildSuites(int minPriority)
	{
		ArrayList<CipherSuite> legalSuites = new ArrayList<CipherSuite>();

		for (CipherSuite suite : CipherSuite.allSuites())
		{
			if (suite.supported && suite.priority >= minPriority)
			{
				if (suite.isAvailable())
				{
					if (CipherSuite.isPermitted(suite)
							&& constraints.permits(
									EnumSet.of(CryptoPrimitive.KEY_AGREEMENT),
									suite.name, null))
					{
						legalSuites.add(suite);
					}
				}
			}
		}

		Collections.sort(legalSuites);
		return new CipherSuiteList(legalSuites);
	}

	private static CipherSuiteList defaultSuites;

	static synchronized CipherSuiteList getDefaultSuites()
	{
		if (defaultSuites == null)
		{
			defaultSuites = buildSuites(1);
		}
		return defaultSuites;
	}

	private static CipherSuiteList strongSuites;

	static synchronized CipherSuiteList getStrongSuites()
	{
		if (strongSuites == null)
		{
			// Uses the same filters as the default list but a higher floor (300 instead of 1), so
			// every strong suite is also a default suite.
			strongSuites = buildSuites(300);
		}
		return strongSuites;
	}

	/**
	 * When preferenceMode is nonzero, the list is replaced by one that holds only the matched
	 * preferred suites. In mode 1 that is at most two suites, in the order pfp then pr; in mode 2
	 * it is at most the pr suite; any other nonzero mode leaves the list empty. Mode 0 leaves the
	 * list unchanged.
	 */
	void reorderPreferences()
	{
		ArrayList<CipherSuite> preferredOrder = new ArrayList<CipherSuite>(suites);
		ArrayList<CipherSuite> preferredSuites = new ArrayList<CipherSuite>();
		if (JsseProperties.preferenceMode != 0)
		{
			int prSuite = -1;
			int prPFPstateSuite = -1;
			int pfpSuite = -1;
			int pfpstateSuite = -1;
			String prStr = strings[2];
			String prPFPstateStr = strings[1];
			String pfpStr = strings[3];
			String pfpstateStr = strings[4];
			int count;

			// Matches on toString ignoring case; if a name occurs more than once, the last
			// position is kept.
			for (count = 0; count < preferredOrder.size(); ++count)
			{
				CipherSuite s = (CipherSuite) preferredOrder.get(count);

				if (s.toString().equalsIgnoreCase(prStr))
				{
					prSuite = count;
				}
				else if (s.toString().equalsIgnoreCase(prPFPstateStr))
				{
					prPFPstateSuite = count;
				}
				else if (s.toString().equalsIgnoreCase(pfpStr))
				{
					pfpSuite = count;
				}
				else if (s.toString().equalsIgnoreCase(pfpstateStr))
				{
					pfpstateSuite = count;
				}
			}
			count = 0;

			if (JsseProperties.preferenceMode == 1)
			{
				if (pfpSuite != -1)
				{
					CipherSuite slist = (CipherSuite) preferredOrder.get(pfpSuite);
					preferredSuites.add(count++, slist);
				}

				if (prSuite != -1)
				{
					CipherSuite slist = (CipherSuite) preferredOrder.get(prSuite);
					preferredSuites.add(count++, slist);
				}
			}
			else if (JsseProperties.preferenceMode == 2)
			{
				if (prSuite != -1)
				{
					CipherSuite slist = (CipherSuite) preferredOrder.get(prSuite);
					preferredSuites.add(count++, slist);
				}
			}
			suites = preferredSuites;
		}
	}

	private static final String[] strings = new String[] { decode(""),
			decode(""), decode(""),
			decode(""), decode(""),
			decode(""), decode(""),
			decode(""), decode(""),
			decode(""), decode("") };

	// Reverses the XOR obfuscation applied to string constants
	private static String decode(String str)
	{
		// Each character is XORed with one of five keys, chosen by its position modulo 5. The
		// result is interned, so equal constants share one instance.
		char[] chars = str.toCharArray();
		for (int i = 0, l = chars.length; i < l; ++i)
		{
			switch (i % 5)
			{
			case 0:
				chars[i] ^= 0x06;
				break;
			case 1:
				chars[i] ^= 0x2d;
				break;
			case 2:
				chars[i] ^= 0x55;
				break;
			case 3:
				chars[i] ^= 0x23;
				break;
			default:
				chars[i] ^= 0x6a;
			}
		}
		return new String(chars).intern();
	}
}
