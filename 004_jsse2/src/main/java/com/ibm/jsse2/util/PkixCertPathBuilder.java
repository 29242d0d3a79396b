/*
 * Builds and validates X.509 certificate chains against a fixed set of trusted certificates using
 * the standard java.security.cert PKIX APIs. Each constructor turns either a certificate
 * collection or ready PKIXBuilderParameters into three things: PKIX parameters, a set of trusted
 * certificates, and a map from subject name to trusted public keys. buildCertPath walks the given
 * array as an ordered chain and stops at the first trusted certificate or trusted subject key,
 * passing the chain before it to validatePath. When the links break or no trust is found, it hands
 * off to buildPath, where a CertPathBuilder searches the given and extra certificates. Every call
 * works on a clone of the stored parameters and returns the chain with the anchor's certificate
 * appended. All message, type, provider and property strings come from a table that the static
 * initializer fills once.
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

/*
 * PKIX based implementation of an AbstractCertPathBuilder.
 */
public final class PkixCertPathBuilder extends AbstractCertPathBuilder {

    /**
     * Base parameters. buildCertPath clones them on each call, so the checkers, stores, anchors
     * and target constraints added during one build never reach this shared object.
     */
    private final PKIXBuilderParameters parameters;
    /**
     * Trusted certificates, matched by equals against chain entries; the first constructor keeps
     * the caller's own Set when one is passed.
     */
    private final Set<X509Certificate> trustedCertificates;
    /**
     * Number of certificates, anchor excluded, last handed to validatePath; it stays -1 until
     * then, and buildPath never changes it.
     */
    private int pathLength = -1;
    /**
     * Maps each trusted subject name to every public key seen under that name, so a chain
     * certificate with a trusted name and key can match without being the exact trusted
     * certificate.
     */
    private final Map<X500Principal, List<PublicKey>> subjectPublicKeys;
    /**
     * Read once in the static initializer through GetBooleanAction, which yields true only when
     * the named system property is set to true.
     */
    private static final boolean revocationEnabledByDefault;
    private static final boolean alwaysTrue = true;
    /**
     * Turns certificate arrays into CertPath objects for validatePath; each constructor creates it
     * with a type and provider from the table.
     */
    private final CertificateFactory certFactory;
    /**
     * True only for one variant from the table; it makes verifyWithAnyKey really check signatures
     * and enables the last-certificate anchor attempt in buildCertPath.
     */
    private final boolean verifySignatures;

