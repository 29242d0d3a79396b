package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;

/**
 * The decrypted part of a Kerberos ticket (RFC 4120 5.3): client name, session key, times.
 */
public class EncTicketPart extends sun.security.krb5.internal.EncTicketPart {

    // the session key as this package's type
    public final EncryptionKey key;

    public EncTicketPart(byte[] encoding) throws sun.security.krb5.KrbException, IOException {
        super(encoding);
        key = new EncryptionKey(super.key.getBytes(), super.key.getEType(), super.key.getKeyVersionNumber());
    }
}
