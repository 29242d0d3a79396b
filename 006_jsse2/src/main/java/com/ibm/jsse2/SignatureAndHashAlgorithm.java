package com.ibm.jsse2;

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
