package com.ibm.security.krb5.internal;

import java.time.Instant;

/**
 * A Kerberos time stamp with microseconds.
 */
public class KerberosTime extends sun.security.krb5.internal.KerberosTime {

    private KerberosTime(Instant instant) {
        super(instant);
    }

    public static KerberosTime now() {
        return new KerberosTime(Instant.now());
    }
}
