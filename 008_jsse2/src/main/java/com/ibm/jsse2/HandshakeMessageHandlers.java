/*
 * Holds three shared handler objects and a handshake message type whose body is empty. The sender
 * and the producer each build an empty message on a client context, log it when logging is on,
 * write and flush it to the context's output stream, register CLIENT_HELLO in the consumer map and
 * return null. The consumer parses an incoming message on a server context and returns early
 * during renegotiation. Otherwise it may raise a fatal HANDSHAKE_FAILURE, then registers
 * CLIENT_HELLO as a producer and calls its produce with the parsed message. Each nested class
 * builds its own string table once, in a static initializer, for log keys, log text and alert
 * text.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

//
// HelloRequest handshake message implementation.
//
final class HandshakeMessageHandlers {

    /**
     * The handler classes keep only static fields, so one instance of each can serve every
     * handshake context.
     */
    static final HandshakeSender clientHelloSender =
                new ClientHelloSender();

    static final HandshakeConsumer clientHelloConsumer =
                new ClientHelloConsumer();

    static final HandshakeProducer clientHelloProducer =
                new ClientHelloProducer();

    //
    // HelloRequest.
    //
    static final class HelloRequestMessage extends HandshakeType.ProtocolOptions {
        /**
         * Index 0 is the toString text and index 1 is the alert text used when a received message
         * carries a body.
         */
        private static final String[] strings;

        static {
            // The strings are stored XOR-encoded with a five-value key.
            String[] values = { "", "" };
            int[] key = { 45, 48, 18, 10, 10 };
            for (int n = 0; n < values.length; n++) {
                char[] chars = values[n].toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // The key index cycles with i % 5, so the sixth character (i = 5) is combined
                    // with key[0] again.
                    chars[i] ^= key[i % 5];
                }
                // Interning makes equal table entries share one String instance.
                values[n] = new String(chars).intern();
            }
            strings = values;
        }

        // Constructor for HelloRequestMessage.
        HelloRequestMessage(AbstractHandshakeContext context) {
            super(context);
        }

        // Constructor for receiving a HelloRequest message.
        HelloRequestMessage(AbstractHandshakeContext context,
                ByteBuffer m) throws IOException {
            super(context);
            // The message must have an empty body, so even one leftover byte makes the connection
            // send an ILLEGAL_PARAMETER alert.
            if (m.hasRemaining()) {     // Hello request with payload error
                context.conn.fatal(AlertDescription.ILLEGAL_PARAMETER,
                        strings[1]);
            }
        }

        @Override
        public HandshakeType handshakeType() {
            return HandshakeType.HELLO_REQUEST;
        }

        @Override
        public int messageLength() {
            // Zero matches send, which writes no bytes.
            return 0;
        }

        // Write hello request message to a output stream.
        @Override
        public void send(HandshakeOutputStream s)
                throws IOException {
            // The message has no fields.
        }

        @Override
        public String toString() {
            return strings[0];
        }
    }

    private static final class ClientHelloSender implements HandshakeSender {
        private static final String[] strings;

        static {
            // The strings are stored XOR-encoded with a five-value key.
            String[] values = { "", "" };
            int[] key = { 111, 69, 108, 101, 125 };
            for (int n = 0; n < values.length; n++) {
                char[] chars = values[n].toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    chars[i] ^= key[i % 5];
                }
                values[n] = new String(chars).intern();
            }
            strings = values;
        }

        @Override
        public byte[] send(
                HandshakeContext handshakeContext
        ) throws IOException {
            // The cast means this sender only works on client contexts; any other context type
            // throws ClassCastException.
            ClientHandshakeContext chc = (ClientHandshakeContext)handshakeContext;

            HelloRequestMessage chm = new HelloRequestMessage(chc);
            // The cheap static flag is tested first, so the per-key lookup is skipped entirely
            // when logging is off.
            if (SSLLogger.isOn && SSLLogger.isOn(strings[1])) {
                SSLLogger.fine(strings[0], chm);
            }

            // Write the message out.
            chm.write(chc.outputStream);
            // Flushing pushes the written message out now instead of leaving it in the stream's
            // buffer.
            chc.outputStream.flush();

            // CLIENT_HELLO is recorded under its id in the consumer map, so the context now lists
            // it among the messages it will consume.
            chc.handshakeConsumers.put(
                        HandshakeType.CLIENT_HELLO.id, HandshakeType.CLIENT_HELLO);

            // Null is returned because the message was already written straight to the stream.
            return null;
        }
    }

    private static final class ClientHelloConsumer implements HandshakeConsumer {
        private static final String[] strings;

        static {
            // The strings are stored XOR-encoded with a five-value key.
            String[] values = { "", "", "", "", "", "", "" };
            int[] key = { 70, 98, 83, 58, 116 };
            for (int n = 0; n < values.length; n++) {
                char[] chars = values[n].toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    chars[i] ^= key[i % 5];
                }
                values[n] = new String(chars).intern();
            }
            strings = values;
        }

        @Override
        public void consume(
                HandshakeContext handshakeContext,
                ByteBuffer message
        ) throws IOException {
            // The consumer needs a server context, and the constructor below checks that the
            // received buffer is empty.
            ServerHandshakeContext shc = (ServerHandshakeContext)handshakeContext;

            HelloRequestMessage helloRequest =
                new HelloRequestMessage(shc, message);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.fine(strings[6], helloRequest);
            }

            // During renegotiation the message is only logged, and nothing is produced in reply.
            if (shc.isRenegotiation) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[4])) {
                    SSLLogger.fine(strings[3]);
                }
                return;
            }

            // The fatal alert is raised only when the connection is still open and unsafe
            // renegotiation is disallowed.
            if (!shc.conn.isClosed && !AbstractHandshakeContext.allowUnsafeRenegotiation) {
                shc.conn.fatal(
                        AlertDescription.HANDSHAKE_FAILURE, strings[5]);
            }

            // The warning is logged only if the connection is still open after the check above and
            // logging is on for this key.
            if (!shc.conn.isClosed && SSLLogger.isOn &&
                        SSLLogger.isOn(strings[0])) {
                SSLLogger.warning(strings[1]);
            }

            // Answer with a ClientHello.
            shc.handshakeProducers.put(HandshakeType.CLIENT_HELLO.id,
                        HandshakeType.CLIENT_HELLO);
            // The parsed message is passed as the protocol options for the CLIENT_HELLO producer.
            HandshakeType.CLIENT_HELLO
                        .produce(handshakeContext, helloRequest);
        }
    }

    private static final class ClientHelloProducer implements HandshakeProducer {
        private static final String[] strings;

        static {
            // The strings are stored XOR-encoded with a five-value key.
            String[] values = { "", "" };
            int[] key = { 45, 114, 14, 37, 28 };
            for (int n = 0; n < values.length; n++) {
                char[] chars = values[n].toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    chars[i] ^= key[i % 5];
                }
                values[n] = new String(chars).intern();
            }
            strings = values;
        }

        @Override
        public byte[] produce(
                HandshakeContext handshakeContext,
                HandshakeType.ProtocolOptions dummy
        ) throws IOException {
            // The options argument is ignored, and a fresh empty message is built, just as the
            // sender does.
            ClientHandshakeContext chc = (ClientHandshakeContext)handshakeContext;

            HelloRequestMessage chm = new HelloRequestMessage(chc);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[1])) {
                SSLLogger.fine(strings[0], chm);
            }

            // Write the message out.
            chm.write(chc.outputStream);
            chc.outputStream.flush();

            // As in the sender, CLIENT_HELLO is registered as the next consumer after the flush.
            chc.handshakeConsumers.put(
                        HandshakeType.CLIENT_HELLO.id, HandshakeType.CLIENT_HELLO);

            return null;
        }
    }
}
