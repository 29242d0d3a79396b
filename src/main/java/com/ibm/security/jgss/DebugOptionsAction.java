package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the GSS debug options (system property <code>com.ibm.security.jgss.debug</code>).
 */
class DebugOptionsAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
