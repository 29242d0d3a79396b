package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * This internal class maintains all the state required to create or verify
 * a signature over data. For one key algorithm the data is hashed over both
 * an MD5 and a SHA digest first, and the combined hash is then passed to
 * the signature.
 */
final class DigestSignature {
    /**
     * The MD5 digest, used when the digests are combined.
     */
    private MessageDigest md5Digest;

    /**
     * The SHA digest, used when the digests are combined.
     */
    private MessageDigest shaDigest;

    /**
     * If true, the digest must be done over both MD5 and SHA1.
     */
    boolean combinedDigest = false;

    /**
     * True while both digests are in their reset state.
     */
    private boolean digestsReset;

    /*
     * The signature that signs or verifies the data.
     */
    private Signature signature;

    private final static String[] strings;

    private final static Debug debug;

    static {
        strings = new String[] {
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
        debug = Debug.getInstance(decodeString(decodeChars("")));
    }

    /**
     * Construct the DigestSignature.
     */
    DigestSignature(String keyAlgorithm) throws NoSuchAlgorithmException {
        signature = CipherFactory.getSignature(keyAlgorithm);
        if (keyAlgorithm.equals(strings[0])) {
            combinedDigest = true;
            md5Digest = CipherFactory.getMD5();
            shaDigest = CipherFactory.getSHA();
            digestsReset = true;
        }
    }

    /**
     * Construct the DigestSignature; the digests are only combined for
     * protocol versions before TLS 1.
     */
    DigestSignature(String keyAlgorithm, ProtocolVersion protocolVersion) throws NoSuchAlgorithmException {
        signature = CipherFactory.getSignature(keyAlgorithm);
        if (keyAlgorithm.equals(strings[0])
                && (protocolVersion.version < ProtocolVersion.PROTOCOL_TLS1.version)) {
            combinedDigest = true;
            md5Digest = CipherFactory.getMD5();
            shaDigest = CipherFactory.getSHA();
            digestsReset = true;
        }
    }

    /**
     * Set the MD5 and SHA digest algorithms externally.
     */
    void setDigests(MessageDigest md5, MessageDigest sha) {
        md5Digest = md5;
        shaDigest = sha;
    }

    /**
     * Reset the digests, if they haven't already been reset.
     */
    private void resetDigests() {
        if (!digestsReset) {
            md5Digest.reset();
            shaDigest.reset();
            digestsReset = true;
        }
    }

    /**
     * Inits the object for verifying a signature.
     */
    void initVerify(PublicKey publicKey) throws InvalidKeyException {
        signature.initVerify(publicKey);
        if (debug != null) {
            if (Debug.isOn(strings[3])) {
                System.out.println(strings[1]
                        + publicKey.getAlgorithm() + strings[7]
                        + signature.getProvider());
            }
        }
    }

    /**
     * Inits the object for creating a signature.
     */
    void initSign(PrivateKey privateKey) throws InvalidKeyException {
        if (combinedDigest) {
            // Reset the digest so that we can ignore the initial bytes
            resetDigests();
        }
        try {
            signature.initSign(privateKey);
            if (debug != null) {
                if (Debug.isOn(strings[3])) {
                    System.out
                            .println(strings[1] + privateKey.getAlgorithm() + strings[4]
                                    + signature.getProvider());
                }
            }

        } catch (java.security.ProviderException ex) {
            throw new java.security.ProviderException(strings[6]
                    + signature.getAlgorithm() + strings[2]
                    + signature.getProvider().getName() + strings[5], ex);
        }
    }

    /**
     * Inits the object for creating a signature with the random source passed.
     */
    void initSignWithRandom(PrivateKey privateKey, SecureRandom sr)
            throws InvalidKeyException {
        if (combinedDigest) {
            // Reset the digest so that we can ignore the initial bytes
            resetDigests();
        }
        try {
            signature.initSign(privateKey, sr);
            if (debug != null) {
                if (Debug.isOn(strings[3])) {
                    System.out
                            .println(strings[1]+privateKey.getAlgorithm()+strings[4]
                                    + signature.getProvider());
                }
            }
        } catch (java.security.ProviderException ex) {
            throw new java.security.ProviderException(strings[6]
                    + signature.getAlgorithm() + strings[2]
                    + signature.getProvider().getName() + strings[5], ex);
        }
    }

    /**
     * Updates the data to be signed or verified with a single byte.
     */
    void updateByte(byte b) throws SignatureException {
        if (combinedDigest) {
            digestsReset = false;
            md5Digest.update(b);
            shaDigest.update(b);
        } else {
            signature.update(b);
        }
    }

    /**
     * Updates the data to be verified with an array of bytes.
     */
    void update(byte[] buffer) throws SignatureException {
        updateRange(buffer, 0, buffer.length);
    }

    /**
     * Update the data to be verified with a range of data.
     */
    void updateRange(byte[] buffer, int offset, int length) throws SignatureException {
        if (combinedDigest) {
            digestsReset = false;
            md5Digest.update(buffer, offset, length);
            shaDigest.update(buffer, offset, length);
        } else {
            signature.update(buffer, offset, length);
        }
    }

    /**
     * Return the result of the digests stored.
     */
    private byte[] finishDigests() throws DigestException {
        if (combinedDigest) {
            byte[] combinedHash = new byte[16 + 20];
            md5Digest.digest(combinedHash, 0, 16);
            shaDigest.digest(combinedHash, 16, 20);

            /*
             * Completing a digest resets it, so both digests are now reset.
             */
            digestsReset = true;
            return combinedHash;
        } else {
            return null;
        }
    }

    /**
     * Returns the signature bytes of all the data updated so far.
     */
    byte[] sign() throws SignatureException {
        if (combinedDigest) {
            try {
                byte[] digest = finishDigests();
                signature.update(digest);
            } catch (GeneralSecurityException ex) {
                throw (SignatureException) new SignatureException()
                        .initCause(ex);
            }
        }
        return signature.sign();
    }

    /**
     * Verifies the passed-in signature.
     */
    boolean verify(byte[] signature) throws SignatureException {
        if (combinedDigest) {
            try {
                byte[] digest = finishDigests();
                this.signature.update(digest);
            } catch (GeneralSecurityException ex) {
                throw (SignatureException) new SignatureException()
                        .initCause(ex);
            }
        }
        return this.signature.verify(signature, 0, signature.length);
    }

    /**
     * Verifies the passed-in signature as a range of data.
     */
    boolean verifyRange(byte[] signature, int signatureOffset, int signatureLength)
            throws SignatureException {
        if (combinedDigest) {
            try {
                byte[] digest = finishDigests();
                this.signature.update(digest);
            } catch (GeneralSecurityException ex) {
                throw (SignatureException) new SignatureException()
                        .initCause(ex);
            }
        }
        return this.signature.verify(signature, signatureOffset, signatureLength);
    }

    /*
     * First decoding step: a single-character string gets its character masked.
     */
    private static char[] decodeChars(final String data) {
        char[] input = data.toCharArray();
        int length;
        do {
            length = input.length;
            if (length >= 2) {
                return input;
            }
        } while (length == 0);
        input[0] ^= 8;
        return input;
    }

    /*
     * Second decoding step: every character is masked with a five-value key.
     */
    private static String decodeString(final char[] input) {
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 8;
                    break;
            }
            input[i] = (char) (input[i] ^ key);
            i++;
        } while (i < input.length);
        return new String(input).intern();
    }
}
