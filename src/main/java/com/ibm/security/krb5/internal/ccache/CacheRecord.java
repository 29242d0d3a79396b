package com.ibm.security.krb5.internal.ccache;

/** A configuration entry of a credentials cache: a name and its data. */
public class CacheRecord {

    private final String name;
    private final byte[] data;

    public CacheRecord(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }
}
