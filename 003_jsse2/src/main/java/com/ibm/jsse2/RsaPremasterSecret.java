/*
 * Produces and reads the RSA-encrypted premaster secret of a TLS key exchange handshake message.
 * The first constructor serves the sending side: it generates a premaster secret carrying the
 * second version's major and minor bytes, then wraps it with an RSA public key. The second
 * constructor serves the receiving side: it reads the encrypted bytes from the handshake input,
 * decrypts them with the private key, and passes the result to recoverPremaster. recoverPremaster
 * substitutes random bytes when decryption failed, the length is wrong or the leading version
 * bytes do not match, then builds the key through buildPremaster. writeTo and getEncodedLength
 * both use the stored version to decide whether the encrypted bytes carry a two-byte length
 * prefix.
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

final class RsaPremasterSecret extends KeyExchangeMessage
{
    /**
     * Version that decides the wire encoding; the receiving path overwrites it in
     * recoverPremaster.
     */
    private ProtocolVersion version;
    SecretKey premasterKey;
    /**
     * Encrypted premaster bytes exactly as they appear in the message body, without any length
     * prefix.
     */
    private byte[] encryptedKey;
    /**
     * Message and algorithm strings filled once by the static initializer and indexed by fixed
     * positions throughout the class.
     */
    private static final String[] strings;
    
    /**
     * Sending side: the key must report the expected algorithm name, or an SSLKeyException is
     * thrown before any generation.
     */
    RsaPremasterSecret(final ProtocolVersion version, final ProtocolVersion version2, final SecureRandom rng, final PublicKey key) throws IOException {
        if (!key.getAlgorithm().equals(RsaPremasterSecret.strings[15])) {
            throw new SSLKeyException(RsaPremasterSecret.strings[16]);
        }
        this.version = version;
        final byte major = version2.major;
        final byte minor = version2.minor;
        String algorithm = RsaPremasterSecret.strings[10];
        // TLS 1.2 and later select a different generator algorithm name than older versions.
        if (version.value >= ProtocolVersion.TLS12.value) {
            algorithm = RsaPremasterSecret.strings[24];
        }
        try {
            // Only an exact match with FALLBACK_KEYGEN goes straight to the fallback generator;
            // every other version tries the regular one first.
            final KeyGenerator premasterGenerator = (version.value == ProtocolVersion.FALLBACK_KEYGEN.value) ? CryptoFactory.getFallbackKeyGenerator(algorithm) : CryptoFactory.getKeyGenerator(algorithm);
            final TlsRsaPremasterSecretParameterSpec params = new TlsRsaPremasterSecretParameterSpec(major, minor);
            premasterGenerator.init(params, rng);
            this.premasterKey = premasterGenerator.generateKey();
            final Cipher cipher = CryptoFactory.getCipher(RsaPremasterSecret.strings[11]);
            // Mode 3 is Cipher.WRAP_MODE, so the secret key is encrypted as a key rather than as
            // raw data.
            cipher.init(3, key, rng);
            if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[21])) {
                System.out.println(RsaPremasterSecret.strings[12] + cipher.getProvider());
            }
            this.encryptedKey = cipher.wrap(this.premasterKey);
        }
        catch (RuntimeException | GeneralSecurityException ex) {
            // Retry with the fallback providers, keeping a secret that was already generated
            try {
                if (this.premasterKey == null) {
                    if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[14])) {
                        System.out.println(RsaPremasterSecret.strings[13]);
                    }
                    final KeyGenerator premasterGenerator2 = CryptoFactory.getFallbackKeyGenerator(algorithm);
                    final TlsRsaPremasterSecretParameterSpec params2 = new TlsRsaPremasterSecretParameterSpec(major, minor);
                    premasterGenerator2.init(params2, rng);
                    this.premasterKey = premasterGenerator2.generateKey();
                }
                if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[19])) {
                    System.out.println(RsaPremasterSecret.strings[22]);
                }
                final Cipher cipher2 = CryptoFactory.getFallbackCipher(RsaPremasterSecret.strings[20]);
                cipher2.init(3, key, rng);
                if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[17])) {
                    System.out.println(RsaPremasterSecret.strings[18] + cipher2.getProvider());
                }
                this.encryptedKey = cipher2.wrap(this.premasterKey);
            }
            catch (Exception e) {
                // The cause attached is the first failure, not the one from the fallback attempt.
                throw (SSLKeyException) new SSLKeyException(RsaPremasterSecret.strings[23]).initCause(ex);
            }
        }
    }
    
    /**
     * Receiving side: the algorithm check here ignores case, unlike the sending constructor.
     */
    RsaPremasterSecret(final ProtocolVersion version, final ProtocolVersion version2, final SecureRandom rng, final HandshakeInput handshakeInput, final int n, final PrivateKey key) throws IOException {
        if (!key.getAlgorithm().equalsIgnoreCase(RsaPremasterSecret.strings[4])) {
            throw new SSLKeyException(RsaPremasterSecret.strings[3]);
        }
        // TLS 1.0 and later read a two-byte length followed by that many bytes; older versions
        // read exactly n raw bytes.
        if (version.value >= ProtocolVersion.TLS10.value) {
            this.encryptedKey = handshakeInput.getBytes16();
        }
        else {
            this.encryptedKey = new byte[n];
            // A short read is a protocol error, so a truncated message never reaches decryption.
            if (handshakeInput.read(this.encryptedKey) != n) {
                throw new SSLProtocolException(RsaPremasterSecret.strings[6]);
            }
        }
        // doFinal stays null and ex stays null unless decryption finishes or a padding failure is
        // caught.
        byte[] doFinal = null;
        BadPaddingException ex = null;
        try {
            final Cipher cipher = CryptoFactory.getCipher(RsaPremasterSecret.strings[7]);
            // Mode 2 is Cipher.DECRYPT_MODE; no random source is passed for decryption.
            cipher.init(2, key);
            if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[0])) {
                System.out.println(RsaPremasterSecret.strings[1] + cipher.getProvider());
            }
            doFinal = cipher.doFinal(this.encryptedKey);
        }
        catch (BadPaddingException ex2) {
            // A padding failure is recorded rather than thrown, so it takes the same
            // random-substitute path as other bad results in recoverPremaster.
            ex = ex2;
        }
        catch (IllegalBlockSizeException ex3) {
            // A wrong block size is reported as a protocol error instead of being masked.
            throw new SSLProtocolException(RsaPremasterSecret.strings[2]);
        }
        catch (Exception ex4) {
            if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[5])) {
                System.out.println(RsaPremasterSecret.strings[9]);
                ex4.printStackTrace(System.out);
            }
            // Any other failure, such as provider or key problems, escapes as an unchecked
            // exception with the original cause.
            throw new RuntimeException(RsaPremasterSecret.strings[8], ex4);
        }
        this.premasterKey = this.recoverPremaster(version, version2, rng, doFinal, ex);
    }
    
    /**
     * Turns the decrypted bytes into the premaster key, or a key from random bytes if they fail
     * any check; no check throws.
     */
    private SecretKey recoverPremaster(final ProtocolVersion version, final ProtocolVersion version2, SecureRandom random, byte[] doFinal, final Exception ex) {
        // Starts from the second version; only the older-peer case below switches it to the first.
        this.version = version2;
        // A null random source is replaced so that the substitute bytes can always be drawn.
        if (random == null) {
            random = CryptoFactory.getSecureRandom();
        }
        // Random substitute used whenever the decrypted secret cannot be trusted
        final byte[] bytes = new byte[48];
        // The 48 substitute bytes are drawn on every call, before any check, so each outcome path
        // does this work.
        random.nextBytes(bytes);
        if (ex != null || doFinal == null) {
            if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[42]) && ex != null) {
                System.out.println(RsaPremasterSecret.strings[43]);
                ex.printStackTrace(System.out);
            }
            return buildPremaster(version2, bytes, random);
        }
        // A decrypted secret of, say, 47 bytes is replaced by the random bytes instead of being
        // rejected.
        if (doFinal.length != 48) {
            if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[39])) {
                System.out.println(RsaPremasterSecret.strings[44] + doFinal.length);
            }
            return buildPremaster(version2, bytes, random);
        }
        // The secret must start with the client's version; older peers may send the negotiated one instead
        if (version2.major != doFinal[0] || version2.minor != doFinal[1]) {
            // Example: second version TLS 1.0 (3,1), first version SSL 3.0 (3,0), decrypted bytes
            // starting 3,0 are kept and the stored version becomes the first one; a version above
            // TLS 1.0 with mismatched bytes is always replaced.
            if (version2.value <= ProtocolVersion.TLS10.value && version.major == doFinal[0] && version.minor == doFinal[1]) {
                this.version = version;
            }
            else {
                if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[40])) {
                    System.out.println(RsaPremasterSecret.strings[38] + version2 + RsaPremasterSecret.strings[41] + ProtocolVersion.valueOf(doFinal[0], doFinal[1]));
                }
                doFinal = bytes;
            }
        }
        // The key is always built with the second version, even when the stored version was
        // switched above.
        return buildPremaster(version2, doFinal, random);
    }
    
    /**
     * Wraps salt as the premaster bytes through a key generator parameter spec; the version picks
     * the algorithm name and, for FALLBACK_KEYGEN, the generator source.
     */
    static SecretKey buildPremaster(final ProtocolVersion protocolVersion, final byte[] salt, final SecureRandom random) {
        if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[26])) {
            System.out.println(RsaPremasterSecret.strings[29]);
        }
        String algorithm = RsaPremasterSecret.strings[30];
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            algorithm = RsaPremasterSecret.strings[32];
        }
        try {
            final KeyGenerator premasterGenerator = (protocolVersion.value == ProtocolVersion.FALLBACK_KEYGEN.value) ? CryptoFactory.getFallbackKeyGenerator(algorithm) : CryptoFactory.getKeyGenerator(algorithm);
            final TlsRsaPremasterSecretParameterSpec params = new TlsRsaPremasterSecretParameterSpec(protocolVersion.major, protocolVersion.minor, salt);
            premasterGenerator.init(params, random);
            return premasterGenerator.generateKey();
        }
        catch (InvalidAlgorithmParameterException obj) {
            // A rejected parameter spec is retried once with the fallback generator before giving
            // up.
            try {
                if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[35])) {
                    System.out.println(RsaPremasterSecret.strings[34]);
                }
                final KeyGenerator premasterGenerator2 = CryptoFactory.getFallbackKeyGenerator(algorithm);
                final TlsRsaPremasterSecretParameterSpec params2 = new TlsRsaPremasterSecretParameterSpec(protocolVersion.major, protocolVersion.minor, salt);
                premasterGenerator2.init(params2, random);
                return premasterGenerator2.generateKey();
            }
            catch (Exception obj3) {
                if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[33])) {
                    System.out.println(RsaPremasterSecret.strings[36]);
                    obj.printStackTrace(System.out);
                }
                // The original parameter failure is attached as the cause, not the fallback's
                // exception.
                throw new RuntimeException(RsaPremasterSecret.strings[27], obj);
            }
        }
        catch (NoSuchAlgorithmException obj2) {
            if (RsaPremasterSecret.debug != null && Debug.isOn(RsaPremasterSecret.strings[31])) {
                System.out.println(RsaPremasterSecret.strings[37]);
                obj2.printStackTrace(System.out);
            }
            // A missing algorithm is not retried with the fallback generator.
            throw new RuntimeException(RsaPremasterSecret.strings[28], obj2);
        }
    }
    
    @Override
    int getSecretLength() {
        return 16;
    }
    
    @Override
    int getEncodedLength() {
        // Example: a 256-byte encrypted key encodes as 258 bytes for TLS 1.0 and later, 256 bytes
        // otherwise.
        return (this.version.value >= ProtocolVersion.TLS10.value) ? (this.encryptedKey.length + 2) : this.encryptedKey.length;
    }
    
    @Override
    void writeTo(final HandshakeOutput handshakeOutput) throws IOException {
        // Must agree with getEncodedLength, which counts the two prefix bytes for the same
        // versions.
        if (this.version.value >= ProtocolVersion.TLS10.value) {
            handshakeOutput.putBytes16(this.encryptedKey);
        }
        else {
            handshakeOutput.write(this.encryptedKey);
        }
    }
    
    @Override
    void print(final PrintStream out) throws IOException {
        // Prints only the version; the secret and encrypted bytes are never written out.
        out.println(RsaPremasterSecret.strings[25] + this.version);
    }
    
    static {
        // Message strings, XOR-masked with a repeating five-value pattern
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
        };
        final String[] array = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            // Each string is unmasked character by character; empty entries skip the inner loop
            // and yield empty strings.
            final char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final int mask;
                // The mask repeats every five positions, so position 7 uses the same case as
                // position 2.
                switch (i % 5) {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 60;
                        break;
                    default:
                        mask = 1;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            // Interned, so equal strings share one instance.
            array[n] = new String(chars).intern();
        }
        strings = array;
    }
}
