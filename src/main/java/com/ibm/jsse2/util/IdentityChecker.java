package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import sun.security.util.HostnameChecker;

/**
 * Matches a host name against the identity a certificate carries: type 1 by the TLS rules, type 2 by the LDAP rules.
 */
public final class IdentityChecker {

    private final HostnameChecker checker;

    private IdentityChecker(HostnameChecker checker) {
        this.checker = checker;
    }

    public static IdentityChecker getInstance(byte type) {
        return new IdentityChecker(HostnameChecker.getInstance(type));
    }

    public void match(String hostname, X509Certificate cert) throws CertificateException {
        checker.match(hostname, cert);
    }
}
