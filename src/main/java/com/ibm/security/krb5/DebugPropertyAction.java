package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug options (system property <code>com.ibm.security.krb5.Krb5Debug</code>).
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.krb5.Krb5Debug");
    }
}
