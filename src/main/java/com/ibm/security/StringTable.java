/*
 * Builds one string constant when the class loads by XOR-ing each character of an embedded string
 * with a key that cycles through five values by position, then interning the result.
 */
package com.ibm.security;

public class StringTable {
    static final transient String decodedValue;

    static {
        // XOR-decode the embedded string with a repeating five-value key
        char[] cs = "".toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            // The key repeats every five characters: index 7 gives 7 % 5 = 2, so that character is
            // XOR-ed with 81.
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 51;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interning makes this constant share one instance with any equal interned string.
        decodedValue = new String(cs).intern();
    }
}
