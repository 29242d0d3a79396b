/*
 * Wraps a java.security.Signature so that one algorithm name can switch it into dual-digest mode:
 * data is then hashed by an MD5 and a SHA-1 MessageDigest instead of going to the signature. At
 * sign or verify time the two digests are joined into one 36-byte block and only that block is fed
 * to the signature. In every other case, calls pass straight through to the signature. The
 * digestsReset flag is shared by the init, update and digest steps, so the digests are only reset
 * when they may hold data. Callers must init, then update, then sign or verify.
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
    /**
     * The underlying engine from CryptoFactory; in dual-digest mode it receives only the combined
     * digest block, never the raw data.
     */
    private Signature signature;
    private MessageDigest primaryDigest;
    private MessageDigest secondaryDigest;
    /**
     * When true, the update methods feed the two digests instead of the signature, and sign and
     * verify first pass the combined digest to the signature.
     */
    boolean dualDigestEnabled = false;
    /**
     * True while both digests hold no data. The update methods clear it and computeDualDigest sets
     * it again, so resetDigests can skip a reset that would change nothing.
     */
    private boolean digestsReset;
    /**
     * Filled once by the static initializer and read only at fixed indexes, for logger option
     * names, message parts and the algorithm compared in the constructor.
     */
    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        // Each pass of the outer loop stores one value, and next picks the slot for the following
        // pass. It starts at -1, so the default case fills slot 0, then cases 0 to 16 fill slots 1
        // to 17, and case 17 fills slot 18 and publishes the array.
        String[] decoded = new String[19];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int remaining = length;
            char[] buffer = chars;
            int state;
            // The inner loop switches between an XOR step, which changes one character with a key
            // chosen by its position modulo 5, and a check that interns the buffer once position
            // reaches the length.
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 38;
                                break;
                            case 1:
                                key = 80;
                                break;
                            case 2:
                                key = 39;
                                break;
                            case 3:
                                key = 8;
                                break;
                            default:
                                key = 75;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        position++;
                        if (remaining != 0) {
                            break;
                        }
                        work = buffer;
                        at = remaining;
                    }
                    state = 1;
                    continue;
                }
                if (remaining <= position) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            next = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            next = 11;
                            continue decode;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            next = 12;
                            continue decode;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            next = 13;
                            continue decode;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            next = 14;
                            continue decode;
                        case 14:
                            target[index] = value;
                            target = decoded;
                            index = 16;
                            encoded = "";
                            next = 15;
                            continue decode;
                        case 15:
                            target[index] = value;
                            target = decoded;
                            index = 17;
                            encoded = "";
                            next = 16;
                            continue decode;
                        case 16:
                            target[index] = value;
                            target = decoded;
                            index = 18;
                            encoded = "";
                            next = 17;
                            continue decode;
                        case 17:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * Dual-digest mode turns on only when the name equals entry 18 of the table. Fresh digests
     * hold no data, so digestsReset starts true. For any other name both digests stay null and the
     * flag stays false.
     */
    DualDigestSignature(String algorithm) throws NoSuchAlgorithmException {
        this.signature = CryptoFactory.getSignature(algorithm);
        if (algorithm.equals(strings[18])) {
            this.dualDigestEnabled = true;
            this.primaryDigest = CryptoFactory.getMD5Digest();
            this.secondaryDigest = CryptoFactory.getSHA1Digest();
            this.digestsReset = true;
        }

    }

    /**
     * Neither the mode flag nor digestsReset changes here, so the supplied digests are used only
     * in dual mode and are not reset first. computeDualDigest writes fixed 16- and 20-byte slices,
     * so the digests it is given must produce outputs of those sizes.
     */
    void setDigests(MessageDigest primary, MessageDigest secondary) {
        this.primaryDigest = primary;
        this.secondaryDigest = secondary;
    }

    /**
     * Called only from the initSign variants, so a new signing run does not start with data left
     * from an earlier update.
     */
    private void resetDigests() {
        try {
            if (!this.digestsReset) {
                this.primaryDigest.reset();
                this.secondaryDigest.reset();
                this.digestsReset = true;
            }

        } catch (ProviderException e) {
            throw e;
        }
    }

    /**
     * Unlike initSign, this does not reset the digests, so in dual mode any data already fed to
     * them is still counted in the next verify.
     */
    void initVerify(PublicKey key) throws InvalidKeyException {
        try {
            this.signature.initVerify(key);
            // The cheap global flag is tested first, so the option lookup and string building
            // happen only when logging is on.
            if (!SSLLogger.isOn) {
                return;
            }

            if (SSLLogger.isOn(strings[9])) {
                SSLLogger.finest(strings[10] + key.getAlgorithm() + strings[8] + this.signature.getProvider());
            }

        } catch (InvalidKeyException e) {
            throw e;
        }
    }

    /**
     * Parameters reach the signature through the shared-secrets access object instead of the
     * public Signature API. There is no logging or digest reset here.
     */
    void initVerify(PublicKey key, AlgorithmParameterSpec spec) throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        SharedSecrets.getJavaSecuritySignatureAccess().initVerify(this.signature, key, spec);
    }

    void initSign(PrivateKey key) throws InvalidKeyException {
        // A null key is rejected before the digests are touched, so a failed call leaves their
        // state unchanged.
        if (key == null) {
            throw new InvalidKeyException(strings[16]);
        }

        if (this.dualDigestEnabled) {
            this.resetDigests();
        }

        // A ProviderException raised inside, including one from the logging step, is wrapped in a
        // new ProviderException. Its message names the signature algorithm and the provider, and
        // the original is kept as the cause.
        try {
            try {
                this.signature.initSign(key);
                if (!SSLLogger.isOn || !SSLLogger.isOn(strings[12])) {
                    return;
                }

                SSLLogger.finest(strings[13] + key.getAlgorithm() + strings[11] + this.signature.getProvider());
            } catch (ProviderException e) {
                throw e;
            }

        } catch (ProviderException e) {
            throw new ProviderException(strings[15] + this.signature.getAlgorithm() + strings[14] + this.signature.getProvider().getName() + strings[17], e);
        }
    }

    /**
     * Same steps as initSign(PrivateKey), with the caller's SecureRandom passed to the signature.
     */
    void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(strings[2]);
        }

        if (this.dualDigestEnabled) {
            this.resetDigests();
        }

        try {
            try {
                this.signature.initSign(key, random);
                if (!SSLLogger.isOn || !SSLLogger.isOn(strings[5])) {
                    return;
                }

                SSLLogger.finest(strings[6] + key.getAlgorithm() + strings[1] + this.signature.getProvider());
            } catch (ProviderException e) {
                throw e;
            }

        } catch (ProviderException e) {
            // Wraps the provider failure with the algorithm and provider name, as the
            // single-argument initSign does.
            throw new ProviderException(strings[3] + this.signature.getAlgorithm() + strings[4] + this.signature.getProvider().getName() + strings[0], e);
        }
    }

    /**
     * Null check and digest reset as in the other initSign variants, then signing is set up
     * through the shared-secrets access. A ProviderException from that last step goes out
     * unwrapped.
     */
    void initSign(PrivateKey key, AlgorithmParameterSpec spec, SecureRandom random) throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        try {
            if (key == null) {
                throw new InvalidKeyException(strings[7]);
            }
        } catch (ProviderException e) {
            throw e;
        }

        try {
            if (this.dualDigestEnabled) {
                this.resetDigests();
            }
        } catch (ProviderException e) {
            throw e;
        }

        SharedSecrets.getJavaSecuritySignatureAccess().initSign(this.signature, key, spec, random);
    }

    void update(byte value) throws SignatureException {
        try {
            // Marks the digests as holding data, so the next initSign resets them. Both digests
            // get the same byte, which keeps them over identical input.
            if (this.dualDigestEnabled) {
                this.digestsReset = false;
                this.primaryDigest.update(value);
                this.secondaryDigest.update(value);
            } else {
                this.signature.update(value);
            }

        } catch (SignatureException e) {
            throw e;
        }
    }

    void update(byte[] data) throws SignatureException {
        // Covers the whole array; a null array fails with NullPointerException on data.length.
        this.update(data, 0, data.length);
    }

    void update(byte[] data, int offset, int length) throws SignatureException {
        try {
            // The same input goes to both digests, so the two halves of the combined block cover
            // identical data.
            if (this.dualDigestEnabled) {
                this.digestsReset = false;
                this.primaryDigest.update(data, offset, length);
                this.secondaryDigest.update(data, offset, length);
            } else {
                this.signature.update(data, offset, length);
            }

        } catch (SignatureException e) {
            throw e;
        }
    }

    // Concatenates the 16-byte primary digest and the 20-byte secondary digest.
    private byte[] computeDualDigest() throws DigestException {
        // The 36 bytes are 16 for the primary digest followed by 20 for the secondary one.
        // MessageDigest.digest(buf, off, len) finishes and resets each digest, which is why
        // digestsReset becomes true. When dual mode is off it returns null, but sign and verify
        // only call it in dual mode.
        if (this.dualDigestEnabled) {
            byte[] combined = new byte[36];
            this.primaryDigest.digest(combined, 0, 16);
            this.secondaryDigest.digest(combined, 16, 20);
            this.digestsReset = true;
            return combined;
        } else {
            return null;
        }
    }

    byte[] sign() throws SignatureException {
        // In dual mode the signature sees only the 36-byte block, for example MD5 of all updated
        // data in bytes 0 to 15 and SHA-1 in bytes 16 to 35, then signs it. A DigestException is
        // rethrown as a SignatureException with the original as its cause.
        if (this.dualDigestEnabled) {
            try {
                byte[] combined = this.computeDualDigest();
                this.signature.update(combined);
            } catch (GeneralSecurityException e) {
                throw (SignatureException)(new SignatureException()).initCause(e);
            }
        }

        return this.signature.sign();
    }

    boolean verify(byte[] signatureBytes) throws SignatureException {
        // Builds and feeds the combined block exactly as sign does, so a signature made by sign
        // over the same data verifies here. The whole array is then checked; a null array fails
        // with NullPointerException.
        if (this.dualDigestEnabled) {
            try {
                byte[] combined = this.computeDualDigest();
                this.signature.update(combined);
            } catch (GeneralSecurityException e) {
                throw (SignatureException)(new SignatureException()).initCause(e);
            }
        }

        return this.signature.verify(signatureBytes, 0, signatureBytes.length);
    }

    boolean verify(byte[] signatureBytes, int offset, int length) throws SignatureException {
        // Same as verify(byte[]), but only the given slice of the array is checked as the
        // signature.
        if (this.dualDigestEnabled) {
            try {
                byte[] combined = this.computeDualDigest();
                this.signature.update(combined);
            } catch (GeneralSecurityException e) {
                throw (SignatureException)(new SignatureException()).initCause(e);
            }
        }

        return this.signature.verify(signatureBytes, offset, length);
    }

    /**
     * Calls made directly on the returned Signature bypass the digests, so in dual mode data sent
     * that way is not part of the combined block.
     */
    Signature getSignature() {
        return this.signature;
    }

    Provider getProvider() {
        return this.signature.getProvider();
    }

    /**
     * Parameters go straight to the signature; the digests and the mode flag are not affected.
     */
    void setParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        this.signature.setParameter(spec);
    }
}
