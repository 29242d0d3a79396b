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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * Build a certificate path.
 *
 * PKIXBuilderParameters have set trust anchors and defined revocation check flag.
 */
public final class TrustAnchorPathBuilder extends Validator {
    private final static boolean alwaysTrue = true;

    /**
     * Masked string constants, unmasked once when the class is loaded
     */
    private static final String[] strings;

    private final static boolean revocationEnabled;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        revocationEnabled = ((Boolean) AccessController.doPrivileged(new GetBooleanAction(strings[25]))).booleanValue();
    }

    /**
     * The known, trusted certificates
     */
    private final Set<X509Certificate> trustedCertificates;

    /**
     * The build parameters from which the parameters for each build or
     * validation are cloned (trust anchors, revocation checking)
     */
    private final PKIXBuilderParameters buildParameters;

    /**
     * The length of the chain last passed to validatePath
     */
    private int lastPathLength = -1;

    /**
     * HashMap which maps subject name to public key material
     */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;

    private final CertificateFactory certFactory;

    /**
     * Condition which controls whether or not we verify certificate signatures
     * as we construct the chain
     */
    private final boolean verifySignatures;

    /**
     * XORs each character with a repeating five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Constructor for PathBuilder.
     * @param certificateType validator type; also selects revocation checking and signature verification.
     * @param certs the trusted certificates
     * @throws RuntimeException if the certificate factory is not found.
     */
    TrustAnchorPathBuilder(String certificateType, Collection<X509Certificate> certs) {
        super(strings[13], certificateType);
        if (certs instanceof Set)
            trustedCertificates = (Set<X509Certificate>) certs;
        else
            trustedCertificates = new HashSet<X509Certificate>(certs);

        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
        for (X509Certificate cert : certs) {
            trustAnchors.add(new TrustAnchor(cert, null));
        }

        try {
            buildParameters = new PKIXBuilderParameters(trustAnchors, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(strings[15] + e.toString(), e);
        }

        configureRevocation(certificateType);

        // Build the keysBySubject lookup table so we can quickly find
        // the public keys for a given subject
        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();

        for (X509Certificate cert : certs) {
            List<PublicKey> keys;
            X500Principal x500 = cert.getSubjectX500Principal();
            if (keysBySubject.containsKey(x500)) {
                keys = keysBySubject.get(x500);
            } else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(x500, keys);
            }
            keys.add(cert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(strings[14], strings[12]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[18], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[17], e);
        }

        verifySignatures = certificateType.equals(strings[16]);
    }

    /**
     * Constructor for PathBuilder.
     * @param certificateType validator type; also selects signature verification.
     * @param buildParameters params to use in construction
     * @throws RuntimeException if the certification factory is not found.
     */
    TrustAnchorPathBuilder(String certificateType, PKIXBuilderParameters buildParameters) {
        super(strings[11], certificateType);
        this.trustedCertificates = new HashSet<X509Certificate>();
        for (TrustAnchor anchor : buildParameters.getTrustAnchors()) {
            X509Certificate trustedCert = anchor.getTrustedCert();
            if (trustedCert != null) {
                this.trustedCertificates.add(trustedCert);
            }
        }
        this.buildParameters = buildParameters;

        // Build the keysBySubject lookup table so we can quickly find
        // the public keys for a given subject
        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();

        for (X509Certificate cert : trustedCertificates) {
            List<PublicKey> keys;
            X500Principal x500 = cert.getSubjectX500Principal();
            if (keysBySubject.containsKey(x500)) {
                keys = keysBySubject.get(x500);
            } else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(x500, keys);
            }
            keys.add(cert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(strings[10], strings[6]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[9], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[7], e);
        }

        verifySignatures = certificateType.equals(strings[8]);
    }

    @Override
    public Collection<X509Certificate> getCertificates() {
        return trustedCertificates;
    }

    public int getLastPathLength() {
        return lastPathLength;
    }

    /**
     * Sets the revocation enabled flag for the build paramters: the
     * system setting for two specific types, disabled otherwise
     * @param certificateType the validator type
     */
    private void configureRevocation(String certificateType) {
        if (certificateType == strings[3] || certificateType == strings[4]) {
            buildParameters.setRevocationEnabled(revocationEnabled);
        } else {
            buildParameters.setRevocationEnabled(false);
        }
    }

    public PKIXBuilderParameters getBuildParameters() {
        return buildParameters;
    }

    /**
     * Build and validate a certificate chain for the supplied peer certificates.
     * The result is ordered from the end-entity certificate to the trust anchor.
     *
     * @param endEntityCerts the peer credentials
     * @param intermediateCerts additional certificates that might be needed to form the path to the peer credentials
     * @param constraints if not null, used to instantiate an AlgorithmChecker
     * @param hostname not used
     * @return the validated chain
     */
    @Override
    X509Certificate[] buildPath(X509Certificate[] endEntityCerts, Collection<X509Certificate> intermediateCerts, AlgorithmConstraints constraints, Object hostname) throws CertificateException {
        if (endEntityCerts == null || endEntityCerts.length == 0) {
            throw new CertificateException(strings[24]);
        }

        PKIXBuilderParameters parameters = (PKIXBuilderParameters) buildParameters.clone();
        if (null != constraints) {
            parameters.addCertPathChecker(new AlgorithmChecker(constraints));
        }

        // If the supplied certificates do not form a linked chain, let the path
        // builder search them. If one of them is already trusted, only the part
        // below it needs validating.
        X500Principal lastIssuer = null;
        for (int i = 0; i < endEntityCerts.length; i++) {
            X509Certificate endCert = endEntityCerts[i];
            X500Principal endSubject = endCert.getSubjectX500Principal();
            if (i != 0 && !endSubject.equals(lastIssuer))
                return buildPathFromStores(endEntityCerts, intermediateCerts, parameters);

            if (trustedCertificates.contains(endCert)
                    || (keysBySubject.containsKey(endSubject)
                            && keysBySubject.get(endSubject).contains(endCert.getPublicKey()))) {
                if (i == 0)
                    return new X509Certificate[] { endEntityCerts[0] };

                X509Certificate[] trimmedChain = new X509Certificate[i];
                System.arraycopy(endEntityCerts, 0, trimmedChain, 0, i);
                return validatePath(trimmedChain, parameters);
            }

            lastIssuer = endCert.getIssuerX500Principal();
        }

        X509Certificate lastCert = endEntityCerts[endEntityCerts.length - 1];
        X500Principal lastCertIssuer = lastCert.getIssuerX500Principal();
        X500Principal lastCertSubject = lastCert.getSubjectX500Principal();

        // Can the trusted certificates be used to complete the chain?
        if (keysBySubject.containsKey(lastCertIssuer) && isSignedByAnyKey(keysBySubject.get(lastCertIssuer), lastCert))
            return validatePath(endEntityCerts, parameters);

        // At this point, all supplied certs form a chain but its end-point is not trusted.
        if (verifySignatures) {

            // Validate the rest of the chain against its last certificate as anchor;
            // a failure is reported from that validation.
            if (endEntityCerts.length > 1) {
                X509Certificate[] computedChain = new X509Certificate[endEntityCerts.length - 1];
                System.arraycopy(endEntityCerts, 0, computedChain, 0, computedChain.length);

                try {
                    parameters.setTrustAnchors(Collections.singleton(new TrustAnchor(endEntityCerts[endEntityCerts.length - 1], null)));
                } catch (InvalidAlgorithmParameterException ex) {
                    throw new CertificateException(ex);
                }

                validatePath(computedChain, parameters);
            }

            // The chain does not end at a trusted certificate, so report "no trust anchor found".
            throw new ValidatorException(ValidatorException.NO_TRUST_ANCHOR);

        } else {

            // Signatures are not verified here, so let the path builder search
            // the supplied certificates.
            return buildPathFromStores(endEntityCerts, intermediateCerts, parameters);

        }
    }

    /**
     * Tests whether any of the keys verifies the signature of the certificate.
     * Always true if verifySignatures is false.
     *
     * @param keys candidate public keys
     * @param cert the certificate to check
     * @return true if one of the keys can be used to verify the signature
     */
    private boolean isSignedByAnyKey(List<PublicKey> keys, X509Certificate cert) {
        if (verifySignatures) {
            for (PublicKey key : keys) {
                try {
                    cert.verify(key);
                    return true;
                } catch (Exception e) {
                    // PublicKey could not be used as a signature verifier
                }
            }
            return false;
        }
        return true;
    }

    /**
     * For CertPath generation, certificates are ordered from EndEntity
     * certificate to certificate issued by the Trust Anchor (but excluding the
     * Trust Anchor itself). For JSSE, certificates are ordered from EndEntity
     * certificate to certificate issued by the Trust Anchor (but including the
     * Trust Anchor itself).
     * 
     * This method adds the trust anchor to the end of a CertPath.
     * 
     * @param chain before trust anchor added
     * @param anchor the trust anchor to append
     * @return chain after trust anchor added
     * @throws CertificateException if the anchor has no certificate
     */
    private static X509Certificate[] toChainWithAnchor(CertPath chain, TrustAnchor anchor) throws CertificateException {
        List<? extends Certificate> certs = chain.getCertificates();
        X509Certificate[] newChain = new X509Certificate[certs.size() + 1];
        certs.toArray(newChain);

        X509Certificate anchorCert = anchor.getTrustedCert();
        if (anchorCert == null) {
            throw new ValidatorException(strings[5]);
        }

        newChain[newChain.length - 1] = anchorCert;
        return newChain;
    }

    /**
     * Sets the parameters' date to the validation date, if one is set, in
     * place of the current date.
     */
    private void applyDate(PKIXBuilderParameters parameters) {
        if (null != validationDate)
            parameters.setDate(validationDate);
     }

    /**
     * Validate the provided certificate path.
     * @param endEntityCerts
     * @param parameters
     * @return filled in array if validation passes.
     * @throws CertificateException
     */
    private X509Certificate[] validatePath(X509Certificate[] endEntityCerts, PKIXBuilderParameters parameters) throws CertificateException {
        try {
            applyDate(parameters);

            CertPathValidator validator = CertPathValidator.getInstance(strings[1], strings[0]);
            CertPath certPath = certFactory.generateCertPath(Arrays.asList(endEntityCerts));

            // Update the current length.
            lastPathLength = endEntityCerts.length;

            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(certPath, parameters);

            return toChainWithAnchor(certPath, result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new ValidatorException(strings[2] + e.toString(), e);
        }
    }

    /**
     * Build a certificate path out of the provided end entity certs and
     * the intermediate certificates.
     * @param endEntityCerts
     * @param intermediateStores
     * @param parameters
     * @return filled in certificate path array.
     * @throws CertificateException
     */
    private X509Certificate[] buildPathFromStores( X509Certificate[] endEntityCerts, Collection<X509Certificate> intermediateStores,
                                                   PKIXBuilderParameters parameters) throws CertificateException
    {
        try {
            applyDate(parameters);
            X509CertSelector targetConstraints = new X509CertSelector();
            targetConstraints.setCertificate(endEntityCerts[0]);
            parameters.setTargetCertConstraints(targetConstraints);

            Collection<Object> stores = new ArrayList<Object>();
            stores.addAll(Arrays.asList(endEntityCerts));
			if (intermediateStores != null) {
				stores.addAll(intermediateStores);
			}
            CertStore store = CertStore.getInstance(strings[22], new CollectionCertStoreParameters(stores), strings[20]);
            parameters.addCertStore(store);

            CertPathBuilder pathBuilder = CertPathBuilder.getInstance(strings[23], strings[21]);
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) pathBuilder.build(parameters);

            return toChainWithAnchor(result.getCertPath(), result.getTrustAnchor());
        } catch (GeneralSecurityException anyE) {
            throw new ValidatorException(strings[19] + anyE.toString(), anyE);
        }
    }
}
