/*
 * Wraps the JDK's KDC request body so it can be built from this package's options, names, times
 * and addresses; every argument goes unchanged to the JDK superclass constructor.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;

/** KDC-REQ-BODY (RFC 4120, 5.4.1): options, names, times, nonce, encryption types and addresses. */
public class KDCReqBody extends sun.security.krb5.internal.KDCReqBody {

    /**
     * The IOException comes from the superclass constructor, since nothing here checks or converts
     * the arguments first.
     */
    public KDCReqBody(KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes, HostAddresses addresses,
            sun.security.krb5.EncryptedData authorizationData, sun.security.krb5.internal.Ticket[] additionalTickets)
            throws IOException {
        super(options, cname, sname, from, till, rtime, nonce, eTypes, addresses, authorizationData, additionalTickets);
    }
}
