/*
 * Builds the sets of SSL/TLS protocol versions that this provider may enable, shaped by the crypto
 * policy and by a system property. A static block reads the property once, checks each entry
 * against ProtocolVersion into protocolNames, and keeps any failure in initError. It then builds
 * three shared lists: default, primary, and a secondary list limited by filterSupported to the
 * property's entries. Every name array goes through expandNames, which maps group names to
 * concrete versions and may drop SSLv3. It then goes through toProtocols, which enforces the
 * policy, before the constructor sorts the result and fixes min, max and base.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

/**
 * A sorted list of SSL/TLS protocol versions.
 */
final class ProtocolList {
    // list of protocol versions
    private final ArrayList<ProtocolVersion> protocols;

    // lowest protocol version in this list
    final ProtocolVersion minProtocol;

    // highest protocol version in this list
    final ProtocolVersion maxProtocol;

    // first protocol version of the sorted list
    final ProtocolVersion baseProtocol;

    // decoded string constants
    private static final String[] strings;

    /**
     * May be null; every debug print in this class first checks it for null before asking
     * Debug.isOn.
     */
    static final Debug debug;

    /**
     * Returned by select(true); in the last policy branch this is the same instance as
     * defaultList.
     */
    static private ProtocolList primaryList;
    /**
     * Returned by select(false); built only from versions that also appear in protocolNames.
     */
    static private ProtocolList secondaryList;
    static private ProtocolList defaultList;

    // set once the protocol property value has been parsed
    static private boolean initialized;

    /**
     * Holds the most recent failure from parsing the property; when set, every ProtocolList
     * constructor call throws it, including those made later in the static block.
     */
    static private IllegalArgumentException initError;

    /**
     * Entries from the property that ProtocolVersion.valueOf accepted, or a fixed default set when
     * the property is absent or empty; filterSupported reads it.
     */
    static private ArrayList<String> protocolNames;

