/*
 * Validates an X.509 certificate chain, ordered leaf first, against a fixed collection of trusted
 * certificates that the constructor indexes by subject name. validate first calls completeChain,
 * which either cuts the chain at the first certificate equal to a trusted one or appends a trusted
 * issuer for the last certificate; otherwise it throws NO_PATH. It then walks the chain from the
 * top down, checking validity dates, issuer-name linkage and signatures. For every non-leaf
 * certificate it runs checkCriticalExtensions, whose helpers each remove the critical extensions
 * they handle from a shared set. The class's string constants are built in the static initializer
 * by decodeString.
 */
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

public final class CertChainValidator extends CertChainBase {
    /**
     * Maps each trusted subject X500Principal to the list of trusted certificates carrying that
     * subject; completeChain and findMatchingCert both look up entries here.
     */
    private Map certsBySubject;

    private Collection certificates;

    static final String BASIC_CONSTRAINTS_OID;

    static final String NETSCAPE_CERT_TYPE_OID;

    static final String KEY_USAGE_OID;

    static final String EXTENDED_KEY_USAGE_OID;

    static final String NAME_CONSTRAINTS_OID;

    static final ObjectIdentifier NETSCAPE_CERT_TYPE_ID;

    private static final String SSL_CLIENT_TYPE;

    private static final String SSL_SERVER_TYPE;

    private static final Debug debug;

    CertChainValidator(String validationType, Collection certificates) {
        super(STRINGS[2], validationType);
        this.certificates = certificates;
        certsBySubject = new HashMap();
        // Certificates that share a subject go into one list (initial capacity 2), so a lookup by
        // issuer name can try several candidate anchors in turn.
        for (Iterator I = certificates.iterator(); I.hasNext();) {
            X509Certificate cert = (X509Certificate) I.next();
            X500Principal subject = cert.getSubjectX500Principal();
            Collection c = (Collection) certsBySubject.get(subject);
            if (c == null) {
                c = new ArrayList(2);
                certsBySubject.put(subject, c);
            }
            c.add(cert);
        }
    }

    /**
     * Return the trusted certificates that are used as trust anchors.
     */
    @Override
    public Collection getCertificates() {
        return certificates;
    }

