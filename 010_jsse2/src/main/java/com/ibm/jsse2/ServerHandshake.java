/*
 * Runs the server side of an SSL/TLS handshake for either a socket connection or an engine, one
 * parsed client message at a time. dispatchMessage checks message order against the inherited
 * state counter and routes each message to a handler. handleClientHello negotiates the version,
 * handles renegotiation and session resumption, and for a new session picks a cipher suite through
 * selectCipherSuite and trySelectCipherSuite, which load credentials and prepare DH, ECDH, RSA or
 * Kerberos key-exchange state. That state (serverKey, dhKeyExchange, ecdhKeyExchange,
 * kerberosKeys) is later used to derive the premaster secret from the client's key exchange,
 * before CertificateVerify and Finished close the handshake. A static initializer builds the
 * string table and reads the DH key-size setting once per class load.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuite.KeyExchange;
import com.ibm.jsse2.HandshakeMessages.CertificateMessage;
import com.ibm.jsse2.HandshakeMessages.CertificateRequest;
import com.ibm.jsse2.HandshakeMessages.CertificateVerifyMessage;
import com.ibm.jsse2.HandshakeMessages.ClientHello;
import com.ibm.jsse2.HandshakeMessages.DhServerKeyExchange;
import com.ibm.jsse2.HandshakeMessages.EcdhServerKeyExchange;
import com.ibm.jsse2.HandshakeMessages.FinishedMessage;
import com.ibm.jsse2.HandshakeMessages.HelloRequestMessage;
import com.ibm.jsse2.HandshakeMessages.RsaServerKeyExchange;
import com.ibm.jsse2.HandshakeMessages.ServerHello;
import com.ibm.jsse2.HandshakeMessages.ServerHelloDone;
import com.ibm.jsse2.HandshakeMessages.ServerKeyExchange;
import com.ibm.security.util.KeyUtil;
import com.ibm.security.util.LegacyAlgorithmConstraints;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;

import sun.security.action.GetPropertyAction;

/**
 * Server-role handshake built on the inherited Handshake members it uses unqualified (state,
 * session, protocolVersion, cipherSuite, keyExchange, handshakeInput, handshakeOutput, sendAlert
 * and others); exactly one of connection or engine is expected to be non-null, and nearly every
 * method branches on that to reach the socket or engine side.
 */
final class ServerHandshake extends Handshake {

    /**
     * Kerberos service keys fetched by loadKerberosKeys; null until then, kept once loaded so
     * later attempts reuse them, reset to null when the service permission check fails, and handed
     * to KerberosClientKeyExchange when the client's key exchange is parsed.
     */
    private SecretKey[] kerberosKeys;
    /**
     * Set true by handleClientCertificate once a non-empty chain passes the trust manager, and
     * cleared by handleCertificateVerify; handleFinished sends alert 40 if it is still true, so a
     * certificate that was never followed by CertificateVerify fails unless implicit ECDH was
     * used.
     */
    private boolean clientCertVerified = false;
    // Set when the client used implicit (certificate based) ECDH.
    private boolean clientEcdhSent = false;
    /**
     * Set true only in the second pass of trySelectCipherSuite after an ephemeral RSA pair is
     * generated, and never reset in the shown code; handleClientHello reads it to decide whether
     * K_RSA and K_RSA_FIPS suites send an RsaServerKeyExchange.
     */
    private boolean usesEphemeralRsa = false;
    /**
     * Fixed at construction; it routes handleClientHello into the renegotiation checks and makes
     * handleClientCertificate compare the new certificate hash with the stored one instead of
     * storing it.
     */
    private boolean renegotiating;

    /**
     * The version the client asked for in its hello, kept apart from the negotiated
     * protocolVersion because the RSA and Kerberos client key-exchange parsers and setMasterKey
     * receive both or this one.
     */
    private ProtocolVersion negotiatedVersion;

    /**
     * Client authentication mode: 0 sends no CertificateRequest and rejects a client Certificate
     * with alert 10, 1 accepts an empty client chain, 2 rejects an empty chain, excludes anonymous
     * suites and requires a verified peer for resumption.
     */
    private byte clientAuth;
    /**
     * Chain chosen by hasCertificateFor; cleared at the start of every trySelectCipherSuite
     * attempt so a failed attempt leaves no certificate from another key type.
     */
    private X509Certificate[] serverCerts;
    /**
     * Private key paired with serverCerts; after an RsaServerKeyExchange is built it is replaced
     * by the ephemeral private key, so the later RsaClientKeyExchange is decrypted with the key
     * that was actually advertised.
     */
    private PrivateKey serverKey;

    /**
     * Ephemeral RSA pair filled by generateEphemeralKeyPair, cleared with the other credentials at
     * the start of each selection attempt.
     */
    private PrivateKey ephemeralPrivateKey;
    private PublicKey ephemeralPublicKey;

    /**
     * Public key from the first certificate of the client's chain, stored in
     * handleClientCertificate and used as the peer key when the client sends an empty (implicit)
     * ECDH key exchange.
     */
    private PublicKey clientPublicKey;

    /**
     * The client's elliptic-curves extension, or null when the hello had none; read by suite
     * filtering, curve selection and the EC certificate check in hasCertificateFor.
     */
    private EcCurveUtil supportedCurves;

    /**
     * DH parameters and key created by initDhKeyExchange during suite selection; the same object
     * signs or carries the server's DH values and later derives the secret from the client's
     * public value.
     */
    private DhKeyExchange dhKeyExchange;

    // Curve chosen for the suite under a restricted key policy, or -1.
    protected int selectedCurve = -1;
    /**
     * Either an ephemeral agreement on a chosen curve from initEcdheKeyExchange or a static one
     * built from the certificate key in initStaticEcdh; deriveEcdhKey and the implicit ECDH path
     * both use it.
     */
    private EcdhKeyAgreement ecdhKeyExchange;

    /**
     * Signature scheme chosen for the server's key-exchange signature at TLS 1.2 and above; passed
     * to the DH and ECDH ServerKeyExchange constructors.
     */
    SignatureScheme signingAlgorithm;

    final boolean alwaysTrue = true;
    final boolean alwaysFalse = false;

    /**
     * Set from the static property: true means non-exportable DH always uses 1024 bits.
     */
    private static boolean useDefaultDhSize = false;
    /**
     * Set from the static property: true means the DH size follows the server key size, 1024 for
     * keys up to 1024 bits and 2048 above.
     */
    private static boolean useKeySizeFromCert = false;
    /**
     * Explicit DH size from the static property, limited there to 1024..2048; -1 means no explicit
     * size was given.
     */
    private static int customDhKeySize = -1;

    /**
     * Constraints built once at class load; suites they do not permit are deferred to the end of a
     * selection pass instead of being dropped.
     */
    private static final AlgorithmConstraints legacyConstraints;

    /**
     * 115 strings filled by the static initializer and read by index throughout; entries 0 and 61
     * are passed to Debug.isOn, the rest serve as messages, names and lookup keys.
     */
    private static final String[] stringTable;

