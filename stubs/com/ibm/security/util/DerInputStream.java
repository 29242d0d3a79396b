/*
 * Wraps the JDK's stream; sequences come back as this package's DerValue and identifiers as its
 * ObjectIdentifier.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Replacement for the outside DER input stream: the JDK's own stream does the work.
 */
public class DerInputStream {

    private final sun.security.util.DerInputStream in;

    public DerInputStream(byte[] data) throws IOException {
        this(new sun.security.util.DerInputStream(data));
    }

    DerInputStream(sun.security.util.DerInputStream in) {
        this.in = in;
    }

    public byte[] getOctetString() throws IOException {
        return in.getOctetString();
    }

    public BigInteger getEnumerated() throws IOException {
        return BigInteger.valueOf(in.getEnumerated());
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(in.getOID());
    }

    public DerValue[] getSequence(int startLen) throws IOException {
        sun.security.util.DerValue[] values = in.getSequence(startLen);
        DerValue[] result = new DerValue[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = new DerValue(values[i]);
        }
        return result;
    }
}
