package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the trusted certificates out of a key store.
 */
public final class KeyStoreUtil {

    private KeyStoreUtil() {
    }

    /**
     * Returns the X.509 certificates of the trusted-certificate entries and the first certificates of the key
     * entries of the store.
     */
    public static Collection<X509Certificate> getTrustedCertificates(KeyStore ks) throws KeyStoreException {
        Set<X509Certificate> set = new HashSet<X509Certificate>();
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            if (ks.isCertificateEntry(alias) || ks.isKeyEntry(alias)) {
                Certificate cert = ks.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    set.add((X509Certificate) cert);
                }
            }
        }
        return set;
    }
}