    /**
     * Lookup table of messages, type, provider and property names; it is completely filled before
     * any instance can exist.
     */
    private static final String[] decodedStrings;
    static {
        // Each pass of the outer loop transforms the current source string, stores it at index and
        // moves to the next state. The state starts at -1 and state k stores into slot k+1, so
        // states -1 through 24 fill all 26 slots in order.
        String[] strings = new String[26];
        int index = 0;
        String encoded = "";
        String[] target = strings;
        int nextState = 0;
        decode:
        for (int state = -1; ; state = nextState) {
            char[] chars = encoded.toCharArray();
            char[] buffer = chars;
            int length = buffer.length;
            int pos = 0;
            // Each character is XORed with one of five key values chosen by its position modulo 5,
            // so positions 0, 5 and 10 share one key, and position 7 uses the third.
            for (; length > pos;) {
                char c = buffer[pos];
                int keyIndex = pos % 5;
                int key = 0;
                switch (keyIndex) {
                case 0:
                    key = 84;
                    break;

                case 1:
                    key = 58;
                    break;

                case 2:
                    key = 13;
                    break;

                case 3:
                    key = 40;
                    break;

                default:
                    key = 21;
                    break;
                }
                buffer[pos] = (char) (c ^ key);
                pos++;
            }

            // Interning makes each table entry the same object as any equal interned string or
            // literal, which the == checks in configureRevocation need in order to match.
            String raw = new String(chars);
            String interned = raw.intern();
            String decoded = interned;
            switch (state) {
            default:
                target[index] = decoded;
                state = 0;
                encoded = "";
                target = strings;
                index = 1;
                nextState = state;
                break;

            case 0:
                target[index] = decoded;
                state = 1;
                encoded = "";
                target = strings;
                index = 2;
                nextState = state;
                break;

            case 1:
                target[index] = decoded;
                state = 2;
                encoded = "";
                target = strings;
                index = 3;
                nextState = state;
                break;

            case 2:
                target[index] = decoded;
                state = 3;
                encoded = "";
                target = strings;
                index = 4;
                nextState = state;
                break;

            case 3:
                target[index] = decoded;
                state = 4;
                encoded = "";
                target = strings;
                index = 5;
                nextState = state;
                break;

            case 4:
                target[index] = decoded;
                state = 5;
                encoded = "";
                target = strings;
                index = 6;
                nextState = state;
                break;

            case 5:
                target[index] = decoded;
                state = 6;
                encoded = "";
                target = strings;
                index = 7;
                nextState = state;
                break;

            case 6:
                target[index] = decoded;
                state = 7;
                encoded = "";
                target = strings;
                index = 8;
                nextState = state;
                break;

            case 7:
                target[index] = decoded;
                state = 8;
                encoded = "";
                target = strings;
                index = 9;
                nextState = state;
                break;

            case 8:
                target[index] = decoded;
                state = 9;
                encoded = "";
                target = strings;
                index = 10;
                nextState = state;
                break;

            case 9:
                target[index] = decoded;
                state = 10;
                encoded = "";
                target = strings;
                index = 11;
                nextState = state;
                break;

            case 10:
                target[index] = decoded;
                state = 11;
                encoded = "";
                target = strings;
                index = 12;
                nextState = state;
                break;

            case 11:
                target[index] = decoded;
                state = 12;
                encoded = "";
                target = strings;
                index = 13;
                nextState = state;
                break;

            case 12:
                target[index] = decoded;
                state = 13;
                encoded = "";
                target = strings;
                index = 14;
                nextState = state;
                break;

            case 13:
                target[index] = decoded;
                state = 14;
                encoded = "";
                target = strings;
                index = 15;
                nextState = state;
                break;

            case 14:
                target[index] = decoded;
                state = 15;
                encoded = "";
                target = strings;
                index = 16;
                nextState = state;
                break;

            case 15:
                target[index] = decoded;
                state = 16;
                encoded = "";
                target = strings;
                index = 17;
                nextState = state;
                break;

            case 16:
                target[index] = decoded;
                state = 17;
                encoded = "";
                target = strings;
                index = 18;
                nextState = state;
                break;

            case 17:
                target[index] = decoded;
                state = 18;
                encoded = "";
                target = strings;
                index = 19;
                nextState = state;
                break;

            case 18:
                target[index] = decoded;
                state = 19;
                encoded = "";
                target = strings;
                index = 20;
                nextState = state;
                break;

            case 19:
                target[index] = decoded;
                state = 20;
                encoded = "";
                target = strings;
                index = 21;
                nextState = state;
                break;

            case 20:
                target[index] = decoded;
                state = 21;
                encoded = "";
                target = strings;
                index = 22;
                nextState = state;
                break;

            case 21:
                target[index] = decoded;
                state = 22;
                encoded = "";
                target = strings;
                index = 23;
                nextState = state;
                break;

            case 22:
                target[index] = decoded;
                state = 23;
                encoded = "";
                target = strings;
                index = 24;
                nextState = state;
                break;

            case 23:
                target[index] = decoded;
                state = 24;
                encoded = "";
                target = strings;
                index = 25;
                nextState = state;
                break;

            // Last state: store slot 25 and publish the table, then read the revocation default,
            // whose property name is entry 25 and so must come after the table is complete; break
            // decode ends the loop.
            case 24:
                target[index] = decoded;
                decodedStrings = strings;
                // doPrivileged lets the property read run with this class's permissions rather
                // than those of the calling code when a security manager is installed.
                revocationEnabledByDefault = ((Boolean) AccessController.doPrivileged(new GetBooleanAction(decodedStrings[25])))
                        .booleanValue();
                break decode;
            }
        }
    }

