package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** Reads the user's home directory, where the default cache file lies. */
class UserDirAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.home");
    }
}
