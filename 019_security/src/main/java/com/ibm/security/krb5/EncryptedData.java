package com.ibm.security.krb5;

import java.io.IOException;

/**
 * Kerberos EncryptedData (RFC 4120, 5.2.9): a text encrypted under a key for a key usage.
 * The encryption types themselves are the JDK's.
 */
public class EncryptedData {

    final sun.security.krb5.EncryptedData data;

    EncryptedData(sun.security.krb5.EncryptedData data) {
        this.data = data;
    }

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        try {
            data = new sun.security.krb5.EncryptedData(key.key, plain, usage);
        } catch (sun.security.krb5.KrbException e) {
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }

    public int getEType() {
        return data.getEType();
    }

    /** Decrypts and returns the text without its padding. */
    byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        try {
            return data.reset(data.decrypt(key.key, usage));
        } catch (sun.security.krb5.KrbException e) {
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        try {
            return data.asn1Encode();
        } catch (sun.security.krb5.Asn1Exception e) {
            throw (Asn1Exception) new Asn1Exception(e.returnCode()).initCause(e);
        }
    }
}
