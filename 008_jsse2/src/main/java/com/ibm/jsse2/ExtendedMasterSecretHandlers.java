/*
 * Provides the handlers for a handshake extension whose body is always empty and which marks use
 * of the extended master secret. Producers add it to the client or server side, extension
 * consumers check an incoming copy and record it, and finished-stage consumers apply
 * session-resumption rules. Each handler casts the shared HandshakeContext to its client or server
 * subtype, reads feature flags from ConnectionParams, and reports violations through
 * outputRecord.sendAlert. ServerProducer stores the extension under the ClientHello key, and
 * ServerHelloConsumer later looks it up there in the same context's extension map.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLProtocolException;

/**
 * Each role is exposed as one stateless static handler object, so every connection shares the same
 * instance and all per-connection state lives in the context passed in.
 */
final class ExtendedMasterSecretHandlers {
  static final SslExtension.ExtensionConsumer clientConsumer = new ClientHelloConsumer();

  static final SslExtension.ExtensionConsumer serverHelloConsumer = new ServerHelloConsumer();

  static final HandshakeProducer clientProducer = new ClientProducer();

  static final HandshakeProducer serverProducer = new ServerProducer();

  static final HandshakeConsumer clientFinishedConsumer = new ClientFinishedConsumer();

  static final HandshakeConsumer serverFinishedConsumer = new ServerFinishedConsumer();

  static final ErrorFormatter errorMessageFormatter = new ErrorMessageFormatter();

  private static final class ErrorMessageFormatter implements ErrorFormatter {
    @Override
    public String toString(ByteBuffer message) {
      try {
        return (new ExtendedMasterSecretHandlers.ExtendedMasterSecretExtension(message)).toString();
      } catch (IOException e) {
        return e.getMessage();
      }
    }
  }

  /**
   * Has no fields, so every valid copy of the extension is equal; handlers store the shared
   * INSTANCE rather than the parsed object.
   */
  static final class ExtendedMasterSecretExtension implements SslExtension.ExtensionSpec {
    static final ExtendedMasterSecretExtension INSTANCE;

    private static final String[] strings;

    private ExtendedMasterSecretExtension() {}

    /**
     * The body is valid only when no bytes remain. For example, a buffer with position 0 and limit
     * 1 throws SSLProtocolException. hasRemaining does not move the position, so the caller's
     * buffer is left as it was.
     */
    private ExtendedMasterSecretExtension(ByteBuffer buffer) throws IOException {
      if (buffer.hasRemaining()) throw new SSLProtocolException(strings[1]);
    }

    @Override
    public String toString() {
      // Returns the same text for every instance, because the extension carries no data to show.
      return strings[0];
    }

