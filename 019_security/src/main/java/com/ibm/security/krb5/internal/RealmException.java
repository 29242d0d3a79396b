package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/** A missing or wrong realm. */
public class RealmException extends KrbException {

    private static final long serialVersionUID = -9100385213693792864L;

    public RealmException(int code, String key) {
        super(RealmException.class.getName(), code, key, null);
    }
}
