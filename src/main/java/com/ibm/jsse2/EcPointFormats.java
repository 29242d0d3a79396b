/*
 * Reads and writes the ec_point_formats hello extension as a vector of format bytes with a 1-byte
 * length; DEFAULT carries the single format 0.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * The ec_point_formats extension (RFC 4492); this code sends and reads
 * uncompressed points only.
 */
final class EcPointFormats extends HelloExtension {

    static final EcPointFormats DEFAULT = new EcPointFormats(new byte[] {0});

    private final byte[] formats;

    private EcPointFormats(byte[] formats) {
        super(ExtensionType.EC_POINT_FORMATS);
        this.formats = formats;
    }

    EcPointFormats(HandshakeInput input, int length) throws IOException {
        super(ExtensionType.EC_POINT_FORMATS);
        formats = input.getBytes8();
        // getBytes8 consumed one length byte plus the list, so the extension length must be
        // exactly the list length plus 1.
        if (formats.length + 1 != length) {
            throw new SSLProtocolException("EC point formats do not match their length");
        }
    }

    @Override
    int length() {
        // 2 bytes of type, 2 of extension length and 1 length byte come before the formats, so
        // DEFAULT gives 6.
        return 5 + formats.length;
    }

    @Override
    void write(HandshakeOutput out) {
        out.putInt16(type.id);
        out.putInt16(formats.length + 1);
        out.putBytes8(formats);
    }

    @Override
    public String toString() {
        return type + ": " + java.util.Arrays.toString(formats);
    }
}
