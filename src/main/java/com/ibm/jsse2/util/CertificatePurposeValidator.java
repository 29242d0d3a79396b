/*
 * Checks that an X.509 certificate may serve a given purpose. A validator is made through create
 * with a purpose string, and validate compares that string with a fixed set of constants to choose
 * a check routine. Each routine tests the key usage bits, the extended key usage list and a usage
 * tested through CertChainValidator.hasNetscapeUsage, throwing ChainValidationException on the
 * first failure. Each routine then removes the critical extension OIDs it handles from the
 * certificate's critical set and passes the rest to removeSpecialExtension, which refuses the
 * certificate if anything is left. All string constants are built by the static initializer
 * through toChars and decode.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Validates the intended purpose of the certificate is one envisioned by the sender.
 */
class CertificatePurposeValidator {

    /**
     * Set once in the static initializer; the usage fields are looked up in the certificate's
     * extended key usage list, and the other fields are removed from the critical set or passed to
     * hasNetscapeUsage.
     */
    private static final String nameConstraintsOid;
    private static final String serverAuthUsage;
    private static final String clientAuthUsage;
    private static final String codeSigningUsage;
    private static final String ocspSigningUsage;
    private static final String anyExtendedKeyUsage;
    private static final String emailProtectionUsage;
    private static final String timeStampingUsage;
    private static final String caExtensionOid;
    private static final String tlsExtensionOid;
    private static final String codeSigningExtensionOid;
    
    // Indices into the key usage bit array.
    private static final int KEY_USAGE_DIGITAL_SIGNATURE = 0;
    /**
     * Bit positions in the array from X509Certificate.getKeyUsage, following the X.509 KeyUsage
     * order.
     */
    private static final int KEY_USAGE_KEY_ENCIPHERMENT = 2;
    private static final int KEY_USAGE_KEY_AGREEMENT = 4;
    
    /**
     * validatePurpose tests these lists in the order server, signature-only, key agreement, so a
     * purpose found in more than one list gets only the first matching key usage check.
     */
    private static final Collection<String> signatureOnlyPurposes;
    private static final Collection<String> serverPurposes;
    private static final Collection<String> keyAgreementPurposes;
    
    private final String purpose;
    private final String name;

    /**
     * Message and OID constants, read by index only; changing the order of the initializer's
     * entries changes every check that uses them.
     */
    private static final String[] STRINGS;
    
    private CertificatePurposeValidator(String name, String purpose) {
        this.name = name;
        this.purpose = purpose;
    }

    /**
     * The purpose is not checked here; a null purpose causes a NullPointerException on the first
     * validate call.
     */
    static CertificatePurposeValidator create(String name, String purpose) {
        return new CertificatePurposeValidator(name, purpose);
    }
    
    /**
     * Matching uses exact equals. The purpose in STRINGS[17] accepts any certificate without
     * checks. Three purposes share validateCodeSigning, which reads the field again to treat
     * STRINGS[18] differently. For STRINGS[15], o must be a String naming the purpose, or the cast
     * throws ClassCastException.
     */
    void validate(X509Certificate cert, Object o) throws CertificateException {
        if (purpose.equals(STRINGS[17])) {
            return;
        } else if (purpose.equals(STRINGS[15])) {
            validatePurpose(cert, (String) o);
        } else if (purpose.equals(STRINGS[13])) {
            validateCaCertificate(cert);
        } else if (purpose.equals(STRINGS[19])) {
            validateCodeSigning(cert);
        } else if (purpose.equals(STRINGS[18])) {
            validateCodeSigning(cert);
        } else if (purpose.equals(STRINGS[16])) {
            validateCodeSigning(cert);
        } else if (purpose.equals(STRINGS[14])) {
            validateOcsp(cert);
        } else {
            throw new CertificateException(STRINGS[20] + purpose);
        }
    }
    
    /**
     * getCriticalExtensionOIDs returns null when the certificate has no extensions, so an empty
     * set is used and callers can call remove without a null check.
     */
    private Set<String> getCriticalExtensions(X509Certificate cert) {
        Set<String> critExts = cert.getCriticalExtensionOIDs();
        if (critExts == null) {
          critExts = Collections.emptySet();
        }
        return critExts;
    }

