/*
 * A KrbException for cryptographic failures. Both constructors pass this class's name to the
 * parent, along with either a message and its literal flag or a bundle key and its arguments.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a Kerberos cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = -1657367919979982250L;

    public KrbCryptoException(String message, boolean literal) {
        super(KrbCryptoException.class.getName(), message, literal);
    }

    public KrbCryptoException(String key, Object[] args) {
        super(KrbCryptoException.class.getName(), key, args);
    }
}