    /**
     * Creates a builder for the specified variant that trusts the given
     * certificates.
     * 
     * @param variant
     *            the variant of the CertPath implementation
     * @param trust
     *            the trusted certificates
     */
    PkixCertPathBuilder(String variant, Collection<X509Certificate> trust) {
        // The base class receives a name from the table and the variant; the variant is later read
        // back as the inherited field used by buildCertPath.
        super(decodedStrings[18], variant);
        // A Set argument is kept as given; any other collection is copied into a HashSet, which
        // drops duplicates and makes the contains checks in buildCertPath hash lookups.
        if (trust instanceof Set) {
            trustedCertificates = (Set) trust;
        } else {
            trustedCertificates = new HashSet<>(trust);
        }
        // Each trusted certificate becomes an anchor with no name constraints.
        Set<TrustAnchor> ta = new HashSet<>();
        for (X509Certificate cert : trust) {
            ta.add(new TrustAnchor(cert, null));
        }
        try {
            // PKIXBuilderParameters rejects an empty anchor set with
            // InvalidAlgorithmParameterException, which is rethrown unchecked; the null selector
            // leaves no target constraint until buildPath sets one.
            parameters = new PKIXBuilderParameters(ta, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(decodedStrings[22] + e.toString(), e);
        }
        // This must follow the parameters assignment because it writes the revocation flag into
        // them.
        configureRevocation(variant);

        // Keys are grouped by subject name, so two trusted certificates with one name and
        // different keys give a two-element list.
        subjectPublicKeys = new HashMap<>();
        for (X509Certificate crt : trust) {
            X500Principal subjectName = crt.getSubjectX500Principal();
            List<PublicKey> subjectList;
            if (subjectPublicKeys.containsKey(subjectName)) {
                subjectList = subjectPublicKeys.get(subjectName);
            } else {
                subjectList = new ArrayList<>();
                subjectPublicKeys.put(subjectName, subjectList);
            }
            subjectList.add(crt.getPublicKey());
        }

        try {
            // Provider or type lookup failures become RuntimeExceptions, so construction fails
            // instead of leaving certFactory unset.
            certFactory = CertificateFactory.getInstance(decodedStrings[19], decodedStrings[23]);
        } catch (CertificateException e) {
            throw new RuntimeException(decodedStrings[20], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[24], e);
        }

        // The variant is compared by equals here, unlike the identity checks in
        // configureRevocation.
        verifySignatures = variant.equals(decodedStrings[21]);
    }

    /**
     * Creates a builder for the specified variant that uses the given
     * parameters.
     * 
     * @param variant
     *            the variant of the CertPath implementation
     * @param params
     *            the input PKIXBuilderParameters
     */
    PkixCertPathBuilder(String variant, PKIXBuilderParameters params) {
        // The given parameters are stored without copying, and their revocation setting is left
        // exactly as passed in.
        super(decodedStrings[9], variant);
        trustedCertificates = new HashSet<>();
        // Anchors given only as a name and key have no certificate, so they reach neither
        // trustedCertificates nor subjectPublicKeys, though they stay in the parameters for the
        // PKIX validator and builder.
        for (TrustAnchor anchor : params.getTrustAnchors()) {
            X509Certificate trustedCert = anchor.getTrustedCert();
            if (trustedCert != null) {
                trustedCertificates.add(trustedCert);
            }
        }
        this.parameters = params;

        subjectPublicKeys = new HashMap<>();
        for (X509Certificate crt : trustedCertificates) {
            X500Principal subjectName = crt.getSubjectX500Principal();
            List<PublicKey> subjectList;
            if (subjectPublicKeys.containsKey(subjectName)) {
                subjectList = subjectPublicKeys.get(subjectName);
            } else {
                subjectList = new ArrayList<>();
                subjectPublicKeys.put(subjectName, subjectList);
            }
            subjectList.add(crt.getPublicKey());
        }

        try {
            // Same factory setup as the other constructor, with its own table entries for type,
            // provider and messages.
            certFactory = CertificateFactory.getInstance(decodedStrings[11], decodedStrings[7]);
        } catch (CertificateException e) {
            throw new RuntimeException(decodedStrings[10], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[8], e);
        }

        verifySignatures = variant.equals(decodedStrings[12]);
    }

    /**
     * Return the trusted certificates of this builder.
     * 
     * @return the trusted certificates
     */
    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        // Returns the live set, not a copy.
        return trustedCertificates;
    }

    /**
     * Return the length for the cert chain that is validated. A value of -1
     * will be returned if no cert chain has been validated.
     * 
     * @return the path length
     */
    public int getPathLength() {
        return pathLength;
    }

    /**
     * Set the revocation flag for the build parameters according to the
     * variant.
     */
    private void configureRevocation(String variant) {
        // Only the two variants that are the identical objects of entries 0 and 1 take the
        // system-wide revocation default; every other variant has revocation checking off.
        if ((variant == decodedStrings[1]) || (variant == decodedStrings[0])) {
            parameters.setRevocationEnabled(revocationEnabledByDefault);
        } else {
            parameters.setRevocationEnabled(false);
        }
    }

    /**
     * Get the parameter object that drives this builder.
     * 
     * @return the build parameters
     */
    public PKIXBuilderParameters getParameters() {
        return parameters;
    }

