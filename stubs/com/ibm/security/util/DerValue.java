/*
 * Holds a JDK value; getData hands its contents back inside this package's DerInputStream.
 */
package com.ibm.security.util;

import java.io.IOException;

import sun.security.util.BitArray;

/**
 * Replacement for the outside DER value: the JDK's own value does the work.
 */
public class DerValue {

    final sun.security.util.DerValue value;

    public DerValue(byte[] encoding) throws IOException {
        this(new sun.security.util.DerValue(encoding));
    }

    public DerValue(byte tag, byte[] data) {
        this(new sun.security.util.DerValue(tag, data));
    }

    DerValue(sun.security.util.DerValue value) {
        this.value = value;
    }

    public static byte createTag(byte tagClass, boolean form, byte value) {
        return sun.security.util.DerValue.createTag(tagClass, form, value);
    }

    public byte getTag() {
        return value.getTag();
    }

    public DerInputStream getData() {
        return new DerInputStream(value.getData());
    }

    public BitArray getUnalignedBitString() throws IOException {
        return value.getUnalignedBitString();
    }
}
