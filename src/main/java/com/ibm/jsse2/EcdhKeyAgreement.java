/*
 * Holds one party's elliptic-curve key pair and turns a peer's public key into a shared secret.
 * The pair is either supplied or generated, for a numbered curve or for the curve matched from EC
 * parameters. deriveSecretFromBytes and validatePublicKey rebuild a peer key from an encoded point
 * on the local key's curve before deriving or checking. Security failures during generation and
 * derivation surface as RuntimeException, while validatePublicKey reports its failures as
 * SSLHandshakeException.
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

/**
 * Elliptic Curve Diffie-Hellman key pair and key agreement.
 */
final class EcdhKeyAgreement {
    private PrivateKey privateKey;
    private ECPublicKey publicKey;

    private static final Debug debug;
    
    EcdhKeyAgreement(PrivateKey priv, PublicKey pub) {
        privateKey = priv;
        // The cast throws ClassCastException unless pub is an ECPublicKey.
        publicKey = (ECPublicKey)pub;
    }
    
    // from curve id
    EcdhKeyAgreement(int curveId, SecureRandom random) {
        try {
            KeyPairGenerator g = CryptoUtil.getKeyPairGenerator(strings[8]);
            // CurveIds supplies the spec for curveId, and the chosen provider is printed only when
            // debug exists and option strings[0] is on.
            g.initialize(CurveIds.getParameterSpec(curveId), random);
            if(debug != null && Debug.isOn(strings[0]))
                System.out.println(strings[6] + g.getProvider());
            KeyPair kp = g.generateKeyPair();
            privateKey = kp.getPrivate();
            publicKey = (ECPublicKey)kp.getPublic();
        } catch(GeneralSecurityException e) {
            throw new RuntimeException(strings[7], e);
        }
    }   
    
    // from EC params
    EcdhKeyAgreement(ECParameterSpec params, SecureRandom random) {
        try {
            KeyPairGenerator g = CryptoUtil.getKeyPairGenerator(strings[8]);
            // The parameters map to a curve id and then to a name, so the generator is set up by
            // name rather than with params itself.
            String curveName = CurveIds.getCurveName(
                                    CurveIds.getCurveId(params));
            g.initialize(new ECGenParameterSpec(curveName), random);
            if(debug != null && Debug.isOn(strings[0]))
                System.out.println(strings[6] + g.getProvider());
            KeyPair kp = g.generateKeyPair();
            privateKey = kp.getPrivate();
            publicKey = (ECPublicKey)kp.getPublic();
        } catch(GeneralSecurityException e) {
            throw new RuntimeException(strings[7], e);
        }
    }
    
    PublicKey getPublicKey() {                  
        return publicKey;    
    }
    
    SecretKey deriveSecret(PublicKey peerPublicKey)
                throws SSLHandshakeException {
        try {
            KeyAgreement ka = CryptoUtil.getKeyAgreement(strings[4]);
            ka.init(privateKey);            
            if(debug != null && Debug.isOn(strings[0]))
                System.out.println(strings[2] + ka.getProvider());
            // The peer key is validated when the crypto policy requires it or when the provider's
            // name equals strings[1]; otherwise it reaches doPhase unchecked.
            if(CryptoPolicy.requiresKeyValidation() ||
                    ka.getProvider().getName().equals(strings[1])) {
                KeyUtil.validate(peerPublicKey);
            }
            // lastPhase is true because two-party agreement has a single phase, and the secret is
            // generated under the algorithm named by strings[5].
            ka.doPhase(peerPublicKey, true);
            return ka.generateSecret(strings[5]);
        } catch(GeneralSecurityException e) {
            throw new RuntimeException(strings[3], e);
        }
    }
    
    SecretKey deriveSecretFromBytes(byte[] pubEncoded) 
                throws SSLHandshakeException {
        try {
            ECParameterSpec params = publicKey.getParams();
            // The peer point is decoded against the local curve and paired with the local
            // parameters, so the peer key is built on the same curve as the local one.
            ECPoint point = CryptoUtil.decodePoint(pubEncoded, 
                                            params.getCurve());            
            ECPublicKeySpec spec = new ECPublicKeySpec(point, params);
            KeyFactory kf = CryptoUtil.getKeyFactory(strings[8]);
            return deriveSecret(kf.generatePublic(spec));
        } catch(GeneralSecurityException e) {
            throw new RuntimeException(strings[3], e);
        } catch(IOException e) {
            throw new RuntimeException(strings[3], e);
        }
    }
    
    void validatePublicKey(AlgorithmConstraints constraints,
                           byte[] pubEncoded)
                    throws SSLHandshakeException {
        try {
            ECParameterSpec params = publicKey.getParams();
            ECPoint point = CryptoUtil.decodePoint(pubEncoded, 
                                            params.getCurve());            
            ECPublicKeySpec spec = new ECPublicKeySpec(point, params);
            KeyFactory kf = CryptoUtil.getKeyFactory(strings[8]);
            ECPublicKey peerPublicKey =
                        (ECPublicKey)kf.generatePublic(spec);
            if(!constraints.permits(
                EnumSet.of(CryptoPrimitive.KEY_AGREEMENT),
                peerPublicKey)) {
                // SSLHandshakeException is an IOException, so this throw is caught below and
                // replaced by a new SSLHandshakeException carrying strings[9], with the
                // strings[10] exception as its cause.
                throw new SSLHandshakeException(strings[10]);
            }        
        } catch(GeneralSecurityException | IOException e) {
            // initCause returns Throwable, hence the cast back to SSLHandshakeException.
            throw (SSLHandshakeException)new SSLHandshakeException(strings[9])
                .initCause(e);
        }
    }

    private static final String[] strings;
    static {
        strings = new String[] {
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))
        };
        // Each debug print tests debug for null before calling Debug.isOn.
        debug = Debug.getInstance(decodeString(xorChars("")));
    }
    
    // A single-character string carries an extra mask on its only character.
    private static char[] xorChars(String s) {
        char[] ca = s.toCharArray();
        // Only a one-character string gets this extra mask, which is applied before decodeString's
        // cycle.
        if(ca.length == 1) {
            ca[0] ^= (char)32;
        }
        return ca;
    }
    
    // Reverses the XOR masking of the strings stored in this class.
    private static String decodeString(char[] ca) {
        // Unmasks the array in place with five keys cycling by i % 5, then interns the result.
        for(int i=0; i<ca.length; i++) {
            switch(i%5) {
            case 0:
                ca[i] ^= (char)2;
                break;
            case 1:
                ca[i] ^= (char)60;
                break;
            case 2:
                ca[i] ^= (char)50;
                break;
            case 3:
                ca[i] ^= (char)81;
                break;
            default:
                ca[i] ^= (char)32;
            }
        }
        return new String(ca).intern();
    }
}
