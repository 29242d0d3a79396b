/*
 * Checks that the leaf certificate of a chain, always chain[0], fits the usage named by the
 * checker's validationType, and then tells registered listeners. validate picks one check method
 * by type. Each check tests key usage bits through hasKeyUsageBit and extended key usage through
 * hasExtendedKeyUsage, and some also run one ExtensionUtil test; any failure throws
 * CertificateRuleException. Each check also removes the critical extension OIDs it handled from
 * one shared set taken from the certificate, so that for a server validate can reject any critical
 * extension left over. Every OID, purpose name and message comes from stringTable, which the
 * static initializer builds before any other member runs.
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
 * Instances are immutable and made only through create, so one checker keeps one validation type
 * for its whole life.
 */
class CertificateUsageChecker {

    private static final String criticalOid9;
    private static final String criticalOid26;
    private static final String criticalOid0;
    private static final String criticalOid38;
    private static final String criticalOid45;
    private static final String criticalOid15;
    private static final String criticalOid8;
    private static final String criticalOid49;
    private static final String criticalOid19;
    private static final String criticalOid60;
    private static final String criticalOid54;

    private static final String commonExtensionOid;

    /**
     * These are positions in the boolean array returned by X509Certificate.getKeyUsage, which
     * follows the X.509 KeyUsage bit order: digitalSignature is 0, keyEncipherment is 2 and
     * keyAgreement is 4.
     */
    private static final int DIGITAL_SIGNATURE_BIT = 0;
    private static final int KEY_ENCIPHERMENT_BIT = 2;
    private static final int KEY_AGREEMENT_BIT = 4;

    /**
     * These are the purpose names accepted by checkPurposeForType. Which of the three lists holds
     * a name decides the key usage bit it needs, and a name in none of them is rejected.
     */
    private static final Collection<String> signingPurposes;

    private static final Collection<String> encryptionPurposes;

    private static final Collection<String> agreementPurposes;

    /**
     * Selects the check that validate runs. It is compared by equals against stringTable entries,
     * so a value matching none of them makes validate throw.
     */
    private final String validationType;
    private final String certificateType;

    /**
     * Holds 61 decoded strings used as OIDs, purpose names, type names and messages. The indexes
     * are fixed, so reordering the table would break every lookup.
     */
    private static final String[] stringTable;

    private CertificateUsageChecker(String localCertificateType, String type) {
        this.certificateType = localCertificateType;
        this.validationType = type;
    }

    /**
     * Adds no checks of its own, so a null type fails only later, when validate calls equals on
     * it.
     */
    static CertificateUsageChecker create(String localCertificateType, String type) {
        return new CertificateUsageChecker(localCertificateType, type);
    }

    /**
     * chain must hold at least one certificate, since only chain[0] is read. subject is cast to
     * String and used as a purpose name only for type stringTable[3], and is ignored for every
     * other type.
     */
    void validate(X509Certificate[] chain, Object subject, boolean isServer)
            throws CertificateException {
        // This type skips every check, including the listener notification, and returns at once.
        if (this.validationType.equals(stringTable[25])) {
            return;
        }

        // The check methods and the server test below all work on this one set, so what a check
        // removes decides what the server test still sees.
        Set<String> criticalExtensions = getCriticalExtensions(chain[0]);

        if (this.validationType.equals(stringTable[3])) {
            checkPurposeForType(chain[0], (String) subject, criticalExtensions);
        } else if (this.validationType.equals(stringTable[53])) {
            checkSignatureCertificate(chain[0], criticalExtensions);
        } else if (this.validationType.equals(stringTable[27])) {
            checkAgreementCertificate(chain[0], criticalExtensions);
        } else if (this.validationType.equals(stringTable[55])) {
            checkAgreementCertificate(chain[0], criticalExtensions);
        } else if (this.validationType.equals(stringTable[56])) {
            checkAgreementCertificate(chain[0], criticalExtensions);
        } else if (this.validationType.equals(stringTable[5])) {
            checkEncryptionCertificate(chain[0], criticalExtensions);
        } else {
            // An unknown type fails, with the type appended to the message, instead of passing
            // silently.
            throw new CertificateException(stringTable[42]
                    + this.validationType);
        }

        // Leftover critical extensions are an error only for a server; otherwise they stay in the
        // set and are ignored. Removing the common OIDs again here has no effect when the check
        // already did it.
        if (isServer) {
            removeCommonCriticalOids(criticalExtensions);
            if (!criticalExtensions.isEmpty()) {
                throw new CertificateException("Unsupported critical extensions: " + criticalExtensions);
            }
        }

        // notify every registered listener of the validated chain
        for (ValidationListener listener : ValidationListener.listeners) {
            // Listeners are reached only when every check passed, since each failure throws before
            // this loop.
            listener.validated(this.validationType, chain);
        }
    }

    /**
     * Returns the certificate's own set of critical OIDs, or an empty set when it has none, so
     * callers never need to test for null.
     */
    private Set<String> getCriticalExtensions(X509Certificate cert) {
        Set<String> criticalSet = cert.getCriticalExtensionOIDs();
        if (criticalSet == null) {
            criticalSet = Collections.emptySet();
        }

        return criticalSet;
    }

