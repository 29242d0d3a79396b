// Stand-in for the maker's key checks: hands them on to the JDK's sun.security.util.KeyUtil.
package com.ibm.security.util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.KeySpec;

public final class KeyUtil {

    private KeyUtil() {
    }

    public static int getKeySize(Key key) {
        return sun.security.util.KeyUtil.getKeySize(key);
    }

    public static void validate(Key key) throws InvalidKeyException {
        sun.security.util.KeyUtil.validate(key);
    }

    public static void validate(KeySpec spec) throws InvalidKeyException {
        sun.security.util.KeyUtil.validate(spec);
    }
}
