package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * The krb5 configuration: the file named by the system property java.security.krb5.conf
 * (else the platform's default place), read by the JDK's own configuration class.
 */
public class Config {

    private final sun.security.krb5.Config config;

    private Config(sun.security.krb5.Config config) {
        this.config = config;
    }

    public static Config getInstance() throws KrbException {
        try {
            return new Config(sun.security.krb5.Config.getInstance());
        } catch (sun.security.krb5.KrbException e) {
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }

    /** Whether requests carry the client's addresses ("noaddresses = false"). */
    public boolean useAddresses() {
        return config.useAddresses();
    }

    public String getDefaultRealm() throws KrbException {
        try {
            return config.getDefaultRealm();
        } catch (sun.security.krb5.KrbException e) {
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }
}
