package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** Reads the temporary directory, where the default cache lies when there is no home directory. */
class TmpDirAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("java.io.tmpdir");
    }
}
