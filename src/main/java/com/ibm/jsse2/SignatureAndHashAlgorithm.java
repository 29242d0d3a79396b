package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PrivateKey;
import java.security.Security;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A TLS 1.2 signature algorithm: a hash and a signature value (RFC 5246
 * 7.4.1.4.1), named as the JCA names the signature ("SHA256withRSA").
 * Pairs that this code does not know have an empty name.
 */
final class SignatureAndHashAlgorithm {

    enum HashAlgorithm {
        NONE(0, null), MD5(1, "MD5"), SHA1(2, "SHA1"), SHA224(3, "SHA224"),
        SHA256(4, "SHA256"), SHA384(5, "SHA384"), SHA512(6, "SHA512");

        final int value;
        final String name;

        HashAlgorithm(int value, String name) {
            this.value = value;
            this.name = name;
        }
    }

    enum SignatureType {
        ANONYMOUS(0, null), RSA(1, "RSA"), DSA(2, "DSA"), ECDSA(3, "ECDSA");

        final int value;
        final String name;

        SignatureType(int value, String name) {
            this.value = value;
            this.name = name;
        }
    }

    private final int hashValue;
    private final int signatureValue;

    private SignatureAndHashAlgorithm(int hashValue, int signatureValue) {
        this.hashValue = hashValue;
        this.signatureValue = signatureValue;
    }

    // The sequence is the place in the sender's list, which the list itself keeps.
    static SignatureAndHashAlgorithm valueOf(int hash, int signature, int sequence) {
        return new SignatureAndHashAlgorithm(hash & 0xff, signature & 0xff);
    }

    static int sizeInBytes() {
        return 2;
    }

    int getHashValue() {
        return hashValue;
    }

    int getSignatureValue() {
        return signatureValue;
    }

    String getAlgorithmName() {
        String hash = null;
        for (HashAlgorithm algorithm : HashAlgorithm.values()) {
            if (algorithm.value == hashValue) {
                hash = algorithm.name;
            }
        }
        String signature = null;
        for (SignatureType type : SignatureType.values()) {
            if (type.value == signatureValue) {
                signature = type.name;
            }
        }
        return hash == null || signature == null ? "" : hash + "with" + signature;
    }

    private static final Set<String> jcaSignatures = Security.getAlgorithms("Signature");

    // a pair this code names and the JCA can sign with
    static boolean isSupported(SignatureAndHashAlgorithm algorithm) {
        String name = algorithm.getAlgorithmName();
        return !name.isEmpty() && jcaSignatures.contains(name.toUpperCase());
    }

    static String getHashAlgorithm(SignatureAndHashAlgorithm algorithm) {
        for (HashAlgorithm hash : HashAlgorithm.values()) {
            if (hash.value == algorithm.hashValue) {
                return hash.name;
            }
        }
        return null;
    }

    static Collection<SignatureAndHashAlgorithm> filterSupported(Collection<SignatureAndHashAlgorithm> algorithms) {
        Collection<SignatureAndHashAlgorithm> supported = new ArrayList<>();
        for (SignatureAndHashAlgorithm algorithm : algorithms) {
            if (isSupported(algorithm)) {
                supported.add(algorithm);
            }
        }
        return supported;
    }

    // the supported ones of the given pairs that the constraints permit for signatures
    static Collection<SignatureAndHashAlgorithm> getSupportedAlgorithms(AlgorithmConstraints constraints,
            Collection<SignatureAndHashAlgorithm> algorithms) {
        Collection<SignatureAndHashAlgorithm> permitted = new ArrayList<>();
        for (SignatureAndHashAlgorithm algorithm : filterSupported(algorithms)) {
            if (constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), algorithm.getAlgorithmName(), null)) {
                permitted.add(algorithm);
            }
        }
        return permitted;
    }

    // all pairs this side can sign with, strongest hash first
    static Collection<SignatureAndHashAlgorithm> getSupportedAlgorithms(AlgorithmConstraints constraints) {
        Collection<SignatureAndHashAlgorithm> all = new ArrayList<>();
        for (int hash = HashAlgorithm.SHA512.value; hash >= HashAlgorithm.MD5.value; hash--) {
            for (int signature = SignatureType.ECDSA.value; signature >= SignatureType.RSA.value; signature--) {
                all.add(new SignatureAndHashAlgorithm(hash, signature));
            }
        }
        return getSupportedAlgorithms(constraints, all);
    }

    // the hash names of the supported pairs
    static Set<String> getSupportedIds(Collection<SignatureAndHashAlgorithm> algorithms) {
        Set<String> hashes = new LinkedHashSet<>();
        for (SignatureAndHashAlgorithm algorithm : filterSupported(algorithms)) {
            hashes.add(getHashAlgorithm(algorithm));
        }
        return hashes;
    }

    // the first pair that signs with a key of the given algorithm (RSA, DSA, EC), or null
    static SignatureAndHashAlgorithm getPreferableAlgorithm(Collection<SignatureAndHashAlgorithm> algorithms,
            String keyAlgorithm) {
        return getPreferableAlgorithmForKey(algorithms, keyAlgorithm, null);
    }

    // as above; an RSA key must also be long enough to sign the hash in its DigestInfo
    static SignatureAndHashAlgorithm getPreferableAlgorithmForKey(Collection<SignatureAndHashAlgorithm> algorithms,
            String keyAlgorithm, PrivateKey key) {
        String type = keyAlgorithm.equalsIgnoreCase("EC") ? "ECDSA" : keyAlgorithm;
        for (SignatureAndHashAlgorithm algorithm : algorithms) {
            String name = algorithm.getAlgorithmName();
            if (type.isEmpty() || !name.toUpperCase().endsWith("WITH" + type.toUpperCase())) {
                continue;
            }
            if (key instanceof RSAKey && ((RSAKey) key).getModulus().bitLength() / 8
                    < new int[] {0, 16, 20, 28, 32, 48, 64}[algorithm.hashValue] + 11 + 19) {
                continue;
            }
            return algorithm;
        }
        return null;
    }

    // the names of the algorithms, in order; null for no collection
    static String[] toNames(java.util.Collection<SignatureAndHashAlgorithm> algorithms) {
        return algorithms == null ? null
                : algorithms.stream().map(SignatureAndHashAlgorithm::getAlgorithmName).toArray(String[]::new);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SignatureAndHashAlgorithm
                && ((SignatureAndHashAlgorithm) other).hashValue == hashValue
                && ((SignatureAndHashAlgorithm) other).signatureValue == signatureValue;
    }

    @Override
    public int hashCode() {
        return hashValue << 8 | signatureValue;
    }

    @Override
    public String toString() {
        String name = getAlgorithmName();
        return name.isEmpty() ? hashValue + "/" + signatureValue : name;
    }
}
