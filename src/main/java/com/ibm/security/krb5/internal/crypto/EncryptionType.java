/*
 * Declares what each encryption type supplies: its numbers and sizes, checksum computation, and
 * encryption and decryption in four forms, with or without an initial vector and a key usage.
 * Decryption returns nothing; the plain text is fetched afterwards with decryptedData, so the two
 * calls go in that order on the same object. Two static helpers read the configured default
 * encryption types through the JDK and turn its exceptions into this package's KrbException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type (RFC 3961): its sizes and numbers, encryption with
 * and without a key usage, and the checksum it computes.
 */
public abstract class EncryptionType {

    public abstract int eType();

    /**
     * Returns the result of the preceding decrypt call. How the argument is used is left to each
     * subclass.
     */
    public abstract byte[] decryptedData(byte[] data);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException;

    /**
     * Failures come as KrbApErrException or KrbCryptoException; on success the plain text is kept
     * for decryptedData.
     */
    public abstract void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException;

    /** The encryption types the krb5 configuration entry names (else the defaults), as the JDK reads them. */
    public static int[] getDefaults(String configName) throws KrbException {
        try {
            return sun.security.krb5.internal.crypto.EType.getDefaults(configName);
        } catch (sun.security.krb5.KrbException e) {
            // Only the return code is copied into the new exception, and the JDK exception is kept
            // as the cause.
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }

    /** The configured encryption types for which one of the keys exists. */
    public static int[] getDefaultsForKeys(String configName, EncryptionKey[] keys) throws KrbException {
        // Each key is rebuilt as a JDK EncryptionKey with the same bytes, type and version number.
        // The keys array and its entries must not be null.
        sun.security.krb5.EncryptionKey[] jdkKeys = new sun.security.krb5.EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            jdkKeys[i] = new sun.security.krb5.EncryptionKey(keys[i].getBytes(), keys[i].getEType(),
                    keys[i].getKeyVersionNumber());
        }
        try {
            return sun.security.krb5.internal.crypto.EType.getDefaults(configName, jdkKeys);
        } catch (sun.security.krb5.KrbException e) {
            // The JDK exception is converted the same way as in getDefaults.
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }
}
