/*
 * Copies five system properties into a map supplied by the caller, under keys taken from its own
 * string table. AbstractTrustManagerFactory.loadKeyStore runs it through
 * AccessController.doPrivileged and then reads the values back from the same map. Two properties
 * are read without a default and can therefore be null. One defaults to KeyStore.getDefaultType(),
 * and two default to the empty string.
 */
package com.ibm.jsse2;

import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

/**
 * Works only through side effects on the shared map; run's return value carries nothing.
 */
final class SystemPropertyReader implements PrivilegedExceptionAction {

    /**
     * This is the caller's map, not a copy; run writes into it, and the caller reads it after
     * doPrivileged returns.
     */
    final HashMap props;

    SystemPropertyReader(HashMap p) {
        props = p;
    }

    @Override
    public Object run() throws Exception {
        // These two reads have no default, so an unset property is stored as a null value.
        props.put(strings[7], System.getProperty(strings[4]));
        props.put(strings[5], System.getProperty(strings[3]));
        // An unset property falls back to the platform's KeyStore.getDefaultType(), so this entry
        // is non-null.
        props.put(strings[8], System.getProperty(strings[0], KeyStore.getDefaultType()));
        // These reads default to the empty string, which loadKeyStore's length checks treat as not
        // set.
        props.put(strings[2], System.getProperty(strings[1], ""));

        props.put(strings[9], System.getProperty(strings[6], ""));

        return null;
    }

    /**
     * Ten entries; even and odd indexes serve as property names and map keys in run, paired as the
     * put calls show.
     */
    private static final String[] strings;

    // Reverses the XOR applied to each character of a string constant.
    private static String decodeString(char[] c) {
        if (c.length == 0) return "";
        int sCount = (c.length > 1) ? 1 : 0;
        int wCount = 0;
        int zCount = c.length;
        int xCount = 0;
        do {
            if (sCount != 0) {
                if (zCount > xCount) {
                    sCount = 0;
                } else {
                    return new String(c).intern();
                }
            }
            wCount = xCount;
            int vCount;
            do {
                switch ((vCount = xCount) % 5) {
                    case 0:
                        vCount = 123;
                        break;
                    case 1:
                        vCount = 40;
                        break;
                    case 2:
                        vCount = 38;
                        break;
                    case 3:
                        vCount = 118;
                        break;
                    default:
                        vCount = 91;
                        break;
                }
                c[wCount] = (char) (c[wCount] ^ vCount);
                xCount++;
                sCount = 1;
            } while (zCount == 0);
            continue;
        } while (zCount > xCount);
        return new String(c).intern();
    }

    // Decodes the obfuscated string constants of this class.
    static {
        // State -1 writes index 0, states 0 to 7 write indexes 1 to 8, and state 8 writes index 9
        // and leaves the loop.
        String[] all = new String[10];
        String[] s = all;
        int index = 0;
        int state = -1;
        String encoded = "";
        loop0: do {
            String decoded = decodeString(encoded.toCharArray());
            switch (state) {
                case 0:
                    s[index] = decoded;
                    s = all;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    s[index] = decoded;
                    s = all;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    s[index] = decoded;
                    s = all;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    s[index] = decoded;
                    s = all;
                    index = 5;
                    encoded = "";
                    state = 4;
                    continue;
                case 4:
                    s[index] = decoded;
                    s = all;
                    index = 6;
                    encoded = "";
                    state = 5;
                    continue;
                case 5:
                    s[index] = decoded;
                    s = all;
                    index = 7;
                    encoded = "";
                    state = 6;
                    continue;
                case 6:
                    s[index] = decoded;
                    s = all;
                    index = 8;
                    encoded = "";
                    state = 7;
                    continue;
                case 7:
                    s[index] = decoded;
                    s = all;
                    index = 9;
                    encoded = "";
                    state = 8;
                    continue;
                case 8:
                    s[index] = decoded;
                    break loop0;
                default:
                    s[index] = decoded;
                    s = all;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
        } while (true);
        strings = all;
    }

}
