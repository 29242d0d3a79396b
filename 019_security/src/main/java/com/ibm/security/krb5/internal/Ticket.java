package com.ibm.security.krb5.internal;

import java.io.IOException;

/**
 * A Kerberos ticket (RFC 4120 5.3) in its encoded form.
 */
public class Ticket extends sun.security.krb5.internal.Ticket {

    public Ticket(byte[] encoding) throws sun.security.krb5.KrbException, IOException {
        super(encoding);
    }
}
