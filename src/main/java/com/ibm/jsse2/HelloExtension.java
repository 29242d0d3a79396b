package com.ibm.jsse2;

import java.io.IOException;

/**
 * One extension of a ClientHello or ServerHello.
 */
abstract class HelloExtension {

    final ExtensionType type;

    HelloExtension(ExtensionType type) {
        this.type = type;
    }

    // Length on the wire: type, length and data.
    abstract int length();

    abstract void write(HandshakeOutput out) throws IOException;
}
