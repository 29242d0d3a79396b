package com.ibm.security.krb5.internal;

/**
 * A KRB-ERROR message from the KDC (RFC 4120, 5.9.1), carried by a KrbException.
 */
public class KRBError {
}
