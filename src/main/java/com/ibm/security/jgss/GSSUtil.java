package com.ibm.security.jgss;

/**
 * Switches of the GSS mechanisms, read from system properties.
 */
public class GSSUtil {

    static boolean rfc2478Behavior = false;

    private GSSUtil() {
    }

    /**
     * Whether RC4-HMAC Wrap tokens derive their encryption key from the
     * encrypted sequence number (the RFC 2478 era behaviour). No property
     * names it in the code, so it stays off.
     */
    public static boolean is2478Behavior() {
        return rfc2478Behavior;
    }

    /**
     * Whether SPNEGO tokens follow Microsoft's form (the JDK's own switch,
     * sun.security.spnego.msinterop, on by default).
     */
    public static boolean useMSInterop() {
        return sun.security.jgss.GSSUtil.useMSInterop();
    }
}
