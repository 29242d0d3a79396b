package com.ibm.security.util;

import java.io.IOException;

/**
 * Replacement for the outside DER input stream: the JDK's own stream does the work.
 */
public class DerInputStream extends sun.security.util.DerInputStream {

    public DerInputStream(byte[] data) throws IOException {
        super(data);
    }
}
