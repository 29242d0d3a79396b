/*
 * Wraps a java.security.Signature for handshake signing and verification. When the algorithm
 * equals encodedStrings[0] (and, in the versioned constructor, the protocol is below TLS 1.2),
 * input goes into separate MD5 and SHA-1 digests rather than the signature. At sign or verify
 * time, the 36-byte concatenation of both hashes is fed to the signature. Callers must init, then
 * update, then sign or verify, because init resets any leftover digest state. The static block
 * fills an eight-entry string table and then obtains the Debug instance that gates trace output.
 */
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

final class HandshakeSignature {

    private static final String[] encodedStrings;
    private Signature signature;
    private MessageDigest md5Digest;
    private MessageDigest sha1Digest;
    /**
     * Fixed by the constructor. When true, update calls only touch the two digests, and the
     * signature sees just the 36-byte hash pair.
     */
    boolean useDigests = false;
    /**
     * True while the digests hold no unhashed input, meaning after construction, a reset or a
     * finish. Any update clears it.
     */
    private boolean digestsReset;
    private static final Debug debug;

    HandshakeSignature(String algorithm) throws NoSuchAlgorithmException {
        this.signature = CryptoUtil.getSignature(algorithm);
        if (algorithm.equals(encodedStrings[0])) {
            useDigests = true;
            this.md5Digest = CryptoUtil.getMD5();
            this.sha1Digest = CryptoUtil.getSHA();
            digestsReset = true;
        }
    }

    HandshakeSignature(String algorithm, ProtocolVersion version) throws NoSuchAlgorithmException {
        this.signature = CryptoUtil.getSignature(algorithm);
        // Versions at or above TLS12 keep useDigests false even for the matching algorithm, so
        // data goes straight to the signature.
        if (algorithm.equals(encodedStrings[0]) && (version.value < ProtocolVersion.TLS12.value)) {
            useDigests = true;
            this.md5Digest = CryptoUtil.getMD5();
            this.sha1Digest = CryptoUtil.getSHA();
            digestsReset = true;
        }
    }

    /**
     * Swaps both digests but leaves digestsReset alone. Any data already in the new objects is
     * kept unless an init call later resets them.
     */
    void setDigests(MessageDigest md5, MessageDigest sha1) {
        this.md5Digest = md5;
        this.sha1Digest = sha1;
    }

    private void resetDigests() {
        // Skips the reset when nothing has been fed since the last reset or finish, which avoids
        // redundant work.
        if (digestsReset == false) {
            md5Digest.reset();
            sha1Digest.reset();
            digestsReset = true;
        }
    }

    void initVerify(PublicKey publicKey) throws InvalidKeyException {
        this.signature.initVerify(publicKey);
        // Both checks must pass: a Debug instance must exist and the key in slot 1 must be on.
        // Output goes to standard out.
        if (debug != null) {
            if (Debug.isOn(encodedStrings[1])) {
                System.out.println(encodedStrings[2] + publicKey.getAlgorithm() + encodedStrings[3] + signature.getProvider());
            }
        }
    }

    void initSign(PrivateKey privateKey) throws InvalidKeyException {
        // Clears input left by an earlier update that never reached sign or verify, so it cannot
        // leak into the new signature.
        if (useDigests) {
            resetDigests();
        }
        try {
            this.signature.initSign(privateKey);
            if (debug != null) {
                if (Debug.isOn(encodedStrings[1])) {
                    System.out.println(encodedStrings[2] + privateKey.getAlgorithm() + encodedStrings[6] + this.signature.getProvider());
                }
            }
        }
        catch (ProviderException e) {
            // Rethrows with a message naming the signature algorithm and provider, and keeps the
            // original as the cause.
            throw new ProviderException(encodedStrings[5] + this.signature.getAlgorithm() + encodedStrings[7] + this.signature.getProvider().getName() + encodedStrings[4], e);
        }
    }

    void initSignWithRandom(PrivateKey key, SecureRandom sr) throws InvalidKeyException {
        if (useDigests) {
            resetDigests();
        }
        try {
            // Same as initSign, but the signature draws its randomness from the supplied
            // SecureRandom.
            this.signature.initSign(key, sr);
            if (debug != null) {
                if (Debug.isOn(encodedStrings[1])) {
                    System.out.println(encodedStrings[2] + key.getAlgorithm() + encodedStrings[6] + this.signature.getProvider());
                }
            }
        }
        catch (ProviderException e) {
            throw new ProviderException(encodedStrings[5] + this.signature.getAlgorithm() + encodedStrings[7] + this.signature.getProvider().getName() + encodedStrings[4], e);
        }
    }

    void update(byte b) throws SignatureException {
        if (useDigests) {
            // Marks the digests dirty so the next init call resets them.
            digestsReset = false;
            md5Digest.update(b);
            sha1Digest.update(b);
        } else {
            signature.update(b);
        }
    }