    /**
     * Removes the one OID allowed for every validation type. Each check method calls this, and
     * validate calls it again.
     */
    private void removeCommonCriticalOids(Set<String> criticalExtensions)
            throws CertificateException {
        criticalExtensions.remove(stringTable[6]);
    }

    /**
     * The criticalExtensions argument is not read, so the result depends only on the certificate's
     * extended key usage list.
     */
    private boolean hasExtendedKeyUsage(X509Certificate cert,
            Set<String> criticalExtensions, String oid)
            throws CertificateException {

        List<String> extUsage = cert.getExtendedKeyUsage();

        // An absent extended key usage extension sets no limit, so every OID passes.
        if (extUsage == null) {
            return true;
        }

        // The test passes when the list holds the wanted OID or the entry stringTable[21], which
        // is accepted in place of any wanted OID.
        if (extUsage.contains(oid) || extUsage.contains(stringTable[21])) {
            return true;
        }

        return false;
    }

    private boolean hasKeyUsageBit(X509Certificate cert, int bit)
            throws CertificateException {

        // valid if the key usage extension is absent
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage == null) {
            return true;
        }

        // A bit past the end of the array counts as unset. For example, bit 4 with a three-entry
        // array returns false.
        if (keyUsage.length <= bit) {
            return false;
        }

        if (!keyUsage[bit]) {
            return false;
        }

