package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A KRB-CRED (RFC 4120 5.8), the delegated credentials message; the JDK's KRBCred reads and writes its encoding.
 */
public class KRBCred {

    private final sun.security.krb5.internal.KRBCred message;

    public KRBCred(byte[] encoding) throws KrbException {
        message = JdkCall.run(() -> new sun.security.krb5.internal.KRBCred(encoding));
    }

    public byte[] asn1Encode() throws KrbException {
        return JdkCall.run(message::asn1Encode);
    }
}
