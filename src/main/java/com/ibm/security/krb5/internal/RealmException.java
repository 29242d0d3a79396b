package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm name that is not valid or not known.
 */
public class RealmException extends KrbException {

    public RealmException(int code, String message) {
        super(code, message, true);
    }
}