    void update(byte b[]) throws SignatureException {
            // Covers the whole array; an empty array adds nothing.
            updateRange(b, 0, b.length);
    }

    void updateRange(byte b[], int offset, int length) throws SignatureException {
    	if (useDigests) {
    		digestsReset = false;
    		md5Digest.update(b, offset, length);
    		sha1Digest.update(b, offset, length);
    	} else {
    		signature.update(b, offset, length);
    	}
    }

    private byte[] finishDigests() throws DigestException {
        byte[] output;
        if (useDigests) {
            // MD5 fills bytes 0 to 15 and SHA-1 fills bytes 16 to 35, giving 16 + 20 = 36 bytes.
            // MessageDigest.digest also resets each digest, which is why the flag is set back to
            // true.
            output = new byte[36];
            md5Digest.digest(output, 0, 16);
            sha1Digest.digest(output, 16, 20);
            digestsReset = true;
        } else {
            output = null;
        }
        return output;
    }

    byte[] sign() throws SignatureException {
        if (useDigests) {
            byte[] output;
            try {
                output = finishDigests();
                this.signature.update(output);
            } catch (GeneralSecurityException e) {
                // DigestException from finishing the digests is wrapped, so callers only ever
                // handle SignatureException with the original as its cause.
                throw (SignatureException) (new SignatureException()).initCause(e);
            }
        }
        return this.signature.sign();

    }

    boolean verify(byte[] sigBytes) throws SignatureException {
        if (useDigests) {
            byte[] output;
            try {
                output = finishDigests();
                this.signature.update(output);
            } catch (GeneralSecurityException e) {
                throw (SignatureException) (new SignatureException()).initCause(e);
            }
        }
        // Checks the whole array, while verifyRange checks only the given slice; both feed the
        // hash pair first in digest mode.
        return this.signature.verify(sigBytes, 0, sigBytes.length);
    }

    boolean verifyRange(byte[] sigBytes, int offset, int length) throws SignatureException {
        if (useDigests) {
            byte[] output;
            try {
                output = finishDigests();
                this.signature.update(output);
            } catch (GeneralSecurityException e) {
                throw (SignatureException) (new SignatureException()).initCause(e);
            }
        }
        return signature.verify(sigBytes, offset, length);
    }

    // First decoding step: single-character strings get an extra XOR.
    private static char[] toXorChars(String string) {
        char[] result = string.toCharArray();
        int limit = result.length;
        // Only one-character strings change here. Combined with the 0x1F key at index 0 in
        // fromXorChars, that char is XORed by 0x73 ^ 0x1F = 0x6C in total.
        if (limit == 0) {
            return result;
        }
        if (limit == 1) {
            result[0] ^= 0x73;
            return result;
        }
        return result;
    }

    // Second decoding step: XOR every character with a five-value cycle.
    private static String fromXorChars(char[] old) {
        int limit = old.length;
        for (int i = 0; i < limit; i++) {
            // The same five keys repeat; for example, index 8 uses 8 % 5 = 3, which is key 22.
            switch (i % 5) {
            case 0:
                old[i] ^= 0x1F;
                break;
            case 1:
                old[i] ^= 0x2F;
                break;
            case 2:
                old[i] ^= 0x79;
                break;
            case 3:
                old[i] ^= 22;
                break;
            default:
                old[i] ^= 115;
            }
        }
        return new String(old).intern();
    }

    static {
        String strings[] = new String[8];
        String target[] = strings;
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            // Each pass stores one decoded string at the current index and then moves on. The
            // default branch fills slot 0, states 0 to 5 fill slots 1 to 6, and state 6 fills slot
            // 7 and ends the loop.
            String decoded = fromXorChars(toXorChars(encoded));
            switch (state) {
                case 0:
                    target[index] = decoded;
                    target = strings;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;

                case 1:
                    target[index] = decoded;
                    target = strings;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;

                case 2:
                    target[index] = decoded;
                    target = strings;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;

                case 3:
                    target[index] = decoded;
                    target = strings;
                    index = 5;
                    encoded = "";
                    state = 4;
                    continue;

                case 4:
                    target[index] = decoded;
                    target = strings;
                    index = 6;
                    encoded = "";
                    state = 5;
                    continue;

                case 5:
                    target[index] = decoded;
                    target = strings;
                    index = 7;
                    encoded = "";
                    state = 6;
                    continue;

                case 6:
                    target[index] = decoded;
                    encodedStrings = strings;
                    // Runs only after the table is published, so the debug checks in the init
                    // methods can safely read slot 1.
                    debug = Debug.getInstance(fromXorChars(toXorChars("")));
                    break;

                default:
                    target[index] = decoded;
                    target = strings;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }
}