    @Override
    X509Certificate[] buildCertPath(X509Certificate[] certs, Collection<X509Certificate> unorderedCerts,
            AlgorithmConstraints algChecker, Object parms) throws CertificateException {
        // A null or empty chain is rejected before any parameters are cloned.
        if (certs == null || certs.length == 0) {
            throw new CertificateException(decodedStrings[5]);
        }

        // Per the PKIXParameters clone contract, changes to the copy do not affect the original,
        // so checkers, stores and anchors added below stay local to this call.
        PKIXBuilderParameters params = (PKIXBuilderParameters) parameters.clone();

        if (algChecker != null) {
            // The algorithm constraints are enforced as an extra checker while validating or
            // building, together with the inherited variant.
            params.addCertPathChecker(new AlgorithmChecker(algChecker, null, variant));
        }

        /*
         * First treat the certs as an ordered chain; if they are not ordered,
         * a path is built from them instead.
         */
        X500Principal prevSubject = null;
        // Example: for [leaf, ca, root] with root trusted, the leaf is not trusted and its issuer
        // is remembered. The ca's subject then equals that issuer and it is not trusted either. At
        // i=2 the root is found trusted.
        int i = 0;
        for (; i < certs.length; i++) {
            X509Certificate cert = certs[i];
            X500Principal subjectName = cert.getSubjectX500Principal();

            /*
             * Check whether subject is issuer of previous cert
             */
            if ((i != 0) && !subjectName.equals(prevSubject)) {
                // A break in the issuer-to-subject link means the input is not an ordered chain,
                // so the whole task goes to buildPath, which searches for a path starting at
                // certs[0].
                return buildPath(certs, unorderedCerts, params);
            }

            /*
             * Check whether subject is a trust anchor
             */
            if (trustedCertificates.contains(cert)) {
                // A trusted first certificate is returned alone, without any validation.
                if (i == 0) {
                    return new X509Certificate[] { certs[0] };
                }

                // The trusted certificate is left out because the validator receives it as an
                // anchor. In the example, [leaf, ca] is validated, and those two plus the anchor's
                // certificate are returned.
                X509Certificate[] rval = new X509Certificate[i];
                System.arraycopy(certs, 0, rval, 0, i);
                return validatePath(rval, params);
            }

            /*
             * Check whether subject is a trust anchor public key
             */
            if (subjectPublicKeys.containsKey(subjectName)) {
                List<PublicKey> subjectList = subjectPublicKeys.get(subjectName);
                if (subjectList.contains(cert.getPublicKey())) {
                    if (i == 0) {
                        return new X509Certificate[] { certs[0] };
                    }

                    X509Certificate[] rval = new X509Certificate[i];
                    System.arraycopy(certs, 0, rval, 0, i);
                    return validatePath(rval, params);
                }
            }

            /*
             * The issuer of this cert is expected as subject of the next cert.
             */
            prevSubject = cert.getIssuerX500Principal();
        }

        /*
         * No cert of the chain is trusted; look at the issuer of the last cert.
         */
        X509Certificate lastCert = certs[certs.length - 1];
        X500Principal issuerName = lastCert.getIssuerX500Principal();
        lastCert.getSubjectX500Principal();

        /*
         * Check whether issuer is a trust anchor public key
         */
        if (subjectPublicKeys.containsKey(issuerName)) {
            // The whole chain is validated if a trusted key under the issuer's name verifies the
            // last certificate, or at once if signatures are not checked.
            List<PublicKey> pubKeys = subjectPublicKeys.get(issuerName);
            if (verifyWithAnyKey(pubKeys, lastCert)) {
                return validatePath(certs, params);
            }
        }

        // Without signature checking, the fallback is a path search that may complete the chain
        // from unorderedCerts.
        if (!verifySignatures) {
            return buildPath(certs, unorderedCerts, params);
        }

        /*
         * With signature verification, the last certificate is tried as the
         * only trust anchor for the rest of the chain.
         */
        if (certs.length > 1) {

            /*
             * The trust anchors are only replaced in the local copy of the
             * parameters.
             */
            X509Certificate[] rval = new X509Certificate[certs.length - 1];
            System.arraycopy(certs, 0, rval, 0, rval.length);
            try {
                TrustAnchor taExtra = new TrustAnchor(certs[certs.length - 1], null);
                params.setTrustAnchors(Collections.singleton(taExtra));
                validatePath(rval, params);
            } catch (InvalidAlgorithmParameterException e) {
                throw new CertificateException(e);
            }
        }
        // A single untrusted certificate with signature checking on also ends here.
        throw new CertValidationException(CertValidationException.UNTRUSTED_CHAIN);
    }

