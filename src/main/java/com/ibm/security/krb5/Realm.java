package com.ibm.security.krb5;

/**
 * A Kerberos realm name.
 */
public class Realm extends sun.security.krb5.Realm {

    public Realm(String name) throws sun.security.krb5.RealmException {
        super(name);
    }
}
