/*
 * Round-trips handshake messages and hello extensions through the record layer. Each write goes
 * through HandshakeOutput into an OutputRecord whose transport is a sender HandshakeHash. The wire
 * bytes, less the 5-byte record header, are fed to a HandshakeInput tied to a receiver hash, and
 * the readers parse them back. Tests compare written and read fields, refuse truncated or
 * malformed input and check that both hashes hold the same transcript. They follow DH, ECDH,
 * Finished and certificate reading to where hidden names stop them, and check signature and curve
 * choice under disabled-algorithm constraints and Suite B modes.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmConstraints;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

import com.ibm.HiddenNameStop;
import com.ibm.jsse2.util.TestCerts;
import com.ibm.security.util.AlgorithmDecomposer;
import com.ibm.security.util.DisabledAlgorithmConstraints;

class HandshakeLayerTest {

    /**
     * One generator is shared for hello randoms, session ids and the EC agreement constructor.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Lets sent() take any writer, such as extensions::write or the message loop in wire().
     */
    interface Writing {
        void writeTo(HandshakeOutput out) throws Exception;
    }

    // Writes as the handshakers do: into a plain handshake record whose transport is the sender's hash; a reader
    // gets the record's body less its last cut bytes.
    private static HandshakeInput sent(HandshakeHash sender, HandshakeHash receiver, int cut, Writing writing)
            throws Exception {
        // Content type 22 is handshake, so the record carries handshake bytes only.
        OutputRecord record = new OutputRecord((byte) 22);
        record.setProtocolVersion(ProtocolVersion.TLS12);
        record.setTransport(sender);
        HandshakeOutput out = new HandshakeOutput(record);
        writing.writeTo(out);
        // The flush moves what HandshakeOutput holds into the record before it is sealed with the
        // empty MAC and the null cipher, so the record body is the plain handshake bytes.
        out.flush();
        record.writeMessage(MacCalculator.EMPTY, BulkCipher.nullCipher);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        record.sendRecord(wire, false, null);
        HandshakeInput in = new HandshakeInput(receiver);
        // The offset 5 skips the record header (type, two version bytes, two length bytes). The
        // length drops cut bytes from the end, so cut 1 leaves the declared lengths one byte
        // longer than the data.
        in.incomingRecord(wire.toByteArray(), 5, wire.size() - 5 - cut);
        return in;
    }

    private static HandshakeInput sent(HelloExtensions extensions, HandshakeHash sender, HandshakeHash receiver, int cut)
            throws Exception {
        // The extension list is written on its own, without a handshake message header.
        return sent(sender, receiver, cut, extensions::write);
    }

    private static HelloExtensions allExtensions() throws Exception {
        HelloExtensions extensions = new HelloExtensions();
        extensions.add(new ServerNameExtension(List.of(new SNIHostName("server.example"))));
        extensions.add(new SignatureAlgorithmsExtension(List.of(
                SignatureAndHashAlgorithm.valueOf(4, 1, 1), SignatureAndHashAlgorithm.valueOf(2, 3, 2))));
        extensions.add(CurveIds.DEFAULT);
        extensions.add(EcPointFormats.DEFAULT);
        extensions.add(new RenegotiationInfo(new byte[] {1, 2, 3}, new byte[] {4, 5, 6}));
        extensions.add(new SessionTicketMessage());
        extensions.add(ExtendedMasterSecretExtension.DEFAULT);
        return extensions;
    }

    @Test
    void helloExtensionsWrittenAreReadBackIntoEqualFields() throws Exception {
        // Both hashes are fresh, and cut 0 passes the whole body to the reader.
        HandshakeInput in = sent(allExtensions(), new HandshakeHash(), new HandshakeHash(), 0);
        HelloExtensions read = new HelloExtensions(in);
        // available() of 0 shows the reader consumed exactly what was written.
        assertEquals(0, in.available());
        assertEquals(allExtensions().length(), read.length());
        assertTrue(read.get(ExtensionType.SERVER_NAME).toString().endsWith(
                ": " + List.of(new SNIHostName("server.example"))));
        SignatureAlgorithmsExtension algorithms = (SignatureAlgorithmsExtension) read.get(ExtensionType.SIGNATURE_ALGORITHMS);
        assertEquals("[SHA256withRSA, SHA1withECDSA]", algorithms.getSignAlgorithms().toString());
        assertArrayEquals(new int[] {23, 24, 25}, ((CurveIds) read.get(ExtensionType.ELLIPTIC_CURVES)).getCurveIds());
        RenegotiationInfo info = (RenegotiationInfo) read.get(ExtensionType.RENEGOTIATION_INFO);
        // The two arrays given to the constructor come back joined as one value, 1 to 6.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, info.getRenegotiatedConnection());
        assertTrue(read.get(ExtensionType.SESSION_TICKET) instanceof SessionTicketMessage);
        assertTrue(read.get(ExtensionType.EXTENDED_MASTER_SECRET) instanceof ExtendedMasterSecretExtension);
        assertNotNull(read.get(ExtensionType.EC_POINT_FORMATS));
    }

    @Test
    void truncatedOrMalformedExtensionsAreRefused() throws Exception {
        // With its last byte cut, the list's declared length runs past the data, so parsing must
        // fail.
        HandshakeInput truncated = sent(allExtensions(), new HandshakeHash(), new HandshakeHash(), 1);
        assertThrows(SSLProtocolException.class, () -> new HelloExtensions(truncated));

        // A session ticket that carries data is refused, as the session-ticket extension says.
        HandshakeInput withTicket = new HandshakeInput(new HandshakeHash());
        // The layout is list length 5, type 35, data length 1, then one data byte 9: a ticket
        // extension with a non-empty body.
        byte[] ticket = {0, 5, 0, 35, 0, 1, 9};
        withTicket.incomingRecord(ticket, 0, ticket.length);
        assertThrows(SSLProtocolException.class, () -> new HelloExtensions(withTicket));
    }

    @Test
    void unknownExtensionIsKeptWithItsType() throws Exception {
        HandshakeInput in = new HandshakeInput(new HandshakeHash());
        // The layout is list length 6, type 0x1234, data length 2, then the data 7, 7; length()
        // gives 8 because it counts the 2-byte list length as well.
        byte[] unknown = {0, 6, 0x12, 0x34, 0, 2, 7, 7};
        in.incomingRecord(unknown, 0, unknown.length);
        HelloExtensions read = new HelloExtensions(in);
        assertEquals(0x1234, read.list().get(0).type.id);
        assertEquals(8, read.length());
    }

    @Test
    void bothSidesHashTheSameTranscript() throws Exception {
        HandshakeHash sender = new HandshakeHash();
        HandshakeHash receiver = new HandshakeHash();
        HandshakeInput in = sent(allExtensions(), sender, receiver, 0);
        new HelloExtensions(in);
        // updateHash adds the bytes just read to the receiver's hash, so both transcripts hold the
        // same extensions before they are compared.
        in.updateHash();
        // The PRF hash must be set on both sides before getFinishedHash, and to the same
        // algorithm, or the results could not match.
        sender.setPrfHashAlgorithm("SHA-256");
        receiver.setPrfHashAlgorithm("SHA-256");
        assertArrayEquals(sender.getFinishedHash(), receiver.getFinishedHash());
        assertArrayEquals(sender.getMD5().digest(), receiver.getMD5().digest());
        assertArrayEquals(sender.getMessages(), receiver.getMessages());

        // A reset starts a new transcript; before TLS 1.2 the messages are no longer kept.
        receiver.reset();
        // After the reset the receiver's SHA starts empty while the sender's still holds the
        // transcript, so the digests differ.
        assertFalse(Arrays.equals(sender.getSHA().digest(), receiver.getSHA().digest()));
        sender.setProtocolVersion(ProtocolVersion.TLS11);
        assertThrows(NullPointerException.class, sender::getMessages);
    }

    @Test
    void dhKeyExchangeStopsAtItsHiddenGroupPrimes() {
        // DHKeyExchange's class init parses its group primes from the empty string table
        HiddenNameStop.assertStopsInStaticInit("DHKeyExchange", "Zero length BigInteger",
                () -> new DHKeyExchange(BigInteger.valueOf(23), BigInteger.valueOf(5)));
    }

    @Test
    void dhPublicValueHeaderLengthMatchesItsBody() throws Exception {
        HandshakeInput empty = new HandshakeInput(new HandshakeHash());
        // Two zero bytes are a public value of length zero.
        empty.incomingRecord(new byte[] {0, 0}, 0, 2);
        HandshakeInput in = wire(new HandshakeHash(), new HandshakeHash(), new DHPublicValue(empty),
                new DHPublicValue(BigInteger.valueOf(0x1234)));
        // The empty value writes a message of type 16 with a zero-length body; the 0x1234 value
        // that follows writes four bytes: a 2-byte length and the 2 value bytes.
        assertEquals(0, header(in, 16));
        assertEquals(4, header(in, 16));
        assertEquals(BigInteger.valueOf(0x1234), new DHPublicValue(in).getPublicValue());
    }

    /**
     * Each message writes its body and then finishMessage, so several messages follow one another
     * in a single record, each with its own header.
     */
    private static HandshakeInput wire(HandshakeHash sender, HandshakeHash receiver, HandshakeMessage... messages)
            throws Exception {
        return sent(sender, receiver, 0, out -> {
            for (HandshakeMessage message : messages) {
                message.writeMessage(out);
                out.finishMessage();
            }
        });
    }

    /**
     * Reads the 1-byte type and the 3-byte body length and leaves the input at the start of the
     * body, which is where the reading constructors expect it.
     */
    private static int header(HandshakeInput in, int type) throws Exception {
        assertEquals(type, in.getInt8());
        return in.getInt24();
    }

    @Test
    void clientHelloRoundTrip() throws Exception {
        CipherSuiteList suites = new CipherSuiteList(new String[] {
                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA"});
        HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(RANDOM, ProtocolVersion.TLS12,
                new SessionId(true, RANDOM), suites);
        hello.setServerNames(List.of(new SNIHostName("server.example")));
        hello.setSignatureAlgorithms(List.of(SignatureAndHashAlgorithm.valueOf(4, 3, 0)));
        HandshakeInput in = wire(new HandshakeHash(), new HandshakeHash(), hello);
        // The header must be read first; the constructor gets the body length and reads from the
        // body.
        HandshakeMessage.ClientHello read = new HandshakeMessage.ClientHello(in, header(in, 1));
        assertEquals(0, in.available());
        assertSame(ProtocolVersion.TLS12, read.protocolVersion);
        assertArrayEquals(hello.random.bytes, read.random.bytes);
        assertEquals(hello.sessionId, read.sessionId);
        assertArrayEquals(suites.getNames(), read.getCipherSuites().getNames());
        // The single compression method 0 is the null method.
        assertArrayEquals(new byte[] {0}, read.compressionMethods);
        // an EC suite brings the curves and extended master secret with it
        assertArrayEquals(new int[] {23, 24, 25}, ((CurveIds) read.extensions.get(ExtensionType.ELLIPTIC_CURVES)).getCurveIds());
        assertNotNull(read.extensions.get(ExtensionType.EXTENDED_MASTER_SECRET));
        assertNotNull(read.extensions.get(ExtensionType.SERVER_NAME));
        // The extension lengths match, so reading neither adds nor drops an extension.
        assertEquals(hello.extensions.length(), read.extensions.length());
    }

    @Test
    void serverHelloRoundTripsAndCertificateReadingStopsAtHiddenFactoryName() throws Exception {
        HandshakeMessage.ServerHello hello = new HandshakeMessage.ServerHello();
        hello.protocolVersion = ProtocolVersion.TLS11;
        hello.random = new HelloRandom(RANDOM);
        // A zero-length session id, checked as length 0 after reading.
        hello.sessionId = new SessionId(new byte[0]);
        hello.cipherSuite = CipherSuite.valueOf("TLS_RSA_WITH_AES_128_CBC_SHA");
        hello.extensions.add(new RenegotiationInfo(new byte[0]));
        HandshakeMessage.CertificateMessage certificate =
                new HandshakeMessage.CertificateMessage(new X509Certificate[] {TestCerts.leaf, TestCerts.ca});
        HandshakeInput in = wire(new HandshakeHash(), new HandshakeHash(), hello, certificate);

        HandshakeMessage.ServerHello read = new HandshakeMessage.ServerHello(in, header(in, 2));
        assertSame(ProtocolVersion.TLS11, read.protocolVersion);
        assertArrayEquals(hello.random.bytes, read.random.bytes);
        assertEquals(0, read.sessionId.length());
        assertSame(hello.cipherSuite, read.cipherSuite);
        assertNotNull(read.extensions.get(ExtensionType.RENEGOTIATION_INFO));

        // 014:HandshakeMessage CertificateMessage(HandshakeInput): CertificateFactory.getInstance(strings[1], strings[0])
        assertEquals(certificate.getBodyLength(), header(in, 11));
        assertThrows(IllegalArgumentException.class, () -> new HandshakeMessage.CertificateMessage(in));
    }

    @Test
    void finishedOfOneSideIsVerifiedByTheOther() throws Exception {
        HandshakeHash client = new HandshakeHash();
        HandshakeHash server = new HandshakeHash();
        CipherSuite suite = CipherSuite.valueOf("TLS_RSA_WITH_AES_128_CBC_SHA");
        SecretKeySpec master = new SecretKeySpec(new byte[48], "TlsMasterSecret");
        HandshakeMessage.Finished sent = new HandshakeMessage.Finished(ProtocolVersion.SSL3, client, 1, master, suite);
        HandshakeInput in = wire(new HandshakeHash(), new HandshakeHash(), sent);
        // SSL3 verify data is 36 bytes: an MD5 result of 16 bytes plus a SHA-1 result of 20.
        assertEquals(36, header(in, 20));
        HandshakeMessage.Finished read = new HandshakeMessage.Finished(ProtocolVersion.SSL3, in, suite);
        // The server hash, like the client hash, has seen no messages, so the same sender value
        // and master secret verify, and a different master secret does not.
        assertTrue(read.verify(server, 1, master));
        assertFalse(read.verify(server, 1, new SecretKeySpec(new byte[] {1}, "TlsMasterSecret")));

        // TLS: the PRF generator's name is hidden (Finished.computeVerifyData, strings[1]); "" equals CryptoUtil's
        // hidden name of the provider search, which stops in SSLLogger's class init (empty property name)
        HiddenNameStop.assertStopsInStaticInit("SSLLogger", "key can't be empty",
                () -> new HandshakeMessage.Finished(ProtocolVersion.TLS10, client, 2, master, suite));
    }

    @Test
    void ecdhPointsTravelAndAgreementStopsAtHiddenAlgorithmName() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair client = generator.generateKeyPair();
        KeyPair server = generator.generateKeyPair();
        HandshakeInput in = wire(new HandshakeHash(), new HandshakeHash(), new EcdhKeyExchangeData(client.getPublic()));
        // 66 bytes are a 1-byte length followed by the 65-byte uncompressed point (1 format byte
        // plus two 32-byte coordinates).
        assertEquals(66, header(in, 16));
        byte[] point = new EcdhKeyExchangeData(in).getEncodedPoint();
        assertEquals(65, point.length);

        EcdhKeyAgreement agreement = new EcdhKeyAgreement(server.getPrivate(), server.getPublic());
        // EcdhKeyAgreement.deriveSecret: CryptoUtil.getKeyAgreement(strings[4]); the point decodes, the key factory is strings[8]
        assertThrows(RuntimeException.class, () -> agreement.deriveSecret(client.getPublic()));
        assertThrows(RuntimeException.class, () -> agreement.deriveSecretFromBytes(point));
        // Building an agreement from the curve id 23 stops the same way as the two derive calls.
        assertThrows(RuntimeException.class, () -> new EcdhKeyAgreement(23, RANDOM));
    }

    // what the server's suite choice rests on: signature pairs by key and constraints, curves by constraints and Suite B
    @Test
    void signatureAndCurveChoiceFollowKeysConstraintsAndSuiteB() throws Exception {
        // These constraints disable the SHA512withECDSA signature and the secp384r1 curve.
        AlgorithmConstraints constraints = new DisabledAlgorithmConstraints(
                new String[] {"SHA512withECDSA", "secp384r1"}, new AlgorithmDecomposer());
        Collection<SignatureAndHashAlgorithm> local = SignatureAndHashAlgorithm.getSupportedAlgorithms(constraints);
        // The pair 6, 3 is left out of the supported list under these constraints.
        assertFalse(local.contains(SignatureAndHashAlgorithm.valueOf(6, 3, 0)));
        // With SHA512withECDSA disabled, the preferred EC pair falls to SHA384withECDSA.
        assertEquals("SHA384withECDSA", SignatureAndHashAlgorithm.getPreferableAlgorithm(local, "EC").getAlgorithmName());
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(512);
        assertEquals("SHA256withRSA", SignatureAndHashAlgorithm.getPreferableAlgorithmForKey(local, "RSA",
                rsa.generateKeyPair().getPrivate()).getAlgorithmName());
        // A key algorithm with no matching pair gives null, not an exception.
        assertNull(SignatureAndHashAlgorithm.getPreferableAlgorithm(local, ""));

        // Of the default curves 23, 24, 25, the constraints remove 24.
        assertArrayEquals(new int[] {23, 25}, CurveIds.createExtension(constraints).getCurveIds());
        try {
            // suiteBMode is static and shared, so the finally block puts it back to 0 for other
            // tests.
            CryptoPolicy.suiteBMode = 2;
            // Mode 2 leaves no default curve, which is shown as -1.
            assertEquals(-1, CurveIds.selectDefault(constraints));
            CryptoPolicy.suiteBMode = 1;
            assertEquals(23, CurveIds.selectDefault(constraints));
            // Mode 1 picks 23 as the default and refuses curve 25 with -1.
            assertEquals(-1, CurveIds.selectCurve(25, constraints));
        } finally {
            CryptoPolicy.suiteBMode = 0;
        }
    }
}
