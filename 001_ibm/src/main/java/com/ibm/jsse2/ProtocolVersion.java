package com.ibm.jsse2;

public final class ProtocolVersion implements Comparable<ProtocolVersion>
{
    static final int UNKNOWN_VALUE = 65535;
    static final int NULL_VALUE = 0;
    static final int SSL_V3_VALUE = 768;
    static final int TLS_V1_0_VALUE = 769;
    static final int TLS_V1_1_VALUE = 770;
    static final int TLS_V1_2_VALUE = 771;
    static final ProtocolVersion UNDEFINED;
    static final ProtocolVersion SSL_V2;
    static final ProtocolVersion SSL_V3;
    static final ProtocolVersion TLS_V1_0;
    static final ProtocolVersion TLS_V1_1;
    static final ProtocolVersion TLS_V1_2;
    static final ProtocolVersion SSL_DEFAULT;
    static final ProtocolVersion TLS_DEFAULT;
    static final ProtocolVersion TLS_MAX;
    static final ProtocolVersion TLS_MIN;
    public final int code;
    public final byte major;
    public final byte minor;
    final String name;
    private static final String[] names;
    static final String[] defaultNames;
    static final String[] supportedNames;
    static final String[] sslV3Names;
    static final String[] sslV3Aliases;
    static final String[] tlsV1_0Names;
    static final String[] tlsV1_0Aliases;
    static final String[] tlsV1_1Names;
    static final String[] tlsV1_2Names;
    
    private ProtocolVersion(final int code, final String name) {
        this.code = code;
        this.name = name;
        this.major = (byte)(code >>> 8);
        this.minor = (byte)(code & 0xFF);
    }
    
    private static ProtocolVersion forCode(final int c) {
        if (c == ProtocolVersion.SSL_V3.code) {
            return ProtocolVersion.SSL_V3;
        }
        if (c == ProtocolVersion.TLS_V1_0.code) {
            return ProtocolVersion.TLS_V1_0;
        }
        if (c == ProtocolVersion.TLS_V1_1.code) {
            return ProtocolVersion.TLS_V1_1;
        }
        if (c == ProtocolVersion.TLS_V1_2.code) {
            return ProtocolVersion.TLS_V1_2;
        }
        final String name = ProtocolVersion.names[0] + (c >>> 8 & 0xFF) + "" + (c & 0xFF);
        return new ProtocolVersion(c, name);
    }
    
    public static ProtocolVersion fromBytes(final int maj, final int min) {
        return forCode((maj & 0xFF) << 8 | (min & 0xFF));
    }
    
    static ProtocolVersion forName(final String v) {
        if (v == null) {
            throw new IllegalArgumentException(ProtocolVersion.names[2]);
        }
        if (!v.equals(ProtocolVersion.SSL_V3.name) && !v.equals(ProtocolVersion.names[1])) {
            if (v.equals(ProtocolVersion.TLS_V1_0.name)) {
                return ProtocolVersion.TLS_V1_0;
            }
            if (v.equals(ProtocolVersion.TLS_V1_1.name)) {
                return ProtocolVersion.TLS_V1_1;
            }
            if (v.equals(ProtocolVersion.TLS_V1_2.name)) {
                return ProtocolVersion.TLS_V1_2;
            }
            throw new IllegalArgumentException(v);
        }
        else {
            return ProtocolVersion.SSL_V3;
        }
    }
    
    @Override
    public String toString() {
        return this.name;
    }
    
    @Override
    public int compareTo(final ProtocolVersion pv) {
        return this.code - pv.code;
    }
    
    // First decoding step: a single-character string has its only character flipped.
    private static char[] toMaskedChars(final String s) {
        final char[] ca = s.toCharArray();
        for (int alen = ca.length, i = 0; i != alen && i < 2; ++i) {
            final char[] array = ca;
            final int n = 0;
            array[n] ^= '[';
        }
        return ca;
    }
    
    // Second decoding step: each character is xored with a five-value repeating key.
    private static String unmaskToString(final char[] ca) {
        for (int i = 0, limit = ca.length; i < limit; ++i) {
            int mask = 0;
            switch (i % 5) {
                case 0: {
                    mask = 108;
                    break;
                }
                case 1: {
                    mask = 3;
                    break;
                }
                case 2: {
                    mask = 24;
                    break;
                }
                case 3: {
                    mask = 34;
                    break;
                }
                default: {
                    mask = 91;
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
        names = new String[] { unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")) };
        UNDEFINED = new ProtocolVersion(-1, ProtocolVersion.names[6]);
        SSL_V2 = new ProtocolVersion(2, ProtocolVersion.names[4]);
        SSL_V3 = new ProtocolVersion(768, ProtocolVersion.names[3]);
        TLS_V1_0 = new ProtocolVersion(769, ProtocolVersion.names[8]);
        TLS_V1_1 = new ProtocolVersion(770, ProtocolVersion.names[7]);
        TLS_V1_2 = new ProtocolVersion(771, ProtocolVersion.names[5]);
        SSL_DEFAULT = ProtocolVersion.SSL_V3;
        TLS_MAX = ProtocolVersion.TLS_V1_2;
        TLS_MIN = ProtocolVersion.TLS_V1_0;
        TLS_DEFAULT = ProtocolVersion.TLS_V1_0;
        defaultNames = new String[] { ProtocolVersion.names[1], unmaskToString(toMaskedChars("")) };
        supportedNames = new String[] { ProtocolVersion.names[1], ProtocolVersion.names[8], ProtocolVersion.names[7], ProtocolVersion.names[5] };
        sslV3Names = new String[] { ProtocolVersion.names[3] };
        sslV3Aliases = new String[] { ProtocolVersion.names[3] };
        tlsV1_0Names = new String[] { ProtocolVersion.names[8] };
        tlsV1_0Aliases = new String[] { ProtocolVersion.names[8] };
        tlsV1_1Names = new String[] { ProtocolVersion.names[7] };
        tlsV1_2Names = new String[] { ProtocolVersion.names[5] };
    }
}
