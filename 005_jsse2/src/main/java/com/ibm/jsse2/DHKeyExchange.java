/*
 * Handles the Diffie-Hellman ServerKeyExchange handshake message on both ends of a connection. On
 * the server, the producer builds the message from the DH key exchange result and optional
 * signature credentials in the handshake context, signs it, and writes it to the handshake output
 * stream. On the client, the consumer parses the message, checks the peer's DH public value and
 * any signature, and then records a premaster key holder for the later key agreement. Signing and
 * verifying both feed the same byte sequence through updateSignature: client random, server
 * random, and then p, g and Ys, each prefixed with a two-byte length.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.KeyUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Holds the two shared, stateless handshake handlers; the nested classes have private
 * constructors, so these singletons are their only instances.
 */
final class DHKeyExchange
{
  static final HandshakeConsumer dhServerKeyExchangeConsumer = new DHServerKeyExchangeConsumer();
  static final HandshakeProducer dhServerKeyExchangeProducer = new DHServerKeyExchangeProducer();

  /**
   * Client-side handler: it parses and verifies the message, and only then turns it into
   * key-agreement state.
   */
  static final class DHServerKeyExchangeConsumer implements HandshakeConsumer
  {
    /**
     * Filled once by the static initializer below; entries are used as logging categories, log
     * formats and alert texts.
     */
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = '\r';
        int position = -1;
        int key = 106;
        boolean lastPart = false;
        // Each pass decodes one chunk of the packed string; after it, the char at the new position
        // gives the next chunk's length, and when the string runs out a second packed string with
        // its own key is read once.
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles with a period of seven characters, and each character is XORed
                // with key ^ mask.
                switch (index % 7) {
                    case 0:
                        mask = 122;
                        break;
                    case 1:
                        mask = 27;
                        break;
                    case 2:
                        mask = 71;
                        break;
                    case 3:
                        mask = 49;
                        break;
                    case 4:
                        mask = 22;
                        break;
                    case 5:
                        mask = 11;
                        break;
                    default:
                        mask = 84;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning lets the decoded texts be shared with equal string constants elsewhere.
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u001e';
            position = -1;
            key = 121;
            lastPart = true;
        }
        strings = decoded;
    }

    private DHServerKeyExchangeConsumer() {
    }

