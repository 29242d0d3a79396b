package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

/**
 * Replacement for the outside certificate implementation: the type the callers test for, the self-issued test,
 * and a certificate parsed by the JDK's implementation whose parts are read by name.
 */
public abstract class X509CertImpl extends sun.security.x509.X509CertImpl {

    private X509CertImpl(byte[] encoded) throws CertificateException {
        super(encoded);
    }

    public abstract Object getExtension(ObjectIdentifier id);

    public static boolean isSelfIssued(X509Certificate cert) {
        return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }

    public static X509CertImpl toImpl(X509Certificate cert) throws CertificateException {
        if (cert instanceof X509CertImpl) {
            return (X509CertImpl) cert;
        }
        return new X509CertImpl(cert.getEncoded()) {
            // the JDK's extension object for the identifier, or null
            @Override
            public Object getExtension(ObjectIdentifier id) {
                try {
                    return getExtension(sun.security.util.ObjectIdentifier.of(id.toString()));
                } catch (IOException e) {
                    return null;
                }
            }
        };
    }

    @Override
    public Object get(String name) throws CertificateParsingException {
        Object value = super.get(name);
        if (value instanceof sun.security.x509.X509CertInfo) {
            return new X509CertInfo((sun.security.x509.X509CertInfo) value);
        }
        return value;
    }
}
