/*
 * Parses, builds and writes the elliptic_curves hello extension, and answers lookups on the three
 * named curves in its static table. indexOf maps a curve id to a position in three parallel arrays
 * of ids, names and OIDs, and every static lookup goes through it. isAllowed combines table
 * membership, the algorithm constraints and the Suite B mode; createExtension, getPreferredCurve
 * and selectCurve filter ids through it. An instance holds either the table's ids or the list read
 * from a peer, and length() must match the bytes that write() emits.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.EnumSet;

import javax.net.ssl.SSLProtocolException;

/**
 * The elliptic_curves extension (RFC 4492, named curves) and the table of the
 * named curves this code handles: the NIST prime curves that the JDK makes keys for.
 */
final class CurveIds extends HelloExtension {

    /**
     * IDS, NAMES and OIDS are parallel, so entry i of each describes the same curve and all three
     * must change together. Table order is also the preference order used by createExtension and
     * selectDefault.
     */
    private static final int[] IDS = {23, 24, 25};
    private static final String[] NAMES = {"secp256r1", "secp384r1", "secp521r1"};
    private static final String[] OIDS = {"1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35"};

    static final CurveIds DEFAULT = new CurveIds(IDS);

    private final int[] curveIds;

    CurveIds(int[] curveIds) {
        super(ExtensionType.ELLIPTIC_CURVES);
        this.curveIds = curveIds;
    }

    CurveIds(HandshakeInput input, int length) throws IOException {
        super(ExtensionType.ELLIPTIC_CURVES);
        int listLength = input.getInt16();
        // The body is a 2-byte list length followed by the list, so listLength must equal length
        // minus 2. It must also be even, since each id takes 2 bytes: length 8 gives listLength 6
        // and three ids.
        if (listLength + 2 != length || (listLength & 1) != 0) {
            throw new SSLProtocolException("Elliptic curves do not match their length");
        }
        curveIds = new int[listLength / 2];
        for (int index = 0; index < curveIds.length; index++) {
            curveIds[index] = input.getInt16();
        }
    }

    private static int indexOf(int curveId) {
        for (int index = 0; index < IDS.length; index++) {
            if (IDS[index] == curveId) {
                return index;
            }
        }
        return -1;
    }

    static boolean isSupported(int curveId) {
        return indexOf(curveId) >= 0;
    }

    static String getCurveOid(int curveId) {
        int index = indexOf(curveId);
        return index < 0 ? null : OIDS[index];
    }

    // the constraints permit key agreement on the curve
    static boolean isPermitted(int curveId, AlgorithmConstraints constraints) {
        String name = getCurveName(curveId);
        return name != null && constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), name, null);
    }

    static boolean isSupported(int curveId, AlgorithmConstraints constraints) {
        return isSupported(curveId) && isPermitted(curveId, constraints);
    }

    // supported, permitted and, in Suite B mode, one of its curves (128: P-256, P-384; 192: P-384)
    static boolean isAllowed(int curveId, AlgorithmConstraints constraints) {
        int mode = CryptoPolicy.getSuiteBMode();
        // && binds tighter than ||. With mode 0, any supported and permitted curve passes; id 24
        // passes in every mode; id 23 passes only in mode 1; id 25 passes only in mode 0.
        return isSupported(curveId, constraints)
                && (mode == 0 || curveId == 24 || mode == 1 && curveId == 23);
    }

    // the curves of one certificate chain must be one
    static boolean isCompatible(int curveId, int firstCurveId) {
        return curveId == firstCurveId;
    }

    static int selectCurve(int curveId, AlgorithmConstraints constraints) {
        return isAllowed(curveId, constraints) ? curveId : -1;
    }

    static int selectDefault(AlgorithmConstraints constraints) {
        // DEFAULT holds IDS in table order, so this returns the first allowed of 23, 24 and 25, or
        // -1.
        return DEFAULT.getPreferredCurve(constraints);
    }

    // the extension a client sends: the allowed curves, null if none is
    static CurveIds createExtension(AlgorithmConstraints constraints) {
        // Keeps table order, so the client lists curves in the same preference order that
        // selectDefault uses.
        int[] allowed = Arrays.stream(IDS).filter(id -> isAllowed(id, constraints)).toArray();
        return allowed.length == 0 ? null : new CurveIds(allowed);
    }

    // the first of these curves that is allowed, or -1
    int getPreferredCurve(AlgorithmConstraints constraints) {
        // Walks this instance's own order, which for a parsed extension is the peer's order, not
        // the table's.
        for (int id : curveIds) {
            if (isAllowed(id, constraints)) {
                return id;
            }
        }
        return -1;
    }

    static String getCurveName(int curveId) {
        int index = indexOf(curveId);
        return index < 0 ? null : NAMES[index];
    }

    static ECParameterSpec getParameterSpec(int curveId) {
        int index = indexOf(curveId);
        if (index < 0) {
            return null;
        }
        // Asks the EC AlgorithmParameters provider for the curve's parameters by name; a missing
        // algorithm or an unknown name gives null rather than an exception.
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(NAMES[index]));
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    // The id of the named curve the parameters are, or -1.
    static int getCurveId(ECParameterSpec params) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(params);
            // Matches the name the EC parameters report against OIDS. Parameters of a curve not in
            // the table, or any GeneralSecurityException, end at -1.
            String oid = parameters.getParameterSpec(ECGenParameterSpec.class).getName();
            for (int index = 0; index < OIDS.length; index++) {
                if (OIDS[index].equals(oid)) {
                    return IDS[index];
                }
            }
        } catch (GeneralSecurityException e) {
        }
        return -1;
    }

    boolean contains(int curveId) {
        for (int id : curveIds) {
            if (id == curveId) {
                return true;
            }
        }
        return false;
    }

    int[] getCurveIds() {
        // Returns the field itself, so a caller's changes to the array show up in this extension.
        return curveIds;
    }

    @Override
    int length() {
        // The extension takes 2 bytes of type, 2 of extension length and 2 of list length, then 2
        // per id. Three ids give 12 bytes, which write() produces byte for byte.
        return 6 + curveIds.length * 2;
    }

    @Override
    void write(HandshakeOutput out) {
        out.putInt16(type.id);
        out.putInt16(curveIds.length * 2 + 2);
        out.putInt16(curveIds.length * 2);
        for (int id : curveIds) {
            out.putInt16(id);
        }
    }

    @Override
    public String toString() {
        return type + ": " + Arrays.toString(curveIds);
    }
}
