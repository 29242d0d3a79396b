package com.ibm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.function.Executable;

// A class whose static init reads a hidden (empty) name fails on its first load with ExceptionInInitializerError
// and on every later load with NoClassDefFoundError; both traces name the init and its first cause, so the stop is
// asserted the same way in any test order.
public final class HiddenNameStop {

    private HiddenNameStop() {
    }

    public static Throwable assertStopsInStaticInit(String simpleClassName, String cause, Executable step) {
        Throwable stop = assertThrows(Throwable.class, step);
        StringWriter trace = new StringWriter();
        stop.printStackTrace(new PrintWriter(trace));
        assertTrue(trace.toString().contains(simpleClassName + ".<clinit>") && trace.toString().contains(cause),
                trace.toString());
        return stop;
    }
}
