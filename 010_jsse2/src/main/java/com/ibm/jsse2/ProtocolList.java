/*
 * Builds and checks ordered sets of SSL/TLS protocol versions for the provider. Name arrays go
 * through parseVersions. It expands keywords in expandNames, then validates each name against the
 * CryptoPolicy mode in toVersionList, and the constructor sorts the result and derives the min,
 * max and default versions. The static initializer reads a protocol system property into
 * requestedNames and records any bad entry in initError. It then builds the shared default,
 * primary and fallback lists, and filterSupported narrows the fallback set. Because every
 * constructor rethrows initError, an invalid property stops any list from being built.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

final class ProtocolList {
    /**
     * Shared list built once in the static initializer; in the unrestricted policy mode
     * primaryProtocols refers to this same object.
     */
    private static ProtocolList defaultProtocols;
    private static ProtocolList primaryProtocols;
    /**
     * The mode's versions intersected with requestedNames; forMode(false) returns it.
     */
    private static ProtocolList fallbackProtocols;
    /**
     * Sorted by the constructor. getProtocols returns this same list, so a caller that changes it
     * changes this instance's versions too.
     */
    private final ArrayList<ProtocolVersion> protocols;
    final ProtocolVersion minVersion;
    final ProtocolVersion maxVersion;
    /**
     * Always the same as minVersion: the lowest entry after sorting, or UNSET for an empty list.
     */
    final ProtocolVersion defaultVersion;
    static final Debug debug;
    /**
     * True once the protocol property was non-empty, even if one of its entries was rejected.
     */
    private static boolean propertySet;
    /**
     * Trimmed names from the protocol property, or a default set when it is absent;
     * filterSupported matches against these exactly and case-sensitively.
     */
    private static ArrayList<String> requestedNames;
    /**
     * Set by the static initializer when a property entry is invalid; a later bad entry overwrites
     * an earlier one, so the last one wins.
     */
    private static IllegalArgumentException initError;
    private static final String[] strings;
    
    /**
     * Delegates expansion and validation to parseVersions, so a null array or an unknown name
     * fails here with IllegalArgumentException.
     */
    ProtocolList(String[] protocols) {
        this(parseVersions(protocols));
    }
    
    /**
     * Stores and sorts the given list in place rather than copying it. A pending initError is
     * rethrown first. A list holding only NONE is rejected, while an empty list is allowed and
     * gets UNSET for all three versions.
     */
    ProtocolList(ArrayList<ProtocolVersion> versions) {
        if (initError != null) {
            throw initError;
        }
        this.protocols = versions;
        if (this.protocols.size() == 1 && this.protocols.contains(ProtocolVersion.NONE)) {
            throw new IllegalArgumentException(strings[17]);
        }
        if (this.protocols.size() != 0) {
            // Natural-order sorting puts the lowest version at index 0 and the highest at the end,
            // e.g. [TLS12, TLS10] becomes [TLS10, TLS12] with min TLS10 and max TLS12.
            Collections.<ProtocolVersion>sort(this.protocols);
            this.minVersion = this.protocols.get(0);
            this.maxVersion = this.protocols.get(this.protocols.size() - 1);
            this.defaultVersion = this.protocols.get(0);
        } else {
            this.minVersion = ProtocolVersion.UNSET;
            this.maxVersion = ProtocolVersion.UNSET;
            this.defaultVersion = ProtocolVersion.UNSET;
        }
    }
    
    /**
     * Turns names and keywords into a list of distinct version names in two passes. The first pass
     * rejects null entries and decides whether all four versions are enabled; the second adds
     * explicit names and keyword expansions. Duplicates are skipped with a case-sensitive contains
     * check.
     */
    private static ArrayList<String> expandNames(String[] names) {
        ArrayList<String> list = new ArrayList<String>();
        boolean enableAll = false;
        for (int i = 0; i < names.length; ++i) {
            final String s = names[i];
            if (s == null) {
                throw new IllegalArgumentException(strings[14]);
            }
            if (s.equalsIgnoreCase(strings[9])) {
                enableAll = true;
            }
            // These three keywords count as enable-all only when the provider's keywordsEnableAll
            // flag is set; the keyword in strings[9] always does.
            if ((s.equalsIgnoreCase(strings[12]) || s.equalsIgnoreCase(strings[11]) || s.equalsIgnoreCase(strings[15]))
                    && IBMJSSEProvider2.keywordsEnableAll) {
                enableAll = true;
            }
        }
        // All four names are added here in ascending order, so explicit names met in the second
        // pass are already present and skipped.
        if (enableAll) {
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
        for (int i = 0; i < names.length; ++i) {
            final String s = names[i];
            if (!s.equalsIgnoreCase(ProtocolVersion.SSL30.name) && !s.equalsIgnoreCase(ProtocolVersion.TLS10.name) && !s.equalsIgnoreCase(ProtocolVersion.TLS11.name) && !s.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                // Keyword expansions: strings[8] adds TLS10, strings[11] adds SSL30 and TLS10, and
                // strings[15] adds all four.
                if (s.equalsIgnoreCase(strings[8])) {
                    if (!list.contains(ProtocolVersion.TLS10.name)) {
                        list.add(ProtocolVersion.TLS10.name);
                    }
                } else if (s.equalsIgnoreCase(strings[11])) {
                    if (!list.contains(ProtocolVersion.SSL30.name)) {
                        list.add(ProtocolVersion.SSL30.name);
                    }
                    if (!list.contains(ProtocolVersion.TLS10.name)) {
                        list.add(ProtocolVersion.TLS10.name);
                    }
                } else if (s.equalsIgnoreCase(strings[15])) {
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
                } else if (!s.equalsIgnoreCase(strings[9])) {
                    throw new IllegalArgumentException(s + strings[0]);
                }
            } else if (!list.contains(s)) {
                list.add(s);
            }
        }
        // SSL30 is dropped after expansion when the provider disables it. Example: input {SSL30
        // name} gives [SSL30], and removal leaves [], so an exception is thrown instead of
        // returning an empty list.
        if (list.contains(ProtocolVersion.SSL30.name) && IBMJSSEProvider2.disableSsl30) {
            if (debug != null && Debug.isOn(strings[7])) {
                System.out.println(strings[10]);
            }
            final boolean removed = list.remove(ProtocolVersion.SSL30.name);
            if (list.size() == 0 && removed) {
                throw new IllegalArgumentException(strings[13]);
            }
        }
        return list;
    }
    
    /**
     * Checks each name against the active CryptoPolicy restriction in priority order: TLS10-only,
     * then TLS12 mode, then protocol level 1, then level 2. It then converts the name with
     * ProtocolVersion.forName. The policy checks use case-sensitive equals, so under a restricted
     * mode a name differing only in case fails even though the later general check would accept
     * it.
     */
    private static ArrayList<ProtocolVersion> toVersionList(ArrayList<String> versionStrings) {
        ArrayList<ProtocolVersion> list = new ArrayList<ProtocolVersion>();
        for (int i = 0; i < versionStrings.size(); ++i) {
            final String s = versionStrings.get(i);
            if (s == null) {
                throw new IllegalArgumentException(strings[4]);
            }
            if (CryptoPolicy.isTls10Only()) {
                if (!s.equals(ProtocolVersion.TLS10.name)) {
                    throw new IllegalArgumentException(strings[3]);
                }
            } else if (CryptoPolicy.getTls12Mode() != 0) {
                if (!s.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(strings[5]);
                }
            } else if (CryptoPolicy.getProtocolLevel() == 1) {
                if (!s.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(strings[1]);
                }
            } else if (CryptoPolicy.getProtocolLevel() == 2 && !s.equals(ProtocolVersion.TLS10.name) && !s.equals(ProtocolVersion.TLS11.name) && !s.equals(ProtocolVersion.TLS12.name)) {
                throw new IllegalArgumentException(strings[2]);
            }
            if (!s.equalsIgnoreCase(ProtocolVersion.SSL30.name) && !s.equalsIgnoreCase(ProtocolVersion.TLS10.name) && !s.equalsIgnoreCase(ProtocolVersion.TLS11.name) && !s.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                throw new IllegalArgumentException(s + strings[0]);
            }
            if (!list.contains(s)) {
                list.add(ProtocolVersion.forName(s));
            }
        }
        return list;
    }
    
    /**
     * Entry point for the String[] constructor; a null array is rejected here, before expandNames
     * would dereference it.
     */
    private static ArrayList<ProtocolVersion> parseVersions(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException(strings[16]);
        }
        return toVersionList(expandNames(names));
    }
    
    /**
     * NONE is never reported as contained, even if it is in the list.
     */
    boolean containsVersion(ProtocolVersion version) {
        return version != ProtocolVersion.NONE && this.protocols.contains(version);
    }
    
    Collection<ProtocolVersion> getProtocols() {
        return this.protocols;
    }
    
    /**
     * Walks the sorted list and keeps the last entry whose versionNumber does not exceed the
     * argument, stopping at the first larger one. Example: entries numbered 769, 770 and 771 with
     * an argument of 770 return the 770 entry. An argument below the first entry, or an empty
     * list, returns null.
     */
    ProtocolVersion versionAtMost(ProtocolVersion applicableVersion) {
        ProtocolVersion atMost = null;
        for (ProtocolVersion version : this.protocols) {
            if (version.versionNumber > applicableVersion.versionNumber) {
                break;
            }
            atMost = version;
        }
        return atMost;
    }
    
    /**
     * Maps each entry by versionNumber: 768 to the SSL30 name, 769 to TLS10, 770 to TLS11 and 771
     * to TLS12. Entries with any other number add nothing. Output follows the sorted list order.
     */
    synchronized String[] toNameArray() {
        Vector<String> v = new Vector<String>();
        int count = 0;
        for (ProtocolVersion version : this.protocols) {
            switch (version.versionNumber) {
                case 768: {
                    v.add(ProtocolVersion.SSL30.name);
                    break;
                }
                case 769: {
                    v.add(ProtocolVersion.TLS10.name);
                    break;
                }
                case 770: {
                    v.add(ProtocolVersion.TLS11.name);
                    break;
                }
                case 771: {
                    v.add(ProtocolVersion.TLS12.name);
                    break;
                }
            }
            count++;
        }
        return v.toArray(new String[0]);
    }
    
    @Override
    public String toString() {
        return this.protocols.toString();
    }
    
    /**
     * Returns the shared primary list when enableDefault is true and the fallback list otherwise;
     * the static initializer sets both.
     */
    static ProtocolList forMode(boolean enableDefault) {
        if (enableDefault) {
            return ProtocolList.primaryProtocols;
        }
        return ProtocolList.fallbackProtocols;
    }
    
    /**
     * Checking containsAll in both directions makes this a set comparison that ignores order and
     * duplicates.
     */
    public boolean sameVersionsAs(ProtocolList other) {
        return this.protocols.containsAll(other.protocols) && other.protocols.containsAll(this.protocols);
    }
    
    /**
     * Tests the argument for exactly the same versions as the list forMode would return for the
     * same flag, not for a one-way subset.
     */
    static boolean isSubsetFor(ProtocolList otherProtocolList, boolean enableDefault) {
        if (enableDefault) {
            return ProtocolList.primaryProtocols.sameVersionsAs(otherProtocolList);
        }
        return ProtocolList.fallbackProtocols.sameVersionsAs(otherProtocolList);
    }
    
    static ProtocolList getDefaultList() {
        return ProtocolList.defaultProtocols;
    }
    
    static boolean isPropertySet() {
        return ProtocolList.propertySet;
    }
    
    /**
     * Keeps, in the caller's order, each requested name that appears exactly in requestedNames;
     * duplicates in the request stay. When nothing matches it returns null rather than an empty
     * array, after an optional debug message. A null request array throws NullPointerException
     * from the loop.
     */
    public static String[] filterSupported(String[] requested) {
        ArrayList<String> filtered = new ArrayList<String>();
        for (String request : requested) {
            if (requestedNames.contains(request)) {
                filtered.add(request);
            }
        }
        if (filtered.size() == 0) {
            if (ProtocolList.debug != null && Debug.isOn(strings[7])) {
                System.out.println(strings[6]);
            }
            return null;
        }
        final String[] ret = new String[filtered.size()];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = filtered.get(i);
        }
        return ret;
    }
    
    // First stage of the string literal decoding: single-character literals get their only character masked.
    private static char[] decodeToChars(final String encoded) {
        final char[] array = encoded.toCharArray();
        final char c = '>';
        int length;
        do {
            length = array.length;
            if (length >= 2) {
                return array;
            }
        } while (length == 0);
        array[0] ^= c;
        return array;
    }
    
    // Second stage of the string literal decoding: every character is masked with a rotating five-value key.
    private static String decodeToString(final char[] array) {
        final int length = array.length;
        int i = 0;
        do {
            array[i] ^= ((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 62 : 76) : 73) : 47) : 51);
            ++i;
        } while (i < length);
        return new String(array).intern();
    }
    
    static {
        // Reads the protocol property, fills requestedNames and initError, then builds the three
        // shared lists for the current CryptoPolicy mode. requestedNames and initError must be
        // settled first, because filterSupported and the constructors below read them.
        strings = new String[22];
        strings[0] = decodeToString(decodeToChars(""));
        strings[1] = decodeToString(decodeToChars(""));
        strings[2] = decodeToString(decodeToChars(""));
        strings[3] = decodeToString(decodeToChars(""));
        strings[4] = decodeToString(decodeToChars(""));
        strings[5] = decodeToString(decodeToChars(""));
        strings[6] = decodeToString(decodeToChars(""));
        strings[7] = decodeToString(decodeToChars(""));
        strings[8] = decodeToString(decodeToChars(""));
        strings[9] = decodeToString(decodeToChars(""));
        strings[10] = decodeToString(decodeToChars(""));
        strings[11] = decodeToString(decodeToChars(""));
        strings[12] = decodeToString(decodeToChars(""));
        strings[13] = decodeToString(decodeToChars(""));
        strings[14] = decodeToString(decodeToChars(""));
        strings[15] = decodeToString(decodeToChars(""));
        strings[16] = decodeToString(decodeToChars(""));
        strings[17] = decodeToString(decodeToChars(""));
        strings[18] = decodeToString(decodeToChars(""));
        strings[19] = decodeToString(decodeToChars(""));
        strings[20] = decodeToString(decodeToChars(""));
        strings[21] = decodeToString(decodeToChars(""));
        debug = Debug.getInstance(decodeToString(decodeToChars("")));
        propertySet = false;
        requestedNames = new ArrayList<String>();
        initError = null;
        final String protocolProperty = strings[18];
        // The property is read inside doPrivileged, so the lookup runs with this class's own
        // permissions rather than its callers'.
        String prop = AccessController.doPrivileged(new GetPropertyAction(strings[18]));
        if (debug != null && Debug.isOn(strings[7])) {
            System.out.println(new StringBuilder().append(decodeToString(decodeToChars(""))).append(prop).toString());
        }
        if (prop != null && prop.length() != 0) {
            // A value whose first and last characters are both double quotes loses those two
            // characters before it is split.
            if (prop.charAt(0) == '\"' && prop.charAt(prop.length() - 1) == '\"') {
                prop = prop.substring(1, prop.length() - 1);
            }
            final String[] split = prop.split("");
            for (int n = 0; n < split.length; ++n) {
                split[n] = split[n].trim();
                // Each trimmed entry must be accepted by ProtocolVersion.forName. A rejected entry
                // is not added, but the loop goes on with the remaining entries.
                try {
                    ProtocolVersion.forName(split[n]);
                    requestedNames.add(split[n]);
                } catch (IllegalArgumentException exception) {
                    initError = new IllegalArgumentException(strings[21] + split[n] + strings[20], exception);
                }
            }
            // In TLS10-only mode, NONE or SSL30 in the property are also recorded as errors, but
            // only when every entry parsed.
            if (initError == null && CryptoPolicy.isTls10Only()) {
                for (String s : requestedNames) {
                    if (ProtocolVersion.NONE.name.equals(s) || ProtocolVersion.SSL30.name.equals(s)) {
                        initError = new IllegalArgumentException(strings[21] + s + strings[19]);
                    }
                }
            }
            propertySet = true;
        } else if (CryptoPolicy.isTls10Only()) {
            requestedNames.add(ProtocolVersion.TLS10.name);
        } else {
            requestedNames.add(ProtocolVersion.SSL30.name);
            requestedNames.add(ProtocolVersion.TLS10.name);
            requestedNames.add(ProtocolVersion.TLS11.name);
            requestedNames.add(ProtocolVersion.TLS12.name);
        }
        // Each branch builds the default and primary lists from the mode's fixed versions, and the
        // fallback list from those versions narrowed by requestedNames. If filterSupported finds
        // no match it returns null, which parseVersions rejects. A recorded initError makes the
        // first constructor call here throw it.
        if (CryptoPolicy.isTls10Only()) {
            ProtocolList.defaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
            ProtocolList.primaryProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
            ProtocolList.fallbackProtocols = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS10.name }));
        } else if (CryptoPolicy.getProtocolLevel() == 1 || CryptoPolicy.getTls12Mode() != 0) {
            ProtocolList.defaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
            ProtocolList.primaryProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
            ProtocolList.fallbackProtocols = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS12.name }));
        } else if (CryptoPolicy.getProtocolLevel() == 2) {
            ProtocolList.defaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            ProtocolList.primaryProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            ProtocolList.fallbackProtocols = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
        } else {
            ProtocolList.defaultProtocols = new ProtocolList(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            // Shared instance: defaultProtocols and primaryProtocols are the same object in this
            // mode.
            ProtocolList.primaryProtocols = ProtocolList.defaultProtocols;
            ProtocolList.fallbackProtocols = new ProtocolList(filterSupported(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
        }
        if (debug != null && Debug.isOn(strings[7])) {
            System.out.println(new StringBuilder().append(decodeToString(decodeToChars(""))).append(ProtocolList.primaryProtocols).toString());
            System.out.println(new StringBuilder().append(decodeToString(decodeToChars(""))).append(ProtocolList.primaryProtocols).toString());
            System.out.println(new StringBuilder().append(decodeToString(decodeToChars(""))).append(ProtocolList.fallbackProtocols).toString());
        }
    }
}
