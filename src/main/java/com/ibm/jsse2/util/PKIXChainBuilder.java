/*
 * Builds and validates X.509 certificate chains with the standard PKIX CertPathBuilder and
 * CertPathValidator. Both constructors collect a set of anchor certificates, an index of their
 * public keys by subject name, PKIX builder parameters and a certificate factory. buildChain works
 * on a clone of those parameters and tries shortcuts first: it returns a first certificate that is
 * already in the set, or it walks the subject and issuer links until a certificate or key in the
 * index is reached and then validates only the prefix before it. If no shortcut applies, it either
 * fails with a reported cause or searches for a path with buildPath. Every successful result
 * passes through appendTrustAnchor, which runs CA checks on the anchor certificate and appends it
 * to the path.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;
import sun.security.action.GetPropertyAction;

/**
 * PKIX based certificate chain builder.
 */

public final class PKIXChainBuilder extends Validator {
    
    /** Revocation setting used for the revocation-checking modes */
    private final static boolean revocationEnabled;
    private final static boolean enabledByDefault = true;
    /**
     * Set once in the static initializer from a system property; when true, checkCaCertificate
     * accepts any anchor certificate without checks.
     */
    private final static boolean skipConstraintChecks;

    /**
     * Certificates used for the fast lookups in buildChain; the first constructor may hold the
     * caller's own Set instance.
     */
    private final Set<X509Certificate> trustedCerts;
    private final PKIXBuilderParameters builderParams;
    /**
     * Holds -1 until validatePath runs, then the length of the path it last submitted, even if
     * that validation threw; buildPath does not change it.
     */
    private int pathLength = -1;
    /**
     * Maps each subject name to every public key seen for it, so several anchors with the same
     * name but different keys are all kept.
     */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;
    private final CertificateFactory certFactory;

    /** If true, issuer signatures are verified against the keys in keysBySubject */
    private final boolean verifySignatures;

    /**
     * Lookup table of decoded text constants; every use elsewhere indexes it, so it must be filled
     * before any other static setup runs.
     */
    private static final String[] strings;

