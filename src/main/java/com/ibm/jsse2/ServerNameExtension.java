/*
 * Holds the server names for the hello extension, at most one per name type, and keeps listLength
 * as the running sum of each name's encoded bytes plus 3 header bytes. It is built from a list to
 * send or by parsing a received body, and both paths go through add, which rejects a duplicate
 * type. An empty list is written as the extension type with a zero body length.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLProtocolException;

/**
 * The server_name extension (RFC 6066): at most one name of each type.
 * A ServerHello sends it empty.
 */
final class ServerNameExtension extends HelloExtension {

    private final List<SNIServerName> serverNames;
    /**
     * Sum over names of encoded length plus 3 (one type byte, two length bytes).
     */
    private int listLength;

    ServerNameExtension(List<SNIServerName> serverNames) throws IOException {
        super(ExtensionType.SERVER_NAME);
        this.serverNames = new ArrayList<>(serverNames.size());
        for (SNIServerName name : serverNames) {
            add(name);
        }
    }

    ServerNameExtension(HandshakeInput input, int length) throws IOException {
        super(ExtensionType.SERVER_NAME);
        serverNames = new ArrayList<>();
        // A zero-length body is the empty form and yields no names.
        if (length == 0) {
            return;
        }
        int remaining = input.getInt16();
        // The body is a 2-byte list length plus the list, e.g. a 12-byte list in a 14-byte body.
        if (remaining + 2 != length) {
            throw new SSLProtocolException("Server name list does not match its length");
        }
        while (remaining > 0) {
            int nameType = input.getInt8();
            byte[] encoded = input.getBytes16();
            try {
                // Type 0 is parsed as a host name, whose constructor checks the bytes; other types
                // are kept as opaque names.
                add(nameType == 0 ? new SNIHostName(encoded) : new SNIServerName(nameType, encoded) { });
            } catch (IllegalArgumentException e) {
                throw (SSLProtocolException) new SSLProtocolException(e.getMessage()).initCause(e);
            }
            // Each entry takes 3 bytes plus its name, e.g. an 11-byte name takes 14.
            remaining -= encoded.length + 3;
        }
        // An entry that runs past the declared list leaves remaining negative, since the loop
        // stops at zero or below.
        if (remaining != 0) {
            throw new SSLProtocolException("Server name list does not match its length");
        }
    }

    private void add(SNIServerName name) throws SSLProtocolException {
        for (SNIServerName other : serverNames) {
            if (other.getType() == name.getType()) {
                throw new SSLProtocolException("Duplicated server name of type " + name.getType());
            }
        }
        serverNames.add(name);
        listLength += name.getEncoded().length + 3;
    }

    @Override
    int length() {
        // 4 bytes of type and length alone, or those plus the 2-byte list length and list: names
        // of 9 and 5 bytes give listLength 20 and length 26.
        return serverNames.isEmpty() ? 4 : 6 + listLength;
    }

    @Override
    void write(HandshakeOutput out) {
        out.putInt16(type.id);
        if (serverNames.isEmpty()) {
            out.putInt16(0);
            return;
        }
        // The extension body length covers the list length field plus the list.
        out.putInt16(listLength + 2);
        out.putInt16(listLength);
        for (SNIServerName name : serverNames) {
            out.putInt8(name.getType());
            out.putBytes16(name.getEncoded());
        }
    }

    @Override
    public String toString() {
        return type + ": " + serverNames;
    }
}
