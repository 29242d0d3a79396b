/*
 * Implements the RSA key exchange for TLS handshakes. A shared key-pair factory fetches an RSA key
 * pair from the SSL context's provider. PremasterSecret is created on the client by a KeyGenerator
 * and wrapped under the peer's RSA public key. On the server it is rebuilt by decrypting the
 * client's encrypted bytes with the private key. The decryptor factory later finds that
 * PremasterSecret in the handshake context and hands its key to a deriver that picks a
 * KeyExchangeSuite by negotiated protocol, so a PremasterSecret must be stored in the context
 * before createDecryptor runs.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;

final class RsaKeyExchange
{
    /**
     * The two factories hold no state, so one static instance of each is shared by every
     * handshake.
     */
    static final KeyPairFactoryInterface    keyPairFactory = new KeyPairFactory();
    static final PremasterDecryptorFactoryInterface premasterDecryptorFactory = new PremasterDecryptorFactory();
    
    /**
     * Wraps an RSA public key so it can sit among the context's premaster key holders.
     */
    static final class RsaPublicKeyHolder implements PremasterKeyHolder {
    
        final RSAPublicKey publicKey;
        
                RsaPublicKeyHolder(RSAPublicKey publicKey) {
                    this.publicKey = publicKey;
                }
    }
    
    /**
     * Result of createKeyPair; note the constructor takes the private key first and the public key
     * second.
     */
    static final class KeyPairHolder implements KeyExchangeResult {

        final RSAPublicKey          publicKey;
        final PrivateKey privateKey;
        
        KeyPairHolder(PrivateKey privateKey, RSAPublicKey publicKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    private final static class KeyPairFactory implements KeyPairFactoryInterface
    {
        @Override
        public KeyExchangeResult createKeyPair(final HandshakeContext paramHandshakeContext)
        {
            try
            {
                // The pair comes from the context's key pair provider, using the context's own
                // SecureRandom.
                final KeyPair generateKeyPair = paramHandshakeContext.sslContext.getKeyPairProvider()
                        .getKeyPair(true, paramHandshakeContext.sslContext.getSecureRandom());
                // No pair available is reported as a null result rather than an exception, so
                // callers must check for null.
                if(generateKeyPair == null)
                    return null;
                
                // If the provider returns a non-RSA public key, this cast throws
                // ClassCastException, which the catch below turns into null.
                return new KeyPairHolder(generateKeyPair.getPrivate(), (RSAPublicKey) generateKeyPair.getPublic());
            }
            catch(final RuntimeException ex)
            {
                // Every RuntimeException, including a failed cast, ends as null; checked
                // exceptions are not thrown by this block.
                return null;
            }
        }
    }

    private final static class PremasterDecryptorFactory implements PremasterDecryptorFactoryInterface {

        /**
         * Message text for the fatal alert raised when createDecryptor finds no premaster secret.
         */
        private final static String failureMessage;

        // Decodes the packed message text
        static {
            char[] chars = ""
                    .toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles with index mod 7, so index 8 uses the same mask as index 1; each
                // char is XORed with 36 combined with that mask.
                switch (index % 7) {
                    case 0:
                        mask = 69;
                        break;
                    case 1:
                        mask = 92;
                        break;
                    case 2:
                        mask = 42;
                        break;
                    case 3:
                        mask = 18;
                        break;
                    case 4:
                        mask = 94;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 58;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (36 ^ mask));
                index++;
            } while (index < chars.length);
            // Interned once at class load and reused for every failed lookup.
            failureMessage = new String(chars).intern();
        }

        /**
         * Binds one handshake context to its premaster key until the suite-specific derivation is
         * requested.
         */
        private static final class SecretKeyDeriver implements SecretKeyDeriverInterface {
            @Override
            public SecretKey deriveSecretKey(final String algirthm, final AlgorithmParameterSpec parameterSpec) throws IOException
            {
                // The suite depends only on the negotiated protocol; no match fails the handshake
                // with names[0] followed by the protocol name.
                final KeyExchangeSuite kexSuite = KeyExchangeSuite.forProtocol(context.negotiatedProtocol);
                if(kexSuite == null)
                    throw new SSLHandshakeException(names[0] + context.negotiatedProtocol.name);

                // The suite's deriver is built for this context and premaster, and the algorithm
                // name passed on is names[1].
                return kexSuite.createDeriver(context, premasterSecret).deriveSecretKey(names[1], parameterSpec);
            }

            /**
             * Both fields are set once in the constructor and never changed.
             */
            private final HandshakeContext context;
            private final SecretKey premasterSecret;

            SecretKeyDeriver(HandshakeContext context, SecretKey premaster) {
                this.context = context;
                this.premasterSecret = premaster;
            }

            /**
             * Two entries: names[0] is the prefix of the unsupported-protocol message, names[1]
             * the algorithm name given to the suite's deriver.
             */
            private final static String[] names;

            // Decodes the packed string table; each piece is preceded by its length
            static {
                String[] decoded = new String[2];
                int count = 0;
                String packed = "";
                int packedLength = ""
                        .length();
                int pieceLength = 48;
                int position = -1;
                // The first piece has a fixed length of 48; after each piece, the char at the
                // following position gives the next piece's length, and the increment at the loop
                // top skips that length char, e.g. a piece ending at 47 puts the length at 48 and
                // the next piece at 49.
                while (true) {
                    position++;
                    char[] chars = packed.substring(position, position + pieceLength).toCharArray();
                    int index = 0;
                    do {
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 26;
                                break;
                            case 1:
                                mask = 54;
                                break;
                            case 2:
                                mask = 117;
                                break;
                            case 3:
                                mask = 64;
                                break;
                            case 4:
                                mask = 32;
                                break;
                            case 5:
                                mask = 106;
                                break;
                            default:
                                mask = 88;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ (48 ^ mask));
                        index++;
                    } while (index < chars.length);
                    decoded[count++] = new String(chars).intern();
                    position += pieceLength;
                    // The loop ends once the position passes the packed text, so the number of
                    // pieces must match the array size of two.
                    if (position >= packedLength)
                        break;
                    pieceLength = packed.charAt(position);
                }
                names = decoded;
            }
        }

        @Override
        public SecretKeyDeriverInterface createDecryptor(final HandshakeContext paramHandshakeContext) throws IOException
        {
            PremasterSecret premasterSecret = null;
            // A client stores its PremasterSecret among key exchange results, a server among
            // premaster key holders; the first match found wins.
            if(paramHandshakeContext instanceof ClientHandshakeContext) {
                for(KeyExchangeResult result : paramHandshakeContext.keyExchangeResults) {
                    if(!(result instanceof PremasterSecret))
                        continue;
                    
                    premasterSecret = (PremasterSecret) result;
                    break;
                }
            } else {
                for(PremasterKeyHolder premasterKeyHolder : paramHandshakeContext.premasterKeyHolders) {
                    if(!(premasterKeyHolder instanceof PremasterSecret))
                        continue;
                    
                    premasterSecret = (PremasterSecret) premasterKeyHolder;
                    break;
                }
            }

            // fatal returns the exception to throw, so control never falls through with a null
            // premaster.
            if(premasterSecret == null)
                throw paramHandshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, failureMessage);

            // Only the SecretKey is passed on, not the holder object.
            return new SecretKeyDeriver(paramHandshakeContext, premasterSecret.secretKey);
        }
    }
    
    /**
     * Implements both interfaces so the same object can be found by either lookup in
     * createDecryptor.
     */
    static final class PremasterSecret implements KeyExchangeResult, PremasterKeyHolder {

        PremasterSecret(final SecretKey paramSecretKey) {
            this.secretKey = paramSecretKey;
        }
        
        /**
         * Mode 3 is Cipher.WRAP_MODE, so the secret key is encrypted under the peer's public key;
         * the random source is used by the cipher.
         */
        byte[] wrapKey(final PublicKey paramPublicKey, final SecureRandom paramSecureRandom) throws GeneralSecurityException {
            final Cipher instance = CryptoUtil.getCipherWithDefaultProvider(strings[6]);
            instance.init(3, paramPublicKey, paramSecureRandom);

            // Provider details are logged only when the logger is on and the strings[12] category
            // is enabled.
            if(SSLLogger.isOn && SSLLogger.isOn(strings[12])) {
                SSLLogger.fine(strings[8] + instance.getProvider());
            }
            
            return instance.wrap(this.secretKey);
        }

        static PremasterSecret generateForClient(final ClientHandshakeContext paramClientHandshakeContext) throws GeneralSecurityException {
            // KeyGen Alg name
            final String keyGenAlg = paramClientHandshakeContext.negotiatedProtocol.useTls12PlusSpec() ? strings[3] : strings[14];
            // The algorithm depends on whether the negotiated protocol uses the TLS 1.2 and later
            // spec: strings[3] if so, otherwise strings[14].
            final KeyGenerator instance = CryptoUtil.getKeyGeneratorWithFallback(keyGenAlg);
            final TlsRsaPremasterSecretParameterSpec params;
            // Both the client hello version and the negotiated protocol id are carried into the
            // generator's parameters.
            params = new TlsRsaPremasterSecretParameterSpec(paramClientHandshakeContext.clientHelloVersion, paramClientHandshakeContext.negotiatedProtocol.id);
            instance.init(params, paramClientHandshakeContext.sslContext.getSecureRandom());

            if(SSLLogger.isOn && SSLLogger.isOn(strings[12])) {
                SSLLogger.fine(String.valueOf(new StringBuilder().append(strings[4])
                            .append(keyGenAlg)
                            .append(strings[13])
                            .append(instance.getProvider())));
            }

            return new PremasterSecret(instance.generateKey());
        }

        static PremasterSecret fromEncryptedPremaster(final ServerHandshakeContext paramServerHandshakeContext, final PrivateKey paramPrivateKey, final byte[] paramArrayOfByte) throws GeneralSecurityException {
            final Cipher rsa = CryptoUtil.getCipher(strings[5]);
            // Mode 2 is Cipher.DECRYPT_MODE, using the server's private key.
            rsa.init(2, paramPrivateKey);

            if(SSLLogger.isOn && SSLLogger.isOn(strings[12])) {
                SSLLogger.fine(String.valueOf(new StringBuilder().append(strings[7])
                            .append(rsa.getProvider())));
            }

            // A failed decryption is not thrown here: content stays null and isFailure is set, and
            // both go to the KeyUtil check, so the code after it runs the same way on success or
            // failure.
            byte[] content = null;
            boolean isFailure = false;
            try {
                content = rsa.doFinal(paramArrayOfByte);
            } catch(Exception ex) {
                isFailure = true;
            }

            // The bytes actually used as the premaster come from this check, not straight from the
            // decryption.
            final byte[] checkPremaster =  KeyUtil.checkTlsPreMasterSecretKey(
                paramServerHandshakeContext.clientHelloVersion,
                paramServerHandshakeContext.negotiatedProtocol.id, 
                paramServerHandshakeContext.sslContext.getSecureRandom(),
                content,
                isFailure);
            // The client hello version goes in as the first argument, so generateSecretKey's TLS
            // 1.2 test is made on that value, not on the negotiated protocol.
            final SecretKey secretKey = generateSecretKey(
                paramServerHandshakeContext.clientHelloVersion, 
                paramServerHandshakeContext.negotiatedProtocol.id,
                checkPremaster, 
                paramServerHandshakeContext.sslContext.getSecureRandom());
            return new PremasterSecret(secretKey);

        }

        /**
         * Set only by the constructor; read by wrapKey and by createDecryptor.
         */
        final SecretKey secretKey;

        private static final String[] strings;

        // Decodes two packed string tables; each piece is preceded by its length
        static {
            // Seventeen entries come from two packed segments: the first starts with a piece
            // length of 29 and key 117, the second with 35 and key 65.
            String[] decoded = new String[17];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            int pieceLength = 29;
            int position = -1;
            int key = 117;
            boolean lastSegment = false;
            while (true) {
                position++;
                char[] chars = packed.substring(position, position + pieceLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 101;
                            break;
                        case 1:
                            mask = 100;
                            break;
                        case 2:
                            mask = 81;
                            break;
                        case 3:
                            mask = 47;
                            break;
                        case 4:
                            mask = 24;
                            break;
                        case 5:
                            mask = 34;
                            break;
                        default:
                            mask = 110;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                position += pieceLength;
                // While text remains, the char at the current position is the next piece's length;
                // only after the second segment is exhausted does lastSegment end the loop.
                if (position < packedLength) {
                    pieceLength = packed.charAt(position);
                    continue;
                }
                if (lastSegment)
                    break;
                packed = "";
                packedLength = ""
                        .length();
                pieceLength = 35;
                position = -1;
                key = 65;
                lastSegment = true;
            }
            strings = decoded;
        }

        /**
         * Builds the premaster SecretKey from raw bytes by initialising a KeyGenerator with a spec
         * that holds those bytes and both version numbers.
         */
        private static SecretKey generateSecretKey(final int protocolVersion, 
            final int clientVersion, 
            final byte[] temporaryPremaster, 
            final SecureRandom random) throws GeneralSecurityException {
            
            if(SSLLogger.isOn && SSLLogger.isOn(strings[9])) {
                SSLLogger.fine(strings[0]);
            }

            String keyGenAlg;
            try {
                // Values at or above the TLS 1.2 id select strings[1]; lower ones select
                // strings[10].
                if(protocolVersion >= ProtocolState.TLS12.id) {
                    keyGenAlg = strings[1];
                } else {
                    keyGenAlg = strings[10];
                }
                final KeyGenerator keyGenerator = CryptoUtil.getKeyGenerator(keyGenAlg);
                final TlsRsaPremasterSecretParameterSpec params =
                        new TlsRsaPremasterSecretParameterSpec(protocolVersion, clientVersion, temporaryPremaster);
                keyGenerator.init(params, random);

                if(SSLLogger.isOn && SSLLogger.isOn(strings[12])) {
                    SSLLogger.fine(String.valueOf(new StringBuilder().append(strings[11])
                                .append(keyGenAlg)
                                .append(strings[16])
                                .append(keyGenerator.getProvider())));
                }

                return keyGenerator.generateKey();
            } catch(final InvalidAlgorithmParameterException | NoSuchAlgorithmException ex) {
                if(SSLLogger.isOn && SSLLogger.isOn(strings[12])) {
                    SSLLogger.fine(strings[2]);
                    ex.printStackTrace(System.out);
                }
                throw new GeneralSecurityException(strings[15], ex);
            }
        }
    }
}
