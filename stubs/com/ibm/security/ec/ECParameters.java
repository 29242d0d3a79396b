// Stand-in for the outside EC parameter helper: the JDK's CurveDB and ECUtil do the work.
package com.ibm.security.ec;

import java.io.IOException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import sun.security.util.CurveDB;
import sun.security.util.ECUtil;

public final class ECParameters {

    private ECParameters() {
    }

    // the object identifier of a known curve, or null
    public static String getCurveName(ECParameterSpec spec) {
        sun.security.util.NamedCurve curve = CurveDB.lookup(spec);
        return curve == null ? null : curve.getObjectId();
    }

    public static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
        return ECUtil.decodePoint(data, curve);
    }

    public static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        return ECUtil.encodePoint(point, curve);
    }
}
