/*
 * Holds one elliptic-curve key pair for an ECDH exchange. The local pair is either supplied or
 * generated on a named curve, getPublicKey exposes its public half, and deriveSecret combines the
 * private key with the peer's key into a shared SecretKey. A peer key that arrives as encoded
 * point bytes is decoded on the local public key's curve parameters, so that key must be set
 * before either byte-array method is called. validatePublicKey runs the same decoding and checks
 * the result against AlgorithmConstraints without deriving anything. All message and algorithm
 * strings come from a static table built by the two XOR helpers.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.EnumSet;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;

final class EcdhKeyAgreement {
    private PrivateKey privateKey;
    private ECPublicKey publicKey;
    /**
     * Debug.getInstance may yield null, so every trace below tests debug before calling
     * Debug.isOn.
     */
    private static final Debug debug = Debug.getInstance(xorToString(xorChars("")));
    private static final String[] strings = new String[] {
        xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars(""))
    };

    EcdhKeyAgreement(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        // The cast makes construction fail with ClassCastException when the supplied public key is
        // not an ECPublicKey.
        this.publicKey = (ECPublicKey)publicKey;
    }

    /**
     * Generates a fresh pair on the curve that EcCurveUtil maps curveId to, using the given random
     * source. Any GeneralSecurityException is rethrown unchecked.
     */
    EcdhKeyAgreement(int curveId, SecureRandom random) {
        try {
            KeyPairGenerator generator = CryptoFactory.getKeyPairGenerator(strings[0]);
            generator.initialize(EcCurveUtil.getCurveSpec(curveId), random);
            if ((debug != null) && (Debug.isOn(strings[1]))) {
                System.out.println(strings[2] + generator.getProvider());
            }
            KeyPair keyPair = generator.generateKeyPair();
            privateKey = keyPair.getPrivate();
            publicKey = ((ECPublicKey)keyPair.getPublic());
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(strings[3], e);
        }
    }

    EcdhKeyAgreement(ECParameterSpec parameterSpec, SecureRandom random) {
        try {
            KeyPairGenerator generator = CryptoFactory.getKeyPairGenerator(strings[0]);
            // The parameter spec is mapped to a curve id and then to a name, and initialisation
            // goes through ECGenParameterSpec. The generated key therefore carries the named
            // curve's parameters rather than the passed spec object.
            String curveName = EcCurveUtil.getCurveName(EcCurveUtil.getCurveId(parameterSpec));
            generator.initialize(new ECGenParameterSpec(curveName), random);
            if ((debug != null) && (Debug.isOn(strings[1]))) {
                System.out.println(strings[2] + generator.getProvider());
            }
            KeyPair keyPair = generator.generateKeyPair();
            privateKey = keyPair.getPrivate();
            publicKey = ((ECPublicKey)keyPair.getPublic());
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(strings[3], e);
        }
    }

    PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * The order matters. The agreement is initialised with the local private key, the peer key is
     * optionally validated, doPhase with lastPhase true completes the single ECDH step, and
     * generateSecret then builds the key under the algorithm name in strings[9].
     */
    SecretKey deriveSecret(PublicKey peerKey) throws SSLHandshakeException {
        try {
            KeyAgreement agreement = CryptoFactory.getKeyAgreement(strings[10]);
            agreement.init(privateKey);
            if ((debug != null) && (Debug.isOn(strings[1]))) {
                System.out.println(strings[8] + agreement.getProvider());
            }

            // Validation runs when policy enables it. It also runs regardless of policy when the
            // agreement provider's name equals strings[7].
            if ((CryptoPolicy.isKeyValidationEnabled()) || (agreement.getProvider().getName().equals(strings[7]))) {
                KeyUtil.validate(peerKey);
            }
            agreement.doPhase(peerKey, true);
            return agreement.generateSecret(strings[9]);
        } catch (GeneralSecurityException e) {
            // Failures surface as RuntimeException rather than the declared SSLHandshakeException.
            throw new RuntimeException(strings[6], e);
        }
    }

    SecretKey deriveSecret(byte[] encodedPoint) throws SSLHandshakeException {
        try {
            ECParameterSpec params = publicKey.getParams();

            // The peer point is decoded on the curve of the local public key. The resulting key
            // then goes through the PublicKey overload, including its validation step.
            ECPoint point = CryptoFactory.decodePoint(encodedPoint, params.getCurve());
            ECPublicKeySpec keySpec = new ECPublicKeySpec(point, params);
            KeyFactory keyFactory = CryptoFactory.getKeyFactory(strings[0]);
            PublicKey peerKey = keyFactory.generatePublic(keySpec);
            return deriveSecret(peerKey);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(strings[6], e);
        } catch (IOException e) {
            throw new RuntimeException(strings[6], e);
        }
    }

    void validatePublicKey(AlgorithmConstraints constraints, byte[] encodedPoint) throws SSLHandshakeException {
        try {
            ECParameterSpec params = publicKey.getParams();

            ECPoint point = CryptoFactory.decodePoint(encodedPoint, params.getCurve());
            ECPublicKeySpec keySpec = new ECPublicKeySpec(point, params);
            KeyFactory keyFactory = CryptoFactory.getKeyFactory(strings[0]);
            ECPublicKey peerKey = (ECPublicKey)keyFactory.generatePublic(keySpec);

            // Only the KEY_AGREEMENT use is checked. A denied key raises SSLHandshakeException
            // with strings[5], while decoding or key-building failures are wrapped with strings[4]
            // and keep the original cause.
            if (!constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), peerKey)) {
                throw new SSLHandshakeException(strings[5]);
            }
        }
        catch (GeneralSecurityException e) {
            throw ((SSLHandshakeException)new SSLHandshakeException(strings[4]).initCause(e));
        }
        catch (IOException e) {
            throw ((SSLHandshakeException)new SSLHandshakeException(strings[4]).initCause(e));
        }
    }

    /**
     * Pre-pass for xorToString: a one-character input is XORed with 14 first, so that character
     * ends up XORed with both 14 and the index-0 key.
     */
    private static char[] xorChars(String value) {
        char[] chars = value.toCharArray();

        // single-character strings get an extra mask
        if (chars.length == 1) {
            chars[0] ^= 14;
        }

        return chars;
    }

    /**
     * XORs each char in place with one of five keys chosen by its index modulo 5, then interns the
     * result.
     */
    private static String xorToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char)(chars[i] ^ '5');
                    break;

                case 1:
                    chars[i] = (char)(chars[i] ^ '\037');
                    break;

                case 2:
                    chars[i] = (char)(chars[i] ^ 'w');
                    break;

                case 3:
                    chars[i] = (char)(chars[i] ^ 'I');
                    break;

                default:
                    chars[i] = (char)(chars[i] ^ 14);
            }

        }
        return new String(chars).intern();
    }
}