    /**
     * Must run after each caller has removed the extensions it handles, because it treats every
     * OID still in the set as a violation.
     */
    private void removeSpecialExtension(Set<String> critExts)
            throws CertificateException {
        // One further extension is tolerated as critical; any other left is refused.
        critExts.remove(STRINGS[12]);
        if (!critExts.isEmpty()) {
            throw new ChainValidationException(ChainValidationException.CONSTRAINT_VIOLATION);
        }
    }

    /**
     * Returns true when the certificate has no extended key usage extension. Otherwise the list
     * must contain the given usage or the any-usage value. A parse failure in getExtendedKeyUsage
     * is a CertificateException and is passed on to the caller.
     */
    private boolean hasExtendedKeyUsage(X509Certificate cert, Set<String> critExts, String purpose)
            throws CertificateException {
        List usage = cert.getExtendedKeyUsage();
        if (usage != null) {
            return (usage.contains(purpose) || usage.contains(anyExtendedKeyUsage));            
        } else {
            // No extended usage exists, which means everything is okay
            return true;
        }
    }
    
    /**
     * The length check keeps a short array from throwing. For example, key 4 with an array of
     * length 3 gives false, and the certificate is refused.
     */
    private boolean hasKeyUsage(X509Certificate cert, int key) throws CertificateException {
        boolean[] usage = cert.getKeyUsage();
        if (usage != null) {
            return (usage.length > key && usage[key]);
        } else {
            // No key usage exists, which means everything is okay
            return true;
        }
    }
    
    /**
     * Checks key usage first, then extended usage, then the Netscape usage, so the exception names
     * the first test that fails.
     */
    private void validateCaCertificate(X509Certificate cert) throws CertificateException {
        Set<String> critExts = getCriticalExtensions(cert);
        if (!hasKeyUsage(cert, KEY_USAGE_DIGITAL_SIGNATURE)) {
            throw new ChainValidationException(STRINGS[7],
                                               ChainValidationException.UNTRUSTED, cert);
        }
        if (!hasExtendedKeyUsage(cert, critExts, clientAuthUsage)) {
            throw new ChainValidationException(STRINGS[11],
                                               ChainValidationException.UNTRUSTED, cert);            
        }

        if (!CertChainValidator.hasNetscapeUsage(cert, caExtensionOid)) {
             throw new ChainValidationException(STRINGS[10],
                                                ChainValidationException.UNTRUSTED, cert);
        }
        // Removes the extensions this routine accepts as critical, so that only unknown critical
        // OIDs reach removeSpecialExtension.
        critExts.remove(STRINGS[6]);
        critExts.remove(nameConstraintsOid);
        critExts.remove(STRINGS[5]);
        removeSpecialExtension(critExts);
    }

    /**
     * Here purpose is the parameter, the value passed to validate, and not the field. A value
     * found in none of the three lists throws CertificateException before any extended usage test.
     */
    private void validatePurpose(X509Certificate cert, String purpose)
        throws CertificateException {
        Set<String> critExts = getCriticalExtensions(cert);

        if (serverPurposes.contains(purpose)) {
        if (!hasKeyUsage(cert, KEY_USAGE_KEY_ENCIPHERMENT)) {
                throw new ChainValidationException(STRINGS[4],
                                                   ChainValidationException.UNTRUSTED, cert);
            }
        } else if (signatureOnlyPurposes.contains(purpose)) {
            if (!hasKeyUsage(cert, KEY_USAGE_DIGITAL_SIGNATURE)) {
                throw new ChainValidationException(STRINGS[7],
                                                   ChainValidationException.UNTRUSTED, cert);
            }
        } else if (keyAgreementPurposes.contains(purpose)) {
            if (!hasKeyUsage(cert, KEY_USAGE_KEY_AGREEMENT)) {
                throw new ChainValidationException(STRINGS[3],
                                                   ChainValidationException.UNTRUSTED, cert);
            }
        } else {
            throw new CertificateException(STRINGS[2] + purpose);
        }

        // Passes if any one of three usages is allowed. With no extended key usage extension, the
        // first call already returns true.
        if (!(hasExtendedKeyUsage(cert, critExts, serverAuthUsage) ||
              hasExtendedKeyUsage(cert, critExts, timeStampingUsage) ||
              hasExtendedKeyUsage(cert, critExts, emailProtectionUsage))) {
            throw new ChainValidationException(STRINGS[1],
                                               ChainValidationException.UNTRUSTED, cert);
        }

         // Runs only after the key usage and extended key usage checks have passed.
         if (!CertChainValidator.hasNetscapeUsage(cert, tlsExtensionOid)) {
            throw new ChainValidationException(STRINGS[0],
                                               ChainValidationException.UNTRUSTED, cert);
         }
         critExts.remove(STRINGS[6]);
         critExts.remove(nameConstraintsOid);
         critExts.remove(STRINGS[5]);
         removeSpecialExtension(critExts);
    }

