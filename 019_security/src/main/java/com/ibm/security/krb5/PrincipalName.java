package com.ibm.security.krb5;

/**
 * A Kerberos principal name with its realm.
 */
public class PrincipalName extends sun.security.krb5.PrincipalName {

    public PrincipalName(String name) throws sun.security.krb5.RealmException {
        super(name);
    }

    public PrincipalName(String name, int type) throws sun.security.krb5.RealmException {
        super(name, type);
    }

    /**
     * The principal's realm, or null if the name has none.
     */
    @Override
    public Realm getRealm() {
        try {
            return getRealmString() == null ? null : new Realm(getRealmString());
        } catch (sun.security.krb5.RealmException e) {
            return null;
        }
    }
}
