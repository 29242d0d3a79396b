/*
 * Models the handshake messages of the SSL 3.0 and TLS protocols as subclasses of one abstract
 * base class. Each subclass reports its type byte and body length, writes its body, and prints
 * itself for debugging, and send frames that body behind a one-byte type and a 24-bit length.
 * Sending constructors build a message from keys, hashes and negotiated parameters, and receiving
 * constructors parse one from a HandshakeInStream, often verifying a signature as they go. Key
 * exchange messages sign the two hello randoms followed by their encoded parameters, and Finished
 * and CertificateVerify derive values from the running HandshakeHash and the master secret.
 * Verbose output is gated on the shared DEBUG instance, and each class reads its texts from a
 * string table that its static initializer fills.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import ibm.security.internal.spec.TlsPrfParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * Base of every handshake message. A subclass supplies messageType, messageLength and writeBody,
 * and the inherited send relies on writeBody emitting exactly messageLength bytes, because the
 * length goes into the header before any of the body is written.
 */
public abstract class HandshakeMessage {
    /**
     * Handshake type codes carried in the first header byte. Each concrete subclass returns the
     * matching literal from messageType, for example Finished returns 20 and ServerHelloDone
     * returns 14, and the three key exchange variants share 12 through ServerKeyExchange.
     */
    static final byte HS_HELLO_REQUEST = 0;
    static final byte HS_CLIENT_HELLO = 1;
    static final byte HS_SERVER_HELLO = 2;
    static final byte HS_CERTIFICATE = 11;
    static final byte HS_SERVER_KEY_EXCHANGE = 12;
    static final byte HS_CERTIFICATE_REQUEST = 13;
    static final byte HS_SERVER_HELLO_DONE = 14;
    static final byte HS_CERTIFICATE_VERIFY = 15;
    static final byte HS_CLIENT_KEY_EXCHANGE = 16;
    static final byte HS_FINISHED = 20;
    /**
     * Shared debug handle set in the static initializer. Every print method treats a null value as
     * debugging switched off and returns right after its one-line header, before consulting
     * Debug.isOn for the verbose part.
     */
    public static final Debug DEBUG;
    /**
     * These arrays hold the SSL 3.0 MAC pad bytes, 0x36 for the inner pad and 0x5C for the outer
     * pad, repeated 48 times for MD5 and 40 times for SHA. They are used only on the pre-TLS paths
     * of Finished and CertificateVerify.
     */
    static final byte[] IPAD_MD5;
    static final byte[] OPAD_MD5;
    static final byte[] IPAD_SHA;
    static final byte[] OPAD_SHA;
    /**
     * String table of the base class, indexed by position. Entries 1 and 0 frame the error text
     * that send builds for an oversized message.
     */
    private static final String[] strings;