    // Strings are kept XOR-encoded and decoded once when the class loads.
    static {
      String[] encoded = {"", ""};
      String[] decoded = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
        char[] chars = encoded[i].toCharArray();
        int index = 0;
        do {
          int key;
          // The key depends only on position modulo 5, so it cycles every five characters;
          // character 7, for example, uses 7 % 5 = 2 and so key 19.
          switch (index % 5) {
            case 0:
              key = 53;
              break;
            case 1:
              key = 91;
              break;
            case 2:
              key = 19;
              break;
            case 3:
              key = 29;
              break;
            default:
              key = 39;
              break;
          }
          chars[index] = (char) (chars[index] ^ key);
          index++;
        } while (index < chars.length);
        // Interning makes equal decoded strings share one String object across the JVM.
        decoded[i] = new String(chars).intern();
      }
      strings = decoded;
      // Created only after strings is assigned, so toString on INSTANCE can already read
      // strings[0].
      INSTANCE = new ExtendedMasterSecretExtension();
    }
  }

  private static final class ClientHelloConsumer implements SslExtension.ExtensionConsumer {
    @Override
    public void consume(HandshakeContext context, SslHandshake.ProtocolOptions po, ByteBuffer buffer)
        throws IOException {
      ClientHandshakeContext chc = (ClientHandshakeContext) context;
      // Returns without reading the buffer when the extension was not requested, when the feature
      // is switched off globally, or when keyAgreement is non-empty; a debug line is logged in
      // that case.
      if (!chc.requestedExtensions.isEnabled(SslExtension.CH_EXTENDED_MASTER_SECRET)
          || !ConnectionParams.extendedMasterSecretEnabled
          || !chc.keyAgreement.isEmpty()) {
        if (SSLLogger.isOn && SSLLogger.isOn(strings[0]))
          SSLLogger.fine(strings[1] + SslExtension.CH_EXTENDED_MASTER_SECRET.name);
        return;
      }
      try {
        // Only checks that the body is empty. On failure an UNEXPECTED_MESSAGE alert is sent and
        // the method returns before anything is recorded.
        new ExtendedMasterSecretExtension(buffer);
      } catch (IOException ioe) {
        chc.outputRecord.sendAlert(AlertDescription.UNEXPECTED_MESSAGE, ioe);
        return;
      }
      // When a resumption is pending for a session that did not use the extended master secret,
      // resumption is abandoned by clearing both resumed and session, so a full handshake follows.
      if (chc.resumed && chc.session != null && !chc.session.extendedMasterSecret) {
        chc.resumed = false;
        chc.session = null;
        if (SSLLogger.isOn && SSLLogger.isOn(strings[2]))
          SSLLogger.fine(strings[3]);
      }
      // Marks the extension as seen, under the ClientHello key, in the connection's extension map.
      chc.extensions.put(SslExtension.CH_EXTENDED_MASTER_SECRET,
          ExtendedMasterSecretExtension.INSTANCE);
    }

    private static final String[] strings;

    // Strings are kept XOR-encoded and decoded once when the class loads.
    static {
      // Same decoding loop as the other holders; only the five-key cycle differs (25, 96, 84, 36,
      // 67).
      String[] encoded = {"", "", "", ""};
      String[] decoded = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
        char[] chars = encoded[i].toCharArray();
        int index = 0;
        do {
          int key;
          switch (index % 5) {
            case 0:
              key = 25;
              break;
            case 1:
              key = 96;
              break;
            case 2:
              key = 84;
              break;
            case 3:
              key = 36;
              break;
            default:
              key = 67;
              break;
          }
          chars[index] = (char) (chars[index] ^ key);
          index++;
        } while (index < chars.length);
        decoded[i] = new String(chars).intern();
      }
      strings = decoded;
    }
  }

  private static final class ServerHelloConsumer implements SslExtension.ExtensionConsumer {
    @Override
    public void consume(HandshakeContext context, SslHandshake.ProtocolOptions po, ByteBuffer buffer)
        throws IOException {
      ServerHandshakeContext shc = (ServerHandshakeContext) context;
      // Reads the entry that ServerProducer put under the ClientHello key; a null result means the
      // server never offered the extension.
      ExtendedMasterSecretExtension spec = (ExtendedMasterSecretExtension) shc.extensions
          .get(SslExtension.CH_EXTENDED_MASTER_SECRET);
      if (spec == null)
        shc.outputRecord.sendAlert(AlertDescription.UNSUPPORTED_EXTENSION, strings[0]);
      try {
        // Validates that the body is empty; a non-empty body triggers an UNEXPECTED_MESSAGE alert
        // and the method returns without recording anything.
        new ExtendedMasterSecretExtension(buffer);
      } catch (IOException ioe) {
        shc.outputRecord.sendAlert(AlertDescription.UNEXPECTED_MESSAGE, ioe);
        return;
      }
      // A resumed session that was created without the extended master secret gets an
      // UNSUPPORTED_EXTENSION alert.
      if (shc.resumed && shc.session != null && !shc.session.extendedMasterSecret)
        shc.outputRecord.sendAlert(AlertDescription.UNSUPPORTED_EXTENSION, strings[1]);
      // Records the reply under the ServerHello key, which is separate from the ClientHello key
      // used for the offer.
      shc.extensions.put(SslExtension.SH_EXTENDED_MASTER_SECRET,
          ExtendedMasterSecretExtension.INSTANCE);
    }

    private static final String[] strings;

    // Strings are kept XOR-encoded and decoded once when the class loads.
    static {
      // Key cycle here is 39, 80, 53, 3, 41.
      String[] encoded = {"", ""};
      String[] decoded = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
        char[] chars = encoded[i].toCharArray();
        int index = 0;
        do {
          int key;
          switch (index % 5) {
            case 0:
              key = 39;
              break;
            case 1:
              key = 80;
              break;
            case 2:
              key = 53;
              break;
            case 3:
              key = 3;
              break;
            default:
              key = 41;
              break;
          }
          chars[index] = (char) (chars[index] ^ key);
          index++;
        } while (index < chars.length);
        decoded[i] = new String(chars).intern();
      }
      strings = decoded;
    }
  }

  private static final class ClientProducer implements HandshakeProducer {
    @Override
    public byte[] produce(HandshakeContext context, SslHandshake.ProtocolOptions po) throws IOException {
      ClientHandshakeContext chc = (ClientHandshakeContext) context;
      // Produces the extension only when the session chosen for the ClientHello used the extended
      // master secret. A zero-length array is an extension with an empty body, whereas null
      // produces nothing.
      if (chc.clientHelloSession.extendedMasterSecret) {
        byte[] m = new byte[0];
        chc.extensions.put(SslExtension.SH_EXTENDED_MASTER_SECRET,
            ExtendedMasterSecretExtension.INSTANCE);
        return m;
      }
      return null;
    }
  }

  private static final class ServerProducer implements HandshakeProducer {
    @Override
    public byte[] produce(HandshakeContext context, SslHandshake.ProtocolOptions po) throws IOException {
      ServerHandshakeContext shc = (ServerHandshakeContext) context;
      // All three must hold: the extension is requested, the feature is enabled, and handshakeHash
      // is still empty. The debug log in the else branch fires only when one of these fails.
      if (shc.requestedExtensions.isEnabled(SslExtension.CH_EXTENDED_MASTER_SECRET)
          && ConnectionParams.extendedMasterSecretEnabled
          && shc.outputRecord.handshakeHash.isEmpty()) {
        // A null clientHelloSession means there is no session to resume, so the extension is sent.
        // A resumable session that lacked the extended master secret falls through to null without
        // logging.
        if (shc.clientHelloSession == null || shc.clientHelloSession.extendedMasterSecret) {
          byte[] m = new byte[0];
          shc.extensions.put(SslExtension.CH_EXTENDED_MASTER_SECRET,
              ExtendedMasterSecretExtension.INSTANCE);
          return m;
        }
      } else if (SSLLogger.isOn && SSLLogger.isOn(strings[0]))
        SSLLogger.fine(strings[1]);
      return null;
    }

    private static final String[] strings;

    // Strings are kept XOR-encoded and decoded once when the class loads.
    static {
      // Key cycle here is 44, 46, 81, 18, 103.
      String[] encoded = {"", ""};
      String[] decoded = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
        char[] chars = encoded[i].toCharArray();
        int index = 0;
        do {
          int key;
          switch (index % 5) {
            case 0:
              key = 44;
              break;
            case 1:
              key = 46;
              break;
            case 2:
              key = 81;
              break;
            case 3:
              key = 18;
              break;
            default:
              key = 103;
              break;
          }
          chars[index] = (char) (chars[index] ^ key);
          index++;
        } while (index < chars.length);
        decoded[i] = new String(chars).intern();
      }
      strings = decoded;
    }
  }

  private static final class ClientFinishedConsumer implements HandshakeConsumer {
    @Override
    public void consume(HandshakeContext context, SslHandshake.ProtocolOptions po) throws IOException {
      ClientHandshakeContext chc = (ClientHandshakeContext) context;
      // The checks run only when the extension was requested and the feature is enabled; otherwise
      // the method only logs.
      if (chc.requestedExtensions.isEnabled(SslExtension.CH_EXTENDED_MASTER_SECRET)
          && ConnectionParams.extendedMasterSecretEnabled) {
        // Sends HANDSHAKE_FAILURE when keyAgreement is empty and the extended master secret is not
        // required.
        if (chc.keyAgreement.isEmpty() && !ConnectionParams.requireExtendedMasterSecret)
          chc.outputRecord.sendAlert(AlertDescription.HANDSHAKE_FAILURE, strings[6]);
        // For a resumed session: if it used the extended master secret, an alert is sent. If it
        // did not and strict mode is off, an alert is also sent. Only in strict mode is resumption
        // dropped in favour of a full handshake.
        if (chc.resumed && chc.session != null) {
          if (chc.session.extendedMasterSecret)
            chc.outputRecord.sendAlert(AlertDescription.HANDSHAKE_FAILURE, strings[0]);
          else if (!ConnectionParams.strictExtendedMasterSecret)
            chc.outputRecord.sendAlert(AlertDescription.HANDSHAKE_FAILURE, strings[5]);
          else {
            chc.resumed = false;
            chc.session = null;
            if (SSLLogger.isOn && SSLLogger.isOn(strings[3]))
              SSLLogger.fine(strings[4]);
          }
        }
      } else if (SSLLogger.isOn && SSLLogger.isOn(strings[2]))
        SSLLogger.fine(strings[1] + SslExtension.CH_EXTENDED_MASTER_SECRET.name);
    }

    private static final String[] strings;

    // Strings are kept XOR-encoded and decoded once when the class loads.
    static {
      // Seven entries; the key cycle here is 85, 18, 57, 116, 101.
      String[] encoded = {"", "", "", "", "", "", ""};
      String[] decoded = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
        char[] chars = encoded[i].toCharArray();
        int index = 0;
        do {
          int key;
          switch (index % 5) {
            case 0:
              key = 85;
              break;
            case 1:
              key = 18;
              break;
            case 2:
              key = 57;
              break;
            case 3:
              key = 116;
              break;
            default:
              key = 101;
              break;
          }
          chars[index] = (char) (chars[index] ^ key);
          index++;
        } while (index < chars.length);
        decoded[i] = new String(chars).intern();
      }
      strings = decoded;
    }
  }

  private static final class ServerFinishedConsumer implements HandshakeConsumer {
    @Override
    public void consume(HandshakeContext context, SslHandshake.ProtocolOptions po) throws IOException {
      ServerHandshakeContext shc = (ServerHandshakeContext) context;
      // This alert does not depend on the session: it fires whenever the feature is enabled but
      // not required.
      if (ConnectionParams.extendedMasterSecretEnabled && !ConnectionParams.requireExtendedMasterSecret)
        shc.outputRecord.sendAlert(AlertDescription.HANDSHAKE_FAILURE, strings[0]);
      // For a resumed session that used the extended master secret, an alert is always sent.
      // Without it, an alert is sent only when the feature is enabled, strict mode is off, and
      // handshakeState is empty.
      if (shc.resumed && shc.session != null) {
        if (shc.session.extendedMasterSecret)
          shc.outputRecord.sendAlert(AlertDescription.HANDSHAKE_FAILURE, strings[1]);
        else if (ConnectionParams.extendedMasterSecretEnabled
            && !ConnectionParams.strictExtendedMasterSecret
            && shc.handshakeState.isEmpty())
          shc.outputRecord.sendAlert(AlertDescription.HANDSHAKE_FAILURE, strings[2]);
      }
    }

    private static final String[] strings;

    // Strings are kept XOR-encoded and decoded once when the class loads.
    static {
      // Key cycle here is 14, 113, 47, 78, 45.
      String[] encoded = {"", "", ""};
      String[] decoded = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
        char[] chars = encoded[i].toCharArray();
        int index = 0;
        do {
          int key;
          switch (index % 5) {
            case 0:
              key = 14;
              break;
            case 1:
              key = 113;
              break;
            case 2:
              key = 47;
              break;
            case 3:
              key = 78;
              break;
            default:
              key = 45;
              break;
          }
          chars[index] = (char) (chars[index] ^ key);
          index++;
        } while (index < chars.length);
        decoded[i] = new String(chars).intern();
      }
      strings = decoded;
    }
  }
}
