package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/** A Kerberos ticket (RFC 4120, 5.3), kept in its DER form once checked; parsing is the JDK's. */
public class Ticket {

    private final byte[] encoding;

    public Ticket(byte[] data) throws IOException, KrbException {
        try {
            new sun.security.krb5.internal.Ticket(data);
        } catch (sun.security.krb5.KrbException e) {
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
        encoding = data.clone();
    }

    public byte[] asn1Encode() {
        return encoding.clone();
    }
}