    static {
        // Builds the base class string table entry by entry. The same initializer then obtains
        // DEBUG and fills the four pad arrays, so all of these are ready before any message is
        // sent or printed.
        String[] table = new String[2];
        String[] tableCursor = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        decode: while (true) {
            int previousState = state;
            char[] chars = encoded.toCharArray();
            int charCount = chars.length;
            int keyIndex = 0;
            int limit = charCount;
            char[] chars1 = chars;
            int needsDecode;
            if (charCount <= 1) {
                needsDecode = 0;
            } else {
                needsDecode = 1;
            }
            while (true) {
                if (needsDecode == 0) {
                    char[] chars2 = chars1;
                    int charIndex = keyIndex;
                    while (true) {
                        char ch = chars2[charIndex];
                        int mask;
                        switch (keyIndex % 5) {
                            case 0:
                                mask = 109;
                                break;
                            case 1:
                                mask = 107;
                                break;
                            case 2:
                                mask = 81;
                                break;
                            case 3:
                                mask = 59;
                                break;
                            default:
                                mask = 6;
                                break;
                        }
                        chars2[charIndex] = (char) (ch ^ mask);
                        keyIndex++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        chars2 = chars1;
                        charIndex = limit;
                    }
                    needsDecode = 1;
                    continue;
                }
                if ((limit = limit) <= keyIndex) {
                    String value = new String(chars1).intern();
                    int tailIndex = limit;
                    switch (previousState) {
                        case 0:
                            tableCursor[index] = value;
                            strings = table;
                            char[] chars2 = "".toCharArray();
                            int charCount2 = chars2.length;
                            int keyIndex2 = 0;
                            int limit2 = charCount2;
                            char[] chars3 = chars2;
                            int needsDecode2;
                            if (charCount2 <= 1) {
                                needsDecode2 = 0;
                            } else {
                                needsDecode2 = 1;
                            }
                            while (true) {
                                if (needsDecode2 == 0) {
                                    char[] chars4 = chars3;
                                    int charIndex2 = keyIndex2;
                                    while (true) {
                                        char ch = chars4[charIndex2];
                                        int mask2;
                                        switch (keyIndex2 % 5) {
                                            case 0:
                                                mask2 = 109;
                                                break;
                                            case 1:
                                                mask2 = 107;
                                                break;
                                            case 2:
                                                mask2 = 81;
                                                break;
                                            case 3:
                                                mask2 = 59;
                                                break;
                                            default:
                                                mask2 = 6;
                                                break;
                                        }
                                        chars4[charIndex2] = (char) (ch ^ mask2);
                                        keyIndex2++;
                                        if ((limit2 = limit2) != 0) {
                                            break;
                                        }
                                        chars4 = chars3;
                                        charIndex2 = limit2;
                                    }
                                    needsDecode2 = 1;
                                    continue;
                                }
                                if ((limit2 = limit2) <= keyIndex2) {
                                    String value2 = new String(chars3).intern();
                                    int charIndex3 = limit2;
                                    DEBUG = Debug.getInstance(value2);
                                    // filledPad(54, 48) yields 48 bytes of 0x36 and filledPad(92,
                                    // 40) yields 40 bytes of 0x5C. These lengths must stay in step
                                    // with the digest each pad is paired with in updateDigest.
                                    IPAD_MD5 = filledPad(54, 48);
                                    OPAD_MD5 = filledPad(92, 48);
                                    IPAD_SHA = filledPad(54, 40);
                                    OPAD_SHA = filledPad(92, 40);
                                    break decode;
                                }
                                needsDecode2 = 0;
                            }
                        default:
                            tableCursor[index] = value;
                            tableCursor = table;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                needsDecode = 0;
            }
        }
    }

    /**
     * Package-private, so only the nested message classes in this package create instances.
     */
    HandshakeMessage() {
    }

    /**
     * Turns a non-negative BigInteger into its minimal big-endian magnitude, which is the form the
     * DH and RSA parameters take on the wire. toByteArray is two's complement and prepends a zero
     * byte whenever the top bit is set. For example, 255 gives {0x00, 0xFF}, which is trimmed to
     * {0xFF}.
     */
    static byte[] toUnsignedBytes(BigInteger n) {
        byte[] b = n.toByteArray();
        // The length test keeps the value zero as the single byte {0x00} rather than an empty
        // array. Only one leading byte is removed, which matches the single sign byte that
        // toByteArray can add to a positive value.
        if (b.length > 1 && b[0] == 0) {
            int len = b.length - 1;
            byte[] nb = new byte[len];
            System.arraycopy(b, 1, nb, 0, len);
            b = nb;
        }
        return b;
    }

    /**
     * Returns a new array of size copies of the low byte of n. Each pad constant gets its own
     * array.
     */
    private static byte[] filledPad(int n, int size) {
        byte[] b = new byte[size];
        Arrays.fill(b, (byte)n);
        return b;
    }

    /**
     * Frames and writes one handshake message: a type byte, a 24-bit body length and then the
     * body. messageLength is called first, so subclasses that cache their encoding while computing
     * the length, such as CertificateMsg, have that cache filled before writeBody runs.
     */
    final void send(HandshakeOutStream tos) throws IOException {
        int len = this.messageLength();
        // the length field of a handshake message holds only 24 bits
        if (len >= 16777216) throw new SSLException(strings[1] + this.messageType() + strings[0] + len);
        // The header order of type, then length, then body is fixed by the protocol, and receivers
        // read the length to know where the body ends. A length that disagrees with the bytes
        // writeBody emits would desynchronise the peer.
        tos.write(this.messageType());
        tos.putInt24(len);
        this.writeBody(tos);
    }

    /**
     * The handshake type code written as the first header byte.
     */
    abstract int messageType();

    /**
     * Body length in bytes, excluding the 4-byte header. It must equal the number of bytes
     * writeBody produces.
     */
    abstract int messageLength();

    /**
     * Writes only the body. The header is written by send.
     */
    abstract void writeBody(HandshakeOutStream out) throws IOException;

    /**
     * Debug printout: a header line always, then details only when DEBUG is set and the class's
     * debug option is on.
     */
    abstract void print(PrintStream out) throws IOException;

    /**
     * Finished message carrying the verify data that both sides compute over the handshake
     * transcript. The sending constructor computes the data, and the receiving constructor only
     * reads the bytes, to be checked later with verify against the same transcript and master
     * secret.
     */
    static final class Finished
    extends HandshakeMessage {
        /**
         * Values of the sender argument to computeVerifyData: 1 selects the client side and 2 the
         * server side. Any other value makes computeVerifyData throw a RuntimeException.
         */
        static final int EXPLICIT_FLAG_CLIENT = 1;
        static final int EXPLICIT_FLAG_SERVER = 2;
        /**
         * Per-sender bytes hashed into the SSL 3.0 verify data ahead of the pads. They are set in
         * the static initializer and are not used on the TLS path.
         */
        private static final byte[] clientSender;
        private static final byte[] serverSender;
        /**
         * For TLS 1.0 and later this is the 12-byte PRF output, and for SSL 3.0 it is 36 bytes: 16
         * of MD5 followed by 20 of SHA.
         */
        private byte[] verifyData;
        private ProtocolVersion version;
        private CipherSuite suite;
        private static final String[] strings;

        static {
            // Fills the Finished string table, which holds the per-sender PRF strings, the PRF
            // algorithm names and the message texts. The same initializer then assigns the two
            // sender arrays.
            String[] table = new String[13];
            String[] tableCursor = table;
            int index = 0;
            String encoded = "";
            int state = -1;
            decode: while (true) {
                int previousState = state;
                char[] chars = encoded.toCharArray();
                int charCount = chars.length;
                int keyIndex = 0;
                int limit = charCount;
                char[] chars1 = chars;
                int needsDecode;
                if (charCount <= 1) {
                    needsDecode = 0;
                } else {
                    needsDecode = 1;
                }
                while (true) {
                    if (needsDecode == 0) {
                        char[] chars2 = chars1;
                        int charIndex = keyIndex;
                        while (true) {
                            char ch = chars2[charIndex];
                            int mask;
                            switch (keyIndex % 5) {
                                case 0:
                                    mask = 28;
                                    break;
                                case 1:
                                    mask = 122;
                                    break;
                                case 2:
                                    mask = 28;
                                    break;
                                case 3:
                                    mask = 22;
                                    break;
                                default:
                                    mask = 37;
                                    break;
                            }
                            chars2[charIndex] = (char) (ch ^ mask);
                            keyIndex++;
                            if ((limit = limit) != 0) {
                                break;
                            }
                            chars2 = chars1;
                            charIndex = limit;
                        }
                        needsDecode = 1;
                        continue;
                    }
                    if ((limit = limit) <= keyIndex) {
                        String value = new String(chars1).intern();
                        int tailIndex = limit;
                        switch (previousState) {
                            case 0:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 2;
                                encoded = "";
                                state = 1;
                                continue decode;
                            case 1:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 3;
                                encoded = "";
                                state = 2;
                                continue decode;
                            case 2:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 4;
                                encoded = "";
                                state = 3;
                                continue decode;
                            case 3:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 5;
                                encoded = "";
                                state = 4;
                                continue decode;
                            case 4:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 6;
                                encoded = "";
                                state = 5;
                                continue decode;
                            case 5:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 7;
                                encoded = "";
                                state = 6;
                                continue decode;
                            case 6:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 8;
                                encoded = "";
                                state = 7;
                                continue decode;
                            case 7:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 9;
                                encoded = "";
                                state = 8;
                                continue decode;
                            case 8:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 10;
                                encoded = "";
                                state = 9;
                                continue decode;
                            case 9:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 11;
                                encoded = "";
                                state = 10;
                                continue decode;
                            case 10:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 12;
                                encoded = "";
                                state = 11;
                                continue decode;
                            case 11:
                                tableCursor[index] = value;
                                strings = table;
                                clientSender = new byte[]{};
                                serverSender = new byte[]{};
                                break decode;
                            default:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 1;
                                encoded = "";
                                state = 0;
                                continue decode;
                        }
                    }
                    needsDecode = 0;
                }
            }
        }

        /**
         * Sending side. The version and suite must be assigned before computeVerifyData runs,
         * because that method reads both fields to pick the PRF and the hash.
         */
        Finished(ProtocolVersion version, HandshakeHash context, int sender, SecretKey master, CipherSuite suite) {
            this.version = version;
            this.suite = suite;
            this.verifyData = this.computeVerifyData(context, sender, master);
        }

        /**
         * Receiving side. Only the raw verify data is stored here; checking it needs the handshake
         * hash and master secret, which the caller passes to verify.
         */
        Finished(ProtocolVersion version, HandshakeInStream fis, CipherSuite suite) throws IOException {
            this.version = version;
            this.suite = suite;
            // The buffer size is the expected verify data length for the negotiated version: 12
            // bytes from TLS 1.0 on, or 36 bytes for SSL 3.0. It is the same length that
            // computeVerifyData produces for that version.
            this.verifyData = new byte[version.value >= ProtocolVersion.TLS10.value ? 12 : 36];
            fis.read(this.verifyData);
        }

        /**
         * Recomputes the expected verify data from this side's view of the transcript and compares
         * it with the received bytes. The sender passed must be the peer that produced the
         * message, not the local side.
         */
        boolean verify(HandshakeHash context, int sender, SecretKey master) {
            byte[] myVerifyData = this.computeVerifyData(context, sender, master);
            // MessageDigest.isEqual is used so the comparison does not stop at the first differing
            // byte. A length mismatch simply yields false.
            return MessageDigest.isEqual(myVerifyData, this.verifyData);
        }

        byte[] getVerifyData() {
            return this.verifyData;
        }

        /**
         * Derives the verify data for one sender. For TLS it runs the PRF key generator over the
         * master secret and a transcript hash. For SSL 3.0 it finishes the MD5 and SHA transcript
         * digests through the padded construction in updateDigest. The digest calls finalize
         * whatever MessageDigest objects the context hands back.
         */
        private byte[] computeVerifyData(HandshakeHash context, int sender, SecretKey master) {
            String algorithm;
            byte[] input;
            // The sender picks both the SSL 3.0 sender bytes and the string passed to the PRF
            // spec, so client and server Finished values differ even over the same transcript.
            if (sender == 1) {
                input = clientSender;
                algorithm = strings[9];
            } else if (sender == 2) {
                input = serverSender;
                algorithm = strings[4];
            } else {
                throw new RuntimeException(strings[8] + sender);
            }
            // Every version from TLS 1.0 upward takes the PRF branch and returns from inside it.
            // Only older versions reach the MD5/SHA construction below.
            if (this.version.value >= ProtocolVersion.TLS10.value) {
                try {
                    byte[] seed;
                    String prfAlg;
                    CipherSuite.PRF prf;
                    // TLS 1.2 uses the single transcript hash from getFinishedHash and the PRF
                    // hash of the negotiated suite. TLS 1.0 and 1.1 instead concatenate MD5 and
                    // SHA and use PRF.P_NONE.
                    if (this.version.value >= ProtocolVersion.TLS12.value) {
                        seed = context.getFinishedHash();
                        prfAlg = strings[10];
                        prf = this.suite.prfAlg;
                    } else {
                        MessageDigest md5 = context.getMD5();
                        MessageDigest sha = context.getSHA();
                        // Seed layout for TLS 1.0 and 1.1: bytes 0 to 15 hold the MD5 digest and
                        // bytes 16 to 35 the SHA digest, 36 bytes in all.
                        seed = new byte[36];
                        md5.digest(seed, 0, 16);
                        sha.digest(seed, 16, 20);
                        prfAlg = strings[12];
                        prf = CipherSuite.PRF.P_NONE;
                    }
                    // The hash name, hash length and block size come from the chosen PRF
                    // descriptor and go into the spec together with the master secret, the
                    // per-sender string, the seed and an output length of 12 bytes.
                    String digestAlg = prf.getHashAlgorithm();
                    int hashLength = prf.getHashLength();
                    int blockSize = prf.getBlockSize();
                    TlsPrfParameterSpec spec = new TlsPrfParameterSpec(master, algorithm, seed, 12, digestAlg, hashLength, blockSize);
                    // The PRF runs as a KeyGenerator initialised with the spec, and the verify
                    // data is the encoded form of the generated key.
                    KeyGenerator prfGen = JsseJce.getKeyGenerator(prfAlg);
                    prfGen.init(spec);
                    // Provider tracing happens only when DEBUG is set and the option from the
                    // string table is enabled.
                    if (DEBUG != null && Debug.isOn(strings[5])) {
                        System.out.println(strings[7] + prfGen.getProvider());
                    }
                    return prfGen.generateKey().getEncoded();
                }
                catch (GeneralSecurityException e2) {
                    // Any failure to obtain or run the PRF becomes an unchecked RuntimeException
                    // that keeps the original as its cause. Neither the constructor nor verify
                    // declares a checked exception.
                    throw new RuntimeException(strings[6], e2);
                }
            }
            // SSL 3.0 path. Each digest receives the sender bytes and then the inner and outer
            // padded rounds with the master secret, and is then finished into its slot of the
            // 36-byte result.
            MessageDigest md5 = context.getMD5();
            MessageDigest sha = context.getSHA();
            Finished.updateDigest(md5, input, IPAD_MD5, OPAD_MD5, master);
            Finished.updateDigest(sha, input, IPAD_SHA, OPAD_SHA, master);
            byte[] out = new byte[36];
            try {
                // Output layout: bytes 0 to 15 hold the MD5 result and bytes 16 to 35 the SHA
                // result. A too-small buffer would surface as the DigestException below.
                md5.digest(out, 0, 16);
                sha.digest(out, 16, 20);
                return out;
            }
            catch (DigestException e3) {
                throw new RuntimeException(strings[11], e3);
            }
        }

        /**
         * Prefixes the sender bytes to the transcript digest, then applies the two-round pad and
         * master secret construction shared with CertificateVerifyMessage. The digest is left
         * unfinished for the caller.
         */
        private static void updateDigest(MessageDigest md, byte[] sender, byte[] pad1, byte[] pad2, SecretKey key) {
            md.update(sender);
            CertificateVerifyMessage.updateDigest(md, pad1, pad2, key);
        }

        /**
         * Matches HS_FINISHED.
         */
        @Override
        int messageType() {
            return 20;
        }

        /**
         * The body is the bare verify data with no length prefix, so the receiver infers its size
         * from the version as the reading constructor does.
         */
        @Override
        int messageLength() {
            return this.verifyData.length;
        }

        @Override
        void writeBody(HandshakeOutStream tos) throws IOException {
            tos.write(this.verifyData);
        }

        /**
         * Prints the header line, and the verify data bytes only when DEBUG is set and the option
         * is on.
         */
        @Override
        void print(PrintStream p) throws IOException {
            p.println(strings[2]);
            if (DEBUG == null) {
                return;
            }
            if (Debug.isOn(strings[3])) {
                Debug.println(p, strings[0], this.verifyData);
                p.println(strings[1]);
            }
        }
    }

    /**
     * CertificateVerify message, in which the client proves possession of its certificate's
     * private key by signing the handshake transcript. For TLS 1.2 the signature algorithm is
     * explicit and is carried in the message. Older versions derive it from the key algorithm and
     * sign digests instead of the raw messages.
     */
    static final class CertificateVerifyMessage
    extends HandshakeMessage {
        /**
         * Raw signature bytes, sent with a 16-bit length prefix.
         */
        private byte[] signature;
        ProtocolVersion version;
        /**
         * Stays null below TLS 1.2, where no algorithm field is sent or read.
         */
        private SignatureAndHashAlgorithm sigAlgorithm = null;
        private static final String[] strings;

        static {
            // Fills the CertificateVerify string table, which holds the algorithm names compared
            // or passed to SignatureEngine and the error and debug texts.
            String[] table = new String[12];
            String[] tableCursor = table;
            int index = 0;
            String encoded = "";
            int state = -1;
            decode: while (true) {
                int previousState = state;
                char[] chars = encoded.toCharArray();
                int charCount = chars.length;
                int keyIndex = 0;
                int limit = charCount;
                char[] chars1 = chars;
                int needsDecode;
                if (charCount <= 1) {
                    needsDecode = 0;
                } else {
                    needsDecode = 1;
                }
                while (true) {
                    if (needsDecode == 0) {
                        char[] chars2 = chars1;
                        int charIndex = keyIndex;
                        while (true) {
                            char ch = chars2[charIndex];
                            int mask;
                            switch (keyIndex % 5) {
                                case 0:
                                    mask = 7;
                                    break;
                                case 1:
                                    mask = 25;
                                    break;
                                case 2:
                                    mask = 127;
                                    break;
                                case 3:
                                    mask = 37;
                                    break;
                                default:
                                    mask = 106;
                                    break;
                            }
                            chars2[charIndex] = (char) (ch ^ mask);
                            keyIndex++;
                            if ((limit = limit) != 0) {
                                break;
                            }
                            chars2 = chars1;
                            charIndex = limit;
                        }
                        needsDecode = 1;
                        continue;
                    }
                    if ((limit = limit) <= keyIndex) {
                        String value = new String(chars1).intern();
                        int tailIndex = limit;
                        switch (previousState) {
                            case 0:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 2;
                                encoded = "";
                                state = 1;
                                continue decode;
                            case 1:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 3;
                                encoded = "";
                                state = 2;
                                continue decode;
                            case 2:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 4;
                                encoded = "";
                                state = 3;
                                continue decode;
                            case 3:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 5;
                                encoded = "";
                                state = 4;
                                continue decode;
                            case 4:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 6;
                                encoded = "";
                                state = 5;
                                continue decode;
                            case 5:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 7;
                                encoded = "";
                                state = 6;
                                continue decode;
                            case 6:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 8;
                                encoded = "";
                                state = 7;
                                continue decode;
                            case 7:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 9;
                                encoded = "";
                                state = 8;
                                continue decode;
                            case 8:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 10;
                                encoded = "";
                                state = 9;
                                continue decode;
                            case 9:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 11;
                                encoded = "";
                                state = 10;
                                continue decode;
                            case 10:
                                tableCursor[index] = value;
                                strings = table;
                                break decode;
                            default:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 1;
                                encoded = "";
                                state = 0;
                                continue decode;
                        }
                    }
                    needsDecode = 0;
                }
            }
        }

        /**
         * Sending side. It picks the engine, initialises it with the private key and the random
         * source, feeds it the transcript by the rules in updateSignature, and stores the finished
         * signature. The key algorithm drives both the engine choice and the data fed in.
         */
        CertificateVerifyMessage(ProtocolVersion version, HandshakeHash context, PrivateKey key, SecretKey master, SecureRandom random, SignatureAndHashAlgorithm sigAlgorithm) throws GeneralSecurityException {
            this.version = version;
            String algorithm = key.getAlgorithm();
            SignatureEngine sig = null;
            // For TLS 1.2 the caller-chosen algorithm is stored, because writeBody later emits its
            // hash and signature codes.
            if (version.value >= ProtocolVersion.TLS12.value) {
                this.sigAlgorithm = sigAlgorithm;
                sig = new SignatureEngine(this.sigAlgorithm.getAlgorithmName(), version);
            } else {
                // Before TLS 1.2 the engine follows from the key algorithm alone; an unknown
                // algorithm makes createSignature throw a SignatureException.
                sig = CertificateVerifyMessage.createSignature(version, algorithm);
            }
            sig.initSign(key, random);
            CertificateVerifyMessage.updateSignature(sig, version, context, algorithm, master);
            this.signature = sig.sign();
        }

        /**
         * Receiving side. It parses the optional algorithm pair and the signature, and leaves
         * verification to verifySignature, which needs the public key and the transcript.
         */
        CertificateVerifyMessage(HandshakeInStream fis, Collection<SignatureAndHashAlgorithm> supportedSignatureAlgorithms, ProtocolVersion version) throws IOException {
            this.version = version;
            if (version.value >= ProtocolVersion.TLS12.value) {
                // The algorithm arrives as two single bytes, hash first and then signature. The
                // third argument to valueOf is 0, unlike the running index that CertificateRequest
                // passes.
                int hash = fis.getInt8();
                int sig = fis.getInt8();
                this.sigAlgorithm = SignatureAndHashAlgorithm.valueOf(hash, sig, 0);
                // An algorithm outside the caller's supported collection is rejected here with an
                // SSLHandshakeException, before any signature check is attempted.
                if (!supportedSignatureAlgorithms.contains(this.sigAlgorithm)) {
                    throw new SSLHandshakeException(strings[0]);
                }
            }
            this.signature = fis.getBytes16();
        }

        SignatureAndHashAlgorithm getSigAlgorithm() {
            return this.sigAlgorithm;
        }

        /**
         * Rebuilds the signed data from the local transcript and checks the received signature. It
         * uses the version argument, not the stored field, to choose between the explicit
         * algorithm and the key-derived one, so for TLS 1.2 the message must have been parsed with
         * an algorithm.
         */
        boolean verifySignature(ProtocolVersion version, HandshakeHash context, PublicKey key, SecretKey master) throws GeneralSecurityException {
            boolean valid = false;
            String algorithm = key.getAlgorithm();
            SignatureEngine sig = null;
            if (version.value >= ProtocolVersion.TLS12.value) {
                sig = new SignatureEngine(this.sigAlgorithm.getAlgorithmName(), version);
            } else {
                sig = CertificateVerifyMessage.createSignature(version, algorithm);
            }
            sig.initVerify(key);
            CertificateVerifyMessage.updateSignature(sig, version, context, algorithm, master);
            // Returns false for a signature that does not match. Malformed signatures or key
            // problems surface as GeneralSecurityException.
            valid = sig.verify(this.signature);
            return valid;
        }

        /**
         * Maps a key algorithm name to an engine for versions before TLS 1.2. Each of the three
         * recognised names gets its own engine algorithm from the string table, and any other name
         * makes the method throw.
         */
        private static SignatureEngine createSignature(ProtocolVersion version, String algorithm) throws GeneralSecurityException {
            // the hash codes preselect the key algorithm before the exact comparison
            int kind = -1;
            switch (algorithm.hashCode()) {
                case 2206:
                    if (algorithm.equals(strings[6])) {
                        kind = 2;
                    }
                    break;
                case 67986:
                    if (algorithm.equals(strings[4])) {
                        kind = 1;
                    }
                    break;
                case 81440:
                    if (algorithm.equals(strings[2])) {
                        kind = 0;
                    }
                    break;
                default:
                    break;
            }
            // kind stays -1 when the hash code matches but equals fails, as well as for unmatched
            // hash codes, so both cases end in the default branch.
            switch (kind) {
                case 0:
                    return new SignatureEngine(strings[7], version);
                case 1:
                    return new SignatureEngine(strings[3], version);
                case 2:
                    return new SignatureEngine(strings[1], version);
                default:
                    // The exception message ends with the rejected algorithm name, which helps
                    // when a new key type is added.
                    throw new SignatureException(strings[5] + algorithm);
            }
        }

        /**
         * Feeds the transcript to the engine in the form the version and key algorithm require.
         * This must run after initSign or initVerify and before sign or verify, and signing and
         * verifying both go through it so that the two sides hash identical data.
         */
        private static void updateSignature(SignatureEngine sig, ProtocolVersion version, HandshakeHash context, String algorithm, SecretKey master) throws SignatureException {
            // For the key algorithm named by strings[11], TLS 1.2 signs the raw handshake
            // messages. Older versions hand both the MD5 and the SHA transcript digests to the
            // engine through setHashes.
            if (algorithm.equals(strings[11])) {
                if (version.value >= ProtocolVersion.TLS12.value) {
                    sig.update(context.getHandshakeMessages());
                    return;
                }
                MessageDigest md5 = context.getMD5();
                MessageDigest sha = context.getSHA();
                // SSL 3.0 first wraps both digests in the pad and master secret rounds. TLS 1.0
                // and 1.1 use the plain transcript digests.
                if (version.value < ProtocolVersion.TLS10.value) {
                    CertificateVerifyMessage.updateDigest(md5, IPAD_MD5, OPAD_MD5, master);
                    CertificateVerifyMessage.updateDigest(sha, IPAD_SHA, OPAD_SHA, master);
                }
                sig.setHashes(md5, sha);
                return;
            }
            // For the other key algorithms, versions before TLS 1.2 sign only the 20-byte SHA
            // transcript digest, padded first under SSL 3.0. TLS 1.2 signs the raw messages.
            if (version.value < ProtocolVersion.TLS12.value) {
                MessageDigest sha = context.getSHA();
                if (version.value < ProtocolVersion.TLS10.value) {
                    CertificateVerifyMessage.updateDigest(sha, IPAD_SHA, OPAD_SHA, master);
                }
                sig.update(sha.digest());
            } else {
                sig.update(context.getHandshakeMessages());
            }
        }

        /**
         * Two-round SSL 3.0 construction. The inner round hashes what is already in md, then the
         * key, then pad1, and digest() resets md. The outer round then adds key, pad2 and the
         * inner result. md is left unfinished, so the caller's digest call yields hash(key || pad2
         * || hash(data || key || pad1)).
         */
        static void updateDigest(MessageDigest md, byte[] pad1, byte[] pad2, SecretKey master) {
            byte[] keyBytes = master.getEncoded();
            md.update(keyBytes);
            md.update(pad1);
            // The digest call both produces the inner hash and resets md, which is what lets the
            // same object carry the outer round.
            byte[] temp = md.digest();
            md.update(keyBytes);
            md.update(pad2);
            md.update(temp);
        }

        @Override
        int messageType() {
            return 15;
        }

        /**
         * Two bytes for the signature length prefix, plus the algorithm field for TLS 1.2, plus
         * the signature. For example, a 256-byte signature under TLS 1.1 gives 258.
         */
        @Override
        int messageLength() {
            int len = 2;
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                len += SignatureAndHashAlgorithm.sizeInRecord();
            }
            return len += this.signature.length;
        }

        @Override
        void writeBody(HandshakeOutStream tos) throws IOException {
            // The hash byte precedes the signature byte, the same order the reading constructor
            // expects. The algorithm field counted in messageLength is written here as exactly
            // these two single bytes, so the two methods must stay in step.
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                tos.putInt8(this.sigAlgorithm.getHashValue());
                tos.putInt8(this.sigAlgorithm.getSignatureValue());
            }
            tos.putBytes16(this.signature);
        }

        /**
         * The header line is always printed, and for TLS 1.2 the algorithm name is added when
         * debugging and the option are enabled.
         */
        @Override
        void print(PrintStream p) throws IOException {
            p.println(strings[8]);
            if (DEBUG == null) {
                return;
            }
            if (Debug.isOn(strings[9])) {
                if (this.version.value >= ProtocolVersion.TLS12.value) {
                    p.println(strings[10] + this.sigAlgorithm.getAlgorithmName());
                }
            }
        }
    }

