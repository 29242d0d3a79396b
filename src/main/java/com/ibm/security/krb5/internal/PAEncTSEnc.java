/*
 * Encodes a PA-ENC-TS-ENC through the JDK class, turning the JDK's ASN.1 exception into this
 * package's Asn1Exception.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

/** PA-ENC-TS-ENC (RFC 4120, 5.2.7.2): the client's current time, to be encrypted as pre-authentication. */
public class PAEncTSEnc {

    private final sun.security.krb5.internal.PAEncTSEnc timestamp = new sun.security.krb5.internal.PAEncTSEnc();

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        try {
            return timestamp.asn1Encode();
        } catch (sun.security.krb5.Asn1Exception e) {
            // Only the return code carries over, and the JDK exception stays as the cause.
            throw (Asn1Exception) new Asn1Exception(e.returnCode()).initCause(e);
        }
    }
}
