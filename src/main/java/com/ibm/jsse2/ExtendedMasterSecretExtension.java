/*
 * Reads and writes the extended_master_secret hello extension, whose body is empty: parsing only
 * checks that, and writing emits the type and a zero length.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * The extended_master_secret extension (RFC 7627); it carries no data.
 */
final class ExtendedMasterSecretExtension extends HelloExtension {

    /**
     * Carries no state, so one instance serves every hello.
     */
    static final ExtendedMasterSecretExtension DEFAULT = new ExtendedMasterSecretExtension();

    private ExtendedMasterSecretExtension() {
        super(ExtensionType.EXTENDED_MASTER_SECRET);
    }

    ExtendedMasterSecretExtension(HandshakeInput input, int length) throws IOException {
        super(ExtensionType.EXTENDED_MASTER_SECRET);
        if (length != 0) {
            throw new SSLProtocolException("Extended master secret extension carries data");
        }
    }

    @Override
    int length() {
        // 2 bytes of type plus 2 bytes of length 0.
        return 4;
    }

    @Override
    void write(HandshakeOutput out) {
        out.putInt16(type.id);
        out.putInt16(0);
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
