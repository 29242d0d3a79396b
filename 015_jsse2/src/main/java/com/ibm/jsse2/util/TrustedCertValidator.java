package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Treats a set of certificates as trusted certificates and uses them to complete and verify a certificate chain. In addition to the basic certificate validity and certificate chain checks, the class also checks the basicConstraints, keyUsage, and netscapeCertType extensions, if present.
 */
public final class TrustedCertValidator extends CertPathValidatorBase {

    static final String basicConstraintsOid;

    static final String netscapeCertTypeOid;

    static final String keyUsageOid;

    static final String extendedKeyUsageOid;

    static final String reservedOid;

    /**
     * Netscape Cert extension Oid.
     */
    static final ObjectIdentifier netscapeCertTypeId;

    private static final String sslClientUsage;

    private static final String sslCaUsage;

    private static final Debug debug;

    /**
     * Trusted certificates, indexed by subject name.
     */
    private Map certsBySubject;

    private Collection trustedCerts;

    private static String[] strings;

    static {
        String[] scrambled = new String[20];
        netscapeCertTypeOid = unscrambleString(unscrambleChars(""));
        keyUsageOid = unscrambleString(unscrambleChars(""));
        extendedKeyUsageOid = unscrambleString(unscrambleChars(""));
        sslCaUsage = unscrambleString(unscrambleChars(""));
        reservedOid = unscrambleString(unscrambleChars(""));
        sslClientUsage = unscrambleString(unscrambleChars(""));
        basicConstraintsOid = unscrambleString(unscrambleChars(""));
        scrambled[0] = unscrambleString(unscrambleChars(""));
        scrambled[1] = unscrambleString(unscrambleChars(""));
        scrambled[2] = unscrambleString(unscrambleChars(""));
        scrambled[3] = unscrambleString(unscrambleChars(""));
        scrambled[4] = unscrambleString(unscrambleChars(""));
        scrambled[5] = unscrambleString(unscrambleChars(""));
        scrambled[6] = unscrambleString(unscrambleChars(""));
        scrambled[7] = unscrambleString(unscrambleChars(""));
        scrambled[8] = unscrambleString(unscrambleChars(""));
        scrambled[9] = unscrambleString(unscrambleChars(""));
        scrambled[10] = unscrambleString(unscrambleChars(""));
        scrambled[11] = unscrambleString(unscrambleChars(""));
        scrambled[12] = unscrambleString(unscrambleChars(""));
        scrambled[13] = unscrambleString(unscrambleChars(""));
        scrambled[14] = unscrambleString(unscrambleChars(""));
        scrambled[15] = unscrambleString(unscrambleChars(""));
        scrambled[16] = unscrambleString(unscrambleChars(""));
        scrambled[17] = unscrambleString(unscrambleChars(""));
        scrambled[18] = unscrambleString(unscrambleChars(""));
        scrambled[19] = unscrambleString(unscrambleChars(""));
        strings = scrambled;
        netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
        debug = Debug.getInstance(unscrambleString(unscrambleChars("")));
    }

    /**
     * Constructs a new <code>TrustedCertValidator</code> and initializes the list of trusted certificates.
     * 
     * @param className is passed on to the base validator.
     * @param certificates is a collection of certificates that the validator will consider trusted.
     */
    TrustedCertValidator(String className,
            Collection certificates) {
        super(strings[3], className);
        trustedCerts = certificates;
        certsBySubject = new HashMap();

        // Index the trusted certificate list by subject name, using multiple
        // values per key so we can handle certificates with the
        // same subject name
        Iterator certIter = trustedCerts.iterator();
        while (certIter.hasNext()) {
            X509Certificate trustedCert = (X509Certificate) certIter.next();
            X500Principal subject = trustedCert.getSubjectX500Principal();
            Collection subjectCerts = (Collection) certsBySubject.get(subject);
            if (subjectCerts == null) {
                subjectCerts = new ArrayList(2);
                certsBySubject.put(subject, subjectCerts);
            }
            subjectCerts.add(trustedCert);
        }
    }

    @Override
    public Collection getCertificates() {
        return trustedCerts;
    }