    static {
        // Fills the table with a small state machine: each loop iteration unmasks one encoded
        // string, the switch on context stores it at index decoded, then loads the next index and
        // context and continues until the last entry is stored.
        String[] table = new String[115];
        String[] target = table;
        int decoded = 0;
        String encoded = "";
        int context = -1;
        while (true) {
            String result = xorDecodeString(xorDecodeChars(encoded));
            // The default branch runs first with context -1 and stores index 0; each case k stores
            // index k+1 and moves to context k+1, so case 112 stores index 113 and case 113 stores
            // the final index 114.
            switch (context) {
                case 0: {
                    target[decoded] = result; target = table; decoded = 2; encoded = ""; context = 1;
                    continue;
                }
                case 1: {
                    target[decoded] = result; target = table; decoded = 3; encoded = ""; context = 2;
                    continue;
                }
                case 2: {
                    target[decoded] = result; target = table; decoded = 4; encoded = ""; context = 3;
                    continue;
                }
                case 3: {
                    target[decoded] = result; target = table; decoded = 5; encoded = ""; context = 4;
                    continue;
                }
                case 4: {
                    target[decoded] = result; target = table; decoded = 6; encoded = ""; context = 5;
                    continue;
                }
                case 5: {
                    target[decoded] = result; target = table; decoded = 7; encoded = ""; context = 6;
                    continue;
                }
                case 6: {
                    target[decoded] = result; target = table; decoded = 8; encoded = ""; context = 7;
                    continue;
                }
                case 7: {
                    target[decoded] = result; target = table; decoded = 9; encoded = ""; context = 8;
                    continue;
                }
                case 8: {
                    target[decoded] = result; target = table; decoded = 10; encoded = ""; context = 9;
                    continue;
                }
                case 9: {
                    target[decoded] = result; target = table; decoded = 11; encoded = ""; context = 10;
                    continue;
                }
                case 10: {
                    target[decoded] = result; target = table; decoded = 12; encoded = ""; context = 11;
                    continue;
                }
                case 11: {
                    target[decoded] = result; target = table; decoded = 13; encoded = ""; context = 12;
                    continue;
                }
                case 12: {
                    target[decoded] = result; target = table; decoded = 14; encoded = ""; context = 13;
                    continue;
                }
                case 13: {
                    target[decoded] = result; target = table; decoded = 15; encoded = ""; context = 14;
                    continue;
                }
                case 14: {
                    target[decoded] = result; target = table; decoded = 16; encoded = ""; context = 15;
                    continue;
                }
                case 15: {
                    target[decoded] = result; target = table; decoded = 17; encoded = ""; context = 16;
                    continue;
                }
                case 16: {
                    target[decoded] = result; target = table; decoded = 18; encoded = ""; context = 17;
                    continue;
                }
                case 17: {
                    target[decoded] = result; target = table; decoded = 19; encoded = ""; context = 18;
                    continue;
                }
                case 18: {
                    target[decoded] = result; target = table; decoded = 20; encoded = ""; context = 19;
                    continue;
                }
                case 19: {
                    target[decoded] = result; target = table; decoded = 21; encoded = ""; context = 20;
                    continue;
                }
                case 20: {
                    target[decoded] = result; target = table; decoded = 22; encoded = ""; context = 21;
                    continue;
                }
                case 21: {
                    target[decoded] = result; target = table; decoded = 23; encoded = ""; context = 22;
                    continue;
                }
                case 22: {
                    target[decoded] = result; target = table; decoded = 24; encoded = ""; context = 23;
                    continue;
                }
                case 23: {
                    target[decoded] = result; target = table; decoded = 25; encoded = ""; context = 24;
                    continue;
                }
                case 24: {
                    target[decoded] = result; target = table; decoded = 26; encoded = ""; context = 25;
                    continue;
                }
                case 25: {
                    target[decoded] = result; target = table; decoded = 27; encoded = ""; context = 26;
                    continue;
                }
                case 26: {
                    target[decoded] = result; target = table; decoded = 28; encoded = ""; context = 27;
                    continue;
                }
                case 27: {
                    target[decoded] = result; target = table; decoded = 29; encoded = ""; context = 28;
                    continue;
                }
                case 28: {
                    target[decoded] = result; target = table; decoded = 30; encoded = ""; context = 29;
                    continue;
                }
                case 29: {
                    target[decoded] = result; target = table; decoded = 31; encoded = ""; context = 30;
                    continue;
                }
                case 30: {
                    target[decoded] = result; target = table; decoded = 32; encoded = ""; context = 31;
                    continue;
                }
                case 31: {
                    target[decoded] = result; target = table; decoded = 33; encoded = ""; context = 32;
                    continue;
                }
                case 32: {
                    target[decoded] = result; target = table; decoded = 34; encoded = ""; context = 33;
                    continue;
                }
                case 33: {
                    target[decoded] = result; target = table; decoded = 35; encoded = ""; context = 34;
                    continue;
                }
                case 34: {
                    target[decoded] = result; target = table; decoded = 36; encoded = ""; context = 35;
                    continue;
                }
                case 35: {
                    target[decoded] = result; target = table; decoded = 37; encoded = ""; context = 36;
                    continue;
                }
                case 36: {
                    target[decoded] = result; target = table; decoded = 38; encoded = ""; context = 37;
                    continue;
                }
                case 37: {
                    target[decoded] = result; target = table; decoded = 39; encoded = ""; context = 38;
                    continue;
                }
                case 38: {
                    target[decoded] = result; target = table; decoded = 40; encoded = ""; context = 39;
                    continue;
                }
                case 39: {
                    target[decoded] = result; target = table; decoded = 41; encoded = ""; context = 40;
                    continue;
                }
                case 40: {
                    target[decoded] = result; target = table; decoded = 42; encoded = ""; context = 41;
                    continue;
                }
                case 41: {
                    target[decoded] = result; target = table; decoded = 43; encoded = ""; context = 42;
                    continue;
                }
                case 42: {
                    target[decoded] = result; target = table; decoded = 44; encoded = ""; context = 43;
                    continue;
                }
                case 43: {
                    target[decoded] = result; target = table; decoded = 45; encoded = ""; context = 44;
                    continue;
                }
                case 44: {
                    target[decoded] = result; target = table; decoded = 46; encoded = ""; context = 45;
                    continue;
                }
                case 45: {
                    target[decoded] = result; target = table; decoded = 47; encoded = ""; context = 46;
                    continue;
                }
                case 46: {
                    target[decoded] = result; target = table; decoded = 48; encoded = ""; context = 47;
                    continue;
                }
                case 47: {
                    target[decoded] = result; target = table; decoded = 49; encoded = ""; context = 48;
                    continue;
                }
                case 48: {
                    target[decoded] = result; target = table; decoded = 50; encoded = ""; context = 49;
                    continue;
                }
                case 49: {
                    target[decoded] = result; target = table; decoded = 51; encoded = ""; context = 50;
                    continue;
                }
                case 50: {
                    target[decoded] = result; target = table; decoded = 52; encoded = ""; context = 51;
                    continue;
                }
                case 51: {
                    target[decoded] = result; target = table; decoded = 53; encoded = ""; context = 52;
                    continue;
                }
                case 52: {
                    target[decoded] = result; target = table; decoded = 54; encoded = ""; context = 53;
                    continue;
                }
                case 53: {
                    target[decoded] = result; target = table; decoded = 55; encoded = ""; context = 54;
                    continue;
                }
                case 54: {
                    target[decoded] = result; target = table; decoded = 56; encoded = ""; context = 55;
                    continue;
                }
                case 55: {
                    target[decoded] = result; target = table; decoded = 57; encoded = ""; context = 56;
                    continue;
                }
                case 56: {
                    target[decoded] = result; target = table; decoded = 58; encoded = ""; context = 57;
                    continue;
                }
                case 57: {
                    target[decoded] = result; target = table; decoded = 59; encoded = ""; context = 58;
                    continue;
                }
                case 58: {
                    target[decoded] = result; target = table; decoded = 60; encoded = ""; context = 59;
                    continue;
                }
                case 59: {
                    target[decoded] = result; target = table; decoded = 61; encoded = ""; context = 60;
                    continue;
                }
                case 60: {
                    target[decoded] = result; target = table; decoded = 62; encoded = ""; context = 61;
                    continue;
                }
                case 61: {
                    target[decoded] = result; target = table; decoded = 63; encoded = ""; context = 62;
                    continue;
                }
                case 62: {
                    target[decoded] = result; target = table; decoded = 64; encoded = ""; context = 63;
                    continue;
                }
                case 63: {
                    target[decoded] = result; target = table; decoded = 65; encoded = ""; context = 64;
                    continue;
                }
                case 64: {
                    target[decoded] = result; target = table; decoded = 66; encoded = ""; context = 65;
                    continue;
                }
                case 65: {
                    target[decoded] = result; target = table; decoded = 67; encoded = ""; context = 66;
                    continue;
                }
                case 66: {
                    target[decoded] = result; target = table; decoded = 68; encoded = ""; context = 67;
                    continue;
                }
                case 67: {
                    target[decoded] = result; target = table; decoded = 69; encoded = ""; context = 68;
                    continue;
                }
                case 68: {
                    target[decoded] = result; target = table; decoded = 70; encoded = ""; context = 69;
                    continue;
                }
                case 69: {
                    target[decoded] = result; target = table; decoded = 71; encoded = ""; context = 70;
                    continue;
                }
                case 70: {
                    target[decoded] = result; target = table; decoded = 72; encoded = ""; context = 71;
                    continue;
                }
                case 71: {
                    target[decoded] = result; target = table; decoded = 73; encoded = ""; context = 72;
                    continue;
                }
                case 72: {
                    target[decoded] = result; target = table; decoded = 74; encoded = ""; context = 73;
                    continue;
                }
                case 73: {
                    target[decoded] = result; target = table; decoded = 75; encoded = ""; context = 74;
                    continue;
                }
                case 74: {
                    target[decoded] = result; target = table; decoded = 76; encoded = ""; context = 75;
                    continue;
                }
                case 75: {
                    target[decoded] = result; target = table; decoded = 77; encoded = ""; context = 76;
                    continue;
                }
                case 76: {
                    target[decoded] = result; target = table; decoded = 78; encoded = ""; context = 77;
                    continue;
                }
                case 77: {
                    target[decoded] = result; target = table; decoded = 79; encoded = ""; context = 78;
                    continue;
                }
                case 78: {
                    target[decoded] = result; target = table; decoded = 80; encoded = ""; context = 79;
                    continue;
                }
                case 79: {
                    target[decoded] = result; target = table; decoded = 81; encoded = ""; context = 80;
                    continue;
                }
                case 80: {
                    target[decoded] = result; target = table; decoded = 82; encoded = ""; context = 81;
                    continue;
                }
                case 81: {
                    target[decoded] = result; target = table; decoded = 83; encoded = ""; context = 82;
                    continue;
                }
                case 82: {
                    target[decoded] = result; target = table; decoded = 84; encoded = ""; context = 83;
                    continue;
                }
                case 83: {
                    target[decoded] = result; target = table; decoded = 85; encoded = ""; context = 84;
                    continue;
                }
                case 84: {
                    target[decoded] = result; target = table; decoded = 86; encoded = ""; context = 85;
                    continue;
                }
                case 85: {
                    target[decoded] = result; target = table; decoded = 87; encoded = ""; context = 86;
                    continue;
                }
                case 86: {
                    target[decoded] = result; target = table; decoded = 88; encoded = ""; context = 87;
                    continue;
                }
                case 87: {
                    target[decoded] = result; target = table; decoded = 89; encoded = ""; context = 88;
                    continue;
                }
                case 88: {
                    target[decoded] = result; target = table; decoded = 90; encoded = ""; context = 89;
                    continue;
                }
                case 89: {
                    target[decoded] = result; target = table; decoded = 91; encoded = ""; context = 90;
                    continue;
                }
                case 90: {
                    target[decoded] = result; target = table; decoded = 92; encoded = ""; context = 91;
                    continue;
                }
                case 91: {
                    target[decoded] = result; target = table; decoded = 93; encoded = ""; context = 92;
                    continue;
                }
                case 92: {
                    target[decoded] = result; target = table; decoded = 94; encoded = ""; context = 93;
                    continue;
                }
                case 93: {
                    target[decoded] = result; target = table; decoded = 95; encoded = ""; context = 94;
                    continue;
                }
                case 94: {
                    target[decoded] = result; target = table; decoded = 96; encoded = ""; context = 95;
                    continue;
                }
                case 95: {
                    target[decoded] = result; target = table; decoded = 97; encoded = ""; context = 96;
                    continue;
                }
                case 96: {
                    target[decoded] = result; target = table; decoded = 98; encoded = ""; context = 97;
                    continue;
                }
                case 97: {
                    target[decoded] = result; target = table; decoded = 99; encoded = ""; context = 98;
                    continue;
                }
                case 98: {
                    target[decoded] = result; target = table; decoded = 100; encoded = ""; context = 99;
                    continue;
                }
                case 99: {
                    target[decoded] = result; target = table; decoded = 101; encoded = ""; context = 100;
                    continue;
                }
                case 100: {
                    target[decoded] = result; target = table; decoded = 102; encoded = ""; context = 101;
                    continue;
                }
                case 101: {
                    target[decoded] = result; target = table; decoded = 103; encoded = ""; context = 102;
                    continue;
                }
                case 102: {
                    target[decoded] = result; target = table; decoded = 104; encoded = ""; context = 103;
                    continue;
                }
                case 103: {
                    target[decoded] = result; target = table; decoded = 105; encoded = ""; context = 104;
                    continue;
                }
                case 104: {
                    target[decoded] = result; target = table; decoded = 106; encoded = ""; context = 105;
                    continue;
                }
                case 105: {
                    target[decoded] = result; target = table; decoded = 107; encoded = ""; context = 106;
                    continue;
                }
                case 106: {
                    target[decoded] = result; target = table; decoded = 108; encoded = ""; context = 107;
                    continue;
                }
                case 107: {
                    target[decoded] = result; target = table; decoded = 109; encoded = ""; context = 108;
                    continue;
                }
                case 108: {
                    target[decoded] = result; target = table; decoded = 110; encoded = ""; context = 109;
                    continue;
                }
                case 109: {
                    target[decoded] = result; target = table; decoded = 111; encoded = ""; context = 110;
                    continue;
                }
                case 110: {
                    target[decoded] = result; target = table; decoded = 112; encoded = ""; context = 111;
                    continue;
                }
                case 111: {
                    target[decoded] = result; target = table; decoded = 113; encoded = ""; context = 112;
                    continue;
                }
                case 112: {
                    target[decoded] = result; target = table; decoded = 114; encoded = ""; context = 113;
                    continue;
                }
                case 113: {
                    // Index 114 is the last entry; only after it is stored is the table published
                    // to stringTable, because the following steps read entries 111 to 114 through
                    // that field.
                    target[decoded] = result;
                    stringTable = table;
                    // The property named by entry 114 is read once here, under a privileged
                    // action, so changing it after the class has loaded has no effect on DH
                    // sizing.
                    String ffdheVal = (String) AccessController.doPrivileged(new GetPropertyAction(stringTable[114]));
                    // A missing or empty value falls to the else branch and leaves all three DH
                    // settings at their defaults.
                    if ((ffdheVal != null) && (ffdheVal.length() != 0)) {
                        // the property names a keyword or gives a DH key size
                        String ffdheLess = "";
                        int ffdheLessString = -1;
                        // Tries two keywords in order: the default branch (context -1) compares
                        // with the first, and on no match switches to context 0 to compare with
                        // the second; a value matching neither must be a number.
                        while (true) {
                            String ffdheLessResult = xorDecodeString(xorDecodeChars(ffdheLess));
                            switch (ffdheLessString) {
                                case 0: {
                                    // The second keyword selects the fixed default DH size and
                                    // clears the other two settings.
                                    if (ffdheLessResult.equals(ffdheVal)) {
                                        useDefaultDhSize = true;
                                        useKeySizeFromCert = false;
                                        customDhKeySize = -1;
                                        break;
                                    }
                                    useDefaultDhSize = false;
                                    useKeySizeFromCert = false;

                                    // use the customized DH key size
                                    try {
                                        // Any other value is taken as an explicit key size, for
                                        // example 1536 sets customDhKeySize to 1536.
                                        customDhKeySize = Integer.parseInt(ffdheVal);
                                        // Sizes outside 1024..2048 are refused: 4096 reaches the
                                        // IllegalArgumentException below, and since this runs in a
                                        // static initializer the class then fails to initialize.
                                        if ((customDhKeySize >= 1024) && (customDhKeySize <= 2048)) {
                                            break;
                                        }
                                        throw new IllegalArgumentException(stringTable[113]);
                                    } catch (NumberFormatException nfe) {
                                        throw new IllegalArgumentException(stringTable[111]);
                                    }
                                }
                                default: {
                                    // The first keyword makes initDhKeyExchange size DH from the
                                    // server's certificate key.
                                    if (ffdheLessResult.equals(ffdheVal)) {
                                        // use DH key size based on the server key size
                                        useDefaultDhSize = false;
                                        useKeySizeFromCert = true;
                                        customDhKeySize = -1;
                                        break;
                                    }
                                    // No match with the first keyword: move to context 0 so the
                                    // next iteration compares with the second keyword.
                                    ffdheLess = "";
                                    ffdheLessString = 0;
                                    continue;
                                }
                            }
                            break;
                        }
                    } else {
                        // if not set, use the default values
                        useDefaultDhSize = false;
                        useKeySizeFromCert = false;
                        customDhKeySize = -1;
                    }
                    // Built after the property handling, from entry 112, with the SSL decomposer
                    // so suite names can be checked by selectCipherSuite.
                    legacyConstraints = new LegacyAlgorithmConstraints(stringTable[112], new SslAlgorithmDecomposer());
                    break;
                }
                // Entry point of the table loop, reached only with the initial context -1.
                default: {
                    target[decoded] = result; target = table; decoded = 1; encoded = ""; context = 0;
                    continue;
                }
            }
            break;
        }
    }

