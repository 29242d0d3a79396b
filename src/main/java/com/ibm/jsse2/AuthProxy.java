package com.ibm.jsse2;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.Principal;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * The Kerberos/JAAS services that {@link ProviderBridge} hands on to an
 * implementation loaded by class name.
 */
public interface AuthProxy {

    Subject getSubject(AccessControlContext acc) throws LoginException;

    Subject getPrivilegedSubject(AccessControlContext acc) throws LoginException;

    SecretKey[] getSecretKeys(AccessControlContext acc) throws LoginException;

    String getKeyName(SecretKey key);

    String getPrincipalName(Principal p);

    Permission getPermission(String permClass, String permName);
}
