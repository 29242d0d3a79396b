/*
 * Runs finite-field Diffie-Hellman over a fixed prime and generator, taken either from hex
 * constants parsed at class load or from the caller. initKeyPair makes this side's key pair and
 * stores the private key and public value Y. getAgreedSecret then turns a peer's public value into
 * a TlsPremasterSecret key through computeSecret. initKeyPair must run first, because
 * computeSecret uses the stored private key and getPublicValue returns null until then.
 * Key-generation and agreement failures surface as RuntimeException, while peer-value problems in
 * getAgreedSecret and checkConstraints surface as SSLHandshakeException.
 */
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
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

final class DHKeyExchange
{
    private DHParameterSpec paramSpec;
    /**
     * Group used for key generation, secret computation and every peer key spec built below.
     */
    private BigInteger prime;
    private BigInteger generator;
    private PrivateKey privateKey;
    /**
     * Y of this side's public key, set by initKeyPair.
     */
    private BigInteger publicValue;
    private static final Debug debug;
    private SecureRandom random;
    /**
     * Parsed as hex from strings in the static block; the boolean constructor picks the default or
     * the alternate pair.
     */
    static final BigInteger defaultPrime;
    static final BigInteger defaultGenerator;
    static final BigInteger groupPrimeJ;
    static final BigInteger groupPrimeK;
    static final BigInteger groupPrimeL;
    static final BigInteger groupPrimeM;
    static final BigInteger alternatePrime;
    static final BigInteger alternateGenerator;
    static final BigInteger alternateSubgroup;
    /**
     * Static initializers run in textual order, so this array is filled before the static block
     * below indexes into it.
     */
    private static String[] strings = {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))
    };
    
    static {
        // Debug output below prints only when this is non-null and the option named by strings[4]
        // is on.
        debug = Debug.getInstance(fromXorChars(toXorChars("")));
        defaultPrime = new BigInteger(DHKeyExchange.strings[15], 16);
        defaultGenerator = new BigInteger(DHKeyExchange.strings[14], 16);
        groupPrimeJ = new BigInteger(DHKeyExchange.strings[13], 16);
        groupPrimeK = new BigInteger(DHKeyExchange.strings[12], 16);
        groupPrimeL = new BigInteger(DHKeyExchange.strings[11], 16);
        groupPrimeM = new BigInteger(DHKeyExchange.strings[10], 16);
        alternatePrime = new BigInteger(DHKeyExchange.strings[18], 16);
        alternateGenerator = new BigInteger(DHKeyExchange.strings[17], 16);
        alternateSubgroup = new BigInteger(DHKeyExchange.strings[16], 16);
    }
    
    /**
     * true selects the alternate prime and generator, false the default pair.
     */
    DHKeyExchange(final boolean useAlternateGroup) {
        if (useAlternateGroup) {
            this.prime = DHKeyExchange.alternatePrime;
            this.generator = DHKeyExchange.alternateGenerator;
        }
        else {
            this.prime = DHKeyExchange.defaultPrime;
            this.generator = DHKeyExchange.defaultGenerator;
        }
    }
    
    /**
     * Uses the caller's prime and generator for all later operations.
     */
    DHKeyExchange(final BigInteger prime, final BigInteger generator) {
        this.prime = prime;
        this.generator = generator;
    }
    
    BigInteger getPrime() {
        return this.prime;
    }
    
    BigInteger getGenerator() {
        return this.generator;
    }
    
    void initKeyPair(final SecureRandom random, int bitLength) {
        try {
            // Only 512 is kept as passed; any other value becomes the prime's bit length, e.g.
            // 1024 with a 2048-bit prime becomes 2048. The value goes to DHParameterSpec as the
            // size in bits of the private value.
            if (bitLength != 512) {
                bitLength = this.prime.bitLength();
            }
            final DHParameterSpec paramSpec = new DHParameterSpec(this.prime, this.generator, bitLength);
            KeyPairGenerator keyPairGenerator;
            // With the override on, the provider named by strings[6] is requested by name;
            // otherwise the first installed provider that supports the algorithm named by
            // strings[3] is used.
            if (ProviderOverride.isEnabled()) {
                keyPairGenerator = KeyPairGenerator.getInstance(DHKeyExchange.strings[3], DHKeyExchange.strings[6]);
            }
            else {
                keyPairGenerator = KeyPairGenerator.getInstance(DHKeyExchange.strings[3]);
            }
            if (DHKeyExchange.debug != null && Debug.isOn(DHKeyExchange.strings[4])) {
                System.out.println(DHKeyExchange.strings[9] + keyPairGenerator.getProvider());
            }
            keyPairGenerator.initialize(paramSpec);
            if (DHKeyExchange.debug != null && Debug.isOn(DHKeyExchange.strings[4])) {
                System.out.println(DHKeyExchange.strings[7] + keyPairGenerator.getProvider());
            }
            final KeyPair keyPair = keyPairGenerator.generateKeyPair();
            this.privateKey = keyPair.getPrivate();
            final PublicKey publicKey = keyPair.getPublic();
            // When the public key is not a DHPublicKey, Y is read out through a KeyFactory from
            // the generator's own provider, unless the override names a provider.
            if (publicKey instanceof DHPublicKey) {
                this.publicValue = ((DHPublicKey)publicKey).getY();
            }
            else {
                KeyFactory keyFactory;
                if (ProviderOverride.isEnabled()) {
                    keyFactory = KeyFactory.getInstance(DHKeyExchange.strings[3], DHKeyExchange.strings[6]);
                }
                else {
                    keyFactory = KeyFactory.getInstance(DHKeyExchange.strings[3], keyPairGenerator.getProvider());
                }
                if (DHKeyExchange.debug != null && Debug.isOn(DHKeyExchange.strings[4])) {
                    System.out.println(DHKeyExchange.strings[0] + keyFactory.getProvider());
                }
                this.publicValue = keyFactory.getKeySpec(publicKey, DHPublicKeySpec.class).getY();
            }
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException(DHKeyExchange.strings[8], ex);
        }
    }
    
    BigInteger getPublicValue() {
        return this.publicValue;
    }
    
    /**
     * Returns the raw agreed bytes, before any stripping, by building the peer key from y in this
     * group and running a single-phase KeyAgreement with the private key stored by initKeyPair.
     */
    byte[] computeSecret(final BigInteger y) {
        try {
            KeyFactory keyFactory;
            if (ProviderOverride.isEnabled()) {
                keyFactory = KeyFactory.getInstance(DHKeyExchange.strings[3], DHKeyExchange.strings[6]);
            }
            else {
                keyFactory = KeyFactory.getInstance(DHKeyExchange.strings[3]);
            }
            if (DHKeyExchange.debug != null && Debug.isOn(DHKeyExchange.strings[4])) {
                System.out.println(DHKeyExchange.strings[0] + keyFactory.getProvider());
            }
            // The peer key uses this side's prime and generator, so y is read in the same group.
            final PublicKey dhPublicKey = keyFactory.generatePublic(new DHPublicKeySpec(y, this.prime, this.generator));
            KeyAgreement keyAgreement;
            if (ProviderOverride.isEnabled()) {
                keyAgreement = KeyAgreement.getInstance(DHKeyExchange.strings[3], DHKeyExchange.strings[6]);
            }
            else {
                keyAgreement = KeyAgreement.getInstance(DHKeyExchange.strings[3]);
            }
            if (DHKeyExchange.debug != null && Debug.isOn(DHKeyExchange.strings[4])) {
                System.out.println(DHKeyExchange.strings[1] + keyAgreement.getProvider());
            }
            keyAgreement.init(this.privateKey);
            if (DHKeyExchange.debug != null && Debug.isOn(DHKeyExchange.strings[4])) {
                System.out.println(DHKeyExchange.strings[5] + keyAgreement.getProvider());
            }
            // true marks this as the last phase; two-party agreement needs only one.
            keyAgreement.doPhase(dhPublicKey, true);
            return keyAgreement.generateSecret();
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException(DHKeyExchange.strings[2], ex);
        }
    }

    // The premaster secret agreed with the peer's public value, checked first when asked;
    // leading zero bytes are stripped (RFC 5246, 8.1.2).
    SecretKey getAgreedSecret(final BigInteger y, final boolean keyCheck) throws SSLHandshakeException {
        // With keyCheck set, KeyUtil validates the peer value before any agreement, and a failure
        // becomes a handshake error.
        if (keyCheck) {
            try {
                KeyUtil.validate(new DHPublicKeySpec(y, this.prime, this.generator));
            }
            catch (GeneralSecurityException ex) {
                throw (SSLHandshakeException)new SSLHandshakeException("Invalid DH public value").initCause(ex);
            }
        }
        final byte[] secret = this.computeSecret(y);
        int zeros = 0;
        // Stops one short of the end so at least one byte remains, e.g. {0,0,5,7} gives offset 2
        // and length 2, and {0,0,0} gives the single byte {0}.
        while (zeros < secret.length - 1 && secret[zeros] == 0) {
            ++zeros;
        }
        return new SecretKeySpec(secret, zeros, secret.length - zeros, "TlsPremasterSecret");
    }

    /**
     * Builds the peer key with the default provider, never the override, and asks the constraints
     * whether that key may be used for key agreement.
     */
    void checkConstraints(final AlgorithmConstraints constraints, final BigInteger y) throws SSLHandshakeException {
        try {
            final PublicKey key = KeyFactory.getInstance(DHKeyExchange.strings[3]).generatePublic(new DHPublicKeySpec(y, this.prime, this.generator));
            if (!constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), key)) {
                // SSLHandshakeException is not a GeneralSecurityException, so this rejection
                // passes straight out instead of being rewrapped by the catch below.
                throw new SSLHandshakeException("DH public key does not comply with the algorithm constraints");
            }
        }
        catch (GeneralSecurityException ex) {
            throw (SSLHandshakeException)new SSLHandshakeException("Could not check the DH public key").initCause(ex);
        }
    }
    
    // First XOR stage of the string constant decoding: single characters get an extra mask.
    private static char[] toXorChars(final String encoded) {
        final char[] charArray = encoded.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 0x34;
        }
        return charArray;
    }
    
    // Second XOR stage of the string constant decoding, using a repeating five-value key.
    private static String fromXorChars(final char[] value) {
        final int length = value.length;
        if (length == 0) {
            return "";
        }
        int i = 0;
        do {
            int n = 0;
            switch (i % 5) {
                case 0: {
                    n = 43;
                    break;
                }
                case 1: {
                    n = 127;
                    break;
                }
                case 2: {
                    n = 12;
                    break;
                }
                case 3: {
                    n = 38;
                    break;
                }
                default: {
                    n = 52;
                    break;
                }
            }
            value[i] ^= (char)n;
            ++i;
        } while (i < length);
        // Interning makes equal decoded constants share one String instance.
        return new String(value).intern();
    }
}
