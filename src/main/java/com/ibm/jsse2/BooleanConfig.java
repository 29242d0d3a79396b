package com.ibm.jsse2;

/*
 * Text helpers of the debug log: indented blocks and hex values.
 */
public final class BooleanConfig {

    private static final String INDENT = "  ";

    private BooleanConfig() {
    }

    // every line of the text indented by one step
    static String indent(String text) {
        return indent(text, INDENT);
    }

    // every line of the text after the prefix
    public static String indent(String text, String prefix) {
        return prefix + text.replace("\n", "\n" + prefix);
    }

    static String toHexString(long value) {
        return Long.toHexString(value);
    }

    static String toHexString(byte value) {
        return HexCodec.toHex(new byte[] {value});
    }

    static String toHexString(byte[] bytes) {
        return HexCodec.toHex(bytes);
    }
}
