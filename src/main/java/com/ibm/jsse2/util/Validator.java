package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Base of the chain validators: picks the simple or the PKIX validator by type, builds and validates a chain with
 * it, then checks the end entity for the purpose the variant names.
 */
public abstract class Validator {

    static final String TYPE_SIMPLE = "Simple";

    static final String TYPE_PKIX = "PKIX";

    static final X509Certificate[] emptyChain = new X509Certificate[0];

    final String variant;

    volatile Date validationDate;

    private final CertificatePurposeValidator purposeValidator;

    Validator(String type, String variant) {
        this.variant = variant;
        this.purposeValidator = CertificatePurposeValidator.create(type, variant);
    }

    public static Validator getInstance(String type, String variant, Collection<X509Certificate> trustedCerts) {
        if (type.equals(TYPE_SIMPLE)) {
            return new CertChainValidator(variant, trustedCerts);
        } else if (type.equals(TYPE_PKIX)) {
            return new PKIXChainBuilder(variant, trustedCerts);
        }
        throw new IllegalArgumentException(type);
    }

    public static Validator getInstance(String type, String variant, PKIXBuilderParameters params) {
        if (!type.equals(TYPE_PKIX)) {
            throw new IllegalArgumentException(type);
        }
        return new PKIXChainBuilder(variant, params);
    }

    public abstract Collection<X509Certificate> getTrustedCertificates();

    /**
     * Validates the chain and checks its end entity.
     *
     * @return The validated chain, ending with the trusted certificate.
     */
    public X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException {
        chain = buildChain(chain, otherCerts, constraints, parameter);
        purposeValidator.validate(chain[0], parameter);
        return chain;
    }

    abstract X509Certificate[] buildChain(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException;
}
