/*
 * Builds immutable-size, sorted sets of SSL/TLS protocol versions from protocol names, and keeps
 * three shared sets (default, preferred, fallback) chosen at class load. String input goes through
 * parseVersions, then normalizeNames, which expands aliases and applies the SSLv3 flags of
 * IBMJSSEProvider2, then toVersions, which enforces the SslConfig mode. The constructor then sorts
 * the versions. The static initialiser reads a system property into the shared names list, which
 * filterSupported uses to build the fallback set. A bad property value is kept in pendingError,
 * and every later construction throws it.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

final class ProtocolSet {
	/**
	 * Kept sorted by the constructor; lowest, highest and preferred are read from it once, so
	 * later changes made through getValues do not move them.
	 */
	private final ArrayList<ProtocolVersion> values;
	final ProtocolVersion lowest;
	final ProtocolVersion highest;
	final ProtocolVersion preferred;
	/**
	 * defaultSet, preferredSet and fallbackSet are assigned once, at the end of the static
	 * initialiser, according to the SslConfig mode.
	 */
	private static ProtocolSet defaultSet;
	private static ProtocolSet preferredSet;
	private static ProtocolSet fallbackSet;
	static final Debug debug;
	/**
	 * Becomes true only when the protocol property held a non-empty value.
	 */
	private static boolean initialized;
	/**
	 * Names allowed by the property, or the default list when it is unset; filterSupported matches
	 * against it case-sensitively.
	 */
	private static ArrayList<String> names;
	/**
	 * Set during static initialisation when a property entry fails to parse or clashes with
	 * TLS10-only mode; once set, every constructor call throws it.
	 */
	private static IllegalArgumentException pendingError;
	/**
	 * Table of 28 messages and keys, filled in index order by the static initialiser and referred
	 * to only by index.
	 */
	private static final String[] strings;

	/**
	 * Null arrays, unknown names and SslConfig restrictions all fail here as
	 * IllegalArgumentException, before any field is assigned.
	 */
	ProtocolSet(String[] versionNames) {
		this(parseVersions(versionNames));
	}

	ProtocolSet(ArrayList<ProtocolVersion> versions) {
		// Checked first so that no set is built while the protocol property is invalid.
		if (pendingError != null) {
			throw pendingError;
		} else {
			this.values = versions;
			// Only a set whose single member is SSL20_HELLO is rejected; SSL20_HELLO alongside
			// other versions is accepted.
			if (this.values.size() == 1 && this.values.contains(ProtocolVersion.SSL20_HELLO)) {
				throw new IllegalArgumentException(strings[0]);
			} else if (this.values.size() != 0) {
				// Sorting uses ProtocolVersion's natural order, which lowerBound relies on;
				// preferred is the first element as well, so it always equals lowest.
				Collections.sort(this.values);
				this.lowest = this.values.get(0);
				this.highest = this.values.get(this.values.size() - 1);
				this.preferred = this.values.get(0);
			} else {
				this.lowest = ProtocolVersion.NONE;
				this.highest = ProtocolVersion.NONE;
				this.preferred = ProtocolVersion.NONE;
			}
		}
	}

	/**
	 * Turns requested names and aliases into an ordered list of canonical names without repeats,
	 * in two passes over the input.
	 */
	private static ArrayList<String> normalizeNames(String[] requested) {
		ArrayList<String> list = new ArrayList<>();
		boolean addAll = false;

		// The first pass only rejects nulls and decides whether all four names, SSL30 through
		// TLS12, go first; strings[14], [17] and [11] count only when
		// IBMJSSEProvider2.sslV3AliasesEnabled.
		for (int idx = 0; idx < requested.length; ++idx) {
			String name = requested[idx];
			if (name == null) {
				throw new IllegalArgumentException(strings[12]);
			}

			if (name.equalsIgnoreCase(strings[15])) {
				addAll = true;
			} else if (name.equalsIgnoreCase(strings[14]) || name.equalsIgnoreCase(strings[17]) || name.equalsIgnoreCase(strings[11])) {
				if (IBMJSSEProvider2.sslV3AliasesEnabled) {
					addAll = true;
				}
			}
		}

		// The full set is added before the second pass, so the contains checks below skip repeats
		// of it.
		if (addAll) {
			if (!list.contains(ProtocolVersion.SSL30.name)) {
				list.add(ProtocolVersion.SSL30.name);
			}

			if (!list.contains(ProtocolVersion.TLS10.name)) {
				list.add(ProtocolVersion.TLS10.name);
			}

			if (!list.contains(ProtocolVersion.TLS11.name)) {
				list.add(ProtocolVersion.TLS11.name);
			}

			if (!list.contains(ProtocolVersion.TLS12.name)) {
				list.add(ProtocolVersion.TLS12.name);
			}
		}

		// Exact canonical names are kept as typed. strings[7] adds TLS10, strings[18] adds SSL30
		// and TLS10, strings[16] adds all four, and strings[10] is ignored. Any other name throws
		// with strings[8] appended.
		for (int idx = 0; idx < requested.length; ++idx) {
			String name = requested[idx];
			if (!name.equalsIgnoreCase(ProtocolVersion.SSL30.name) && !name.equalsIgnoreCase(ProtocolVersion.TLS10.name) && !name.equalsIgnoreCase(ProtocolVersion.TLS11.name) && !name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
				if (name.equalsIgnoreCase(strings[7])) {
					if (!list.contains(ProtocolVersion.TLS10.name)) {
						list.add(ProtocolVersion.TLS10.name);
					}
				} else if (name.equalsIgnoreCase(strings[18])) {
					if (!list.contains(ProtocolVersion.SSL30.name)) {
						list.add(ProtocolVersion.SSL30.name);
					}

					if (!list.contains(ProtocolVersion.TLS10.name)) {
						list.add(ProtocolVersion.TLS10.name);
					}
				} else if (name.equalsIgnoreCase(strings[16])) {
					if (!list.contains(ProtocolVersion.SSL30.name)) {
						list.add(ProtocolVersion.SSL30.name);
					}

					if (!list.contains(ProtocolVersion.TLS10.name)) {
						list.add(ProtocolVersion.TLS10.name);
					}

					if (!list.contains(ProtocolVersion.TLS11.name)) {
						list.add(ProtocolVersion.TLS11.name);
					}

					if (!list.contains(ProtocolVersion.TLS12.name)) {
						list.add(ProtocolVersion.TLS12.name);
					}
				} else {
					if (!name.equalsIgnoreCase(strings[10])) {
						throw new IllegalArgumentException(name + strings[8]);
					}

				}
			} else if (!list.contains(name)) {
				list.add(name);
			}
		}

		// SSL30 is dropped only when IBMJSSEProvider2.sslV3Disabled. Example: {SSL30.name} gives
		// [SSL30], and removing it empties the list, so strings[9] is thrown. {TLS12.name,
		// SSL30.name} gives [TLS12].
		if (!list.contains(ProtocolVersion.SSL30.name)) {
			return list;
		} else if (!IBMJSSEProvider2.sslV3Disabled) {
			return list;
		} else {
			if (debug != null && Debug.isOn(strings[19])) {
				System.out.println(strings[13]);
			}

			boolean removed = list.remove(ProtocolVersion.SSL30.name);
			// An empty request is returned as an empty list; only emptiness caused by the removal
			// throws.
			if (list.size() == 0 && removed) {
				throw new IllegalArgumentException(strings[9]);
			} else {
				return list;
			}
		}
	}

	/**
	 * Checks each name against the active SslConfig restriction, then converts it with
	 * ProtocolVersion.forName; the restriction checks use exact case, while the acceptance test
	 * below ignores case.
	 */
	private static ArrayList<ProtocolVersion> toVersions(ArrayList<String> versionNames) {
		ArrayList<ProtocolVersion> versions = new ArrayList<>();

		for (int idx = 0; idx < versionNames.size(); ++idx) {
			String name = versionNames.get(idx);
			if (name == null) {
				throw new IllegalArgumentException(strings[2]);
			}

			// Only the first matching configuration restriction applies
			if (SslConfig.isTls10Only()) {
				if (!name.equals(ProtocolVersion.TLS10.name)) {
					throw new IllegalArgumentException(strings[5]);
				}
			} else if (SslConfig.getTls12OnlyMode() != 0) {
				if (!name.equals(ProtocolVersion.TLS12.name)) {
					throw new IllegalArgumentException(strings[6]);
				}
			} else if (SslConfig.getProtocolMode() == 1) {
				if (!name.equals(ProtocolVersion.TLS12.name)) {
					throw new IllegalArgumentException(strings[3]);
				}
			} else if (SslConfig.getProtocolMode() == 2) {
				if (!name.equals(ProtocolVersion.TLS10.name) && !name.equals(ProtocolVersion.TLS11.name) && !name.equals(ProtocolVersion.TLS12.name)) {
					throw new IllegalArgumentException(strings[4]);
				}
			}

			// Only the four canonical names are accepted; anything else throws with strings[1]
			// appended.
			if (name.equalsIgnoreCase(ProtocolVersion.SSL30.name) || name.equalsIgnoreCase(ProtocolVersion.TLS10.name) || name.equalsIgnoreCase(ProtocolVersion.TLS11.name) || name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
				if (!versions.contains(name)) {
					versions.add(ProtocolVersion.forName(name));
				}
			} else {
				throw new IllegalArgumentException(name + strings[1]);
			}
		}

		return versions;
	}

	/**
	 * A null array is rejected here, before normalizeNames would dereference it.
	 */
	private static ArrayList<ProtocolVersion> parseVersions(String[] versionNames) {
		if (versionNames == null) {
			throw new IllegalArgumentException(strings[20]);
		} else {
			return toVersions(normalizeNames(versionNames));
		}
	}

	boolean supports(ProtocolVersion version) {
		// SSL20_HELLO is always reported as unsupported, even when it is in values.
		return version == ProtocolVersion.SSL20_HELLO ? false : this.values.contains(version);
	}

	Collection<ProtocolVersion> getValues() {
		// Returns the internal list itself, not a copy.
		return this.values;
	}

	/**
	 * Walks the sorted list and returns the last member whose version does not exceed
	 * limit.version, or null if the list is empty or its first member already exceeds it. Example:
	 * members with versions 769, 770, 771 and a limit of 770 give the 770 member, because the loop
	 * stops at 771.
	 */
	ProtocolVersion lowerBound(ProtocolVersion limit) {
		ProtocolVersion result = null;

		for (ProtocolVersion candidate : this.values) {
			if (candidate.version > limit.version) {
				return result;
			}

			result = candidate;
		}

		return result;
	}

	/**
	 * Maps versions 768 to 771 to the SSL30, TLS10, TLS11 and TLS12 names in list order; other
	 * versions add nothing, so the result can be shorter than values.
	 */
	synchronized String[] getNames() {
		Vector<String> result = new Vector<>();
		int count = 0;

		for (ProtocolVersion version : this.values) {
			switch (version.version) {
			case 768:
				result.add(ProtocolVersion.SSL30.name);
				break;
			case 769:
				result.add(ProtocolVersion.TLS10.name);
				break;
			case 770:
				result.add(ProtocolVersion.TLS11.name);
				break;
			case 771:
				result.add(ProtocolVersion.TLS12.name);
				break;
			default:
				break;
			}
			++count;
		}

		return result.toArray(new String[0]);
	}

	@Override
	public String toString() {
		return this.values.toString();
	}

	/**
	 * true picks preferredSet and false picks fallbackSet; both are fixed by the static
	 * initialiser.
	 */
	static ProtocolSet select(boolean preferred) {
		return preferred ? preferredSet : fallbackSet;
	}

	public boolean hasSameValues(ProtocolSet other) {
		// Mutual containsAll compares contents only, so order and repeats do not matter.
		return this.values.containsAll(other.values) && other.values.containsAll(this.values);
	}

	static boolean isSupportedBy(ProtocolSet other, boolean preferred) {
		// Requires the same contents as the chosen shared set; a subset is not enough.
		return preferred ? preferredSet.hasSameValues(other) : fallbackSet.hasSameValues(other);
	}

	static ProtocolSet getDefault() {
		return defaultSet;
	}

	static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Keeps the requested entries that appear in names, in request order and with repeats; returns
	 * null when none match, which the ProtocolSet(String[]) constructor then rejects through
	 * parseVersions.
	 */
	public static String[] filterSupported(String[] requested) {
		ArrayList<String> supported = new ArrayList<>();

		for (String name : requested) {
			if (names.contains(name)) {
				supported.add(name);
			}
		}

		if (supported.size() == 0) {
			if (debug != null && Debug.isOn(strings[22])) {
				System.out.println(strings[21]);
			}

			return null;
		} else {
			String[] result = new String[supported.size()];

			for (int idx = 0; idx < result.length; ++idx) {
				result[idx] = supported.get(idx);
			}

			return result;
		}
	}

	static {
		// Decode the string table entry by entry
		String[] table = new String[28];
		// Slots are filled in order: the starting state (-1) fills slot 0, each case k fills slot
		// k+1, and case 26 fills slot 27 and leaves the loop.
		int index = 0;
		String encoded = "";
		int state = -1;

		fill:
		while (true) {
			String decoded = decodeString(decodeChars(encoded));
			switch (state) {
			case 0:
				table[index] = decoded;
				index = 2;
				encoded = "";
				state = 1;
				break;
			case 1:
				table[index] = decoded;
				index = 3;
				encoded = "";
				state = 2;
				break;
			case 2:
				table[index] = decoded;
				index = 4;
				encoded = "";
				state = 3;
				break;
			case 3:
				table[index] = decoded;
				index = 5;
				encoded = "";
				state = 4;
				break;
			case 4:
				table[index] = decoded;
				index = 6;
				encoded = "";
				state = 5;
				break;
			case 5:
				table[index] = decoded;
				index = 7;
				encoded = "";
				state = 6;
				break;
			case 6:
				table[index] = decoded;
				index = 8;
				encoded = "";
				state = 7;
				break;
			case 7:
				table[index] = decoded;
				index = 9;
				encoded = "";
				state = 8;
				break;
			case 8:
				table[index] = decoded;
				index = 10;
				encoded = "";
				state = 9;
				break;
			case 9:
				table[index] = decoded;
				index = 11;
				encoded = "";
				state = 10;
				break;
			case 10:
				table[index] = decoded;
				index = 12;
				encoded = "";
				state = 11;
				break;
			case 11:
				table[index] = decoded;
				index = 13;
				encoded = "";
				state = 12;
				break;
			case 12:
				table[index] = decoded;
				index = 14;
				encoded = "";
				state = 13;
				break;
			case 13:
				table[index] = decoded;
				index = 15;
				encoded = "";
				state = 14;
				break;
			case 14:
				table[index] = decoded;
				index = 16;
				encoded = "";
				state = 15;
				break;
			case 15:
				table[index] = decoded;
				index = 17;
				encoded = "";
				state = 16;
				break;
			case 16:
				table[index] = decoded;
				index = 18;
				encoded = "";
				state = 17;
				break;
			case 17:
				table[index] = decoded;
				index = 19;
				encoded = "";
				state = 18;
				break;
			case 18:
				table[index] = decoded;
				index = 20;
				encoded = "";
				state = 19;
				break;
			case 19:
				table[index] = decoded;
				index = 21;
				encoded = "";
				state = 20;
				break;
			case 20:
				table[index] = decoded;
				index = 22;
				encoded = "";
				state = 21;
				break;
			case 21:
				table[index] = decoded;
				index = 23;
				encoded = "";
				state = 22;
				break;
			case 22:
				table[index] = decoded;
				index = 24;
				encoded = "";
				state = 23;
				break;
			case 23:
				table[index] = decoded;
				index = 25;
				encoded = "";
				state = 24;
				break;
			case 24:
				table[index] = decoded;
				index = 26;
				encoded = "";
				state = 25;
				break;
			case 25:
				table[index] = decoded;
				index = 27;
				encoded = "";
				state = 26;
				break;
			case 26:
				table[index] = decoded;
				break fill;
			default:
				table[index] = decoded;
				index = 1;
				encoded = "";
				state = 0;
				break;
			}
		}

		strings = table;
		// debug may be null, so every debug print checks it and Debug.isOn first.
		debug = Debug.getInstance(decodeString(decodeChars("")));
		initialized = false;
		names = new ArrayList<>();
		pendingError = null;

		// Read inside AccessController.doPrivileged so the lookup is not limited by the caller's
		// permissions; the key is strings[26].
		String property = (String) AccessController.doPrivileged(new GetPropertyAction(strings[26]));
		if (debug != null && Debug.isOn(decodeString(decodeChars("")))) {
			System.out.println(decodeString(decodeChars("")) + property);
		}

		// Unset or empty gives the default names, which is only TLS10 in TLS10-only mode.
		if (property == null || property.length() == 0) {
			if (SslConfig.isTls10Only()) {
				names.add(ProtocolVersion.TLS10.name);
			} else {
				names.add(ProtocolVersion.SSL30.name);
				names.add(ProtocolVersion.TLS10.name);
				names.add(ProtocolVersion.TLS11.name);
				names.add(ProtocolVersion.TLS12.name);
			}
		} else {
			// Surrounding double quotes are stripped before splitting.
			if (property.charAt(0) == '"' && property.charAt(property.length() - 1) == '"') {
				property = property.substring(1, property.length() - 1);
			}

			String[] parts = property.split("");

			for (int idx = 0; idx < parts.length; ++idx) {
				parts[idx] = parts[idx].trim();

				// Each part is checked with ProtocolVersion.forName. A failing part is stored in
				// pendingError, and a later failure overwrites an earlier one; valid parts are
				// still added to names.
				try {
					ProtocolVersion.forName(parts[idx]);
					names.add(parts[idx]);
				} catch (IllegalArgumentException e) {
					pendingError = new IllegalArgumentException(strings[25] + parts[idx] + strings[27], e);
				}
			}

			// In TLS10-only mode, listing the SSL20_HELLO or SSL30 name sets pendingError, but
			// only if parsing succeeded.
			if (pendingError == null && SslConfig.isTls10Only()) {
				for (String name : names) {
					if (ProtocolVersion.SSL20_HELLO.name.equals(name) || ProtocolVersion.SSL30.name.equals(name)) {
						pendingError = new IllegalArgumentException(strings[23] + name + strings[24]);
					}
				}
			}

			initialized = true;
		}

		// The mode checks follow toVersions: TLS10-only first, then TLS12 modes, then protocol
		// mode 2. fallbackSet is narrowed to the property's names. These constructors also throw
		// pendingError, so a bad property surfaces while the class initialises.
		if (SslConfig.isTls10Only()) {
			defaultSet = new ProtocolSet(new String[]{ProtocolVersion.TLS10.name});
			preferredSet = new ProtocolSet(new String[]{ProtocolVersion.TLS10.name});
			fallbackSet = new ProtocolSet(filterSupported(new String[]{ProtocolVersion.TLS10.name}));
		} else if (SslConfig.getProtocolMode() == 1 || SslConfig.getTls12OnlyMode() != 0) {
			defaultSet = new ProtocolSet(new String[]{ProtocolVersion.TLS12.name});
			preferredSet = new ProtocolSet(new String[]{ProtocolVersion.TLS12.name});
			fallbackSet = new ProtocolSet(filterSupported(new String[]{ProtocolVersion.TLS12.name}));
		} else if (SslConfig.getProtocolMode() == 2) {
			defaultSet = new ProtocolSet(new String[]{ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name});
			preferredSet = new ProtocolSet(new String[]{ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name});
			fallbackSet = new ProtocolSet(filterSupported(new String[]{ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name}));
		} else {
			defaultSet = new ProtocolSet(new String[]{ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name});
			// In the general mode preferredSet is the same object as defaultSet.
			preferredSet = defaultSet;
			fallbackSet = new ProtocolSet(filterSupported(new String[]{ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name}));
		}

		if (debug != null && Debug.isOn(decodeString(decodeChars("")))) {
			System.out.println(decodeString(decodeChars("")) + preferredSet);
			System.out.println(decodeString(decodeChars("")) + preferredSet);
			System.out.println(decodeString(decodeChars("")) + fallbackSet);
		}
	}

	// Strings shorter than two characters get their first character flipped
	private static char[] decodeChars(String encoded) {
		char[] chars = encoded.toCharArray();

		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);

		chars[0] ^= 0x30;
		return chars;
	}

	// XOR every character with a five-byte repeating key
	private static String decodeString(char[] chars) {
		int length = chars.length;
		int index = 0;

		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 91;
				break;
			case 1:
				key = 29;
				break;
			case 2:
				key = 20;
				break;
			case 3:
				key = 74;
				break;
			default:
				key = 48;
			}

			chars[index] = (char) (chars[index] ^ key);
			++index;
		} while (index < length);

		// Interning makes equal decoded strings share one instance.
		return (new String(chars)).intern();
	}
}
