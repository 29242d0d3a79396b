/*
 * Builds and parses the RSA client key exchange handshake message (type 16). On the client, the
 * first constructor generates a premaster secret carrying the highest offered version and wraps it
 * under the server's public key. On the server, the second constructor reads and decrypts the
 * encrypted bytes, then hands them to selectPremasterSecret, which checks their length and version
 * bytes and swaps in random bytes when a check fails. Both sides obtain keys through CryptoUtil
 * and retry with fallback generators or ciphers after certain exceptions. The protocolVersion
 * field decides whether writeBody and getBodyLength use a two-byte length prefix.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

final class RSAClientKeyExchange extends HandshakeMessage {
    /**
     * Decoded once at class load; its entries supply the key-algorithm names, exception messages
     * and debug text used below.
     */
    private static final String[] strings;

    // XOR-decodes the string table.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];

        for (int index = 0; index < encoded.length; ++index) {
            char[] chars = encoded[index].toCharArray();

            // Each character is XORed with one of five masks picked by its position modulo 5, so
            // position 7 uses the mask of case 2.
            for (int position = 0; position < chars.length; ++position) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 126;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 31;
                        break;
                    default:
                        mask = 94;
                }

                chars[position] = (char) (chars[position] ^ mask);
            }

            decoded[index] = (new String(chars)).intern();
        }

        strings = decoded;
    }

    private ProtocolVersion protocolVersion;
    SecretKey premasterSecret;
    /**
     * RSA-encrypted premaster bytes as they appear on the wire, without any length prefix.
     */
    private byte[] encryptedPremaster;

    /**
     * Client side: protocolVersion fixes the message encoding, while maxVersion supplies the
     * version bytes placed inside the premaster secret.
     */
    RSAClientKeyExchange(ProtocolVersion protocolVersion, ProtocolVersion maxVersion, SecureRandom random, PublicKey publicKey) throws IOException {
        // This algorithm check is case-sensitive, unlike the equalsIgnoreCase check in the server
        // constructor.
        if (!publicKey.getAlgorithm().equals(strings[23])) {
            throw new SSLKeyException(strings[17]);
        } else {
            this.protocolVersion = protocolVersion;
            byte major = maxVersion.major;
            byte minor = maxVersion.minor;
            // TLS 1.2 and later select a different key generator algorithm from earlier versions.
            String algorithm = protocolVersion.value >= ProtocolVersion.TLS12.value ? strings[16] : strings[21];

            try {
                KeyGenerator generator;
                // For TLS 1.1 exactly, the fallback generator is used from the start, not only
                // after a failure.
                if (protocolVersion.value == ProtocolVersion.TLS11.value) {
                    generator = CryptoUtil.getFallbackKeyGenerator(algorithm);
                } else {
                    generator = CryptoUtil.getKeyGenerator(algorithm);
                }

                generator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), random);
                this.premasterSecret = generator.generateKey();
                Cipher cipher = CryptoUtil.getCipher(strings[14]);
                // Mode 3 is Cipher.WRAP_MODE, so the secret is encrypted as a key through wrap
                // below rather than through doFinal.
                cipher.init(3, publicKey, random);
                if (debug != null && Debug.isOn(strings[11])) {
                    System.out.println(strings[12] + cipher.getProvider());
                }

                this.encryptedPremaster = cipher.wrap(this.premasterSecret);
            } catch (RuntimeException | GeneralSecurityException failure) {
                // Reached if generation, cipher setup or wrapping throws; whichever of those steps
                // remain are redone with fallback providers.
                try {
                    // Only regenerate the secret if the first attempt did not produce one.
                    if (this.premasterSecret == null) {
                        if (debug != null && Debug.isOn(strings[15])) {
                            System.out.println(strings[18]);
                        }

                        KeyGenerator fallbackGenerator = CryptoUtil.getFallbackKeyGenerator(algorithm);
                        fallbackGenerator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), random);
                        this.premasterSecret = fallbackGenerator.generateKey();
                    }

                    if (debug != null && Debug.isOn(strings[19])) {
                        System.out.println(strings[24]);
                    }

                    Cipher fallbackCipher = CryptoUtil.getFallbackCipher(strings[22]);
                    fallbackCipher.init(3, publicKey, random);
                    if (debug != null && Debug.isOn(strings[25])) {
                        System.out.println(strings[13] + fallbackCipher.getProvider());
                    }

                    this.encryptedPremaster = fallbackCipher.wrap(this.premasterSecret);
                } catch (Exception fallbackFailure) {
                    // The thrown exception carries the first failure as its cause, not the
                    // fallback failure.
                    throw (SSLKeyException) (new SSLKeyException(strings[20])).initCause(failure);
                }
            }

        }
    }

    /**
     * Server side: messageLength is only used for versions before TLS 1.0, whose message body
     * carries no length prefix.
     */
    RSAClientKeyExchange(ProtocolVersion currentVersion, ProtocolVersion clientVersion, SecureRandom random, HandshakeInput input, int messageLength, PrivateKey privateKey) throws IOException {
        if (!privateKey.getAlgorithm().equalsIgnoreCase(strings[9])) {
            throw new SSLKeyException(strings[0]);
        } else {
            if (currentVersion.value >= ProtocolVersion.TLS10.value) {
                // From TLS 1.0 on the encrypted bytes arrive as a vector with a two-byte length.
                this.encryptedPremaster = input.getBytes16();
            } else {
                this.encryptedPremaster = new byte[messageLength];
                // A short read, for example 100 bytes when messageLength is 128, fails the message
                // instead of leaving zeros in the buffer.
                if (input.read(this.encryptedPremaster) != messageLength) {
                    throw new SSLProtocolException(strings[5]);
                }
            }

            // A padding failure is recorded rather than thrown, so selectPremasterSecret still
            // runs and returns a key built from random bytes.
            BadPaddingException paddingFailure = null;
            byte[] decrypted;
            try {
                Cipher cipher = CryptoUtil.getCipher(strings[3]);
                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, privateKey);
                if (debug != null && Debug.isOn(strings[2])) {
                    System.out.println(strings[7] + cipher.getProvider());
                }

                decrypted = cipher.doFinal(this.encryptedPremaster);
            } catch (BadPaddingException e) {
                paddingFailure = e;
                decrypted = null;
            } catch (IllegalBlockSizeException e) {
                // A ciphertext of the wrong size is reported as a malformed message, unlike a
                // padding failure.
                throw new SSLProtocolException(strings[6]);
            } catch (Exception e) {
                if (debug != null && Debug.isOn(strings[8])) {
                    System.out.println(strings[4]);
                    e.printStackTrace(System.out);
                }

                throw new RuntimeException(strings[1], e);
            }

            this.premasterSecret = this.selectPremasterSecret(currentVersion, clientVersion, random, decrypted, paddingFailure);
        }
    }

    /**
     * Chooses the premaster bytes: the decrypted bytes if they are 48 long and start with an
     * accepted version, otherwise random bytes; every path ends in deriveSecretKey with
     * clientVersion.
     */
    private SecretKey selectPremasterSecret(ProtocolVersion currentVersion, ProtocolVersion clientVersion, SecureRandom random, byte[] decrypted, Exception failure) {
        this.protocolVersion = clientVersion;
        if (random == null) {
            random = CryptoUtil.getSecureRandom();
        }

        // The random bytes are drawn on every call before any check, so each path has them ready.
        byte[] randomSecret = new byte[48];
        random.nextBytes(randomSecret);
        // On a decryption failure or a malformed secret, continue with the random bytes.
        if (failure != null || decrypted == null) {
            if (debug != null && Debug.isOn(strings[32]) && failure != null) {
                System.out.println(strings[30]);
                failure.printStackTrace(System.out);
            }

            return deriveSecretKey(clientVersion, randomSecret, random);
        } else if (decrypted.length != 48) {
            if (debug != null && Debug.isOn(strings[26])) {
                System.out.println(strings[31] + decrypted.length);
            }

            return deriveSecretKey(clientVersion, randomSecret, random);
        } else {
            byte[] secret;
            // The first two bytes must equal the offered version; for example, a clientVersion
            // with major 3 and minor 3 needs decrypted[0] and decrypted[1] both equal to 3.
            if (clientVersion.major == decrypted[0] && clientVersion.minor == decrypted[1]) {
                secret = decrypted;
            } else if (clientVersion.value <= ProtocolVersion.TLS10.value && currentVersion.major == decrypted[0] && currentVersion.minor == decrypted[1]) {
                this.protocolVersion = currentVersion;
                secret = decrypted;
            } else {
                if (debug != null && Debug.isOn(strings[28])) {
                    System.out.println(strings[27] + clientVersion + strings[29] + ProtocolVersion.valueOf(decrypted[0], decrypted[1]));
                }

                // A version mismatch still returns a key, built from the random bytes, so no
                // exception leaves this method.
                secret = randomSecret;
            }

            return deriveSecretKey(clientVersion, secret, random);
        }
    }

    /**
     * Turns raw premaster bytes into a SecretKey; an invalid-parameter error triggers one retry
     * with the fallback generator, and a missing algorithm is rethrown unchecked.
     */
    static SecretKey deriveSecretKey(ProtocolVersion version, byte[] secret, SecureRandom random) {
        if (debug != null && Debug.isOn(strings[39])) {
            System.out.println(strings[33]);
        }

        String algorithm = version.value >= ProtocolVersion.TLS12.value ? strings[37] : strings[34];

        try {
            KeyGenerator generator;
            if (version.value == ProtocolVersion.TLS11.value) {
                generator = CryptoUtil.getFallbackKeyGenerator(algorithm);
            } else {
                generator = CryptoUtil.getKeyGenerator(algorithm);
            }

            // Unlike the client constructor, this spec passes in the chosen secret bytes along
            // with the version.
            generator.init(new TlsRsaPremasterSecretParameterSpec(version.major, version.minor, secret), random);
            return generator.generateKey();
        } catch (InvalidAlgorithmParameterException e) {
            try {
                if (debug != null && Debug.isOn(strings[43])) {
                    System.out.println(strings[35]);
                }

                KeyGenerator fallbackGenerator = CryptoUtil.getFallbackKeyGenerator(algorithm);
                fallbackGenerator.init(new TlsRsaPremasterSecretParameterSpec(version.major, version.minor, secret), random);
                return fallbackGenerator.generateKey();
            } catch (Exception fallbackFailure) {
                if (debug != null && Debug.isOn(strings[36])) {
                    System.out.println(strings[42]);
                    e.printStackTrace(System.out);
                }

                // Whether the fallback fails or the algorithm is missing, the RuntimeException
                // keeps the first exception as its cause.
                throw new RuntimeException(strings[38], e);
            }
        } catch (NoSuchAlgorithmException e) {
            if (debug != null && Debug.isOn(strings[40])) {
                System.out.println(strings[44]);
                e.printStackTrace(System.out);
            }

            throw new RuntimeException(strings[41], e);
        }
    }

    @Override
    int getMessageType() {
        // 16 is the TLS handshake type for client key exchange.
        return 16;
    }

    @Override
    int getBodyLength() {
        // From TLS 1.0 on, two bytes are added for the length prefix, so a 256-byte ciphertext
        // gives 258; earlier versions give 256.
        return this.protocolVersion.value >= ProtocolVersion.TLS10.value ? this.encryptedPremaster.length + 2 : this.encryptedPremaster.length;
    }

    @Override
    void writeBody(HandshakeOutput output) throws IOException {
        // Must follow the same version test as getBodyLength, or the declared length would not
        // match the bytes written.
        if (this.protocolVersion.value >= ProtocolVersion.TLS10.value) {
            output.putBytes16(this.encryptedPremaster);
        } else {
            output.write(this.encryptedPremaster);
        }

    }

    @Override
    void print(PrintStream stream) throws IOException {
        // Prints only a label and the version, never the secret or the encrypted bytes.
        stream.println(strings[10] + this.protocolVersion);
    }
}