    @Override
    public void consume(final ConnectionContext context, final ByteBuffer byteBuffer) throws IOException {
        // The cast assumes this consumer is registered only for the client side of the handshake.
        final ClientHandshakeContext clientHandshakeContext = (ClientHandshakeContext)context;
        // The message constructor does the parsing, the DH value check and the signature
        // verification, so any failure there ends the handshake before key state is touched.
        final DHServerKeyExchangeMessage dhServerKeyExchangeMessage = new DHServerKeyExchangeMessage(clientHandshakeContext, byteBuffer);
        if (SSLLogger.isOn && SSLLogger.isOn(strings[4])) {
            SSLLogger.fine(strings[1], dhServerKeyExchangeMessage);
        }
        DHPublicKey dhPublicKey;
        try {
            // The magnitude-only BigInteger constructor (signum 1) treats the wire bytes as
            // unsigned big-endian numbers, so a leading 0x80 byte cannot make p, g or Ys negative.
            final DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(new BigInteger(1, dhServerKeyExchangeMessage.publicKey), new BigInteger(1, dhServerKeyExchangeMessage.prime), new BigInteger(1, dhServerKeyExchangeMessage.generator));
            // The key factory is chosen by the bit length of p, for example 2048 for a 256-byte
            // prime whose top bit is set.
            dhPublicKey = (DHPublicKey)CryptoUtil.getKeyFactoryForKeySize(strings[0], dhPublicKeySpec.getP().bitLength()).generatePublic(dhPublicKeySpec);
        }
        catch (GeneralSecurityException ex) {
            throw clientHandshakeContext.conContext.fatal(Alert.INSUFFICIENT_SECURITY, strings[3], ex);
        }
        // Even a well-formed key is rejected if the local algorithm constraints forbid it for key
        // agreement, for example because its group is too small.
        if (!clientHandshakeContext.algorithmConstraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), dhPublicKey)) {
            throw clientHandshakeContext.conContext.fatal(Alert.INSUFFICIENT_SECURITY, strings[2]);
        }
        // The group derived from the key's parameters is stored next to the key so that later key
        // generation uses the same p and g as the server.
        final SupportedGroups.DHGroup of = SupportedGroups.DHGroup.of(dhPublicKey.getParams());
        clientHandshakeContext.premasterKeyHolders.add(new DHKeys.DHPremasterKeyHolder(dhPublicKey, of));
    }
  }

  /**
   * Server-side handler; it is stateless, and all its inputs come from the server handshake
   * context.
   */
  static final class DHServerKeyExchangeProducer implements HandshakeProducer
  {
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Unlike the other two tables, this one is decoded from a single packed string with a
        // fixed key, so the loop ends after the first string runs out.
        int chunkLength = '/';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 94;
                        break;
                    case 1:
                        mask = 36;
                        break;
                    case 2:
                        mask = 23;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    case 4:
                        mask = 30;
                        break;
                    case 5:
                        mask = 54;
                        break;
                    default:
                        mask = 19;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (72 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }

    private DHServerKeyExchangeProducer() {
    }

    @Override
    public byte[] produce(final ConnectionContext context, final HandshakeType.HandshakeMessage message) throws IOException {
        // The cast assumes this producer is registered only for the server side.
        final ServerHandshakeContext serverHandshakeContext = (ServerHandshakeContext)context;
        final DHServerKeyExchangeMessage dhServerKeyExchangeMessage = new DHServerKeyExchangeMessage(serverHandshakeContext);
        if (SSLLogger.isOn && SSLLogger.isOn(strings[1])) {
            SSLLogger.fine(strings[0], dhServerKeyExchangeMessage);
        }
        // The message is written and flushed here, and produce returns null, so the caller gets no
        // bytes back to send.
        dhServerKeyExchangeMessage.write(serverHandshakeContext.out);
        serverHandshakeContext.out.flush();
        return null;
    }
  }

  /**
   * Wire form of the message: three length-prefixed vectors (p, g, Ys), optionally followed by a
   * two-byte signature scheme id and a length-prefixed signature.
   */
  private static final class DHServerKeyExchangeMessage
    extends HandshakeType.HandshakeMessage
  {
    private final byte[] prime;
    private final byte[] generator;
    private final byte[] publicKey;
    /**
     * True only when the protocol version uses signature schemes, which means a scheme id sits on
     * the wire before the signature.
     */
    private final boolean signed;
    /**
     * Null whenever signed is false.
     */
    private final SignatureScheme scheme;
    /**
     * Null when no signature is sent at all; send, messageLength and toString all branch on this.
     */
    private final byte[] signature;
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[31];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = '1';
        int position = -1;
        int key = 15;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 19;
                        break;
                    case 1:
                        mask = 88;
                        break;
                    case 2:
                        mask = 60;
                        break;
                    case 3:
                        mask = 90;
                        break;
                    case 4:
                        mask = 13;
                        break;
                    case 5:
                        mask = 64;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0091';
            position = -1;
            key = 60;
            lastPart = true;
        }
        strings = decoded;
    }
    
    /**
     * Server-side constructor: it gathers p, g and Ys from the DH key exchange result and signs
     * them when signature credentials are present.
     */
    DHServerKeyExchangeMessage(final HandshakeContext sess) throws IOException {
        super(sess);
        final ServerHandshakeContext serverHandshakeContext = (ServerHandshakeContext)sess;
        DHKeys.DHKeyExchangeResult dhKeyExchangeResult = null;
        Credentials.SignatureCredentials signatureCredentials = null;
        // Scans the results until both kinds have been seen; a DH result that appears again before
        // the credentials replaces the earlier one.
        for (final KeyExchangeResult next : serverHandshakeContext.keyExchangeResults) {
            if (next instanceof DHKeys.DHKeyExchangeResult) {
                dhKeyExchangeResult = (DHKeys.DHKeyExchangeResult)next;
                if (signatureCredentials != null) {
                    break;
                }
            }
            else if (next instanceof Credentials.SignatureCredentials) {
                signatureCredentials = (Credentials.SignatureCredentials)next;
                if (dhKeyExchangeResult != null) {
                    break;
                }
            }
        }
        // A DH result is required because p, g and Ys are read from it; signature credentials are
        // optional.
        if (dhKeyExchangeResult == null) {
            throw serverHandshakeContext.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[2]);
        }
        final DHPublicKey dhPublicKey = dhKeyExchangeResult.key;
        final DHParameterSpec params = dhPublicKey.getParams();
        // Values are stored as unsigned big-endian bytes, matching how the client rebuilds them
        // with new BigInteger(1, ...).
        this.prime = Encodings.toUnsignedBytes(params.getP());
        this.generator = Encodings.toUnsignedBytes(params.getG());
        this.publicKey = Encodings.toUnsignedBytes(dhPublicKey.getY());
        // Without credentials the message carries only the three vectors and no signature fields.
        if (signatureCredentials == null) {
            this.signature = null;
            this.scheme = null;
            this.signed = false;
            return;
        }
        this.signed = serverHandshakeContext.protocolVersion.usesSignatures();
        DualDigestSignature dualDigestSignature;
        if (this.signed) {
            // The scheme is chosen from the local algorithm constraints, the locally supported
            // schemes, the credentials and the version; a null result means no usable scheme and
            // ends the handshake with an internal error.
            final Map.Entry signatureScheme = SignatureScheme.getSignatureScheme(serverHandshakeContext.algorithmConstraints, serverHandshakeContext.localSupportedSchemes, signatureCredentials, serverHandshakeContext.protocolVersion);
            if (signatureScheme == null) {
                throw serverHandshakeContext.conContext.fatal(Alert.INTERNAL_ERROR, strings[6] + signatureCredentials.key.getAlgorithm() + strings[30]);
            }
            this.scheme = (SignatureScheme)signatureScheme.getKey();
            dualDigestSignature = (DualDigestSignature)signatureScheme.getValue();
        }
        else {
            this.scheme = null;
            // Versions without signature schemes fall back to a fixed signature chosen only by the
            // key's algorithm name.
            try {
                dualDigestSignature = createSignature(signatureCredentials.key.getAlgorithm(), signatureCredentials.key);
            }
            catch (final NoSuchAlgorithmException | InvalidKeyException ex) {
                throw serverHandshakeContext.conContext.fatal(Alert.INTERNAL_ERROR, strings[7] + signatureCredentials.key.getAlgorithm(), ex);
            }
        }
        byte[] signatureBytes;
        try {
            // The signature must be computed after p, g and Ys are set, because updateSignature
            // hashes those fields.
            this.updateSignature(dualDigestSignature, serverHandshakeContext.clientRandom.bytes, serverHandshakeContext.serverRandom.bytes);
            signatureBytes = dualDigestSignature.sign();
        }
        catch (SignatureException ex) {
            throw serverHandshakeContext.conContext.fatal(Alert.INTERNAL_ERROR, strings[24] + signatureCredentials.key.getAlgorithm(), ex);
        }
        this.signature = signatureBytes;
    }
    
    /**
     * Client-side constructor: it reads the fields in the same order that send writes them, then
     * checks the DH value and the signature.
     */
    DHServerKeyExchangeMessage(final HandshakeContext handshakeContext, final ByteBuffer byteBuffer) throws IOException {
        super(handshakeContext);
        final ClientHandshakeContext clientHandshakeContext = (ClientHandshakeContext)handshakeContext;
        this.prime = SSLOptions.readVector(byteBuffer);
        this.generator = SSLOptions.readVector(byteBuffer);
        this.publicKey = SSLOptions.readVector(byteBuffer);
        try {
            // The DH value is checked before any signature work, and a rejected value ends the
            // handshake with a handshake failure alert.
            KeyUtil.validate(new DHPublicKeySpec(new BigInteger(1, this.publicKey), new BigInteger(1, this.prime), new BigInteger(1, this.prime)));
        }
        catch (InvalidKeyException ex) {
            throw clientHandshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, strings[13], ex);
        }
        Credentials.DHCredentials dhCredentials = null;
        // Uses the first premaster key holder that is a DHCredentials instance; its key verifies
        // the signature.
        for (final PremasterKeyHolder premasterKeyHolder : clientHandshakeContext.premasterKeyHolders) {
            if (premasterKeyHolder instanceof Credentials.DHCredentials) {
                dhCredentials = (Credentials.DHCredentials)premasterKeyHolder;
                break;
            }
        }
        if (dhCredentials == null) {
            // With no such holder no signature is expected, so any bytes left after the three
            // vectors mean the message is malformed.
            if (byteBuffer.hasRemaining()) {
                throw clientHandshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, strings[9]);
            }
            this.scheme = null;
            this.signature = null;
            this.signed = false;
            return;
        }
        this.signed = clientHandshakeContext.protocolVersion.usesSignatures();
        if (this.signed) {
            // The scheme id is an unsigned 16-bit value; both ids unknown to SignatureScheme and
            // ids not in the client's supported schemes are rejected.
            final int schemeId = SSLOptions.readUint16(byteBuffer);
            this.scheme = SignatureScheme.getById(schemeId);
            if (this.scheme == null) {
                throw clientHandshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, strings[20] + schemeId + strings[1]);
            }
            if (!clientHandshakeContext.supportedSchemes.contains(this.scheme)) {
                throw clientHandshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, strings[3] + this.scheme.name + strings[23]);
            }
        }
        else {
            this.scheme = null;
        }
        // The signature vector is read for both signed and unsigned versions; only the scheme id
        // before it depends on the version.
        this.signature = SSLOptions.readVector(byteBuffer);
        DualDigestSignature value;
        if (this.signed) {
            try {
                value = this.scheme.createSignature(dhCredentials.key);
            }
            catch (final NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException ex) {
                throw clientHandshakeContext.conContext.fatal(Alert.INTERNAL_ERROR, strings[26] + this.scheme.name, ex);
            }
        }
        else {
            try {
                value = createSignature(dhCredentials.key.getAlgorithm(), dhCredentials.key);
            }
            catch (final NoSuchAlgorithmException | InvalidKeyException ex) {
                throw clientHandshakeContext.conContext.fatal(Alert.INTERNAL_ERROR, strings[7] + dhCredentials.key.getAlgorithm(), ex);
            }
        }
        try {
            // The verifier is fed the same randoms and parameter bytes as the signer, so any
            // change to p, g or Ys, or to either random, makes verify return false.
            this.updateSignature(value, clientHandshakeContext.clientRandom.bytes, clientHandshakeContext.serverRandom.bytes);
            if (!value.verify(this.signature)) {
                throw clientHandshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, strings[0]);
            }
        }
        catch (SignatureException ex) {
            throw clientHandshakeContext.conContext.fatal(Alert.HANDSHAKE_FAILURE, strings[15], ex);
        }
    }
    
    @Override
    public HandshakeType handshakeType() {
        return HandshakeType.SERVER_KEY_EXCHANGE;
    }
    
    /**
     * Example: a 256-byte prime, a 1-byte generator, a 256-byte Ys and a 256-byte signature give
     * 2+256+2+1+2+256+2+256, plus SignatureScheme.encodedLength() when signed.
     */
    @Override
    public int messageLength() {
        int n = 0;
        if (this.signature != null) {
            n = 2 + this.signature.length;
            if (this.signed) {
                n += SignatureScheme.encodedLength();
            }
        }
        // Each 2 is the length prefix of one vector and must match what putVector writes in send.
        return 2 + this.prime.length + 2 + this.generator.length + 2 + this.publicKey.length + n;
    }
    
    @Override
    public void send(final HandshakeOutputStream out) throws IOException {
        out.putVector(this.prime);
        out.putVector(this.generator);
        out.putVector(this.publicKey);
        // Returning here keeps the output in step with messageLength, which counts nothing beyond
        // the three vectors when no signature is set.
        if (this.signature == null) {
            return;
        }
        if (this.signed) {
            out.putInt16(this.scheme.id);
        }
        out.putVector(this.signature);
    }
    
    /**
     * Picks one of three formats: no signature, signed with a named scheme, or signature without a
     * scheme.
     */
    @Override
    public String toString() {
        if (this.signature == null) {
            final MessageFormat messageFormat = new MessageFormat(strings[29], Locale.ENGLISH);
            final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
            return messageFormat.format(new Object[] { Encodings.formatDump(hexDumpEncoder.encodeBuffer(this.prime), strings[16]), Encodings.formatDump(hexDumpEncoder.encodeBuffer(this.generator), strings[18]), Encodings.formatDump(hexDumpEncoder.encodeBuffer(this.publicKey), strings[18]) });
        }
        if (this.signed) {
            final MessageFormat messageFormat2 = new MessageFormat(strings[25], Locale.ENGLISH);
            final HexDumpEncoder hexDumpEncoder2 = new HexDumpEncoder();
            return messageFormat2.format(new Object[] { Encodings.formatDump(hexDumpEncoder2.encodeBuffer(this.prime), strings[18]), Encodings.formatDump(hexDumpEncoder2.encodeBuffer(this.generator), strings[18]), Encodings.formatDump(hexDumpEncoder2.encodeBuffer(this.publicKey), strings[18]), this.scheme.name, Encodings.formatDump(hexDumpEncoder2.encodeBuffer(this.signature), strings[18]) });
        }
        final MessageFormat messageFormat3 = new MessageFormat(strings[22], Locale.ENGLISH);
        final HexDumpEncoder hexDumpEncoder3 = new HexDumpEncoder();
        return messageFormat3.format(new Object[] { Encodings.formatDump(hexDumpEncoder3.encodeBuffer(this.prime), strings[18]), Encodings.formatDump(hexDumpEncoder3.encodeBuffer(this.generator), strings[18]), Encodings.formatDump(hexDumpEncoder3.encodeBuffer(this.publicKey), strings[18]), Encodings.formatDump(hexDumpEncoder3.encodeBuffer(this.signature), strings[19]) });
    }
    
    /**
     * Maps a key algorithm name to a fixed DualDigestSignature and initialises it for verifying if
     * given a public key, or for signing otherwise.
     */
    private static DualDigestSignature createSignature(final String s, final Key key) throws NoSuchAlgorithmException, InvalidKeyException {
        int index = -1;
        // A hash-code switch followed by equals, as used for string switches; any name that
        // matches neither constant falls to the default case and throws NoSuchAlgorithmException.
        switch (s.hashCode()) {
            case 67986:
                if (s.equals(strings[14])) {
                    index = 0;
                }
                break;
            case 81440:
                if (s.equals(strings[10])) {
                    index = 1;
                }
                break;
            default:
                break;
        }
        DualDigestSignature dualDigestSignature;
        switch (index) {
            case 0: {
                dualDigestSignature = new DualDigestSignature(strings[11]);
                break;
            }
            case 1: {
                dualDigestSignature = new DualDigestSignature(strings[4]);
                break;
            }
            default: {
                throw new NoSuchAlgorithmException(strings[5] + s);
            }
        }
        if (dualDigestSignature == null) {
            return dualDigestSignature;
        }
        if (key instanceof PublicKey) {
            dualDigestSignature.initVerify2((PublicKey)key);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[17])) {
                SSLLogger.fine(strings[28] + dualDigestSignature + strings[8] + dualDigestSignature.getProvider());
            }
            return dualDigestSignature;
        }
        // Any key that is not a PublicKey is cast to PrivateKey, so callers must pass one of the
        // two.
        dualDigestSignature.initSign2((PrivateKey)key);
        if (SSLLogger.isOn && SSLLogger.isOn(strings[21])) {
            SSLLogger.fine(strings[27] + dualDigestSignature + strings[12] + dualDigestSignature.getProvider());
        }
        return dualDigestSignature;
    }
    
    /**
     * Both signer and verifier feed their signature object through this method, so the signed
     * bytes are the same on both ends; the random arrays are added first, without length prefixes.
     */
    private void updateSignature(final DualDigestSignature dualDigestSignature, final byte[] array, final byte[] array2) throws SignatureException {
        dualDigestSignature.updateBytes(array);
        dualDigestSignature.updateBytes(array2);
        // Each length is written as two bytes, high byte first: a 256-byte prime gives 0x01 then
        // 0x00. Bits above 16 are lost, so each vector is assumed to be at most 65535 bytes.
        dualDigestSignature.update((byte)(this.prime.length >> 8));
        dualDigestSignature.update((byte)(this.prime.length & 0xFF));
        dualDigestSignature.updateBytes(this.prime);
        dualDigestSignature.update((byte)(this.generator.length >> 8));
        dualDigestSignature.update((byte)(this.generator.length & 0xFF));
        dualDigestSignature.updateBytes(this.generator);
        dualDigestSignature.update((byte)(this.publicKey.length >> 8));
        dualDigestSignature.update((byte)(this.publicKey.length & 0xFF));
        dualDigestSignature.updateBytes(this.publicKey);
    }
  }
}