    // Constructor for SSLEngine.
    ServerHandshake(SSLEngineImpl engine, SSLContextImpl context, ProtocolList protocols,
            byte clientAuth, ProtocolVersion version, boolean enabled, boolean renegotiating) {
        // Client authentication is enabled in the superclass whenever clientAuth is nonzero; the
        // final false argument is fixed for this server-role handshake.
        super(engine, context, protocols, (clientAuth != 0), false, version, enabled);
        this.clientAuth = clientAuth;
        // Engine-side construction; every later connection/engine branch takes the engine path
        // because the connection reference is not given here.
        this.renegotiating = renegotiating;
    }

    // Constructor for SSLSocket.
    ServerHandshake(SSLConnection connection, SSLContextImpl context, ProtocolList protocols,
            byte clientAuth, ProtocolVersion version, boolean enabled, boolean renegotiating) {
        // Socket-side construction; later code reads and writes renegotiation and certificate-hash
        // data through this connection.
        super(connection, context, protocols, (clientAuth != 0), false, version, enabled);
        this.clientAuth = clientAuth;
        this.renegotiating = renegotiating;
    }

    // Set the desired authentication mode.
    void setClientAuthMode(byte b) {
        // Keeps clientAuthEnabled consistent with the mode: any nonzero value, 1 or 2, enables it.
        clientAuth = b;
        clientAuthEnabled = (b != 0);
    }

    /* This routine handles all the server side handshake messages, one at a time.
     * Given the message type it vectors to the correct routine
     * based on the current state of the connection.
     */
    @Override
    void dispatchMessage(byte type, int length) throws IOException {

        // check current state
        if (state >= type && state != 16 && type != 15) {
            // Ordering check: a message whose type is not above the current state is refused,
            // except that CertificateVerify (15) is always let through and nothing is refused
            // while state is 16; for example a second ClientHello at state 1 throws here.
            throw new SSLProtocolException(stringTable[48] + state + stringTable[54] + type);
        }

        // Premaster secret produced by whichever key-exchange branch runs; only the type-16 branch
        // assigns and uses it.
        SecretKey secret;

        // dispatch per handshake message type
        switch (type) {
            case 1:
                // The ClientHello handler drives the whole server flight, from ServerHello to
                // ServerHelloDone.
                ClientHello clientHello = new ClientHello(handshakeInput, length);
                handleClientHello(clientHello);
                break;
            case 11:
                // A client Certificate when clientAuth is 0 means none was requested, so alert 10
                // is sent before the message is parsed.
                if (clientAuth == 0) {
                    sendAlert((byte) 10, stringTable[51]);
                }
                CertificateMessage certMsg = new CertificateMessage(handshakeInput);
                handleClientCertificate(certMsg);
                break;
            case 16:
                // Branches on the key exchange of the suite chosen by selectCipherSuite, so the
                // state prepared there (serverKey, dhKeyExchange, ecdhKeyExchange, kerberosKeys)
                // is what decrypts or agrees the secret.
                switch (keyExchange) {
                    case K_RSA:
                    case K_RSA_FIPS:
                    case K_RSA_EXPORT:
                        RsaClientKeyExchange rsaKX;
                        // serverKey here may be the ephemeral RSA key swapped in when an
                        // RsaServerKeyExchange was sent.
                        rsaKX = new RsaClientKeyExchange(protocolVersion, negotiatedVersion,
                                    sslContext.getSecureRandom(), handshakeInput, length, serverKey);

                        secret = deriveRsaKey(rsaKX);
                        break;
                    case K_KRB5:
                    case K_KRB5_EXPORT:
                        // Uses the Kerberos keys cached by loadKerberosKeys during suite
                        // selection.
                        secret = deriveKerberosKey(new KerberosClientKeyExchange(protocolVersion,
                                    negotiatedVersion, sslContext.getSecureRandom(), handshakeInput, kerberosKeys));
                        break;
                    case K_DHE_RSA:
                    case K_DHE_DSS:
                    case K_DH_ANON:
                        // Combines the client's public value with the DH key created by
                        // initDhKeyExchange.
                        secret = deriveDhKey(new DhClientKeyExchange(handshakeInput));
                        break;
                    case K_ECDH_RSA:
                    case K_ECDH_ECDSA:
                        // check if implicit
                        if (length == 0) {
                            clientEcdhSent = true;
                            if (debugStream != null && Debug.isOn(stringTable[0])) {
                                System.out.println(stringTable[50]);
                            }
                            secret = ecdhKeyExchange.deriveStaticSecret(clientPublicKey);
                            break;
                        }
                    case K_ECDHE_RSA:
                    case K_ECDHE_ECDSA:
                    case K_ECDH_ANON:
                        // Explicit ECDH: the client's encoded point is validated and combined with
                        // ecdhKeyExchange.
                        secret = deriveEcdhKey(new EcdhClientKeyExchange(handshakeInput));
                        break;
                    default:
                        throw new SSLProtocolException(stringTable[53] + keyExchange);
                }
                // For extended-master sessions the buffered input is flushed before setMasterKey
                // runs; other sessions keep it buffered here.
                if (session.isExtendedMaster()) {
                    handshakeInput.flush();
                }
                // The master secret is set with negotiatedVersion, the version from the client's
                // hello, not with protocolVersion.
                setMasterKey(secret, negotiatedVersion);
                break;
            case 15:
                // Parsed against the signature schemes currently in effect, so TLS 1.2 messages
                // carry a scheme that handleCertificateVerify can check.
                handleCertificateVerify(new CertificateVerifyMessage(handshakeInput, getSignatureSchemes(), protocolVersion));
                break;
            case 20:
                // A Finished message before the handshake expects one gets alert 40 before it is
                // parsed.
                if (!isFinishedExpected()) {
                    sendAlert((byte) 40, stringTable[49]);
                }
                handleFinished(new FinishedMessage(protocolVersion, handshakeInput, cipherSuite));
                break;
            default:
                throw new SSLProtocolException(stringTable[52] + type);
        }

        // process current state
        if (state < type) {
            // CertificateVerify advances state to 17 rather than 15 when it arrives early: after a
            // Certificate (state 11) it moves state to 17, so a later ClientKeyExchange (16) fails
            // the ordering check; arriving after ClientKeyExchange (state 16) it leaves state at
            // 16.
            if (type == 15) {
                state = type + 2;
            } else {
                state = type;
            }
        }
    }

    /**
     * Handles the client's hello and writes the whole server flight: extended-master checks,
     * version choice, renegotiation rules, resumption or new session with suite selection,
     * ServerHello, then either the resumed Finished or the Certificate, ServerKeyExchange,
     * CertificateRequest and ServerHelloDone messages.
     */
    private void handleClientHello(ClientHello clientHello) throws IOException {

        if (debugStream != null && Debug.isOn(stringTable[0])) {
            clientHello.printTo(System.out);
        }

        // When extended master secret is in use, an extension in the hello marks it requested;
        // without it, a TLS 1.0+ client is refused with alert 40 unless legacy hellos are allowed.
        if (useExtendedMaster) {
            ExtendedMasterSecretExtension ext = (ExtendedMasterSecretExtension) clientHello.extensions
                    .getExtension(ProtocolVersions.EXTENDED_MASTER_SECRET);
            if (ext != null) {
                extendedMasterRequested = true;
            } else if ((clientHello.version.number >= ProtocolVersion.TLS10.number) && !allowLegacyHello) {
                sendAlert((byte) 40, stringTable[86]);
            }
        }

        // Input already received is flushed before the ServerHello is built.
        handshakeInput.flush();
        // Create the response ServerHello message.
        ServerHello serverHello = new ServerHello();

        // Negotiate protocol/cipher suite
        negotiatedVersion = clientHello.version;
        // A null or UNDEFINED result means no enabled version fits the client's version, reported
        // with alert 40 that names it.
        ProtocolVersion selectedVersion = selectVersion(negotiatedVersion);
        if (selectedVersion == null || selectedVersion.number == ProtocolVersion.UNDEFINED.number) {
            sendAlert((byte) 40, stringTable[79] + negotiatedVersion + stringTable[77]);
        }

        handshakeState.setVersion(selectedVersion);
        // protocolVersion is only valid after applyVersion, so the ServerHello version is copied
        // from it afterwards.
        applyVersion(selectedVersion);
        serverHello.version = protocolVersion;

        clientRandom = clientHello.clientRandom;
        // A fresh server random from the context's SecureRandom; both randoms are signed later
        // into the DH and ECDH ServerKeyExchange.
        serverRandom = new ServerRandom(sslContext.getSecureRandom());
        serverHello.random = serverRandom;

        boolean certRequestPresent;
        if (!renegotiating) {
            // First handshake: the flag is true when the hello carries RENEGOTIATION_SCSV or an
            // empty renegotiation-info extension, and it is stored on the connection or engine so
            // a later renegotiation reads it back.
            certRequestPresent = checkClientCertRequest(clientHello);

            if (connection != null) {
                connection.setCertRequest(certRequestPresent);
            } else {
                engine.setCertRequest(certRequestPresent);
            }

            // With the flag an empty RenegotiationInfo is echoed; without it only certVerifyMode 0
            // or 1 lets the handshake continue, any other mode gets alert 40.
            if (certRequestPresent == true) {
                serverHello.extensions.addExtension(RenegotiationInfo.EMPTY);
            } else {
                if (!((certVerifyMode == 0) || (certVerifyMode == 1))) {
                    if (debugStream != null && Debug.isOn(stringTable[0])) {
                        System.out.println(stringTable[95]);
                    }
                    sendAlert((byte) 40, stringTable[88]);
                } else if (debugStream != null && Debug.isOn(stringTable[0])) {
                    System.out.println(stringTable[72]);
                }
            }
        } else {
            // certRequestMode 3 refuses every renegotiation; from TLS 1.0 on a warning 100
            // precedes alert 40.
            if (certRequestMode == 3) {
                if (protocolVersion.number >= ProtocolVersion.TLS10.number) {
                    sendWarning((byte) 100);
                    sendAlert((byte) 40, stringTable[109]);
                } else {
                    sendAlert((byte) 40, stringTable[109]);
                }
            }

            // We're renegotiating
            if (connection != null) {
                // Renegotiation uses the flag saved during the first handshake, not the one in
                // this hello.
                certRequestPresent = connection.isCertRequest();
            } else {
                certRequestPresent = engine.isCertRequest();
            }

            if (certRequestPresent == true) {
                // A renegotiating client that had the flag must not send RENEGOTIATION_SCSV again;
                // that gets alert 40.
                if (clientHello.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
                    if (debugStream != null && Debug.isOn(stringTable[0])) {
                        System.out.println(stringTable[81]);
                    }
                    sendAlert((byte) 40, stringTable[81]);
                }

                processMessage((HandshakeMessages) clientHello);

                if (connection != null) {
                    // The renegotiation extension carries the client and server verify data kept
                    // from the previous handshake.
                    serverHello.extensions.addExtension(new RenegotiationInfo(connection.getClientVerify(), connection
                            .getServerVerify()));
                } else {
                    serverHello.extensions.addExtension(new RenegotiationInfo(engine.getClientVerify(), engine.getServerVerify()));
                }
            } else {
                // Without the earlier flag, a nonzero certRequestMode still allows renegotiation
                // but refuses a hello that now carries SCSV or a renegotiation-info extension.
                if (certRequestMode != 0) {
                    if (clientHello.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)
                                || (clientHello.extensions.getExtension(ProtocolVersions.RENEGOTIATION_INFO) != null)) {
                        sendAlert((byte) 40, stringTable[87]);
                    }
                    if (debugStream != null && Debug.isOn(stringTable[0])) {
                        System.out.println(stringTable[108]);
                    }
                } else {
                    // certRequestMode 0 refuses renegotiation with a peer that lacked the flag,
                    // with warning 100 first from TLS 1.0 on.
                    if (debugStream != null && Debug.isOn(stringTable[0])) {
                        System.out.println(stringTable[80]);
                    }
                    if (protocolVersion.number >= ProtocolVersion.TLS10.number) {
                        sendWarning((byte) 100);
                        sendAlert((byte) 40, stringTable[75]);
                    } else {
                        sendAlert((byte) 40, stringTable[75]);
                    }
                }
            }
        }

