/*
 * Maps numeric TLS extension codes to named ExtensionType objects. The static block fills registry
 * with one instance per known code through register, and forCode searches that list by id. For any
 * other code it builds a fresh instance named prefix followed by the decimal code. Each name is
 * produced by toMaskedChars and then unmaskToString.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

final class ExtensionType
{
    static final ExtensionType SERVER_NAME;
    static final ExtensionType MAX_FRAGMENT_LENGTH;
    static final ExtensionType CLIENT_CERTIFICATE_URL;
    static final ExtensionType TRUSTED_CA_KEYS;
    static final ExtensionType TRUNCATED_HMAC;
    static final ExtensionType STATUS_REQUEST;
    static final ExtensionType ELLIPTIC_CURVES;
    static final ExtensionType EC_POINT_FORMATS;
    static final ExtensionType SIGNATURE_ALGORITHMS;
    static final ExtensionType EXTENDED_MASTER_SECRET;
    static final ExtensionType SESSION_TICKET;
    static final ExtensionType RENEGOTIATION_INFO;
    /**
     * Filled only by register during class initialization; forCode scans it in insertion order, so
     * the first entry with a matching id wins.
     */
    static List<ExtensionType> registry;
    final int id;
    final String name;
    private static final String prefix;
    
    private ExtensionType(final int code, final String name) {
        this.id = code;
        this.name = name;
    }
    
    @Override
    public String toString() {
        return this.name;
    }
    
    /**
     * Searches registry one entry at a time. An unknown code such as 99 yields a new object named
     * prefix plus "99" that is never added to registry, so two calls with the same unknown code
     * return distinct objects.
     */
    static ExtensionType forCode(final int c) {
        for (final ExtensionType et : ExtensionType.registry) {
            if (et.id == c) {
                return et;
            }
        }
        return new ExtensionType(c, ExtensionType.prefix + c);
    }
    
    /**
     * Makes the new type findable by forCode; it needs registry to exist, which is why the static
     * block creates the list before any call.
     */
    private static ExtensionType register(final int code, final String name) {
        final ExtensionType et = new ExtensionType(code, name);
        ExtensionType.registry.add(et);
        return et;
    }
    
    // First decoding step: a single-character string has its only character flipped.
    private static char[] toMaskedChars(final String s) {
        final char[] ca = s.toCharArray();
        // Only index 0 is ever touched, so a string of two or more characters has that character
        // xored twice and left unchanged.
        for (int alen = ca.length, i = 0; i != alen && i < 2; ++i) {
            final char[] array = ca;
            final int n = 0;
            array[n] ^= '\r';
        }
        return ca;
    }
    
    // Second decoding step: each character is xored with a five-value repeating key.
    private static String unmaskToString(final char[] ca) {
        for (int i = 0, limit = ca.length; i < limit; ++i) {
            int mask = 0;
            // The key repeats every five characters: index 7 takes 7 % 5 = 2, so it is xored with
            // 19.
            switch (i % 5) {
                case 0: {
                    mask = 32;
                    break;
                }
                case 1: {
                    mask = 18;
                    break;
                }
                case 2: {
                    mask = 19;
                    break;
                }
                case 3: {
                    mask = 49;
                    break;
                }
                default: {
                    mask = 13;
                    break;
                }
            }
            final char[] array = ca;
            final int n = i;
            array[n] ^= (char)mask;
        }
        // Interning lets equal decoded names share one String instance.
        return new String(ca).intern();
    }
    
    static {
        ExtensionType.registry = new ArrayList<ExtensionType>(8);
        SERVER_NAME = register(0, unmaskToString(toMaskedChars("")));
        MAX_FRAGMENT_LENGTH = register(1, unmaskToString(toMaskedChars("")));
        CLIENT_CERTIFICATE_URL = register(2, unmaskToString(toMaskedChars("")));
        TRUSTED_CA_KEYS = register(3, unmaskToString(toMaskedChars("")));
        TRUNCATED_HMAC = register(4, unmaskToString(toMaskedChars("")));
        STATUS_REQUEST = register(5, unmaskToString(toMaskedChars("")));
        ELLIPTIC_CURVES = register(10, unmaskToString(toMaskedChars("")));
        EC_POINT_FORMATS = register(11, unmaskToString(toMaskedChars("")));
        SIGNATURE_ALGORITHMS = register(13, unmaskToString(toMaskedChars("")));
        EXTENDED_MASTER_SECRET = register(23, unmaskToString(toMaskedChars("")));
        SESSION_TICKET = register(35, unmaskToString(toMaskedChars("")));
        RENEGOTIATION_INFO = register(65281, unmaskToString(toMaskedChars("")));
        // Assigned after all registrations; only forCode's fallback for unknown codes reads it.
        prefix = unmaskToString(toMaskedChars(""));
    }
}
