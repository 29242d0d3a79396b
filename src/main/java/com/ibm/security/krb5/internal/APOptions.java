package com.ibm.security.krb5.internal;

/**
 * The options of an AP-REQ (RFC 4120 5.5.1).
 */
public class APOptions extends sun.security.krb5.internal.APOptions {
}
