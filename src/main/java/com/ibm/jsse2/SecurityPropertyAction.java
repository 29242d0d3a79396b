/*
 * Reads a security property whose name is decoded once at class load, returning the value from
 * `Security.getProperty` when run as a privileged action.
 */
package com.ibm.jsse2;

import java.security.PrivilegedAction;
import java.security.Security;

final class SecurityPropertyAction implements PrivilegedAction<String> {
    private static final String propertyName;

    // Decodes the property name.
    static {
        char[] chars = "".toCharArray();
        int j = 0;
        if (chars.length > 0) do {
            int mask;
            switch (j % 7) {
                case 0: mask = 10; break;
                case 1: mask = 101; break;
                case 2: mask = 99; break;
                case 3: mask = 87; break;
                case 4: mask = 46; break;
                case 5: mask = 45; break;
                default: mask = 44; break;
            }
            // Each char is XORed with 60 XOR a mask chosen by its index modulo 7.
            chars[j] = (char) (chars[j] ^ (60 ^ mask));
            j++;
        } while (j < chars.length);
        propertyName = new String(chars).intern();
    }

    @Override
    public String run() {
        // Runs on each call, so a property changed after class load is seen on the next run.
        return Security.getProperty(propertyName);
    }
}