    /**
     * Checks whether the signature on the certificate verifies with any of
     * the given keys.
     * 
     * @param pubKeys
     *            list of public keys that may verify
     * @param cert
     *            certificate being verified
     * @return whether one of the keys verified the signature; always true
     *         when signatures are not verified
     */
    private boolean verifyWithAnyKey(List<PublicKey> pubKeys, X509Certificate cert) {
        // The first key whose verify call returns without throwing wins. Any exception, such as a
        // wrong key or an unsupported algorithm, moves on to the next key, and an empty list gives
        // false.
        if (verifySignatures) {
            for (PublicKey key : pubKeys) {
                try {
                    cert.verify(key);
                    return true;
                } catch (Exception e) {
                    /*
                     * Ignore any issues and continue to the next one.
                     */
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Returns the certificates of the path followed by the certificate of
     * the trust anchor.
     * 
     * @param path
     *            the validated or built cert path
     * @param anchor
     *            the trust anchor of the path
     * @return the certificate chain ending with the trusted certificate
     */
    private static X509Certificate[] appendTrustAnchor(CertPath path, TrustAnchor anchor)
            throws CertificateException {

        List<? extends Certificate> orderedCerts = path.getCertificates();
        // One extra slot is left for the anchor; because the array is larger than the list,
        // toArray nulls the slot after the last element, and the anchor's certificate then
        // overwrites it.
        X509Certificate[] rval = new X509Certificate[orderedCerts.size() + 1];
        orderedCerts.toArray(rval);

        X509Certificate trustedCert = anchor.getTrustedCert();
        // An anchor built from a name and key has no certificate to append, so this throws rather
        // than returning a chain one slot short.
        if (trustedCert == null) {
            throw new CertValidationException(decodedStrings[6]);
        }

        rval[rval.length - 1] = trustedCert;
        return rval;
    }

    /*
     * Applies the configured validation date, if present, to the parameters.
     */
    private void applyValidationDate(PKIXBuilderParameters params) {
        // validationDate is inherited from the base class. When it is null, the parameters keep
        // whatever date they already hold, and PKIX uses the current time if that date is unset.
        Date date = this.validationDate;
        if (date != null) {
            params.setDate(date);
        }
    }

    /*
     * Validates the ordered chain and returns it with the trusted certificate
     * appended.
     */
    private X509Certificate[] validatePath(X509Certificate[] certs, PKIXBuilderParameters params)
            throws CertificateException {
        try {
            applyValidationDate(params);
            // A validator and a path are created on each call. pathLength is recorded before
            // validate runs, so it holds the attempted length even when validation throws.
            CertPathValidator validator = CertPathValidator.getInstance(decodedStrings[4], decodedStrings[2]);
            CertPath path = certFactory.generateCertPath(Arrays.asList(certs));
            pathLength = certs.length;
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(path, params);
            return appendTrustAnchor(path, result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            // Every checked security failure, including provider lookup, is wrapped in a
            // CertValidationException whose message includes the cause's text.
            throw new CertValidationException(decodedStrings[3] + e.toString(), e);
        }
    }

    /*
     * Builds a cert path for the first cert from the provided certs and the
     * trust anchors.
     */
    private X509Certificate[] buildPath(X509Certificate[] certs, Collection<X509Certificate> allCerts,
            PKIXBuilderParameters params) throws CertificateException {
        try {
            applyValidationDate(params);
            X509CertSelector selector = new X509CertSelector();
            // The target is fixed to the exact first certificate, so the builder must produce a
            // path that starts at certs[0] and not at any other stored certificate.
            selector.setCertificate(certs[0]);
            params.setTargetCertConstraints(selector);

            // The store holds the given certificates plus any extra ones, in any order; a null
            // extra collection is allowed.
            Collection<X509Certificate> unorderedCerts = new ArrayList<>();
            unorderedCerts.addAll(Arrays.asList(certs));
            if (allCerts != null) {
                unorderedCerts.addAll(allCerts);
            }
            CertStore certStore = CertStore.getInstance(decodedStrings[14], new CollectionCertStoreParameters(
                    unorderedCerts), decodedStrings[15]);
            // addCertStore changes only the clone, so stores from earlier calls never pile up in
            // the shared parameters.
            params.addCertStore(certStore);

            CertPathBuilder builder = CertPathBuilder.getInstance(decodedStrings[16], decodedStrings[17]);
            // The built path excludes the anchor, so appendTrustAnchor adds the anchor's
            // certificate to the end.
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(params);
            return appendTrustAnchor(result.getCertPath(), result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            // Failures are wrapped the same way as in validatePath, but with a different message
            // prefix.
            throw new CertValidationException(decodedStrings[13] + e.toString(), e);
        }
    }
}