    static {
        // This array must be assigned before the two statements below, because both of them read
        // entries from it.
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode("")
        };
        // GetBooleanAction reads the named system property inside a privileged block and yields
        // true only when its value is "true", ignoring case.
        revocationEnabled = Boolean.valueOf(
                AccessController.doPrivileged(new GetBooleanAction(strings[20])));
        skipConstraintChecks =
                isFlagPropertyEnabled();
    }

    /**
     * Decode an embedded string by XOR with a repeating five value key.
     */
    private static String decode(String encoded) {
        // Each character is XORed with one of five values chosen by its position modulo 5, so
        // position 7 uses the same value as position 2.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded text the same instance, which matters for the reference
        // comparisons in configureRevocation.
        return new String(chars).intern();
    }
    
    private static boolean isFlagPropertyEnabled() {
        // The flag counts as set when the property exists and is either empty or equals
        // strings[13], ignoring case; if the property is absent the result is false.
        String p = GetPropertyAction.privilegedGetProperty(strings[14]);
        return p != null && (p.isEmpty() || p.equalsIgnoreCase(strings[13]));
    }

    /**
     * Create the PKIX Builder and validator. Configure revocation checking.
     * 
     * @param revocationMode revocation mode name
     * @param trustedCerts Set of certs for fast path.
     */
    PKIXChainBuilder(String revocationMode, Collection<X509Certificate> trustedCerts) {
        super(strings[8], revocationMode);
        // A Set argument is stored as the same instance, not copied; any other collection is
        // copied into a HashSet, which drops duplicates.
        if (trustedCerts instanceof Set<?>) {
            this.trustedCerts = (Set<X509Certificate>)trustedCerts;
        } else {
            Set<X509Certificate> trustedSet = new HashSet<X509Certificate>(trustedCerts);
            this.trustedCerts = trustedSet;
        }
        
        // Each anchor wraps a full certificate with no name constraints, so later results always
        // carry a certificate for appendTrustAnchor.
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (X509Certificate trustedCert : trustedCerts) {
            anchors.add(new TrustAnchor(trustedCert, null));
        }

        try {
            // PKIXBuilderParameters rejects an empty anchor set, so an empty trustedCerts makes
            // construction fail with a RuntimeException.
            this.builderParams = new PKIXBuilderParameters(anchors, null);
        } catch (InvalidAlgorithmParameterException iae) {
            throw new RuntimeException(strings[4] + iae.toString(), iae);
        }
        
        // This must run after builderParams is assigned, because configureRevocation writes into
        // it.
        configureRevocation(revocationMode);

        // For example, two anchors both with subject CN=X and keys K1 and K2 give the single entry
        // CN=X mapped to [K1, K2].
        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for(X509Certificate trustedCert : trustedCerts) {
            X500Principal subject = trustedCert.getSubjectX500Principal();
            List<PublicKey> keys;
            if (this.keysBySubject.containsKey(subject)) {
                keys = this.keysBySubject.get(subject);
            } else {
                keys = new ArrayList<PublicKey>();
                this.keysBySubject.put(subject, keys);
            }
            keys.add(trustedCert.getPublicKey());
        }
        final CertificateFactory factory;
        try {
            // A missing certificate type or provider is turned into an unchecked exception, so
            // construction either finishes with a factory or fails.
            factory = CertificateFactory.getInstance(strings[2], strings[6]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[7], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[3], e);
        }
        this.certFactory = factory;
        // Compared with equals, so revocationMode must not be null; this flag controls
        // verifyWithAnyKey and the failure branch of buildChain.
        this.verifySignatures = revocationMode.equals(strings[5]);
    }

    /**
     * Create the PKIX Builder and validator from existing builder parameters.
     * 
     * @param revocationMode revocation mode name
     * @param parms Builder parameters 
     */
    PKIXChainBuilder(String revocationMode, PKIXBuilderParameters parms) {
        super(strings[8], revocationMode);
        this.trustedCerts = new HashSet<X509Certificate>();
        // Anchors that carry only a name and key have no certificate, so they are left out of
        // trustedCerts and keysBySubject and take part only in the PKIX path search.
        for (TrustAnchor anchor: parms.getTrustAnchors()) {
            X509Certificate trustedCert = anchor.getTrustedCert();
            if (trustedCert != null) {
                this.trustedCerts.add(trustedCert);
            }
        }
        
        // The given parameters are kept as they are; unlike the other constructor,
        // configureRevocation is not called, so their revocation setting is left unchanged.
        this.builderParams = parms;        

        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for(X509Certificate trustedCert : this.trustedCerts) {
            X500Principal subject = trustedCert.getSubjectX500Principal();
            List<PublicKey> keys;
            if (this.keysBySubject.containsKey(subject)) {
                keys = this.keysBySubject.get(subject);
            } else {
                keys = new ArrayList<PublicKey>();
                this.keysBySubject.put(subject, keys);
            }
            keys.add(trustedCert.getPublicKey());
        }
        final CertificateFactory factory;
        try {
            factory = CertificateFactory.getInstance(strings[2], strings[6]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[7], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[3], e);
        }
        this.certFactory = factory;
        this.verifySignatures = revocationMode.equals(strings[5]);
    }

    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return this.trustedCerts;
    }

    /**
     * Get length of the last path submitted for validation.
     * @return integer >= 0 or -1 if no cert path was validated.
     */
    public int getPathLength() {
        return this.pathLength;
    }

    /**
     * Set revocation checking for the given revocation mode
     * 
     * @param revocationMode revocation mode name
     */
    private void configureRevocation(String revocationMode) {
        // These are reference comparisons, so revocation follows the static setting only when the
        // caller passes the same interned instance; in every other case revocation is turned off.
        if (revocationMode == strings[0]
                || revocationMode == strings[1]) {
            this.builderParams.setRevocationEnabled(revocationEnabled);
        } else {
            this.builderParams.setRevocationEnabled(false);
        }
            
    }
    
    public PKIXBuilderParameters getBuilderParameters() {
        return this.builderParams;
    }
    
    @Override
    X509Certificate[] buildChain(X509Certificate[] unvalidated, 
            Collection<X509Certificate> otherCerts,
            AlgorithmConstraints constraints,
            /* @Nullable */ Object messageInfo)
    throws CertificateException {
        
        if (unvalidated == null || unvalidated.length == 0)
            throw new CertificateException(strings[19]); 

        // PKIXParameters.clone gives an independent copy, so the checker, date, anchors and cert
        // store added below never change the shared builderParams.
        PKIXBuilderParameters buildParams = 
            (PKIXBuilderParameters)this.builderParams.clone();

        if (constraints != null) {
            AlgorithmChecker checker = new AlgorithmChecker(constraints, null, variant);
            buildParams.addCertPathChecker(checker);
        }
       
        /* Optimization: look for certificate chain with known subject/issuer
         * sequence of names that we can validate.
         */
        X500Principal prevIssuer = null;
        // Element 0 is treated as the end entity, and each later element must be named as the
        // issuer of the element before it.
        for (int i = 0; i < unvalidated.length; ++i) {
            X509Certificate cert = unvalidated[i];
            X500Principal subject = cert.getSubjectX500Principal();

            /* On the first certificate presented ...*/
            if (i == 0) {
                // A first certificate that is itself in the set is returned alone, without any
                // validation.
                if (this.trustedCerts.contains(cert))
                    return new X509Certificate[] { unvalidated[0] };
            } else {
                // A broken name link means the array is not an ordered chain, so the PKIX builder
                // has to search for one.
                if (!subject.equals(prevIssuer)) {
                    // signature verification optimization must fail
                    return buildPath(unvalidated, otherCerts, buildParams);
                } 
                
                // Signature verification optimization

                // Is this cert a trusted cert (trust anchors too)
                if (this.trustedCerts.contains(cert) || 
                        (this.keysBySubject.containsKey(subject) && 
                        this.keysBySubject.get(subject).contains(cert.getPublicKey()))) {
                    // signature verification optimization success
                    X509Certificate[] sub = new X509Certificate[i];
                    // Only the certificates before index i are validated, because the validator is
                    // expected to find certificate i, or its key, among the anchors; for example,
                    // with [A, B, C] where B matches, just [A] is validated.
                    System.arraycopy(unvalidated, 0,  sub, 0,  i);
                    return validatePath(sub, buildParams);
                }
                // signature verification optimization continues here
            }            
            // A match here compares public keys with equals and does not call verifyWithAnyKey, so
            // it does not depend on verifySignatures.
            prevIssuer = cert.getIssuerX500Principal();
        }

        X509Certificate leaf = unvalidated[unvalidated.length - 1];
        X500Principal issuer = leaf.getIssuerX500Principal();
        X500Principal subject = leaf.getSubjectX500Principal();
       
        // Once every link matched, the last certificate's issuer is looked up; if a key in the
        // index passes verifyWithAnyKey, the whole array is validated.
        if (this.keysBySubject.containsKey(issuer) 
              &&
                verifyWithAnyKey(this.keysBySubject.get(issuer), leaf)
            ) {
            return validatePath(unvalidated, buildParams);
        }
        // In this mode no path search is attempted, so a chain that reaches this point always ends
        // in an exception.
        if (verifySignatures) {
            // A single-certificate array has nothing to validate against itself and goes straight
            // to NO_CHAIN.
            if (unvalidated.length > 1) {
                X509Certificate[] sub = 
                    new X509Certificate[unvalidated.length - 1];
                System.arraycopy(unvalidated, 0,  sub, 0,  sub.length);
                try {
                    Set<TrustAnchor> anchors = Collections.singleton(
                            new TrustAnchor(
                                    unvalidated[unvalidated.length - 1], null));
                    // The last certificate becomes the only anchor for the prefix before it, so a
                    // signature or validity error inside the prefix is raised as the cause.
                    buildParams.setTrustAnchors(anchors);
                } catch (InvalidAlgorithmParameterException e) {
                    throw new CertChainException(e.toString(), e);
                }
                // Validate against the last certificate as the only anchor
                // so that a validation error is reported if there is one
                validatePath(sub, buildParams);
            }

            // Reached even when the prefix validation above succeeds, because the last certificate
            // is still not linked to any anchor in the index.
            throw new CertChainException(CertChainException.NO_CHAIN);
        } else {
            // Our last hope for vindication is to build a path
            return buildPath(unvalidated, otherCerts, buildParams);
        }
    }

    private boolean verifyWithAnyKey(List<PublicKey> keys, X509Certificate cert) {
        // The first key whose verify call does not throw gives true; if every key fails, or the
        // list is empty, the result is false.
        if (this.verifySignatures) {
            for (PublicKey key : keys) {
                try {
                    cert.verify(key);
                    return true;
                } catch (Exception e) {
                    // ignored
                }
            }
        } else {
            // Without signature checking, finding the issuer name in the index is enough.
            return true;
        }
        return false;
    }

    private static X509Certificate[] appendTrustAnchor(/* @NonNull */ CertPath cp, 
            TrustAnchor trustAnchor) 
    throws CertificateException {

        // The anchor must carry a certificate; a TrustAnchor built from a name and key alone is
        // rejected here.
        X509Certificate trustCert = trustAnchor.getTrustedCert();
        if (trustCert == null) {
            throw new CertChainException(strings[15]);
        }
        // The anchor certificate is checked as a CA before it is added to the result.
        checkCaCertificate(trustCert);
               
        List<? extends Certificate> chain = cp.getCertificates();
        // The array has one extra slot, so toArray fills the path certificates in order and the
        // anchor goes last; a path of 2 gives indices 0 and 1, with the anchor at 2.
        X509Certificate[] unvalidated = new X509Certificate[chain.size() + 1];
        chain.toArray(unvalidated);
        unvalidated[unvalidated.length - 1] = trustCert;
        
        return unvalidated;
    }

    /**
     * Set the validation date, if one is configured, in build params.
     * 
     * @param buildParams parameters to update
     */
    private void applyDate(PKIXBuilderParameters buildParams) {
        Date date = this.validationDate;
        if (date != null) {
            buildParams.setDate(date);
        }
    }

    private X509Certificate[] validatePath(X509Certificate[] unvalidated,
            PKIXBuilderParameters params)
    throws CertificateException {
        
        try {
            // The configured validation date, if any, replaces the current time for the validity
            // checks below.
            applyDate(params);
            final CertPathValidator validator = 
                CertPathValidator.getInstance(strings[8], strings[10]);            
            
            final CertPath cp = this.certFactory.generateCertPath(Arrays.asList(unvalidated));
            // Assigned before validate runs, so a failed validation still updates the recorded
            // length.
            this.pathLength = unvalidated.length;
            PKIXCertPathValidatorResult result = 
                (PKIXCertPathValidatorResult)validator.validate(cp, params);
            
            // The validator's path leaves out the anchor, so it is added back to return the full
            // chain.
            return appendTrustAnchor(cp, result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new CertChainException(strings[12] + e.toString(), e); 
        }
    }

    private static void checkCaCertificate(X509Certificate cacert) 
    throws CertChainException {
        
        if (skipConstraintChecks) {
            // checks disabled by property
        } else if (cacert.getVersion() < 3) {
            // ignore check
        } else if (cacert.getBasicConstraints() == -1) {
            // getBasicConstraints returns -1 when the certificate is not a CA, so version 3
            // anchors without the CA flag are rejected.
            throw new CertChainException(strings[16]
                    + cacert.getSubjectX500Principal() + strings[17]);
        } else {
            final boolean keyCertSign[] = cacert.getKeyUsage();
            // Bit 5 of the key usage array is keyCertSign; a certificate with no key usage
            // extension returns null and passes.
            if (keyCertSign != null && !keyCertSign[5]) {
                throw new CertChainException(strings[16]
                        + cacert.getSubjectX500Principal() + strings[18]);
            }
        }
    }

    /**
     * Build a path using supplied certificates
     * and available trust anchors
     * @param unvalidated certificates presented, target first
     * @param otherCerts additional certificates, may be null
     * @param buildParams builder parameters
     * @return the built chain ending with the trust anchor certificate
     * @throws CertificateException if no path can be built
     */
    private X509Certificate[] buildPath(X509Certificate[] unvalidated,
            Collection<X509Certificate> otherCerts,
            PKIXBuilderParameters buildParams)
    throws CertificateException {
        
        try {
            applyDate(buildParams);
            // leaf target certificate
            X509CertSelector targetConstraints = new X509CertSelector();
            // The path search is aimed at element 0 as the end entity, unlike the name walk in
            // buildChain, which ends at the last element.
            targetConstraints.setCertificate(unvalidated[0]);
            buildParams.setTargetCertConstraints(targetConstraints);

            // The search may use every presented certificate plus any others supplied, in any
            // order.
            final Collection<X509Certificate> allPossibleCerts = 
                new ArrayList<X509Certificate>();
            allPossibleCerts.addAll(Arrays.asList(unvalidated));
            
            if (otherCerts != null)
                allPossibleCerts.addAll(otherCerts);

            // The store is added to the cloned parameters only, so stores from earlier calls never
            // build up in the shared builderParams.
            buildParams.addCertStore(CertStore.getInstance(strings[9],
                    new CollectionCertStoreParameters(allPossibleCerts), 
                    strings[10]));
            
            final PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)
                    CertPathBuilder.getInstance(strings[8], strings[10]).build(buildParams);
            
            // A successful build passes through the same CA check and anchor append as
            // validatePath, but pathLength is left unchanged.
            return appendTrustAnchor(
                    result.getCertPath(),
                    result.getTrustAnchor());

        } catch (GeneralSecurityException e) {
            throw new CertChainException(strings[11] + e.toString(), e); 
        }
    }

}
