// Stand-in for the outside named-curve table: the JDK's CurveDB does the work.
package com.ibm.security.ec;

import java.security.spec.ECParameterSpec;

import sun.security.util.CurveDB;

public final class NamedCurve {

    private NamedCurve() {
    }

    // the parameters of a curve known by name or object identifier, or null
    public static ECParameterSpec getECParameterSpec(String name) {
        return CurveDB.lookup(name);
    }
}
