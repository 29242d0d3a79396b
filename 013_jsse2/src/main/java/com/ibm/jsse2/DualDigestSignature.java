package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import sun.misc.SharedSecrets;

/**
 * Wraps a {@link Signature} object. In dual digest mode the data passed to
 * update() is fed into two message digests, and the concatenated 36 byte
 * digest is handed to the signature when signing or verifying. Otherwise the
 * data is passed straight through to the internal Signature object.
 */
final class DualDigestSignature {

    private static final String[] stringTable;

    // decodes the string table
    static {
        String[] astring = new String[16];
        int count = 0;
        String s = "";
        int i = "".length();
        char chunkLength = '\u0006';
        int pos = -1;
        int key = 35;
        boolean secondPart = false;
        while (true) {
            pos++;
            String s1 = s.substring(pos, pos + chunkLength);
            char ac[] = s1.toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                case 0:
                    mask = 69;
                    break;

                case 1:
                    mask = 82;
                    break;

                case 2:
                    mask = 6;
                    break;

                case 3:
                    mask = 28;
                    break;

                case 4:
                    mask = 97;
                    break;

                case 5:
                    mask = 107;
                    break;

                default:
                    mask = 93;
                    break;
                }
                ac[j] = (char) (ac[j] ^ (key ^ mask));
                j++;
            } while (j < ac.length);
            astring[count++] = new String(ac).intern();
            pos += chunkLength;
            if (pos < i) {
                chunkLength = s.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            s = "";
            i = "".length();
            chunkLength = '\u001c';
            pos = -1;
            key = 91;
            secondPart = true;
        }
        stringTable = astring;
    }

    private Signature signature;

    boolean dualDigest = false;

    private MessageDigest md5Digest;

    private MessageDigest sha1Digest;

    private boolean digestsReset;

    DualDigestSignature(String algorithm) throws NoSuchAlgorithmException {

        signature = CryptoProviders.getSignature(algorithm);

        if (algorithm.equals(stringTable[5])) {
            dualDigest = true;
            md5Digest = CryptoProviders.getDefaultDigest();
            sha1Digest = CryptoProviders.getAlternateDigest();
            // already reset, skip first call of resetDigests
            digestsReset = true;
        }
    }

    void setDigests(MessageDigest md5Digest, MessageDigest sha1Digest) {
        this.md5Digest = md5Digest;
        this.sha1Digest = sha1Digest;
    }

    private void resetDigests() {
        if (!digestsReset) {
            md5Digest.reset();
            sha1Digest.reset();
            digestsReset = true;
        }
    }

    // helper method to initialize for verification
    void initVerify3(PublicKey publicKey) throws InvalidKeyException {
        signature.initVerify(publicKey);
        if (SSLLogger.isOn && SSLLogger.isOn(stringTable[1])) {
            SSLLogger.finest(stringTable[9]
                    + publicKey.getAlgorithm() + stringTable[2]
                    + signature.getProvider());
        }
    }

    void initVerify2(PublicKey publicKey, AlgorithmParameterSpec params)
            throws ProviderException, InvalidAlgorithmParameterException,
            InvalidKeyException {

        SharedSecrets.getJavaSecuritySignatureAccess().initVerify(signature,
                publicKey, params);
    }

    // helper method to initialize for signing
    void initSign4(PrivateKey privateKey) throws InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException(stringTable[4]);
        }
        if (dualDigest) {
            resetDigests();
        }
        try {
            signature.initSign(privateKey);
            if (SSLLogger.isOn && SSLLogger.isOn(stringTable[10])) {
                SSLLogger.finest(stringTable[3]
                        + privateKey.getAlgorithm() + stringTable[6]
                        + signature.getProvider());
            }
        } catch (ProviderException e) {
            throw new ProviderException(stringTable[8]
                    + signature.getAlgorithm() + stringTable[0]
                    + signature.getProvider().getName() + stringTable[11], e);
        }
    }

    void initSign2(PrivateKey privateKey, SecureRandom sr)
            throws InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException(stringTable[4]);
        }
        if (dualDigest) {
            resetDigests();
        }
        try {
            signature.initSign(privateKey, sr);
            if (SSLLogger.isOn && SSLLogger.isOn(stringTable[10])) {
                SSLLogger.finest(stringTable[3]
                        + privateKey.getAlgorithm() + stringTable[7]
                        + signature.getProvider());
            }
        } catch (ProviderException e) {
            throw new ProviderException(stringTable[15]
                    + signature.getAlgorithm() + stringTable[12]
                    + signature.getProvider().getName() + stringTable[14], e);
        }
    }

    void initSign3(PrivateKey privateKey, AlgorithmParameterSpec algParams,
            SecureRandom sr) throws ProviderException,
            InvalidAlgorithmParameterException, InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException(stringTable[13]);
        }
        if (dualDigest) {
            resetDigests();
        }
        SharedSecrets.getJavaSecuritySignatureAccess().initSign(signature,
                privateKey, algParams, sr);
    }

    void update(byte b) throws SignatureException {
        if (dualDigest) {
            digestsReset = false;
            md5Digest.update(b);
            sha1Digest.update(b);
        } else {
            signature.update(b);
        }
    }

    void update(byte data[]) throws SignatureException {
        update(data, 0, data.length);
    }

    void update(byte[] data, int off, int len) throws SignatureException {
        if (dualDigest) {
            digestsReset = false;
            md5Digest.update(data, off, len);
            sha1Digest.update(data, off, len);
        } else {
            signature.update(data, off, len);
        }
    }

    // double digest of update() data
    private byte[] computeDigest() throws DigestException {
        if (dualDigest == false) {
            return null;
        }
        byte[] digest = new byte[36];
        md5Digest.digest(digest, 0, 16);
        sha1Digest.digest(digest, 16, 20);
        digestsReset = true;
        return digest;
    }

    byte[] sign() throws SignatureException {
        if (dualDigest) {
            try {
                // sign the digest
                byte[] digest = computeDigest();
                signature.update(digest);
            } catch (GeneralSecurityException e) {
                throw (SignatureException) new SignatureException()
                        .initCause(e);
            }
        }
        return signature.sign();
    }

    boolean verify(byte[] sigBytes) throws SignatureException {
        if (dualDigest) {
            try {
                // verify the signature of the digest
                byte[] digest = computeDigest();
                signature.update(digest);
            } catch (GeneralSecurityException e) {
                throw (SignatureException) new SignatureException()
                        .initCause(e);
            }
        }
        return signature.verify(sigBytes, 0, sigBytes.length);
    }

    boolean verify(byte[] pkcs1, int offset, int length)
            throws SignatureException {
        if (dualDigest) {
            try {
                byte[] digest = computeDigest();
                signature.update(digest);
            } catch (GeneralSecurityException e) {
                throw (SignatureException) new SignatureException()
                        .initCause(e);
            }
        }
        return signature.verify(pkcs1, offset, length);
    }

    Signature getSignature() {
        return this.signature;
    }

    Provider getProvider() {
        return this.signature.getProvider();
    }

    void setParameter(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        signature.setParameter(params);
    }

}
