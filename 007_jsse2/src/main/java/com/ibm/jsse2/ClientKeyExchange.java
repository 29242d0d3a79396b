/*
 * Implements both sides of a handshake step in which the client sends the server an encrypted
 * premaster secret. On the client, the producer finds the server's public key among the handshake
 * credentials, creates a premaster secret and encrypts it into a ClientKeyExchangeMessage. It
 * writes and flushes that message, then derives the master secret and installs the session key
 * derivation. On the server, the consumer finds its private key among the handshake possessions,
 * parses the message and decrypts the premaster secret into the credentials, then runs the same
 * master-secret and key-derivation steps. Both sides share only the message format, whose length
 * prefix depends on the client hello version.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.MessageFormat;
import java.util.Locale;

import javax.crypto.SecretKey;

final class ClientKeyExchange {
    /**
     * Shared single instances: neither class has instance fields, so all per-connection state is
     * read from and written to the handshake context passed into each call.
     */
    static final HandshakeConsumer keyExchangeConsumer = new ClientKeyExchangeConsumer();
    static final HandshakeProducer keyExchangeProducer = new ClientKeyExchangeProducer();

    /**
     * Carries the encrypted premaster secret; one constructor builds it for sending and the other
     * parses it from received bytes.
     */
    private static final class ClientKeyExchangeMessage extends HandshakeType.HandshakeMessage {
        /**
         * Both constructors take this from the client hello version rather than the negotiated
         * protocol, so sender and receiver choose the same length-prefix framing.
         */
        final int protocolVersion;
        final byte[] encryptedPreMaster;
        /**
         * When true, the secret is framed with a two-byte length on the wire; when false, it
         * occupies the whole message body.
         */
        final boolean hasLengthPrefix;
        private static final String[] strings;

        static {
            // The message strings are stored masked: each character is XORed with a repeating five-value key.
            String[] masked = {"", "", ""};
            String[] decoded = new String[masked.length];
            for (int index = 0; index < masked.length; index++) {
                char[] chars = masked[index].toCharArray();
                int pos = 0;
                do {
                    int mask;
                    switch (pos % 5) {
                        case 0:
                            mask = 63;
                            break;
                        case 1:
                            mask = 116;
                            break;
                        case 2:
                            mask = 86;
                            break;
                        case 3:
                            mask = 11;
                            break;
                        default:
                            mask = 90;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                    pos++;
                } while (pos < chars.length);
                decoded[index] = new String(chars).intern();
            }
            // Decoded entries are interned and read by index in this class's methods.
            strings = decoded;
        }

        ClientKeyExchangeMessage(ConnectionContext context, KeyExchangeExtensions.KeyExchangeExtension keyExchangeExt, PublicKey publicKey) throws GeneralSecurityException {
            super(context);
            this.protocolVersion = context.clientHelloVersion;
            // Encrypts the premaster secret held by the extension with the server's public key,
            // using the SSL context's secure random source; failures surface as
            // GeneralSecurityException to the caller.
            this.encryptedPreMaster = keyExchangeExt.getEncoded(publicKey, context.sslContext.getSecureRandom());
            this.hasLengthPrefix = HandshakeParams.usesLengthPrefix(this.protocolVersion);
        }

        ClientKeyExchangeMessage(ConnectionContext context, ByteBuffer m) throws IOException {
            super(context);
            // A body shorter than two bytes cannot hold even a length prefix, so it ends the
            // handshake with a handshake_failure alert before anything is read.
            if (m.remaining() < 2) {
                throw context.conContext.fatal(AlertDescription.HANDSHAKE_FAILURE, strings[2]);
            }
            this.protocolVersion = context.clientHelloVersion;
            this.hasLengthPrefix = HandshakeParams.usesLengthPrefix(this.protocolVersion);
            // With a prefix, getBytes16 reads the two-byte length and then that many bytes.
            // Without one, every remaining byte is taken, so the buffer must hold only this
            // message.
            if (this.hasLengthPrefix) {
                this.encryptedPreMaster = ByteVectors.getBytes16(m);
            } else {
                this.encryptedPreMaster = new byte[m.remaining()];
                m.get(this.encryptedPreMaster);
            }
        }

        @Override // com.ibm.jsse2.HandshakeType.HandshakeMessage
        public HandshakeType handshakeType() {
            return HandshakeType.CLIENT_KEY_EXCHANGE;
        }

        @Override // com.ibm.jsse2.HandshakeType.HandshakeMessage
        public int messageLength() {
            // Counts the two prefix bytes when present: a 256-byte encrypted secret gives 258 with
            // the prefix and 256 without.
            if (this.hasLengthPrefix) {
                return this.encryptedPreMaster.length + 2;
            }
            return this.encryptedPreMaster.length;
        }

        @Override // com.ibm.jsse2.HandshakeType.HandshakeMessage
        public void send(HandshakeOutputStream out) throws IOException {
            // Writes the same framing that the parsing constructor expects, so messageLength, send
            // and parsing must stay in step.
            if (this.hasLengthPrefix) {
                out.putBytes16(this.encryptedPreMaster);
            } else {
                out.write(this.encryptedPreMaster);
            }
        }

        @Override // com.ibm.jsse2.HandshakeType.HandshakeMessage
        public String toString() {
            // Formats the protocol name and an indented hex dump of the encrypted bytes; used by
            // the debug logging in the producer and consumer.
            MessageFormat messageFormat = new MessageFormat(strings[0], Locale.ENGLISH);
            HexDumpEncoder hd = new HexDumpEncoder();
            return messageFormat.format(new Object[]{HandshakeParams.nameOf(this.protocolVersion), HexFormatter.indent(hd.encodeBuffer(this.encryptedPreMaster), strings[1])});
        }
    }

    private static final class ClientKeyExchangeProducer implements HandshakeProducer {
        private static final String[] strings;

        static {
            // The message strings are stored masked: each character is XORed with a repeating five-value key.
            String[] masked = {"", "", "", "", "", "", "", "", ""};
            String[] decoded = new String[masked.length];
            for (int index = 0; index < masked.length; index++) {
                char[] chars = masked[index].toCharArray();
                int pos = 0;
                do {
                    int mask;
                    switch (pos % 5) {
                        case 0:
                            mask = 3;
                            break;
                        case 1:
                            mask = 84;
                            break;
                        case 2:
                            mask = 80;
                            break;
                        case 3:
                            mask = 57;
                            break;
                        default:
                            mask = 27;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                    pos++;
                } while (pos < chars.length);
                decoded[index] = new String(chars).intern();
            }
            strings = decoded;
        }

        private ClientKeyExchangeProducer() {
        }

        @Override // com.ibm.jsse2.HandshakeProducer
        public byte[] produce(HandshakeContext handshakeContext, HandshakeType.HandshakeMessage message) throws IOException {
            PublicKey publicKey;
            ClientHandshakeContext clientHC = (ClientHandshakeContext) handshakeContext;
            KeyExchangeExtensions.PublicKeyExtension keyExchangeExt = null;
            Credentials.PublicCredential cred = null;
            // Scans the credentials for the server's public key. It stops once both kinds are
            // found; if an extension is seen, its key wins over a plain credential.
            for (ClientCredential credential : clientHC.handshakeCredentials) {
                if (credential instanceof KeyExchangeExtensions.PublicKeyExtension) {
                    keyExchangeExt = (KeyExchangeExtensions.PublicKeyExtension) credential;
                    if (cred != null) {
                        break;
                    }
                } else if (credential instanceof Credentials.PublicCredential) {
                    cred = (Credentials.PublicCredential) credential;
                    if (keyExchangeExt != null) {
                        break;
                    }
                }
            }
            // With neither kind of credential there is no key to encrypt with, so the handshake
            // fails with illegal_parameter.
            if (keyExchangeExt == null && cred == null) {
                throw clientHC.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[7]);
            }
            if (keyExchangeExt != null) {
                publicKey = keyExchangeExt.publicKey;
            } else {
                publicKey = cred.publicKey;
            }
            PublicKey serverKey = publicKey;
            String algorithm = serverKey.getAlgorithm();
            // Only keys whose algorithm equals the name in strings[3] are accepted; any other key
            // type ends the handshake here.
            if (!algorithm.equals(strings[3])) {
                throw clientHC.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[5]);
            }
            ClientKeyExchangeMessage ckeMsg;
            try {
                KeyExchangeExtensions.KeyExchangeExtension keyExchange = KeyExchangeExtensions.KeyExchangeExtension.createPremasterSecret(clientHC);
                // Recorded in the possessions before the message is built. The later key
                // derivation takes only the context as input, so the context is where the
                // premaster secret must be.
                clientHC.handshakePossessions.add(keyExchange);
                ckeMsg = new ClientKeyExchangeMessage(clientHC, keyExchange, serverKey);
            } catch (GeneralSecurityException e) {
                // Any GeneralSecurityException from creating or encrypting the premaster secret
                // becomes a fatal illegal_parameter alert carrying the cause.
                throw clientHC.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[0], e);
            }
            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.fine(strings[8], ckeMsg);
            }
            // The message is written and flushed before any key derivation, so a failure after
            // this point still leaves the message sent.
            ckeMsg.write(clientHC.handshakeOutput);
            clientHC.handshakeOutput.flush();
            // Looks up the key exchange for the negotiated cipher suite and protocol; a null
            // result means no implementation matches and is treated as an internal error.
            KeyExchange ke = KeyExchange.valueOf(clientHC.negotiatedCipherSuite.keyExchange, clientHC.negotiatedProtocol);
            if (ke == null) {
                throw clientHC.conContext.fatal(AlertDescription.INTERNAL_ERROR, strings[1]);
            }
            // Derives the master secret under a label from the strings table and stores it on the
            // session, where it is then used for per-protocol key derivation.
            SecretKey bytes = ke.createKeyDerivation(clientHC).deriveKey(strings[6], null);
            clientHC.handshakeSession.setMasterSecret(bytes);
            KeyDerivationFactory keyDerivationFactory = KeyDerivationFactory.valueOf(clientHC.negotiatedProtocol);
            if (keyDerivationFactory == null) {
                throw clientHC.conContext.fatal(AlertDescription.INTERNAL_ERROR, strings[4] + clientHC.negotiatedProtocol);
            }
            // The factory is chosen by negotiated protocol; its derivation, seeded with the master
            // secret, replaces the context's handshake key derivation.
            clientHC.handshakeKeyDerivation = keyDerivationFactory.createKeyDerivation(clientHC, bytes);
            // Returns null because the message has already been written to the handshake output
            // above.
            return null;
        }
    }

    private static final class ClientKeyExchangeConsumer implements HandshakeConsumer {
        private static final String[] strings;

        static {
            // The message strings are stored masked: each character is XORed with a repeating five-value key.
            String[] masked = {"", "", "", "", "", "", "", "", ""};
            String[] decoded = new String[masked.length];
            for (int index = 0; index < masked.length; index++) {
                char[] chars = masked[index].toCharArray();
                int pos = 0;
                do {
                    int mask;
                    switch (pos % 5) {
                        case 0:
                            mask = 2;
                            break;
                        case 1:
                            mask = 3;
                            break;
                        case 2:
                            mask = 80;
                            break;
                        case 3:
                            mask = 91;
                            break;
                        default:
                            mask = 30;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                    pos++;
                } while (pos < chars.length);
                decoded[index] = new String(chars).intern();
            }
            strings = decoded;
        }

        private ClientKeyExchangeConsumer() {
        }

        @Override // com.ibm.jsse2.HandshakeConsumer
        public void consume(HandshakeContext handshakeContext, ByteBuffer message) throws IOException {
            PrivateKey privateKey;
            ServerHandshakeContext shc = (ServerHandshakeContext) handshakeContext;
            KeyExchangeExtensions.PrivateKeyExtension keyExchangeExt = null;
            Credentials.PrivateCredential cred = null;
            // Scans the possessions for the server's private key. Finding an extension stops the
            // scan at once, so it wins over any credential, and a credential seen later in the
            // list is never picked up.
            for (HelloExtension helloExt : shc.handshakePossessions) {
                if (helloExt instanceof KeyExchangeExtensions.PrivateKeyExtension) {
                    keyExchangeExt = (KeyExchangeExtensions.PrivateKeyExtension) helloExt;
                    break;
                } else if (helloExt instanceof Credentials.PrivateCredential) {
                    cred = (Credentials.PrivateCredential) helloExt;
                    if (keyExchangeExt != null) {
                        break;
                    }
                }
            }
            if (keyExchangeExt == null && cred == null) {
                throw shc.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[3]);
            }
            if (keyExchangeExt != null) {
                privateKey = keyExchangeExt.privateKey;
            } else {
                privateKey = cred.privateKey;
            }
            PrivateKey serverKey = privateKey;
            String algorithm = serverKey.getAlgorithm();
            // The private key's algorithm must match the name in strings[8]; it is checked before
            // the message is parsed, so a wrong key type fails without reading the buffer.
            if (!algorithm.equals(strings[8])) {
                throw shc.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[0]);
            }
            // Parsing uses the client hello version stored in the context, matching the framing
            // the client chose.
            ClientKeyExchangeMessage ckem = new ClientKeyExchangeMessage(shc, message);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.fine(strings[7], ckem);
            }
            try {
                // Decrypts the received bytes with the server's private key and adds the resulting
                // premaster secret to the credentials, where the key derivation below can reach it
                // through the context.
                KeyExchangeExtensions.KeyExchangeExtension preMasterSecret = KeyExchangeExtensions.KeyExchangeExtension.decode(shc, serverKey, ckem.encryptedPreMaster);
                shc.handshakeCredentials.add(preMasterSecret);
            } catch (GeneralSecurityException e) {
                throw shc.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[1], e);
            }
            // Same lookup and null check as on the client side; both ends must resolve the same
            // key exchange to reach the same master secret.
            KeyExchange ke = KeyExchange.valueOf(shc.negotiatedCipherSuite.keyExchange, shc.negotiatedProtocol);
            if (ke == null) {
                throw shc.conContext.fatal(AlertDescription.INTERNAL_ERROR, strings[4]);
            }
            // Derives and stores the master secret exactly as the producer does, so both sides
            // hold matching session secrets.
            SecretKey bytes = ke.createKeyDerivation(shc).deriveKey(strings[5], null);
            shc.handshakeSession.setMasterSecret(bytes);
            KeyDerivationFactory keyDerivationFactory = KeyDerivationFactory.valueOf(shc.negotiatedProtocol);
            if (keyDerivationFactory == null) {
                throw shc.conContext.fatal(AlertDescription.INTERNAL_ERROR, strings[6] + shc.negotiatedProtocol);
            }
            // Installs the per-protocol key derivation for the rest of the handshake; nothing is
            // returned because the consumer sends no reply of its own.
            shc.handshakeKeyDerivation = keyDerivationFactory.createKeyDerivation(shc, bytes);
        }
    }
}
