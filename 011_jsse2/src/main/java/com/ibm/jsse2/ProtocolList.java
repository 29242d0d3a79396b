/*
 * Turns caller-supplied protocol name arrays into a sorted, validated list of ProtocolVersion
 * values, and holds the provider-wide generic, client and server default lists. A name array goes
 * through fromNames, which rejects a null array. It then goes through normalizeNames, which
 * expands shorthand names and drops SSLv3 when that is disabled, and then through toVersions,
 * which enforces the active ProviderMode restriction and maps names to enum constants. The
 * constructor sorts the result and records its ends. The static initializer runs first: it reads a
 * system property into supportedNames, may record initError, and then builds the defaults,
 * filtering the client one through filterSupported. Once initError is set, every call reaching the
 * list constructor throws it.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

final class ProtocolList
{
	/**
	 * Sorted in place by the constructor; getProtocols hands out this same list, so later changes
	 * made through it are not reflected in minimum or maximum.
	 */
	private final ArrayList<ProtocolVersion> protocols;
	/**
	 * minimum and maximum are the first and last entries after sorting, or ProtocolVersion.NONE
	 * for an empty list; minimumEnabled always gets the same value as minimum.
	 */
	final ProtocolVersion minimum;
	final ProtocolVersion maximum;
	final ProtocolVersion minimumEnabled;

	private static ProtocolList defaultProtocols = null;
	private static ProtocolList defaultClientProtocols = null;
	private static ProtocolList defaultServerProtocols = null;

	static final Debug debug;

	/**
	 * True only when the property read in the static initializer was present and non-empty; an
	 * absent property leaves it false even though supportedNames is still filled.
	 */
	private static boolean initialized;

	/**
	 * Names allowed into client defaults; filterSupported matches against them with
	 * ArrayList.contains, which is exact and case-sensitive.
	 */
	private static ArrayList<String> supportedNames;

	/**
	 * Set by the static initializer when the property lists an unparsable name, or a forbidden one
	 * in TLS 1.0-only mode; the constructor rethrows this same instance.
	 */
	private static IllegalArgumentException initError;

	ProtocolList(String[] names)
	{
		this(fromNames(names));
	}

	/**
	 * Takes the given list as its own and sorts it in place, so a caller's list is reordered;
	 * floorOf relies on the resulting ascending order. A list holding only SSL20Hello is rejected.
	 */
	ProtocolList(ArrayList<ProtocolVersion> protocols)
	{
		if(initError != null)
			throw initError;
		this.protocols = protocols;
		if(this.protocols.size() == 1 &&
			this.protocols.contains(ProtocolVersion.SSL20Hello))
		{
			throw new IllegalArgumentException(strings[19]);
		}

		if(this.protocols.size() != 0)
		{
			Collections.sort(this.protocols);
			minimum = this.protocols.get(0);
			maximum = this.protocols.get(this.protocols.size() - 1);
			minimumEnabled = this.protocols.get(0);
		}
		else
		{
			minimum = ProtocolVersion.NONE;
			maximum = ProtocolVersion.NONE;
			minimumEnabled = ProtocolVersion.NONE;
		}
	}

	/**
	 * Builds a duplicate-free list of concrete names in two passes. The first pass rejects null
	 * entries and notes whether a name asks for the full SSL30-to-TLS12 range; the alias names
	 * count only when IBMJSSEProvider2.expandProtocolAliases is set. The second pass keeps exact
	 * protocol names as written, expands shorthand names into their ranges, ignores one name, and
	 * throws for anything else.
	 */
	private static ArrayList<String> normalizeNames(String[] names)
	{
		ArrayList<String> result = new ArrayList<String>();

		boolean checkSslv2Compat = false;
		for(int i = 0; i < names.length; i++)
		{
			if(names[i] == null)
				throw new IllegalArgumentException(strings[4]);
			if(names[i].equalsIgnoreCase(strings[7]))
				checkSslv2Compat = true;
			if(names[i].equalsIgnoreCase(strings[11])
			|| names[i].equalsIgnoreCase(strings[1])
			|| names[i].equalsIgnoreCase(strings[5]))
			{
				if(!IBMJSSEProvider2.expandProtocolAliases)
					continue;
				checkSslv2Compat = true;
			}
		}

		// The full range goes in first, in ascending order, so matching exact names in the second
		// pass are found already present and not added again.
		if(checkSslv2Compat)
		{
			if(!result.contains(ProtocolVersion.SSL30.name))
				result.add(ProtocolVersion.SSL30.name);
			if(!result.contains(ProtocolVersion.TLS10.name))
				result.add(ProtocolVersion.TLS10.name);
			if(!result.contains(ProtocolVersion.TLS11.name))
				result.add(ProtocolVersion.TLS11.name);
			if(!result.contains(ProtocolVersion.TLS12.name))
				result.add(ProtocolVersion.TLS12.name);
		}

		for(int i = 0; i < names.length; i++)
		{
			if(names[i].equalsIgnoreCase(ProtocolVersion.SSL30.name)
			|| names[i].equalsIgnoreCase(ProtocolVersion.TLS10.name)
			|| names[i].equalsIgnoreCase(ProtocolVersion.TLS11.name)
			|| names[i].equalsIgnoreCase(ProtocolVersion.TLS12.name))
			{
				if(!result.contains(names[i]))
					result.add(names[i]);
			}
			else if(names[i].equalsIgnoreCase(strings[2]))
			{
				if(!result.contains(ProtocolVersion.TLS10.name))
					result.add(ProtocolVersion.TLS10.name);
			}
			else if(names[i].equalsIgnoreCase(strings[8]))
			{
				if(!result.contains(ProtocolVersion.SSL30.name))
					result.add(ProtocolVersion.SSL30.name);
				if(!result.contains(ProtocolVersion.TLS10.name))
					result.add(ProtocolVersion.TLS10.name);
			}
			else if(names[i].equalsIgnoreCase(strings[9]))
			{
				if(!result.contains(ProtocolVersion.SSL30.name))
					result.add(ProtocolVersion.SSL30.name);
				if(!result.contains(ProtocolVersion.TLS10.name))
					result.add(ProtocolVersion.TLS10.name);
				if(!result.contains(ProtocolVersion.TLS11.name))
					result.add(ProtocolVersion.TLS11.name);
				if(!result.contains(ProtocolVersion.TLS12.name))
					result.add(ProtocolVersion.TLS12.name);
			}
			else if(!names[i].equalsIgnoreCase(strings[6]))
			{
				throw new IllegalArgumentException(names[i] +
					strings[3]);
			}
		}

		// With SSLv3 disabled its name is removed; remove returns true here because the list was
		// just seen to contain it, so the throw happens only when SSL30 was the sole entry.
		// Example: [SSL30, TLS10] returns [TLS10], while [SSL30] alone throws.
		if(result.contains(ProtocolVersion.SSL30.name))
		{
			if(!IBMJSSEProvider2.disableSSLv3)
				return result;

			if(debug != null && Debug.isOn(strings[12]))
				System.out.println(strings[10]);

			boolean hasTls = result.remove(ProtocolVersion.SSL30.name);
			if(result.size() != 0 || !hasTls)
				return result;

			throw new IllegalArgumentException(strings[0]);
		}
		return result;
	}

	/**
	 * Checks each name against the ProviderMode restriction in priority order: TLS 1.0-only, then
	 * the TLS 1.2-only flag, then protocol mode 1 (TLS12 only), then mode 2 (TLS10 to TLS12).
	 * These checks use case-sensitive equals; accepted names become enum constants through
	 * ProtocolVersion.valueOf.
	 */
	private static ArrayList<ProtocolVersion> toVersions(ArrayList<String> names)
	{
		ArrayList<ProtocolVersion> result = new ArrayList<ProtocolVersion>();
		for(int i = 0; i < names.size(); i++)
		{
			String name = names.get(i);
			if(name == null)
				throw new IllegalArgumentException(strings[15]);
			if(ProviderMode.isTls10Only())
			{
				if(!name.equals(ProtocolVersion.TLS10.name))
					throw new IllegalArgumentException(strings[13]);
			}
			else if(ProviderMode.getTls12OnlyFlag() != 0)
			{
				if(!name.equals(ProtocolVersion.TLS12.name))
					throw new IllegalArgumentException(strings[17]);
			}
			else if(ProviderMode.getProtocolMode() == 1)
			{
				if(!name.equals(ProtocolVersion.TLS12.name))
					throw new IllegalArgumentException(strings[18]);
			}
			else if(ProviderMode.getProtocolMode() == 2)
			{
				if(!name.equals(ProtocolVersion.TLS10.name) &&
					!name.equals(ProtocolVersion.TLS11.name) &&
					!name.equals(ProtocolVersion.TLS12.name))
				{
					throw new IllegalArgumentException(strings[16]);
				}
			}

			if(name.equalsIgnoreCase(ProtocolVersion.SSL30.name)
			|| name.equalsIgnoreCase(ProtocolVersion.TLS10.name)
			|| name.equalsIgnoreCase(ProtocolVersion.TLS11.name)
			|| name.equalsIgnoreCase(ProtocolVersion.TLS12.name))
			{
				if(!result.contains(name))
					result.add(ProtocolVersion.valueOf(name));
			}
			else
			{
				throw new IllegalArgumentException(name +
					strings[14]);
			}
		}
		return result;
	}

	/**
	 * Entry point for the String[] constructor; a null array is rejected here before any
	 * normalization.
	 */
	private static ArrayList<ProtocolVersion> fromNames(String[] names)
	{
		if(names == null)
			throw new IllegalArgumentException(strings[20]);

		return toVersions(normalizeNames(names));
	}

	/**
	 * SSL20Hello is never reported as contained, even if the list holds it.
	 */
	boolean contains(ProtocolVersion protocol)
	{
		if(protocol == ProtocolVersion.SSL20Hello)
			return false;

		return protocols.contains(protocol);
	}

	/**
	 * Returns the live internal list, not a copy.
	 */
	Collection<ProtocolVersion> getProtocols()
	{
		return protocols;
	}

	/**
	 * Walks the ascending list and keeps the last entry whose v does not exceed tl.v, stopping at
	 * the first larger one. Example: with [TLS10, TLS12] and tl = TLS11 (v 770 per toNames), TLS10
	 * (769) is returned; the result is null when the list is empty or every entry is above tl.
	 */
	ProtocolVersion floorOf(ProtocolVersion tl)
	{
		ProtocolVersion floor = null;
		Iterator<ProtocolVersion> tlIter = protocols.iterator();
		while(tlIter.hasNext())
		{
			ProtocolVersion tl1 = tlIter.next();
			if(tl1.v > tl.v)
				break;
			floor = tl1;
		}
		return floor;
	}

	/**
	 * Maps each entry's v back to its canonical name; values other than the four listed are
	 * skipped, so the array can be shorter than the list.
	 */
	synchronized String[] toNames()
	{
		Vector<String> namesVector = new Vector<String>();

		for(int i = 0; i < protocols.size(); ++i)
		{
			switch(protocols.get(i).v)
			{
			case 768:
				namesVector.add(ProtocolVersion.SSL30.name);
				break;
			case 769:
				namesVector.add(ProtocolVersion.TLS10.name);
				break;
			case 770:
				namesVector.add(ProtocolVersion.TLS11.name);
				break;
			case 771:
				namesVector.add(ProtocolVersion.TLS12.name);
				break;
			default:
				break;
			}
		}

		return namesVector.toArray(new String[0]);
	}

	@Override
	public String toString()
	{
		return protocols.toString();
	}

	static ProtocolList select(boolean serverMode)
	{
		return serverMode ? defaultServerProtocols :
			defaultClientProtocols;
	}

	/**
	 * Mutual containsAll makes this an order-insensitive set comparison in which duplicates do not
	 * change the outcome; other must be non-null.
	 */
	public boolean hasSameProtocols(ProtocolList other)
	{
		boolean result;

		if(this.protocols.containsAll(other.protocols)
		&& other.protocols.containsAll(this.protocols))
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}

	static boolean matches(ProtocolList protocols1, boolean shouldUseServerMode)
	{
		boolean result;

		if(shouldUseServerMode)
			result = defaultServerProtocols.hasSameProtocols(protocols1);
		else
			result = defaultClientProtocols.hasSameProtocols(protocols1);

		return result;
	}

	static ProtocolList getDefault()
	{
		return defaultProtocols;
	}

	static boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Keeps input names found in supportedNames, in input order. Returns null rather than an empty
	 * array when none match; passing that to the String[] constructor makes fromNames throw
	 * IllegalArgumentException, which during static initialization fails class initialization.
	 */
	public static String[] filterSupported(String[] names)
	{
		ArrayList<String> list = new ArrayList<String>();
		for(String check: names)
		{
			if(supportedNames.contains(check))
				list.add(check);
		}

		if(list.size() == 0)
		{
			if(debug != null
			&& Debug.isOn(strings[22]))
			{
				System.out.println(strings[21]);
			}
			return null;
		}

		String[] supMechs = new String[list.size()];
		for(int y = 0; y < supMechs.length; y++)
			supMechs[y] = list.get(y);
		return supMechs;
	}

	// First decoding step: single-character literals get their only char flipped
	private static char[] xorChars(String in)
	{
		char[] chars = in.toCharArray();
		if(chars.length < 2)
		{
			chars[0] ^= 0x1d;
		}
		return chars;
	}

	// Second decoding step: every char is flipped with a rotating five-value key
	private final static String decodeString(char[] chars)
	{
		for(int i = 0; i < chars.length; i++)
		{
			chars[i] ^= i % 5 == 0 ? 0x3 :
				i % 5 == 1 ? 0x42 :
				i % 5 == 2 ? 0xd :
				i % 5 == 3 ? 0x5d : 0x1d;
		}
		return new String(chars).intern();
	}

	private final static String[] strings = new String[28];
	static
	{
	strings[0] = decodeString(xorChars(""));
	strings[1] = decodeString(xorChars(""));
	strings[2] = decodeString(xorChars(""));
	strings[3] = decodeString(xorChars(""));
	strings[4] = decodeString(xorChars(""));
	strings[5] = decodeString(xorChars(""));
	strings[6] = decodeString(xorChars(""));
	strings[7] = decodeString(xorChars(""));
	strings[8] = decodeString(xorChars(""));
	strings[9] = decodeString(xorChars(""));
	strings[10] = decodeString(xorChars(""));
	strings[11] = decodeString(xorChars(""));
	strings[12] = decodeString(xorChars(""));
	strings[13] = decodeString(xorChars(""));
	strings[14] = decodeString(xorChars(""));
	strings[15] = decodeString(xorChars(""));
	strings[16] = decodeString(xorChars(""));
	strings[17] = decodeString(xorChars(""));
	strings[18] = decodeString(xorChars(""));
	strings[19] = decodeString(xorChars(""));
	strings[20] = decodeString(xorChars(""));
	strings[21] = decodeString(xorChars(""));
	strings[22] = decodeString(xorChars(""));
	strings[23] = decodeString(xorChars(""));
	strings[24] = decodeString(xorChars(""));
	strings[25] = decodeString(xorChars(""));
	strings[26] = decodeString(xorChars(""));
	strings[27] = decodeString(xorChars(""));

	debug = Debug.getInstance(decodeString(xorChars("")));
	initialized = false;
	supportedNames = new ArrayList<String>();
	initError = null;

	// The property, keyed by strings[23], is read under doPrivileged so the read is not limited by
	// callers' permissions.
	String debugString = AccessController.doPrivileged(new GetPropertyAction(strings[23]));
	if(debug != null
	&& Debug.isOn(decodeString(xorChars(""))))
		System.out.println(decodeString(xorChars(""))
			+ debugString);

	// An absent or empty property gives the default supported set for the mode: only TLS10 in TLS
	// 1.0-only mode, otherwise SSL30 through TLS12.
	if(debugString == null || debugString.length() == 0)
	{
		if(ProviderMode.isTls10Only())
		{
			supportedNames.add(ProtocolVersion.TLS10.name);
		}
		else
		{
			supportedNames.add(ProtocolVersion.SSL30.name);
			supportedNames.add(ProtocolVersion.TLS10.name);
			supportedNames.add(ProtocolVersion.TLS11.name);
			supportedNames.add(ProtocolVersion.TLS12.name);
		}
	}
	else
	{
		// Surrounding double quotes are stripped so a quoted value parses like an unquoted one.
		if(debugString.charAt(0) == '\"'
		&& debugString.charAt(debugString.length()-1) == '\"')
		{
			debugString = debugString.substring(1,
				debugString.length() - 1);
		}

		String[] split = debugString.split("");
		for(int i = 0; i < split.length; i++)
		{
			split[i] = split[i].trim();
			// Each trimmed entry is validated with ProtocolVersion.valueOf; a bad entry is not
			// added, and initError keeps only the latest failure, with the valueOf exception as
			// its cause.
			try
			{
				ProtocolVersion.valueOf(split[i]);
				supportedNames.add(split[i]);
			}
			catch(IllegalArgumentException e)
			{
				initError = new IllegalArgumentException(
					strings[26]
					+ split[i] + strings[27], e);
			}
		}

		// In TLS 1.0-only mode an SSL20Hello or SSL30 entry is also recorded as an error, checked
		// only when every entry parsed.
		if(initError == null && ProviderMode.isTls10Only())
		{
			for(String t : supportedNames)
			{
				if(ProtocolVersion.SSL20Hello.name.equals(t)
				|| ProtocolVersion.SSL30.name.equals(t))
				{
					initError = new IllegalArgumentException(
						strings[25]
						+ t
						+ strings[24]);
				}
			}
		}

		initialized = true;
	}

	// Defaults follow the same mode priority as toVersions. Generic and server defaults take the
	// mode's full set, while the client default is first filtered through supportedNames. If
	// initError was set above, the first constructor call here throws it.
	if(ProviderMode.isTls10Only())
	{
		defaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
		defaultServerProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
		defaultClientProtocols = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS10.name }));
	}
	else if ((ProviderMode.getProtocolMode() == 1)
		|| (ProviderMode.getTls12OnlyFlag() != 0))
	{
		defaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
		defaultServerProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
		defaultClientProtocols = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS12.name }));
	}
	else if (ProviderMode.getProtocolMode() == 2)
	{
		defaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
		defaultServerProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
		defaultClientProtocols = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
	}
	else
	{
		defaultProtocols = new ProtocolList(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
		// Same instance, not a copy, so the server default and defaultProtocols are one object in
		// this mode.
		defaultServerProtocols = defaultProtocols;
		defaultClientProtocols = new ProtocolList(filterSupported(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
	}

	// Prints the chosen defaults only when a debug instance exists and its option is on.
	if(debug != null
	&& Debug.isOn(decodeString(xorChars(""))))
	{
		System.out.println(decodeString(xorChars(""))
			+ defaultServerProtocols);
		System.out.println(decodeString(xorChars(""))
			+ defaultServerProtocols);
		System.out.println(decodeString(xorChars(""))
			+ defaultClientProtocols);
	}
	}
}
