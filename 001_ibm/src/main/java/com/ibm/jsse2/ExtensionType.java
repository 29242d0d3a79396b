package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

final class ExtensionType
{
    static final ExtensionType serverName;
    static final ExtensionType maxFragmentLength;
    static final ExtensionType clientCertificateUrl;
    static final ExtensionType trustedCaKeys;
    static final ExtensionType truncatedHmac;
    static final ExtensionType statusRequest;
    static final ExtensionType ellipticCurves;
    static final ExtensionType ecPointFormats;
    static final ExtensionType signatureAlgorithms;
    static final ExtensionType renegotiationInfo;
    static List<ExtensionType> registry;
    final int code;
    final String name;
    private static final String prefix;
    
    private ExtensionType(final int code, final String name) {
        this.code = code;
        this.name = name;
    }
    
    @Override
    public String toString() {
        return this.name;
    }
    
    static ExtensionType forCode(final int c) {
        for (final ExtensionType et : ExtensionType.registry) {
            if (et.code == c) {
                return et;
            }
        }
        return new ExtensionType(c, ExtensionType.prefix + c);
    }
    
    private static ExtensionType register(final int code, final String name) {
        final ExtensionType et = new ExtensionType(code, name);
        ExtensionType.registry.add(et);
        return et;
    }
    
    // First decoding step: a single-character string has its only character flipped.
    private static char[] toMaskedChars(final String s) {
        final char[] ca = s.toCharArray();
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
        return new String(ca).intern();
    }
    
    static {
        ExtensionType.registry = new ArrayList<ExtensionType>(8);
        serverName = register(0, unmaskToString(toMaskedChars("")));
        maxFragmentLength = register(1, unmaskToString(toMaskedChars("")));
        clientCertificateUrl = register(2, unmaskToString(toMaskedChars("")));
        trustedCaKeys = register(3, unmaskToString(toMaskedChars("")));
        truncatedHmac = register(4, unmaskToString(toMaskedChars("")));
        statusRequest = register(5, unmaskToString(toMaskedChars("")));
        ellipticCurves = register(10, unmaskToString(toMaskedChars("")));
        ecPointFormats = register(11, unmaskToString(toMaskedChars("")));
        signatureAlgorithms = register(13, unmaskToString(toMaskedChars("")));
        renegotiationInfo = register(65281, unmaskToString(toMaskedChars("")));
        prefix = unmaskToString(toMaskedChars(""));
    }
}
