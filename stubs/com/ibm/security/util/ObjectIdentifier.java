package com.ibm.security.util;

import java.io.IOException;

/**
 * Replacement for the outside object identifier: holds the JDK's identifier.
 */
public final class ObjectIdentifier {

    final sun.security.util.ObjectIdentifier oid;

    public ObjectIdentifier(sun.security.util.ObjectIdentifier oid) {
        this.oid = oid;
    }

    public ObjectIdentifier(String oid) throws IOException {
        this(sun.security.util.ObjectIdentifier.of(oid));
    }

    @Override
    public String toString() {
        return oid.toString();
    }
}
