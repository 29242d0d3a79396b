/*
 * Runs the client key exchange step of a TLS handshake on both ends. On the client, the producer
 * picks a server name: the first SNI host name, or else the session's peer host. It builds key
 * exchange data for that name, writes and flushes the message, and then turns its premaster secret
 * into a master secret and a protocol key derivation. On the server, the consumer finds the server
 * credential possession and parses the received body with it. It then runs the same premaster,
 * master secret and key derivation chain. Each side copies the peer and local principals into the
 * handshake session, and registers the premaster credential in the context before it creates the
 * key exchange derivation from that same context.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;

/**
 * One producer and one consumer instance are shared for all handshakes; neither class has instance
 * fields, so all per-connection state lives in the context passed to each call.
 */
final class ClientKeyExchangeHandshake {
    static final HandshakeProducer clientKeyExchangeProducer;
    static final HandshakeConsumer clientKeyExchangeConsumer;

    static {
        clientKeyExchangeProducer = new ClientKeyExchangeProducer();
        clientKeyExchangeConsumer = new ClientKeyExchangeConsumer();
    }

    private static final class ClientKeyExchangeConsumer implements HandshakeConsumer {

        /**
         * Diagnostic and algorithm texts for consume, each picked by a fixed index.
         */
        private static final String[] messages;

        static {
            // each entry is XOR-decoded with a five-value rolling key
            final String[] encoded = { "", "", "", "", "", "", "" };
            final String[] decoded = new String[7];
            for (int entry = 0; entry < decoded.length; ++entry) {
                final char[] charArray = encoded[entry].toCharArray();
                final int length = charArray.length;
                int index = 0;
                do {
                    charArray[index] = (char)(charArray[index] ^ ((index % 5 != 0) ? ((index % 5 != 1) ? ((index % 5 != 2) ? ((index % 5 != 3) ? 109 : 56) : 69) : 110) : 77));
                    ++index;
                } while (index < length);
                decoded[entry] = new String(charArray).intern();
            }
            messages = decoded;
        }
        
