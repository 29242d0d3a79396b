package com.ibm.security.krb5;

/**
 * A Kerberos principal name with its realm (RFC 4120, 6.2). Parsing, matching,
 * the default salt and the ASN.1 form are the JDK's own principal name.
 */
public class PrincipalName extends sun.security.krb5.PrincipalName {

    public PrincipalName(String name) throws KrbException {
        this(parse(name));
    }

    public PrincipalName(int nameType, String[] names, String realm) throws KrbException {
        this(make(nameType, names, realm));
    }

    PrincipalName(sun.security.krb5.PrincipalName name) {
        super(name.getNameType(), name.getNameStrings(), name.getRealm());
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

    /** The ticket-granting service of a realm: krbtgt/service@realm. */
    public static PrincipalName tgsService(String service, String realm) {
        try {
            return new PrincipalName(sun.security.krb5.PrincipalName.tgsService(service, realm));
        } catch (sun.security.krb5.KrbException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static sun.security.krb5.PrincipalName parse(String name) throws KrbException {
        try {
            return new sun.security.krb5.PrincipalName(name);
        } catch (sun.security.krb5.KrbException e) {
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }

    private static sun.security.krb5.PrincipalName make(int nameType, String[] names, String realm)
            throws KrbException {
        try {
            return new sun.security.krb5.PrincipalName(nameType, names, new sun.security.krb5.Realm(realm));
        } catch (sun.security.krb5.KrbException e) {
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }
}
