package com.ibm.security.krb5.internal.crypto;

/** A fresh random nonce for a KDC request; the JDK's generator. */
public class Nonce {

    public static int value() {
        return sun.security.krb5.internal.crypto.Nonce.value();
    }
}
