package com.ibm.security.util;

/**
 * Replacement for the outside object identifier: holds the JDK's identifier.
 */
public final class ObjectIdentifier {

    private final sun.security.util.ObjectIdentifier oid;

    public ObjectIdentifier(sun.security.util.ObjectIdentifier oid) {
        this.oid = oid;
    }

    @Override
    public String toString() {
        return oid.toString();
    }
}
