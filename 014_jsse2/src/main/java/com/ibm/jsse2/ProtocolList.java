/*
 * Builds and checks sets of SSL/TLS protocol versions from protocol names, applying the crypto
 * policy modes and the provider's SSLv3-disabled flag. String arrays go through toVersionList,
 * which expands group names, refuses names the policy forbids and drops duplicates. The
 * constructor then sorts the result and records its lowest and highest versions. A static
 * initializer fills the allowed-name list from a system property or from the policy, then builds
 * the shared default, enabled and supported lists that select, matches and getDefaultProtocols
 * hand out. A bad property entry is stored rather than thrown at once, so every later constructor
 * call fails with it, starting with those in the static initializer.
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
     * Message and name constants, each built at class initialization by decodeChars then
     * decodeString. The rest of the class reads them by index, so reordering the entries changes
     * which text each use gets.
     */
    private static final String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    /**
     * Shared lists assigned once by the static initializer; in the unrestricted policy branch
     * enabledProtocols is the same object as defaultProtocols.
     */
    private static ProtocolList defaultProtocols;
    private static ProtocolList supportedProtocols;
    private static ProtocolList enabledProtocols;
    
    /*
     * Highest version in the list. Calculated by the constructor.
     */
    final ProtocolVersion maxVersion;

    /**
     * Converts names through toVersionList first, so alias expansion and policy checks finish
     * before the constructor sorts the result.
     */
    ProtocolList(String[] protocols) {
        this(toVersionList(protocols));
    }

    /**
     * The list passed to the constructor, kept without copying and sorted in place there.
     */
    private final ArrayList<ProtocolVersion> protocols;
    final ProtocolVersion minVersion;

    /**
     * After sorting, this is the same entry as minVersion; all three bounds are NONE for an empty
     * list.
     */
    final ProtocolVersion firstVersion;

    ProtocolList(ArrayList<ProtocolVersion> protocols) {

        // While the static initializer has recorded a property error, no list can be built; since
        // that initializer builds lists itself, class initialization fails as well.
        if (pendingError != null) throw pendingError;

        this.protocols = protocols;
        // A list whose only entry is SSL20Hello is refused, because contains() never reports
        // SSL20Hello and such a list would match nothing; SSL20Hello alongside other versions is
        // accepted.
        if ((this.protocols.size() == 1) && (this.protocols.contains(ProtocolVersion.SSL20Hello))) {
            throw new IllegalArgumentException(strings[25]);
        }
        if (this.protocols.size() != 0) {
            // Sorts the caller's list in place; minVersion and maxVersion are read from its two
            // ends, so they depend on this sort.
            Collections.sort(this.protocols);
            this.minVersion = this.protocols.get(0);
            this.maxVersion = this.protocols.get(this.protocols.size() - 1);
            this.firstVersion = this.protocols.get(0);
        } else {
            this.minVersion = ProtocolVersion.NONE;
            this.maxVersion = ProtocolVersion.NONE;
            this.firstVersion = ProtocolVersion.NONE;
        }
    }

    private static ArrayList<ProtocolVersion> toVersionList(String[] protocols) {

        // A null array is rejected here rather than treated as empty.
        if (protocols == null) {
            throw new IllegalArgumentException(strings[15]);
        }

        ArrayList<ProtocolVersion> versions = new ArrayList<ProtocolVersion>(protocols.length);
        // set when an SSLv3 entry was left out because SSLv3 is disabled
        int sslv3Dropped = 0;

        for (int i = 0; i < protocols.length; i++) {

            // A null entry fails the whole conversion instead of being skipped.
            if (protocols[i] == null) {
                throw new IllegalArgumentException(strings[11]);
            }

            if (protocols[i].equals(ProtocolVersion.SSL20Hello)) {
                throw new IllegalArgumentException(strings[12]);
            }

            // Names matching strings[20], strings[17] or strings[7] are group names that expand to
            // several versions rather than going through ProtocolVersion.valueOf.
            if (protocols[i].equals(strings[20])
                || protocols[i].equals(strings[17])
                || protocols[i].equals(strings[7])) {
                    // Group names are refused whenever any restricted policy mode is active, since
                    // each one brings in SSL30 and possibly TLS10.
                    if (CryptoPolicy.isTls10Only() 
                    || CryptoPolicy.getProtocolMode() != 0
                    || CryptoPolicy.getTls12OnlyMode() != 0) {
                        throw new IllegalArgumentException(strings[6]);
                    }
                    // SSL30 is added once. If the provider has SSLv3 disabled it is left out, and
                    // sslv3Dropped records that for the empty-result check after the loop.
                    if (versions.contains(ProtocolVersion.SSL30) == false) {
                        if (IBMJSSEProvider2.sslv3Disabled) {
                            sslv3Dropped = 1;
                            if (debug != null && Debug.isOn(strings[21])) {
                                System.out.println(strings[8]);
                            }
                        } else {
                            versions.add(ProtocolVersion.SSL30);
                        }
                    }
                    // Within a group name, a further match on strings[18] adds TLS10, while
                    // strings[16] or strings[14] add TLS10 through TLS12; each add is skipped if
                    // the version is already present.
                    if (protocols[i].equals(strings[18])) {
                        if (versions.contains(ProtocolVersion.TLS10) == false) {
                            versions.add(ProtocolVersion.TLS10);
                        }
                    } else if (protocols[i].equals(strings[16])
                            || protocols[i].equals(strings[14])) {
                        if (versions.contains(ProtocolVersion.TLS10) == false) {
                            versions.add(ProtocolVersion.TLS10);
                        }
                        if (versions.contains(ProtocolVersion.TLS11) == false) {
                            versions.add(ProtocolVersion.TLS11);
                        }
                        if (versions.contains(ProtocolVersion.TLS12) == false) {
                            versions.add(ProtocolVersion.TLS12);
                        }
                    }
            } else if (protocols[i].equals(strings[23])) {
                // This name maps to TLS10 alone, so it is refused in protocol mode 1 and in TLS
                // 1.2-only mode, the two modes that allow only TLS12.
                if (CryptoPolicy.getProtocolMode() == 1) {
                    throw new IllegalArgumentException(strings[22]);
                }
                if (CryptoPolicy.getTls12OnlyMode() != 0) {
                    throw new IllegalArgumentException(strings[19]);
                }
                if (versions.contains(ProtocolVersion.TLS10) == false) {
                    versions.add(ProtocolVersion.TLS10);
                }
            } else if (protocols[i].equals(strings[3])) {
                // This name maps to TLS12 and gets no policy check.
                if (versions.contains(ProtocolVersion.TLS12) == false) {
                    versions.add(ProtocolVersion.TLS12);
                }
            } else {
                // Other names are parsed by ProtocolVersion.valueOf before the policy checks. The
                // checks run in a fixed precedence: TLS10-only allows only TLS10; otherwise TLS
                // 1.2-only mode or protocol mode 1 allow only TLS12; otherwise mode 2 allows
                // TLS10, TLS11 or TLS12. Example: TLS11 in mode 2 passes, but SSL30 in mode 2
                // throws.
                ProtocolVersion protocol = ProtocolVersion.valueOf(protocols[i]);
                if (CryptoPolicy.isTls10Only()) {
                    if (!protocols[i].equals(ProtocolVersion.TLS10.name)) {
                        throw new IllegalArgumentException(strings[9]);
                    }
                } else if (CryptoPolicy.getTls12OnlyMode() != 0) {
                    if (!protocols[i].equals(ProtocolVersion.TLS12.name)) {
                        throw new IllegalArgumentException(strings[2]);
                    }
                } else if (CryptoPolicy.getProtocolMode() == 1) {
                    if (!protocols[i].equals(ProtocolVersion.TLS12.name)) {
                        throw new IllegalArgumentException(strings[13]); 
                    }
                } else if (CryptoPolicy.getProtocolMode() == 2 
                        && !protocols[i].equals(ProtocolVersion.TLS10.name) && !protocols[i].equals(ProtocolVersion.TLS11.name) && !protocols[i].equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(strings[24]); 
                }
                
                // ok, add the protocol
                if (versions.contains(protocol) == false) {
                    // An explicit SSL30 name is dropped, not refused, when SSLv3 is disabled; the
                    // drop is recorded the same way as for group names.
                    if (protocols[i].equals(ProtocolVersion.SSL30.name) == true) {
                        if (IBMJSSEProvider2.sslv3Disabled) {
                            sslv3Dropped = 1;
                            if (debug != null && Debug.isOn(strings[4])) {
                                System.out.println(strings[5]);
                            }
                        } else {
                            versions.add(ProtocolVersion.SSL30);
                        }
                    } else {
                        versions.add(protocol);
                    }
                }
            }
        }

        // Example: an input holding only SSL30 with SSLv3 disabled ends with an empty list and
        // sslv3Dropped set, so it throws. An empty input array gives an empty list with no error,
        // because nothing was dropped.
        if (IBMJSSEProvider2.sslv3Disabled) {
            if (versions.size() == 0 && sslv3Dropped != 0) {
                throw new IllegalArgumentException(strings[10]);
            }
        }
        
        return versions;
    }

    boolean contains(ProtocolVersion version) {
        // SSL20Hello is always reported absent, even when it is in the list.
        if (version == ProtocolVersion.SSL20Hello) {
            return false;
        }
        return protocols.contains(version);
    }

    Collection<ProtocolVersion> getProtocols() {
        // Returns the backing list itself; changes made through it affect this object, but
        // minVersion, maxVersion and firstVersion are not recomputed.
        return protocols;
    }

    /**
     * Walks the list and returns the last entry before the first one whose version exceeds max, or
     * null if the list is empty or its first entry is already above max. The result is the highest
     * version at most max only when the list is in ascending order. Example: [TLS10 769, TLS11
     * 770, TLS12 771] with max 770 stops at TLS12 and returns TLS11.
     */
    ProtocolVersion highestAtMost(ProtocolVersion max) {
        ProtocolVersion v = null;
        for (ProtocolVersion v2 : protocols) {
            if (v2.version > max.version) {
                break;
            }
            v = v2;
        }
        return v;
    }

    /**
     * Produces names in list order for the four versions SSL30 to TLS12; any other version, such
     * as SSL20Hello or NONE, is left out without notice.
     */
    synchronized String[] toNameArray() {
        Vector<String> s = new Vector<String>();
        int i = 0;
        for (ProtocolVersion p : protocols) {
            // wire version numbers 0x0300 to 0x0303
            switch (p.version) {
                case 768:
                    s.add(ProtocolVersion.SSL30.name);
                    break;
                case 769:
                    s.add(ProtocolVersion.TLS10.name);
                    break;
                case 770:
                    s.add(ProtocolVersion.TLS11.name);
                    break;
                case 771:
                    s.add(ProtocolVersion.TLS12.name);
                    break;
                default:
            }
            i++;
        }
        // Passing a zero-length array lets toArray allocate one of the right size.
        String[] str = new String[0];
        str = s.toArray(str);
        return str;
    }

    @Override
    public String toString() {
        return protocols.toString();
    }

    /**
     * true returns the enabled list, false the supported list, both shared static instances.
     */
    static ProtocolList select(boolean enabled) {
        return enabled ? enabledProtocols : supportedProtocols;
    }

    /**
     * Compares as sets, ignoring order and duplicates: [TLS10, TLS12] and [TLS12, TLS10, TLS12]
     * are equal.
     */
    public boolean hasSameProtocols(ProtocolList plist) {
        return protocols.containsAll(plist.protocols)
            && plist.protocols.containsAll(protocols);
    }

    /**
     * Compares the given list with the shared enabled or supported list chosen by select.
     */
    static boolean matches(ProtocolList plist, boolean enabled) {
        ProtocolList current = select(enabled);
        return current.hasSameProtocols(plist);
    }

    static ProtocolList getDefaultProtocols() {
        return defaultProtocols;
    }

    /**
     * true only when the system property read at class initialization was non-empty.
     */
    static boolean isCustomEnabled() {
        return customEnabled;
    }

    /*
     * Return the given protocol names that are in the allowed name list,
     * or null if none of them is.
     */
    public static String[] filterSupported(String[] suites) {
        // Keeps the given names that appear in names, in their original order.
        ArrayList<Object> temp = new ArrayList<Object>();
        for (int i = 0; i < suites.length; i++) {
            if (names.contains(suites[i])) {
                temp.add(suites[i]);
            }
        }
        // Returns null rather than an empty array; passing that result to the constructor makes
        // toVersionList throw its null-array error.
        if (temp.size() == 0) {
            if (debug != null && Debug.isOn(strings[1])) {
                System.out.println(strings[0]);
            }
            return null;
        }

        String[] tmp = new String[temp.size()];
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = (String) temp.get(i);
        }

        return tmp;
    }

    /**
     * Shared debug handle; every debug print checks it for null first.
     */
    final static Debug debug = Debug.getInstance(decodeString(decodeChars("")));
    

    /**
     * These initializers come before the static block in the source, so they run first; placed
     * after it, they would reset the values the block sets.
     */
    private static boolean customEnabled = false;

    /**
     * Names allowed by filterSupported, filled by the static initializer from the property or from
     * the policy defaults.
     */
    private static ArrayList<String> names = new ArrayList<String>();
    /**
     * First or latest property error, thrown by every constructor call while it is set.
     */
    private static IllegalArgumentException pendingError = null;

    static {
        // Reads the system property inside a privileged action so the read is permitted under a
        // security manager.
        String property = (String) AccessController.doPrivileged(new GetPropertyAction(strings[30]));
        if (debug != null && Debug.isOn(decodeString(decodeChars("")))) {
            System.out.println(decodeString(decodeChars("")) + property);
        }

        // A null or empty property falls through to the policy-based default names.
        if ((property != null) && (property.length() != 0)) {
            // strip surrounding quotes
            if (property.charAt(0) == '"'
                    && property.charAt(property.length() - 1) == '"') {
                property = property.substring(
                        1, property.length() - 1);
            }

            String[] temp = property.split("");
            // Each piece is trimmed and checked with ProtocolVersion.valueOf. Valid names are kept
            // even when other pieces fail, and each failure overwrites pendingError, so the last
            // bad piece is the one reported.
            for (int e = 0; e < temp.length; e++) {
                temp[e] = temp[e].trim();
                try {
                    ProtocolVersion.valueOf(temp[e]);
                    names.add(temp[e]);
                } catch (IllegalArgumentException iae) {
                    pendingError = new IllegalArgumentException(strings[27] + temp[e] + strings[29], iae);
                }
            }

            // Under the TLS10-only policy, a configured SSL20Hello or SSL30 name becomes a pending
            // error; this runs only when every piece parsed.
            if ((pendingError == null) && (CryptoPolicy.isTls10Only())) {
                for (String name : names) {
                    if (ProtocolVersion.SSL20Hello.name.equals(name) || ProtocolVersion.SSL30.name.equals(name)) {
                        pendingError = new IllegalArgumentException(strings[26] + name + strings[28]);
                    }
                }
            }

            // Marks the allowed names as configured rather than defaulted.
            customEnabled = true;
        } else if (CryptoPolicy.isTls10Only()) {
            // With no property, the allowed names follow the policy: only TLS10 under TLS10-only,
            // otherwise SSL30 through TLS12.
            names.add(ProtocolVersion.TLS10.name);
        } else {
            names.add(ProtocolVersion.SSL30.name);
            names.add(ProtocolVersion.TLS10.name);
            names.add(ProtocolVersion.TLS11.name);
            names.add(ProtocolVersion.TLS12.name);
        }

        // Default and enabled lists use fixed names per policy and are not filtered; only the
        // supported list goes through filterSupported. Example: a property allowing only TLS12 in
        // the unrestricted branch gives supported [TLS12] while enabled keeps all four versions.
        // If the property matches none of the branch's names, filterSupported returns null and
        // construction throws.
        if (CryptoPolicy.isTls10Only()) {
            defaultProtocols = new ProtocolList(new String[] {
                ProtocolVersion.TLS10.name
            });
            enabledProtocols = new ProtocolList(new String[] {
                ProtocolVersion.TLS10.name
            });
            supportedProtocols = new ProtocolList(
                filterSupported(new String[] {
                    ProtocolVersion.TLS10.name
            }));
        } else if (CryptoPolicy.getProtocolMode() == 1 || CryptoPolicy.getTls12OnlyMode() != 0) {
            defaultProtocols = new ProtocolList(new String[] {
                ProtocolVersion.TLS12.name
            });
            enabledProtocols = new ProtocolList(new String[] {
                ProtocolVersion.TLS12.name
            });
            supportedProtocols = new ProtocolList(
                filterSupported(new String[] {
                    ProtocolVersion.TLS12.name
            }));

        } else if (CryptoPolicy.getProtocolMode() == 2) {
            defaultProtocols = new ProtocolList(new String[] {
                ProtocolVersion.TLS10.name,
                ProtocolVersion.TLS11.name,
                ProtocolVersion.TLS12.name
            });
            enabledProtocols = new ProtocolList(new String[] {
                ProtocolVersion.TLS10.name,
                ProtocolVersion.TLS11.name,
                ProtocolVersion.TLS12.name
            });
            supportedProtocols = new ProtocolList(
                    filterSupported(new String[] {
                           ProtocolVersion.TLS10.name,
                           ProtocolVersion.TLS11.name,
                           ProtocolVersion.TLS12.name
            }));
        } else {
            defaultProtocols = new ProtocolList(new String[] {
                ProtocolVersion.SSL30.name,
                ProtocolVersion.TLS10.name,
                ProtocolVersion.TLS11.name,
                ProtocolVersion.TLS12.name
            });
            // Shares the default instance, so the two lists stay identical.
            enabledProtocols = defaultProtocols;
            supportedProtocols = new ProtocolList(
                    filterSupported(new String[] {
                        ProtocolVersion.SSL30.name,
                        ProtocolVersion.TLS10.name,
                        ProtocolVersion.TLS11.name,
                        ProtocolVersion.TLS12.name
            }));
        }


        // Debug output of the computed lists, printed only when debugging is on.
        if (debug != null && Debug.isOn(decodeString(decodeChars("")))) {
            System.out.println(decodeString(decodeChars("")) + enabledProtocols);
            System.out.println(decodeString(decodeChars("")) + enabledProtocols);
            System.out.println(decodeString(decodeChars("")) + supportedProtocols);
        }
    }

    /**
     * Arrays of two or more characters are returned unchanged; a single-character array has its
     * character XORed with 57 in place.
     */
    private static char[] decodeChars(String s1) {
        char[] cs1 = s1.toCharArray();
        int length;

        do {
            length = cs1.length;
            if (length >= 2) {
                return cs1;
            }
        } while (length == 0);

        cs1[0] ^= 57;
        return cs1;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, so the same five
     * keys repeat every five characters.
     */
    private static String decodeString(char[] cs1) {
        int length = cs1.length;
        int i = 0;

        do {
            int key = 0;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 57;
            }
            cs1[i] ^= (key);
            i++;
        } while (i < length);

        // Interning makes equal decoded constants share one String instance.
        return new String(cs1).intern();
    }
}
