package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * The Kerberos configuration (krb5.conf); the JDK's Config reads it.
 */
public class Config {

    private final sun.security.krb5.Config config;

    private Config(sun.security.krb5.Config config) {
        this.config = config;
    }

    public static Config getInstance() throws KrbException {
        return new Config(JdkCall.run(sun.security.krb5.Config::getInstance));
    }

    public String getDefaultRealm() throws KrbException {
        return JdkCall.run(config::getDefaultRealm);
    }
}
