/*
 * Implements AuthProxy with the JDK Kerberos classes. It finds the Subject bound to an access
 * control context, either directly or inside a privileged block, and reads that Subject's
 * KerberosKey private credentials. It also names keys and principals and builds ServicePermission
 * objects.
 */
package com.ibm.jsse2.kerberos;

import com.ibm.jsse2.AuthProxy;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.Principal;
import java.security.PrivilegedAction;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.ServicePermission;

/**
 * The Kerberos side of the TLS provider, reached through ProviderBridge: the
 * Subject of a context, its long-term keys and the service permissions.
 */
public final class KerberosAuthProxy implements AuthProxy {

    @Override
    public Subject getSubject(AccessControlContext acc) {
        return Subject.getSubject(acc);
    }

    @Override
    public Subject getPrivilegedSubject(final AccessControlContext acc) {
        // Runs privileged, so fetching the Subject relies on this code's permissions and not on
        // those of every caller on the stack.
        return AccessController.doPrivileged(new PrivilegedAction<Subject>() {
            @Override
            public Subject run() {
                return Subject.getSubject(acc);
            }
        });
    }

    @Override
    public SecretKey[] getSecretKeys(AccessControlContext acc) {
        Subject subject = getPrivilegedSubject(acc);
        // No Subject gives null rather than an empty array. A Subject with no KerberosKey
        // credentials gives an empty array.
        return subject == null ? null
                : subject.getPrivateCredentials(KerberosKey.class).toArray(new SecretKey[0]);
    }

    @Override
    public String getKeyName(SecretKey key) {
        // The key must be a KerberosKey; any other SecretKey throws ClassCastException here.
        return ((KerberosKey) key).getPrincipal().getName();
    }

    @Override
    public String getPrincipalName(Principal p) {
        return p.getName();
    }

    @Override
    public Permission getPermission(String principalName, String action) {
        return new ServicePermission(principalName, action);
    }
}