        @Override
        public void consume(final HandshakeContext handshakeContext, final ByteBuffer byteBuffer) throws IOException {
            // A client-side context passed here fails this cast with ClassCastException.
            final ServerHandshakeContext serverHandshakeContext = (ServerHandshakeContext)handshakeContext;
            ServerCredentials.Possession possession = null;
            // Only the first ServerCredentials.Possession is used and later ones are ignored; with
            // none, the handshake aborts with an illegal_parameter alert thrown from fatal.
            for (final HelloExtension helloExtension : serverHandshakeContext.handshakePossessions) {
                if (helloExtension instanceof ServerCredentials.Possession) {
                    possession = (ServerCredentials.Possession)helloExtension;
                    break;
                }
            }
            if (possession == null) {
                throw serverHandshakeContext.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, ClientKeyExchangeConsumer.messages[4]);
            }
            // The body is parsed from byteBuffer using the negotiated protocol, the ClientHello
            // version, the context's secure random, its access control context and the credentials
            // of the possession found above.
            final ClientKeyExchangeData cks = new ClientKeyExchangeData(serverHandshakeContext.negotiatedProtocol, HandshakeParams.valueOf(serverHandshakeContext.clientHelloVersion), serverHandshakeContext.sslContext.getSecureRandom(), byteBuffer, serverHandshakeContext.conContext.accessControlContext, possession.credentials);
            final ClientKeyExchangeMessage clientKeyExchangeMessage = new ClientKeyExchangeMessage(serverHandshakeContext, cks);
            // The global flag is tested first, so the per-category check and the message
            // formatting are skipped when logging is off.
            if (SSLLogger.isOn && SSLLogger.isOn(ClientKeyExchangeConsumer.messages[5])) {
                SSLLogger.fine(ClientKeyExchangeConsumer.messages[0], clientKeyExchangeMessage);
            }
            serverHandshakeContext.handshakeSession.setPeerPrincipal(cks.getPeerPrincipal());
            serverHandshakeContext.handshakeSession.setLocalPrincipal(cks.getLocalPrincipal());
            final byte[] secret = cks.getPreMasterSecret();
            final SecretKeySpec secretKeySpec = new SecretKeySpec(secret, ClientKeyExchangeConsumer.messages[1]);
            // The server adds the premaster credential to handshakeCredentials, while the client
            // side adds it to handshakePossessions.
            serverHandshakeContext.handshakeCredentials.add(new SecretCredentials.Premaster(secretKeySpec));
            // The key exchange is chosen by the negotiated cipher suite's key exchange and
            // protocol; null means there is no implementation for that pair, which is fatal as
            // internal_error.
            final KeyExchange keyExchange = KeyExchange.valueOf(serverHandshakeContext.negotiatedCipherSuite.keyExchange, serverHandshakeContext.negotiatedProtocol);
            if (keyExchange == null) {
                throw serverHandshakeContext.conContext.fatal(AlertDescription.INTERNAL_ERROR, ClientKeyExchangeConsumer.messages[2]);
            }
            // The derivation is built from the context, which by now holds the premaster
            // credential; the derived master secret is stored in the session.
            final SecretKey masterSecret = keyExchange.createKeyDerivation(serverHandshakeContext).deriveKey(ClientKeyExchangeConsumer.messages[3], null);
            serverHandshakeContext.handshakeSession.setMasterSecret(masterSecret);
            final KeyDerivationFactory derivationFactory = KeyDerivationFactory.valueOf(serverHandshakeContext.negotiatedProtocol);
            // With no factory for the protocol, the alert text names the protocol by appending it
            // to the message.
            if (derivationFactory == null) {
                throw serverHandshakeContext.conContext.fatal(AlertDescription.INTERNAL_ERROR, ClientKeyExchangeConsumer.messages[6] + serverHandshakeContext.negotiatedProtocol);
            }
            serverHandshakeContext.handshakeKeyDerivation = derivationFactory.createKeyDerivation(serverHandshakeContext, masterSecret);
        }
    }
    
    private static final class ClientKeyExchangeProducer implements HandshakeProducer {

        private static final String[] messages;

        static {
            // each entry is XOR-decoded with a five-value rolling key
            final String[] encoded = { "", "", "", "", "", "", "", "", "" };
            final String[] decoded = new String[9];
            for (int entry = 0; entry < decoded.length; ++entry) {
                final char[] charArray = encoded[entry].toCharArray();
                final int length = charArray.length;
                int index = 0;
                do {
                    charArray[index] = (char)(charArray[index] ^ ((index % 5 != 0) ? ((index % 5 != 1) ? ((index % 5 != 2) ? ((index % 5 != 3) ? 14 : 50) : 108) : 23) : 125));
                    ++index;
                } while (index < length);
                decoded[entry] = new String(charArray).intern();
            }
            messages = decoded;
        }
        
        @Override
        public byte[] produce(final HandshakeContext handshakeContext, final HandshakeType.HandshakeMessage handshakeMessage) throws IOException {
            final ClientHandshakeContext clientHandshakeContext = (ClientHandshakeContext)handshakeContext;
            String asciiName = null;
            // Only SNIHostName entries count; other SNIServerName types are skipped, and the first
            // host name wins.
            for (final SNIServerName sniServerName : clientHandshakeContext.requestedServerNames) {
                if (sniServerName instanceof SNIHostName) {
                    asciiName = ((SNIHostName)sniServerName).getAsciiName();
                    break;
                }
            }
            ClientKeyExchangeData cke = null;
            // Success breaks out of the labeled block and keeps cke. A missing host name, or a
            // failure that is not strict, falls through to the reset below, so the peer-host path
            // runs.
            Label_0127: {
                if (asciiName != null) {
                    try {
                        cke = new ClientKeyExchangeData(asciiName, clientHandshakeContext.conContext.accessControlContext, clientHandshakeContext.negotiatedProtocol, clientHandshakeContext.sslContext.getSecureRandom());
                        break Label_0127;
                    }
                    catch (IOException ex) {
                        // With strictServerName set, a failure to build data for the SNI name ends
                        // the handshake; otherwise it is logged as a warning with the exception's
                        // message and the peer host is tried instead.
                        if (clientHandshakeContext.strictServerName) {
                            throw ex;
                        }
                        if (SSLLogger.isOn && SSLLogger.isOn(ClientKeyExchangeProducer.messages[6])) {
                            SSLLogger.warning(ClientKeyExchangeProducer.messages[3] + ex.getMessage());
                        }
                    }
                }
                cke = null;
            }
            if (cke == null) {
                // Fallback to the session's peer host; with no peer host an IOException is thrown,
                // and any IOException from this second attempt propagates.
                final String peerHost = clientHandshakeContext.handshakeSession.getPeerHost();
                if (peerHost == null) {
                    throw new IOException(ClientKeyExchangeProducer.messages[8]);
                }
                cke = new ClientKeyExchangeData(peerHost, clientHandshakeContext.conContext.accessControlContext, clientHandshakeContext.negotiatedProtocol, clientHandshakeContext.sslContext.getSecureRandom());
            }
            clientHandshakeContext.handshakeSession.setPeerPrincipal(cke.getPeerPrincipal());
            clientHandshakeContext.handshakeSession.setLocalPrincipal(cke.getLocalPrincipal());
            final ClientKeyExchangeMessage clientKeyExchangeMessage = new ClientKeyExchangeMessage(clientHandshakeContext, cke);
            if (SSLLogger.isOn && SSLLogger.isOn(ClientKeyExchangeProducer.messages[1])) {
                SSLLogger.fine(ClientKeyExchangeProducer.messages[2], clientKeyExchangeMessage);
            }
            // The message is written and flushed before any secret is derived, so a later
            // internal_error happens after the message has already gone to handshakeOutput.
            clientKeyExchangeMessage.write(clientHandshakeContext.handshakeOutput);
            clientHandshakeContext.handshakeOutput.flush();
            final byte[] secret = cke.getPreMasterSecret();
            final SecretKeySpec secretKeySpec = new SecretKeySpec(secret, ClientKeyExchangeProducer.messages[4]);
            clientHandshakeContext.handshakePossessions.add(new SecretCredentials.Premaster(secretKeySpec));
            final KeyExchange keyExchange = KeyExchange.valueOf(clientHandshakeContext.negotiatedCipherSuite.keyExchange, clientHandshakeContext.negotiatedProtocol);
            if (keyExchange == null) {
                throw clientHandshakeContext.conContext.fatal(AlertDescription.INTERNAL_ERROR, ClientKeyExchangeProducer.messages[7]);
            }
            final SecretKey masterSecret = keyExchange.createKeyDerivation(clientHandshakeContext).deriveKey(ClientKeyExchangeProducer.messages[5], null);
            clientHandshakeContext.handshakeSession.setMasterSecret(masterSecret);
            final KeyDerivationFactory derivationFactory = KeyDerivationFactory.valueOf(clientHandshakeContext.negotiatedProtocol);
            if (derivationFactory == null) {
                throw clientHandshakeContext.conContext.fatal(AlertDescription.INTERNAL_ERROR, ClientKeyExchangeProducer.messages[0] + clientHandshakeContext.negotiatedProtocol);
            }
            clientHandshakeContext.handshakeKeyDerivation = derivationFactory.createKeyDerivation(clientHandshakeContext, masterSecret);
            // The message bytes already went to handshakeOutput, so there is nothing to hand back
            // to the caller.
            return null;
        }
    }
    
    /**
     * Handshake message of type CLIENT_KEY_EXCHANGE; its length, body and text all come from the
     * wrapped exchange data.
     */
    private static final class ClientKeyExchangeMessage extends HandshakeType.HandshakeMessage
    {
        /**
         * May be null; then the length is 0, writeBody writes nothing and toString returns a fixed
         * text, so length and body stay consistent.
         */
        ClientKeyExchangeData keyExchange;
        
        private static final String text;

        static {
            // XOR-decodes the stored text with a five-value rolling key
            final char[] charArray = "".toCharArray();
            final int length = charArray.length;
            int index = 0;
            do {
                charArray[index] = (char)(charArray[index] ^ ((index % 5 != 0) ? ((index % 5 != 1) ? ((index % 5 != 2) ? ((index % 5 != 3) ? 100 : 74) : 10) : 61) : 15));
                ++index;
            } while (index < length);
            text = new String(charArray).intern();
        }
        
        ClientKeyExchangeMessage(final ConnectionContext connectionContext, final ClientKeyExchangeData keyExchange) {
            super(connectionContext);
            this.keyExchange = keyExchange;
        }
        
        @Override
        public HandshakeType handshakeType() {
            return HandshakeType.CLIENT_KEY_EXCHANGE;
        }
        
        @Override
        public int messageLength() {
            if (this.keyExchange != null) {
                return this.keyExchange.length();
            }
            return 0;
        }
        
        @Override
        public void writeBody(final HandshakeOutputStream handshakeOutputStream) throws IOException {
            if (this.keyExchange != null) {
                this.keyExchange.write(handshakeOutputStream);
            }
        }
        
        @Override
        public String toString() {
            if (this.keyExchange != null) {
                return this.keyExchange.toString();
            }
            return ClientKeyExchangeMessage.text;
        }
    }
}
