/*
 * Builds, serializes, parses and checks the ECDHE ServerKeyExchange handshake message. On the
 * server, the producer makes a message from the handshake's ephemeral EC possession and, when an
 * X.509 private credential is present, signs the client random, server random, group id and
 * encoded point with it, then writes the message to the handshake output. On the client, the
 * consumer parses the bytes, checks the curve type, named group and point, verifies the signature
 * with the server certificate's public key, and stores the peer's ephemeral key and group in
 * handshakeCredentials. Both sides feed the signature through updateSignature, so signing and
 * verifying always cover the same byte sequence.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.CryptoPrimitive;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

final class ECDHEServerKeyExchange
{
    /**
     * Shared singletons; neither the consumer nor the producer has instance fields, so all
     * per-connection state arrives through the context argument.
     */
    static final HandshakeConsumer consumer = new ECDHEServerKeyExchangeConsumer();
    static final HandshakeProducer producer = new ECDHEServerKeyExchangeProducer();

    /**
     * One message object, built either from server-side possessions for sending or from received
     * bytes for checking; every field is final and fixed by the constructor.
     */
    private static final class ECDHEServerKeyExchangeMessage extends HandshakeType.HandshakeMessage
    {
        /**
         * The value written as the first byte. send, the parsing constructor and updateSignature
         * use the literal 3 directly, so all four places must agree.
         */
        private static final byte CURVE_TYPE = 3;
        private final NamedGroups.NamedGroup namedGroup;
        /**
         * Encoded ephemeral point; these exact bytes are both put on the wire and fed into the
         * signature.
         */
        private final byte[] publicPoint;
        /**
         * True when the negotiated protocol uses the TLS 1.2+ rules, meaning a signature scheme id
         * comes before the signature; false also for an unsigned message.
         */
        private final boolean signed;
        /**
         * Null when the message is unsigned or when signed is false.
         */
        private final SignatureScheme signatureScheme;
        /**
         * Null only for an unsigned message; send and messageLength use this null to leave out the
         * whole signature part.
         */
        private final byte[] signature;
        /**
         * On the server this is its own ephemeral key; on the client it is the peer's key rebuilt
         * from publicPoint and the group's curve parameters.
         */
        private final ECPublicKey publicKey;
        /**
         * Message texts and algorithm names used by this class, filled once by the static block
         * below.
         */
        private static final String[] strings;

        // Decodes the obfuscated string table.
        static
        {
            // At class load each entry's characters are XORed with one of five key values chosen
            // by position modulo 5, and the results are interned into strings.
            String[] encoded = {
                    "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "",
                    "", "", "", "", "", "", ""
            };
            String[] decoded = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                int pos = 0;
                do {
                    int mask;
                    switch (pos % 5)
                    {
                        case 0:
                            mask = 10; break;
                        case 1:
                            mask = 41; break;
                        case 2:
                            mask = 118; break;
                        case 3:
                            mask = 90; break;
                        default:
                            mask = 3;
                    }
                    chars[pos] = (char)(chars[pos] ^ mask);
                    pos++;
                } while (pos < chars.length);
                decoded[index] = new String(chars).intern();
            }
            strings = decoded;
        }

        /**
         * Server-side constructor: needs a ServerHandshakeContext whose possessions include an
         * ECDHE possession and whose client and server randoms are already set, because the
         * signature covers them.
         */
        ECDHEServerKeyExchangeMessage(ConnectionContext paramConnectionContext) throws IOException {
            super(paramConnectionContext);
            ServerHandshakeContext localServerHandshakeContext = (ServerHandshakeContext)paramConnectionContext;
            ECPublicKeyExtension.ECDHEPossession localECPublicKeyExtension = null;
            X509Authentication.PrivateCredential localPrivateCredential = null;
            // The scan stops once both an ECDHE possession and a private credential have been
            // seen. Until then, a later entry of the same kind replaces an earlier one.
            Iterator localIterator1 = localServerHandshakeContext.handshakePossessions.iterator();
            while (localIterator1.hasNext())
            {
                HelloExtension localHelloExtension = (HelloExtension)localIterator1.next();
                if ((localHelloExtension instanceof ECPublicKeyExtension.ECDHEPossession))
                {
                    localECPublicKeyExtension = (ECPublicKeyExtension.ECDHEPossession)localHelloExtension;
                    if (localPrivateCredential != null) {
                        break;
                    }
                } else if ((localHelloExtension instanceof X509Authentication.PrivateCredential)) {
                    localPrivateCredential = (X509Authentication.PrivateCredential)localHelloExtension;
                    if (localECPublicKeyExtension != null) {
                        break;
                    }
                }
            }
            // Without an ephemeral EC key nothing can be sent, so the handshake ends with an
            // illegal_parameter alert.
            if (localECPublicKeyExtension == null) {
                throw localServerHandshakeContext.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[41]);
            }
            this.publicKey = localECPublicKeyExtension.publicKey;

            ECParameterSpec localECParameterSpec = this.publicKey.getParams();
            ECPoint localECPoint = this.publicKey.getW();
            // The point is encoded against the key's curve; the same bytes are later signed and
            // sent.
            this.publicPoint = CryptoFactory.encodePoint(localECPoint, localECParameterSpec.getCurve());
            // The group is looked up from the key's parameters and must have an OID; a curve that
            // maps to no group, or to a group without an OID, ends the handshake.
            this.namedGroup = NamedGroups.NamedGroup.valueOf(localECParameterSpec);
            if ((this.namedGroup == null) || (this.namedGroup.oid == null)) {
                throw localServerHandshakeContext.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[39] + localECParameterSpec);
            }
            // No certificate key means an anonymous exchange: signature and scheme stay null, so
            // send and messageLength leave out the signature part.
            if (localPrivateCredential == null)
            {
                this.signature = null;
                this.signatureScheme = null;
                this.signed = false;
            } else {
                // Under TLS 1.2+ the scheme is chosen from the peer's requested list; for older
                // protocols the signature algorithm comes from the private key's algorithm name.
                this.signed = localServerHandshakeContext.negotiatedProtocol.useTLS12PlusSpec();

                DualDigestSignature localObject;
                if (this.signed)
                {
                    // Picks a scheme and an initialized signer that suit the private key, the
                    // algorithm constraints and the peer's requested schemes; null means no
                    // combination fits, which is an internal error rather than a peer fault.
                    Map.Entry localObject1 = SignatureScheme.getSignerOfPreferableAlgorithm(localServerHandshakeContext.algorithmConstraints,
                            localServerHandshakeContext.peerRequestedSignatureSchemes, localPrivateCredential, localServerHandshakeContext.negotiatedProtocol);

                    if (localObject1 == null) {
                        throw localServerHandshakeContext.conContext.fatal(AlertDescription.INTERNAL_ERROR,
                                strings[37] + localPrivateCredential
                                        .privateKey.getAlgorithm() + strings[38]);
                    }
                    this.signatureScheme = ((SignatureScheme)localObject1.getKey());

                    localObject = ((DualDigestSignature)localObject1.getValue());
                } else {
                    this.signatureScheme = null;
                    try
                    {
                        // Older protocols carry no scheme id, so createSignature chooses the
                        // signer only from the key algorithm and initializes it for signing.
                        localObject = createSignature(localPrivateCredential.privateKey.getAlgorithm(), localPrivateCredential.privateKey);
                    }
                    catch (NoSuchAlgorithmException|InvalidKeyException localNoSuchAlgorithmException)
                    {
                        throw localServerHandshakeContext.conContext.fatal(AlertDescription.INTERNAL_ERROR,
                                strings[40] + localPrivateCredential.privateKey.getAlgorithm(),
                                localNoSuchAlgorithmException);
                    }
                }
                try
                {
                    // Signs client random, server random, curve type, group id and point, in that
                    // order; the client recomputes this same sequence to verify.
                    updateSignature(localObject, localServerHandshakeContext.clientHelloRandom.randomBytes,
                            localServerHandshakeContext.serverHelloRandom.randomBytes, this.namedGroup.id, this.publicPoint);

                    this.signature = localObject.sign();
                }
                catch (SignatureException localSignatureException)
                {
                    throw localServerHandshakeContext.conContext.fatal(AlertDescription.INTERNAL_ERROR,
                            strings[36] + localPrivateCredential.privateKey.getAlgorithm(),
                            localSignatureException);
                }
            }
        }

        /**
         * Client-side constructor: reads from the buffer's current position in wire order. Any
         * check that fails raises a fatal alert through conContext instead of returning a partial
         * message.
         */
        ECDHEServerKeyExchangeMessage(ConnectionContext paramConnectionContext, ByteBuffer paramByteBuffer) throws IOException
        {
            super(paramConnectionContext);
            ClientHandshakeContext localClientHandshakeContext = (ClientHandshakeContext)paramConnectionContext;
            // Only the curve type 3 form is accepted; any other first byte is an
            // illegal_parameter.
            byte b1 = (byte)ByteVectors.getInt8(paramByteBuffer);
            if (b1 != 3)
            {
                throw localClientHandshakeContext.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[32] + b1);
            }
            int i = ByteVectors.getInt16(paramByteBuffer);
            // The group id is checked in three steps: it must be known, allowed by
            // NamedGroupPolicy, and have an OID so that curve parameters can be found.
            this.namedGroup = NamedGroups.NamedGroup.valueOf(i);
            if (this.namedGroup == null)
            {
                throw localClientHandshakeContext.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[29] + i);
            }
            if (!NamedGroups.NamedGroupPolicy.isSupported(this.namedGroup))
            {
                throw localClientHandshakeContext.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[21] + this.namedGroup);
            }
            if (this.namedGroup.oid == null)
            {
                throw localClientHandshakeContext.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[22] + this.namedGroup);
            }
            // A null result means no curve parameters are available for this OID, which is also
            // treated as an illegal parameter.
            ECParameterSpec localECParameterSpec = CryptoFactory.getECParameterSpec(this.namedGroup.oid);
            if (localECParameterSpec == null)
            {
                throw localClientHandshakeContext.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[27] + this.namedGroup);

            }
            // One-byte length prefix, so the point is at most 255 bytes; an empty vector is
            // rejected before decoding is tried.
            this.publicPoint = ByteVectors.getBytes8(paramByteBuffer);
            if (this.publicPoint.length == 0)
            {
                throw localClientHandshakeContext.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[19] + this.namedGroup);
            }
            try
            {
                // Decoding the point and building the key share one handler, so a bad encoding, an
                // unknown key factory or an invalid key spec all give an illegal_parameter alert
                // naming the group.
                ECPoint localObject = CryptoFactory.decodePoint(this.publicPoint, localECParameterSpec.getCurve());

                this.publicKey = (ECPublicKey)CryptoFactory.getKeyFactory(strings[24])
                        .generatePublic(new ECPublicKeySpec(localObject, localECParameterSpec));
            }
            catch (NoSuchAlgorithmException|InvalidKeySpecException|IOException localNoSuchAlgorithmException)
            {
                throw localClientHandshakeContext.conContext.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[33] + this.namedGroup, localNoSuchAlgorithmException);
            }
            // The first X.509 public credential is taken; it is the server certificate key that
            // must have made the signature.
            X509Authentication.PublicCredential localObject = null;
            Iterator localObject1 = localClientHandshakeContext.handshakeCredentials.iterator();
            while (((Iterator)localObject1).hasNext())
            {
                ClientCredential clientCredential = (ClientCredential)((Iterator)localObject1).next();
                if ((clientCredential instanceof X509Authentication.PublicCredential))
                {
                    localObject = (X509Authentication.PublicCredential)clientCredential;
                    break;
                }
            }
            // With no server certificate the message must end after the point; any bytes left over
            // mean a signature that cannot be checked, so the handshake fails.
            if (localObject == null)
            {
                if (!paramByteBuffer.hasRemaining())
                {
                    this.signatureScheme = null;
                    this.signature = null;
                    this.signed = false;


                    return;
                }
                throw localClientHandshakeContext.conContext.fatal(AlertDescription.HANDSHAKE_FAILURE, strings[30]);
            }

            // When there is a certificate, a signature is always expected; signed only decides
            // whether a scheme id comes first.
            this.signed = localClientHandshakeContext.negotiatedProtocol.useTLS12PlusSpec();
            if (this.signed)
            {
                // The scheme id must name a known scheme and also be one this side advertised in
                // localSupportedSignAlgs; otherwise handshake_failure.
                int j = ByteVectors.getInt16(paramByteBuffer);
                this.signatureScheme = SignatureScheme.valueOf(j);
                if (this.signatureScheme == null)
                {
                    throw localClientHandshakeContext.conContext.fatal(AlertDescription.HANDSHAKE_FAILURE, strings[25] + j + strings[23]);
                }
                if (!localClientHandshakeContext.localSupportedSignAlgs.contains(this.signatureScheme))
                {
                    throw localClientHandshakeContext.conContext.fatal(AlertDescription.HANDSHAKE_FAILURE, strings[20]
                            + this.signatureScheme.name + strings[34]);

                }
            }
            else
            {
                this.signatureScheme = null;
            }
            // Two-byte length prefix; the signature is read whether or not a scheme id came before
            // it.
            this.signature = ByteVectors.getBytes16(paramByteBuffer);
            DualDigestSignature localDualDigestSignature;
            if (this.signed) {
                try
                {
                    // The verifier is keyed with the certificate's public key, not with the
                    // ephemeral key just parsed.
                    localDualDigestSignature = this.signatureScheme.getVerifier(localObject.publicKey);
                }
                catch (NoSuchAlgorithmException|InvalidKeyException|InvalidAlgorithmParameterException localNoSuchAlgorithmException3)
                {
                    throw localClientHandshakeContext.conContext.fatal(AlertDescription.INTERNAL_ERROR, strings[26] + this.signatureScheme.name, localNoSuchAlgorithmException3);
                }
            } else {
                try
                {
                    // Older protocols pick the verifier from the certificate key's algorithm name,
                    // as the server picked its signer from its private key.
                    localDualDigestSignature = createSignature(localObject.publicKey.getAlgorithm(), localObject.publicKey);
                }
                catch (NoSuchAlgorithmException|InvalidKeyException localNoSuchAlgorithmException2)
                {
                    throw localClientHandshakeContext.conContext.fatal(AlertDescription.INTERNAL_ERROR, strings[35] + localObject.publicKey.getAlgorithm(), localNoSuchAlgorithmException2);
                }
            }
            try
            {
                // Must feed the same values, in the same order, as the server-side constructor, or
                // valid signatures would fail.
                updateSignature(localDualDigestSignature, localClientHandshakeContext.clientHelloRandom.randomBytes, localClientHandshakeContext.serverHelloRandom.randomBytes, this.namedGroup.id, this.publicPoint);


                // A false result and a SignatureException both end the handshake with
                // handshake_failure.
                if (!localDualDigestSignature.verify(this.signature)) {
                    throw localClientHandshakeContext.conContext.fatal(AlertDescription.HANDSHAKE_FAILURE, strings[31]);
                }
            }
            catch (SignatureException localSignatureException)
            {
                throw localClientHandshakeContext.conContext.fatal(AlertDescription.HANDSHAKE_FAILURE, strings[28], localSignatureException);
            }
        }


        /**
         * Counts curve type (1), group id (2), point length byte (1) and point, plus a 2-byte
         * length and the signature when present, plus the scheme id size when signed. For example,
         * a 65-byte point and a 71-byte signature give 1+2+1+65+2+71 = 142 bytes, plus
         * sizeInRecord when signed.
         */
        @Override
        public int messageLength() {
            int i = 0;
            if (this.signature != null) {
                i = 2 + this.signature.length;
                if (this.signed) {
                    i += SignatureScheme.sizeInRecord();
                }
            }

            return 1 + 2 + 1 + this.publicPoint.length + i;
        }


        @Override
        public HandshakeType handshakeType() {
            return HandshakeType.SERVER_KEY_EXCHANGE;
        }


        /**
         * Writes fields in the order the parsing constructor reads them; an unsigned message stops
         * right after the point.
         */
        @Override
        public void send(HandshakeOutputStream paramHandshakeOutputStream) throws IOException {
            paramHandshakeOutputStream.putInt8(3);
            paramHandshakeOutputStream.putInt16(this.namedGroup.id);
            paramHandshakeOutputStream.putBytes8(this.publicPoint);
            if (this.signature == null) {
                return;
            }
            if (this.signed) {
                paramHandshakeOutputStream.putInt16(this.signatureScheme.id);
            }
            paramHandshakeOutputStream.putBytes16(this.signature);
        }


        /**
         * Picks one of three formats: signed with a scheme name, signature without a scheme (older
         * protocols), or unsigned with only group and point.
         */
        @Override
        public String toString() {
            if (this.signed) {
                Object localObject = new MessageFormat(strings[18], Locale.ENGLISH);
                HexDumpEncoder localHexDumpEncoder = new HexDumpEncoder();
                return ((MessageFormat)localObject).format(new Object[] { this.namedGroup.name, HexFormatter.indent(localHexDumpEncoder.encodeBuffer(this.publicPoint), strings[13]), this.signatureScheme.name, HexFormatter.indent(localHexDumpEncoder.encodeBuffer(this.signature), strings[17]) });
            }
            if (this.signature != null) {
                Object localObject = new MessageFormat(strings[11], Locale.ENGLISH);
                HexDumpEncoder localHexDumpEncoder = new HexDumpEncoder();
                return ((MessageFormat)localObject).format(new Object[] { this.namedGroup.name, HexFormatter.indent(localHexDumpEncoder.encodeBuffer(this.publicPoint), strings[12]), HexFormatter.indent(localHexDumpEncoder.encodeBuffer(this.signature), strings[16]) });
            }


            Object localObject = new MessageFormat(strings[14], Locale.ENGLISH);
            HexDumpEncoder localHexDumpEncoder = new HexDumpEncoder();
            return ((MessageFormat)localObject).format(new Object[] { this.namedGroup.name, HexFormatter.indent(localHexDumpEncoder.encodeBuffer(this.publicPoint), strings[15]) });
        }

        /**
         * Makes a signer or verifier for protocols that carry no scheme id. A public key
         * initializes it for verifying and any other key for signing; a name not matched below
         * throws NoSuchAlgorithmException.
         */
        private static DualDigestSignature createSignature(String paramString, Key paramKey)
                throws NoSuchAlgorithmException, InvalidKeyException {
            int index = -1;
            // A switch on the hash code is only a fast first filter; equals then confirms the
            // name, so a hash collision still falls to the default.
            switch (paramString.hashCode()) {
                case 2206:
                    if (paramString.equals(strings[4])) {
                        index = 0;
                    }
                    break;
                case 81440:
                    if (paramString.equals(strings[5])) {
                        index = 1;
                    }
                    break;
                default:
                    break;
            }
            DualDigestSignature localDualDigestSignature1;
            switch (index) {
                case 0:
                    localDualDigestSignature1 = new DualDigestSignature(strings[6]);
                    break;
                case 1:
                    localDualDigestSignature1 = new DualDigestSignature(strings[2]);
                    break;
                default:
                    throw new NoSuchAlgorithmException(strings[7] + paramString);
            }



            // Logging happens only when SSLLogger is on and the matching category is enabled.
            if (localDualDigestSignature1 != null) {
                if ((paramKey instanceof PublicKey)) {
                    localDualDigestSignature1.initVerify((PublicKey)paramKey);

                    if (SSLLogger.isOn) {
                        if (SSLLogger.isOn(strings[3])) {
                            SSLLogger.fine(strings[9] + localDualDigestSignature1 + strings[0] + localDualDigestSignature1.getProvider());
                        }
                    }
                } else {
                    localDualDigestSignature1.initSign((PrivateKey)paramKey);

                    if (SSLLogger.isOn) {
                        if (SSLLogger.isOn(strings[8])) {
                            SSLLogger.fine(strings[10]
                                    + localDualDigestSignature1 + strings[1] + localDualDigestSignature1.getProvider());
                        }
                    }
                }
            }
            return localDualDigestSignature1;
        }
        /**
         * Feeds client random, server random, byte 3, the group id as two big-endian bytes, then a
         * one-byte point length and the point. For id 0x0102 and a 65-byte point the middle bytes
         * are 0x03, 0x01, 0x02, 0x41.
         */
        private static void updateSignature(DualDigestSignature paramDualDigestSignature, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt, byte[] paramArrayOfByte3) throws SignatureException {
            paramDualDigestSignature.update(paramArrayOfByte1);
            paramDualDigestSignature.update(paramArrayOfByte2);
            paramDualDigestSignature.update((byte)3);
            paramDualDigestSignature.update((byte)(paramInt >> 8 & 0xFF));
            paramDualDigestSignature.update((byte)(paramInt & 0xFF));
            // The length is cut to one byte, matching the one-byte prefix that putBytes8 and
            // getBytes8 use for the point.
            paramDualDigestSignature.update((byte)paramArrayOfByte3.length);
            paramDualDigestSignature.update(paramArrayOfByte3);
        }
    }

    /**
     * Server-side step that builds the message and writes it to the handshake output stream.
     */
    private static final class ECDHEServerKeyExchangeProducer implements HandshakeProducer
    {
        private static final String[] strings;

        @Override
        public byte[] produce(HandshakeContext paramConnectionContext, HandshakeType.HandshakeMessage paramHandshakeMessage)
                throws IOException
        {
            ServerHandshakeContext localServerHandshakeContext = (ServerHandshakeContext)paramConnectionContext;

            // All key lookup and signing happen in this constructor, so a failure raises its fatal
            // alert before anything is written.
            ECDHEServerKeyExchange.ECDHEServerKeyExchangeMessage ecdheServerKeyExchangeMessage = new ECDHEServerKeyExchange.ECDHEServerKeyExchangeMessage(localServerHandshakeContext);

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(strings[0])) {
                    SSLLogger.fine(strings[1], ecdheServerKeyExchangeMessage);
                }
            }
            // Writes the message to handshakeOutput and flushes it at once.
            ecdheServerKeyExchangeMessage.write(localServerHandshakeContext.handshakeOutput);


            localServerHandshakeContext.handshakeOutput.flush();


            // Returns null rather than encoded bytes, because the message has already gone
            // straight to handshakeOutput.
            return null;
        }

        // Decodes the obfuscated string table.
        static
        {
            // Fills this producer's own strings table at class load in the same way, with its own
            // five key values.
            String[] encoded = { "", "" };
            String[] decoded = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                int pos = 0;
                do {
                    int mask;
                    switch (pos % 5)
                    {
                        case 0:
                            mask = 17; break;
                        case 1:
                            mask = 95; break;
                        case 2:
                            mask = 65; break;
                        case 3:
                            mask = 51; break;
                        default:
                            mask = 14;
                    }
                    chars[pos] = (char)(chars[pos] ^ mask);
                    pos++;
                } while (pos < chars.length);
                decoded[index] = new String(chars).intern();
            }
            strings = decoded;
        }
    }


    /**
     * Client-side step that parses and checks the received message and records the server's
     * ephemeral key.
     */
    private static final class ECDHEServerKeyExchangeConsumer implements HandshakeConsumer
    {
        private static final String[] strings;

        @Override
        public void consume(HandshakeContext paramConnectionContext, ByteBuffer paramByteBuffer)
                throws IOException
        {
            ClientHandshakeContext localClientHandshakeContext = (ClientHandshakeContext)paramConnectionContext;

            // Parsing includes signature verification, so a message that gets past this line is
            // already authenticated when a certificate is present.
            ECDHEServerKeyExchange.ECDHEServerKeyExchangeMessage localECDHEServerKeyExchangeMessage = new ECDHEServerKeyExchange.ECDHEServerKeyExchangeMessage(localClientHandshakeContext, paramByteBuffer);

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(strings[1])) {
                    SSLLogger.fine(strings[0], localECDHEServerKeyExchangeMessage);

                }
            }

            // Even a validly signed key is refused if the algorithm constraints do not permit it
            // for key agreement, giving an insufficient_security alert.
            if (!localClientHandshakeContext.algorithmConstraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), localECDHEServerKeyExchangeMessage.publicKey))
            {



                throw localClientHandshakeContext.conContext.fatal(AlertDescription.INSUFFICIENT_SECURITY, strings[2]);
            }

            // Records the peer's ephemeral key with its named group in handshakeCredentials.
            localClientHandshakeContext.handshakeCredentials.add(new ECPublicKeyExtension.ECDHEPublicKeyInfo(localECDHEServerKeyExchangeMessage.publicKey, localECDHEServerKeyExchangeMessage.namedGroup));
        }


        // Decodes the obfuscated string table.
        static
        {
            // Fills this consumer's own strings table at class load in the same way, with its own
            // five key values.
            String[] encoded = { "", "", "" };
            String[] decoded = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                int pos = 0;
                do {
                    int mask;
                    switch (pos % 5)
                    {
                        case 0:
                            mask = 58; break;
                        case 1:
                            mask = 12; break;
                        case 2:
                            mask = 7; break;
                        case 3:
                            mask = 59; break;
                        default:
                            mask = 124;
                    }
                    chars[pos] = (char)(chars[pos] ^ mask);
                    pos++;
                } while (pos < chars.length);
                decoded[index] = new String(chars).intern();
            }
            strings = decoded;
        }
    }
}
