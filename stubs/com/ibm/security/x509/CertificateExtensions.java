// Stand-in for the outside certificate extension set: the JDK's CertificateExtensions does the work.
package com.ibm.security.x509;

import java.util.Collection;

public class CertificateExtensions {

    private final sun.security.x509.CertificateExtensions extensions;

    CertificateExtensions(sun.security.x509.CertificateExtensions extensions) {
        this.extensions = extensions;
    }

    public Collection<sun.security.x509.Extension> getAllExtensions() {
        return extensions.getAllExtensions();
    }
}
