/*
 * Parses and serializes the extension list of a hello message. The reading constructor takes the
 * 16-bit list length, then sends each extension by its type code to a matching parser, keeping any
 * other type as raw bytes; the empty constructor starts a list that add() fills for sending. get()
 * finds an extension by id, and length() and write() must agree, since write() puts out length()
 * minus the two bytes of the list-length field.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * The extensions of a ClientHello or ServerHello. Extensions this code does
 * not handle are kept with their bytes, so that the handshakers can refuse them.
 */
final class HelloExtensions {

    private final List<HelloExtension> extensions = new ArrayList<>();

    HelloExtensions() {
    }

    HelloExtensions(HandshakeInput input) throws IOException {
        int remaining = input.getInt16();
        // Each pass consumes a 4-byte header plus the body, so remaining drops by length + 4; a
        // list length of 10 with one 8-byte extension leaves -2, ends the loop and fails the check
        // below.
        while (remaining > 0) {
            ExtensionType type = ExtensionType.forCode(input.getInt16());
            int length = input.getInt16();
            HelloExtension extension;
            if (type == ExtensionType.SERVER_NAME) {
                extension = new ServerNameExtension(input, length);
            } else if (type == ExtensionType.ELLIPTIC_CURVES) {
                extension = new CurveIds(input, length);
            } else if (type == ExtensionType.EC_POINT_FORMATS) {
                extension = new EcPointFormats(input, length);
            } else if (type == ExtensionType.SIGNATURE_ALGORITHMS) {
                extension = new SignatureAlgorithmsExtension(input, length);
            } else if (type == ExtensionType.EXTENDED_MASTER_SECRET) {
                extension = new ExtendedMasterSecretExtension(input, length);
            } else if (type == ExtensionType.SESSION_TICKET) {
                extension = new SessionTicketMessage(input, length);
            } else if (type == ExtensionType.RENEGOTIATION_INFO) {
                extension = new RenegotiationInfo(input, length);
            } else {
                extension = new UnknownExtension(type, input, length);
            }
            extensions.add(extension);
            remaining -= length + 4;
        }
        if (remaining != 0) {
            throw new SSLProtocolException("Hello extensions do not match their length");
        }
    }

    void add(HelloExtension extension) {
        extensions.add(extension);
    }

    /**
     * Matches on the numeric id and returns the first hit, so with duplicate types only the
     * earliest is seen; null when absent.
     */
    HelloExtension get(ExtensionType type) {
        for (HelloExtension extension : extensions) {
            if (extension.type.id == type.id) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Returns the backing list itself, so changes made by callers alter this object.
     */
    List<HelloExtension> list() {
        return extensions;
    }

    // Length on the wire; no extensions write nothing, not even the list length.
    int length() {
        if (extensions.isEmpty()) {
            return 0;
        }
        // Two bytes for the list-length field; each extension's length already counts its own
        // 4-byte header, so one unknown extension with 3 data bytes gives 2 + 7 = 9.
        int length = 2;
        for (HelloExtension extension : extensions) {
            length += extension.length();
        }
        return length;
    }

    void write(HandshakeOutput out) throws IOException {
        if (extensions.isEmpty()) {
            return;
        }
        out.putInt16(length() - 2);
        for (HelloExtension extension : extensions) {
            extension.write(out);
        }
    }

    void print(PrintStream stream) {
        for (HelloExtension extension : extensions) {
            stream.println(extension);
        }
    }

    private static final class UnknownExtension extends HelloExtension {

        private final byte[] data;

        UnknownExtension(ExtensionType type, HandshakeInput input, int length) throws IOException {
            super(type);
            data = new byte[length];
            input.read(data, 0, length);
        }

        @Override
        int length() {
            return 4 + data.length;
        }

        @Override
        void write(HandshakeOutput out) {
            // Type id in 16 bits, then putBytes16 writes the 16-bit length and the data, the 4 +
            // data.length that length() reports.
            out.putInt16(type.id);
            out.putBytes16(data);
        }

        @Override
        public String toString() {
            return type.toString();
        }
    }
}
