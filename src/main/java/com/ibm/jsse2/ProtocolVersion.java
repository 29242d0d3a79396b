/*
 * Represents SSL/TLS protocol versions as a 16-bit code whose high byte is the major and low byte
 * the minor version. The static block builds one shared instance per known version from the
 * decoded names table. For known inputs, valueOf and of return those same objects, so callers can
 * compare them by identity. Unknown wire codes get a fresh instance with a built name, while of
 * rejects unknown names with an exception. compareTo orders versions by their numeric code.
 */
package com.ibm.jsse2;

public final class ProtocolVersion implements Comparable<ProtocolVersion>
{
    /**
     * SSL_V3_VALUE through TLS_V1_2_VALUE match the codes given to SSL3 through TLS12 in the
     * static block.
     */
    static final int UNKNOWN_VALUE = 65535;
    static final int NULL_VALUE = 0;
    static final int SSL_V3_VALUE = 768;
    static final int TLS_V1_0_VALUE = 769;
    static final int TLS_V1_1_VALUE = 770;
    static final int TLS_V1_2_VALUE = 771;
    static final ProtocolVersion NONE;
    static final ProtocolVersion SSL20_HELLO;
    static final ProtocolVersion SSL3;
    static final ProtocolVersion TLS10;
    static final ProtocolVersion TLS11;
    static final ProtocolVersion TLS12;
    static final ProtocolVersion DEFAULT_HELLO;
    static final ProtocolVersion DEFAULT;
    static final ProtocolVersion MAX;
    static final ProtocolVersion MIN;
    static final ProtocolVersion TLS_MIN;
    /**
     * Holds major << 8 | minor for codes in 0..65535; for example 771 splits into major 3 and
     * minor 3.
     */
    public final int value;
    public final byte major;
    public final byte minor;
    final String protocolName;
    private static final String[] names;
    static final String[] defaultNames;
    static final String[] DEFAULT_PROTOCOLS;
    static final String[] sslV3Names;
    static final String[] sslV3Aliases;
    static final String[] RESTRICTED_PROTOCOLS;
    static final String[] tlsV1_0Aliases;
    static final String[] tlsV1_1Names;
    static final String[] REDUCED_PROTOCOLS;
    
    /**
     * The shift and mask split the code into its two bytes: 770 gives major 3 and minor 2. NONE's
     * code of -1 puts 0xFF in both bytes, so both fields read as -1 when signed.
     */
    private ProtocolVersion(final int code, final String name) {
        this.value = code;
        this.protocolName = name;
        this.major = (byte)(code >>> 8);
        this.minor = (byte)(code & 0xFF);
    }
    
    /**
     * NONE is not checked here. The fallback name is names[0] followed by the major and minor
     * numbers with no separator: 772 gives names[0] + "3" + "4".
     */
    private static ProtocolVersion forCode(final int c) {
        if (c == ProtocolVersion.SSL20_HELLO.value) {
            return ProtocolVersion.SSL20_HELLO;
        }
        if (c == ProtocolVersion.SSL3.value) {
            return ProtocolVersion.SSL3;
        }
        if (c == ProtocolVersion.TLS10.value) {
            return ProtocolVersion.TLS10;
        }
        if (c == ProtocolVersion.TLS11.value) {
            return ProtocolVersion.TLS11;
        }
        if (c == ProtocolVersion.TLS12.value) {
            return ProtocolVersion.TLS12;
        }
        final String name = ProtocolVersion.names[0] + (c >>> 8 & 0xFF) + "" + (c & 0xFF);
        return new ProtocolVersion(c, name);
    }
    
    /**
     * Each argument is cut to its low 8 bits before combining. So valueOf(3, 3) gives 0x0303 = 771
     * and returns TLS12, and valueOf(259, 1) gives 3.1 = 769, which is TLS10.
     */
    public static ProtocolVersion valueOf(final int maj, final int min) {
        return forCode((maj & 0xFF) << 8 | (min & 0xFF));
    }
    
