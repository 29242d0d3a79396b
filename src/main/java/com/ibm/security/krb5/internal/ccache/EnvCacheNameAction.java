package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** Reads the cache name the environment gives (KRB5CCNAME). */
class EnvCacheNameAction implements PrivilegedAction<String> {

    EnvCacheNameAction(CredentialsCache cache) {
    }

    @Override
    public String run() {
        return System.getenv("KRB5CCNAME");
    }
}
