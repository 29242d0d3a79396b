package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A KRB-ERROR (RFC 4120 5.9.1) message; the JDK's KRBError reads and writes its encoding.
 */
public class KRBError {

    private final sun.security.krb5.internal.KRBError message;

    public KRBError(byte[] encoding) throws KrbException {
        message = JdkCall.run(() -> new sun.security.krb5.internal.KRBError(encoding));
    }

    public byte[] asn1Encode() throws KrbException {
        return JdkCall.run(message::asn1Encode);
    }
}