    /**
     * Accepts only the protocol names of SSL3, TLS10, TLS11 and TLS12, plus names[1] as a second
     * name for SSL3. A null input throws with names[2] as the message, and any other string throws
     * with itself as the message.
     */
    static ProtocolVersion of(final String v) {
        if (v == null) {
            throw new IllegalArgumentException(ProtocolVersion.names[2]);
        }
        if (!v.equals(ProtocolVersion.SSL3.protocolName) && !v.equals(ProtocolVersion.names[1])) {
            if (v.equals(ProtocolVersion.TLS10.protocolName)) {
                return ProtocolVersion.TLS10;
            }
            if (v.equals(ProtocolVersion.TLS11.protocolName)) {
                return ProtocolVersion.TLS11;
            }
            if (v.equals(ProtocolVersion.TLS12.protocolName)) {
                return ProtocolVersion.TLS12;
            }
            throw new IllegalArgumentException(v);
        }
        else {
            return ProtocolVersion.SSL3;
        }
    }
    
    @Override
    public String toString() {
        return this.protocolName;
    }
    
    @Override
    public int compareTo(final ProtocolVersion pv) {
        // Subtraction cannot overflow because every value lies between -1 and 65535; NONE sorts
        // below SSL20_HELLO, which sorts below SSL3.
        return this.value - pv.value;
    }
    
    // First decoding step: a single-character string has its only character flipped.
    private static char[] toMaskedChars(final String s) {
        final char[] ca = s.toCharArray();
        // Only index 0 changes: once for one character, twice and so unchanged for longer strings.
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
            // Index 9 takes 9 % 5 = 4 and falls to the default key of 91.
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
        // Must be filled first because every constant below reads from it; the indexes don't
        // follow version order, e.g. TLS12 takes names[5].
        names = new String[] { unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")), unmaskToString(toMaskedChars("")) };
        NONE = new ProtocolVersion(-1, ProtocolVersion.names[6]);
        SSL20_HELLO = new ProtocolVersion(2, ProtocolVersion.names[4]);
        SSL3 = new ProtocolVersion(768, ProtocolVersion.names[3]);
        TLS10 = new ProtocolVersion(769, ProtocolVersion.names[8]);
        TLS11 = new ProtocolVersion(770, ProtocolVersion.names[7]);
        TLS12 = new ProtocolVersion(771, ProtocolVersion.names[5]);
        // DEFAULT_HELLO and MIN are the SSL3 object, DEFAULT and TLS_MIN the TLS10 object, and MAX
        // the TLS12 object, not copies.
        DEFAULT_HELLO = ProtocolVersion.SSL3;
        MAX = ProtocolVersion.TLS12;
        MIN = ProtocolVersion.SSL3;
        TLS_MIN = ProtocolVersion.TLS10;
        DEFAULT = ProtocolVersion.TLS10;
        defaultNames = new String[] { ProtocolVersion.names[1], unmaskToString(toMaskedChars("")) };
        // Holds SSL3's second name accepted by of, then the protocol names of TLS10, TLS11 and
        // TLS12, so every entry resolves through of.
        DEFAULT_PROTOCOLS = new String[] { ProtocolVersion.names[1], ProtocolVersion.names[8], ProtocolVersion.names[7], ProtocolVersion.names[5] };
        // Each single-entry array holds one version's protocol name: SSL3 for the next two, TLS10
        // for RESTRICTED_PROTOCOLS and tlsV1_0Aliases, TLS11 and TLS12 for the last two.
        sslV3Names = new String[] { ProtocolVersion.names[3] };
        sslV3Aliases = new String[] { ProtocolVersion.names[3] };
        RESTRICTED_PROTOCOLS = new String[] { ProtocolVersion.names[8] };
        tlsV1_0Aliases = new String[] { ProtocolVersion.names[8] };
        tlsV1_1Names = new String[] { ProtocolVersion.names[7] };
        REDUCED_PROTOCOLS = new String[] { ProtocolVersion.names[5] };
    }
}
