// Stand-in for the outside certificate info: the JDK's X509CertInfo does the work.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.CertificateException;

public class X509CertInfo {

    private final sun.security.x509.X509CertInfo info;

    X509CertInfo(sun.security.x509.X509CertInfo info) {
        this.info = info;
    }

    public Object get(String name) throws CertificateException, IOException {
        Object value = info.get(name);
        // Only extension sets are rewrapped; other values stay the JDK's own objects.
        if (value instanceof sun.security.x509.CertificateExtensions) {
            return new CertificateExtensions((sun.security.x509.CertificateExtensions) value);
        }
        return value;
    }
}
