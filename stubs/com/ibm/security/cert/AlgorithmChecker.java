/*
 * Checks run in reverse order only: init resets the previous key to the anchor's, and each check
 * tests the signature name alone, then with the previous key, then the certificate's own key, and
 * passes that key on. The constructor taking a timestamp has no anchor key, so its first
 * certificate skips the middle test.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.Timestamp;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import sun.security.util.DisabledAlgorithmConstraints;

/**
 * Replacement for the outside algorithm checker: each certificate's signature algorithm, signing key and public key
 * must be permitted by the constraints (the JDK's certificate-path constraints when none are given).
 */
public class AlgorithmChecker extends PKIXCertPathChecker {

    private static final Set<CryptoPrimitive> SIGNATURE = Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));

    private final AlgorithmConstraints constraints;
    private final PublicKey anchorKey;
    private PublicKey prevKey;

    public AlgorithmChecker(TrustAnchor anchor) {
        this(anchor, DisabledAlgorithmConstraints.certPathConstraints());
    }

    public AlgorithmChecker(TrustAnchor anchor, AlgorithmConstraints constraints) {
        this.constraints = constraints;
        this.anchorKey = anchor.getTrustedCert() != null ? anchor.getTrustedCert().getPublicKey() : anchor.getCAPublicKey();
        this.prevKey = anchorKey;
    }

    public AlgorithmChecker(AlgorithmConstraints constraints, Timestamp jarTimestamp, String variant) {
        this.constraints = constraints;
        this.anchorKey = null;
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        if (forward) {
            throw new CertPathValidatorException("forward checking not supported");
        }
        prevKey = anchorKey;
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        X509Certificate x509 = (X509Certificate) cert;
        PublicKey key = x509.getPublicKey();
        String sigAlg = x509.getSigAlgName();
        if (!constraints.permits(SIGNATURE, sigAlg, null)
                || (prevKey != null && !constraints.permits(SIGNATURE, sigAlg, prevKey, null))
                || !constraints.permits(SIGNATURE, key)) {
            throw new CertPathValidatorException("Algorithm constraints check failed: " + sigAlg,
                    null, null, -1, CertPathValidatorException.BasicReason.ALGORITHM_CONSTRAINED);
        }
        prevKey = key;
    }
}
