package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/**
 * Runs a step of the JDK's Kerberos classes, turning their exceptions
 * into a KrbException.
 */
class JdkCall {

    interface Step<T> {
        T run() throws sun.security.krb5.KrbException, IOException;
    }

    static <T> T run(Step<T> step) throws KrbException {
        try {
            return step.run();
        } catch (sun.security.krb5.KrbException | IOException e) {
            throw new KrbException(e);
        }
    }
}
