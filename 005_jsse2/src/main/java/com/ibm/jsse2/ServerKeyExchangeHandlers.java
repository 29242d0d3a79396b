/*
 * Routes the ServerKeyExchange handshake message to the handler that the negotiated key exchange
 * registers for it. On the client, the consumer first removes itself from the pending consumers.
 * It then rejects the message if the expect-unexpected flag is set, runs any pending certificate
 * status consumer, and delegates to the key exchange's consumer for this message id. On the
 * server, the producer searches the key exchange's producers in the same way and returns the bytes
 * it builds. Either side raises a fatal alert when no handler exists for the suite's key exchange
 * and protocol version.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

final class ServerKeyExchangeHandlers {
    /**
     * Stateless shared instances; the consumer casts its context to the client-side type and the
     * producer to the server-side type.
     */
    final static HandshakeConsumer consumer = new ServerKeyExchangeConsumer();
    final static HandshakeProducer producer = new ServerKeyExchangeProducer();

    private final static class ServerKeyExchangeConsumer implements HandshakeConsumer {
        
        @Override
        public void consume(HandshakeContext context, ByteBuffer message) throws IOException {
            // The consuming happens in client side only.
            ClientHandshakeContext chc = (ClientHandshakeContext)context;
            // clean up this consumer
            chc.consumers.remove(SSLHandshake.SERVER_KEY_EXCHANGE.id);

            // A raised flag means this message is not acceptable at this point.
            if (chc.expectUnexpectedFlag) {
                // The flag is cleared before the fatal alert is raised, so it does not stay set
                // afterwards.
                chc.expectUnexpectedFlag = false;
                throw chc.conContext.fatal(Alert.UNEXPECTED_MESSAGE, strings[0]);
            }

            // Run the pending certificate status consumer, if any.
            HandshakeConsumer k =
                    chc.consumers.remove(SSLHandshake.CERTIFICATE_STATUS.id);
            // A pending certificate status consumer is removed and invoked with no message body,
            // so that step finishes before the key exchange message is processed.
            if (k != null) {
                CertificateStatusHandlers.consumer.consume(context, null);
            }

            // Maps the suite's key exchange and the protocol version to a key exchange; null means
            // none applies.
            SSLKeyExchange ke = SSLKeyExchange.valueOf(
                    chc.suite.keyExchange, chc.protocolVersion);
            if (ke != null) {
                for (Map.Entry<Byte, HandshakeConsumer> me :
                        ke.handshakeConsumers(chc)) {
                    if (me.getKey() == SSLHandshake.SERVER_KEY_EXCHANGE.id) {
                        ((HandshakeConsumer)me.getValue()).consume(context, message);
                        // Only the first matching consumer handles the message.
                        return;
                    }
                }
            }

            // Reached when there is no key exchange, or when it has no consumer for this message
            // id.
            throw chc.conContext.fatal(Alert.UNEXPECTED_MESSAGE, strings[1]);
        }

        private static final String[] strings;

        static {
            // Builds two message strings by XOR-decoding slices of encoded text, where each
            // slice's length is taken from the char after the previous slice.
            String[] t = new String[2];
            int offset = 0;
            String s = "";
            int len = s.length();
            char k = 46;
            int pos = -1;
            step: do {
                String data;
                data = s.substring(++pos, pos + k);
                {
                    char[] chars;
                    int key;
                    chars = data.toCharArray();
                    for (int i = 0; i < chars.length; i++) {
                        switch (i % 7) {
                        case 0:
                            key = 96;
                            break;
                        case 1:
                            key = 75;
                            break;
                        case 2:
                            key = 69;
                            break;
                        case 3:
                            key = 28;
                            break;
                        case 4:
                            key = 91;
                            break;
                        case 5:
                            key = 125;
                            break;
                        default:
                            key = 35;
                        }
                        chars[i] ^= key ^ 87;
                    }
                    data = new String(chars).intern();
                }
                t[offset++] = data;
                pos += k;
                if (pos < len) {
                    k = s.charAt(pos);
                    continue step;
                }
                break step;
            } while (true);
            strings = t;
        }
    }

    private final static class ServerKeyExchangeProducer
            implements HandshakeProducer {

        @Override
        public byte[] produce(HandshakeContext context, SSLHandshake.HandshakeMessage message) throws IOException {
            ServerHandshakeContext shc = (ServerHandshakeContext)context;
            SSLKeyExchange ke = SSLKeyExchange.valueOf(
                    shc.suite.keyExchange, shc.protocolVersion);
            if (ke != null) {
                for (Map.Entry<Byte, HandshakeProducer> p :
                        ke.handshakeProducers(shc)) {
                    if (p.getKey() == SSLHandshake.SERVER_KEY_EXCHANGE.id) {
                        // The first matching producer builds the message bytes, which are returned
                        // unchanged.
                        return p.getValue().produce(context, message);
                    }
                }
            }

            // Unlike the consumer, a missing producer is reported with a handshake failure alert
            // rather than an unexpected message alert.
            throw shc.conContext.fatal(Alert.HANDSHAKE_FAILURE, errorMessage);
        }
        private static final String errorMessage;
        static {
            // XOR-decodes errorMessage char by char with a repeating seven-value key combined with
            // a fixed constant.
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 47;
                    break;
                case 4:
                    key = 64;
                    break;
                case 5:
                    key = 55;
                    break;
                default:
                    key = 115;
                }
                chars[i] ^= key ^ 21;
            }
            errorMessage = new String(chars).intern();
        }
    }
}
