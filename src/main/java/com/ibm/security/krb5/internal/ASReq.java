/*
 * Holds an AS-REQ in two forms: the request body this class was given, and the JDK message built
 * from it with the pre-authentication data. asn1Encode produces the bytes sent to the KDC.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

/** AS-REQ (RFC 4120, 5.4.1): pre-authentication data and the request body. */
public class ASReq {

    /**
     * Kept so that KrbAsRep can compare the reply's nonce with the one this body carries.
     */
    public final KDCReqBody reqBody;
    private final sun.security.krb5.internal.ASReq req;

    public ASReq(PAData[] pAData, KDCReqBody reqBody) throws IOException {
        this.reqBody = reqBody;
        req = new sun.security.krb5.internal.ASReq(pAData, reqBody);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        try {
            return req.asn1Encode();
        } catch (sun.security.krb5.Asn1Exception e) {
            // The JDK's Asn1Exception is rewrapped with its return code and cause.
            throw (Asn1Exception) new Asn1Exception(e.returnCode()).initCause(e);
        }
    }
}
