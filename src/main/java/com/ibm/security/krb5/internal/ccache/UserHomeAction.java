package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** Reads the user's name, the suffix of the default cache file name. */
class UserHomeAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.name");
    }
}
