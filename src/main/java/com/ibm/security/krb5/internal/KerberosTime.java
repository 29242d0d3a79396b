package com.ibm.security.krb5.internal;

import java.time.Instant;

/** A Kerberos time (RFC 4120, 5.2.3), in milliseconds; the encoding is the JDK's. */
public class KerberosTime extends sun.security.krb5.internal.KerberosTime {

    public KerberosTime(long time) {
        super(time);
    }

    private KerberosTime(Instant instant) {
        super(instant);
    }

    public static KerberosTime now() {
        return new KerberosTime(Instant.now());
    }
}
