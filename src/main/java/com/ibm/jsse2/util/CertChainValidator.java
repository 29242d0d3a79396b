package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.util.UntrustedCertificates;

/**
 * Validates certificate chains against a collection of trusted certificates.
 */
public final class CertChainValidator extends Validator {
    static final String basicConstraintsOid;
    static final String netscapeCertTypeOid;
    static final String subjectAltNameOid;
    static final String issuerAltNameOid;
    static final String extendedKeyUsageOid;
    static final ObjectIdentifier netscapeCertTypeId;

    private static final String sslCaUsage;

    private static final String sslUsage;

    private static final Debug debug;

    private Map<X500Principal, List<X509Certificate>> certsBySubject;

    private Collection<X509Certificate> certificates;

    private static final String[] strings;

    static {
        subjectAltNameOid = xorToString(xorChars(""));
        issuerAltNameOid = xorToString(xorChars(""));
        netscapeCertTypeOid = xorToString(xorChars(""));
        sslCaUsage = xorToString(xorChars(""));
        basicConstraintsOid = xorToString(xorChars(""));
        extendedKeyUsageOid = xorToString(xorChars(""));
        sslUsage = xorToString(xorChars(""));
        String[] decoded = new String[21];
        decoded[0] = xorToString(xorChars(""));
        decoded[1] = xorToString(xorChars(""));
        decoded[2] = xorToString(xorChars(""));
        decoded[3] = xorToString(xorChars(""));
        decoded[4] = xorToString(xorChars(""));
        decoded[5] = xorToString(xorChars(""));
        decoded[6] = xorToString(xorChars(""));
        decoded[7] = xorToString(xorChars(""));
        decoded[8] = xorToString(xorChars(""));
        decoded[9] = xorToString(xorChars(""));
        decoded[10] = xorToString(xorChars(""));
        decoded[11] = xorToString(xorChars(""));
        decoded[12] = xorToString(xorChars(""));
        decoded[13] = xorToString(xorChars(""));
        decoded[14] = xorToString(xorChars(""));
        decoded[15] = xorToString(xorChars(""));
        decoded[16] = xorToString(xorChars(""));
        decoded[17] = xorToString(xorChars(""));
        decoded[18] = xorToString(xorChars(""));
        decoded[19] = xorToString(xorChars(""));
        decoded[20] = xorToString(xorChars(""));
        strings = decoded;
        netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
        debug = Debug.getInstance(xorToString(xorChars("")));
    }

