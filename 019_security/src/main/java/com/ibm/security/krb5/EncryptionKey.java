package com.ibm.security.krb5;

/**
 * A Kerberos key: its bytes, encryption type and version number.
 */
public class EncryptionKey extends sun.security.krb5.EncryptionKey {

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        super(keyValue, keyType, kvno);
    }

    public EncryptionKey(int keyType, byte[] keyValue) {
        super(keyType, keyValue);
    }

    /**
     * The key's type, which is its encryption type (RFC 4120 5.2.9).
     */
    public int getKeyType() {
        return getEType();
    }
}
