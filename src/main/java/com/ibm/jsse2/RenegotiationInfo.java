/*
 * Builds, parses and writes the renegotiation_info hello extension, whose body is one
 * length-prefixed byte string. A value is built from saved Finished data, or read from a peer's
 * hello with its declared length checked.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * The renegotiation_info extension: empty on the first handshake, the Finished
 * data of the previous handshake (client's, then server's) on a renegotiation.
 */
final class RenegotiationInfo extends HelloExtension {

    /**
     * Shared value with no bytes, for a first handshake; length() gives 5 for it.
     */
    static final RenegotiationInfo EMPTY = new RenegotiationInfo(new byte[0]);

    private final byte[] renegotiatedConnection;
    final int infoLength;

    RenegotiationInfo(byte[] clientVerifyData) {
        this(clientVerifyData, new byte[0]);
    }

    RenegotiationInfo(byte[] clientVerifyData, byte[] serverVerifyData) {
        super(ExtensionType.RENEGOTIATION_INFO);
        // Joins the two arrays with the client data first, so 12-byte Finished values on both
        // sides give an infoLength of 24.
        renegotiatedConnection = new byte[clientVerifyData.length + serverVerifyData.length];
        System.arraycopy(clientVerifyData, 0, renegotiatedConnection, 0, clientVerifyData.length);
        System.arraycopy(serverVerifyData, 0, renegotiatedConnection, clientVerifyData.length, serverVerifyData.length);
        infoLength = renegotiatedConnection.length;
    }

    RenegotiationInfo(HandshakeInput input, int length) throws IOException {
        super(ExtensionType.RENEGOTIATION_INFO);
        renegotiatedConnection = input.getBytes8();
        infoLength = renegotiatedConnection.length;
        // length is the size of the extension body, which is a one-byte length prefix plus the
        // data, so 12 bytes of data must come with a length of 13.
        if (length != infoLength + 1) {
            throw new SSLProtocolException("Renegotiation info does not match its length");
        }
    }

    byte[] getRenegotiatedConnection() {
        return renegotiatedConnection;
    }

    @Override
    int length() {
        // 2 bytes of type, 2 of body length and 1 of prefix come before the data, so 24 bytes of
        // data give 29.
        return 5 + infoLength;
    }

    @Override
    void write(HandshakeOutput out) {
        out.putInt16(type.id);
        out.putInt16(infoLength + 1);
        out.putBytes8(renegotiatedConnection);
    }

    @Override
    public String toString() {
        return type + ": " + java.util.HexFormat.of().formatHex(renegotiatedConnection);
    }
}
