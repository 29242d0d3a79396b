/*
 * Builds and holds sorted sets of SSL/TLS protocol versions, along with the process-wide default,
 * allowed and enabled sets. Name arrays pass through parseProtocols. There, expandNames turns
 * aliases into concrete version names and drops SSL3 when it is disabled, and toProtocols checks
 * each name against the crypto policy and maps it to a ProtocolVersion. The constructor then sorts
 * the result and records its lowest and highest entries. At class load, the strings table is
 * filled first; then a system property listing supported versions is read and the three shared
 * lists are built for the active policy. Any error from that property is kept in initError and
 * rethrown by the list constructor.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

/**
 * Each instance wraps one sorted list of versions, and the static fields hold the shared lists
 * built by the second static block.
 */
final class ProtocolList {
	
	/**
	 * Built for the active policy without consulting supportedNames; getDefault returns this
	 * instance.
	 */
	private static ProtocolList defaultProtocols;
	/**
	 * Built from the same policy candidates as the default set, but narrowed by filterSupported;
	 * select(false) and containsIn(list, false) read it.
	 */
	private static ProtocolList enabledProtocols;
	/**
	 * Versions the policy permits; under the unrestricted policy this is the same instance as
	 * defaultProtocols.
	 */
	private static ProtocolList allowedProtocols;

	/**
	 * Stored directly, not copied: the constructor sorts the caller's list in place, and
	 * getProtocols hands the same list out.
	 */
	private final ArrayList<ProtocolVersion> protocols;
    /**
     * Lowest entry after sorting, or NONE for an empty list.
     */
    final ProtocolVersion minimum;
    /**
     * Highest entry after sorting, or NONE for an empty list.
     */
    final ProtocolVersion maximum;
    /**
     * Always assigned the same value as minimum.
     */
    final ProtocolVersion floorCopy;

    /**
     * Names are expanded and validated before the other constructor runs, so a null array or a bad
     * name fails before initError is checked.
     */
    ProtocolList(String[] names) {
		this(parseProtocols(names));
	}

    ProtocolList(ArrayList<ProtocolVersion> versions) {
		// Once reading the supported-versions property has failed, this rethrows the stored error,
		// so no further list can be built.
		if (initError != null) {
			throw initError;
		}
		protocols = versions;
		// A list whose only entry is SSL20_HELLO is refused, but SSL20_HELLO alongside a real
		// version is accepted.
		if (protocols.size() == 1) {
			if (protocols.contains(ProtocolVersion.SSL20_HELLO)) {
				throw new IllegalArgumentException(strings[6]);
			}
		}
		
		if (protocols.size() != 0) {
			// Sorting by ProtocolVersion's natural order puts the bounds at the two ends and lets
			// floor stop at the first larger entry.
			Collections.sort(protocols);
			minimum = protocols.get(0);
			maximum = protocols.get(protocols.size() - 1);
			floorCopy = protocols.get(0);
		} else {
			// Empty input is legal and gives NONE for all three bounds.
			minimum = ProtocolVersion.NONE;
			maximum = ProtocolVersion.NONE;
			floorCopy = ProtocolVersion.NONE;
		}
	}