    /**
     * ServerHelloDone message, which has an empty body. Both constructors leave the instance
     * without state, and only the debug header text is stored.
     */
    static final class ServerHelloDone
    extends HandshakeMessage {
        private static final String strings;

        static {
            // Prepares the single header text that print writes.
            char[] chars = "".toCharArray();
            int charCount = chars.length;
            int keyIndex = 0;
            int limit = charCount;
            char[] chars1 = chars;
            int needsDecode;
            if (charCount <= 1) {
                needsDecode = 0;
            } else {
                needsDecode = 1;
            }
            while (true) {
                if (needsDecode == 0) {
                    char[] chars2 = chars1;
                    int charIndex = keyIndex;
                    while (true) {
                        char ch = chars2[charIndex];
                        int mask;
                        switch (keyIndex % 5) {
                            case 0:
                                mask = 59;
                                break;
                            case 1:
                                mask = 27;
                                break;
                            case 2:
                                mask = 93;
                                break;
                            case 3:
                                mask = 7;
                                break;
                            default:
                                mask = 65;
                                break;
                        }
                        chars2[charIndex] = (char) (ch ^ mask);
                        keyIndex++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        chars2 = chars1;
                        charIndex = limit;
                    }
                    needsDecode = 1;
                    continue;
                }
                if ((limit = limit) <= keyIndex) {
                    String value = new String(chars1).intern();
                    int tailIndex = limit;
                    strings = value;
                    break;
                }
                needsDecode = 0;
            }
        }

        @Override
        int messageType() {
            return 14;
        }

        /**
         * Sending side; there is nothing to set.
         */
        ServerHelloDone() {
        }

        /**
         * Receiving side. No bytes are read because the body is empty.
         */
        ServerHelloDone(HandshakeInStream reclen) {
        }

        /**
         * Zero-length body, so send writes only the 4-byte header.
         */
        @Override
        int messageLength() {
            return 0;
        }

        @Override
        void writeBody(HandshakeOutStream tos) throws IOException {
        }

        @Override
        void print(PrintStream p) throws IOException {
            p.println(strings);
        }
    }

    /**
     * CertificateRequest message, in which the server asks for a client certificate. It lists the
     * acceptable certificate types, the signature algorithms for TLS 1.2, and the distinguished
     * names of the accepted certificate authorities. Lengths are computed and written as a
     * sequence of prefixed vectors, and both directions must agree on that layout.
     */
    static final class CertificateRequest
    extends HandshakeMessage {
        /**
         * Certificate type codes that may appear in certTypes; print names each of these codes.
         */
        static final int CT_RSA_SIGN = 1;
        static final int CT_DSS_SIGN = 2;
        static final int CT_RSA_FIXED_DH = 3;
        static final int CT_DSS_FIXED_DH = 4;
        static final int CT_RSA_EPHEMERAL_DH = 5;
        static final int CT_DSS_EPHEMERAL_DH = 6;
        static final int CT_ECDSA_SIGN = 64;
        static final int CT_RSA_FIXED_ECDH = 65;
        static final int CT_ECDSA_FIXED_ECDH = 66;
        /**
         * Preset type lists: {1, 2} by default, {1, 2, 64} when EC is available, {64} alone under
         * CryptoPolicy modes 1 and 2, and an empty list. The arrays are shared across instances,
         * so certTypes must not be modified in place.
         */
        private static final byte[] DEFAULT_CERT_TYPES;
        private static final byte[] EC_CERT_TYPES;
        private static final byte[] ECDSA_CERT_TYPES;
        private static final byte[] NO_CERT_TYPES;
        /**
         * Written with an 8-bit length prefix.
         */
        byte[] certTypes;
        DistinguishedName[] distinguishedNames;
        ProtocolVersion version;
        private Collection<SignatureAndHashAlgorithm> sigAlgorithms;
        /**
         * Byte length of the signature algorithm list, as written in its 16-bit prefix. It is 0
         * below TLS 1.2, where the list is neither sent nor read.
         */
        private int sigAlgorithmsLength;
        private static final String[] strings3;

        static {
            // Fills the CertificateRequest string table with the debug labels and the texts of the
            // three parse errors.
            String[] table = new String[23];
            String[] tableCursor = table;
            int index = 0;
            String encoded = "";
            int state = -1;
            decode: while (true) {
                int previousState = state;
                char[] chars = encoded.toCharArray();
                int charCount = chars.length;
                int keyIndex = 0;
                int limit = charCount;
                char[] chars1 = chars;
                int needsDecode;
                if (charCount <= 1) {
                    needsDecode = 0;
                } else {
                    needsDecode = 1;
                }
                while (true) {
                    if (needsDecode == 0) {
                        char[] chars2 = chars1;
                        int charIndex = keyIndex;
                        while (true) {
                            char ch = chars2[charIndex];
                            int mask;
                            switch (keyIndex % 5) {
                                case 0:
                                    mask = 91;
                                    break;
                                case 1:
                                    mask = 10;
                                    break;
                                case 2:
                                    mask = 8;
                                    break;
                                case 3:
                                    mask = 38;
                                    break;
                                default:
                                    mask = 45;
                                    break;
                            }
                            chars2[charIndex] = (char) (ch ^ mask);
                            keyIndex++;
                            if ((limit = limit) != 0) {
                                break;
                            }
                            chars2 = chars1;
                            charIndex = limit;
                        }
                        needsDecode = 1;
                        continue;
                    }
                    if ((limit = limit) <= keyIndex) {
                        String value = new String(chars1).intern();
                        int tailIndex = limit;
                        switch (previousState) {
                            case 0:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 2;
                                encoded = "";
                                state = 1;
                                continue decode;
                            case 1:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 3;
                                encoded = "";
                                state = 2;
                                continue decode;
                            case 2:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 4;
                                encoded = "";
                                state = 3;
                                continue decode;
                            case 3:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 5;
                                encoded = "";
                                state = 4;
                                continue decode;
                            case 4:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 6;
                                encoded = "";
                                state = 5;
                                continue decode;
                            case 5:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 7;
                                encoded = "";
                                state = 6;
                                continue decode;
                            case 6:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 8;
                                encoded = "";
                                state = 7;
                                continue decode;
                            case 7:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 9;
                                encoded = "";
                                state = 8;
                                continue decode;
                            case 8:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 10;
                                encoded = "";
                                state = 9;
                                continue decode;
                            case 9:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 11;
                                encoded = "";
                                state = 10;
                                continue decode;
                            case 10:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 12;
                                encoded = "";
                                state = 11;
                                continue decode;
                            case 11:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 13;
                                encoded = "";
                                state = 12;
                                continue decode;
                            case 12:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 14;
                                encoded = "";
                                state = 13;
                                continue decode;
                            case 13:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 15;
                                encoded = "";
                                state = 14;
                                continue decode;
                            case 14:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 16;
                                encoded = "";
                                state = 15;
                                continue decode;
                            case 15:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 17;
                                encoded = "";
                                state = 16;
                                continue decode;
                            case 16:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 18;
                                encoded = "";
                                state = 17;
                                continue decode;
                            case 17:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 19;
                                encoded = "";
                                state = 18;
                                continue decode;
                            case 18:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 20;
                                encoded = "";
                                state = 19;
                                continue decode;
                            case 19:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 21;
                                encoded = "";
                                state = 20;
                                continue decode;
                            case 20:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 22;
                                encoded = "";
                                state = 21;
                                continue decode;
                            case 21:
                                tableCursor[index] = value;
                                strings3 = table;
                                break decode;
                            default:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 1;
                                encoded = "";
                                state = 0;
                                continue decode;
                        }
                    }
                    needsDecode = 0;
                }
            }
            DEFAULT_CERT_TYPES = new byte[]{1, 2};
            EC_CERT_TYPES = new byte[]{1, 2, 64};
            ECDSA_CERT_TYPES = new byte[]{64};
            NO_CERT_TYPES = new byte[0];
        }

        /**
         * Sending side. Each trusted certificate contributes its subject name as an accepted
         * authority, in array order, and the certificate types follow from the crypto policy and
         * EC availability.
         */
        CertificateRequest(X509Certificate[] trustedCerts, CipherSuite.KeyExchange ke, Collection<SignatureAndHashAlgorithm> signatureAlgorithms, ProtocolVersion version) throws IOException {
            this.version = version;
            int i = 0;
            // An empty trustedCerts array yields an empty authority list, which is still valid and
            // is written as a zero-length vector.
            this.distinguishedNames = new DistinguishedName[trustedCerts.length];
            while (i < trustedCerts.length) {
                X500Principal principal = trustedCerts[i].getSubjectX500Principal();
                this.distinguishedNames[i] = new DistinguishedName(principal);
                ++i;
            }
            if (CryptoPolicy.mode == 1 || CryptoPolicy.mode == 2) {
                this.certTypes = ECDSA_CERT_TYPES;
            } else {
                this.certTypes = JsseJce.isEcAvailable() ? EC_CERT_TYPES : DEFAULT_CERT_TYPES;
            }
            if (version.value < ProtocolVersion.TLS12.value) {
                this.sigAlgorithms = new ArrayList<SignatureAndHashAlgorithm>();
                this.sigAlgorithmsLength = 0;
            } else {
                // For TLS 1.2 at least one signature algorithm is required, because the list is a
                // mandatory field; a null or empty collection is rejected with an
                // SSLProtocolException.
                if (signatureAlgorithms == null || signatureAlgorithms.isEmpty()) {
                    throw new SSLProtocolException(strings3[19]);
                }
                this.sigAlgorithms = new ArrayList<SignatureAndHashAlgorithm>(signatureAlgorithms);
                // The list is copied, so later changes to the caller's collection do not change
                // the length already computed here.
                this.sigAlgorithmsLength = SignatureAndHashAlgorithm.sizeInRecord() * this.sigAlgorithms.size();
            }
        }

        /**
         * Receiving side. It parses the type list, the optional signature algorithm list and the
         * authority list, in wire order. A list whose declared length does not divide evenly into
         * its entries makes it throw an SSLProtocolException.
         */
        CertificateRequest(HandshakeInStream fis, ProtocolVersion version) throws IOException {
            this.version = version;
            this.certTypes = fis.getBytes8();
            if (version.value >= ProtocolVersion.TLS12.value) {
                this.sigAlgorithmsLength = fis.getInt16();
                // A declared length below 2 cannot hold a single hash and signature pair, so an
                // empty list is rejected.
                if (this.sigAlgorithmsLength < 2) {
                    throw new SSLProtocolException(strings3[20]);
                }
                this.sigAlgorithms = new ArrayList<SignatureAndHashAlgorithm>();
                int remains = this.sigAlgorithmsLength;
                int i = 0;
                // Consumes two bytes per entry while at least two remain. For example, a declared
                // length of 5 reads two pairs, leaving remains at 1, and the check below then
                // rejects it.
                while (remains > 1) {
                    int hash = fis.getInt8();
                    int sign = fis.getInt8();
                    // The third argument counts up from 1, so each algorithm records its position
                    // in the peer's list.
                    SignatureAndHashAlgorithm sigAlgorithm = SignatureAndHashAlgorithm.valueOf(hash, sign, ++i);
                    this.sigAlgorithms.add(sigAlgorithm);
                    remains -= 2;
                }
                if (remains != 0) {
                    throw new SSLProtocolException(strings3[21]);
                }
            } else {
                this.sigAlgorithms = new ArrayList<SignatureAndHashAlgorithm>();
                this.sigAlgorithmsLength = 0;
            }
            int dnLen = fis.getInt16();
            ArrayList<DistinguishedName> namesList = new ArrayList<DistinguishedName>();
            // Each name is a 2-byte length followed by at least one byte, so fewer than 3
            // remaining bytes cannot start another entry. dns.length() counts the prefix, so dnLen
            // drops by the full encoded size.
            while (dnLen >= 3) {
                DistinguishedName dns = new DistinguishedName(fis);
                namesList.add(dns);
                dnLen -= dns.length();
            }
            // A leftover of 1 or 2 bytes, or a negative value after the last name overran the
            // declared total, is treated as a malformed list.
            if (dnLen != 0) {
                throw new SSLProtocolException(strings3[22]);
            }
            this.distinguishedNames = namesList.toArray(new DistinguishedName[namesList.size()]);
        }

        /**
         * Converts each stored encoding into an X500Principal. An unparseable name throws an
         * SSLProtocolException from toPrincipal.
         */
        X500Principal[] getDistinguishedNames() throws IOException {
            X500Principal[] names = new X500Principal[this.distinguishedNames.length];
            int i = 0;
            while (i < this.distinguishedNames.length) {
                names[i] = this.distinguishedNames[i].toPrincipal();
                ++i;
            }
            return names;
        }

        /**
         * Returns the internal list itself, so callers see later changes and their own changes
         * reach this message.
         */
        Collection<SignatureAndHashAlgorithm> getSigAlgorithms() {
            return this.sigAlgorithms;
        }

        @Override
        int messageType() {
            return 13;
        }

        /**
         * One byte for the type count, the types themselves, and two bytes for the authority list
         * length. TLS 1.2 adds a 2-byte list length plus the algorithm bytes, and then each name
         * adds its prefixed size. Example: the three EC types under TLS 1.1 with one 100-byte name
         * give 1 + 3 + 2 + 102 = 108.
         */
        @Override
        int messageLength() {
            int len = 1 + this.certTypes.length + 2;
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                len += 2 + this.sigAlgorithmsLength;
            }
            int i = 0;
            while (i < this.distinguishedNames.length) {
                len += this.distinguishedNames[i].length();
                ++i;
            }
            return len;
        }

