package com.ibm.security.krb5.internal.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class KrbStreamsTest {

    @Test
    void bothStreamsStopAtTheHiddenCharsetPropertyName() {
        // static charset choice: System.getProperty(name) with the name from the empty table
        ExceptionInInitializerError out = assertThrows(ExceptionInInitializerError.class,
                () -> new KrbOutputStream(new ByteArrayOutputStream(), 0x0504));
        assertInstanceOf(IllegalArgumentException.class, out.getCause());
        ExceptionInInitializerError in = assertThrows(ExceptionInInitializerError.class,
                () -> new KrbInputStream(new ByteArrayInputStream(new byte[] {5, 4})));
        assertInstanceOf(IllegalArgumentException.class, in.getCause());
    }
}
