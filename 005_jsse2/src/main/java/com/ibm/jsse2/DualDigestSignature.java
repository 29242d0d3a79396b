/*
 * Wraps a Signature so that, when the algorithm name matches one entry of the strings table, the
 * data to sign or verify goes into two message digests instead of the signature. Only their
 * combined 36-byte output is passed to the signature at sign or verify time. For any other
 * algorithm, every update goes straight to the signature. Callers initialise, feed data through
 * update, updateBytes or updateRange, then call sign, verify or verifyRange; those last calls
 * finish the digests and leave them reset for the next round.
 */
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

final class DualDigestSignature {

    /*
     * Digests for dual-digest signatures
     */
    boolean               useDigests = false;
    /**
     * In dual-digest mode these receive all signed data; computeDigests concatenates their
     * outputs, first then second.
     */
    private MessageDigest firstDigest;
    private MessageDigest secondDigest;

    /**
     * In dual-digest mode this only receives the 36 digest bytes; otherwise it receives the data
     * itself.
     */
    private Signature     signature;

    /*
     * Whether the message digests are clean.
     */
    private boolean       digestsClean;

    /**
     * Construct a DualDigestSignature object based on a signature algorithm.
     *
     * @param signAlgo the algorithm of this object
     */
    DualDigestSignature(String signAlgo) throws NoSuchAlgorithmException {
        // The signature is looked up for every algorithm, but the digests only for the one
        // matching name, so in any other mode firstDigest and secondDigest stay null and are never
        // touched.
        this.signature = CryptoUtil.getSignature(signAlgo);
        
        if (signAlgo.equals(strings[3])) {
            this.useDigests = true;
            this.firstDigest = CryptoUtil.getFirstMessageDigest();
            this.secondDigest = CryptoUtil.getSecondMessageDigest();
            // Newly obtained digests have absorbed nothing, so the first sign init can skip
            // resetting them.
            this.digestsClean = true;
        }
    }
    
    /**
     * Replaces the digests without changing digestsClean, so the flag still describes the previous
     * digests and can cause the next sign init to skip its reset.
     */
    void setDigests(MessageDigest m1, MessageDigest m2) {
        firstDigest = m1;
        secondDigest = m2;
    }

    /**
     * Resets both digests unless they are already clean.
     */
    private void resetDigests() {
        // The flag is cleared by every update and set again by a reset or by computeDigests, so a
        // reset happens only when data has actually been fed.
        if (!digestsClean) {
            firstDigest.reset();
            secondDigest.reset();
            digestsClean = true;
        }
    }

    void initVerify2(PublicKey publicKey) throws InvalidKeyException {
        // Verification init does not reset the digests, so in dual-digest mode data fed since the
        // last finish stays in them.
        signature.initVerify(publicKey);
        // The static flag is checked first so the message is only built when that log category is
        // enabled.
        if (SSLLogger.isOn && SSLLogger.isOn(strings[15])) {
            SSLLogger.finest(strings[11] + publicKey.getAlgorithm()
                + strings[2]+ signature.getProvider());
        }
    }

