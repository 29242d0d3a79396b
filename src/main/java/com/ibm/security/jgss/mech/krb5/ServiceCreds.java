package com.ibm.security.jgss.mech.krb5;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

/**
 * The long-term keys an acceptor holds for its service principals.
 */
public final class ServiceCreds {

    private final KerberosPrincipal name;
    private final SecretKey[] keys;

    /**
     * Keys bound to one service name, or (name null) to whatever principals they belong to.
     */
    public ServiceCreds(KerberosPrincipal name, SecretKey[] keys) {
        this.name = name;
        this.keys = keys;
    }

    /**
     * The bound service name, or null.
     */
    public String getName() {
        return name == null ? null : name.getName();
    }

    /**
     * The Kerberos keys of the principal.
     */
    public KerberosKey[] getKKeys(KerberosPrincipal principal) {
        List<KerberosKey> found = new ArrayList<>();
        for (SecretKey k : keys) {
            if (k instanceof KerberosKey && ((KerberosKey) k).getPrincipal().equals(principal)) {
                found.add((KerberosKey) k);
            }
        }
        return found.toArray(new KerberosKey[0]);
    }
}
