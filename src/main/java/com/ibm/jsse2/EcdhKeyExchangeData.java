/*
 * Holds the encoded EC point of a ClientKeyExchange, taken from a local EC public key or from a
 * received body, and writes it back as a vector with a 1-byte length.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

/**
 * ClientKeyExchange of the ECDH key exchanges: the client's ephemeral public
 * point, uncompressed, in a one-byte length vector.
 */
final class EcdhKeyExchangeData extends HandshakeMessage {

    private final byte[] encodedPoint;

    EcdhKeyExchangeData(PublicKey publicKey) {
        // Only an ECPublicKey is accepted; any other key type fails the cast with
        // ClassCastException.
        ECPublicKey key = (ECPublicKey) publicKey;
        encodedPoint = CryptoUtil.encodeECPoint(key.getW(), key.getParams().getCurve());
    }

    EcdhKeyExchangeData(HandshakeInput input) throws IOException {
        encodedPoint = input.getBytes8();
    }

    byte[] getEncodedPoint() {
        return encodedPoint;
    }

    @Override
    int getMessageType() {
        // 16 is the ClientKeyExchange handshake message type.
        return 16;
    }

    @Override
    int getBodyLength() {
        // One length byte plus the point, matching what writeBody emits.
        return 1 + encodedPoint.length;
    }

    @Override
    void writeBody(HandshakeOutput out) throws IOException {
        out.putBytes8(encodedPoint);
    }

    @Override
    void print(PrintStream stream) throws IOException {
        Debug.println(stream, "ECDH ClientKeyExchange point", encodedPoint);
    }
}