    void initVerifyWithSpec(PublicKey publicKey, AlgorithmParameterSpec spec)
            throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        // Goes through the JDK shared-secrets accessor so parameters are supplied together with
        // the key in one init call; like initVerify2 it leaves the digests as they are.
        SharedSecrets.getJavaSecuritySignatureAccess().initVerify(this.signature,
                                                       publicKey, spec);
    }

    void initSign2(PrivateKey privateKey) throws InvalidKeyException {
        // A null key is rejected before the digests are reset or the signature touched.
        if (privateKey == null) {
            throw new InvalidKeyException(strings[6]);
        }
        if (useDigests) {
            resetDigests();
        }
        try {
            signature.initSign(privateKey);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[15])) {
                SSLLogger.finest(strings[11] + privateKey.getAlgorithm()
                    + strings[5]+ signature.getProvider());
            }
        } catch (ProviderException e) {
            // The provider's exception is rethrown with the algorithm and provider name added to
            // its message, keeping the original as cause.
            throw new ProviderException(strings[4] + signature.getAlgorithm()
                + strings[10] + signature.getProvider().getName() + strings[7], e);
        }
    }

    void initSignWithRandom(PrivateKey privateKey, SecureRandom r)
            throws InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException(strings[6]);
        }
        if (useDigests) {
            resetDigests();
        }
        try {
            // Same flow as initSign2, but the caller's random source is passed to the signature.
            signature.initSign(privateKey, r);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[12])) {
                SSLLogger.finest(strings[9] + privateKey.getAlgorithm()
                + strings[8] + signature.getProvider());
            }
        } catch (ProviderException e) {
            throw new ProviderException(strings[0] + signature.getAlgorithm()
                + strings[13] + signature.getProvider().getName() + strings[1], e);
        }
    }

    void initSignWithSpec(PrivateKey privateKey, AlgorithmParameterSpec params,
                          SecureRandom r)
            throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {

        if (privateKey == null) {
            throw new InvalidKeyException(strings[14]);
        }
        if (useDigests) {
            resetDigests();
        }
       // Unlike the other sign inits, a ProviderException from this call is not rewrapped.
       SharedSecrets.getJavaSecuritySignatureAccess().initSign(this.signature,
                                                     privateKey, params, r);
    }

    void update(byte b) throws SignatureException {
        if (useDigests) {
            // The digests are marked dirty before updating, so the next sign init resets them even
            // if this update throws.
            digestsClean = false;
            firstDigest.update(b);
            secondDigest.update(b);
        } else {
            signature.update(b);
        }
    }

    void updateBytes(byte[] b) throws SignatureException {
        // A null array fails here with NullPointerException, since b.length is read before
        // delegating.
        updateRange(b, 0, b.length);
    }

    void updateRange(byte[] b, int offset, int length) throws SignatureException {
        if (useDigests) {
            digestsClean = false;
            firstDigest.update(b, offset, length);
            secondDigest.update(b, offset, length);
        } else {
            signature.update(b, offset, length);
        }
    }

    private byte[] computeDigests() throws DigestException {
        if (useDigests) {
            // Bytes 0 to 15 hold the first digest and 16 to 35 the second. Each digest(buf,
            // offset, len) call finishes and resets that digest, and throws DigestException if its
            // output does not fit the given length.
            byte[] digs = new byte[36];
            firstDigest.digest(digs, 0, 16);
            secondDigest.digest(digs, 16, 20);

            // Finishing both digests reset them, so they are clean for the next round.
            digestsClean = true;
            return digs;
        }

        return null;
    }

    byte[] sign() throws SignatureException {
        if (useDigests) {
            try {
                // The combined digests become the signature's only input. A DigestException from
                // computeDigests is rethrown as a SignatureException with the original as cause.
                byte[] sourceBytes = computeDigests();
                signature.update(sourceBytes);
            } catch (GeneralSecurityException e) {
                throw (SignatureException)new SignatureException().initCause(e);
            }
        }

        return signature.sign();
    }

    boolean verify(byte[] sig) throws SignatureException {
        if (useDigests) {
            try {
                byte[] sourceBytes = computeDigests();
                signature.update(sourceBytes);
            } catch (GeneralSecurityException e) {
                throw (SignatureException)new SignatureException().initCause(e);
            }
        }

        // Checks the whole array; verifyRange does the same for a caller-given slice.
        return signature.verify(sig, 0, sig.length);
    }

    boolean verifyRange(byte[] sig, int offset, int length) throws SignatureException {
        if (useDigests) {
            try {
                byte[] sourceBytes = computeDigests();
                signature.update(sourceBytes);
            } catch (GeneralSecurityException e) {
                throw (SignatureException)new SignatureException().initCause(e);
            }
        }

        return signature.verify(sig, offset, length);
    }

    /**
     * Returns the underlying signature, so data fed to it directly bypasses the dual-digest
     * routing.
     */
    Signature getSignature() {
        return signature;
    }

    Provider getProvider() {
        return signature.getProvider();
    }

    void setParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        signature.setParameter(params);
    }

    private static final String[] strings;

    static {
        // Fills 16 entries by XOR-decoding slices of encoded text, where each slice's length is
        // the char that follows the previous slice; each of the two encoded blocks uses its own
        // salt.
        String[] t = new String[16];
        int offset = 0;
        String s = "";
        int len = s.length();
        char k = 20;
        int pos = -1;
        int salt = 121;
        boolean lastPart = false;
        step: do {
            String data;
            data = s.substring(++pos, pos + k);
            {
                char[] chars;
                int key;
                chars = data.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    switch (i % 7) {
                    case 0:
                        key = 110;
                        break;
                    case 1:
                        key = 81;
                        break;
                    case 2:
                        key = 117;
                        break;
                    case 3:
                        key = 79;
                        break;
                    case 4:
                        key = 100;
                        break;
                    case 5:
                        key = 30;
                        break;
                    default:
                        key = 95;
                    }
                    chars[i] ^= key ^ salt;
                }
                data = new String(chars).intern();
            }
            t[offset++] = data;
            pos += k;
            if (pos < len) {
                k = s.charAt(pos);
                continue step;
            }
            // When the first block runs out, the loop switches once to the second block; running
            // out of the second ends it.
            if (lastPart) {
                break step;
            }
            // The remaining strings come from a second encoded block.
            s = "";
            len = s.length();
            k = 28;
            pos = -1;
            salt = 75;
            lastPart = true;
        } while (true);
        strings = t;
    }
}
