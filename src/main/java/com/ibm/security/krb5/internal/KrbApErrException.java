package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An error found while checking a Kerberos application message (a KRB_AP_ERR code).
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 8457120374629385746L;

    public KrbApErrException(int code) {
        super(KrbApErrException.class.getName(), code);
    }

    public KrbApErrException(int code, String key, Object[] args) {
        super(KrbApErrException.class.getName(), code, key, args);
    }
}