        // Check whether the session named by the client can be resumed.
        session = null;
        // Resumption is considered only when the client sent a non-empty session id; an empty id
        // jumps to the else branch below.
        if (clientHello.sessionId.getLength() != 0) {
            SessionContextImpl sessionCache = (SessionContextImpl) sslContext.engineGetServerSessionContext();
            // Looks the id up in the server session cache; a miss means a full handshake.
            SessionImpl previous = sessionCache.findSession(clientHello.sessionId.getBytes());
            if (previous == null) {
                resumeSession = false;

                // Renegotiating without the flag and with an unknown session id goes through
                // handleMissingClientCert, which applies certRequestMode.
                if (renegotiating && !certRequestPresent) {
                    if (debugStream != null && Debug.isOn(stringTable[0])) {
                        System.out.println(stringTable[76]);
                    }
                    handleMissingClientCert();
                }
            }

            SessionIdValue currSessionId;
            if (connection != null) {
                currSessionId = connection.getSessionId();
            } else {
                currSessionId = engine.getSessionId();
            }

            // During such a renegotiation the client must name the current session; any other id
            // drops the cached session and applies the same certRequestMode rule.
            if (!clientHello.sessionId.equals(currSessionId) && renegotiating && !certRequestPresent) {
                previous = null;
                resumeSession = false;
                if (debugStream != null && Debug.isOn(stringTable[0])) {
                    System.out.println(stringTable[82]);
                }
                handleMissingClientCert();
            }

            if (previous != null) {
                // From here each check can only turn resumeSession off (or send an alert); it
                // starts from the cached session's own resumable flag.
                resumeSession = previous.isResumable();

                // The protocol version must match the original session.
                if (resumeSession && (previous.getProtocolVersion() != clientHello.version)) {
                    if (renegotiating && !certRequestPresent) {
                        if (debugStream != null && Debug.isOn(stringTable[0])) {
                            System.out.println(stringTable[100]);
                        }
                    }
                    resumeSession = false;
                }
                // Extended master rules: requested but old session lacks it gives a full
                // handshake; old session has it but not requested gives alert 40; neither side has
                // it gives alert 40 unless resumptionAllowed, which gives a full handshake.
                if (resumeSession && useExtendedMaster) {
                    if (extendedMasterRequested && !previous.isExtendedMaster()) {
                        resumeSession = false;
                    } else if (!extendedMasterRequested && previous.isExtendedMaster()) {
                        sendAlert((byte) 40, stringTable[89]);
                    } else if (!extendedMasterRequested && !previous.isExtendedMaster()) {
                        if (!resumptionAllowed) {
                            sendAlert((byte) 40, stringTable[89]);
                        } else {
                            resumeSession = false;
                        }
                    }
                }

                // Required client authentication: the previous session must have a verified peer.
                if (resumeSession && (clientAuth == 2)) {
                    try {
                        previous.getPeerPrincipal();
                    } catch (SSLPeerUnverifiedException pue) {
                        if (renegotiating && !certRequestPresent) {
                            if (debugStream != null && Debug.isOn(stringTable[0])) {
                                System.out.println(stringTable[91]);
                            }
                        }
                        resumeSession = false;
                    }
                }

                /*
                 * if it's Kerberos exchange, resume session only when the
                 * server subject contains the local principal of the last session.
                 */
                if (resumeSession) {
                    // For Kerberos suites the current server subject must still contain the old
                    // session's local principal; an error getting the subject or a null subject
                    // also forces a full handshake.
                    CipherSuite cs = previous.getCipherSuite();
                    if ((cs.keyExchange == KeyExchange.K_KRB5) || (cs.keyExchange == KeyExchange.K_KRB5_EXPORT)) {
                        Principal localPrincipal = previous.getLocalPrincipal();
                        Subject tmpSubject = null;
                        try {
                            tmpSubject = AccessController.doPrivileged(new PrivilegedExceptionAction<Subject>() {
                                @Override
                                public Subject run() throws Exception {
                                    return KerberosHelper.getServerSubject(connection != null
                                            ? connection.getAccessControlContext()
                                            : engine.getAccessControlContext());
                                }
                            });
                        } catch (PrivilegedActionException e) {
                            tmpSubject = null;
                            if (debugStream != null && Debug.isOn(stringTable[61])) {
                                System.out.println(stringTable[102]);
                            }
                        }
                        if (tmpSubject != null) {
                            if (!tmpSubject.getPrincipals(Principal.class).contains(localPrincipal)) {
                                resumeSession = false;
                                if (debugStream != null && Debug.isOn(stringTable[61])) {
                                    System.out.println(stringTable[106]);
                                }
                            } else if (debugStream != null && Debug.isOn(stringTable[61])) {
                                System.out.println(stringTable[78]);
                            }
                        } else {
                            resumeSession = false;
                            if (debugStream != null && Debug.isOn(stringTable[61])) {
                                System.out.println(stringTable[98]);
                            }
                        }
                    }
                }

                // A host name known now must equal the cached session's host; for example a cached
                // host of null against a current non-null name forces a full handshake, while a
                // null current name skips the check.
                String hostname = getHostName();
                if (resumeSession && hostname != null) {
                    String oldHostname = previous.getHost();
                    if (!Objects.equals(hostname, oldHostname)) {
                        if (debugStream != null && Debug.isOn(stringTable[61])) {
                            System.out.println(stringTable[107] + hostname + stringTable[69] + oldHostname);
                        }
                        resumeSession = false;
                    }
                }

                // The previous cipher suite must still be negotiable and offered by the client.
                if (resumeSession) {
                    // The cached suite must still be negotiable here and be in the client's list;
                    // on success it becomes the current suite, and a renegotiation without the
                    // flag must also pass checkRenegotiationAllowed.
                    CipherSuite suite = previous.getCipherSuite();
                    if (isNegotiable(suite) && clientHello.getCipherSuites().contains(suite)) {
                        if (renegotiating && !certRequestPresent) {
                            if (debugStream != null && Debug.isOn(stringTable[0])) {
                                System.out.println(stringTable[85]);
                            }
                            checkRenegotiationAllowed();
                        }
                        setCipherSuite(suite);
                    } else {
                        if (renegotiating && !certRequestPresent) {
                            if (debugStream != null && Debug.isOn(stringTable[0])) {
                                System.out.println(stringTable[103]);
                            }
                        }
                        resumeSession = false;
                    }
                }

                if (resumeSession) {
                    // Only now does the cached session replace the null session, which makes the
                    // new-session block below skip suite selection.
                    session = previous;
                    if (debugStream != null
                                && ((Debug.isOn(stringTable[0])) || (Debug.isOn(stringTable[61])))) {
                        System.out.println(stringTable[73] + session);
                    }
                } else if (renegotiating && !certRequestPresent) {
                    // Renegotiating without the flag and not resuming falls back to
                    // handleMissingClientCert.
                    if (debugStream != null && Debug.isOn(stringTable[0])) {
                        System.out.println(stringTable[104]);
                    }
                    handleMissingClientCert();
                }
            }
        } else if (renegotiating && !certRequestPresent) {
            // No session id at all during such a renegotiation is handled the same way.
            if (debugStream != null && Debug.isOn(stringTable[0])) {
                System.out.println(stringTable[83]);
            }
            handleMissingClientCert();
        }

        if (session == null) {
            // A new session needs at least one usable suite; otherwise SSLException with entry 84.
            if (!suitesAvailable) {
                throw new SSLException(stringTable[84]);
            }

            // Stored before suite selection because selectCipherSuite, hasCertificateFor and
            // initEcdheKeyExchange read it.
            supportedCurves = (EcCurveUtil) clientHello.extensions.getExtension(ProtocolVersions.ELLIPTIC_CURVES);

            // Under policy levels 1 or 2 at TLS 1.2+, the curve extension is mandatory: level 1
            // needs curve 23 or 24 offered, level 2 needs 24; for example a client offering only
            // 23 passes level 1 and fails level 2.
            if ((protocolVersion.number >= ProtocolVersion.TLS12.number)
                        && ((cryptoPolicy.policyLevel == 1) || (cryptoPolicy.policyLevel == 2))) {

                if (supportedCurves == null) {
                    throw new SSLException(stringTable[94]);
                }

                if (cryptoPolicy.policyLevel == 1) {
                    if (!supportedCurves.supports(23) && !supportedCurves.supports(24)) {
                        throw new SSLException(stringTable[92]);
                    }
                } else if (cryptoPolicy.policyLevel == 2) {
                    if (!supportedCurves.supports(24)) {
                        throw new SSLException(stringTable[92]);
                    }
                }
            }

            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                // A present but empty signature_algorithms list is refused, as is one with no
                // scheme this side supports; the filtered list becomes the requested schemes.
                SchemeListExtension sl = (SchemeListExtension) clientHello.extensions.getExtension(ProtocolVersions.SIGNATURE_ALGORITHMS);
                if (sl != null) {
                    Collection<SignatureScheme> offerScheme = sl.getSchemes();
                    if (offerScheme == null || offerScheme.isEmpty()) {
                        throw new SSLHandshakeException(stringTable[99]);
                    }

                    // The client may offer redundant or unsupported signature schemes.
                    Collection<SignatureScheme> checkScheme = SignatureScheme.filterSupported(cryptoContext, offerScheme);
                    if (checkScheme.isEmpty()) {
                        throw new SSLHandshakeException(stringTable[74]);
                    }

                    setRequestedSchemes(checkScheme);
                }
            }