        return true;
    }

    /**
     * Needs the digital signature bit, then stringTable[16] in extended key usage when that
     * extension exists, then a passing ExtensionUtil test for stringTable[44]. The tests run in
     * that order, so the first failing rule sets the message.
     */
    private void checkSignatureCertificate(X509Certificate cert,
            Set<String> criticalExtensions) throws CertificateException {
        if (!hasKeyUsageBit(cert, DIGITAL_SIGNATURE_BIT)) {
            throw new CertificateRuleException(stringTable[24],
                    CertificateRuleException.errorType, cert);
        }

        if (!hasExtendedKeyUsage(cert, criticalExtensions, stringTable[16])) {
            throw new CertificateRuleException(stringTable[11],
                    CertificateRuleException.errorType, cert);
        }

        if (!ExtensionUtil.checkCriticalExtension(cert, stringTable[44])) {
            throw new CertificateRuleException(stringTable[52],
                    CertificateRuleException.errorType, cert);
        }

        // These removals run only after every test passed, so on failure the set is left
        // unchanged.
        criticalExtensions.remove(stringTable[7]);
        criticalExtensions.remove(stringTable[29]);
        criticalExtensions.remove(stringTable[10]);

        removeCommonCriticalOids(criticalExtensions);
    }

    private void checkPurposeForType(X509Certificate cert, String subPurpose,
            Set<String> criticalExtensions) throws CertificateException {
        // The lists are tried in the order encryption, signing, agreement, so a name found in an
        // earlier list decides the bit even if a later list also holds it.
        if (encryptionPurposes.contains(subPurpose)) {

            if (!hasKeyUsageBit(cert, KEY_ENCIPHERMENT_BIT)) {
                throw new CertificateRuleException(stringTable[48],
                        CertificateRuleException.errorType, cert);
            }

        } else if (signingPurposes.contains(subPurpose)) {
            if (!hasKeyUsageBit(cert, DIGITAL_SIGNATURE_BIT)) {
                throw new CertificateRuleException(stringTable[24],
                        CertificateRuleException.errorType, cert);
            }

        } else if (agreementPurposes.contains(subPurpose)) {

            if (!hasKeyUsageBit(cert, KEY_AGREEMENT_BIT)) {
                throw new CertificateRuleException(stringTable[51],
                        CertificateRuleException.errorType, cert);
            }

        } else {
            throw new CertificateException(stringTable[23] + subPurpose);
        }

        // Fails only when none of the three OIDs is allowed. Since an absent extension allows
        // every OID, a certificate without extended key usage always passes this step.
        if (!hasExtendedKeyUsage(cert, criticalExtensions, stringTable[59])
                && !hasExtendedKeyUsage(cert, criticalExtensions,
                        stringTable[34])
                && !hasExtendedKeyUsage(cert, criticalExtensions,
                        stringTable[13])) {
            throw new CertificateRuleException(stringTable[41],
                    CertificateRuleException.errorType, cert);
        }

        if (!ExtensionUtil.checkCriticalExtension(cert, stringTable[30])) {
            throw new CertificateRuleException(stringTable[1],
                    CertificateRuleException.errorType, cert);
        }

        criticalExtensions.remove(stringTable[7]);
        criticalExtensions.remove(stringTable[29]);
        criticalExtensions.remove(stringTable[10]);

        removeCommonCriticalOids(criticalExtensions);
    }

    /**
     * validate uses this check for three validation types. It needs the digital signature bit, and
     * stringTable[31] in extended key usage when that extension exists.
     */
    private void checkAgreementCertificate(X509Certificate cert,
            Set<String> criticalExtensions) throws CertificateException {
        if (!hasKeyUsageBit(cert, DIGITAL_SIGNATURE_BIT)) {
            throw new CertificateRuleException(stringTable[14],
                    CertificateRuleException.errorType, cert);
        }

        if (!hasExtendedKeyUsage(cert, criticalExtensions, stringTable[31])) {
            throw new CertificateRuleException(stringTable[46],
                    CertificateRuleException.errorType, cert);
        }

        // For type stringTable[39], the ExtensionUtil test is skipped and stringTable[32] stays in
        // the set, so a server rejects the certificate if that extension is critical.
        if (!this.validationType.equals(stringTable[39])) {
            if (!ExtensionUtil.checkCriticalExtension(cert, stringTable[40])) {
                throw new CertificateRuleException(stringTable[22],
                        CertificateRuleException.errorType, cert);
            }

            criticalExtensions.remove(stringTable[32]);
        }

        criticalExtensions.remove(stringTable[57]);
        criticalExtensions.remove(stringTable[28]);

        removeCommonCriticalOids(criticalExtensions);
    }

    private void checkEncryptionCertificate(X509Certificate cert,
            Set<String> criticalExtensions) throws CertificateException {
        if (!hasKeyUsageBit(cert, DIGITAL_SIGNATURE_BIT)) {
            throw new CertificateRuleException(stringTable[24],
                    CertificateRuleException.errorType, cert);
        }

        // Unlike the other checks, this one requires the extended key usage extension to be
        // present, because hasExtendedKeyUsage alone would accept its absence.
        if (cert.getExtendedKeyUsage() == null) {
            throw new CertificateRuleException(stringTable[4],
                    CertificateRuleException.errorType, cert);
        }

        if (!hasExtendedKeyUsage(cert, criticalExtensions, stringTable[35])) {
            throw new CertificateRuleException(stringTable[2],
                    CertificateRuleException.errorType, cert);
        }

        // Only two OIDs are removed here and stringTable[10] is kept, so for a server a critical
        // stringTable[10] fails this type.
        criticalExtensions.remove(stringTable[7]);
        criticalExtensions.remove(stringTable[29]);

        removeCommonCriticalOids(criticalExtensions);
    }

    static {
        // decodes the string table from two encoded blocks
        String[] s = new String[61];
        // j counts the filled slots of s, i is the position in the current block s1, l is that
        // block's length, c is the length of the next entry and key is the block's XOR key.
        int j = 0;
        String s1 = "";
        int l = "".length();
        char c = '\t';
        int i = -1;
        int key = 45;
        boolean lastBlock = false;
        while (true) {
            i++;
            // The i++ above steps past the length character, so this takes exactly the c
            // characters of one entry.
            char[] ac = s1.substring(i, i + c).toCharArray();
            int index = 0;
            do {
                int k3;
                // Each character is XORed with key ^ k3, where k3 cycles through seven constants
                // by position. For example, index 8 uses case 1, since 8 % 7 is 1.
                switch (index % 7) {
                case 0:
                    k3 = '6';
                    break;
                case 1:
                    k3 = '\001';
                    break;
                case 2:
                    k3 = '\f';
                    break;
                case 3:
                    k3 = 'E';
                    break;
                case 4:
                    k3 = 'i';
                    break;
                case 5:
                    k3 = '\032';
                    break;
                default:
                    k3 = '|';
                    break;
                }
                ac[index] = (char) (ac[index] ^ (key ^ k3));
                index++;
            } while (index < ac.length);
            // Interning makes equal strings share one instance.
            s[j++] = new String(ac).intern();
            // While characters remain, the character right after an entry gives the length of the
            // next entry.
            if ((i += c) < l) {
                c = s1.charAt(i);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // After the first block, the state resets for the second block, with key 121 and a
            // first entry length of 17. After the second block, the loop ends.
            s1 = "";
            l = "".length();
            c = '\u0011';
            i = -1;
            key = 121;
            lastBlock = true;
        }
        // The table is assigned only after every entry is decoded, so each assignment below reads
        // a complete table.
        stringTable = s;
        criticalOid45 = stringTable[45];
        criticalOid9 = stringTable[9];
        criticalOid38 = stringTable[38];
        criticalOid15 = stringTable[15];
        criticalOid8 = stringTable[8];
        criticalOid0 = stringTable[0];
        criticalOid60 = stringTable[60];
        commonExtensionOid = stringTable[29];
        criticalOid26 = stringTable[26];
        criticalOid49 = stringTable[49];
        criticalOid19 = stringTable[19];
        criticalOid54 = stringTable[54];
        // Arrays.asList gives fixed-size lists, which are used only for contains lookups.
        signingPurposes = Arrays.asList(stringTable[50],
                stringTable[12], stringTable[37], stringTable[20], stringTable[33], stringTable[43]);
        encryptionPurposes = Arrays.asList(stringTable[18]);
        agreementPurposes = Arrays.asList(stringTable[47],
                stringTable[17], stringTable[58], stringTable[36]);
    }
}