        /**
         * The field order here, types then algorithms then names, must match both messageLength
         * and the reading constructor.
         */
        @Override
        void writeBody(HandshakeOutStream tos) throws IOException {
            tos.putBytes8(this.certTypes);
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                tos.putInt16(this.sigAlgorithmsLength);
                for (SignatureAndHashAlgorithm sigAlgorithm : this.sigAlgorithms) {
                    tos.putInt8(sigAlgorithm.getHashValue());
                    tos.putInt8(sigAlgorithm.getSignatureValue());
                }
            }
            // The authority list prefix is the sum of each name's 2-byte prefix and bytes, so it
            // equals what the parser subtracts entry by entry.
            int dnsLength = 0;
            int i = 0;
            while (i < this.distinguishedNames.length) {
                dnsLength += this.distinguishedNames[i].length();
                ++i;
            }
            tos.putInt16(dnsLength);
            i = 0;
            while (i < this.distinguishedNames.length) {
                this.distinguishedNames[i].write(tos);
                ++i;
            }
        }

        /**
         * Prints the types by name, the TLS 1.2 algorithms, and the authority names. The details
         * appear only when DEBUG is set and the option is on.
         */
        @Override
        void print(PrintStream p) throws IOException {
            int i;
            p.println(strings3[1]);
            if (DEBUG == null) {
                return;
            }
            if (!Debug.isOn(strings3[6])) {
                return;
            }
            p.print(strings3[2]);
            i = 0;
            while (i < this.certTypes.length) {
                switch (this.certTypes[i]) {
                    case 1:
                        p.print(strings3[9]);
                        break;
                    case 2:
                        p.print(strings3[4]);
                        break;
                    case 3:
                        p.print(strings3[14]);
                        break;
                    case 4:
                        p.print(strings3[11]);
                        break;
                    case 5:
                        p.print(strings3[5]);
                        break;
                    case 6:
                        p.print(strings3[7]);
                        // continues with the text printed for type 64
                    case 64:
                        p.print(strings3[10]);
                        break;
                    case 65:
                        p.print(strings3[3]);
                        break;
                    case 66:
                        p.print(strings3[16]);
                        break;
                    // Unknown codes print twice, once as the signed byte and once masked to 0 to
                    // 255, so a code of 0xFF shows as -1 and as 255.
                    default:
                        p.print(strings3[12] + this.certTypes[i]);
                        p.print(strings3[15] + (this.certTypes[i] & 0xff));
                        break;
                }
                // The separator goes between entries but not after the last one.
                if (i != this.certTypes.length - 1) {
                    p.print(strings3[17]);
                }
                ++i;
            }
            p.println();
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                StringBuffer algorithms = new StringBuffer();
                // isfirst becomes true after the first name is appended, so every later name is
                // prefixed with the separator string.
                boolean isfirst = false;
                for (SignatureAndHashAlgorithm signatureScheme : this.sigAlgorithms) {
                    if (isfirst) {
                        algorithms.append(strings3[0] + signatureScheme.getAlgorithmName());
                        continue;
                    }
                    algorithms.append(signatureScheme.getAlgorithmName());
                    isfirst = true;
                }
                p.println(strings3[8] + algorithms);
            }
            p.println(strings3[13]);
            // An empty authority list prints a dedicated line instead of nothing.
            if (this.distinguishedNames.length == 0) {
                p.println(strings3[18]);
            } else {
                i = 0;
                while (i < this.distinguishedNames.length) {
                    this.distinguishedNames[i].print(p);
                    ++i;
                }
            }
        }
    }

    /**
     * One entry of the authority list, held as the encoded X.500 name bytes. On the wire each
     * entry is written with a 16-bit length prefix.
     */
    static final class DistinguishedName {
        byte[] name;

        /**
         * Reads one 16-bit length-prefixed name without checking its content; toPrincipal parses
         * it later.
         */
        DistinguishedName(HandshakeInStream fis) throws IOException {
            this.name = fis.getBytes16();
        }

        /**
         * Stores the principal's encoded form, so the sending side writes exactly the bytes that
         * the principal produces.
         */
        DistinguishedName(X500Principal principal) {
            this.name = principal.getEncoded();
        }

        /**
         * Parse errors in the name bytes become an SSLProtocolException that keeps the original
         * exception as its cause, so callers deal only with IOException.
         */
        X500Principal toPrincipal() throws IOException {
            try {
                return new X500Principal(this.name);
            } catch (IllegalArgumentException e2) {
                SSLProtocolException ssle = new SSLProtocolException(e2.getMessage());
                ssle.initCause(e2);
                throw ssle;
            }
        }

        /**
         * Encoded size on the wire: a 2-byte prefix plus the name, for example 102 for a 100-byte
         * name. CertificateRequest uses it both to size the message and to step through the
         * received list.
         */
        int length() {
            return 2 + this.name.length;
        }

        void write(HandshakeOutStream tos) throws IOException {
            tos.putBytes16(this.name);
        }

        void print(PrintStream p) throws IOException {
            X500Principal principal = new X500Principal(this.name);
            p.println("" + principal.toString() + "");
        }
    }

    /**
     * ServerKeyExchange for ECDH, carrying the server's ephemeral public point on a named curve
     * and an optional signature. Signing and verifying cover the two randoms followed by the
     * encoded curve parameters. When no signing key or server key is present, no signature is
     * created, read or written.
     */
    static final class ECDHServerKeyExchange
    extends ServerKeyExchange {
        /**
         * Curve type codes. Only NAMED_CURVE (3) is accepted when parsing and written when
         * sending; the other two are declared but rejected by the reading constructor.
         */
        private static final int EXPLICIT_PRIME = 1;
        private static final int EXPLICIT_CHAR2 = 2;
        private static final int NAMED_CURVE = 3;
        /**
         * Named group id written as a 16-bit value and signed as two bytes.
         */
        private int curveId;
        /**
         * Encoded public point, written with an 8-bit length prefix.
         */
        private byte[] publicPoint;
        /**
         * Null when no signing key was given, in which case messageLength, writeBody and print all
         * leave the signature out.
         */
        private byte[] signature;
        private ECPublicKey publicKey;
        ProtocolVersion version;
        private SignatureAndHashAlgorithm sigAlgorithm;
        private static final String[] strings;

        static {
            String[] table = new String[17];
            String[] tableCursor = table;
            int index = 0;
            String encoded = "";
            int state = -1;
            decode: while (true) {
                int previousState = state;
                char[] chars = encoded.toCharArray();
                int charCount = chars.length;
                int keyIndex = 0;
                int limit = charCount;
                char[] chars1 = chars;
                int needsDecode;
                if (charCount <= 1) {
                    needsDecode = 0;
                } else {
                    needsDecode = 1;
                }
                while (true) {
                    if (needsDecode == 0) {
                        char[] chars2 = chars1;
                        int charIndex = keyIndex;
                        while (true) {
                            char ch = chars2[charIndex];
                            int mask;
                            switch (keyIndex % 5) {
                                case 0:
                                    mask = 23;
                                    break;
                                case 1:
                                    mask = 122;
                                    break;
                                case 2:
                                    mask = 73;
                                    break;
                                case 3:
                                    mask = 61;
                                    break;
                                default:
                                    mask = 44;
                                    break;
                            }
                            chars2[charIndex] = (char) (ch ^ mask);
                            keyIndex++;
                            if ((limit = limit) != 0) {
                                break;
                            }
                            chars2 = chars1;
                            charIndex = limit;
                        }
                        needsDecode = 1;
                        continue;
                    }
                    if ((limit = limit) <= keyIndex) {
                        String value = new String(chars1).intern();
                        int tailIndex = limit;
                        switch (previousState) {
                            case 0:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 2;
                                encoded = "";
                                state = 1;
                                continue decode;
                            case 1:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 3;
                                encoded = "";
                                state = 2;
                                continue decode;
                            case 2:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 4;
                                encoded = "";
                                state = 3;
                                continue decode;
                            case 3:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 5;
                                encoded = "";
                                state = 4;
                                continue decode;
                            case 4:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 6;
                                encoded = "";
                                state = 5;
                                continue decode;
                            case 5:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 7;
                                encoded = "";
                                state = 6;
                                continue decode;
                            case 6:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 8;
                                encoded = "";
                                state = 7;
                                continue decode;
                            case 7:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 9;
                                encoded = "";
                                state = 8;
                                continue decode;
                            case 8:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 10;
                                encoded = "";
                                state = 9;
                                continue decode;
                            case 9:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 11;
                                encoded = "";
                                state = 10;
                                continue decode;
                            case 10:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 12;
                                encoded = "";
                                state = 11;
                                continue decode;
                            case 11:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 13;
                                encoded = "";
                                state = 12;
                                continue decode;
                            case 12:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 14;
                                encoded = "";
                                state = 13;
                                continue decode;
                            case 13:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 15;
                                encoded = "";
                                state = 14;
                                continue decode;
                            case 14:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 16;
                                encoded = "";
                                state = 15;
                                continue decode;
                            case 15:
                                tableCursor[index] = value;
                                strings = table;
                                break decode;
                            default:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 1;
                                encoded = "";
                                state = 0;
                                continue decode;
                        }
                    }
                    needsDecode = 0;
                }
            }
        }

        /**
         * Sending side. The point and curve id are taken from the key agreement's public key
         * first, so even an unsigned message is complete. With a private key, the engine signs the
         * randoms and parameters.
         */
        ECDHServerKeyExchange(ECDHCrypt keyAgreement, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random, SignatureAndHashAlgorithm sigAlgorithm, ProtocolVersion version) throws GeneralSecurityException {
            this.version = version;
            this.publicKey = (ECPublicKey)keyAgreement.getPublicKey();
            ECParameterSpec ecParameters = this.publicKey.getParams();
            ECPoint point = this.publicKey.getW();
            this.publicPoint = JsseJce.encodePoint(point, ecParameters.getCurve());
            this.curveId = NamedGroups.idOf(ecParameters);
            // A null key means no signature: the method returns with signature and sigAlgorithm
            // still null.
            if (key == null) {
                return;
            }
            SignatureEngine sig = null;
            if (version.value >= ProtocolVersion.TLS12.value) {
                this.sigAlgorithm = sigAlgorithm;
                sig = new SignatureEngine(this.sigAlgorithm.getAlgorithmName(), version);
            } else {
                String algorithm = key.getAlgorithm();
                // Before TLS 1.2 the engine comes from the key algorithm; an unrecognised one
                // makes createSignature throw NoSuchAlgorithmException.
                sig = ECDHServerKeyExchange.createSignature(algorithm, version);
            }
            // Unlike the other signers in this file, this call initialises signing without the
            // caller's SecureRandom.
            sig.initSign(key);
            this.updateSignature(sig, clientRandom, serverRandom);
            this.signature = sig.sign();
        }

        /**
         * Receiving side. It parses the curve parameters, rebuilds the server's ECPublicKey, and
         * then, if a server public key is supplied, reads and checks the signature. Any mismatch
         * throws, so a successfully constructed object has passed verification.
         */
        ECDHServerKeyExchange(HandshakeInStream fis, PublicKey serverPublicKey, byte[] clientRandom, byte[] serverRandom, Collection<SignatureAndHashAlgorithm> supportedSignatureAlgorithms, ProtocolVersion version) throws IOException, GeneralSecurityException {
            this.version = version;
            int curveType = fis.getInt8();
            // Only named curves are handled; any other curve type makes the outer else throw with
            // the received type.
            if (curveType == 3) {
                this.curveId = fis.getInt16();
                // Three successive checks: the id must be supported, it must map to a curve name,
                // and that name must yield EC parameters. Each failure throws an
                // SSLHandshakeException whose message carries the offending id or name.
                if (!NamedGroups.isSupported(this.curveId)) {
                    throw new SSLHandshakeException(strings[2] + this.curveId);
                }
                String curveName = NamedGroups.getCurveName(this.curveId);
                if (curveName == null) {
                    throw new SSLHandshakeException(strings[3] + this.curveId);
                }
                ECParameterSpec ecParameters = JsseJce.getECParameterSpec(curveName);
                if (ecParameters == null) {
                    throw new SSLHandshakeException(strings[0] + curveName);
                }
                // The point is decoded against the named curve before the key is built, so a point
                // that does not decode fails here rather than later in key agreement.
                this.publicPoint = fis.getBytes8();
                ECPoint point = JsseJce.decodePoint(this.publicPoint, ecParameters.getCurve());
                KeyFactory factory = JsseJce.getKeyFactory(strings[1]);
                this.publicKey = (ECPublicKey)factory.generatePublic(new ECPublicKeySpec(point, ecParameters));
                // Without a server public key no signature follows, so parsing stops after the
                // point.
                if (serverPublicKey == null) {
                    return;
                }
                // For TLS 1.2 the explicit algorithm pair is read and must be in the supported
                // collection before the signature is even read.
                if (version.value >= ProtocolVersion.TLS12.value) {
                    int hash = fis.getInt8();
                    int sign = fis.getInt8();
                    this.sigAlgorithm = SignatureAndHashAlgorithm.valueOf(hash, sign, 0);
                    if (!supportedSignatureAlgorithms.contains(this.sigAlgorithm)) {
                        throw new SSLHandshakeException(strings[5]);
                    }
                }
                this.signature = fis.getBytes16();
                String algorithm = serverPublicKey.getAlgorithm();
                SignatureEngine sig = null;
                if (version.value >= ProtocolVersion.TLS12.value) {
                    sig = new SignatureEngine(this.sigAlgorithm.getAlgorithmName(), version);
                } else {
                    sig = ECDHServerKeyExchange.createSignature(algorithm, version);
                }
                // The engine is initialised with the server's certificate key and fed the same
                // bytes the server signed. A false result throws an SSLKeyException.
                sig.initVerify(serverPublicKey);
                this.updateSignature(sig, clientRandom, serverRandom);
                if (!sig.verify(this.signature)) {
                    throw new SSLKeyException(strings[6]);
                }
            } else {
                throw new SSLHandshakeException(strings[4] + curveType);
            }
        }

        ECPublicKey getPublicKey() {
            return this.publicKey;
        }

        /**
         * Maps the key algorithm to an engine for versions before TLS 1.2. Two names are
         * recognised, and any other ends in NoSuchAlgorithmException.
         */
        private static SignatureEngine createSignature(String algorithm, ProtocolVersion version) throws NoSuchAlgorithmException {
            // the hash codes preselect the key algorithm before the exact comparison
            int kind = -1;
            switch (algorithm.hashCode()) {
                case 2206:
                    if (algorithm.equals(strings[8])) {
                        kind = 0;
                    }
                    break;
                case 81440:
                    if (algorithm.equals(strings[10])) {
                        kind = 1;
                    }
                    break;
                default:
                    break;
            }
            switch (kind) {
                case 0:
                    return new SignatureEngine(strings[11], version);
                case 1:
                    return new SignatureEngine(strings[7], version);
                default:
                    throw new NoSuchAlgorithmException(strings[9]);
            }
        }

        /**
         * Feeds the signed data: client random, server random, then the parameters exactly as
         * writeBody encodes them, that is, curve type 3, the curve id in two bytes and the point
         * with a 1-byte length. Changing the wire layout without changing this would break
         * signature checks in both directions.
         */
        private void updateSignature(SignatureEngine sig, byte[] clientRandom, byte[] serverRandom) throws SignatureException {
            sig.update(clientRandom);
            sig.update(serverRandom);
            sig.update((byte)3);
            // The high byte is sent first. For example, curve id 23 is fed as 0x00 and then 0x17,
            // which matches putInt16.
            sig.update((byte)(this.curveId >> 8));
            sig.update((byte)this.curveId);
            sig.update((byte)this.publicPoint.length);
            sig.update(this.publicPoint);
        }

        /**
         * Four fixed bytes (1 for the curve type, 2 for the curve id, 1 for the point length) plus
         * the point, plus 2 bytes, the signature and, under TLS 1.2, the algorithm field when
         * signed. Example: a 65-byte point with a 72-byte signature under TLS 1.1 gives 4 + 65 + 2
         * + 72 = 143.
         */
        @Override
        int messageLength() {
            int sigLen = 0;
            if (this.signature != null) {
                sigLen = 2 + this.signature.length;
                if (this.version.value >= ProtocolVersion.TLS12.value) {
                    sigLen += SignatureAndHashAlgorithm.sizeInRecord();
                }
            }
            return 4 + this.publicPoint.length + sigLen;
        }

        /**
         * The order of the parameters, then the optional algorithm pair, then the signature
         * matches both messageLength and the reading constructor.
         */
        @Override
        void writeBody(HandshakeOutStream tos) throws IOException {
            tos.putInt8(3);
            tos.putInt16(this.curveId);
            tos.putBytes8(this.publicPoint);
            if (this.signature != null) {
                if (this.version.value >= ProtocolVersion.TLS12.value) {
                    tos.putInt8(this.sigAlgorithm.getHashValue());
                    tos.putInt8(this.sigAlgorithm.getSignatureValue());
                }
                tos.putBytes16(this.signature);
            }
        }

        /**
         * The debug detail notes an unsigned message, names the TLS 1.2 algorithm when signed, and
         * always prints the public key.
         */
        @Override
        void print(PrintStream p) throws IOException {
            p.println(strings[15]);
            if (DEBUG == null) {
                return;
            }
            if (Debug.isOn(strings[14])) {
                if (this.signature == null) {
                    p.println(strings[12]);
                } else if (this.version.value >= ProtocolVersion.TLS12.value) {
                    p.println(strings[16] + this.sigAlgorithm.getAlgorithmName());
                }
                p.println(strings[13] + this.publicKey);
            }
        }
    }

    /**
     * ServerKeyExchange for Diffie-Hellman, carrying the prime, the generator and the server's
     * public value, optionally signed. The anonymous constructors set no signature. The signing
     * and verifying constructors cover the two randoms and the three length-prefixed values,
     * choosing the engine by version and key algorithm.
     */
    static final class DHServerKeyExchange
    extends ServerKeyExchange {
        /**
         * p, g and Ys are stored as unsigned big-endian magnitudes, the form toUnsignedBytes
         * produces and the getters turn back into BigIntegers.
         */
        private byte[] dhP;
        private byte[] dhG;
        private byte[] dhYs;
        /**
         * Set only by the signing constructor; it stays null on both receiving paths, so a parsed
         * message reports no signature.
         */
        private byte[] signature;
        /**
         * Assigned only by the anonymous receiving constructor and not read anywhere in this
         * class.
         */
        private boolean exportable;
        ProtocolVersion version;
        private SignatureAndHashAlgorithm sigAlgorithm;
        private static final String[] strings;

        static {
            String[] table = new String[18];
            String[] tableCursor = table;
            int index = 0;
            String encoded = "";
            int state = -1;
            decode: while (true) {
                int previousState = state;
                char[] chars = encoded.toCharArray();
                int charCount = chars.length;
                int keyIndex = 0;
                int limit = charCount;
                char[] chars1 = chars;
                int needsDecode;
                if (charCount <= 1) {
                    needsDecode = 0;
                } else {
                    needsDecode = 1;
                }
                while (true) {
                    if (needsDecode == 0) {
                        char[] chars2 = chars1;
                        int charIndex = keyIndex;
                        while (true) {
                            char ch = chars2[charIndex];
                            int mask;
                            switch (keyIndex % 5) {
                                case 0:
                                    mask = 19;
                                    break;
                                case 1:
                                    mask = 5;
                                    break;
                                case 2:
                                    mask = 71;
                                    break;
                                case 3:
                                    mask = 26;
                                    break;
                                default:
                                    mask = 25;
                                    break;
                            }
                            chars2[charIndex] = (char) (ch ^ mask);
                            keyIndex++;
                            if ((limit = limit) != 0) {
                                break;
                            }
                            chars2 = chars1;
                            charIndex = limit;
                        }
                        needsDecode = 1;
                        continue;
                    }
                    if ((limit = limit) <= keyIndex) {
                        String value = new String(chars1).intern();
                        int tailIndex = limit;
                        switch (previousState) {
                            case 0:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 2;
                                encoded = "";
                                state = 1;
                                continue decode;
                            case 1:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 3;
                                encoded = "";
                                state = 2;
                                continue decode;
                            case 2:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 4;
                                encoded = "";
                                state = 3;
                                continue decode;
                            case 3:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 5;
                                encoded = "";
                                state = 4;
                                continue decode;
                            case 4:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 6;
                                encoded = "";
                                state = 5;
                                continue decode;
                            case 5:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 7;
                                encoded = "";
                                state = 6;
                                continue decode;
                            case 6:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 8;
                                encoded = "";
                                state = 7;
                                continue decode;
                            case 7:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 9;
                                encoded = "";
                                state = 8;
                                continue decode;
                            case 8:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 10;
                                encoded = "";
                                state = 9;
                                continue decode;
                            case 9:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 11;
                                encoded = "";
                                state = 10;
                                continue decode;
                            case 10:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 12;
                                encoded = "";
                                state = 11;
                                continue decode;
                            case 11:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 13;
                                encoded = "";
                                state = 12;
                                continue decode;
                            case 12:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 14;
                                encoded = "";
                                state = 13;
                                continue decode;
                            case 13:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 15;
                                encoded = "";
                                state = 14;
                                continue decode;
                            case 14:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 16;
                                encoded = "";
                                state = 15;
                                continue decode;
                            case 15:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 17;
                                encoded = "";
                                state = 16;
                                continue decode;
                            case 16:
                                tableCursor[index] = value;
                                strings = table;
                                break decode;
                            default:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 1;
                                encoded = "";
                                state = 0;
                                continue decode;
                        }
                    }
                    needsDecode = 0;
                }
            }
        }

        /**
         * Anonymous sending side, with no signature and no algorithm. The message carries only p,
         * g and Ys.
         */
        DHServerKeyExchange(DHCrypt keyAgreement, ProtocolVersion version) {
            this.version = version;
            this.sigAlgorithm = null;
            this.setParams(keyAgreement);
            this.signature = null;
        }

        /**
         * Signing sending side. It copies the parameters first, because updateSignature reads the
         * three stored arrays.
         */
        DHServerKeyExchange(DHCrypt keyAgreement, PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random, SignatureAndHashAlgorithm sigAlgorithm, ProtocolVersion version) throws GeneralSecurityException {
            this.version = version;
            this.setParams(keyAgreement);
            SignatureEngine sig = null;
            if (version.value >= ProtocolVersion.TLS12.value) {
                this.sigAlgorithm = sigAlgorithm;
                sig = new SignatureEngine(sigAlgorithm.getAlgorithmName(), version);
            } else {
                this.sigAlgorithm = null;
                // Before TLS 1.2 the key algorithm picks between two engine names, compared
                // without regard to case.
                if (key.getAlgorithm().equalsIgnoreCase(strings[2])) {
                    sig = new SignatureEngine(strings[1]);
                } else {
                    sig = new SignatureEngine(strings[0]);
                }
            }
            sig.initSign(key, random);
            this.updateSignature(sig, clientRandom, serverRandom);
            this.signature = sig.sign();
        }

        /**
         * Anonymous receiving side. It reads p, g and Ys and validates them as a DH public key
         * before storing anything else.
         */
        DHServerKeyExchange(HandshakeInStream fis, ProtocolVersion version, boolean useExportableDh) throws IOException, GeneralSecurityException {
            this.version = version;
            this.sigAlgorithm = null;
            this.dhP = fis.getBytes16();
            this.dhG = fis.getBytes16();
            this.dhYs = fis.getBytes16();
            // BigInteger(1, ...) treats each array as a positive magnitude, so a leading 0x80 byte
            // is not read as negative. KeyUtil.validate then rejects unacceptable values by
            // throwing, which ends construction.
            KeyUtil.validate(new DHPublicKeySpec(new BigInteger(1, this.dhYs), new BigInteger(1, this.dhP), new BigInteger(1, this.dhG)));
            this.signature = null;
            this.exportable = useExportableDh;
        }

        /**
         * Signed receiving side. It reads and validates the parameters, reads the optional
         * algorithm pair and the signature, and verifies it against the server key. The signature
         * is kept only in a local, so the stored signature stays null.
         */
        DHServerKeyExchange(HandshakeInStream fis, PublicKey serverPublicKey, byte[] clientRandom, byte[] serverRandom, int algorithmType, Collection<SignatureAndHashAlgorithm> supportedSignatureAlgorithms, ProtocolVersion version, boolean useExportableDh) throws IOException, GeneralSecurityException {
            this.version = version;
            this.dhP = fis.getBytes16();
            this.dhG = fis.getBytes16();
            this.dhYs = fis.getBytes16();
            KeyUtil.validate(new DHPublicKeySpec(new BigInteger(1, this.dhYs), new BigInteger(1, this.dhP), new BigInteger(1, this.dhG)));
            // For TLS 1.2 the explicit algorithm must appear in the supported collection, or an
            // SSLHandshakeException ends parsing.
            if (version.value >= ProtocolVersion.TLS12.value) {
                int hash = fis.getInt8();
                int sign = fis.getInt8();
                this.sigAlgorithm = SignatureAndHashAlgorithm.valueOf(hash, sign, 0);
                if (!supportedSignatureAlgorithms.contains(this.sigAlgorithm)) {
                    throw new SSLHandshakeException(strings[5]);
                }
            } else {
                this.sigAlgorithm = null;
            }
            byte[] serverKeySignature = fis.getBytes16();
            String serverKeyAlgorithm = serverPublicKey.getAlgorithm();
            SignatureEngine sig = null;
            if (version.value >= ProtocolVersion.TLS12.value) {
                sig = new SignatureEngine(this.sigAlgorithm.getAlgorithmName(), version);
            } else {
                // the hash codes preselect the key algorithm before the exact comparison
                int kind = -1;
                // Before TLS 1.2 two server key algorithms are recognised, and each maps to its
                // own engine name. Any other key algorithm throws an SSLKeyException.
                switch (serverKeyAlgorithm.hashCode()) {
                    case 67986:
                        if (serverKeyAlgorithm.equals(strings[3])) {
                            kind = 0;
                        }
                        break;
                    case 81440:
                        if (serverKeyAlgorithm.equals(strings[8])) {
                            kind = 1;
                        }
                        break;
                    default:
                        break;
                }
                switch (kind) {
                    case 0: {
                        sig = new SignatureEngine(strings[9]);
                        break;
                    }
                    case 1: {
                        sig = new SignatureEngine(strings[4]);
                        break;
                    }
                    default: {
                        throw new SSLKeyException(strings[6]);
                    }
                }
            }
            // The same signed layout as the sending side is rebuilt from the stored values; a
            // false verify throws an SSLKeyException.
            sig.initVerify(serverPublicKey);
            this.updateSignature(sig, clientRandom, serverRandom);
            if (!sig.verify(serverKeySignature)) {
                throw new SSLKeyException(strings[7]);
            }
        }

        /**
         * Returns a fresh positive BigInteger on each call. For example, the stored byte 0xFF
         * yields 255, not -1.
         */
        BigInteger getDhP() {
            return new BigInteger(1, this.dhP);
        }

        BigInteger getDhG() {
            return new BigInteger(1, this.dhG);
        }

        BigInteger getDhYs() {
            return new BigInteger(1, this.dhYs);
        }

        /**
         * Feeds the client random, the server random and then p, g and Ys, each with a 2-byte
         * big-endian length. This reproduces the bytes writeBody sends after putBytes16, so signer
         * and verifier hash the same input.
         */
        private void updateSignature(SignatureEngine sig, byte[] clientRandom, byte[] serverRandom) throws SignatureException {
            sig.update(clientRandom);
            sig.update(serverRandom);
            int len = this.dhP.length;
            // Example: a 256-byte prime is prefixed with 0x01 and then 0x00.
            sig.update((byte)(len >> 8));
            sig.update((byte)(len & 255));
            sig.update(this.dhP);
            len = this.dhG.length;
            sig.update((byte)(len >> 8));
            sig.update((byte)(len & 255));
            sig.update(this.dhG);
            len = this.dhYs.length;
            sig.update((byte)(len >> 8));
            sig.update((byte)(len & 255));
            sig.update(this.dhYs);
        }

        /**
         * Copies the key agreement's modulus, base and public value in minimal unsigned form, so
         * no sign byte reaches the wire.
         */
        private void setParams(DHCrypt keyAgreement) {
            this.dhP = HandshakeMessage.toUnsignedBytes(keyAgreement.getModulus());
            this.dhG = HandshakeMessage.toUnsignedBytes(keyAgreement.getBase());
            this.dhYs = HandshakeMessage.toUnsignedBytes(keyAgreement.getPublicKey());
        }

        /**
         * Six bytes for the three 2-byte prefixes plus the three values, plus, when signed, the
         * signature, its 2-byte prefix and, under TLS 1.2, the algorithm field. Example: a
         * 256-byte p, a 1-byte g and a 256-byte Ys, unsigned, give 6 + 513 = 519.
         */
        @Override
        int messageLength() {
            int len = 6 + this.dhP.length + this.dhG.length + this.dhYs.length;
            if (this.signature != null) {
                if (this.version.value >= ProtocolVersion.TLS12.value) {
                    len += SignatureAndHashAlgorithm.sizeInRecord();
                }
                len += this.signature.length;
                len += 2;
            }
            return len;
        }

        /**
         * The parameter order p, g, Ys must match both the parser and updateSignature.
         */
        @Override
        void writeBody(HandshakeOutStream tos) throws IOException {
            tos.putBytes16(this.dhP);
            tos.putBytes16(this.dhG);
            tos.putBytes16(this.dhYs);
            if (this.signature != null) {
                if (this.version.value >= ProtocolVersion.TLS12.value) {
                    tos.putInt8(this.sigAlgorithm.getHashValue());
                    tos.putInt8(this.sigAlgorithm.getSignatureValue());
                }
                tos.putBytes16(this.signature);
            }
        }

        /**
         * The detail dumps all three values and then either notes that there is no signature or,
         * for TLS 1.2, names the algorithm.
         */
        @Override
        void print(PrintStream p) throws IOException {
            p.println(strings[15]);
            if (DEBUG == null) {
                return;
            }
            if (Debug.isOn(strings[10])) {
                Debug.println(p, strings[16], this.dhP);
                Debug.println(p, strings[14], this.dhG);
                Debug.println(p, strings[13], this.dhYs);
                if (this.signature == null) {
                    p.println(strings[17]);
                } else {
                    if (this.version.value >= ProtocolVersion.TLS12.value) {
                        p.println(strings[12] + this.sigAlgorithm.getAlgorithmName());
                    }
                    p.println(strings[11]);
                }
            }
        }
    }

    /**
     * ServerKeyExchange carrying a temporary RSA public key (modulus and exponent) and a signature
     * over it. The sending constructor signs immediately. The receiving constructor only parses
     * and prepares an engine, and the caller must then call verifySignature with the server's
     * certificate key.
     */
    static final class RSAServerKeyExchange
    extends ServerKeyExchange {
        private byte[] rsaModulus;
        private byte[] rsaExponent;
        /**
         * One engine per instance, used for signing on the sending side or prepared for
         * verifySignature on the receiving side.
         */
        private SignatureEngine signatureEngine;
        /**
         * Always present in this message type, so messageLength and writeBody have no unsigned
         * case.
         */
        private byte[] signatureBytes;
        private static final String[] strings;

        static {
            // Fills the string table with the engine and key factory algorithm names and the debug
            // texts.
            String[] table = new String[10];
            String[] tableCursor = table;
            int index = 0;
            String encoded = "";
            int state = -1;
            decode: while (true) {
                int previousState = state;
                char[] chars = encoded.toCharArray();
                int charCount = chars.length;
                int keyIndex = 0;
                int limit = charCount;
                char[] chars1 = chars;
                int needsDecode;
                if (charCount <= 1) {
                    needsDecode = 0;
                } else {
                    needsDecode = 1;
                }
                while (true) {
                    if (needsDecode == 0) {
                        char[] chars2 = chars1;
                        int charIndex = keyIndex;
                        while (true) {
                            char ch = chars2[charIndex];
                            int mask;
                            switch (keyIndex % 5) {
                                case 0:
                                    mask = 112;
                                    break;
                                case 1:
                                    mask = 55;
                                    break;
                                case 2:
                                    mask = 126;
                                    break;
                                case 3:
                                    mask = 22;
                                    break;
                                default:
                                    mask = 32;
                                    break;
                            }
                            chars2[charIndex] = (char) (ch ^ mask);
                            keyIndex++;
                            if ((limit = limit) != 0) {
                                break;
                            }
                            chars2 = chars1;
                            charIndex = limit;
                        }
                        needsDecode = 1;
                        continue;
                    }
                    if ((limit = limit) <= keyIndex) {
                        String value = new String(chars1).intern();
                        int tailIndex = limit;
                        switch (previousState) {
                            case 0:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 2;
                                encoded = "";
                                state = 1;
                                continue decode;
                            case 1:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 3;
                                encoded = "";
                                state = 2;
                                continue decode;
                            case 2:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 4;
                                encoded = "";
                                state = 3;
                                continue decode;
                            case 3:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 5;
                                encoded = "";
                                state = 4;
                                continue decode;
                            case 4:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 6;
                                encoded = "";
                                state = 5;
                                continue decode;
                            case 5:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 7;
                                encoded = "";
                                state = 6;
                                continue decode;
                            case 6:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 8;
                                encoded = "";
                                state = 7;
                                continue decode;
                            case 7:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 9;
                                encoded = "";
                                state = 8;
                                continue decode;
                            case 8:
                                tableCursor[index] = value;
                                strings = table;
                                break decode;
                            default:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 1;
                                encoded = "";
                                state = 0;
                                continue decode;
                        }
                    }
                    needsDecode = 0;
                }
            }
        }

        /**
         * Feeds the two randoms and then the modulus and exponent, each with a 2-byte big-endian
         * length, mirroring the putBytes16 layout of writeBody. It runs on the stored engine,
         * which must already be initialised for signing or verifying.
         */
        private void updateSignature(byte[] clientRandom, byte[] serverRandom) throws SignatureException {
            this.signatureEngine.update(clientRandom);
            this.signatureEngine.update(serverRandom);
            int len2 = this.rsaModulus.length;
            this.signatureEngine.update((byte)(len2 >> 8));
            this.signatureEngine.update((byte)(len2 & 255));
            this.signatureEngine.update(this.rsaModulus);
            int len3 = this.rsaExponent.length;
            this.signatureEngine.update((byte)(len3 >> 8));
            this.signatureEngine.update((byte)(len3 & 255));
            this.signatureEngine.update(this.rsaExponent);
        }

        /**
         * Sending side. It extracts the modulus and exponent as minimal unsigned bytes, picks the
         * engine from the signing key's algorithm, and signs the randoms and parameters with the
         * caller's SecureRandom.
         */
        RSAServerKeyExchange(PublicKey publicKey, PrivateKey privateKey, RandomCookie clientRandom, RandomCookie serverRandom, SecureRandom random) throws GeneralSecurityException {
            RSAPublicKeySpec spec = JsseJce.getRSAPublicKeySpec(publicKey);
            this.rsaModulus = HandshakeMessage.toUnsignedBytes(spec.getModulus());
            this.rsaExponent = HandshakeMessage.toUnsignedBytes(spec.getPublicExponent());
            if (privateKey.getAlgorithm().equalsIgnoreCase(strings[1])) {
                this.signatureEngine = new SignatureEngine(strings[0]);
            } else {
                this.signatureEngine = new SignatureEngine(strings[2]);
            }
            this.signatureEngine.initSign(privateKey, random);
            this.updateSignature(clientRandom.randomBytes, serverRandom.randomBytes);
            this.signatureBytes = this.signatureEngine.sign();
        }

        /**
         * Receiving side. The engine is chosen by whether the supplied key is a DSA key, and the
         * three vectors are read in wire order. The signature is not checked until verifySignature
         * runs.
         */
        RSAServerKeyExchange(HandshakeInStream reclen, PublicKey publicKey) throws IOException, NoSuchAlgorithmException {
            if (publicKey instanceof DSAPublicKey) {
                this.signatureEngine = new SignatureEngine(strings[4]);
            } else {
                this.signatureEngine = new SignatureEngine(strings[3]);
            }
            this.rsaModulus = reclen.getBytes16();
            this.rsaExponent = reclen.getBytes16();
            this.signatureBytes = reclen.getBytes16();
        }

        /**
         * Rebuilds the RSA key from the received magnitudes. Any failure becomes an unchecked
         * RuntimeException wrapping the cause, so callers get no checked exception.
         */
        PublicKey getPublicKey() {
            PublicKey pk = null;
            try {
                RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, this.rsaModulus), new BigInteger(1, this.rsaExponent));
                KeyFactory factory = JsseJce.getKeyFactory(strings[9]);
                pk = factory.generatePublic(spec);
            }
            catch (Exception e2) {
                throw new RuntimeException(e2);
            }
            return pk;
        }

        /**
         * Must follow the receiving constructor. It switches the engine to verify mode with the
         * server key, feeds the same data the server signed, and returns whether the stored
         * signature matches.
         */
        boolean verifySignature(PublicKey publicKey, RandomCookie clientRandom, RandomCookie serverRandom) throws GeneralSecurityException {
            this.signatureEngine.initVerify(publicKey);
            this.updateSignature(clientRandom.randomBytes, serverRandom.randomBytes);
            return this.signatureEngine.verify(this.signatureBytes);
        }

        /**
         * Three 2-byte prefixes plus the modulus, exponent and signature bytes. There is no
         * algorithm field, since this message carries none for any version.
         */
        @Override
        int messageLength() {
            return 6 + this.rsaModulus.length + this.rsaExponent.length + this.signatureBytes.length;
        }

        @Override
        void writeBody(HandshakeOutStream tos) throws IOException {
            tos.putBytes16(this.rsaModulus);
            tos.putBytes16(this.rsaExponent);
            tos.putBytes16(this.signatureBytes);
        }

        /**
         * The detail dumps the modulus and exponent but not the signature.
         */
        @Override
        void print(PrintStream p) throws IOException {
            p.println(strings[5]);
            if (DEBUG == null) {
                return;
            }
            if (Debug.isOn(strings[7])) {
                Debug.println(p, strings[6], this.rsaModulus);
                Debug.println(p, strings[8], this.rsaExponent);
            }
        }
    }

    /**
     * Common base of the three key exchange formats, fixing the type code at 12 so that each
     * format supplies only its body.
     */
    static abstract class ServerKeyExchange
    extends HandshakeMessage {
        ServerKeyExchange() {
        }

        @Override
        int messageType() {
            return 12;
        }
    }

    /**
     * Certificate message carrying an ordered certificate chain. The body is a 24-bit total length
     * followed by one 24-bit length-prefixed DER certificate per entry. The sending side caches
     * the encodings on the first messageLength call, and writeBody depends on that cache.
     */
    static final class CertificateMsg
    extends HandshakeMessage {
        private X509Certificate[] certificates;
        /**
         * Lazily filled cache of the encodings; null until messageLength succeeds, and cleared
         * again if encoding fails.
         */
        private List<byte[]> encodedCerts;
        /**
         * Cached body length, including the 3-byte list prefix.
         */
        private int encodedLength;
        private static final String[] strings;

        static {
            String[] table = new String[8];
            String[] tableCursor = table;
            int index = 0;
            String encoded = "";
            int state = -1;
            decode: while (true) {
                int previousState = state;
                char[] chars = encoded.toCharArray();
                int charCount = chars.length;
                int keyIndex = 0;
                int limit = charCount;
                char[] chars1 = chars;
                int needsDecode;
                if (charCount <= 1) {
                    needsDecode = 0;
                } else {
                    needsDecode = 1;
                }
                while (true) {
                    if (needsDecode == 0) {
                        char[] chars2 = chars1;
                        int charIndex = keyIndex;
                        while (true) {
                            char ch = chars2[charIndex];
                            int mask;
                            switch (keyIndex % 5) {
                                case 0:
                                    mask = 126;
                                    break;
                                case 1:
                                    mask = 30;
                                    break;
                                case 2:
                                    mask = 109;
                                    break;
                                case 3:
                                    mask = 120;
                                    break;
                                default:
                                    mask = 46;
                                    break;
                            }
                            chars2[charIndex] = (char) (ch ^ mask);
                            keyIndex++;
                            if ((limit = limit) != 0) {
                                break;
                            }
                            chars2 = chars1;
                            charIndex = limit;
                        }
                        needsDecode = 1;
                        continue;
                    }
                    if ((limit = limit) <= keyIndex) {
                        String value = new String(chars1).intern();
                        int tailIndex = limit;
                        switch (previousState) {
                            case 0:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 2;
                                encoded = "";
                                state = 1;
                                continue decode;
                            case 1:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 3;
                                encoded = "";
                                state = 2;
                                continue decode;
                            case 2:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 4;
                                encoded = "";
                                state = 3;
                                continue decode;
                            case 3:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 5;
                                encoded = "";
                                state = 4;
                                continue decode;
                            case 4:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 6;
                                encoded = "";
                                state = 5;
                                continue decode;
                            case 5:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 7;
                                encoded = "";
                                state = 6;
                                continue decode;
                            case 6:
                                tableCursor[index] = value;
                                strings = table;
                                break decode;
                            default:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 1;
                                encoded = "";
                                state = 0;
                                continue decode;
                        }
                    }
                    needsDecode = 0;
                }
            }
        }

        @Override
        int messageType() {
            return 11;
        }

        /**
         * Sending side. The array is kept as given, not copied.
         */
        CertificateMsg(X509Certificate[] certificates) {
            this.certificates = certificates;
        }

        /**
         * Receiving side. It parses certificates until the declared list length is used up. An
         * empty list gives an empty array without creating a certificate factory.
         */
        CertificateMsg(HandshakeInStream reclen) throws IOException {
            int remains = reclen.getInt24();
            ArrayList<X509Certificate> v = new ArrayList<X509Certificate>(4);
            CertificateFactory factory = null;
            while (remains > 0) {
                byte[] cert = reclen.getBytes24();
                // Each entry consumes its 3-byte prefix plus its bytes. For example, a 1000-byte
                // certificate lowers remains by 1003.
                remains -= 3 + cert.length;
                try {
                    // The factory is created once, on the first certificate, with the certificate
                    // type and provider from the string table.
                    if (factory == null) {
                        factory = CertificateFactory.getInstance(strings[1], strings[0]);
                    }
                    CertificateFactory cf = factory;
                    v.add((X509Certificate)cf.generateCertificate(new ByteArrayInputStream(cert)));
                    continue;
                }
                catch (CertificateException e2) {
                    SSLProtocolException ssle = new SSLProtocolException(e2.getMessage());
                    ssle.initCause(e2);
                    throw ssle;
                }
                catch (NoSuchProviderException e3) {
                    SSLException sslE = new SSLException(e3.getMessage());
                    sslE.initCause(e3);
                    throw sslE;
                }
            }
            this.certificates = v.toArray(new X509Certificate[v.size()]);
        }

        /**
         * The first call encodes every certificate and caches both the encodings and the total.
         * Later calls return the cache, so the certificates array must not change after sending
         * starts. Example: certificates of 1000 and 800 bytes give 3 + 1003 + 803 = 1809.
         */
        @Override
        int messageLength() {
            if (this.encodedCerts == null) {
                this.encodedLength = 3;
                this.encodedCerts = new ArrayList<byte[]>(this.certificates.length);
                try {
                    for (X509Certificate cert : this.certificates) {
                        byte[] encoded = cert.getEncoded();
                        this.encodedCerts.add(encoded);
                        this.encodedLength += 3 + encoded.length;
                    }
                }
                catch (CertificateEncodingException e2) {
                    // Clearing the cache on failure lets a later call retry instead of returning a
                    // partial length.
                    this.encodedCerts = null;
                    throw new RuntimeException(strings[7], e2);
                }
            }
            return this.encodedLength;
        }

        @Override
        void writeBody(HandshakeOutStream tos) throws IOException {
            // Calling messageLength here also fills encodedCerts when writeBody is reached first.
            // Subtracting 3 writes the list length without its own prefix, for example 1806 for
            // the chain above.
            tos.putInt24(this.messageLength() - 3);
            for (byte[] encoded : this.encodedCerts) {
                tos.putBytes24(encoded);
            }
        }

        /**
         * The detail prints each certificate with its index in chain order.
         */
        @Override
        void print(PrintStream p) throws IOException {
            p.println(strings[6]);
            if (DEBUG == null) {
                return;
            }
            if (!Debug.isOn(strings[5])) {
                return;
            }
            int i = 0;
            while (i < this.certificates.length) {
                p.println(strings[3] + i + strings[4] + this.certificates[i]);
                ++i;
            }
            p.println(strings[2]);
        }

        /**
         * Returns a copy of the array, so callers cannot reorder or replace the stored chain,
         * although the certificate objects themselves are shared.
         */
        X509Certificate[] getCertificates() {
            return this.certificates.clone();
        }
    }

    /**
     * ServerHello message holding the chosen version, the server random, the session id, the
     * chosen cipher suite, the compression method and the extensions. The sending side fills the
     * fields directly after the no-argument constructor, and the receiving constructor parses them
     * in wire order.
     */
    static final class ServerHello
    extends HandshakeMessage {
        ProtocolVersion version;
        RandomCookie random;
        SessionId sessionId;
        CipherSuite cipherSuite;
        byte compressionMethod;
        /**
         * Defaults to a fresh extension set, so messageLength and writeBody work when no
         * extensions are added.
         */
        HelloExtensions extensions = new HelloExtensions();
        int extensionsLength;
        private static final String[] strings;

        static {
            String[] table = new String[7];
            String[] tableCursor = table;
            int index = 0;
            String encoded = "";
            int state = -1;
            decode: while (true) {
                int previousState = state;
                char[] chars = encoded.toCharArray();
                int charCount = chars.length;
                int keyIndex = 0;
                int limit = charCount;
                char[] chars1 = chars;
                int needsDecode;
                if (charCount <= 1) {
                    needsDecode = 0;
                } else {
                    needsDecode = 1;
                }
                while (true) {
                    if (needsDecode == 0) {
                        char[] chars2 = chars1;
                        int charIndex = keyIndex;
                        while (true) {
                            char ch = chars2[charIndex];
                            int mask;
                            switch (keyIndex % 5) {
                                case 0:
                                    mask = 27;
                                    break;
                                case 1:
                                    mask = 84;
                                    break;
                                case 2:
                                    mask = 36;
                                    break;
                                case 3:
                                    mask = 104;
                                    break;
                                default:
                                    mask = 112;
                                    break;
                            }
                            chars2[charIndex] = (char) (ch ^ mask);
                            keyIndex++;
                            if ((limit = limit) != 0) {
                                break;
                            }
                            chars2 = chars1;
                            charIndex = limit;
                        }
                        needsDecode = 1;
                        continue;
                    }
                    if ((limit = limit) <= keyIndex) {
                        String value = new String(chars1).intern();
                        int tailIndex = limit;
                        switch (previousState) {
                            case 0:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 2;
                                encoded = "";
                                state = 1;
                                continue decode;
                            case 1:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 3;
                                encoded = "";
                                state = 2;
                                continue decode;
                            case 2:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 4;
                                encoded = "";
                                state = 3;
                                continue decode;
                            case 3:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 5;
                                encoded = "";
                                state = 4;
                                continue decode;
                            case 4:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 6;
                                encoded = "";
                                state = 5;
                                continue decode;
                            case 5:
                                tableCursor[index] = value;
                                strings = table;
                                break decode;
                            default:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 1;
                                encoded = "";
                                state = 0;
                                continue decode;
                        }
                    }
                    needsDecode = 0;
                }
            }
        }

        @Override
        int messageType() {
            return 2;
        }

        /**
         * Sending side. The caller must set version, random, sessionId and cipherSuite before
         * send, because messageLength and writeBody dereference them.
         */
        ServerHello() {
        }

        /**
         * Parses the fixed fields, then decides from the declared length whether extensions
         * follow.
         */
        ServerHello(HandshakeInStream fis, int len) throws IOException {
            // Java evaluates arguments left to right, so the first byte read is the major version
            // and the second the minor.
            this.version = ProtocolVersion.valueOf(fis.getInt8(), fis.getInt8());
            this.random = new RandomCookie(fis);
            this.sessionId = new SessionId(fis.getBytes8());
            this.cipherSuite = CipherSuite.valueOf(fis.getInt8(), fis.getInt8());
            this.compressionMethod = (byte)fis.getInt8();
            // messageLength here counts the fixed part plus the session id and the default
            // extension set. If that differs from the declared body length, the remaining bytes
            // are parsed as extensions.
            if (this.messageLength() != len) {
                this.extensions = new HelloExtensions(fis);
            }
        }

        /**
         * 38 fixed bytes: 2 of version, 32 of random, 1 for the session id length, 2 for the
         * cipher suite and 1 for compression. The session id and extension lengths are added to
         * these.
         */
        @Override
        int messageLength() {
            int len = 38;
            len += this.sessionId.length();
            len += this.extensions.length();
            return len;
        }

        @Override
        void writeBody(HandshakeOutStream tos) throws IOException {
            tos.putInt8(this.version.major);
            tos.putInt8(this.version.minor);
            this.random.send(tos);
            tos.putBytes8(this.sessionId.getId());
            // The 16-bit suite id goes high byte first. For example, 0x0102 is written as 0x01 and
            // then 0x02.
            tos.putInt8(this.cipherSuite.id >> 8);
            tos.putInt8(this.cipherSuite.id & 0xff);
            tos.putInt8(this.compressionMethod);
            this.extensions.send(tos);
        }

        /**
         * The header line includes the version; the detail lists each field and then the
         * extensions.
         */
        @Override
        void print(PrintStream p) throws IOException {
            p.println(strings[6] + this.version);
            if (DEBUG == null) {
                return;
            }
            if (Debug.isOn(strings[2])) {
                p.print(strings[4]);
                this.random.print(p);
                p.print(strings[5]);
                p.println(this.sessionId);
                p.println(strings[3] + this.cipherSuite);
                p.println(strings[0] + this.compressionMethod);
                this.extensions.print(p);
                p.println(strings[1]);
            }
        }
    }

    /**
     * ClientHello message offering a version, a random, a session id, cipher suites, compression
     * methods and extensions. The sending constructor adds the EC extensions itself, and the
     * setters let the caller add server names or signature algorithms and replace the suite list
     * before the message is sent.
     */
    static final class ClientHello
    extends HandshakeMessage {
        ProtocolVersion version;
        RandomCookie random;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        byte[] compressionMethods;
        HelloExtensions extensions = new HelloExtensions();
        /**
         * Shared one-entry list offering only compression method 0; every sending instance points
         * at this same array.
         */
        private static final byte[] NULL_COMPRESSION;
        private static final String[] strings;

        static {
            String[] table = new String[7];
            String[] tableCursor = table;
            int index = 0;
            String encoded = "";
            int state = -1;
            decode: while (true) {
                int previousState = state;
                char[] chars = encoded.toCharArray();
                int charCount = chars.length;
                int keyIndex = 0;
                int limit = charCount;
                char[] chars1 = chars;
                int needsDecode;
                if (charCount <= 1) {
                    needsDecode = 0;
                } else {
                    needsDecode = 1;
                }
                while (true) {
                    if (needsDecode == 0) {
                        char[] chars2 = chars1;
                        int charIndex = keyIndex;
                        while (true) {
                            char ch = chars2[charIndex];
                            int mask;
                            switch (keyIndex % 5) {
                                case 0:
                                    mask = 42;
                                    break;
                                case 1:
                                    mask = 27;
                                    break;
                                case 2:
                                    mask = 38;
                                    break;
                                case 3:
                                    mask = 109;
                                    break;
                                default:
                                    mask = 26;
                                    break;
                            }
                            chars2[charIndex] = (char) (ch ^ mask);
                            keyIndex++;
                            if ((limit = limit) != 0) {
                                break;
                            }
                            chars2 = chars1;
                            charIndex = limit;
                        }
                        needsDecode = 1;
                        continue;
                    }
                    if ((limit = limit) <= keyIndex) {
                        String value = new String(chars1).intern();
                        int tailIndex = limit;
                        switch (previousState) {
                            case 0:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 2;
                                encoded = "";
                                state = 1;
                                continue decode;
                            case 1:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 3;
                                encoded = "";
                                state = 2;
                                continue decode;
                            case 2:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 4;
                                encoded = "";
                                state = 3;
                                continue decode;
                            case 3:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 5;
                                encoded = "";
                                state = 4;
                                continue decode;
                            case 4:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 6;
                                encoded = "";
                                state = 5;
                                continue decode;
                            case 5:
                                tableCursor[index] = value;
                                strings = table;
                                break decode;
                            default:
                                tableCursor[index] = value;
                                tableCursor = table;
                                index = 1;
                                encoded = "";
                                state = 0;
                                continue decode;
                        }
                    }
                    needsDecode = 0;
                }
            }
            // Set after the string table is filled, in the same initializer.
            NULL_COMPRESSION = new byte[]{0};
        }

        /**
         * Sending side. The EC extensions are added only when the offered suites include EC ones,
         * and a fresh random is generated from the caller's SecureRandom.
         */
        ClientHello(SecureRandom generator, ProtocolVersion version, SessionId sessionId, CipherSuiteList cipherSuites) {
            this.version = version;
            this.sessionId = sessionId;
            this.cipherSuites = cipherSuites;
            if (cipherSuites.containsEC()) {
                if (version.value >= ProtocolVersion.TLS12.value) {
                    // Under TLS 1.2 the named group list depends on CryptoPolicy.mode: mode 0
                    // offers the default set, mode 1 offers groups 23 and 24, and every other mode
                    // offers 24 alone. Below TLS 1.2 the default set is always offered.
                    if (CryptoPolicy.mode == 0) {
                        this.extensions.add(NamedGroups.DEFAULT);
                    } else if (CryptoPolicy.mode == 1) {
                        this.extensions.add(new NamedGroups(new int[]{23, 24}));
                    } else {
                        this.extensions.add(new NamedGroups(new int[]{24}));
                    }
                } else {
                    this.extensions.add(NamedGroups.DEFAULT);
                }
                // The point format extension accompanies the group list whenever EC suites are
                // offered.
                this.extensions.add(ExtensionConstants.POINT_FORMATS);
            }
            this.random = new RandomCookie(generator);
            this.compressionMethods = NULL_COMPRESSION;
        }

        /**
         * Receiving side. It parses the fixed fields in wire order, then reads extensions only
         * when the declared length exceeds what those fields and the default extension set account
         * for.
         */
        ClientHello(HandshakeInStream fis, int len) throws IOException {
            this.version = ProtocolVersion.valueOf(fis.getInt8(), fis.getInt8());
            this.random = new RandomCookie(fis);
            this.sessionId = new SessionId(fis.getBytes8());
            // The suite list parses its own length prefix from the stream.
            this.cipherSuites = new CipherSuiteList(fis);
            this.compressionMethods = fis.getBytes8();
            if (this.messageLength() != len) {
                this.extensions = new HelloExtensions(fis);
            }
        }

        CipherSuiteList getCipherSuites() {
            return this.cipherSuites;
        }

        /**
         * Adds the server name extension. Call it before send, because messageLength includes the
         * extensions.
         */
        void setServerNames(List<SNIServerName> serverNames) {
            try {
                ServerNameList ce = new ServerNameList(serverNames);
                this.extensions.add(ce);
            }
            catch (IOException ioe) {
                // the hello is sent without the server name extension
            }
        }

        /**
         * Replaces the offered suites; it does not revisit the EC extensions that the constructor
         * chose from the earlier list.
         */
        void setCipherSuites(CipherSuiteList s) {
            this.cipherSuites = s;
        }

        /**
         * Adds the signature algorithms extension built from the given collection; like the other
         * setters, it must precede send.
         */
        void setSignatureAlgorithms(Collection<SignatureAndHashAlgorithm> sigAlgs) {
            SignatureAlgorithmsExtension extn = new SignatureAlgorithmsExtension(sigAlgs);
            this.extensions.add(extn);
        }

        @Override
        int messageType() {
            return 1;
        }

        /**
         * 38 fixed bytes: 2 of version, 32 of random, 1 for the session id length, 2 for the suite
         * list length and 1 for the compression list length. Each suite then adds 2 bytes.
         * Example: an empty session id, 10 suites, one compression method and no extension bytes
         * give 38 + 20 + 1 = 59.
         */
        @Override
        int messageLength() {
            int len = 38;
            len += this.sessionId.length();
            len += this.cipherSuites.size() * 2;
            len += this.compressionMethods.length;
            len += this.extensions.length();
            return len;
        }

        /**
         * The field order matches the reading constructor: version, random, session id, suites,
         * compression methods, extensions.
         */
        @Override
        void writeBody(HandshakeOutStream tos) throws IOException {
            tos.putInt8(this.version.major);
            tos.putInt8(this.version.minor);
            this.random.send(tos);
            tos.putBytes8(this.sessionId.getId());
            this.cipherSuites.send(tos);
            tos.putBytes8(this.compressionMethods);
            this.extensions.send(tos);
        }

        /**
         * The header line includes the version; the detail dumps the random, the session id, the
         * suites, the compression bytes and the extensions.
         */
        @Override
        void print(PrintStream p) throws IOException {
            p.println(strings[4] + this.version);
            if (DEBUG == null) {
                return;
            }
            if (Debug.isOn(strings[6])) {
                p.print(strings[1]);
                this.random.print(p);
                p.print(strings[2]);
                p.println(this.sessionId);
                p.println(strings[3] + this.cipherSuites);
                Debug.println(p, strings[0], this.compressionMethods);
                this.extensions.print(p);
                p.println(strings[5]);
            }
        }
    }

    /**
     * HelloRequest message, with an empty body, which asks the peer to start a new handshake. Only
     * the debug header text is stored.
     */
    static final class HelloRequest
    extends HandshakeMessage {
        private static final String strings;

        static {
            char[] chars = "".toCharArray();
            int charCount = chars.length;
            int keyIndex = 0;
            int limit = charCount;
            char[] chars1 = chars;
            int needsDecode;
            if (charCount <= 1) {
                needsDecode = 0;
            } else {
                needsDecode = 1;
            }
            while (true) {
                if (needsDecode == 0) {
                    char[] chars2 = chars1;
                    int charIndex = keyIndex;
                    while (true) {
                        char ch = chars2[charIndex];
                        int mask;
                        switch (keyIndex % 5) {
                            case 0:
                                mask = 1;
                                break;
                            case 1:
                                mask = 93;
                                break;
                            case 2:
                                mask = 80;
                                break;
                            case 3:
                                mask = 35;
                                break;
                            default:
                                mask = 39;
                                break;
                        }
                        chars2[charIndex] = (char) (ch ^ mask);
                        keyIndex++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        chars2 = chars1;
                        charIndex = limit;
                    }
                    needsDecode = 1;
                    continue;
                }
                if ((limit = limit) <= keyIndex) {
                    String value = new String(chars1).intern();
                    int tailIndex = limit;
                    strings = value;
                    break;
                }
                needsDecode = 0;
            }
        }

        @Override
        int messageType() {
            return 0;
        }

        /**
         * Sending side; there are no fields.
         */
        HelloRequest() {
        }

        /**
         * Receiving side. Nothing is read because the body is empty.
         */
        HelloRequest(HandshakeInStream fis) throws IOException {
        }

        /**
         * Empty body, so send emits only the 4-byte header.
         */
        @Override
        int messageLength() {
            return 0;
        }

        @Override
        void writeBody(HandshakeOutStream tos) throws IOException {
        }

        /**
         * Prints only the stored header text; there are no details to show.
         */
        @Override
        void print(PrintStream p) throws IOException {
            p.println(strings);
        }
    }
}
