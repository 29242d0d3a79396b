/*
 * Builds an AP-REQ authenticator from this package's types by converting the optional subkey into
 * the JDK's key type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import sun.security.krb5.internal.AuthorizationData;

/**
 * The authenticator of an AP-REQ (RFC 4120 5.5.1).
 */
public class Authenticator extends sun.security.krb5.internal.Authenticator {

    public Authenticator(PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime, EncryptionKey subKey,
            Integer seqNumber, AuthorizationData authorizationData) {
        // The subkey is rebuilt as a JDK key from its bytes, type and version number. A null
        // subKey passes through as null, and the authenticator then carries no subkey.
        super(cname, cksum, cusec, ctime, subKey == null ? null
                : new sun.security.krb5.EncryptionKey(subKey.getBytes(), subKey.getEType(), subKey.getKeyVersionNumber()),
                seqNumber, authorizationData);
    }
}
