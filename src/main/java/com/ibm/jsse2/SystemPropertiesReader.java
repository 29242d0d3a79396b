/*
 * Fills a caller-supplied map with four system property values, each under a key taken from a
 * table decoded once at class load, as a PrivilegedExceptionAction whose run() always returns
 * null. Existing entries under those keys are overwritten.
 */
package com.ibm.jsse2;

import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

final class SystemPropertiesReader implements PrivilegedExceptionAction<Object> {
    final Map props;

    SystemPropertiesReader(Map map) {
        this.props = map;
    }

    @Override
    public Object run() throws Exception {
        this.props.put(strings[0], System.getProperty(strings[2], ""));
        // This value falls back to KeyStore.getDefaultType() when the property is unset; the other
        // three fall back to an empty string, so none of these puts stores null.
        this.props.put(strings[3], System.getProperty(strings[6], KeyStore.getDefaultType()));
        this.props.put(strings[1], System.getProperty(strings[4], ""));
        this.props.put(strings[7], System.getProperty(strings[5], ""));
        return null;
    }

    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    // XORs each character with a five-value repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Same scheme as the other decoders but with a different five-value key; for example,
            // i = 3 gives key 14.
            switch (i % 5) {
            case 0: key = 2; break;
            case 1: key = 21; break;
            case 2: key = 57; break;
            case 3: key = 14; break;
            default: key = 42; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
