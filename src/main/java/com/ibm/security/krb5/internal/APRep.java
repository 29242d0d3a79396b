package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A AP-REP (RFC 4120 5.5.2) message; the JDK's APRep reads and writes its encoding.
 */
public class APRep {

    private final sun.security.krb5.internal.APRep message;

    public APRep(byte[] encoding) throws KrbException {
        message = JdkCall.run(() -> new sun.security.krb5.internal.APRep(encoding));
    }

    public byte[] asn1Encode() throws KrbException {
        return JdkCall.run(message::asn1Encode);
    }
}
