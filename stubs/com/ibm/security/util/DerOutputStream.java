/*
 * Each added overload unwraps this package's types and hands them to the JDK's methods.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Replacement for the outside DER output stream: the JDK's own stream does the work.
 */
public class DerOutputStream extends sun.security.util.DerOutputStream {

    public void putEnumerated(BigInteger value) throws IOException {
        putEnumerated(value.intValueExact());
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        putOID(oid.oid);
    }

    public void putSequence(DerValue[] values) throws IOException {
        sun.security.util.DerValue[] jdkValues = new sun.security.util.DerValue[values.length];
        for (int i = 0; i < values.length; i++) {
            jdkValues[i] = values[i].value;
        }
        putSequence(jdkValues);
    }
}
