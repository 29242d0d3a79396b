package com.ibm.security.krb5;

import java.io.IOException;

import sun.security.krb5.internal.crypto.EType;

/**
 * Kerberos encrypted data (RFC 4120 5.2.9); the JDK's encryption types
 * encrypt it.
 */
public class EncryptedData extends sun.security.krb5.EncryptedData {

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        this(key, plain, null, usage);
    }

    public EncryptedData(EncryptionKey key, byte[] plain, byte[] iv, int usage) throws KrbException {
        super(key.getEType(), key.getKeyVersionNumber(), encrypt(key, plain, iv, usage));
    }

    public EncryptedData(int eType, Integer kvno, byte[] cipher) {
        super(eType, kvno, cipher);
    }

    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        try {
            return super.decrypt(key.key, usage);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    /**
     * The decrypted data without its padding: an ASN.1 encoding (encoded) is
     * cut to its own length, other data is left as it is.
     */
    public byte[] reset(byte[] data, boolean encoded) {
        return encoded ? reset(data) : data;
    }

    private static byte[] encrypt(EncryptionKey key, byte[] plain, byte[] iv, int usage) throws KrbException {
        try {
            EType type = EType.getInstance(key.getEType());
            return iv == null ? type.encrypt(plain, key.getBytes(), usage)
                    : type.encrypt(plain, key.getBytes(), iv, usage);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    /**
     * Whether the type is one of the single-DES types (des-cbc-crc, -md4, -md5).
     */
    public static boolean isDesEncType(int eType) {
        return eType == ETYPE_DES_CBC_CRC || eType == ETYPE_DES_CBC_MD4 || eType == ETYPE_DES_CBC_MD5;
    }

    public static boolean isRc4HMacEncType(int eType) {
        return eType == ETYPE_ARCFOUR_HMAC || eType == ETYPE_ARCFOUR_HMAC_EXP;
    }

    @Override
    public byte[] asn1Encode() throws IOException {
        try {
            return super.asn1Encode();
        } catch (sun.security.krb5.Asn1Exception e) {
            throw new IOException(e);
        }
    }
}
