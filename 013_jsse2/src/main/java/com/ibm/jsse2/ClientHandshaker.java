/*
 * Client-side handshaker: at class load it rebuilds a table of message strings, reads a debug flag
 * and builds legacy algorithm constraints from that table. Each instance reads a timeout property
 * and registers the client-hello handler. Two checks test certificate public keys against
 * elliptic-curve policy, one per certificate and one across a chain that must share a curve.
 * performHandshake starts the handshake once the connection is ready and then ignores later calls.
 * The static messages array supplies property names and exception text to every part.
 */
package com.ibm.jsse2;

import com.ibm.security.util.LegacyAlgorithmConstraints;

import java.io.IOException;
import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import sun.security.action.GetLongAction;

class ClientHandshaker extends Handshaker {

    byte pendingData[] = null;

    HandshakeContext handshakeContext;
    CertificateSupport.Selector certificateSelector;
    SessionSupport.Cache sessionCache;
    /**
     * Built once in the static initializer from messages[0] and a CipherSuiteDecomposer, and
     * shared by all instances.
     */
    static final AlgorithmConstraints algorithmConstraints;

    static final boolean debugEnabled;

    private static final long DEFAULT_TIMEOUT_MILLIS = 5000L;
    /**
     * Set once in the constructor and never negative: a negative property value falls back to
     * 5000.
     */
    final long timeoutMillis;
    /**
     * Indexes used below: 0 names the constraints, 3 the debug property, 5 the timeout property,
     * and 1 and 6 to 11 give exception text.
     */
    private static final String[] messages;

    static {
        // Decodes the string table of this class.
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0018';
        int offset = -1;
        int seed = 88;
        boolean secondTable = false;
        while (true) {
            // offset starts at -1 so the first chunk starts at 0; later passes step over the
            // length character that precedes each chunk.
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                // Each character is XORed with seed ^ mask, and the mask cycles through seven
                // values by position within the chunk.
                switch (pos % 7) {
                    case 0:
                        mask = 124;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    case 4:
                        mask = 77;
                        break;
                    case 5:
                        mask = 62;
                        break;
                    default:
                        mask = 24;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // After the first source is used up, the second is read with its own first length and
            // seed; when that one ends, the loop stops.
            if (secondTable) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            chunkLength = '\r';
            offset = -1;
            seed = 20;
            secondTable = true;
        }
        messages = decoded;

        String[] strings = messages;
        // Defaults to false when the property is absent; each branch logs only if its logger
        // category is enabled.
        debugEnabled = PropertyUtil.getBoolean(strings[3], false);

        if (debugEnabled) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[12])) {
                SSLLogger.fine(strings[13]);
            }
        } else {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.fine(strings[4]);
            }
        }

        algorithmConstraints = new LegacyAlgorithmConstraints(messages[0], new CipherSuiteDecomposer());
    }

    ClientHandshaker(HandshakeSession session, ConnectionContext context)
            throws IOException {
        super(session, context);

        // The property is read inside doPrivileged with a default of 5000. For example, -1 gives
        // 5000, and 0 is kept as 0.
        long timeout = (long) AccessController
                .doPrivileged(new GetLongAction(messages[5],
                        DEFAULT_TIMEOUT_MILLIS));

        if (timeout >= 0L) {
            timeoutMillis = timeout;
        } else {
            timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        }

        // Stored under the type's id so incoming messages can be dispatched to it.
        handlers.put(HandshakeType.CLIENT_HELLO.id,
                HandshakeType.CLIENT_HELLO);
    }

    /**
     * Returns at once unless certificateCheck is 1 or 2. A null key or null EC parameters throws.
     * An EC curve that curveSettings does not allow throws. Non-EC keys and an empty array pass.
     */
    void checkEcCurves(X509Certificate[] x_509_certificates)
            throws Exception {

        /*
         * only enforced in modes 1 and 2
         */
        if ((CurvePolicy.certificateCheck != 1)
                && (CurvePolicy.certificateCheck != 2)) {
            return;
        }

        /*
         * non-null key check
         */
        for (int i = 0; i < x_509_certificates.length; i++) {
            PublicKey publickey = x_509_certificates[i].getPublicKey();
            if (publickey == null) {
                throw new Exception(
                        messages[11]);
            }

            if (publickey instanceof ECPublicKey) {
                /*
                 * curve check
                 */
                ECParameterSpec ecpspec =
                        ((ECPublicKey) publickey).getParams();
                if (ecpspec == null) {
                    throw new Exception(
                            messages[10]);
                }

                int u = NamedCurves.registry.lookup(ecpspec).id;
                if (!NamedCurves.isAllowed(u, curveSettings)) {
                    throw new Exception(
                            messages[9]);
                }
            }
        }
    }

    /**
     * Unlike checkEcCurves, every key must be EC, and a non-EC key throws the same text as a null
     * key. The first curve must be allowed, and each later one must match it.
     */
    void checkEcCurveChain (X509Certificate[] x_509_certificates)
            throws Exception {

        /*
         * only enforced in modes 1 and 2
         */
        if ((CurvePolicy.chainCheck != 1)
                && (CurvePolicy.chainCheck != 2)) {
            return;
        }

        /*
         * We do two checks:
         *   (1) all certificates use the same curve
         *   (2) the curve of the first certificate is allowed
         */
        int curveLen = -1;
        for (int i = 0; i < x_509_certificates.length;
                i++) {
            PublicKey publickey = x_509_certificates[i].getPublicKey();
            if (publickey == null) {
                throw new Exception(
                        messages[1]);
            }

            if (publickey instanceof ECPublicKey) {
                /*
                 * curve check
                 */
                ECParameterSpec ecpspec =
                        ((ECPublicKey) publickey).getParams();
                if (ecpspec == null) {
                    throw new Exception(
                            messages[7]);
                }

                int u = NamedCurves.registry.lookup(
                        ecpspec).id;
                // Since non-EC keys throw, index 0 always sets curveLen before any later
                // certificate is compared with it.
                if (i == 0) {
                    curveLen = u;
                    if (!NamedCurves.isAllowed(u, curveSettings)) {
                        throw new Exception(
                            messages[8]);
                    }
                } else {
                    if (!NamedCurves.isSameCurve(u, curveLen)) {
                        throw new Exception(
                                messages[6]);
                    }
                }
            } else {
                throw new Exception(
                        messages[1]);
            }
        }
    }

    @Override
    void performHandshake() throws IOException {

        // handshakeStarted is set only after start returns, so if start throws, a later call tries
        // again.
        if (!connection.ready || handshakeStarted) {
            return;
        }
        HandshakeType.start(this);
        handshakeStarted = true;
    }

    /**
     * Returns its argument unchanged.
     */
    private static Exception wrapException(Exception exception) {
        return exception;
    }

    /**
     * The unchecked cast to T lets a checked throwable escape undeclared. The method never
     * returns, so callers can write throw rethrowUnchecked(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
