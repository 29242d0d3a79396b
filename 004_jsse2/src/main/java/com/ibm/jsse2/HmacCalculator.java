/*
 * Computes record MACs with a javax.crypto Mac whose algorithm is picked from the suite's hash
 * parameters and the protocol version, and keyed once in the constructor. Both computeMac
 * overloads hash an optional header from buildHeader, then the payload, and finish with doFinal.
 * destroy asks a PKCS#11 key to remove itself.
 */
package com.ibm.jsse2;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

final class HmacCalculator extends CipherContext {
    private final CipherSuite.HashParams hashType;
    private final Mac mac;
    private final SecretKey key;
    private static final Debug debug = Debug.getInstance(decode(""));
    private static final byte[] emptyOutput = new byte[0];
    /**
     * Shared instance from the private constructor, with MAC_NONE parameters and no Mac or key.
     */
    static final HmacCalculator instance = new HmacCalculator();
    private static final String[] strings = new String[] {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 24;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 77;
                    break;
                default:
                    mask = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private HmacCalculator() {
        this.hashType = CipherSuite.MAC_NONE;
        this.mac = null;
        this.key = null;
    }

    HmacCalculator(CipherSuite.HashParams hashType, ProtocolVersion protocol, SecretKey key) throws NoSuchAlgorithmException, InvalidKeyException {
        super(protocol);
        this.hashType = hashType;
        this.key = key;
        // Legacy hash types pick a different table entry depending on whether the version reaches
        // MODERN_MIN; the TLS types use one entry either way.
        boolean modern = (protocol.version >= ProtocolVersion.MODERN_MIN.version);
        final String algorithm;
        try {
            if (hashType == CipherSuite.MAC_PRIMARY_LEGACY) {
                algorithm = modern ? strings[3] : strings[8];
            } else if (hashType == CipherSuite.MAC_SECONDARY_LEGACY) {
                algorithm = modern ? strings[6] : strings[7];
            } else if (hashType == CipherSuite.MAC_PRIMARY_TLS) {
                algorithm = strings[5];
            } else if (hashType == CipherSuite.MAC_SECONDARY_TLS) {
                algorithm = strings[9];
            } else {
                // An unrecognised hash type fails construction with an unchecked exception rather
                // than a checked one.
                throw new RuntimeException(strings[4] + hashType);
            }
            this.mac = CryptoProviders.getMac(algorithm);
            // The key is bound once here and reused by every computeMac call; a key the Mac
            // rejects surfaces as InvalidKeyException from the constructor.
            this.mac.init(key);

            if (debug != null && Debug.isOn(strings[11])) {
                System.out.println(strings[2] + algorithm + strings[10] + this.mac.getProvider());
            }
        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
    }

    int getMacLength() {
        return this.hashType.macLength;
    }

    int getBlockLength() {
        return this.hashType.blockLength;
    }

    int getKeyLength() {
        return this.hashType.keyLength;
    }

    final byte[] computeMac(byte type, byte[] input, int inputOfs, int inputLen, boolean pad) {
        // A zero MAC length means the suite carries no MAC, so the shared empty array is returned
        // without touching mac, which is null in the shared instance.
        if (this.hashType.macLength == 0) {
            return emptyOutput;
        }
        // When pad is false, a header built from type and inputLen is hashed before the payload;
        // otherwise only the given bytes are hashed.
        if (pad == false) {
            byte[] macHeader = buildHeader(type, inputLen);
            this.mac.update(macHeader);
        }
        this.mac.update(input, inputOfs, inputLen);
        // doFinal also resets the Mac, so the next record starts fresh with the same key.
        return this.mac.doFinal();
    }

    final byte[] computeMac(byte type, ByteBuffer inputBb, boolean direct) {
        if (this.hashType.macLength == 0) {
            return emptyOutput;
        }
        if (direct == false) {
            // The length is taken before update, because update advances the buffer's position to
            // its limit and remaining would then be zero.
            byte[] macHeader = buildHeader(type, inputBb.remaining());
            this.mac.update(macHeader);
        }
        this.mac.update(inputBb);
        return this.mac.doFinal();
    }

    void destroy() {
        try {
            // Only PKCS#11 keys get rm; instanceof is already false for a null key.
            if (this.key != null && this.key instanceof P11Key) {
                if ((debug != null) && Debug.isOn(strings[1])) {
                    System.out.println(strings[0]);
                }
                ((P11Key) this.key).rm();
            }
        } catch (Exception e) {
        }
    }
}
