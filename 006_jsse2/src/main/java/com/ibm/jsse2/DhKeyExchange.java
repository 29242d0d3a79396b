package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import java.math.BigInteger;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.EnumSet;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * Diffie-Hellman key pair and key agreement of the DH key exchanges: the
 * server makes the group and its key pair, the client a key pair in the
 * server's group; the agreed secret is the premaster secret.
 */
final class DhKeyExchange {

    private final BigInteger modulus;
    private final BigInteger base;
    private final BigInteger publicValue;
    private final PrivateKey privateKey;

    // A new group of the given size and a key pair in it (server).
    DhKeyExchange(int keySize, SecureRandom random) {
        this(generate(null, keySize, random));
    }

    // A key pair in the peer's group (client).
    DhKeyExchange(BigInteger modulus, BigInteger base, SecureRandom random) {
        this(generate(new DHParameterSpec(modulus, base), 0, random));
    }

    private DhKeyExchange(KeyPair pair) {
        DHParameterSpec params = ((DHPublicKey) pair.getPublic()).getParams();
        modulus = params.getP();
        base = params.getG();
        publicValue = ((DHPublicKey) pair.getPublic()).getY();
        privateKey = pair.getPrivate();
    }

    private static KeyPair generate(DHParameterSpec params, int keySize, SecureRandom random) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DiffieHellman");
            if (params == null) {
                generator.initialize(keySize, random);
            } else {
                generator.initialize(params, random);
            }
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    BigInteger getModulus() {
        return modulus;
    }

    BigInteger getBase() {
        return base;
    }

    BigInteger getPublicValue() {
        return publicValue;
    }

    private PublicKey peerKey(BigInteger peerPublicValue) throws GeneralSecurityException {
        return KeyFactory.getInstance("DiffieHellman")
                .generatePublic(new DHPublicKeySpec(peerPublicValue, modulus, base));
    }

    // The premaster secret agreed with the peer's public value, checked first when asked.
    SecretKey getAgreedSecret(BigInteger peerPublicValue, boolean keyCheck) throws SSLHandshakeException {
        try {
            if (keyCheck) {
                KeyUtil.validate(new DHPublicKeySpec(peerPublicValue, modulus, base));
            }
            KeyAgreement agreement = KeyAgreement.getInstance("DiffieHellman");
            agreement.init(privateKey);
            agreement.doPhase(peerKey(peerPublicValue), true);
            return agreement.generateSecret("TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            throw (SSLHandshakeException) new SSLHandshakeException("Could not agree on a DH secret").initCause(e);
        }
    }

    void checkConstraints(AlgorithmConstraints constraints, BigInteger peerPublicValue) throws SSLHandshakeException {
        try {
            if (!constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), peerKey(peerPublicValue))) {
                throw new SSLHandshakeException("DH public key does not comply with the algorithm constraints");
            }
        } catch (GeneralSecurityException e) {
            throw (SSLHandshakeException) new SSLHandshakeException("Could not check the DH public key").initCause(e);
        }
    }
}
