/*
 * Reads one java.security.Security property inside a PrivilegedAction, so the lookup can run with
 * privileges. The property name is fixed once, when the class loads.
 */
package com.ibm.jsse2;

import java.security.PrivilegedAction;
import java.security.Security;

final class SecurityPropertyAction implements PrivilegedAction<String> {

    private static final String propertyName;

    static {
        int swapCode = 76;
        char[] value = "".toCharArray();
        int index = 0;
        // Each character is XORed with the swap code combined with one of seven masks, chosen by
        // its position modulo 7. The result is interned and is the only name this action reads.
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 38;
                    break;
                case 2:
                    mask = 105;
                    break;
                case 3:
                    mask = 56;
                    break;
                case 4:
                    mask = 100;
                    break;
                case 5:
                    mask = 45;
                    break;
                default:
                    mask = 62;
                    break;
            }
            value[index] = (char) (value[index] ^ (swapCode ^ mask));
            index++;
        } while (index < value.length);
        propertyName = new String(value).intern();
    }

    @Override
    public String run() {
        // Security.getProperty returns null when the property is not set, so callers get null in
        // that case.
        return Security.getProperty(propertyName);
    }
}