    @Override
    X509Certificate[] buildChain(X509Certificate[] certificateChain,
            Collection collection, Object obj) throws CertificateException {
        if (certificateChain == null || certificateChain.length == 0) {
            throw new CertificateException(strings[2]);
        }

        // Determine which date to check certificate validity for
        Date validityDate = (validationDate != null) ? validationDate
                : new Date();

        // Complete the chain by adding trusted certificates if necessary
        X509Certificate[] someCerts = completeChain(certificateChain,
                validityDate);

        // Now verify the trust chain, checking the validity of each certificate
        // along the way
        for (int i = someCerts.length - 2; i >= 0; i--) {
            // Verify the certificate validity
            X509Certificate subjectCert = someCerts[i + 1];
            X509Certificate someCert = someCerts[i];

            try {
                someCert.checkValidity(validityDate);
            } catch (CertificateExpiredException e) {
                throw new PathValidatorException(
                        PathValidatorException.EXPIRED, someCert);
            } catch (CertificateNotYetValidException e) {
                throw new PathValidatorException(
                        PathValidatorException.NOT_YET_VALID, someCert);
            }

            // Verify a certificate along the path.

            // Verify that the certificate was issued by the next certificate
            X500Principal someCertIssuer = someCert.getIssuerX500Principal();
            X500Principal subjectCertSubject = subjectCert
                    .getSubjectX500Principal();

            if (!someCertIssuer.equals(subjectCertSubject)) {
                throw new PathValidatorException(
                        PathValidatorException.ISSUER_MISMATCH, someCert);
            }

            // Verify signature
            try {
                someCert.verify(subjectCert.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new PathValidatorException(
                        PathValidatorException.SIGNATURE_FAILURE, someCert, e);
            }
            
            // Check the certificate extensions
			if (i!=0) checkExtensions(someCert, i);

        } // end x509 chain validation loop

        X509Certificate rootCert = someCerts[someCerts.length - 1];

        // Verify the validity of the last certificate in the chain
        try {
            rootCert.checkValidity(validityDate);
        } catch (CertificateExpiredException e) {
            throw new PathValidatorException(PathValidatorException.EXPIRED,
                    rootCert);
        } catch (CertificateNotYetValidException e) {
            throw new PathValidatorException(
                    PathValidatorException.NOT_YET_VALID, rootCert);
        }
        
        // V3 extension checking
        if (someCerts.length-1!=0) {
        	if (rootCert.getVersion() == 3) checkExtensions(rootCert, someCerts.length-1);
        }
        		
            
        return someCerts;
    }

    /**
     * Check the basicConstraints, keyUsage, and netscapeCertType extensions.
     */
    private void checkExtensions(X509Certificate someCert, int pathLength)
            throws CertificateException {

        // Get the list of critical extensions
        Set criticalOids = someCert.getCriticalExtensionOIDs();
        if (criticalOids == null) {
            criticalOids = Collections.EMPTY_SET;
        }

        // Perform the individual extension checks
        checkBasicConstraints(someCert, criticalOids, pathLength);
        checkKeyUsage(someCert, criticalOids);
        checkNetscapeCertType(someCert, criticalOids);
        if (!criticalOids.isEmpty()) {
            throw new PathValidatorException(
                    PathValidatorException.CONSTRAINT_VIOLATION, someCert);
        }
    }

    /**
     * Perform the netscapeCertType check, depending on the check type.
     * 
     * @param someCert The certificate to check.
     * @param criticalOids A set of OID values that are marked critical in the certificate. The OID value of the extension being checked is removed if the check passes.
     * 
     * @exception CertificateException If the check type is unknown, or if the netscapeCertType extension is present and the certificate fails the necessary check.
     */
    private void checkNetscapeCertType(X509Certificate someCert,
            Set criticalOids) throws CertificateException {
        // This check type needs no netscapeCertType check
        if (checkType.equals(strings[13]))
            return;

        // Remove the OID of the extension that is being checked (if present),
        // since this algorithm has made a determination that the extension had
        // the required value.
        if (checkType.equals(strings[12]) || checkType.equals(strings[19]))
        {
            if (!hasCertTypeBit(someCert, sslClientUsage)) {
                throw new PathValidatorException(strings[18],
                        PathValidatorException.CONSTRAINT_VIOLATION, someCert);
            }
            criticalOids.remove(netscapeCertTypeOid);
        }else if (checkType.equals(strings[17]) || checkType.equals(strings[16])){
            if (!hasCertTypeBit(someCert, sslCaUsage)) {
                throw new PathValidatorException(strings[15],
                        PathValidatorException.CONSTRAINT_VIOLATION, someCert);
            }
            criticalOids.remove(netscapeCertTypeOid);
        }else{
            // Unknown check type
            throw new CertificateException(strings[14] + checkType);
        }
    }

    /**
     * Checks whether the CertType bit is set in the NetscapeCertType extension of the certificate.
     * 
     * @param someCert is the certificate that will get checked.
     * @param oidId is the name of the certificate type bit to look up.
     * 
     * @return <code>true</code> if the bit is set or if the extension is not found, <code>false</code> if the bit is not set or the extension could not be parsed.
     */
    static boolean hasCertTypeBit(X509Certificate someCert, String oidId) {
        try {
            // Look for the netscapeCertType extension
            NetscapeCertTypeExtension certTypeExt;
            if (someCert instanceof X509CertImpl) {
                certTypeExt = (NetscapeCertTypeExtension) ((X509CertImpl) someCert)
                        .getExtension(netscapeCertTypeId);
                if (certTypeExt == null)
                    return true;
            } else {
                byte[] certTypeExtVal = someCert
                        .getExtensionValue(netscapeCertTypeOid);
                if (certTypeExtVal == null) {
                    return true;
                }

                byte[] octStr = new DerInputStream(certTypeExtVal)
                        .getOctetString();
                byte[] bits = new DerValue(octStr).getUnalignedBitString()
                        .toByteArray();
                certTypeExt = new NetscapeCertTypeExtension(bits);
            }

            // Return whether the bit is enabled.
            return ((Boolean) certTypeExt.get(oidId)).booleanValue();
        } catch (IOException e) {
            // The extension could not be parsed, reject the certificate
            return false;
        }
    }

    /**
     * Perform the basicConstraints check.
     * 
     * @param someCert The certificate to check.
     * @param criticalOids A set of OID values that are marked critical in the certificate. The OID value of the extension being checked is removed.
     * @param chainLength The certificate index along the chain.
     * 
     * @exception CertificateException If the certificate is not configured as a CA or if the CA is at an invalid position in the chain length.
     */
    private void checkBasicConstraints(X509Certificate someCert,
            Set criticalOids, int chainLength) throws CertificateException {
        // Remove the OID of the extension that is being checked (if present),
        // since this algorithm has made a determination that the extension had
        // the required value.
        criticalOids.remove(basicConstraintsOid);

        int maxPathLength = someCert.getBasicConstraints();
        if (maxPathLength < 0) {
            throw new PathValidatorException(strings[0],
                    PathValidatorException.CONSTRAINT_VIOLATION, someCert);
        }

        if (chainLength - 1 > maxPathLength) {
            throw new PathValidatorException(strings[1],
                    PathValidatorException.CONSTRAINT_VIOLATION, someCert);
        }
    }

    /**
     * Perform the keyUsage check
     * 
     * @param someCert The certificate to check.
     * @param criticalOids A set of OID values that are marked critical in the certificate. The OID values of the keyUsage and extendedKeyUsage extensions are removed.
     * 
     * @exception CertificateException If the keyUsage extension is present and does not allow certificate signing.
     */
    private void checkKeyUsage(X509Certificate someCert, Set criticalOids)
            throws CertificateException {
        // Remove the OID of the extension that is being checked (if present),
        // since this algorithm has made a determination that the extension had
        // the required value.
        criticalOids.remove(keyUsageOid);
        criticalOids.remove(extendedKeyUsageOid);

        // Index 5 is the keyCertSign bit
        boolean keyUsage[] = someCert.getKeyUsage();
        if (keyUsage != null && (keyUsage.length < 6 || !keyUsage[5])) {
            throw new PathValidatorException(strings[4],
                    PathValidatorException.CONSTRAINT_VIOLATION, someCert);
        }
    }

    /**
     * Adds a trusted certificate to the end of the certificate chain if necessary. If any certificate that is received as part of the chain is a trusted certificate, the chain is returned as is. Otherwise the chain is extended by appending a trusted certificate that signed the last certificate.
     * 
     * @param some509CertChain is an array of X.509 certificates that represent a certificate chain.
     * 
     * @return an array of X.509 certificates that represent a supplemented certificate chain.
     */
    private X509Certificate[] completeChain(X509Certificate[] some509CertChain,
            Date validityDate) throws CertificateException {
        // Build a list for use in constructing the certificate chain for
        // x509 validation
        X509Certificate someCert;
        List validCertList = new ArrayList(some509CertChain.length);

        // Check to see if any element of some509CertChain is trusted.  If yes,
        // return the array up to that element.  Else create a new array and append a trusted
        // cert to it.
        for (int i = 0; i < some509CertChain.length; i++) {
            someCert = findTrustedCert(some509CertChain[i]);
            if (someCert != null) {
                if (debug != null && Debug.isOn(strings[9])) {
                    System.out.println(strings[6]);
                    System.out.println(someCert);
                }
                return Arrays.copyOf(some509CertChain, i + 1);
            }
        }

        for (int i = 0; i < some509CertChain.length; i++) {
            // Populate the valid certificate chain
            validCertList.add(some509CertChain[i]);

            if (debug != null && Debug.isOn(strings[9])) {
                System.out.println(strings[10]
                        + some509CertChain[i].toString());
            }
        }

        // Append a trusted cert that signed the last cert of the chain.
        someCert = some509CertChain[some509CertChain.length - 1];
        X500Principal subjectDN = someCert.getSubjectX500Principal();
        X500Principal issuerDN = someCert.getIssuerX500Principal();

        if (!subjectDN.equals(issuerDN)) {
            // The certificate is not self-signed, so check the list of trusted
            // certs for a signer certificate. There may be multiple trusted
            // certificates per subject name.
            Collection trustedMatches = (Collection) certsBySubject
                    .get(issuerDN);
            if (trustedMatches != null) {
                // Find a valid unexpired signer certificate
                Iterator iterator = trustedMatches.iterator();
                while (iterator.hasNext()) {
                    X509Certificate subjectCert = (X509Certificate) iterator
                            .next();
                    try {
                        // Verify validity of certificate
                        subjectCert.checkValidity(validityDate);
                        // Verify signature
                        someCert.verify(subjectCert.getPublicKey());

                        // Found a fully valid trusted certificate
                        validCertList.add(subjectCert);
                        if (debug != null && Debug.isOn(strings[9])) {
                            System.out.println(strings[6]);
                            System.out.println(subjectCert);
                        }
                        return (X509Certificate[]) validCertList.toArray(emptyChain);
                    } catch (CertificateExpiredException e) {
                        if (debug != null && Debug.isOn(strings[9])) {
                            System.out.println(strings[7]);
                            System.out.println(subjectCert);
                        }
                    } catch (CertificateNotYetValidException e) {
                        if (debug != null && Debug.isOn(strings[9])) {
                            System.out.println(strings[11]);
                            System.out.println(subjectCert);
                        }
                    } catch (GeneralSecurityException e) {
                        if (debug != null && Debug.isOn(strings[9])) {
                            System.out.println(strings[8]);
                            System.out.println(subjectCert);
                        }
                    }
                } // end iterator loop over trustedMatches
            }
        }

        if (debug != null && Debug.isOn(strings[9])) {
            System.out.println(strings[5]);
        }
        throw new PathValidatorException(PathValidatorException.NO_PATH);
    } // end completeChain method

    /**
     * Attempts to find a certificate in the list of trusted certificates that equals the specified certificate. Candidates are looked up by subject name.
     * 
     * @param someCert is the certificate to look for in the list.
     * 
     * @return the given certificate if an equal trusted certificate exists, or <code>null</code> if there is no matching certificate.
     */
    private X509Certificate findTrustedCert(X509Certificate someCert) {
        X500Principal subjectName = someCert.getSubjectX500Principal();
        Collection matchingCerts = (Collection) certsBySubject
                .get(subjectName);
        if (matchingCerts == null) {
            return null;
        }

        // Find any equal certificate
        Iterator iterator = matchingCerts.iterator();
        while (iterator.hasNext()) {
            X509Certificate trustedCert = (X509Certificate) iterator.next();
            if (trustedCert.equals(someCert)) {
                return someCert;
            }
        }

        return null;
    }


	private static char[] unscrambleChars(String stringToUnscramble) {
		char[] data = stringToUnscramble.toCharArray();
		if (data.length < 2)
			data[0] = (char)((int)data[0] ^ 0x56);
		return data;
	}
	 
	 private static String unscrambleString(char[] data)	{
		// At least the first character is always processed
		int i = 0;
		do {
			switch (i % 5)
			{
			case 0: 
				data[i] = (char)((int)data[i] ^ 0x75);
				break;
			case 1: 
				data[i] = (char)((int)data[i] ^ 0x2f);
				break;
			case 2: 
				data[i] = (char)((int)data[i] ^ 0x1b);
				break;
			case 3: 
				data[i] = (char)((int)data[i] ^ 0x45);
				break;
			default: 
				data[i] = (char)((int)data[i] ^ 0x56);
				break;
			}
			i++;
		} while (i < data.length);
		return (new String(data)).intern();
		
	} 	
 
    
}
