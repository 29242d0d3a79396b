/*
 * Builds and parses the RSA-encrypted premaster secret of a TLS/SSL handshake. On the sending
 * side, the first constructor generates a premaster key for the client's offered version and wraps
 * it under the peer's RSA public key. write and getEncodedLength then emit that ciphertext, with a
 * 16-bit length prefix from TLS 1.0 on. On the receiving side, the second constructor reads the
 * ciphertext and decrypts it with the private key, and derivePremaster checks the result's length
 * and version bytes, falling back to a random 48-byte secret when they do not fit.
 * createPremasterKey turns the chosen bytes into a SecretKey, and all text comes from the strings
 * table filled when the class loads.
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

final class RSAPremasterSecret extends HandshakeMessage {

    /**
     * Version used to encode and print the message. On the sending side it is the negotiated
     * version. On the receiving side it is the client version, or the negotiated one when
     * derivePremaster accepts that from the decrypted bytes.
     */
    private ProtocolVersion version;

    SecretKey premasterSecret;

    /**
     * RSA ciphertext of the premaster secret, either produced by wrap or read from the input.
     */
    private byte[] encryptedSecret;

    RSAPremasterSecret(ProtocolVersion negotiatedVersion,
            ProtocolVersion clientVersion, SecureRandom generator,
            PublicKey publicKey) throws IOException {
        // Rejects a public key whose algorithm name differs from the expected one before any key
        // material is generated.
        if (!publicKey.getAlgorithm().equals(
                strings[43]))
            throw new SSLKeyException(strings[37]);
        version = negotiatedVersion;
        byte major = clientVersion.major;
        byte minor = clientVersion.minor;
        // The key generator algorithm name depends on whether the negotiated version is TLS 1.2 or
        // later; createPremasterKey applies the same rule.
        String SSL3_MASTER = negotiatedVersion.v >= ProtocolVersion.TLS12.v ? strings[34]
                : strings[39];
        Cipher cipher;

        try {
            KeyGenerator generator2;

            // For SSL 3.0 the default key generator is used directly; other versions go through
            // getKeyGenerator.
            if (negotiatedVersion.v == ProtocolVersion.SSL30.v)
                generator2 = CryptoFactory.getDefaultKeyGenerator(SSL3_MASTER);
            else
                generator2 = CryptoFactory.getKeyGenerator(SSL3_MASTER);

            // The spec carries the client's offered version bytes, not the negotiated ones,
            // matching what derivePremaster compares on the receiving side.
            generator2.init(new TlsRsaPremasterSecretParameterSpec(major,
                    minor), generator);
            premasterSecret = generator2.generateKey();
            cipher = CryptoFactory
                    .getCipher(
                    strings[42]);
            // Mode 3 is Cipher.WRAP_MODE, so wrap below encrypts the key under the public key
            // using the given random source.
            cipher.init(3, publicKey, generator);
            if (debug != null && Debug.isOn(strings[33])) {
                System.out
                        .println(strings[31] + cipher.getProvider());
            }
            encryptedSecret = cipher.wrap(premasterSecret);
        } catch (RuntimeException | GeneralSecurityException e) {
            // Retry with the default key generator and cipher
            try {
                // If key generation already succeeded and only the cipher step failed, the
                // existing premaster key is kept and only the cipher is retried with the default
                // provider.
                if (premasterSecret == null) {
                    if (debug != null && Debug.isOn(strings[44])) {
                        System.out.println(strings[35]);
                    }
                    KeyGenerator generator2 = CryptoFactory
                            .getDefaultKeyGenerator(SSL3_MASTER);

                    generator2.init(new TlsRsaPremasterSecretParameterSpec(major,
                            minor), generator);
                    premasterSecret = generator2.generateKey();
                }
                if (debug != null && Debug.isOn(strings[40])) {
                    System.out.println(strings[41]);
                }
                cipher = CryptoFactory
                        .getDefaultCipher(strings[30]);
                cipher.init(3, publicKey, generator);
                if (debug != null && Debug.isOn(strings[32])) {
                    System.out.println(strings[38] + cipher.getProvider());
                }
                encryptedSecret = cipher.wrap(premasterSecret);
            } catch (Exception fallbackError) {
                // If the fallback also fails, the reported cause is the first failure, not the
                // fallback one.
                throw (SSLKeyException) new SSLKeyException(strings[36]).initCause(e);
            }
        }
    }

    RSAPremasterSecret(ProtocolVersion currentVersion,
            ProtocolVersion clientVersion, SecureRandom generator,
            HandshakeInput input, int messageSize, PrivateKey privateKey)
            throws IOException {
        if (!privateKey.getAlgorithm().equalsIgnoreCase(strings[27]))
            throw new SSLKeyException(strings[28]);
        // From TLS 1.0 on, the ciphertext has a two-byte length prefix. For older versions it
        // fills the whole message, so exactly messageSize bytes must be read or the message is
        // rejected.
        if (currentVersion.v >= ProtocolVersion.TLS10.v)
            encryptedSecret = input.getBytes16();
        else {
            encryptedSecret = new byte[messageSize];
            if (input.read(encryptedSecret) != messageSize)
                throw new SSLProtocolException(strings[29]);
        }
        Exception failover = null;
        byte[] replacementSecret;
        try {
            Cipher cipher = CryptoFactory.getCipher(strings[25]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, privateKey);
            if (debug != null && Debug.isOn(strings[23])) {
                System.out
                        .println(strings[20] + cipher.getProvider());
            }
            replacementSecret = cipher.doFinal(encryptedSecret);
        } catch (BadPaddingException e) {
            // A padding failure is not reported here; a random secret is used instead
            failover = e;
            replacementSecret = null;
        } catch (IllegalBlockSizeException e) {
            // A ciphertext of the wrong size is reported as a protocol error, unlike a padding
            // failure.
            throw new SSLProtocolException(strings[21]);
        } catch (Exception e) {
            if (debug != null &&
                Debug.isOn(strings[24])) {
                System.out.println(strings[26]);
                e.printStackTrace(System.out);
            }
            // Any other failure is dumped when debugging is on and raised as an unchecked
            // exception carrying the cause.
            throw new RuntimeException(strings[22],
            e);
        }
        // After a padding failure, replacementSecret is null and failover is set, so
        // derivePremaster yields a random secret.
        premasterSecret = derivePremaster(currentVersion, clientVersion,
                generator, replacementSecret, failover);
    }

    /**
     * Chooses between the decrypted bytes and a random 48-byte value; every path returns a key
     * from createPremasterKey, and none throws on bad peer data. Example: a client offers TLS 1.2
     * and the decrypted 48 bytes start with 3,3, so those bytes are used; if they start with 3,1
     * instead, they are replaced by random bytes.
     */
    private SecretKey derivePremaster(ProtocolVersion currentVersion,
            ProtocolVersion clientVersion, SecureRandom generator,
            byte[] exeptedPMS, Exception failover) {
        // The field is reset to the client version here; only the negotiated-version branch below
        // changes it.
        version = clientVersion;
        /*
         * Bleichenbacher's attack: Don't throw an error if the premaster secret
         * doesn't decrypt properly. Rather just assign it a random value.
         */
        if (generator == null)
            generator = CryptoFactory.getSecureRandom();
        // The random fallback is drawn up front so it is ready on every path.
        byte[] temp = new byte[48];
        generator.nextBytes(temp);
        if (failover == null && exeptedPMS != null) {
            // A premaster secret must be exactly 48 bytes; any other length gets the random value
            // under the client version.
            if (exeptedPMS.length != 48) {
                if (debug != null && Debug.isOn(strings[13])) {
                    System.out.println(strings[18]
                            + exeptedPMS.length);
                }
                return createPremasterKey(clientVersion, temp, generator);
            }

            // The first two decrypted bytes must match the version the client offered.
            if (clientVersion.major == exeptedPMS[0]
                    && clientVersion.minor == exeptedPMS[1]) {
                return createPremasterKey(clientVersion, exeptedPMS, generator);
            } else if (clientVersion.v <= ProtocolVersion.TLS10.v
                    && currentVersion.major == exeptedPMS[0]
                    && currentVersion.minor == exeptedPMS[1]) {
                // For clients at TLS 1.0 or lower, the negotiated version in those bytes is also
                // accepted. The field then records the negotiated version, while the key is still
                // built with the client version.
                version = currentVersion;
                return createPremasterKey(clientVersion, exeptedPMS, generator);
            } else {
                if (debug != null && Debug.isOn(strings[16])) {
                    System.out
                            .println(strings[17]
                                    + clientVersion
                                    + strings[19]
                                    + ProtocolVersion.fromBytes(exeptedPMS[0],
                                            exeptedPMS[1]));
                }
                exeptedPMS = temp;
            }
        } else {
            // Decryption failed or returned nothing. The failure is only dumped when debugging is
            // on, and the random value is used.
            if (debug != null && Debug.isOn(strings[15])) {
                if (failover != null) {
                    System.out
                        .println(strings[14]);
                    failover.printStackTrace(System.out);
                }
            }
        }
        // Reached on every rejecting path; it builds the key from temp, not from exeptedPMS, under
        // the field's version.
        return createPremasterKey(version, temp, generator);
    }

    /**
     * Wraps the given bytes as a premaster SecretKey through a key generator whose spec carries
     * the version bytes and the secret. SSL 3.0 goes straight to the default generator. For other
     * versions, an InvalidAlgorithmParameterException triggers one retry with the default
     * generator, and a failed retry becomes a RuntimeException whose cause is the first error.
     */
    static SecretKey createPremasterKey(ProtocolVersion version,
            byte[] preMaster, SecureRandom generator) {
        if (debug != null && Debug.isOn(strings[9])) {
            System.out
                    .println(strings[10]);
        }

        String SSL3_MASTER = version.v >= ProtocolVersion.TLS12.v ? strings[3]
                : strings[1];

        KeyGenerator generator2;
        try {
            if (version.v == ProtocolVersion.SSL30.v)
                generator2 = CryptoFactory.getDefaultKeyGenerator(SSL3_MASTER);
            else
                generator2 = CryptoFactory.getKeyGenerator(SSL3_MASTER);

            generator2.init(new TlsRsaPremasterSecretParameterSpec(version.major,
                    version.minor, preMaster), generator);
            return generator2.generateKey();
        } catch (InvalidAlgorithmParameterException e) {
            // Retry with the default key generator
            try {
                if (debug != null && Debug.isOn(strings[5])) {
                    System.out.println(strings[4]);
                }

                generator2 = CryptoFactory
                        .getDefaultKeyGenerator(SSL3_MASTER);

                generator2.init(new TlsRsaPremasterSecretParameterSpec(version.major,
                        version.minor, preMaster), generator);
                return generator2.generateKey();
            } catch (Exception retryError) {
                if (debug != null && Debug.isOn(strings[12])) {
                    System.out.println(strings[11]);
                    e.printStackTrace(System.out);
                }
                throw new RuntimeException(strings[7],
                e);
            }
        } catch (NoSuchAlgorithmException e) {
            if (debug != null && Debug.isOn(strings[6])) {
                System.out.println(strings[8]);
                e.printStackTrace(System.out);
            }
            // A missing algorithm is not retried and is raised unchecked.
            throw new RuntimeException(strings[2], e);
        }
    }

    @Override
    int getSize() {
        // Returns a fixed 16, independent of the ciphertext length.
        return 16;
    }

    @Override
    int getEncodedLength() {
        // Example: a 2048-bit RSA key gives 256 bytes of ciphertext, so the length is 258 from TLS
        // 1.0 on and 256 before; this must stay in step with write.
        if (version.v >= ProtocolVersion.TLS10.v)
            return encryptedSecret.length + 2;
        else
            return encryptedSecret.length;
    }

    @Override
    void write(HandshakeOutput out) throws IOException {
        // Uses the same version test as getEncodedLength, so the length prefix is written exactly
        // when it was counted.
        if (version.v >= ProtocolVersion.TLS10.v)
            out.putBytes16(encryptedSecret);
        else
            out.write(encryptedSecret);

    }

    @Override
    void print(PrintStream out) throws IOException {
        out.println(strings[0] + version);
    }

    /**
     * Filled once by the static initializer. Every index used in this class refers to this table,
     * so the order of entries must not change.
     */
    private static final String strings[];

    // String constants are stored XOR-masked and unmasked when the class loads
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = unmask(encoded[index]);
        }
    }

    /**
     * Reverses the masking by XOR-ing each char with one of five values chosen by its position
     * modulo 5, so applying it twice returns the input.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal unmasked strings share one instance.
        return new String(chars).intern();
    }
}
