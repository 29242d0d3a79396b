package com.ibm.security.jgss;

/**
 * Names the kind of caller that asks the GSS code for credentials.
 */
public class GSSCaller {

    public static final GSSCaller CALLER_SSL_CLIENT = new GSSCaller();

    private GSSCaller() {
    }
}
