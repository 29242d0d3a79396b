/*
 * Checks the simple chain validator from Validator.getInstance against fixed test certificates. It
 * covers the chains it completes to its trust anchor, the chains it refuses with a
 * CertChainException naming the certificate at fault, the purpose validator, type names it
 * rejects, and AlgorithmChecker2's strength suites together with caller-supplied constraints.
 */
package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.TestCerts.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.ibm.HiddenNameStop;

/** Chain validation with trust anchors, end-entity purpose checks, and the branches they rest on. */
class ValidatorTest {

    // The variant a trust manager passes is a hidden table entry: empty here.
    private static final String VARIANT = "";

    private static Validator simple(X509Certificate... trusted) {
        return Validator.getInstance(Validator.TYPE_SIMPLE, VARIANT, List.of(trusted));
    }

    /**
     * Calls validate with null for the three trailing arguments and returns the CertChainException
     * it must throw, so a test can check which certificate getCert reports; a normal return or
     * another exception fails the test.
     */
    private static CertChainException refused(Validator v, X509Certificate... chain) {
        return assertThrows(CertChainException.class, () -> v.validate(chain, null, null, null));
    }

    @Test
    void validatesChainToTrustAnchorAndRefusesOthers() throws Exception {
        Validator v = simple(ca);
        assertEquals(List.of(ca), List.copyOf(v.getTrustedCertificates()));
        // The leaf alone is completed with its anchor, giving the two-element chain {leaf, ca};
        // the same result comes with the auth type "EC" here and with null below.
        assertArrayEquals(new X509Certificate[] { leaf, ca }, v.validate(new X509Certificate[] { leaf }, null, null, "EC"));
        assertArrayEquals(new X509Certificate[] { leaf, ca }, v.validate(new X509Certificate[] { leaf, ca }, null, null, null));
        // a certificate sent after the trusted one is left out
        assertArrayEquals(new X509Certificate[] { leaf, ca }, v.validate(new X509Certificate[] { leaf, ca, expired }, null, null, null));
        // A certificate with no link to the anchor is refused without naming any certificate.
        assertNull(refused(v, stranger).getCert());
        // An empty chain is refused; only the CertificateException supertype is required.
        assertThrows(CertificateException.class, () -> v.validate(new X509Certificate[0], null, null, null));
    }

    @Test
    void refusesExpiredAnchorBrokenIssuerLinkAndExceededPathLength() throws Exception {
        assertSame(expired, refused(simple(expired), expired).getCert());
        // The leaf is named because the certificate after it is not its issuer.
        assertSame(leaf, refused(simple(stranger), leaf, stranger).getCert());
        // The longer chain fails at int2, the case the test name ties to an exceeded path length.
        assertSame(int2, refused(simple(ca), leaf2, int2, int1).getCert());
        // the empty variant equals the two hidden variants that skip the validity of the certificates below the anchor
        assertEquals(2, simple(ca).validate(new X509Certificate[] { expiredLeaf }, null, null, null).length);
    }

    @Test
    void purposeChecksStopAtHiddenPurposeNames() throws Exception {
        // the empty variant is the first hidden purpose, which checks nothing: server (auth type) and client (null) pass
        CertificatePurposeValidator generic = CertificatePurposeValidator.create(Validator.TYPE_SIMPLE, VARIANT);
        generic.validate(leaf, "EC");
        generic.validate(int1, null);
        // A named purpose is stricter than the empty variant: the same leaf and auth type are
        // refused.
        assertThrows(CertificateException.class,
                () -> CertificatePurposeValidator.create(Validator.TYPE_SIMPLE, "tls server").validate(leaf, "EC"));
    }

    @Test
    void hiddenNamesStopTypesAndThePkixValidator() {
        assertThrows(IllegalArgumentException.class, () -> Validator.getInstance("", VARIANT, List.of(ca)));
        // The PKIX type fails while PKIXChainBuilder initialises, with the message "key can't be
        // empty".
        HiddenNameStop.assertStopsInStaticInit("PKIXChainBuilder", "key can't be empty",
                () -> Validator.getInstance(Validator.TYPE_PKIX, VARIANT, List.of(ca)));
    }

    @Test
    void chainMeetsSecurityLevelsOfItsKeysAndSignatures() {
        X509Certificate[] chain = { leaf, ca }; // P-256 keys, SHA256withECDSA
        // P-256 keys signed with SHA-256 meet SP 800-131 strict and Suite B 128, but not Suite B
        // 192, which needs a larger curve and digest.
        assertTrue(AlgorithmChecker2.checkChain(chain, AlgorithmChecker2.ConstraintSuite.SP800_131_STRICT, null));
        assertTrue(AlgorithmChecker2.checkChain(chain, AlgorithmChecker2.ConstraintSuite.SUITEB_128, null));
        assertFalse(AlgorithmChecker2.checkChain(chain, AlgorithmChecker2.ConstraintSuite.SUITEB_192, null));
        // Refuses only algorithm names ending in "ECDSA" and allows every key, so only the chain's
        // signatures can fail.
        AlgorithmConstraints noEcdsa = new AlgorithmConstraints() {
            public boolean permits(Set<CryptoPrimitive> p, String alg, AlgorithmParameters ap) { return !alg.endsWith("ECDSA"); }
            public boolean permits(Set<CryptoPrimitive> p, Key key) { return true; }
            public boolean permits(Set<CryptoPrimitive> p, String alg, Key key, AlgorithmParameters ap) { return true; }
        };
        // Even the transitional suite fails, so the supplied constraints apply on top of the
        // suite's own rules.
        assertFalse(AlgorithmChecker2.checkChain(chain, AlgorithmChecker2.ConstraintSuite.SP800_131_TRANS, noEcdsa));
        assertThrows(CertChainException.class, () -> simple(ca).validate(chain, null, noEcdsa, null));
    }
}