    /**
     * Validates the specified certificate chain.
     *
     * @param chain The X509Certificate chain to be validated.
     * @return An array of X509Certificate, denoting the validated certificate chain.
     * @throws CertificateException Denotes that the certificate validation failed.
     */
    @Override
    X509Certificate[] validate(X509Certificate[] chain, Collection altNames, Object matchType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(STRINGS[11]);
        }
        // validationDate is inherited; when it is unset, the current time is used. The same
        // instant is passed to completeChain so that anchors are checked against the same date.
        Date now = validationDate;
        if (now == null) {
            now = new Date();
        }
        // After this call the last element is a trusted certificate, either one found inside the
        // chain or an appended anchor. The returned array may be shorter than the input.
        chain = completeChain(chain, now);
        // check certpath backwards so we can do checks based on the issuing certificate
        // .. leaf cert extensions are NOT checked
        for (int i = chain.length - 2; i >= 0; i--) {
            X509Certificate cert = chain[i];
            X509Certificate issuer = chain[i + 1];
            try {
                // Each failure is mapped to a ChainValidationException type carrying the offending
                // certificate, so callers can tell expiry from other failures.
                cert.checkValidity(now);
            }
            catch (CertificateExpiredException e) {
                throw new ChainValidationException(ChainValidationException.EXPIRED, cert);
            }
            catch (CertificateNotYetValidException e) {
                throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, cert);
            }
            // Name linkage is checked before the signature, so a certificate paired with the wrong
            // issuer reports ISSUER_MISMATCH rather than VERIFY_FAILED.
            if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                throw new ChainValidationException(ChainValidationException.ISSUER_MISMATCH, cert);
            }
            try {
                cert.verify(issuer.getPublicKey());
            }
            catch (GeneralSecurityException e) {
                throw new ChainValidationException(ChainValidationException.VERIFY_FAILED, cert, e);
            }
            // The index passed on is the position above the leaf. checkBasicConstraints uses it to
            // count the CA certificates below this one.
            if (i != 0) {
                checkCriticalExtensions(cert, i);
            }
        }
        // The top certificate is trusted, so its own signature is not checked here; only its
        // validity period is. Example: for a completed chain [leaf, ca, anchor], the loop verifies
        // leaf and ca, and this step checks the anchor at index 2.
        int last = chain.length - 1;
        X509Certificate top = chain[last];
        try {
            top.checkValidity(now);
        }
        catch (CertificateExpiredException e) {
            throw new ChainValidationException(ChainValidationException.EXPIRED, top);
        }
        catch (CertificateNotYetValidException e) {
            throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, top);
        }
        // A chain that is a single trusted certificate skips extension checks, as do non-v3 top
        // certificates, since extensions exist only in v3.
        if (last != 0 && top.getVersion() == 3) {
            checkCriticalExtensions(top, chain.length - 1);
        }
        return chain;
    }

    /**
     * Walks through the certificates' extensions and verifies constraints.
     */
    private void checkCriticalExtensions(X509Certificate cert, int index) throws CertificateException {
        // getCriticalExtensionOIDs returns null when there are none, so an empty set stands in to
        // let the helpers call remove uniformly.
        Set ext = cert.getCriticalExtensionOIDs();
        if (ext == null) {
            ext = Collections.EMPTY_SET;
        }
        checkBasicConstraints(cert, ext, index);
        checkKeyUsage(cert, ext);
        checkNetscapeCertType(cert, ext);
        // Any critical OID that no helper removed is unrecognised and fails the whole chain.
        if (!ext.isEmpty()) {
            throw new ChainValidationException(ChainValidationException.CONSTRAINT_VIOLATION, cert);
        }
    }

    private void checkNetscapeCertType(X509Certificate cert, Set unresolvedCritExts) throws CertificateException {
        // When the validation type equals STRINGS[18], the Netscape check is skipped entirely. In
        // that case a critical Netscape cert-type extension stays in the set and causes the
        // failure in checkCriticalExtensions.
        if (!validationType.equals(STRINGS[18])) {
            if (validationType.equals(STRINGS[17]) || validationType.equals(STRINGS[16])) {
                if (!hasNetscapeUsage(cert, SSL_SERVER_TYPE)) {
                    throw new ChainValidationException(STRINGS[15], ChainValidationException.CONSTRAINT_VIOLATION, cert);
                }
                unresolvedCritExts.remove(NETSCAPE_CERT_TYPE_OID);
            }
            else if (validationType.equals(STRINGS[14]) || validationType.equals(STRINGS[13])) {
                if (!hasNetscapeUsage(cert, SSL_CLIENT_TYPE)) {
                    throw new ChainValidationException(STRINGS[12], ChainValidationException.CONSTRAINT_VIOLATION, cert);
                }
                unresolvedCritExts.remove(NETSCAPE_CERT_TYPE_OID);
            }
            else {
                // An unknown validation type is a plain CertificateException, not a
                // ChainValidationException, so it carries no type or certificate.
                throw new CertificateException(STRINGS[19] + validationType);
            }
        }
    }

    /**
     * Returns true when the certificate has no Netscape cert-type extension and false when its
     * encoding cannot be parsed. Otherwise it returns the flag that the extension holds for the
     * given type name.
     */
    static boolean hasNetscapeUsage(X509Certificate cert, String type) {
        NetscapeCertTypeExtension ext;
        try {
            if (cert instanceof X509CertImpl) {
                X509CertImpl impl = (X509CertImpl) cert;
                ext = (NetscapeCertTypeExtension) impl.getExtension(NETSCAPE_CERT_TYPE_ID);
                if (ext == null) {
                    // ignore and return true
                    return true;
                }
            }
            else {
                // Without the implementation class, getExtensionValue yields the DER OCTET STRING
                // wrapping the extension value. It is unwrapped and the inner BIT STRING is read
                // to rebuild the extension.
                byte[] netscapeEncoding = cert.getExtensionValue(NETSCAPE_CERT_TYPE_OID);
                if (netscapeEncoding == null) {
                    // ignore and return true
                    return true;
                }
                DerInputStream in1 = new DerInputStream(netscapeEncoding);
                // Value
                byte[] encoded = in1.getOctetString();
                // Unused bits
                DerValue val = new DerValue(encoded);
                encoded = val.getUnalignedBitString().toByteArray();
                ext = new NetscapeCertTypeExtension(encoded);
            }
            // The extension's get returns a Boolean for the named bit; the cast assumes the type
            // name is one it recognises.
            boolean usage = ((Boolean) ext.get(type)).booleanValue();
            return usage;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks basicConstraints constraints.
     */
    private void checkBasicConstraints(X509Certificate cert, Set unresolvedCritExts, int index) throws CertificateException {
        unresolvedCritExts.remove(BASIC_CONSTRAINTS_OID);
        // getBasicConstraints returns -1 for a non-CA and the pathLenConstraint otherwise, so a CA
        // certificate in the chain must be marked as a CA.
        int constraints = cert.getBasicConstraints();
        if (constraints < 0) { // Not a CA
            throw new ChainValidationException(STRINGS[1], ChainValidationException.CONSTRAINT_VIOLATION, cert);
        }
        // index - 1 is the number of intermediate CA certificates below this one. Example: at
        // index 2 with pathLen 0, 1 > 0 fails; at index 1 with pathLen 0, 0 > 0 passes.
        if (index - 1 > constraints) {
            throw new ChainValidationException(STRINGS[0], ChainValidationException.CONSTRAINT_VIOLATION, cert);
        }
    }

    /**
     * Checks keyUsage constraints.
     */
    private void checkKeyUsage(X509Certificate cert, Set unresolvedCritExts) throws CertificateException {
        // Extended key usage is removed as handled, but only the basic key-usage bits are actually
        // checked.
        unresolvedCritExts.remove(KEY_USAGE_OID);
        unresolvedCritExts.remove(EXTENDED_KEY_USAGE_OID);
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null) {
            // Bit 5 of keyUsage is keyCertSign. A certificate with no keyUsage extension (null)
            // passes.
            if (keyUsage.length < 6 || !keyUsage[5]) { // KeyCertSign
                throw new ChainValidationException(STRINGS[3], ChainValidationException.CONSTRAINT_VIOLATION, cert);
            }
        }
    }

    /**
     * Complete the chain if possible.
     */
    private X509Certificate[] completeChain(X509Certificate[] chain, Date date) throws CertificateException {
        List completeChain = new ArrayList(chain.length);
        // The first pass looks for the lowest position whose certificate equals a trusted one. The
        // chain is cut there, dropping everything above it. Example: [leaf, ca, root] with ca
        // trusted returns [leaf, ca].
        for (int i = 0; i < chain.length; i++) {
            X509Certificate trustedCert = findMatchingCert(chain[i]);
            if (trustedCert != null) {
                if (debug != null && Debug.isOn(STRINGS[5])) {
                    System.out.println(STRINGS[10]);
                    System.out.println(trustedCert);
                }
                return Arrays.copyOf(chain, i + 1);
            }
        }
        // No certificate in the chain is trusted, so the whole chain is kept and an issuer is
        // sought for its last certificate.
        for (int i = 0; i < chain.length; i++) {
            completeChain.add(chain[i]);
            if (debug != null && Debug.isOn(STRINGS[5])) {
                System.out.println(STRINGS[8] + chain[i].toString());
            }
        }
        X509Certificate cert = chain[chain.length - 1];
        X500Principal subject = cert.getSubjectX500Principal();
        X500Principal issuer = cert.getIssuerX500Principal();
        // if not self-signed, try find a matching trust anchor
        if (!subject.equals(issuer)) {
            // Candidates are trusted certificates whose subject equals the last certificate's
            // issuer. The first one that is valid at the given date and whose key verifies the
            // signature is appended, and the result is returned at once.
            List cAs = (List) certsBySubject.get(issuer);
            if (cAs != null) {
                for (Iterator l = cAs.iterator(); l.hasNext();) {
                    X509Certificate anchor = (X509Certificate) l.next();
                    try {
                        anchor.checkValidity(date);
                        cert.verify(anchor.getPublicKey());
                        completeChain.add(anchor);
                        if (debug != null && Debug.isOn(STRINGS[5])) {
                            System.out.println(STRINGS[10]);
                            System.out.println(anchor);
                        }
                        return (X509Certificate[]) completeChain.toArray(emptyChain);
                    }
                    catch (CertificateExpiredException e) {
                        if (debug != null && Debug.isOn(STRINGS[5])) {
                            System.out.println(STRINGS[7]);
                            System.out.println(anchor);
                        }
                    }
                    catch (CertificateNotYetValidException e) {
                        if (debug != null && Debug.isOn(STRINGS[5])) {
                            System.out.println(STRINGS[6]);
                            System.out.println(anchor);
                        }
                    }
                    catch (GeneralSecurityException e) {
                        if (debug != null && Debug.isOn(STRINGS[5])) {
                            System.out.println(STRINGS[4]);
                            System.out.println(anchor);
                        }
                    }
                }
            }
        }
        if (debug != null && Debug.isOn(STRINGS[5])) {
            System.out.println(STRINGS[9]);
        }
        // Reached when the last certificate is self-issued, has no trusted issuer by name, or
        // every candidate failed its date or signature check.
        throw new ChainValidationException(ChainValidationException.NO_PATH);
    }

    // return the given cert if an equal trusted cert exists, null otherwise
    private X509Certificate findMatchingCert(X509Certificate cert) {
        // A matching certificate must have both the same subject and compare equal to a trusted
        // certificate.
        X500Principal subject = cert.getSubjectX500Principal();
        List certs = (List) certsBySubject.get(subject);
        if (certs == null) {
            return null;
        }
        Iterator i = certs.iterator();
        while (i.hasNext()) {
            X509Certificate trustedCert = (X509Certificate) i.next();
            if (trustedCert.equals(cert)) {
                return cert;
            }
        }
        return null;
    }

    /**
     * Only a one-character input has bit 0x10 of its character flipped; longer or empty inputs are
     * returned unchanged.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length != 1) {
            return chars;
        }
        chars[0] ^= 0x10;
        return chars;
    }

    /**
     * Each character is XORed with one of five keys picked by its position modulo 5, so position 0
     * uses 0x52 and position 5 reuses it.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            char key = 0;
            switch (i % 5) {
                case 0:
                    key = 0x52;
                    break;
                case 1:
                    key = 0x13;
                    break;
                case 2:
                    key = 0x2;
                    break;
                case 3:
                    key = 0x79;
                    break;
                default:
                    key = 0x10;
                    break;
            }
            chars[i] ^= key;
        }
        // The result is interned, so equal constants produced here share one String instance.
        return new String(chars).intern();
    }

    private static final String[] STRINGS;
    static {
        KEY_USAGE_OID = decodeString(xorChars(""));
        BASIC_CONSTRAINTS_OID = decodeString(xorChars(""));
        SSL_CLIENT_TYPE = decodeString(xorChars(""));
        NETSCAPE_CERT_TYPE_OID = decodeString(xorChars(""));
        SSL_SERVER_TYPE = decodeString(xorChars(""));
        NAME_CONSTRAINTS_OID = decodeString(xorChars(""));
        EXTENDED_KEY_USAGE_OID = decodeString(xorChars(""));
        // STRINGS holds 20 entries used by index elsewhere for messages, debug labels and
        // validation-type names, so reordering them changes behaviour.
        String[] out = new String[20];
        out[0] = decodeString(xorChars(""));
        out[1] = decodeString(xorChars(""));
        out[2] = decodeString(xorChars(""));
        out[3] = decodeString(xorChars(""));
        out[4] = decodeString(xorChars(""));
        out[5] = decodeString(xorChars(""));
        out[6] = decodeString(xorChars(""));
        out[7] = decodeString(xorChars(""));
        out[8] = decodeString(xorChars(""));
        out[9] = decodeString(xorChars(""));
        out[10] = decodeString(xorChars(""));
        out[11] = decodeString(xorChars(""));
        out[12] = decodeString(xorChars(""));
        out[13] = decodeString(xorChars(""));
        out[14] = decodeString(xorChars(""));
        out[15] = decodeString(xorChars(""));
        out[16] = decodeString(xorChars(""));
        out[17] = decodeString(xorChars(""));
        out[18] = decodeString(xorChars(""));
        out[19] = decodeString(xorChars(""));
        STRINGS = out;
        NETSCAPE_CERT_TYPE_ID = NetscapeCertTypeExtension.NetscapeCertType_Id;
        // debug stays null unless the named debug option is enabled. Every print site checks it
        // before calling Debug.isOn.
        debug = Debug.getInstance(decodeString(xorChars("")));
    }
}