    /**
     * When the field equals STRINGS[18], the Netscape check is skipped and STRINGS[5] stays in the
     * critical set. A certificate that marks STRINGS[5] critical is then refused by
     * removeSpecialExtension.
     */
    private void validateCodeSigning(X509Certificate cert)
        throws CertificateException {
        Set<String> critExts = getCriticalExtensions(cert);
        if (!hasKeyUsage(cert, KEY_USAGE_DIGITAL_SIGNATURE)) {
            throw new ChainValidationException(STRINGS[7],
                                               ChainValidationException.UNTRUSTED, cert);
        }
        
        if (!hasExtendedKeyUsage(cert, critExts, codeSigningUsage)) {
            throw new ChainValidationException(STRINGS[21],
                                               ChainValidationException.UNTRUSTED, cert);
        }
            
        if (!purpose.equals(STRINGS[18])) {
            if (!CertChainValidator.hasNetscapeUsage(cert, codeSigningExtensionOid)) {
            throw new ChainValidationException(STRINGS[22],
                                                   ChainValidationException.UNTRUSTED, cert);
            }
            critExts.remove(STRINGS[5]);
        }
        critExts.remove(STRINGS[6]);
        critExts.remove(nameConstraintsOid);
        removeSpecialExtension(critExts);
    }


    /**
     * Unlike the other routines, this one requires the extended key usage extension to be present;
     * hasExtendedKeyUsage alone would accept its absence.
     */
    private void validateOcsp(X509Certificate cert) throws CertificateException {
        Set<String> critExts = getCriticalExtensions(cert);
        if (!hasKeyUsage(cert, KEY_USAGE_DIGITAL_SIGNATURE)) {
            throw new ChainValidationException(STRINGS[7],
                                               ChainValidationException.UNTRUSTED, cert);
        }
        if (cert.getExtendedKeyUsage() == null) {
            throw new ChainValidationException(STRINGS[8],
                                               ChainValidationException.UNTRUSTED, cert);
        }
        
        if (!hasExtendedKeyUsage(cert, critExts, ocspSigningUsage)) {
            throw new ChainValidationException(STRINGS[9],
                                               ChainValidationException.UNTRUSTED, cert);
        }
        critExts.remove(STRINGS[6]);
        critExts.remove(nameConstraintsOid);
        removeSpecialExtension(critExts);
    }

    static {
        // Runs once when the class is initialized, so every constant is set before any instance
        // can call validate.
        clientAuthUsage = decode(toChars(""));
        anyExtendedKeyUsage = decode(toChars(""));
        codeSigningExtensionOid = decode(toChars(""));
        codeSigningUsage = decode(toChars(""));
        tlsExtensionOid = decode(toChars(""));
        emailProtectionUsage = decode(toChars(""));
        timeStampingUsage = decode(toChars(""));
        ocspSigningUsage = decode(toChars(""));
        serverAuthUsage = decode(toChars(""));
        nameConstraintsOid = decode(toChars(""));
        caExtensionOid = decode(toChars(""));

        STRINGS = new String[] {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
        };

        // Arrays.asList gives fixed-size lists whose contains method compares with equals.
        signatureOnlyPurposes = Arrays.asList(new String[] {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
        });
        serverPurposes = Arrays.asList(new String[] {
            decode(toChars(""))
        });
        keyAgreementPurposes = Arrays.asList(new String[] {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
        });
    }

    /** First step of decoding a string constant: single characters get an extra mask. */
    private static char[] toChars(String s) {
        // A string of length one gets an extra XOR with 0x25 before decode applies its position
        // masks; longer strings pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x25;
        }
        return chars;
    }

    /** Second step of decoding a string constant. */
    private static String decode(char[] chars) {
        // Each character is XORed with a mask chosen by its position modulo 5. For example, index
        // 7 gives 7 % 5 = 2 and mask 51. The result is interned, so equal constants share one
        // String instance.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
            case 0:
                mask = 100;
                break;
            case 1:
                mask = 74;
                break;
            case 2:
                mask = 51;
                break;
            case 3:
                mask = 42;
                break;
            default:
                mask = 37;
                break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
