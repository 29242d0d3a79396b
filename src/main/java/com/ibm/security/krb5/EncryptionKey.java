package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.PAData;

/**
 * A Kerberos key (RFC 4120, 5.2.9): encryption type, key bytes and version number.
 * Keys made from a password (string-to-key) are the JDK's.
 */
public class EncryptionKey implements Cloneable {

    final sun.security.krb5.EncryptionKey key;

    EncryptionKey(sun.security.krb5.EncryptionKey key) {
        this.key = key;
    }

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this(new sun.security.krb5.EncryptionKey(keyValue, keyType, kvno));
    }

    public int getEType() {
        return key.getEType();
    }

    public EncryptionKey(int keyType, byte[] keyValue) {
        this(new sun.security.krb5.EncryptionKey(keyType, keyValue));
    }

    /**
     * The key's type, which is its encryption type (RFC 4120 5.2.9).
     */
    public int getKeyType() {
        return getEType();
    }

    public byte[] getBytes() {
        return key.getBytes();
    }

    public Integer getKeyVersionNumber() {
        return key.getKeyVersionNumber();
    }

    /** The key of a principal's password for an encryption type, salted as the KDC said (or by default). */
    public static EncryptionKey acquireSecretKey(PrincipalName cname, char[] password, int eType,
            PAData.SaltAndParams snp) throws KrbException {
        try {
            return new EncryptionKey(sun.security.krb5.EncryptionKey.acquireSecretKey(cname, password, eType, snp));
        } catch (sun.security.krb5.KrbException e) {
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }

    public static EncryptionKey acquireSecretKey(char[] password, String salt, int eType,
            PAData.SaltAndParams snp) throws KrbException {
        try {
            return new EncryptionKey(sun.security.krb5.EncryptionKey.acquireSecretKey(password, salt, eType,
                    snp == null ? null : snp.params));
        } catch (sun.security.krb5.KrbException e) {
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }

    /** The first key of the given encryption type, or null. */
    public static EncryptionKey findKey(int eType, EncryptionKey[] keys) {
        for (EncryptionKey k : keys) {
            if (k.getEType() == eType) {
                return k;
            }
        }
        return null;
    }

    public void destroy() {
        key.destroy();
    }

    @Override
    public Object clone() {
        return new EncryptionKey((sun.security.krb5.EncryptionKey) key.clone());
    }
}
