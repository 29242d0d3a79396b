package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

class HandshakeLayerTest {

    private static final SecureRandom RANDOM = new SecureRandom();

    // Writes the extensions as one message and hands its bytes to a reader fed with them.
    private static HandshakeInput sent(HelloExtensions extensions, HandshakeHash sender, HandshakeHash receiver, int cut)
            throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        HandshakeOutput out = new HandshakeOutput(wire, sender);
        extensions.write(out);
        out.flush();
        HandshakeInput in = new HandshakeInput(receiver);
        in.incomingRecord(wire.toByteArray(), 0, wire.size() - cut);
        return in;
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
        HandshakeInput in = sent(allExtensions(), new HandshakeHash(), new HandshakeHash(), 0);
        HelloExtensions read = new HelloExtensions(in);
        assertEquals(0, in.available());
        assertEquals(allExtensions().length(), read.length());
        assertEquals(List.of(new SNIHostName("server.example")),
                ((ServerNameExtension) read.get(ExtensionType.SERVER_NAME)).getServerNames());
        SignatureAlgorithmsExtension algorithms = (SignatureAlgorithmsExtension) read.get(ExtensionType.SIGNATURE_ALGORITHMS);
        assertEquals("[SHA256withRSA, SHA1withECDSA]", algorithms.getSignAlgorithms().toString());
        assertArrayEquals(new int[] {23, 24, 25}, ((CurveIds) read.get(ExtensionType.ELLIPTIC_CURVES)).getCurveIds());
        RenegotiationInfo info = (RenegotiationInfo) read.get(ExtensionType.RENEGOTIATION_INFO);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, info.getRenegotiatedConnection());
        assertTrue(read.get(ExtensionType.SESSION_TICKET) instanceof SessionTicketMessage);
        assertTrue(read.get(ExtensionType.EXTENDED_MASTER_SECRET) instanceof ExtendedMasterSecretExtension);
        assertNotNull(read.get(ExtensionType.EC_POINT_FORMATS));
    }

    @Test
    void truncatedOrMalformedExtensionsAreRefused() throws Exception {
        HandshakeInput truncated = sent(allExtensions(), new HandshakeHash(), new HandshakeHash(), 1);
        assertThrows(SSLProtocolException.class, () -> new HelloExtensions(truncated));

        // A session ticket that carries data is refused, as the session-ticket extension says.
        HandshakeInput withTicket = new HandshakeInput(new HandshakeHash());
        byte[] ticket = {0, 5, 0, 35, 0, 1, 9};
        withTicket.incomingRecord(ticket, 0, ticket.length);
        assertThrows(SSLProtocolException.class, () -> new HelloExtensions(withTicket));
    }

    @Test
    void unknownExtensionIsKeptWithItsType() throws Exception {
        HandshakeInput in = new HandshakeInput(new HandshakeHash());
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
        in.updateHash();
        sender.setPrfHashAlgorithm("SHA-256");
        receiver.setPrfHashAlgorithm("SHA-256");
        assertArrayEquals(sender.getFinishedHash(), receiver.getFinishedHash());
        assertArrayEquals(sender.getMD5().digest(), receiver.getMD5().digest());
        assertArrayEquals(sender.getMessages(), receiver.getMessages());

        // A reset starts a new transcript; before TLS 1.2 the messages are no longer kept.
        receiver.reset();
        assertFalse(Arrays.equals(sender.getSHA().digest(), receiver.getSHA().digest()));
        sender.setProtocolVersion(ProtocolVersion.TLS11);
        assertThrows(NullPointerException.class, sender::getMessages);
    }

    @Test
    void dhAgreementGivesBothSidesTheSameSecret() throws Exception {
        DhKeyExchange server = new DhKeyExchange(2048, RANDOM);
        DhKeyExchange client = new DhKeyExchange(server.getModulus(), server.getBase(), RANDOM);
        assertArrayEquals(server.getAgreedSecret(client.getPublicValue(), true).getEncoded(),
                client.getAgreedSecret(server.getPublicValue(), true).getEncoded());
        assertThrows(javax.net.ssl.SSLHandshakeException.class,
                () -> server.getAgreedSecret(BigInteger.ONE, true));
    }
}
