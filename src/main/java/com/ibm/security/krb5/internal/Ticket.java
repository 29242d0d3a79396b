package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;

/**
 * A Kerberos ticket (RFC 4120 5.3) in its encoded form.
 */
public class Ticket extends sun.security.krb5.internal.Ticket {

    // the service name and the encrypted part as this package's types
    public final PrincipalName sname;

    public final EncryptedData encPart;

    public Ticket(byte[] encoding) throws sun.security.krb5.KrbException, IOException {
        super(encoding);
        sname = new PrincipalName(super.sname.toString(), super.sname.getNameType());
        encPart = new EncryptedData(super.encPart.getEType(), super.encPart.getKeyVersionNumber(),
                super.encPart.getBytes());
    }
}
