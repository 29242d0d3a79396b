package com.ibm.security.krb5;

/**
 * A Kerberos checksum (RFC 4120 5.2.9); the JDK's Checksum computes it.
 */
public class Checksum extends sun.security.krb5.Checksum {

    public Checksum(byte[] data, int type) {
        super(data, type);
    }

    /**
     * Computes the keyed checksum of the given type over data.
     */
    public Checksum(int type, byte[] data, EncryptionKey key, int usage) throws sun.security.krb5.KrbException {
        super(type, data, key.key, usage);
    }
}
