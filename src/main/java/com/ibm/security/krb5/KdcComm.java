package com.ibm.security.krb5;

import java.io.IOException;

/**
 * Sends a request to the KDCs the krb5 configuration names for a realm (UDP or TCP,
 * with retries) and returns the answer; the transport is the JDK's.
 */
final class KdcComm {

    private final sun.security.krb5.KdcComm comm;

    KdcComm(String realm) throws KrbException {
        try {
            comm = new sun.security.krb5.KdcComm(realm);
        } catch (sun.security.krb5.KrbException e) {
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }

    byte[] send(byte[] request) throws IOException, KrbException {
        try {
            return comm.send(request);
        } catch (sun.security.krb5.KrbException e) {
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }
}