    /**
     * The constructor. Builds the map for faster lookup by subject.
     *
     * @param variant The validator variant.
     * @param trustedCerts The trusted certificates.
     */
    CertChainValidator(String variant, Collection<X509Certificate> trustedCerts) {
        super(strings[11], variant);
        this.certificates = trustedCerts;
        certsBySubject = new HashMap<X500Principal, List<X509Certificate>>();
        for (X509Certificate cert : trustedCerts) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<X509Certificate> certs = certsBySubject.get(subject);
            if (certs == null) {
                certs = new ArrayList<X509Certificate>(2);
                certsBySubject.put(subject, certs);
            }
            certs.add(cert);
        }
    }

    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return this.certificates;
    }

    /**
     * The validate routine. Builds the chain if it can, then verifies signatures, dates and extensions from the
     * certificate below the anchor down to the end entity, and finally the anchor itself.
     *
     * @return The validated chain, ending with the certificate used as trust anchor.
     */
    @Override
    X509Certificate[] buildChain(X509Certificate[] chain, Collection<X509Certificate> additionalCerts,
            AlgorithmConstraints constraints, Object params) throws CertificateException {

        if ((chain == null) || (chain.length == 0)) {
            throw new CertificateException(strings[3]);
        }

        Date validationTime = validationDate;
        if (validationTime == null) {
            validationTime = new Date();
        }

        X509Certificate[] chainCerts = buildChain(chain, validationTime);

        X509Certificate anchor = chainCerts[chainCerts.length - 1];
        if (UntrustedCertificates.isUntrusted(anchor)) {
            throw new CertChainException(strings[2] + anchor.getSubjectX500Principal(),
                    CertChainException.UNTRUSTED, anchor);
        }

        TrustAnchor trustAnchor = new TrustAnchor(anchor, null);
        AlgorithmChecker algorithmChecker = new AlgorithmChecker(trustAnchor);
        AlgorithmChecker cryptoChecker = null;
        if (constraints != null) {
            cryptoChecker = new AlgorithmChecker(trustAnchor, constraints);
        }

        int basicConstraintsBound = chainCerts.length - 1;
        for (int i = chainCerts.length - 2; i >= 0; i--) {
            X509Certificate caCert = chainCerts[i + 1];
            X509Certificate yourCert = chainCerts[i];
            if (UntrustedCertificates.isUntrusted(yourCert)) {
                throw new CertChainException(strings[2] + yourCert.getSubjectX500Principal(),
                        CertChainException.UNTRUSTED, yourCert);
            }
            // Check crypto
            try {
                algorithmChecker.check(yourCert, Collections.<String> emptySet());
                if (cryptoChecker != null) {
                    cryptoChecker.check(yourCert, Collections.<String> emptySet());
                }
            } catch (CertPathValidatorException cpve) {
                throw new CertChainException(CertChainException.VALIDATION_FAILURE, yourCert, cpve);
            }

            try {
                if (!variant.equals(strings[0]) && !variant.equals(strings[1])) {
                    yourCert.checkValidity(validationTime);
                }
            } catch (CertificateExpiredException e) {
                throw new CertChainException(CertChainException.EXPIRED, yourCert);
            } catch (CertificateNotYetValidException e) {
                throw new CertChainException(CertChainException.NOT_YET_VALID, yourCert);
            }

            // Two certs should be linked up
            if (!yourCert.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())) {
                throw new CertChainException(CertChainException.ISSUER_MISMATCH, yourCert);
            }

            try {
                yourCert.verify(caCert.getPublicKey());
            } catch (GeneralSecurityException gse) {
                throw new CertChainException(CertChainException.SIGNATURE_FAILURE, yourCert, gse);
            }

            // Check the extensions of every certificate except the end entity
            if (i != 0) {
                basicConstraintsBound = checkCertificate(yourCert, basicConstraintsBound);
            }
        }

        // Check the certificate used as trust anchor
        int leafIdx = chainCerts.length - 1;
        X509Certificate leafCert = chainCerts[leafIdx];

        try {
            leafCert.checkValidity(validationTime);
        } catch (CertificateExpiredException e) {
            throw new CertChainException(CertChainException.EXPIRED, leafCert);
        } catch (CertificateNotYetValidException e) {
            throw new CertChainException(CertChainException.NOT_YET_VALID, leafCert);
        }

        // In a chain of more than one certificate, the extensions of a V3 anchor are checked too
        if ((leafIdx != 0) && (leafCert.getVersion() == 3)) {
            checkCertificate(leafCert, chainCerts.length - 1);
        }
        return chainCerts;
    }

    /**
     * Checks the extensions of a CA certificate.
     *
     * @param cert The certificate to check.
     * @param basicConstraints The remaining path length.
     * @return The remaining path length below this certificate.
     * @throws CertificateException If a check fails.
     */
    private int checkCertificate(X509Certificate cert, int basicConstraints) throws CertificateException {
        Set<String> cex = cert.getCriticalExtensionOIDs();
        if (cex == null) {
            cex = Collections.emptySet();
        }

        basicConstraints = checkBasicConstraints(cert, cex, basicConstraints);
        checkKeyUsage(cert, cex);
        checkCertType(cert, cex);
        return basicConstraints;
    }

    private void checkCertType(X509Certificate cert, Set<String> cex) throws CertificateException {
        if (variant.equals(strings[14]))
            return; // don't check certTypes

        if (variant.equals(strings[15]) || variant.equals(strings[17])) {
            if (!hasNetscapeUsage(cert, sslCaUsage)) {
                throw new CertChainException(strings[18],
                        CertChainException.INVALID_EXTENSION, cert);
            } else {
                cex.remove(netscapeCertTypeOid);
            }
        } else if (variant.equals(strings[0]) || variant.equals(strings[1])) {
            if (!hasNetscapeUsage(cert, sslUsage)) {
                throw new CertChainException(strings[13],
                        CertChainException.INVALID_EXTENSION, cert);
            } else {
                cex.remove(netscapeCertTypeOid);
            }
        } else {
            throw new CertificateException(strings[16] + variant);
        }
    }

    static boolean hasNetscapeUsage(X509Certificate cert, String usage) {
        try {
            NetscapeCertTypeExtension netscapeUsageExt;
            if (cert instanceof X509CertImpl) {
                // this is the ordinary path when using built-in implementation.
                netscapeUsageExt = (NetscapeCertTypeExtension) ((X509CertImpl) cert).getExtension(netscapeCertTypeId);
                if (netscapeUsageExt == null) {
                    // no Netscape cert type extension, test passes
                    return true;
                }
            } else {
                // this path is taken if alternate implementation of X509Certificate is given.
                byte[] oid = cert.getExtensionValue(netscapeCertTypeOid);
                if (oid == null) {
                    // no Netscape cert type extension, test passes
                    return true;
                }
                DerInputStream in = new DerInputStream(oid);
                oid = in.getOctetString();
                DerValue derVal = new DerValue(oid);
                oid = derVal.getUnalignedBitString().toByteArray();
                netscapeUsageExt = new NetscapeCertTypeExtension(oid);
            }
            return (Boolean) netscapeUsageExt.get(usage);
        } catch (IOException e) {
            return false;
        }
    }

    private int checkBasicConstraints(X509Certificate cert, Set<String> cex, int basicConstraints)
            throws CertificateException {
        // A CA certificate must carry the basic constraints extension
        cex.remove(basicConstraintsOid);
        int pathLenConstraint = cert.getBasicConstraints();
        if (pathLenConstraint < 0) // zero is actually ok.
        {
            throw new CertChainException(strings[20],
                    CertChainException.INVALID_EXTENSION, cert);
        } else {
            if (!X509CertImpl.isSelfIssued(cert)) {
                if (basicConstraints <= 0) {
                    throw new CertChainException(strings[19],
                            CertChainException.INVALID_EXTENSION, cert);
                }
                basicConstraints--;
            }

            if (basicConstraints > pathLenConstraint) {
                basicConstraints = pathLenConstraint;
            }
        }
        return basicConstraints;
    }

    private void checkKeyUsage(X509Certificate cert, Set<String> cex) throws CertificateException {
        // Verify which key usage bit should be on.
        cex.remove(subjectAltNameOid);
        cex.remove(issuerAltNameOid);
        boolean[] keymasks = cert.getKeyUsage();
        if (keymasks != null) {
            // KU_KEY_CERT_SIGN = 5, as per RFC 3280
            if ((keymasks.length < 6) || (!keymasks[5])) {
                throw new CertChainException(strings[12],
                        CertChainException.INVALID_EXTENSION, cert);
            }
        }
    }

    /**
     * Builds the certificate chain from the given certificates.
     *
     * @param chain The given certificates.
     * @param validationTime The time the found trusted certificate must be valid at.
     * @return An array of X509Certificate properly ordered with the chain bytes.
     */
    private X509Certificate[] buildChain(X509Certificate[] chain, Date validationTime) throws CertificateException {
        // A chain that already contains a trusted certificate is returned up to that certificate
        for (int i = 0; i < chain.length; i++) {
            X509Certificate match = findTrustedCertificate(chain[i]);
            if (match != null) {
                if (debug != null && Debug.isOn(strings[8])) {
                    System.out.println(strings[5]);
                    System.out.println(match);
                }
                return Arrays.copyOf(chain, i + 1);
            }
        }

        ArrayList<X509Certificate> chainBuilder = new ArrayList<X509Certificate>(chain.length);
        for (int i = 0; i < chain.length; i++) {
            chainBuilder.add(chain[i]);
            if (debug != null && Debug.isOn(strings[8])) {
                System.out.println(strings[10] + chain[i].toString());
            }
        }
        X509Certificate lastCert = chain[chain.length - 1];
        X500Principal toFind = lastCert.getSubjectX500Principal();
        X500Principal top = lastCert.getIssuerX500Principal();
        if (!toFind.equals(top)) {
            // not a self issued certificate, look for a trusted issuer
            List<X509Certificate> moreCerts = this.certsBySubject.get(top);
            if (moreCerts != null) {
                for (X509Certificate match : moreCerts) {
                    try {
                        // make sure we check validity of the match
                        match.checkValidity(validationTime);
                        // check that the last cert was signed by the match
                        lastCert.verify(match.getPublicKey());
                        chainBuilder.add(match);
                        if (debug != null && Debug.isOn(strings[8])) {
                            System.out.println(strings[5]);
                            System.out.println(match);
                        }
                        return chainBuilder.toArray(emptyChain);
                    } catch (CertificateExpiredException cee) {
                        if (debug != null && Debug.isOn(strings[8])) {
                            System.out.println(strings[7]);
                            System.out.println(match);
                        }
                    } catch (CertificateNotYetValidException cnyve) {
                        if (debug != null && Debug.isOn(strings[8])) {
                            System.out.println(strings[4]);
                            System.out.println(match);
                        }
                    } catch (GeneralSecurityException gse) {
                        if (debug != null && Debug.isOn(strings[8])) {
                            System.out.println(strings[6]);
                            System.out.println(match);
                        }
                    }
                }
            }
        }
        if (debug != null && Debug.isOn(strings[8])) {
            System.out.println(strings[9]);
        }
        throw new CertChainException(CertChainException.NO_CHAIN);
    }

    // Return the certificate if it is one of the trusted certificates, else null
    private X509Certificate findTrustedCertificate(X509Certificate subjectCert) {
        X500Principal toFind = subjectCert.getSubjectX500Principal();
        List<X509Certificate> tcs = this.certsBySubject.get(toFind);
        if (tcs == null) {
            return null;
        }
        for (X509Certificate match : tcs) {
            if (match.equals(subjectCert)) {
                return subjectCert;
            }
        }
        return null;
    }

	private static char[] xorChars(String string) {
		char[] chars = string.toCharArray();
		int length;
		if (chars.length == 0) return chars;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] = (char) (chars[0] ^ '9');
		return chars;
	}
	
	private static String xorToString(char[] chars) {
	    int i = 0;
	    if (chars.length > 0) do {
	        int key;
	        switch (i % 5) {
	        case 3: key = '\u0002'; break;
	        case 2: key = 'e'; break;
	        case 1: key = ']'; break;
	        case 0: key = '^'; break;
	        default: key = '9'; break;
	        }
	        chars[i] = (char) (chars[i] ^ key);
	        ++i;
	    } while (i < chars.length);
	    return (new String(chars)).intern();
	}    

}
