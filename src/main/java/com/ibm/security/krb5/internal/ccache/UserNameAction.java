package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** Reads the name of the user's cache file the environment gives (KRB5CCNAME), if any. */
class UserNameAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getenv("KRB5CCNAME");
    }
}
