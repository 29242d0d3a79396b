/*
 * Decides whether every certificate of a chain meets one security level and, when they are given,
 * extra algorithm constraints. checkChain returns false at the first certificate that falls short.
 * For each certificate it first asks the constraints about the signature algorithm name and the
 * public key. It then compares the key size from keySize and the upper-cased signature algorithm
 * name against the chosen suite's thresholds.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.interfaces.DHKey;

/**
 * Checks the keys and signature algorithms of a certificate chain against a security level: NIST SP 800-131A
 * (strict or transition) or Suite B (128 or 192 bits), and against the given constraints.
 */
public final class AlgorithmChecker2 {

    public enum ConstraintSuite {
        SP800_131_STRICT, SP800_131_TRANS, SUITEB_128, SUITEB_192
    }

    /**
     * One shared read-only primitive set, reused by every permits call.
     */
    private static final Set<CryptoPrimitive> SIGNATURE = Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));

    private AlgorithmChecker2() {
    }

    /**
     * @param constraints further constraints every certificate must meet, or null
     * @return true if every certificate of the chain meets the suite and the constraints
     */
    public static boolean checkChain(X509Certificate[] chain, ConstraintSuite suite, AlgorithmConstraints constraints) {
        // Every certificate counts, the last one included; an empty chain returns true.
        for (X509Certificate cert : chain) {
            PublicKey key = cert.getPublicKey();
            // Upper-cased with a fixed locale, so the prefix and equality tests below do not vary
            // with the default locale.
            String sigAlg = cert.getSigAlgName().toUpperCase(Locale.ENGLISH);
            if (constraints != null
                    && (!constraints.permits(SIGNATURE, cert.getSigAlgName(), null) || !constraints.permits(SIGNATURE, key))) {
                return false;
            }
            // Unknown key types have size 0 and fail both SP 800-131 levels. Example: a 1024-bit
            // RSA key passes the transition level but not the strict one, which needs 2048. A
            // P-256 EC key has size 256 and passes both.
            int size = keySize(key);
            boolean ec = key instanceof ECKey;
            switch (suite) {
            case SP800_131_STRICT:
                // The SHA1 prefix rejects SHA1withRSA and SHA1withECDSA but lets SHA224 and larger
                // hashes through.
                if (size < (ec ? 224 : 2048) || sigAlg.startsWith("MD") || sigAlg.startsWith("SHA1")) {
                    return false;
                }
                break;
            case SP800_131_TRANS:
                if (size < (ec ? 160 : 1024) || sigAlg.startsWith("MD")) {
                    return false;
                }
                break;
            case SUITEB_128:
                // Any mix of the two is accepted: a P-256 key on a certificate signed with
                // SHA384withECDSA passes, and so does a P-384 key with SHA256withECDSA.
                if (!ec || (size != 256 && size != 384)
                        || !(sigAlg.equals("SHA256WITHECDSA") || sigAlg.equals("SHA384WITHECDSA"))) {
                    return false;
                }
                break;
            // Reached only by SUITEB_192, which accepts a 384-bit EC key with SHA384withECDSA and
            // nothing else.
            default:
                if (!ec || size != 384 || !sigAlg.equals("SHA384WITHECDSA")) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    private static int keySize(PublicKey key) {
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        } else if (key instanceof ECKey) {
            // For EC keys the field size in bits serves as the key size, for example 256 for P-256
            // and 521 for P-521.
            return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
        } else if (key instanceof DSAKey) {
            return ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof DHKey) {
            return ((DHKey) key).getParams().getP().bitLength();
        }
        // Any other key type gets size 0.
        return 0;
    }
}