    /**
     * Turns requested names into concrete version names in two passes. The first pass only decides
     * whether to add all four versions; the second adds exact names and alias expansions, skipping
     * any already present. Output keeps insertion order, so with expandAll the four versions come
     * first, lowest to highest.
     */
    private static ArrayList<String> expandNames(
                                                 String[] names) {
		ArrayList result = new ArrayList();
		int expandAll = 0;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
			// Null is rejected in the first pass, which also protects the equalsIgnoreCase calls
			// in the second pass.
			if (name == null) {
				throw new IllegalArgumentException(strings[16]);
			}
			if (name.equalsIgnoreCase(strings[8])) {
				expandAll = 1;
			}
			// These three aliases widen to every version only while the provider flag
			// expandAliasesToAll is set; otherwise strings[12] and strings[11] are handled by
			// their own branches below.
			if (((name.equalsIgnoreCase(strings[15]))
					|| (name.equalsIgnoreCase(strings[12])) || (name
					.equalsIgnoreCase(strings[11])))
					&& (IBMJSSEProvider2.expandAliasesToAll)) {
				expandAll = 1;
			}
		}
		if (expandAll != 0) {
			if (!result.contains(ProtocolVersion.SSL3.protocolName)) {
				result.add(ProtocolVersion.SSL3.protocolName);
			}
			if (!result.contains(ProtocolVersion.TLS10.protocolName)) {
				result.add(ProtocolVersion.TLS10.protocolName);
			}
			if (!result.contains(ProtocolVersion.TLS11.protocolName)) {
				result.add(ProtocolVersion.TLS11.protocolName);
			}
			if (!result.contains(ProtocolVersion.TLS12.protocolName)) {
				result.add(ProtocolVersion.TLS12.protocolName);
			}
		}
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
             if ((name.equalsIgnoreCase(ProtocolVersion.SSL3.protocolName))
                     || (name.equalsIgnoreCase(ProtocolVersion.TLS10.protocolName))
                     || (name.equalsIgnoreCase(ProtocolVersion.TLS11.protocolName))
                     || (name.equalsIgnoreCase(ProtocolVersion.TLS12.protocolName))) {
				// The caller's own spelling is stored, not the canonical protocolName.
				if (!result.contains(name)) {
					result.add(name);
				}
			} else
				if (name.equalsIgnoreCase(strings[10])) {
					if (!result.contains(ProtocolVersion.TLS10.protocolName)) {
						result.add(ProtocolVersion.TLS10.protocolName);
					}
				} else
					if (name.equalsIgnoreCase(strings[12])) {
						if (!result.contains(ProtocolVersion.SSL3.protocolName)) {
							result.add(ProtocolVersion.SSL3.protocolName);
						}
						if (!result.contains(ProtocolVersion.TLS10.protocolName)) {
							result.add(ProtocolVersion.TLS10.protocolName);
						}
					} else
						if (name.equalsIgnoreCase(strings[11])) {
							if (!result.contains(ProtocolVersion.SSL3.protocolName)) {
								result.add(ProtocolVersion.SSL3.protocolName);
							}
							if (!result.contains(ProtocolVersion.TLS10.protocolName)) {
								result.add(ProtocolVersion.TLS10.protocolName);
							}
							if (!result.contains(ProtocolVersion.TLS11.protocolName)) {
								result.add(ProtocolVersion.TLS11.protocolName);
							}
							if (!result.contains(ProtocolVersion.TLS12.protocolName)) {
								result.add(ProtocolVersion.TLS12.protocolName);
							}
						} else
							if (!name.equalsIgnoreCase(strings[8])) {
								throw new IllegalArgumentException(
										name + strings[4]);
							}
		}
		// With SSL3 disabled, it is removed quietly after expansion; the call fails only if that
		// leaves nothing, as when SSL3 alone was requested.
		if ((result.contains(ProtocolVersion.SSL3.protocolName))
				&& (IBMJSSEProvider2.sslv3Disabled)) {
			if ((debug != null)
					&& (Debug.isOn(strings[14]))) {
				System.out.println(strings[9]);
			}
            boolean removed = result.remove(ProtocolVersion.SSL3.protocolName);
			if (result.size() == 0) {
				if (removed) {
					throw new IllegalArgumentException(strings[13]);
				}
			}
		}
		return result;
	}

    /**
     * Checks each name against the crypto policy, then against the four known versions, and
     * converts it with ProtocolVersion.of. The policy checks compare exactly, while the
     * known-version check ignores case.
     */
    private static ArrayList<ProtocolVersion> toProtocols(
                                                          ArrayList<String> names) {
		ArrayList result = new ArrayList();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
			if (name == null) {
				throw new IllegalArgumentException(strings[3]);
			}
			// Exactly one policy branch applies, in this priority: strict, Suite B mode
			// (getSuiteBMode non-zero), level 1, then level 2; any other level adds no restriction
			// here.
			if (CryptoPolicy.isStrict()) {
				if (!name.equals(ProtocolVersion.TLS10.protocolName)) {
					throw new IllegalArgumentException(strings[1]);
				}
			} else
				if (CryptoPolicy.getSuiteBMode() != 0) {
					if (!name.equals(ProtocolVersion.TLS12.protocolName)) {
						throw new IllegalArgumentException(strings[0]);
					}
				} else
					if (CryptoPolicy.getPolicyLevel() == 1) {
						if (!name.equals(ProtocolVersion.TLS12.protocolName)) {
							throw new IllegalArgumentException(strings[2]);
						}
					} else
						if ((CryptoPolicy.getPolicyLevel() == 2)
                                && (!name.equals(ProtocolVersion.TLS10.protocolName))
                                && (!name.equals(ProtocolVersion.TLS11.protocolName))
                                && (!name.equals(ProtocolVersion.TLS12.protocolName))) {
							throw new IllegalArgumentException(strings[5]);
						}
            if ((!name.equalsIgnoreCase(ProtocolVersion.SSL3.protocolName))
                    && (!name.equalsIgnoreCase(ProtocolVersion.TLS10.protocolName))
                    && (!name.equalsIgnoreCase(ProtocolVersion.TLS11.protocolName))
                    && (!name.equalsIgnoreCase(ProtocolVersion.TLS12.protocolName))) {
				throw new IllegalArgumentException(name + strings[4]);
			}
			if (!result.contains(name)) {
				result.add(ProtocolVersion.of(name));
			}
		}
		return result;
	}

    /**
     * A null array is rejected here, before expandNames would dereference names.length.
     */
    private static ArrayList<ProtocolVersion> parseProtocols(
                                                             String[] names) {
		if (names == null) {
			throw new IllegalArgumentException(strings[7]);
		}
		ArrayList expanded = expandNames(names);
		return toProtocols(expanded);
	}

	/**
	 * SSL20_HELLO is reported as absent even when it is in the list, so it never counts as a
	 * usable version.
	 */
	boolean contains(ProtocolVersion version) {
		if (version == ProtocolVersion.SSL20_HELLO) {
			return false;
		}
		return protocols.contains(version);
	}

	/**
	 * Returns the live internal list; changes made through it alter this instance, including the
	 * sorted order that floor relies on.
	 */
	Collection<ProtocolVersion> getProtocols() {
		return protocols;
	}

    /**
     * Returns the highest entry whose value does not exceed limit.value, using the ascending order
     * to stop at the first larger entry. For values 768, 769 and 771 with a limit of 770, the loop
     * keeps 769 and breaks at 771. Returns null when the list is empty or its lowest entry already
     * exceeds the limit.
     */
    ProtocolVersion floor(ProtocolVersion limit) {
		ProtocolVersion result = null;
        for (ProtocolVersion version : protocols) {
			if (version.value > limit.value) {
				break;
			}
			result = version;
		}
		return result;
	}

	/**
	 * Maps each version's value to its canonical name: 768 to SSL3, 769 to TLS10, 770 to TLS11 and
	 * 771 to TLS12. An entry with any other value contributes no name, so the array can be shorter
	 * than the list.
	 */
	synchronized String[] getNames() {
		Vector names = new Vector();
        int count = 0;
        Iterator iterator = protocols.iterator();
        while (iterator.hasNext()) {
            ProtocolVersion version = (ProtocolVersion) iterator.next();
			switch (version.value) {
			case 768:
				names.add(ProtocolVersion.SSL3.protocolName);
				break;
			case 769:
				names.add(ProtocolVersion.TLS10.protocolName);
				break;
			case 770:
				names.add(ProtocolVersion.TLS11.protocolName);
				break;
			case 771:
				names.add(ProtocolVersion.TLS12.protocolName);
			}
			count++;
		}
		return ((String[]) names.toArray(new String[0]));
	}

	@Override
	public String toString() {
		return protocols.toString();
	}

	/**
	 * true picks the allowed set and false the enabled set.
	 */
	static ProtocolList select(boolean allowed) {
		return allowed ? allowedProtocols : enabledProtocols;
	}

    /**
     * Order-insensitive set equality: each list must contain every entry of the other.
     */
    public boolean sameProtocols(ProtocolList other) {
		return (protocols.containsAll(other.protocols))
				&& (other.protocols.containsAll(this.protocols));
	}

    /**
     * Tests equality, not containment, against the chosen shared list, so a proper subset returns
     * false.
     */
    static boolean containsIn(ProtocolList list,
			boolean allowed) {
		boolean same;
		if (allowed) {
			same = allowedProtocols.sameProtocols(list);
		} else {
			same = enabledProtocols.sameProtocols(list);
		}
		return same;
	}

	/**
	 * Returns the shared instance itself, not a copy.
	 */
	static ProtocolList getDefault() {
		return defaultProtocols;
	}

	/**
	 * Java runs static initializers in textual order, so the block that fills this table must stay
	 * above the debug field and the configuration block, which both read entries from it.
	 */
	private static final String[] strings = new String[22];
	static {
		String[] target = strings;
		int index = 0;
		String toDecode = "";
		int phase = -1;
		while (true) {
			// The value is computed at the top of each pass, so the entry written in a case comes
			// from the toDecode set by the previous pass.
			String decoded = xorToString(toXorChars(toDecode));
			switch (phase) {
			case 0:
				target[index] = decoded;
				target = strings;
				index = 2;
				toDecode = "";
				phase = 1;
				continue;
			case 1:
				target[index] = decoded;
				target = strings;
				index = 3;
				toDecode = "";
				phase = 2;
				continue;
			case 2:
				target[index] = decoded;
				target = strings;
				index = 4;
				toDecode = "";
				phase = 3;
				continue;
			case 3:
				target[index] = decoded;
				target = strings;
				index = 5;
				toDecode = "";
				phase = 4;
				continue;
			case 4:
				target[index] = decoded;
				target = strings;
				index = 6;
				toDecode = "";
				phase = 5;
				continue;
			case 5:
				target[index] = decoded;
				target = strings;
				index = 7;
				toDecode = "";
				phase = 6;
				continue;
			case 6:
				target[index] = decoded;
				target = strings;
				index = 8;
				toDecode = "";
				phase = 7;
				continue;
			case 7:
				target[index] = decoded;
				target = strings;
				index = 9;
				toDecode = "";
				phase = 8;
				continue;
			case 8:
				target[index] = decoded;
				target = strings;
				index = 10;
				toDecode = "";
				phase = 9;
				continue;
			case 9:
				target[index] = decoded;
				target = strings;
				index = 11;
				toDecode = "";
				phase = 10;
				continue;
			case 10:
				target[index] = decoded;
				target = strings;
				index = 12;
				toDecode = "";
				phase = 11;
				continue;
			case 11:
				target[index] = decoded;
				target = strings;
				index = 13;
				toDecode = "";
				phase = 12;
				continue;
			case 12:
				target[index] = decoded;
				target = strings;
				index = 14;
				toDecode = "";
				phase = 13;
				continue;
			case 13:
				target[index] = decoded;
				target = strings;
				index = 15;
				toDecode = "";
				phase = 14;
				continue;
			case 14:
				target[index] = decoded;
				target = strings;
				index = 16;
				toDecode = "";
				phase = 15;
				continue;
			case 15:
				target[index] = decoded;
				target = strings;
				index = 17;
				toDecode = "";
				phase = 16;
				continue;
			case 16:
				target[index] = decoded;
				target = strings;
				index = 18;
				toDecode = "";
				phase = 17;
				continue;
			case 17:
				target[index] = decoded;
				target = strings;
				index = 19;
				toDecode = "";
				phase = 18;
				continue;
			case 18:
				target[index] = decoded;
				target = strings;
				index = 20;
				toDecode = "";
				phase = 19;
				continue;
			case 19:
				target[index] = decoded;
				target = strings;
				index = 21;
				toDecode = "";
				phase = 20;
				continue;
			case 20:
				target[index] = decoded;
				break;
			default:
				target[index] = decoded;
				target = strings;
				index = 1;
				toDecode = "";
				phase = 0;
				continue;
			}
			break;
		}
	}

	static final Debug debug = Debug.getInstance(xorToString(toXorChars("")));

	/**
	 * Set to true only when the supported-versions property is non-empty, even if its contents are
	 * then rejected.
	 */
	private static boolean configured = false;

	/**
	 * Holds the names given by the property, or the policy's default names when it is unset;
	 * filterSupported matches against it exactly. It is initialised above the block that fills it,
	 * because an initializer placed later would reset it.
	 */
	private static ArrayList<String> supportedNames = new ArrayList();
	/**
	 * Holds the last failure from reading the property; it is never cleared once set, and the
	 * constructor rethrows it.
	 */
	private static IllegalArgumentException initError = null;

	static {
		final String propertyName = strings[19];
        String propertyValue = ((String) AccessController
                .doPrivileged(new GetPropertyAction(propertyName)));

        //用于内部调试打印
        PrintStream out = null;
        StringBuilder builder = null;
        String encoded = null;
		int printPhase = 0;
		boolean configure;
		if ((debug != null)
				&& (Debug.isOn(strings[14]))) {
			out = System.out;
			builder = new StringBuilder();
			encoded = "";
			printPhase = -1;
			configure = false;
		} else {
			configure = true;
		}
		
		initLoop:
		for (;;) {
			if (configure) {
				// If the property is unset or empty, the strict policy supports only TLS10, and
				// any other policy supports all four versions.
				if ((propertyValue == null) || (propertyValue.length() == 0)) {
					if (CryptoPolicy.isStrict()) {
						supportedNames.add(ProtocolVersion.TLS10.protocolName); 
					} else {
						//支持所有协议版本
						supportedNames.add(ProtocolVersion.SSL3.protocolName);
						supportedNames.add(ProtocolVersion.TLS10.protocolName);
						supportedNames.add(ProtocolVersion.TLS11.protocolName);
						supportedNames.add(ProtocolVersion.TLS12.protocolName);
					}
				} else {
					// Surrounding double quotes are stripped, so a quoted value is treated like
					// its unquoted form.
					if ((propertyValue.charAt(0) == '"')
							&& (propertyValue.charAt(propertyValue.length() - 1) == '"')) {
						propertyValue = propertyValue.substring(1, propertyValue.length() - 1);
					}
					String[] names = propertyValue.split("");
					for (int i = 0; i < names.length; i++) {
						names[i] = names[i].trim();
						try {
							// ProtocolVersion.of is used only for validation; a rejected name is
							// not added, and its error replaces any earlier one.
							ProtocolVersion.of(names[i]);
							supportedNames.add(names[i]);
						} catch (IllegalArgumentException e) {
							String message = strings[20] + names[i] + strings[21];
							initError = new IllegalArgumentException(message, e);
						}
					}
					if (initError == null) {
						// Under the strict policy, SSL20_HELLO or SSL3 names are also recorded as
						// errors, though they stay in supportedNames.
						if (CryptoPolicy.isStrict()) { 
							Iterator iterator = supportedNames.iterator();
							while (iterator.hasNext()) {
                                String name = (String) iterator
										.next();
                                if ((ProtocolVersion.SSL20_HELLO.protocolName.equals(name))
                                        || (ProtocolVersion.SSL3.protocolName
											.equals(name))) {
									String message = strings[20] + name + strings[18];
									initError = new IllegalArgumentException(message);
								}
							}
						}
					}
					configured = true;
				}
				// Branches run in the same priority as toProtocols, so each candidate list passes
				// its own policy check. If filterSupported finds none of the candidates in
				// supportedNames, it returns null and building the enabled list throws.
				if (CryptoPolicy.isStrict()) {
					defaultProtocols = new ProtocolList(new String[]{ProtocolVersion.TLS10.protocolName});
					allowedProtocols = new ProtocolList(new String[]{ProtocolVersion.TLS10.protocolName});
					enabledProtocols = new ProtocolList(filterSupported(new String[]{ProtocolVersion.TLS10.protocolName}));
				} else
					if ((CryptoPolicy.getPolicyLevel() == 1)
							|| (CryptoPolicy.getSuiteBMode() != 0)) {
						defaultProtocols = new ProtocolList(new String[]{ProtocolVersion.TLS12.protocolName});
                        allowedProtocols = new ProtocolList(new String[]{ProtocolVersion.TLS12.protocolName});
                        enabledProtocols = new ProtocolList(
                                filterSupported(new String[]{ProtocolVersion.TLS12
                                                .protocolName}));
					} else
						if (CryptoPolicy.getPolicyLevel() == 2) {
                            defaultProtocols = new ProtocolList(
                                    new String[]{ProtocolVersion.TLS10.protocolName,
                                            ProtocolVersion.TLS11.protocolName,
                                            ProtocolVersion.TLS12.protocolName});
                            allowedProtocols = new ProtocolList(
                                    new String[]{ProtocolVersion.TLS10.protocolName,
                                            ProtocolVersion.TLS11.protocolName,
                                            ProtocolVersion.TLS12.protocolName});
                            enabledProtocols = new ProtocolList(
                                    filterSupported(new String[]{ProtocolVersion.TLS10
                                                                    .protocolName,
                                            ProtocolVersion.TLS11.protocolName,
                                            ProtocolVersion.TLS12.protocolName}));
                        } else {
                            // 使用所有协议版本
							defaultProtocols = new ProtocolList(
                                    new String[]{ProtocolVersion.SSL3.protocolName,
                                            ProtocolVersion.TLS10.protocolName,
                                            ProtocolVersion.TLS11.protocolName,
                                            ProtocolVersion.TLS12.protocolName});
							// The unrestricted policy shares one instance for both default and
							// allowed.
							allowedProtocols = defaultProtocols;
                            enabledProtocols = new ProtocolList(
                                    filterSupported(new String[]{ProtocolVersion.SSL3
                                                                    .protocolName,
                                            ProtocolVersion.TLS10.protocolName,
                                            ProtocolVersion.TLS11.protocolName,
                                            ProtocolVersion.TLS12.protocolName}));
						}
				// With debugging on, this switches to the printing branch at phase 0 instead of
				// leaving the loop.
				if ((debug != null)
						&& (Debug.isOn(strings[14]))) {
					out = System.out;
					builder = new StringBuilder();
					encoded = "";
					printPhase = 0;
					configure = false;
					continue;
				}
				break;
			} else {
				// Each printing pass writes one labelled line. Phase -1 prints the raw property
				// value and hands over to configuration; phases 0 and 1 print the allowed list;
				// phase 2 prints the enabled list and ends the loop.
				String decoded = xorToString(toXorChars(encoded));
				switch (printPhase) {
				case 0:
					out.println(builder.append(decoded)
							.append(allowedProtocols).toString());
					out = System.out;
					builder = new StringBuilder();
					encoded = "";
                    printPhase = 1;
					break;
				case 1:
					out.println(builder.append(decoded)
							.append(allowedProtocols).toString());
					out = System.out;
					builder = new StringBuilder();
					encoded = "";
                    printPhase = 2;
					break;
				case 2:
					out.println(builder.append(decoded)
							.append(enabledProtocols).toString());
                    break initLoop;
				default:
					out.println(builder.append(decoded).append(propertyValue).toString());
					configure = true;
				}
			}
		}
	}

	/**
	 * Reports whether the property supplied a value, not whether that value was valid.
	 */
	static boolean isConfigured() {
		return configured;
	}

	/**
	 * Keeps the given names that appear in supportedNames, in the order given, using exact
	 * case-sensitive matching. It returns null rather than an empty array when nothing matches,
	 * which makes a following ProtocolList(String[]) call throw.
	 */
	public static String[] filterSupported(String[] names) {
		String[] result;
		ArrayList supported = new ArrayList();
        for (String name : names) {
			if (supportedNames.contains(name)) {
				supported.add(name);
			}
		}
		if (supported.size() == 0) {
			result = null;
			if ((debug != null) && (Debug.isOn(strings[14]))) {
				System.out.println(strings[17]);
			}
		} else {
			result = new String[supported.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = ((String) supported.get(i));
			}
		}
		return result;
	}

	/**
	 * Only a one-character input is altered, by XOR-ing its single char with 0x74; empty and
	 * longer inputs come back unchanged as a new char array.
	 */
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		int len = chars.length;
		if (len < 2)
			if (len == 0)
				;
			else
				chars[0] ^= 0x74;
		return chars;
	}

	/**
	 * XORs each char in place with one of five key values chosen by index modulo 5, then returns
	 * the interned result. For example, index 7 uses 7 % 5 = 2, which selects key 104. Empty input
	 * returns at once.
	 */
	private static String xorToString(char[] chars) {
		int length = chars.length;
		if (length == 0)
			return "";
		int i = 0;
		// input of one character is decoded once before the bounds check
		boolean checkBounds = length > 1;
		while (true) {
			// From the second pass on the bounds check always applies, so the loop ends once every
			// char has been processed.
			if (checkBounds && length <= i) {
				return new String(chars).intern();
			}
			int keyChar;
			char current = chars[i];
			switch (i % 5) {
			case 0:
				keyChar = 40;
				break;
			case 1:
				keyChar = 31;
				break;
			case 2:
				keyChar = 104;
				break;
			case 3:
				keyChar = 43;
				break;
			default:
				keyChar = 116;
			}
			chars[i] = ((char) (current ^ keyChar));
			i++;
			checkBounds = true;
		}
	}
}
