package com.ibm.security.krb5;

/**
 * The KDC options of a ticket request (RFC 4120, 5.4.1), with the configured defaults
 * (forwardable, proxiable, renewable); the bit string is the JDK's.
 */
public class KDCOptions extends sun.security.krb5.internal.KDCOptions {
}
