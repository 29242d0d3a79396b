/*
 * Wraps the JDK's AP-REQ message. It is either built from options, a ticket and an already
 * encrypted authenticator, or parsed from received bytes. Parsing and encoding go through
 * JdkCall.run, which is declared to throw KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A AP-REQ (RFC 4120 5.5.1) message; the JDK's APReq reads and writes its encoding.
 */
public class APReq {

    private final sun.security.krb5.internal.APReq message;

    public APReq(APOptions options, Ticket ticket, com.ibm.security.krb5.EncryptedData authenticator) {
        message = new sun.security.krb5.internal.APReq(options, ticket, authenticator);
    }

    public APReq(byte[] encoding) throws KrbException {
        message = JdkCall.run(() -> new sun.security.krb5.internal.APReq(encoding));
    }

    public byte[] asn1Encode() throws KrbException {
        return JdkCall.run(message::asn1Encode);
    }
}
