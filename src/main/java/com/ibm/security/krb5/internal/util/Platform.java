package com.ibm.security.krb5.internal.util;

/**
 * The platform the code runs on: EBCDIC platforms (z/OS, OS/390, OS/400) encode
 * the protocol's strings with another charset than the others.
 */
public class Platform {

    private static final boolean ebcdic;

    static {
        String os = System.getProperty("os.name", "");
        ebcdic = os.equalsIgnoreCase("z/OS") || os.equalsIgnoreCase("OS/390") || os.equalsIgnoreCase("OS/400");
    }

    static boolean check() {
        return ebcdic;
    }

    public static boolean useAlternateCharset() {
        return ebcdic;
    }
}
