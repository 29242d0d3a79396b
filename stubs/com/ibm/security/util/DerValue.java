package com.ibm.security.util;

import java.io.IOException;

/**
 * Replacement for the outside DER value: the JDK's own value does the work.
 */
public class DerValue extends sun.security.util.DerValue {

    public DerValue(byte[] encoding) throws IOException {
        super(encoding);
    }
}