            // The session starts with UNKNOWN_SUITE and gets the real suite after selection;
            // extended master is recorded only when requested and the version is TLS 1.0 or later.
            session = new SessionImpl(protocolVersion, CipherSuite.UNKNOWN_SUITE, getSignatureSchemes(), sslContext.getSecureRandom(),
                        getLocalCerts(), getPeerCerts(), extendedMasterRequested && (protocolVersion.number >= ProtocolVersion.TLS10.number),
                        getHostName());
            if ((protocolVersion.number >= ProtocolVersion.TLS12.number) && (getRequestedSchemes() != null)) {
                session.setSignatureSchemes(getRequestedSchemes());
            }
            // processHello runs before selectCipherSuite so the session and hello data it handles
            // are in place when suites are tried.
            processHello(session);
            selectCipherSuite(clientHello);
            session.setCipherSuite(cipherSuite);
            // serverKey is whatever the successful attempt chose; the later swap to an ephemeral
            // RSA key happens after this line, so the session keeps the certificate key.
            session.setPrivateKey(serverKey);
        } else {
            processHello(session);
        }
        // At TLS 1.2+ the handshake state gets the suite's version number, and a resumed session
        // clears its server name.
        if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
            if (resumeSession) {
                handshakeState.setServerName(null);
            }
            handshakeState.setTlsVersion(cipherSuite.version.getNumber());
        }
        // We need the session ID for both fresh handshakes and resumption.
        serverHello.sessionId = session.getId();

        // Both resumed and new handshakes report the session's id, suite and compression method.
        serverHello.cipherSuite = cipherSuite;
        serverHello.compressionMethod = session.getCompressionMethod();

        // Key exchanges whose name starts with entry 96 answer a point-formats extension:
        // restricted policy at TLS 1.2+ echoes a curve extension holding only selectedCurve, and
        // only if one was chosen; otherwise the default empty extension is added.
        if (cipherSuite.keyExchange.name.startsWith(stringTable[96])) {
            if ((clientHello.extensions.getExtension(ProtocolVersions.EC_POINT_FORMATS)) != null) {
                if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                    if ((cryptoPolicy.policyLevel == 1) || (cryptoPolicy.policyLevel == 2)) {
                        if (selectedCurve != -1) {
                            EcCurveUtil curveExt = new EcCurveUtil(new int[] { selectedCurve });

                            serverHello.extensions.addExtension(curveExt);
                        }
                    } else {
                        serverHello.extensions.addExtension(EmptyExtension.DEFAULT);
                    }
                } else {
                    serverHello.extensions.addExtension(EmptyExtension.DEFAULT);
                }
            }
        }

        if (session.isExtendedMaster()) {
            serverHello.extensions.addExtension(new ExtendedMasterSecretExtension());
        }

        if (debugStream != null && Debug.isOn(stringTable[0])) {
            serverHello.printTo(System.out);
            System.out.println(stringTable[101] + session.getCipherSuite());
        }
        // The ServerHello is written to the buffered output before any later server message.
        serverHello.write(handshakeOutput);

        /*
         * Send the ChangeCipherSpec and Finished messages if resuming
         * sessions.
         */
        if (resumeSession) {
            // Resumption reuses the cached master secret to derive keys and sends the server
            // Finished first; returning here skips the certificate, key-exchange, request and done
            // messages.
            calculateConnectionKeys(session.getMasterSecret());
            sendFinishedMessage(false);
            return;
        }

        /*
         * Send the server's Certificate if the key exchange method needs it.
         */
        switch (keyExchange) {
            // Kerberos suites send no Certificate; anonymous suites must have no chain, and every
            // other suite must have one, a mismatch being a RuntimeException.
            case K_KRB5:
            case K_KRB5_EXPORT:
                // no Certificate message
                break;
            case K_DH_ANON:
            case K_ECDH_ANON:
                if (serverCerts != null) {
                    throw new RuntimeException(stringTable[105]);
                }
                break;
            default:
                if (serverCerts == null) {
                    throw new RuntimeException(stringTable[90]);
                }
                CertificateMessage certMsg = new CertificateMessage(serverCerts);
                // The chain sent is also stored as the session's local certificates.
                session.setLocalCerts(serverCerts);
                if (debugStream != null && Debug.isOn(stringTable[0])) {
                    certMsg.printTo(System.out);
                }
                certMsg.write(handshakeOutput);
        }

        ServerKeyExchange keyMsg = null;
        switch (keyExchange) {
            case K_RSA:
            case K_RSA_FIPS:
                // Plain RSA sends a ServerKeyExchange only when the second selection pass
                // generated an ephemeral key.
                if (!usesEphemeralRsa) {
                    keyMsg = null;
                } else {
                    try {
                        // The ephemeral public key is signed with the certificate key, then
                        // serverKey switches to the ephemeral private key for decrypting the
                        // client's secret; a failure is reported and no message is sent.
                        keyMsg = new RsaServerKeyExchange(ephemeralPublicKey, serverKey, clientRandom, serverRandom,
                                    sslContext.getSecureRandom());
                        // The ephemeral key is used for encryption from now on.
                        serverKey = ephemeralPrivateKey;
                    } catch (GeneralSecurityException e) {
                        reportError(stringTable[68], e);
                        keyMsg = null;
                    }
                }
                break;
            case K_RSA_EXPORT:
                // Export RSA uses the ephemeral key when the certificate key is over 512 bits: a
                // 1024-bit certificate key sends a ServerKeyExchange, a 512-bit one does not.
                if ((usesEphemeralRsa) || (CryptoFactory.keySize(serverCerts[0].getPublicKey()) > 512)) {
                    try {
                        keyMsg = new RsaServerKeyExchange(ephemeralPublicKey, serverKey, clientRandom, serverRandom,
                                    sslContext.getSecureRandom());
                        serverKey = ephemeralPrivateKey;
                    } catch (GeneralSecurityException e) {
                        reportError(stringTable[68], e);
                        keyMsg = null;
                    }
                } else {
                    keyMsg = null;
                }
                break;
            case K_DHE_RSA:
            case K_DHE_DSS:
                try {
                    // Signed DH parameters use the key-exchange state from initDhKeyExchange, both
                    // randoms and the scheme chosen during selection.
                    keyMsg = new DhServerKeyExchange(dhKeyExchange, serverKey, clientRandom.bytes, serverRandom.bytes,
                                sslContext.getSecureRandom(), signingAlgorithm, protocolVersion);
                } catch (GeneralSecurityException e) {
                    reportError(stringTable[70], e);
                    keyMsg = null;
                }
                break;
            case K_DH_ANON:
                // Anonymous DH sends its parameters without any signature.
                keyMsg = new DhServerKeyExchange(dhKeyExchange, protocolVersion);
                break;
            case K_KRB5:
            case K_KRB5_EXPORT:
                // no ServerKeyExchange for Kerberos
                break;
            case K_ECDH_RSA:
            case K_ECDH_ECDSA:
                // ServerKeyExchange not used
                break;
            case K_ECDHE_RSA:
            case K_ECDHE_ECDSA:
            case K_ECDH_ANON:
                try {
                    // Signed (or, for ECDH_ANON, unsigned) ECDH parameters built from the
                    // agreement chosen by initEcdheKeyExchange.
                    keyMsg = new EcdhServerKeyExchange(ecdhKeyExchange, serverKey, clientRandom.bytes, serverRandom.bytes,
                                sslContext.getSecureRandom(), signingAlgorithm, protocolVersion);
                } catch (GeneralSecurityException e) {
                    reportError(stringTable[97], e);
                    keyMsg = null;
                }
                break;
            default:
                throw new RuntimeException(stringTable[93] + keyExchange);
        }
        // A null message, from static key exchanges or a reported failure, simply means no
        // ServerKeyExchange is written.
        if (keyMsg != null) {
            if (debugStream != null && Debug.isOn(stringTable[0])) {
                keyMsg.printTo(System.out);
            }
            keyMsg.write(handshakeOutput);
        }

        /*
         * Request the client's certificate if client authentication is enabled
         * and the key exchange is neither anonymous nor Kerberos, listing the
         * authorities we trust for authenticating clients.
         */
        if (clientAuth != 0 && keyExchange != KeyExchange.K_DH_ANON && keyExchange != KeyExchange.K_ECDH_ANON
                && keyExchange != KeyExchange.K_KRB5 && keyExchange != KeyExchange.K_KRB5_EXPORT) {
            // A CertificateRequest goes out for any nonzero clientAuth with a non-anonymous,
            // non-Kerberos suite; at TLS 1.2+ it lists the signature schemes in effect, and an
            // empty list or empty name set is an SSLHandshakeException.
            Collection<SignatureScheme> sigSchemes = null;
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                sigSchemes = getSignatureSchemes();
                if (sigSchemes.isEmpty()) {
                    throw new SSLHandshakeException(stringTable[71]);
                }

                Set<String> supportedSigs = SignatureScheme.toSet(sigSchemes);
                if (supportedSigs.isEmpty()) {
                    throw new SSLHandshakeException(stringTable[71]);
                }
                handshakeState.setSignatureSchemes(supportedSigs);
            }
            // The trust manager's accepted issuers become the authorities listed in the request.
            X509Certificate[] trusted = sslContext.getTrustManager().getAcceptedIssuers();
            CertificateRequest certRequest = new CertificateRequest(trusted, keyExchange, sigSchemes, protocolVersion);
            if (debugStream != null && Debug.isOn(stringTable[0])) {
                certRequest.printTo(System.out);
            }
            certRequest.write(handshakeOutput);
        } else if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
            handshakeState.setServerName(null);
        }

        // Done with server's part ...
        ServerHelloDone helloDone = new ServerHelloDone();
        if (debugStream != null && Debug.isOn(stringTable[0])) {
            helloDone.printTo(System.out);
        }
        helloDone.write(handshakeOutput);

        // Everything written so far stays buffered until this flush sends the flight.
        handshakeOutput.flush();
    }

    /**
     * Picks the first acceptable suite in order of the preferred list, trying each through
     * trySelectCipherSuite; suites refused by the legacy constraints are tried only after the rest
     * of a pass, and failing every suite in both passes sends alert 40.
     */
    private void selectCipherSuite(ClientHello clientHello) throws IOException {

        CipherSuiteList preferred;
        CipherSuiteList other;

        // swapLists decides whose order wins: true walks the server's list and checks the
        // client's, false the reverse.
        boolean preferLocal = swapLists;
        if (preferLocal) {
            preferred = getServerSuites();
            other = clientHello.getCipherSuites();
        } else {
            preferred = clientHello.getCipherSuites();
            other = getServerSuites();
        }

        boolean nonEcc = true;
        int policy = cryptoPolicy.getPolicyMode();
        int keyPolicy = cryptoPolicy.getRestrictMode();

        List<CipherSuite> uncommon = new ArrayList<>();

        // Pass 0 calls trySelectCipherSuite with nonEcc true (normal credentials), pass 1 with
        // false, which only allows ephemeral RSA or anonymous DH below TLS 1.2.
        for (int pass = 0; pass <= 1; pass++) {

            CipherSuiteList preference = preferred;
            // rewind resets the list before each pass so both passes see every suite.
            preference.rewind();
            ArrayList<CipherSuite> preferredSuites = preference.getSuites();
            CipherSuite suite;
            for (int i = 0; i < preferredSuites.size(); i++) {
                suite = preferredSuites.get(i);
                // Cleared per suite so a curve picked for an earlier rejected suite never leaks
                // into the next one.
                selectedCurve = -1;

                // Check suitability for restricted policy modes.
                if (protocolVersion.number >= ProtocolVersion.TLS12.number && ((policy != 0) || (keyPolicy != 0))) {
                    int hash = suite.getHashType();
                    int sigKey = suite.getSignType();

                    // Policy 1 keeps only hash type 1; policy 2 keeps hash types 1 and 2; for
                    // example under policy 2 a suite of hash type 3 is skipped, while policy 0
                    // filters nothing here.
                    if (policy == 1 ? hash != 1 : policy == 2 && hash != 1 && hash != 2) {
                        continue;
                    }

                    // keyPolicy 1 needs sign type 1 or 2 and then either the suite named by entry
                    // 37 with curve 23 offered or the one named by entry 38 with curve 24 offered;
                    // keyPolicy 2 accepts only entry 38 with curve 24, and the curve found is
                    // stored in selectedCurve.
                    if (keyPolicy == 1) {
                        if ((sigKey != 1) && (sigKey != 2)) {
                            continue;
                        }
                        if (suite.name.equalsIgnoreCase(stringTable[37]) && supportedCurves.supports(23)) {
                            selectedCurve = 23;
                        } else {
                            if (!suite.name.equalsIgnoreCase(stringTable[38]) || !supportedCurves.supports(24)) {
                                continue;
                            }
                            selectedCurve = 24;
                        }
                    } else if (keyPolicy == 2) {
                        if ((sigKey != 2) || !suite.name.equalsIgnoreCase(stringTable[38]) || !supportedCurves.supports(24)) {
                            continue;
                        }
                        selectedCurve = 24;
                    }
                }

                // The suite must also be in the other side's list and allowed there; with required
                // client auth the anonymous DH and ECDH suites are skipped.
                if (isSuiteAllowed(other, suite)) {
                    if (clientAuth == 2) {
                        if (suite.keyExchange == KeyExchange.K_DH_ANON || suite.keyExchange == KeyExchange.K_ECDH_ANON) {
                            continue;
                        }
                    }
                } else {
                    continue;
                }
                // Suites outside the legacy constraints are queued and tried after all others in
                // this pass.
                if (!legacyConstraints.permits(null, suite.name, null)) {
                    uncommon.add(suite);
                    continue;
                }
                // The first success ends selection; trySelectCipherSuite has already set the suite
                // and its credentials.
                if (trySelectCipherSuite(suite, nonEcc)) {
                    return;
                }
            }

            // Deferred suites get a chance at the end of each pass, with a debug line naming the
            // one chosen.
            for (CipherSuite s : uncommon) {
                if (trySelectCipherSuite(s, nonEcc)) {
                    if (debugStream != null && Debug.isOn(stringTable[0])) {
                        debugStream.println(stringTable[39] + s);
                    }
                    return;
                }
            }

            nonEcc = false;
        }
        // Alert 40 when neither pass finds a usable suite.
        sendAlert((byte) 40, stringTable[36]);
    }

    /**
     * Try to select a cipher suite, called only from the selectCipherSuite
     * method. This method returns true if and only if the cipher suite has been
     * selected.
     */
    boolean trySelectCipherSuite(CipherSuite suite, boolean nonEcc) {
        // During resumption the suite was fixed from the cached session, so any suite reports
        // success without touching credentials.
        if (resumeSession) {
            return true;
        }

        if (!suite.isEnabled()) {
            return false;
        }

        // The version must fall in [minVersion, maxVersionExclusive): a suite whose exclusive
        // maximum equals the TLS 1.2 number is refused on a TLS 1.2 connection.
        if (protocolVersion.number >= suite.maxVersionExclusive) {
            return false;
        }
        if (protocolVersion.number < suite.minVersion) {
            return false;
        }

        KeyExchange keyExchange = suite.keyExchange;

        // null out any existing references
        serverKey = null;
        // Credentials from a previous failed attempt are cleared so hasCertificateFor and the
        // key-exchange setup start from nothing.
        serverCerts = null;
        dhKeyExchange = null;
        ephemeralPrivateKey = null;
        ephemeralPublicKey = null;
        Collection<SignatureScheme> sigSchemes = null;

        // Normal path: the key exchange decides which certificate type and which DH or ECDH state
        // this suite needs.
        if (nonEcc) {

            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {

                // The client's requested schemes are used when present; otherwise a single SHA1
                // scheme matching the key exchange is filtered against this side's support, giving
                // an empty list when it is unsupported or the key exchange has no signature.
                if (getRequestedSchemes() != null) {
                    sigSchemes = getRequestedSchemes();
                } else {
                    // No signature_algorithms from the client: fall back to the
                    // SHA1 scheme that matches the key exchange.
                    SignatureScheme defaultScheme = null;
                    switch (keyExchange) {
                        case K_RSA:
                        case K_RSA_FIPS:
                        case K_RSA_EXPORT:
                        case K_DHE_RSA:
                        case K_ECDH_RSA:
                        case K_ECDHE_RSA:
                        case K_DH_RSA:
                            defaultScheme = SignatureScheme.of(SignatureScheme.HashAlgorithm.SHA1.value,
                                        SignatureScheme.SignAlgorithm.RSA.value, 0);
                            break;
                        case K_DHE_DSS:
                        case K_DH_DSS:
                            defaultScheme = SignatureScheme.of(SignatureScheme.HashAlgorithm.SHA1.value,
                                        SignatureScheme.SignAlgorithm.DSA.value, 0);
                            break;
                        case K_ECDH_ECDSA:
                        case K_ECDHE_ECDSA:
                            defaultScheme = SignatureScheme.of(SignatureScheme.HashAlgorithm.SHA1.value,
                                        SignatureScheme.SignAlgorithm.ECDSA.value, 0);
                            break;
                        default:
                            break;
                    }

                    Collection<SignatureScheme> sigs = null;
                    if (defaultScheme == null) {
                        sigs = Collections.<SignatureScheme> emptySet();
                    } else {
                        Collection<SignatureScheme> localSchemes = new ArrayList<>(1);
                        localSchemes.add(defaultScheme);
                        sigs = SignatureScheme.filterSupported(cryptoContext, localSchemes);
                    }
                    sigSchemes = SignatureScheme.toList(sigs);
                    // This fallback list is also stored on the session.
                    session.setSignatureSchemes(sigSchemes);
                }
            }

            switch (keyExchange) {
                case K_RSA:
                case K_RSA_FIPS:
                    // RSA key transport needs an RSA certificate (entry 4 names the key type).
                    if (!(hasCertificateFor(stringTable[4]))) {
                        return false;
                    }
                    break;
                case K_RSA_EXPORT:
                    if (!(hasCertificateFor(stringTable[4]))) {
                        return false;
                    }
                    try {
                        // An export suite with a certificate key over 512 bits needs an ephemeral
                        // pair; a RuntimeException from size checking or generation rejects the
                        // suite.
                        if (CryptoFactory.keySize(serverCerts[0].getPublicKey()) > 512) {
                            if (!(generateEphemeralKeyPair(suite.strength))) {
                                return false;
                            }
                        }
                    } catch (RuntimeException e) {
                        return false;
                    }
                    break;
                case K_KRB5:
                case K_KRB5_EXPORT:
                    // Kerberos suites succeed only when service keys can be loaded and permitted.
                    if (!(loadKerberosKeys())) {
                        return false;
                    }
                    break;
                case K_DHE_RSA:
                    if (!(hasCertificateFor(stringTable[4]))) {
                        return false;
                    }

                    // select the signature scheme
                    if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                        // The scheme must fit the RSA certificate key just loaded; no match
                        // rejects the suite with a debug line.
                        signingAlgorithm = SignatureScheme.selectSchemeForKey(sigSchemes, stringTable[4], serverKey);
                        if (signingAlgorithm == null) {
                            if (debugStream != null && Debug.isOn(stringTable[0])) {
                                System.out.println(stringTable[23] + suite);
                            }
                            return false;
                        }
                    }

                    // The certificate key is passed so DH sizing can follow it when that mode is
                    // set.
                    initDhKeyExchange(suite.strength, serverKey);
                    break;
                case K_DHE_DSS:
                    // select the signature scheme
                    if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                        // Here the scheme is chosen before the DSA certificate is looked up, the
                        // reverse of the DHE_RSA order.
                        signingAlgorithm = SignatureScheme.selectScheme(sigSchemes, stringTable[14]);
                        if (signingAlgorithm == null) {
                            if (debugStream != null && Debug.isOn(stringTable[0])) {
                                System.out.println(stringTable[23] + suite);
                            }
                            return false;
                        }
                    }

                    if (!(hasCertificateFor(stringTable[14]))) {
                        return false;
                    }
                    initDhKeyExchange(suite.strength, serverKey);
                    break;
                case K_DH_ANON:
                    // Anonymous DH has no server key, so DH sizing uses the defaults.
                    initDhKeyExchange(suite.strength, null);
                    break;
                case K_ECDH_RSA:
                    // ECDH_RSA needs an EC certificate key; at TLS 1.2+ entry 15 names the key
                    // type, below it entry 22.
                    if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                        if (!(hasCertificateFor(stringTable[15]))) {
                            return false;
                        }
                    } else {
                        if (!(hasCertificateFor(stringTable[22]))) {
                            return false;
                        }
                    }
                    // Static ECDH uses the certificate's own key, which hasCertificateFor has just
                    // stored.
                    initStaticEcdh();
                    break;
                case K_ECDH_ECDSA:
                    if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                        if (!(hasCertificateFor(stringTable[15]))) {
                            return false;
                        }
                    } else {
                        if (!(hasCertificateFor(stringTable[25]))) {
                            return false;
                        }
                    }
                    initStaticEcdh();
                    break;
                case K_ECDHE_RSA:
                    if (!(hasCertificateFor(stringTable[4]))) {
                        return false;
                    }

                    // select the signature scheme
                    if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                        signingAlgorithm = SignatureScheme.selectSchemeForKey(sigSchemes, stringTable[4], serverKey);

                        if (signingAlgorithm == null) {
                            if (debugStream != null && Debug.isOn(stringTable[0])) {
                                System.out.println(stringTable[23] + suite);
                            }
                            return false;
                        }
                    }

                    // Fails the suite when no curve can be agreed with the client.
                    if (!(initEcdheKeyExchange())) {
                        return false;
                    }
                    break;
                case K_ECDHE_ECDSA:
                    // ECDSA certificates are looked up with entry 15 at TLS 1.2+ and entry 25
                    // below it, and the scheme must fit the EC key.
                    if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                        if (!(hasCertificateFor(stringTable[15]))) {
                            return false;
                        }
                    } else {
                        if (!(hasCertificateFor(stringTable[25]))) {
                            return false;
                        }
                    }

                    // select the signature scheme
                    if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                        signingAlgorithm = SignatureScheme.selectSchemeForEcKey(sigSchemes, stringTable[24], serverKey);
                        if (signingAlgorithm == null) {
                            if (debugStream != null && Debug.isOn(stringTable[0])) {
                                System.out.println(stringTable[23] + suite);
                            }
                            return false;
                        }
                    }

                    if (!(initEcdheKeyExchange())) {
                        return false;
                    }
                    break;
                case K_ECDH_ANON:
                    // Anonymous ECDH needs only a curve, no certificate.
                    if (!(initEcdheKeyExchange())) {
                        return false;
                    }
                    break;
                default:
                    throw new RuntimeException(stringTable[21] + suite);
            }
        } else {
            // The second pass never succeeds at TLS 1.2+, so there selection fails after pass 0.
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                return false;
            }

            switch (keyExchange) {
                case K_RSA:
                case K_RSA_EXPORT:
                case K_RSA_FIPS:
                case K_DH_ANON:
                    break;
                default:
                    return false;
            }

            // Pass 1 accepts anonymous DH or RSA suites backed by a certificate of the entry-14
            // key type plus a newly generated ephemeral RSA pair, which also sets
            // usesEphemeralRsa.
            if (keyExchange == KeyExchange.K_DH_ANON) {
                initDhKeyExchange(suite.strength, null);
            } else {
                if (!(hasCertificateFor(stringTable[14]))) {
                    return false;
                }
                if (!(generateEphemeralKeyPair(suite.strength))) {
                    return false;
                }
                usesEphemeralRsa = true;
            }
        }

        // Reached only when every requirement for the suite was met.
        setCipherSuite(suite);

        // At TLS 1.2+ the scheme list used here becomes the requested list if the client sent
        // none.
        if ((protocolVersion.number >= ProtocolVersion.TLS12.number) && (getRequestedSchemes() == null)) {
            setRequestedSchemes(sigSchemes);
        }

        return true;
    }

    /**
     * Returns false when the context's generator gives no pair; exportable selects the generator's
     * export size.
     */
    private boolean generateEphemeralKeyPair(boolean exportable) {
        KeyPair pair = sslContext.getKeyPairGenerator().generateKeyPair(exportable, sslContext.getSecureRandom());
        if (pair == null) {
            return false;
        }

        ephemeralPublicKey = pair.getPublic();
        ephemeralPrivateKey = pair.getPrivate();

        return true;
    }

    /*
     * Chooses the DH key size: 512 bits for exportable suites, otherwise
     * 1024 unless the ephemeral DH key size property says otherwise.
     * Restricted policy modes always use 2048 bits.
     */
    private void initDhKeyExchange(boolean exportable, Key serverKey) {
        // Exportable suites start at 512 bits and ignore the property; others start at 1024 and
        // may change with the property settings.
        int keySize = exportable ? 512 : 1024;

        if (!exportable) {
            if (useDefaultDhSize) {
                keySize = 1024;
            } else if (useKeySizeFromCert) {
                if (serverKey != null) {
                    // Cert-based sizing: a 1024-bit server key gives 1024, a 3072-bit key gives
                    // 2048; anonymous DH has no key and stays at 1024.
                    keySize = KeyUtil.getKeySize(serverKey) <= 1024 ? 1024 : 2048;
                } // else default
            } else if (customDhKeySize > 0) {
                // An explicit size from the property, already limited to 1024..2048 at class load.
                keySize = customDhKeySize;
            }
        }

        // Strict or restricted crypto policy overrides every earlier choice, even 512 for
        // exportable suites, with 2048.
        if (cryptoPolicy.isStrict() || (cryptoPolicy.getPolicyMode() == 1) || (cryptoPolicy.getRestrictMode() != 0)) {
            keySize = 2048;
        }
        dhKeyExchange = new DhKeyExchange(keySize, sslContext.getSecureRandom());
    }

    /**
     * Chooses the curve for ephemeral ECDH, preferring the client's extension; returns false when
     * no curve is found, which rejects the suite.
     */
    private boolean initEcdheKeyExchange() {
        int selectedId = -1;

        if (supportedCurves != null) {
            if ((protocolVersion.number >= ProtocolVersion.TLS12.number)
                        && (cryptoPolicy.policyLevel != 0)) {
                // Under a nonzero policy level at TLS 1.2+, the curve fixed during suite filtering
                // is looked up; -1 there means none was fixed.
                selectedId = EcCurveUtil.findCurve(selectedCurve, cryptoContext);
            } else {
                // Walks the client's curves in its order, skipping ids this side cannot use or
                // whose key size the crypto factory does not support.
                for (int id : supportedCurves.getCurveIds()) {

                    // Skip curves that cannot be used for the ECDH key exchange
                    if (!EcCurveUtil.isSupported(id) || !CryptoFactory.isCurveSupported(EcCurveUtil.getCurveKeySize(id))) {
                        continue;
                    }

                    // Below TLS 1.2 the first usable client curve only triggers the extension's
                    // firstSupported lookup, which gives the result.
                    if (protocolVersion.number < ProtocolVersion.TLS12.number) {
                        selectedId = supportedCurves.firstSupported(cryptoContext);
                        break;
                    }
                    // At TLS 1.2+ the first client curve that is both allowed and enabled wins.
                    if (EcCurveUtil.isAllowed(id, cryptoContext)
                                && EcCurveUtil.isEnabled(id, cryptoContext)) {
                        selectedId = id;
                        break;
                    }
                }
            }
        } else {
            // Without a curve extension, policy level 1 uses curve 23, level 2 curve 24, and
            // anything else the first curve known to the context.
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                if (cryptoPolicy.policyLevel == 1) {
                    selectedId = EcCurveUtil.findCurve(23, cryptoContext);
                } else if (cryptoPolicy.policyLevel == 2) {
                    selectedId = EcCurveUtil.findCurve(24, cryptoContext);
                } else {
                    selectedId = EcCurveUtil.firstCurve(cryptoContext);
                }
            } else {
                selectedId = EcCurveUtil.firstCurve(cryptoContext);
            }
        }
        if (selectedId < 0) {
            return false;
        }

        // The agreement generates its key pair on the selected curve id with the context's
        // SecureRandom.
        ecdhKeyExchange = new EcdhKeyAgreement(selectedId, sslContext.getSecureRandom());

        return true;
    }

    private void initStaticEcdh() {
        // Must run after hasCertificateFor succeeded, since it reads serverKey and the first
        // certificate's public key.
        ecdhKeyExchange = new EcdhKeyAgreement(serverKey, serverCerts[0].getPublicKey());
    }

    /*
     * Picks a server certificate chain and private key of the given key type
     * from the key manager and checks that they can be used.
     */
    private boolean hasCertificateFor(String keyType) {
        if (debugStream != null && Debug.isOn(stringTable[0])) {
            debugStream.println(stringTable[41] + keyType);
        }

        X509ExtendedKeyManager xKeyMgr = sslContext.getKeyManager();
        String alias;

        if (connection != null) {
            // The key manager picks an alias for this key type, given the connection or engine so
            // it can use connection details.
            alias = xKeyMgr.chooseServerAlias(keyType, null, connection);
            if (debugStream != null && Debug.isOn(stringTable[0])) {
                debugStream.println(stringTable[46] + alias);
            }
        } else {
            alias = xKeyMgr.chooseEngineServerAlias(keyType, null, engine);
            if (debugStream != null && Debug.isOn(stringTable[0])) {
                debugStream.println(stringTable[45] + alias);
            }
        }
        if (alias == null) {
            return false;
        }

        // A missing private key or an empty chain rejects the key type.
        PrivateKey privateKey = xKeyMgr.getPrivateKey(alias);
        if (privateKey == null) {
            return false;
        }

        X509Certificate[] certChain = xKeyMgr.getCertificateChain(alias);
        if (certChain == null || certChain.length == 0) {
            return false;
        }

        String keyAlgo = keyType.split("")[0];
        PublicKey publicKey = certChain[0].getPublicKey();
        // Both the private key and the leaf public key must report the algorithm expected for the
        // key type.
        if (!(privateKey.getAlgorithm().equals(keyAlgo) && publicKey.getAlgorithm().equals(keyAlgo))) {
            return false;
        }

        // EC leaf keys must be on a known, supported curve the client offered (when it offered
        // any), and at TLS 1.2+ also allowed and enabled.
        if (keyAlgo.equals(stringTable[15])) {
            if (!(publicKey instanceof ECPublicKey)) {
                if (debugStream != null && Debug.isOn(stringTable[0])) {
                    debugStream.println(stringTable[43]);
                }
                return false;
            }

            int cid = EcCurveUtil.getCurveId(((ECPublicKey) publicKey).getParams());

            if ((cid <= 0) || !EcCurveUtil.isSupported(cid) || ((supportedCurves != null) && !supportedCurves.supports(cid))) {
                if (debugStream != null && Debug.isOn(stringTable[0])) {
                    debugStream.println(stringTable[40] + cid);
                }
                return false;
            }

            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                if (!EcCurveUtil.isAllowed(cid, cryptoContext) || !EcCurveUtil.isEnabled(cid, cryptoContext)) {
                    if (debugStream != null && Debug.isOn(stringTable[0])) {
                        debugStream.println(stringTable[47]);
                        debugStream.println(stringTable[44]);
                    }
                    return false;
                }
            }
        }

        // found a good certificate
        serverKey = privateKey;
        // Credentials are stored only here, after every check passed.
        serverCerts = certChain;
        if (debugStream != null && Debug.isOn(stringTable[0])) {
            debugStream.println(stringTable[42]);
        }

        return true;
    }

    /**
     * Gets the Kerberos service keys for the current access context; the first success is cached
     * so later suites skip the lookup.
     */
    private boolean loadKerberosKeys() {
        if (kerberosKeys != null) {
            // We only need to do this once.
            return true;
        }

        try {
            final AccessControlContext acc;

            if (null != connection) {
                acc = connection.getAccessControlContext();
            } else {
                acc = engine.getAccessControlContext();
            }

            // The lookup runs privileged; a PrivilegedActionException is caught below and reported
            // as false.
            kerberosKeys = AccessController.doPrivileged(new PrivilegedExceptionAction<SecretKey[]>() {
                @Override
                public SecretKey[] run() throws Exception {
                    return KerberosHelper.getServerKeys(acc);
                }
            });

            if (kerberosKeys != null && kerberosKeys.length > 0) {
                if (debugStream != null && Debug.isOn(stringTable[0])) {
                    for (SecretKey key : kerberosKeys) {
                        System.out.println(stringTable[26] + key.getAlgorithm());
                    }
                }

                // The service principal of the first key is checked against the security manager
                // when one is installed; a SecurityException discards all keys.
                String serverPrincipal = KerberosHelper.getServicePrincipal(kerberosKeys[0]);

                SecurityManager sm = System.getSecurityManager();
                try {
                    if (sm != null) {
                        sm.checkPermission(KerberosHelper.buildPermission(serverPrincipal, stringTable[29]), acc);
                    }
                } catch (SecurityException se) {
                    kerberosKeys = null;
                    if (debugStream != null && Debug.isOn(stringTable[0])) {
                        System.out.println(stringTable[27]);
                    }
                    return false;
                }
            }

            // A null key array counts as failure; a non-null empty array counts as success.
            return (kerberosKeys != null);
        } catch (PrivilegedActionException e) {
            if (debugStream != null && Debug.isOn(stringTable[0])) {
                System.out.println(stringTable[28] + e.toString());
            }
            return false;
        }
    }

    @Override
    HandshakeMessages newHandshakeMessage() {
        // The server's own handshake message for starting renegotiation is a HelloRequest.
        return new HelloRequestMessage();
    }

    @Override
    void handleSpecialMessage(byte alertType) throws SSLProtocolException,
                IOException {
        // Alert 41 under clientAuth 1 is ignored; under clientAuth 2 it sends alert 40; every
        // other case ends in SSLProtocolException naming the alert.
        String alertName = AlertTypes.alertName(alertType);
        if (debugStream != null && Debug.isOn(stringTable[0])) {
            System.out.println(stringTable[19] + alertName);
        }

        if (alertType == 41 && clientAuth == 1) {
            return;
        } else if (alertType == 41 && clientAuth == 2) {
            sendAlert((byte) 40, stringTable[6]);
        }

        throw new SSLProtocolException(stringTable[20] + alertName);
    }

    private SecretKey deriveKerberosKey(KerberosClientKeyExchange msg)
                throws IOException {
        if (debugStream != null && Debug.isOn(stringTable[0])) {
            msg.printTo(System.out);
        }
        // Ticket and authenticator from the client are kept on the session.
        session.setTicket(msg.getTicket());
        session.setAuthenticator(msg.getAuthenticator());

        // The client's key bytes become the premaster secret under the algorithm name in entry 35.
        return new SecretKeySpec(msg.getKeyBytes(), stringTable[35]);
    }

    private SecretKey deriveDhKey(DhClientKeyExchange clientKeyExchange)
                throws IOException {
        if (debugStream != null && Debug.isOn(stringTable[0])) {
            clientKeyExchange.printTo(System.out);
        }
        BigInteger Y = clientKeyExchange.getPublicValue();

        // The client's value is set on the DH state with the crypto context before the secret is
        // derived from it.
        dhKeyExchange.setPublicValue(cryptoContext, Y);
        return dhKeyExchange.deriveSecret(Y, false);
    }

    private SecretKey deriveEcdhKey(EcdhClientKeyExchange clientKeyExchange)
                throws IOException {
        if (debugStream != null && Debug.isOn(stringTable[0])) {
            clientKeyExchange.printTo(System.out);
        }
        byte[] encodedPoint = clientKeyExchange.getPublicBytes();

        // The point is checked with the crypto context before it is used to derive the secret.
        ecdhKeyExchange.validatePublicKey(cryptoContext, encodedPoint);
        return ecdhKeyExchange.deriveSecret(encodedPoint);
    }

    private void handleCertificateVerify(CertificateVerifyMessage certVerifyMsg)
                throws IOException {
        if (debugStream != null && Debug.isOn(stringTable[0])) {
            certVerifyMsg.printTo(System.out);
        }

        // At TLS 1.2+ the message must name a valid scheme with a Java name, which becomes the
        // handshake state's name for verification.
        if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
            SignatureScheme sentScheme = certVerifyMsg.getSignatureScheme();
            if (sentScheme == null) {
                throw new SSLHandshakeException(stringTable[67]);
            }
            if (!SignatureScheme.isValid(sentScheme)) {
                throw new SSLHandshakeException(stringTable[66]);
            }
            String name = SignatureScheme.toJavaName(sentScheme);
            if ((name == null) || (name.length() == 0)) {
                throw new SSLHandshakeException(stringTable[64]);
            }
            handshakeState.setServerName(name);
        }

        try {
            // Verified with the leaf key from the client chain stored on the session; a false
            // result gets alert 42, and a security exception gets alert 42 with its cause.
            PublicKey key = session.getPeerCertificates()[0].getPublicKey();
            if (!certVerifyMsg.verify(protocolVersion, handshakeState, key, session.getMasterSecret())) {
                sendAlert((byte) 42, stringTable[63]);
            }
        } catch (GeneralSecurityException e) {
            sendAlertWithCause((byte) 42, stringTable[65], e);
        }
        // Clearing the flag marks the certificate as proven, which handleFinished checks.
        clientCertVerified = false;
    }

    private void handleFinished(FinishedMessage finishedMsg)
                throws IOException {
        if (debugStream != null && Debug.isOn(stringTable[0])) {
            finishedMsg.printTo(System.out);
        }

        // Verify if the client certificate stored in the session (from
        // the full handshake) is still valid.
        if (clientAuth == 2) {
            // With required auth the session must still have a verified peer, otherwise
            // getPeerPrincipal throws here.
            session.getPeerPrincipal();
        }

        // A client certificate must have been followed by CertificateVerify
        // unless implicit ECDH was used.
        if (clientCertVerified && !clientEcdhSent) {
            // A certificate with no CertificateVerify gets alert 40 unless the client used
            // implicit ECDH.
            sendAlert((byte) 40, stringTable[58]);
        }

        // verify handshake hashes
        boolean verified = finishedMsg.verify(handshakeState, 1, session.getMasterSecret());
        // The client's verify data is recorded before the result is checked, then a mismatch gets
        // alert 40.
        if (connection != null) {
            connection.setPeerVerify(finishedMsg.getVerifyData());
        } else {
            engine.setPeerVerify(finishedMsg.getVerifyData());
        }
        if (!verified) {
            sendAlert((byte) 40, stringTable[62]);
        }

        /*
         * Send the ChangeCipherSpec and then our Finished message if we just
         * finished a full new handshake.
         */
        if (!resumeSession) {
            // A full handshake sends the server's ChangeCipherSpec and Finished after the
            // client's; resumed sessions sent theirs in handleClientHello.
            handshakeInput.flush();
            sendFinishedMessage(true);
        }

        // Creation time is set even for resumed sessions.
        session.setCreationTime(System.currentTimeMillis());

        // Cache the new session if it can be resumed later.
        if (!resumeSession && session.isResumable()) {
            // New resumable sessions are stored in the server cache so a later hello can name
            // them.
            SessionContextImpl sessionCache = (SessionContextImpl) sslContext.engineGetServerSessionContext();
            sessionCache.putSession(session);
            if (debugStream != null && Debug.isOn(stringTable[61])) {
                System.out.println(stringTable[60] + session);
            }
        } else if (!resumeSession && debugStream != null && Debug.isOn(stringTable[61])) {
            System.out.println(stringTable[59] + session);
        }
    }

    /*
     * Send server finished message.
     */
    private void sendFinishedMessage(boolean sendServerFinishedMessage) throws IOException {
        // Buffered output is flushed before the Finished is computed and sent.
        handshakeOutput.flush();
        // The server computes its verify data with 2 as the second argument, while handleFinished
        // checks the client's with 1.
        FinishedMessage finishedMsg = new FinishedMessage(protocolVersion, handshakeState, 2, session.getMasterSecret(),
                    cipherSuite);
        if (connection != null) {
            // Own verify data is kept on the connection or engine for later renegotiation.
            connection.setLocalVerify(finishedMsg.getVerifyData());
        } else {
            engine.setLocalVerify(finishedMsg.getVerifyData());
        }
        sendFinished(finishedMsg, sendServerFinishedMessage);
        // Only a full handshake moves state to 20 here; for resumption the client's Finished still
        // has to arrive.
        if (sendServerFinishedMessage) {
            state = 20;
        }
    }

    private SecretKey deriveRsaKey(RsaClientKeyExchange rsaKeyExchange) throws IOException {
        if (debugStream != null && Debug.isOn(stringTable[0])) {
            rsaKeyExchange.printTo(System.out);
        }

        // The RsaClientKeyExchange already holds the decrypted premaster secret.
        return rsaKeyExchange.preMasterSecret;
    }

    private void handleClientCertificate(CertificateMessage certMsg)
                throws IOException {
        if (debugStream != null && Debug.isOn(stringTable[0])) {
            certMsg.printTo(System.out);
        }
        X509Certificate[] certs = certMsg.getCertificates();
        // At TLS 1.2+ the chain is checked for policy curves and key curves; either failure gets
        // alert 42.
        if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
            try {
                checkEcCertCurves(certs);
            } catch (Exception e) {
                sendAlert((byte) 42, stringTable[12]);
            }
            try {
                checkCertKeyCurves(certs);
            } catch (Exception e) {
                sendAlert((byte) 42, stringTable[11]);
            }
        }
        // An empty chain is accepted only with clientAuth 1; with stored cert hashes, a
        // renegotiation that previously had a certificate must not drop it, and a first handshake
        // records no hash.
        if (certs.length == 0) {
            if (clientAuth == 1) {
                if (storeCertHash) {
                    if (renegotiating) {
                        if (connection != null) {
                            if (connection.getPeerCertHash() != null) {
                                sendAlert((byte) 40, stringTable[7]);
                            }
                        } else {
                            if (engine.getPeerCertHash() != null) {
                                sendAlert((byte) 40, stringTable[7]);
                            }
                        }
                    } else {
                        if (connection != null) {
                            connection.setPeerCertHash(null);
                        } else {
                            engine.setPeerCertHash(null);
                        }
                    }
                }
                if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                    handshakeState.setServerName(null);
                }
                return;
            } else {
                // Any other clientAuth with an empty chain gets alert 40.
                sendAlert((byte) 40, stringTable[6]);
            }
        }

        X509TrustManager trustmgr = sslContext.getTrustManager();
        if (debugStream != null && Debug.isOn(stringTable[0])) {
            System.out.println(stringTable[8] + trustmgr.getClass().getName());
        }

        /*
         * Get the authentication type to be used for validating the client
         * certificate.
         */
        try {
            // Remembered for implicit ECDH even if trust checking later fails.
            PublicKey key = certs[0].getPublicKey();
            String keyAlgorithm = key.getAlgorithm();
            clientPublicKey = key;
            String authType = null;
            // The auth type passed to the trust manager follows the leaf key: RSA keys use entry
            // 4, DSA entry 14, EC entry 15, and anything else entry 16.
            if (key instanceof RSAPublicKey) {
                authType = stringTable[4];
            } else if (key instanceof DSAPublicKey) {
                authType = stringTable[14];
            } else if (keyAlgorithm.equals(stringTable[15])) {
                authType = stringTable[15];
            } else {
                authType = stringTable[16];
            }

            // Only extended trust managers are used, so a plain X509TrustManager ends in a
            // CertificateException and alert 46.
            if (!(trustmgr instanceof X509ExtendedTrustManager)) {
                throw new CertificateException(stringTable[13]);
            }
            X509ExtendedTrustManager xtm = (X509ExtendedTrustManager) trustmgr;

            if (connection != null) {
                // A copy of the chain is passed so the trust manager cannot change the array kept
                // later in the session.
                xtm.checkClientTrusted(certs.clone(), authType, connection);
            } else {
                xtm.checkClientTrusted(certs.clone(), authType, engine);
            }
        } catch (CertificateException e) {
            // The exception text picks the alert: entries 18 or 5 give 45, entry 9 gives 44,
            // anything else 46.
            String msg = e.getMessage();
            if (msg != null) {
                if (msg.contains(stringTable[18]) || msg.contains(stringTable[5])) {
                    sendExceptionAlert((byte) 45, e);
                }
                if (msg.contains(stringTable[9])) {
                    sendExceptionAlert((byte) 44, e);
                }
            }
            sendExceptionAlert((byte) 46, e);
        }

        if (storeCertHash) {

            // The leaf certificate's digest identifies the client across renegotiations; an
            // encoding failure gets alert 40.
            MessageDigest currDigest = CryptoFactory.getDigest();
            byte[] currHash = null;
            try {
                currHash = currDigest.digest(certs[0].getEncoded());
            } catch (CertificateEncodingException e) {
                sendAlert((byte) 40, stringTable[10]);
            }

            // On renegotiation the client must present the same certificate.
            if (renegotiating) {
                // On renegotiation the new digest must match the stored one; a missing stored hash
                // or a different certificate gets alert 40.
                if (connection != null) {
                    if ((connection.getPeerCertHash() == null)
                                || !MessageDigest.isEqual(connection.getPeerCertHash(), currHash)) {
                        sendAlert((byte) 40, stringTable[17]);
                    }
                } else {
                    if ((engine.getPeerCertHash() == null) || !MessageDigest.isEqual(engine.getPeerCertHash(), currHash)) {
                        sendAlert((byte) 40, stringTable[17]);
                    }
                }
            } else {
                if (connection != null) {
                    // A first handshake stores the digest for later comparison.
                    connection.setPeerCertHash(currHash);
                } else {
                    engine.setPeerCertHash(currHash);
                }
            }
        }

        // Marks the chain as needing CertificateVerify and stores it on the session.
        clientCertVerified = true;
        session.setPeerCerts(certs);
    }

    private void handleMissingClientCert() throws IOException {
        // certRequestMode 1 allows the renegotiation and only logs; any other mode sends warning
        // 100 (TLS 1.0 and up) and then alert 40.
        if (certRequestMode == 1) {
            if (debugStream != null && Debug.isOn(stringTable[0])) {
                System.out.println(stringTable[33]);
            }
        } else {
            if (debugStream != null && Debug.isOn(stringTable[0])) {
                System.out.println(stringTable[34]);
            }
            if (protocolVersion.number >= ProtocolVersion.TLS10.number) {
                sendWarning((byte) 100);
                sendAlert((byte) 40, stringTable[3]);
            } else {
                sendAlert((byte) 40, stringTable[3]);
            }
        }
    }

    private void checkRenegotiationAllowed() throws IOException {
        // Modes 1 and 2 allow resuming during renegotiation; any other mode sends warning 100 (TLS
        // 1.0 and up) and then alert 40.
        if ((certRequestMode == 1)
                    || (certRequestMode == 2)) {
            if (debugStream != null && Debug.isOn(stringTable[0])) {
                System.out.println(stringTable[1]);
            }
        } else {
            if (debugStream != null && Debug.isOn(stringTable[0])) {
                System.out.println(stringTable[2]);
            }
            if (protocolVersion.number >= ProtocolVersion.TLS10.number) {
                sendWarning((byte) 100);
                sendAlert((byte) 40, stringTable[3]);
            } else {
                sendAlert((byte) 40, stringTable[3]);
            }
        }
    }

    private boolean checkClientCertRequest(ClientHello hello)
                throws IOException {
        boolean certRequestPresent = false;
        // SCSV alone sets the flag; a renegotiation-info extension sets it only when its length is
        // 0, and a non-empty one gets alert 40.
        if (hello.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
            certRequestPresent = true;
        }

        RenegotiationInfo extVal = (RenegotiationInfo) hello.extensions.getExtension(ProtocolVersions.RENEGOTIATION_INFO);
        if (extVal == null) {
            return certRequestPresent;
        }

        if (extVal.length == 0) {
            certRequestPresent = true;
        } else {
            if (debugStream != null && Debug.isOn(stringTable[0])) {
                System.out.println(stringTable[110]);
            }
            sendAlert((byte) 40, stringTable[110]);
        }

        return certRequestPresent;
    }

    // Under a restricted key level, every EC key in the chain must use an enabled curve.
    private void checkCertKeyCurves(X509Certificate[] chain) throws Exception {
        // Key levels 1 and 2 require every EC key in the chain to be on an enabled curve; non-EC
        // keys pass, and a null key or missing EC parameters fail.
        if ((cryptoPolicy.keyLevel == 1) || (cryptoPolicy.keyLevel == 2)) {
            for (int i = 0; i < chain.length; i++) {
                PublicKey key = chain[i].getPublicKey();
                if (key == null) {
                    throw new Exception(stringTable[57]);
                }
                if (key instanceof ECPublicKey) {
                    ECParameterSpec ecspec = ((ECPublicKey) key).getParams();
                    if (ecspec == null) {
                        throw new Exception(stringTable[56]);
                    }
                    if (!EcCurveUtil.isEnabled(EcCurveUtil.getCurveId(ecspec), cryptoContext)) {
                        throw new Exception(stringTable[55]);
                    }
                }
            }
        }
    }

    // Under a restricted policy, the chain must be EC keys on one allowed curve.
    private void checkEcCertCurves(X509Certificate[] chain) throws Exception {
        // Policy levels 1 and 2 require every key in the chain to be EC; the leaf's curve must be
        // allowed and every other certificate must use the same curve, for example a leaf on curve
        // 23 signed by a curve-24 key fails.
        if ((cryptoPolicy.policyLevel == 1) || (cryptoPolicy.policyLevel == 2)) {
            ECParameterSpec ecspec;
            int certCurveId = -1;

            for (int i = 0; i < chain.length; i++) {
                PublicKey key = chain[i].getPublicKey();

                if (key == null) {
                    throw new Exception(stringTable[30]);
                }
                if (!(key instanceof ECPublicKey)) {
                    throw new Exception(stringTable[30]);
                }
                ecspec = ((ECPublicKey) key).getParams();

                if (ecspec == null) {
                    throw new Exception(stringTable[30]);
                }

                int cid = EcCurveUtil.getCurveId(ecspec);
                if (i == 0) {
                    certCurveId = cid;
                    if (!EcCurveUtil.isAllowed(cid, cryptoContext)) {
                        throw new Exception(stringTable[32]);
                    }
                } else {
                    if (!EcCurveUtil.sameCurve(cid, certCurveId)) {
                        throw new Exception(stringTable[31]);
                    }
                }
            }
        }
    }

    // Unmasks the first character of one-character strings.
    private static char[] xorDecodeChars(String encoded) {
        // Strings of two or more characters are returned unchanged; a one-character string has its
        // only character XORed with 'J' before xorDecodeString runs.
        char[] source = encoded.toCharArray();
        int length;
        do {
            length = source.length;
            if (length >= 2) {
                return source;
            }
        } while (length == 0);
        source[0] ^= 'J';
        return source;
    }

    /**
     * XORs each character in place with a key that repeats every five positions and returns the
     * interned result.
     */
    private static String xorDecodeString(char[] source) {
        int len = source.length;
        int i = 0;
        boolean checkEnd = len > 1;
        while (true) {
            if (checkEnd) {
                if (len <= i) {
                    return new String(source).intern();
                }
                checkEnd = false;
                continue;
            }
            char current = source[i];
            int key = 'J';
            // The key depends on i % 5: positions 0 and 2 use 'S', 1 uses 11, 3 uses 'Y' and 4
            // uses 'J'.
            switch (i % 5) {
                case 0: key = 'S'; break;
                case 1: key = 11; break;
                case 2: key = 'S'; break;
                case 3: key = 'Y'; break;
                default: key = 'J'; break;
            }
            source[i] = (char) (current ^ key);
            ++i;
            checkEnd = true;
        }
    }

}