    static {
        // The constant table must be filled first because the rest of the block, including the
        // property lookup and the error messages, indexes into it.
        strings = new String[] {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))
        };

        debug = Debug.getInstance(fromXorChars(toXorChars("")));
        initialized = false;
        protocolNames = new ArrayList<String>();
        initError = null;
        // decoded and discarded
        fromXorChars(toXorChars(""));

        // Runs the property read inside doPrivileged so that it does not depend on the permissions
        // of whatever code triggered class loading.
        String prop = AccessController.doPrivileged(
                new GetPropertyAction(strings[26]));

        if (debug != null) {
            if (Debug.isOn(fromXorChars(toXorChars("")))) {
                System.out.println(fromXorChars(toXorChars("")) + prop);
            }
        }

        // With no usable property, protocolNames gets TLS10 alone under a TLS 1.0 only policy,
        // otherwise SSL30 through TLS12; initialized stays false on this path.
        if (prop == null || prop.length() == 0) {
            if (CryptoPolicy.isTls10Only()) {
                protocolNames.add(ProtocolVersion.TLS10.name);
            } else {
                protocolNames.add(ProtocolVersion.SSL30.name);
                protocolNames.add(ProtocolVersion.TLS10.name);
                protocolNames.add(ProtocolVersion.TLS11.name);
                protocolNames.add(ProtocolVersion.TLS12.name);
            }
        } else {
            // Quotes are removed only when both the first and the last character are a double
            // quote; a value quoted on one side only is split as it stands.
            if (prop.charAt(0) == '\"' &&
                prop.charAt(prop.length() - 1) == '\"') {
                // strip off quotes
                prop = prop.substring(1, prop.length() - 1);
            }

            // split the property value and trim each entry
            String[] split = prop.split("");
            // Each entry is trimmed and then passed to valueOf purely as a check; only entries
            // that pass are added, so one bad entry does not stop the others from being collected.
            for (int i = 0; i < split.length; i++) {
                split[i] = split[i].trim();
                try {
                    ProtocolVersion.valueOf(split[i]);
                    protocolNames.add(split[i]);
                } catch (IllegalArgumentException e) {
                    // A later bad entry replaces the error from an earlier one, so only the last
                    // failure is kept; the original exception is attached as the cause.
                    initError = new IllegalArgumentException(
                            strings[23] + split[i] +
                            strings[25], e);
                }
            }

            // Under a TLS 1.0 only policy, an SSL20Hello or SSL30 entry is rejected, but only if
            // every entry passed the earlier valueOf check.
            if (initError == null && CryptoPolicy.isTls10Only()) {
                for (String protocolName : protocolNames) {
                    if (ProtocolVersion.SSL20Hello.name.equals(protocolName) || 
                            ProtocolVersion.SSL30.name.equals(protocolName)) {
                        initError = new IllegalArgumentException(
                            strings[27] + protocolName + strings[24]);
                    }
                }
            }

            initialized = true;
        }

        // Branch order matters: TLS 1.0 only wins first, then policy type 1 or any TLS 1.2
        // restriction gives TLS12 alone, then type 2 gives TLS10 to TLS12, and otherwise SSL30 to
        // TLS12 are allowed.
        if (CryptoPolicy.isTls10Only()) {
            defaultList = 
                new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
            primaryList = 
                new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
            // If none of the policy's versions are in protocolNames, filterSupported returns null
            // and the constructor rejects the null array with an IllegalArgumentException.
            secondaryList = new ProtocolList(
                    filterSupported(
                    new String[] { ProtocolVersion.TLS10.name }));
        } else if (CryptoPolicy.getPolicyType() == 1
                || CryptoPolicy.getTls12Restriction() != 0) {
            defaultList = 
                new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
            primaryList = 
                new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
            secondaryList = new ProtocolList( filterSupported(
                        new String[] { ProtocolVersion.TLS12.name }));
        } else if (CryptoPolicy.getPolicyType() == 2) {
            defaultList = new ProtocolList(
                    new String[] { 
                        ProtocolVersion.TLS10.name,
                        ProtocolVersion.TLS11.name,
                        ProtocolVersion.TLS12.name });
            primaryList = new ProtocolList(
                    new String[] { 
                        ProtocolVersion.TLS10.name,
                        ProtocolVersion.TLS11.name,
                        ProtocolVersion.TLS12.name });
            secondaryList = new ProtocolList(
                    filterSupported (
                    new String[] { 
                        ProtocolVersion.TLS10.name,
                        ProtocolVersion.TLS11.name,
                        ProtocolVersion.TLS12.name }));
        } else {
            defaultList = 
                new ProtocolList(new String[] { 
                    ProtocolVersion.SSL30.name,
                    ProtocolVersion.TLS10.name,
                    ProtocolVersion.TLS11.name,
                    ProtocolVersion.TLS12.name });
            // Shares the instance rather than building a second one, so primaryList and
            // defaultList here hold the same list.
            primaryList = defaultList;
            secondaryList = new ProtocolList(
                    filterSupported (
                    new String[] { 
                        ProtocolVersion.SSL30.name,
                        ProtocolVersion.TLS10.name,
                        ProtocolVersion.TLS11.name,
                        ProtocolVersion.TLS12.name }));
        }

        if (debug != null) {
            if (Debug.isOn(fromXorChars(toXorChars("")))) {
                System.out.println(fromXorChars(toXorChars("")) + primaryList);
                System.out.println(fromXorChars(toXorChars("")) + primaryList);
                System.out.println(fromXorChars(toXorChars("")) + secondaryList);
            }
        }
    }

    /**
     * Expands and policy-checks the names first, then delegates to the list constructor for
     * sorting and bounds.
     */
    ProtocolList(String[] protocolNames) {
        this(parseProtocols(protocolNames));
    }

    /**
     * Takes ownership of the given list and sorts it in place.
     */
    ProtocolList(ArrayList<ProtocolVersion> protocols) {
        if (initError != null) {
            throw initError;
        }
        
        this.protocols = protocols;
        // A list holding only SSL20Hello is rejected; SSL20Hello alongside other versions is
        // allowed.
        if (this.protocols.size() == 1 
                            && this.protocols.contains(ProtocolVersion.SSL20Hello)) {
            throw new IllegalArgumentException(strings[9]);
        }

        if (this.protocols.size() != 0) {
            // sort the protocol versions
            Collections.sort(this.protocols);

            // After sorting, index 0 is the lowest and the last index is the highest; for example,
            // [TLS12, TLS10] sorts to [TLS10, TLS12], giving min TLS10 and max TLS12.
            minProtocol = this.protocols.get(0);
            maxProtocol = 
                this.protocols.get(this.protocols.size() - 1);
            // The base is always the same element as the minimum.
            baseProtocol = this.protocols.get(0);
        } else {
            // An empty list leaves no bounds to take, so all three fields fall back to NONE.
            minProtocol = ProtocolVersion.NONE;
            maxProtocol = ProtocolVersion.NONE;
            baseProtocol = ProtocolVersion.NONE;
        }
    }

    // expand special protocol names
    private static ArrayList<String> expandNames(String[] protocolNames) {
        // Output keeps insertion order and skips a name it already holds, compared
        // case-sensitively.
        ArrayList<String> namesList = new ArrayList<String>();

        boolean addAllVersions = false;
        // The first pass only rejects null entries and decides whether all versions are requested;
        // the second pass relies on that null check having run.
        for (int i = 0; i < protocolNames.length; i++) {
            String pName = protocolNames[i];
            if (pName == null) {
                throw new IllegalArgumentException(strings[14]);
            }

            if (pName.equalsIgnoreCase(strings[12])) {
                addAllVersions = true;
            }

            if (pName.equalsIgnoreCase(strings[17]) || 
                    pName.equalsIgnoreCase(strings[18]) || 
                    pName.equalsIgnoreCase(strings[10])) {
                // These three names request every version only when the provider flag allows it;
                // otherwise this pass ignores them.
                if (IBMJSSEProvider2.aliasesIncludeSSLv3) {
                    addAllVersions = true;
                }
            }
        }

        // add SSLv3, TLSv1, TLSv1.1 and TLSv1.2 when requested
        if (addAllVersions) {
            // When requested, all four versions are added before any name from the second pass, so
            // they come first in the output.
            if (!namesList.contains(ProtocolVersion.SSL30.name)) {
                namesList.add(ProtocolVersion.SSL30.name);
            }
            if (!namesList.contains(ProtocolVersion.TLS10.name)) {
                namesList.add(ProtocolVersion.TLS10.name);
            }
            if (!namesList.contains(ProtocolVersion.TLS11.name)) {
                namesList.add(ProtocolVersion.TLS11.name);
            }
            if (!namesList.contains(ProtocolVersion.TLS12.name)) {
                namesList.add(ProtocolVersion.TLS12.name);
            }
        }

        // Version names match case-insensitively, but the name is stored as the caller spelled it.
        for (int i = 0; i < protocolNames.length; i++) {
            String pName = protocolNames[i];
            if (pName.equalsIgnoreCase(ProtocolVersion.SSL30.name)) {
                if (!namesList.contains(pName)) {
                    namesList.add(pName);
                }
            } else if (pName.equalsIgnoreCase(ProtocolVersion.TLS10.name)) {
                if (!namesList.contains(pName)) {
                    namesList.add(pName);
                }
            } else if (pName.equalsIgnoreCase(ProtocolVersion.TLS11.name)) {
                if (!namesList.contains(pName)) {
                    namesList.add(pName);
                }
            } else if (pName.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                if (!namesList.contains(pName)) {
                    namesList.add(pName);
                }
            } else if (pName.equalsIgnoreCase(strings[22])) {
                if (!namesList.contains(ProtocolVersion.TLS10.name)) {
                    namesList.add(ProtocolVersion.TLS10.name);
                }
            } else if (pName.equalsIgnoreCase(strings[13])) {
                if (!namesList.contains(ProtocolVersion.SSL30.name)) {
                    namesList.add(ProtocolVersion.SSL30.name);
                }
                if (!namesList.contains(ProtocolVersion.TLS10.name)) {
                    namesList.add(ProtocolVersion.TLS10.name);
                }
            } else if (pName.equalsIgnoreCase(strings[19])) {
                if (!namesList.contains(ProtocolVersion.SSL30.name)) {
                    namesList.add(ProtocolVersion.SSL30.name);
                }
                if (!namesList.contains(ProtocolVersion.TLS10.name)) {
                    namesList.add(ProtocolVersion.TLS10.name);
                }
                if (!namesList.contains(ProtocolVersion.TLS11.name)) {
                    namesList.add(ProtocolVersion.TLS11.name);
                }
                if (!namesList.contains(ProtocolVersion.TLS12.name)) {
                    namesList.add(ProtocolVersion.TLS12.name);
                }
            } else if (pName.equalsIgnoreCase(strings[20])) {
                // accepted without adding a version
            } else {
                // Any other name stops the whole expansion with an error naming that entry.
                throw new IllegalArgumentException(pName + strings[11]);
            }
        }

        // drop SSLv3 when the provider disables it
        if (namesList.contains(ProtocolVersion.SSL30.name)
                && IBMJSSEProvider2.sslv3Disabled) {
            // Logged only when debug output is enabled for that category.
            if ((debug != null) && Debug.isOn(strings[21])) {
                System.out.println(strings[16]);
            }

            boolean hadSSLv3 = namesList.remove(ProtocolVersion.SSL30.name);
            // Removing SSLv3 must not leave an empty list: for example, an input of only SSL30
            // with SSLv3 disabled ends in this exception.
            if ((namesList.size() == 0) && hadSSLv3) {
                throw new IllegalArgumentException(strings[15]);
            }           
        }

        return namesList;
    }

    // Convert protocol list to the protocol versions.
    private static ArrayList<ProtocolVersion> toProtocols(
            ArrayList<String> namesList) {
        // Every name is checked against the policy before it is converted, so one disallowed name
        // fails the whole call.
        ArrayList<ProtocolVersion> protocols = new ArrayList<ProtocolVersion>();
        for (int i = 0; i < namesList.size(); i++) {
            String pName = namesList.get(i);
            if (pName == null) {
                throw new IllegalArgumentException(strings[0]);
            }

            // The policy checks run in the same order as in the static block; with no restriction
            // and a policy type other than 1 or 2, any of the four version names passes.
            if (CryptoPolicy.isTls10Only()) {
                if (!pName.equals(ProtocolVersion.TLS10.name)) {
                    throw new IllegalArgumentException(strings[3]);
                }
            } else if (CryptoPolicy.getTls12Restriction() != 0) {
                if (!pName.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(strings[2]);
                }
            } else if (CryptoPolicy.getPolicyType() == 1) {
                if (!pName.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(strings[4]);
                }
            } else if (CryptoPolicy.getPolicyType() == 2) {
                if (!pName.equals(ProtocolVersion.TLS10.name) &&
                        !pName.equals(ProtocolVersion.TLS11.name) &&
                        !pName.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(strings[5]);
                }
            }

            // The case-insensitive match picks the branch, and ProtocolVersion.valueOf then
            // receives the name exactly as spelled.
            if (pName.equalsIgnoreCase(ProtocolVersion.SSL30.name)) {
                if (!protocols.contains(pName)) {
                    protocols.add(ProtocolVersion.valueOf(pName));
                }
            } else if (pName.equalsIgnoreCase(ProtocolVersion.TLS10.name)) {
                if (!protocols.contains(pName)) {
                    protocols.add(ProtocolVersion.valueOf(pName));
                }
            } else if (pName.equalsIgnoreCase(ProtocolVersion.TLS11.name)) {
                if (!protocols.contains(pName)) {
                    protocols.add(ProtocolVersion.valueOf(pName));
                }
            } else if (pName.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                if (!protocols.contains(pName)) {
                    protocols.add(ProtocolVersion.valueOf(pName));
                }
            } else {
                // A name matching none of the four versions fails here; for example, SSL20Hello
                // passes the policy checks but is still rejected here.
                throw new IllegalArgumentException(pName + strings[1]);
            }
        }

        return protocols;
    }

    // Convert the protocol names array to a ProtocolVersion ArrayList.
    private static ArrayList<ProtocolVersion> parseProtocols(
            String[] protocolNames) {
        // A null array is rejected here rather than in expandNames, which assumes a non-null
        // array.
        if (protocolNames == null) {
            throw new IllegalArgumentException(strings[6]);
        }

        return toProtocols(expandNames(protocolNames));
    }


    boolean supports(ProtocolVersion protocolVersion) {
        // SSL20Hello is never reported as supported, even when it is in the list.
        if (protocolVersion == ProtocolVersion.SSL20Hello) {
            return false;
        }

        return protocols.contains(protocolVersion);
    }

    /**
     * Returns the backing list itself, so a caller that changes it changes this list too, while
     * min, max and base keep their values.
     */
    Collection<ProtocolVersion> getProtocols() {
        return protocols;
    }

    /**
     * Relies on the constructor's ascending sort and returns the highest entry whose v does not
     * exceed the given version, or null if every entry is higher; for example, [TLS10, TLS12] with
     * TLS11 (0x0302) returns TLS10, because TLS12 (0x0303) ends the loop.
     */
    ProtocolVersion findLowerBound(ProtocolVersion protocolVersion) {
        ProtocolVersion lBound = null;

        for (ProtocolVersion protocol : protocols) {
            if (protocol.v > protocolVersion.v) {
                return lBound;
            }

            lBound = protocol;
        }

        return lBound;
    }

    synchronized String[] getNames() {
        Vector<String> pNames = new Vector<String>();

        for (ProtocolVersion protocol : protocols) {
            // Maps each wire code back to its version name; any code outside 0x0300 to 0x0303 adds
            // no name.
            switch (protocol.v) {
                case 0x0300:    
                    pNames.add(ProtocolVersion.SSL30.name);
                    break;
                case 0x0301:    
                    pNames.add(ProtocolVersion.TLS10.name);
                    break;
                case 0x0302:    
                    pNames.add(ProtocolVersion.TLS11.name);
                    break;
                case 0x0303:    
                    pNames.add(ProtocolVersion.TLS12.name);
                    break;
                default:
            }
        }

        // A zero-length array tells toArray to allocate a String array of the right size.
        String[] names = new String[0];
        return (String[])(pNames.toArray(names));
    }

    @Override
    public String toString() {
        return protocols.toString();
    }

    /**
     * true gives the primary list and false gives the secondary list.
     */
    static ProtocolList select(boolean minimal) {
        return (minimal ? primaryList : secondaryList);
    }

    /**
     * Compares as sets in both directions, ignoring order and repeats; for example, [TLS10, TLS12]
     * and [TLS12, TLS10] match, but [TLS10] and [TLS10, TLS12] do not.
     */
    public boolean hasSameProtocols(ProtocolList other) {
        return (this.protocols.containsAll(other.protocols) &&
                other.protocols.containsAll(this.protocols));
    }

    /**
     * Checks whether the primary or secondary protocol list
     * and the passed list have the same protocols.
     */
    static boolean hasSameProtocolsIn(ProtocolList other, 
            boolean minimal) {

        // Uses the same choice of shared list as select.
        return (minimal ? primaryList.hasSameProtocols(other) :
            secondaryList.hasSameProtocols(other));
    }

    static ProtocolList getDefaultList() {
        return defaultList;
    }

    /**
     * True only when the property was present and non-empty, even if parsing it recorded an error.
     */
    static boolean isInitialized() {
        return initialized;
    }

    public static String[] filterSupported(String[] protocols) {
        // Keeps the caller's order and keeps only names that appear exactly, case-sensitively, in
        // protocolNames.
        ArrayList<String> supProtocols = new ArrayList<String>();
        for (String protocol : protocols) {
            if (protocolNames.contains(protocol)) {
                supProtocols.add(protocol);
            }
        }

        // Returns null rather than an empty array when nothing matches, after an optional debug
        // message.
        if (supProtocols.size() == 0) {
            if ((debug != null) && Debug.isOn(strings[7])) {
                System.out.println(strings[8]);
            }

            return null;
        }

        String[] retProtocols = new String[supProtocols.size()];
        for (int i = 0; i < retProtocols.length; i++) {
            retProtocols[i] = supProtocols.get(i);
        }

        return retProtocols;
    }


    // The following methods decode the obfuscated string constants
    private static char[] toXorChars(String src) {

        // Arrays of two or more characters are returned unchanged; a single character is XORed
        // with 89.
        char[] chars = src.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 89;

        return chars;
    }

    private static String fromXorChars(char[] src) {

        // XORs each character in place with a key that cycles with i % 5 through 98, 116, 104, 90
        // and 89, then returns the interned result.
        int length = src.length;
        int i = 0;
        // a single character is decoded before the length check
        boolean check = length > 1;
        while (true) {
            if (check && length <= i) {
                return new String(src).intern();
            }

            char c = src[i];

            char key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;

                case 1:
                    key = 116;
                    break;

                case 2:
                    key = 104;
                    break;

                case 3:
                    key = 90;
                    break;

                default:
                    key = 89;
            }

            c ^= key;
            src[i] = c;
            i++;
            check = true;
        }
    }
}
