/*
 * Builds, parses and serializes SSL/TLS handshake messages: each nested subclass is either made
 * from local keys and settings for sending or read from a HandshakeInStream, and all of them go
 * out through the shared write method, which emits a one-byte type, a 24-bit body length taken
 * from bodyLength(), then writeBody(). The key-exchange, CertificateVerify and Finished messages
 * also compute or check signatures and verify data. Their input is the client and server randoms,
 * the encoded key parameters or the running HandshakeHash, and what goes in depends on the
 * ProtocolVersion (below TLS 1.0, TLS 1.0/1.1, or TLS 1.2 and later). Each class builds its
 * diagnostic TEXT table at class load through unmask. Any print output beyond a first line depends
 * on the static debug instance and on Debug.isOn.
 */
package com.ibm.jsse2;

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
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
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
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.util.KeyUtil;

/**
 * Base of the handshake message hierarchy; subclasses supply type(), bodyLength() and writeBody(),
 * and must keep bodyLength() equal to the exact number of bytes writeBody() emits, because write()
 * sends the length header before the body and a mismatch would desynchronize the reader.
 */
public abstract class HandshakeMessage {
    /**
     * XOR key for this class's TEXT table; unmask applies it cyclically, so character i of a
     * masked string is combined with KEY[i % KEY.length].
     */
    private static final int[] KEY = {11, 49, 46, 102, 10};

    /**
     * Built once during class initialization; write() places TEXT[0] and TEXT[1] around the type
     * and length in its oversize error message.
     */
    private static final String[] TEXT = unmask(KEY, "", "");

    HandshakeMessage() {
    }

    abstract int type();

    abstract int bodyLength();

    abstract void writeBody(HandshakeOutStream out) throws IOException;

    /**
     * Frames a message as one type byte, a three-byte length and the body; the length check runs
     * before anything is written, so a rejected message leaves the output stream untouched.
     */
    final void write(HandshakeOutStream out) throws IOException {
        int bl = bodyLength();

        // 1 << 24 is 16777216; a body length above that raises SSLException carrying the message
        // type and the offending length.
        if (bl > 1 << 24) {
            throw new SSLException(TEXT[0] + type()
                    + TEXT[1] + bl);
        }

        out.write(type());
        out.putInt24(bl);

        writeBody(out);
    }

    abstract void print(PrintStream out) throws IOException;

    // constants defining different types of handshake messages
    static final byte HELLO_REQUEST = 0;

    static final byte CLIENT_HELLO = 1;

    static final byte SERVER_HELLO = 2;

    static final byte CERTIFICATE = 11;

    static final byte SERVER_KEY_EXCHANGE = 12;

    static final byte CERTIFICATE_REQUEST = 13;

    static final byte SERVER_HELLO_DONE = 14;

    static final byte CERTIFICATE_VERIFY = 15;

    static final byte CLIENT_KEY_EXCHANGE = 16;

    static final byte FINISHED = 20;

    // debugging
    public static final Debug debug = Debug.getInstance(unmask("", KEY));

    // pads for the SSL style digests: 48 bytes for MD5, 40 bytes for SHA
    static final byte[] MD5_PAD1 = genPad(54, 48);

    /**
     * 54 and 92 are 0x36 and 0x5C, the first-pass and second-pass pad bytes that
     * CertificateVerify.updateDigest and Finished.updateDigest feed after the master secret.
     */
    static final byte[] MD5_PAD2 = genPad(92, 48);

    static final byte[] SHA_PAD1 = genPad(54, 40);

    static final byte[] SHA_PAD2 = genPad(92, 40);

    /**
     * Returns a fresh array holding count copies of the low byte of b, so each pad constant owns
     * its own array.
     */
    private static byte[] genPad(int b, int count) {
        byte[] padding = new byte[count];
        Arrays.fill(padding, (byte) b);
        return padding;
    }

    // reverses the XOR masking of a string constant
    private static String unmask(String masked, int[] key) {
        // Works on a copy of the characters; pos % key.length wraps the key, so with a five-entry
        // key the sixth character is combined with key[0] again.
        char[] chars = masked.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
        }
        // Interning returns the pooled canonical instance, so equal results produced by different
        // classes are the same String object.
        return new String(chars).intern();
    }

    /**
     * Varargs form used by the TEXT tables: every string is unmasked with the same key, and index
     * i of the result always corresponds to argument i.
     */
    private static String[] unmask(int[] key, String... masked) {
        String[] plain = new String[masked.length];
        for (int pos = 0; pos < masked.length; pos++) {
            plain[pos] = unmask(masked[pos], key);
        }
        return plain;
    }

    /**
     * Produces the minimal unsigned big-endian magnitude used on the wire. toByteArray is two's
     * complement and prepends a 0x00 sign byte when the top bit is set; for example 255 becomes
     * {0x00, 0xFF} and is cropped here to {0xFF}. A negative value is returned unchanged.
     */
    static byte[] toUnsignedBytes(BigInteger value) {
        byte[] bytes = value.toByteArray();

        // drop the leading zero sign byte
        if (bytes.length > 1 && bytes[0] == 0) {
            // The length test in the condition keeps zero, whose encoding is the single byte
            // {0x00}, from being cropped to an empty array.
            byte [] cropped = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, cropped, 0, cropped.length);
            bytes = cropped;
        }
        return bytes;
    }

    /**
     * Handshake message with an empty body: neither constructor has anything to set, and print
     * writes one fixed line without consulting debug.
     */
    static final class HelloRequest extends HandshakeMessage { 
        /**
         * Unmasked with its own inline key instead of the outer KEY table.
         */
        private static final String message = unmask("", new int[] {57, 58, 120, 31, 115});

        @Override
        int type() {
            return HandshakeMessage.HELLO_REQUEST;
        }

        HelloRequest() {
        }

        /**
         * Reads nothing from the stream, consistent with a bodyLength() of zero.
         */
        HelloRequest(HandshakeInStream in) throws IOException {
        }

        @Override
        int bodyLength() {
            return 0;
        }

        @Override
        void writeBody(HandshakeOutStream out) throws IOException {
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(message);
        }
    }

    /**
     * Either built locally, with a fresh random and EC extensions chosen from the offered suites,
     * or parsed from the stream; the parsing constructor reads fields in exactly the order
     * writeBody emits them.
     */
    static final class ClientHello extends HandshakeMessage {
        private static final int[] KEY = {40, 109, 107, 46, 113};

        /**
         * Labels for print, looked up by index.
         */
        private static final String[] TEXT = unmask(KEY, "", "", "", "", "", "", "");

        ProtocolVersion   version;

        RandomCookie       random;

        SessionId   sessionId;

        CipherSuiteList                 cipherSuites;

        /**
         * A single zero byte, the null compression method; it is assigned by reference, so every
         * locally built ClientHello shares this one array.
         */
        private static final byte[]     DEFAULT_COMPRESSION = new byte[1];

        byte[]           compression;

        /**
         * Starts out as an empty extension set, which locally built hellos add to and which parsed
         * hellos keep when no extension block follows.
         */
        HelloExtensions          extensions = new HelloExtensions();

        @Override
        int type() {
            return HandshakeMessage.CLIENT_HELLO;
        }

        /**
         * Stores the caller's version, session and suite list as given, then decides which EC
         * extensions to add before generating the random.
         */
        ClientHello(SecureRandom generator, ProtocolVersion version, SessionId sessionId,
                CipherSuiteList cipherSuites) {
            this.version = version;
            this.sessionId = sessionId;
            this.cipherSuites = cipherSuites;

            // EC extensions are added only when the offered suites contain EC ones. For TLS 1.2
            // and later the curve list follows CurvePolicy.mode: mode 0 uses the default
            // extension, mode 1 the list {23, 24}, any other mode {24}. Earlier versions use the
            // default, and the point-formats extension is added in every EC case.
            if (cipherSuites.containsEC()) {
                if (version.value >= ProtocolVersion.TLS12.value) {
                    if (CurvePolicy.mode == 0) {
                        this.extensions.add(SupportedEllipticCurvesExtension.DEFAULT);
                    } else {
                        int[] curves = null;
                        if (CurvePolicy.mode == 1) {
                            curves = new int[] { 23, 24 };
                        } else {
                            curves = new int[] { 24 };
                        }

                        SupportedEllipticCurvesExtension extElement = new SupportedEllipticCurvesExtension(curves);
                        this.extensions.add(extElement);
                    }
                } else {
                    this.extensions.add(SupportedEllipticCurvesExtension.DEFAULT);
                }
                this.extensions.add(EllipticPointFormatsExtension.DEFAULT);
            }

            this.random = new RandomCookie(generator);

            // only the null compression method is offered
            compression = DEFAULT_COMPRESSION;
        }

        /**
         * messageLength is the body length from the handshake header; it is the only way to tell
         * whether an extension block follows the compression methods.
         */
        ClientHello(HandshakeInStream in, int messageLength) throws IOException {
            // Version arrives as major then minor byte, the order writeBody writes them.
            version = ProtocolVersion.valueOf(in.getInt8(), in.getInt8());
            random = new RandomCookie(in);
            sessionId = new SessionId(in.getBytes8());
            cipherSuites = new CipherSuiteList(in);
            compression = in.getBytes8();
            // bodyLength() at this point sums the fields just read plus the default extensions
            // object; if that total differs from messageLength, the remaining bytes are parsed as
            // an extension block, otherwise the default is kept.
            if (bodyLength() != messageLength) {
                extensions = new HelloExtensions(in);
            }
        }
        
        CipherSuiteList getCipherSuites() {
            return cipherSuites;
        }

        @Override
        int bodyLength() {
            // 38 covers the fixed fields: two version bytes, the 32-byte random, the session-id
            // length byte, the two-byte suite list length and the compression length byte; each
            // suite adds two bytes.
            return 38 + sessionId.length()
                    + cipherSuites.size() * 2 + compression.length
                    + extensions.length();
        }

        /**
         * Wraps the single hostname in a one-element list, the form ServerNameExtension takes.
         */
        void addServerName(String hostname) {
            java.util.ArrayList<String> list =
                new java.util.ArrayList<String>(1);
            list.add(hostname);

            // An IOException while building the extension is swallowed, so the hello goes out
            // without a server name rather than failing the handshake.
            try {
                ServerNameExtension n = new ServerNameExtension(list);
                extensions.add(n);
            } catch (IOException ex) {
            }
        }

        /**
         * Replaces the offered suites after construction; bodyLength() and writeBody() use the new
         * list, but EC extensions chosen in the constructor from the old list stay as they were.
         */
        void setCipherSuites(CipherSuiteList cipherSuites) {
            this.cipherSuites = cipherSuites;
        }

        /**
         * Wraps the given collection in a new signature-algorithms extension and adds it to this
         * hello's extensions.
         */
        void setAlgorithms(Collection<SignatureAndHashAlgorithm> algorithms) {
            SignatureAlgorithmsExtension algorithmsExtension = new SignatureAlgorithmsExtension(algorithms);
            extensions.add(algorithmsExtension);
        }

        @Override
        void writeBody(HandshakeOutStream s) throws IOException {
            // Extensions are written last so that a receiver can detect them from the bytes left
            // over after the fixed fields.
            s.putInt8(version.major);
            s.putInt8(version.minor);
            random.send(s);
            s.putBytes8(sessionId.getId());
            cipherSuites.send(s);
            s.putBytes8(compression);
            extensions.send(s);
        }

        @Override
        void print(PrintStream out) throws IOException {
            // The version line is printed in every case; the remaining fields appear only when
            // debug exists and Debug.isOn(TEXT[2]) holds.
            out.println(TEXT[6] + version);
            if (debug == null) {
                return;
            }
            if (Debug.isOn(TEXT[2])) {
                out.print(TEXT[0]);
                random.print(out);
                out.print(TEXT[1]);
                out.println(sessionId);
                out.println(TEXT[5] + cipherSuites);
                Debug.println(out, TEXT[4], compression);
                extensions.print(out);
                out.println(TEXT[3]);
            }
        }
    }

    /**
     * Server's reply to ClientHello, carrying one chosen suite and one compression method; parsed
     * instances fill the fields in wire order, local ones rely on the caller setting them.
     */
    static final class ServerHello extends HandshakeMessage {
        private static final int[] KEY = {64, 41, 82, 60, 112};

        private static final String[] TEXT = unmask(KEY, "", "", "", "", "", "", "");

        ProtocolVersion version;

        RandomCookie random;

        SessionId sessionId;

        CipherSuite cipherSuite;

        byte compressionMethod;

        HelloExtensions extensions = new HelloExtensions();

        int length;

        @Override
        int type() {
            return HandshakeMessage.SERVER_HELLO;
        }

        /**
         * Leaves every field except extensions unset; the caller must assign version, random,
         * sessionId and cipherSuite before bodyLength() or writeBody(), which dereference them.
         */
        ServerHello() {
        }

        ServerHello(HandshakeInStream in, int messageLength) throws IOException {
            version = ProtocolVersion.valueOf(in.getInt8(), in.getInt8());
            random = new RandomCookie(in);
            sessionId = new SessionId(in.getBytes8());
            // The suite id arrives as a high byte then a low byte, the inverse of the split
            // writeBody performs.
            cipherSuite = CipherSuite.valueOf(in.getInt8(), in.getInt8());
            compressionMethod = (byte) in.getInt8();
            // Same leftover-length test as ClientHello: any difference from messageLength means an
            // extension block follows.
            if (bodyLength() != messageLength) {
                extensions = new HelloExtensions(in);
            }
        }

        @Override
        int bodyLength() {
            // 38 is two version bytes, the 32-byte random, the session-id length byte, two suite
            // bytes and the compression byte; only the session id and extensions vary.
            return 38 + sessionId.length() + extensions.length();
        }

        @Override
        void writeBody(HandshakeOutStream out) throws IOException {
            out.putInt8(version.major);
            out.putInt8(version.minor);
            random.send(out);
            out.putBytes8(sessionId.getId());
            // Splits the suite id into its high and low byte; for example 0x1234 is written as
            // 0x12 then 0x34.
            out.putInt8(cipherSuite.id >> 8);
            out.putInt8(cipherSuite.id & 0xff);
            out.putInt8(compressionMethod);
            extensions.send(out);
        }

        @Override
        void print(PrintStream out) throws IOException {
            // First line printed regardless of debug; details need debug and Debug.isOn(TEXT[2]).
            out.println(TEXT[4] + version);
            if (debug == null) {
                return;
            }
            if (Debug.isOn(TEXT[2])) {
                out.print(TEXT[1]);
                random.print(out);
                out.print(TEXT[0]);
                out.println(sessionId);
                out.println(TEXT[3] + cipherSuite);
                out.println(TEXT[5] + compressionMethod);
                extensions.print(out);
                out.println(TEXT[6]);
            }
        }
    }

    /**
     * Shared parent that fixes the message type; each subclass defines its own body layout and
     * signing rules.
     */
    abstract static class ServerKeyExchange extends HandshakeMessage {
        @Override
        int type() {
            return HandshakeMessage.SERVER_KEY_EXCHANGE;
        }
    }

    /**
     * Carries a temporary RSA modulus and exponent plus a signature over both randoms and those
     * values; a parsed instance checks nothing until verify() is called.
     */
    static final class RSAServerKeyExchange extends ServerKeyExchange {
        private static final int[] KEY = {10, 17, 58, 49, 13};

        private static final String[] TEXT = unmask(KEY, "", "", "", "", "", "", "", "", "", "");

        private byte[] modulus;

        private byte[] exponent;

        private HandshakeSignature signature;

        private byte[] signatureBytes;

        /**
         * Feeds the client random, the server random, then modulus and exponent each behind a
         * two-byte length, the same layout writeBody emits; for example a 256-byte modulus is
         * preceded by 0x01, 0x00. Signer and verifier must pass the randoms in the same order for
         * the signature to match.
         */
        private void updateSignature(byte clnt[], byte svr[])
                throws SignatureException {
            int tmp;

            signature.update(clnt);
            signature.update(svr);
            tmp = modulus.length;
            signature.update((byte) (tmp >> 8));
            signature.update((byte) (tmp & 0x0ff));
            signature.update(modulus);
            tmp = exponent.length;
            signature.update((byte) (tmp >> 8));
            signature.update((byte) (tmp & 0x0ff));
            signature.update(exponent);
        }

        /**
         * Signs during construction, so the message is complete once built; the signature name is
         * chosen by comparing the private key's algorithm with TEXT[4], ignoring case.
         */
        RSAServerKeyExchange(PublicKey ephemeralKey, PrivateKey privateKey,
                RandomCookie clientRandom, RandomCookie serverRandom, SecureRandom sr)
                throws GeneralSecurityException {
            RSAPublicKeySpec rsaKey = JceHelper.getRSAPublicKeySpec(ephemeralKey);
            try {
                modulus = toUnsignedBytes(rsaKey.getModulus());
                exponent = toUnsignedBytes(rsaKey.getPublicExponent());
                if( privateKey.getAlgorithm().equalsIgnoreCase(TEXT[4]) )
                   signature = new HandshakeSignature(TEXT[2]);
                else
                   signature = new HandshakeSignature(TEXT[3]);
                signature.initSign(privateKey, sr);
                // modulus and exponent are already set at this point, which matters because
                // updateSignature reads both.
                updateSignature(clientRandom.randomBytes, serverRandom.randomBytes);
                signatureBytes = signature.sign();
            } catch (GeneralSecurityException e) {
                throw e;
            }
        }

        /**
         * Picks the verifier by certified key type, DSA or anything else, then reads three
         * two-byte-prefixed fields; no signature check happens here.
         */
        RSAServerKeyExchange(HandshakeInStream in, PublicKey X)
                throws IOException, NoSuchAlgorithmException {
            if( X instanceof DSAPublicKey )
               signature = new HandshakeSignature(TEXT[0]);
            else
               signature = new HandshakeSignature(TEXT[1]);
            modulus = in.getBytes16();
            exponent = in.getBytes16();
            signatureBytes = in.getBytes16();
        }

        PublicKey getPublicKey() {
            try {
                // Rebuilds the RSA key with signum 1 so bytes with the top bit set stay positive;
                // any failure is rethrown as an unchecked RuntimeException.
                KeyFactory f = JceHelper.getKeyFactory(TEXT[9]);
                RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1,
                        modulus), new BigInteger(1, exponent));
                return f.generatePublic(spec);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        /**
         * Re-initializes the same signature object for verification and replays the signing input;
         * a mismatch returns false rather than throwing.
         */
        boolean verify(PublicKey certifiedKey, RandomCookie clintNonce, RandomCookie svrNonce)
                throws GeneralSecurityException {
            signature.initVerify(certifiedKey);
            updateSignature(clintNonce.randomBytes, svrNonce.randomBytes);
            return signature.verify(signatureBytes);
        }

        @Override
        int bodyLength() {
            // Three two-byte length prefixes plus the modulus, exponent and signature bytes,
            // matching the three putBytes16 calls in writeBody.
            return 2 + modulus.length + 2 + exponent.length + 2
                    + signatureBytes.length;
        }

        @Override
        void writeBody(HandshakeOutStream out) throws IOException {
            out.putBytes16(modulus);
            out.putBytes16(exponent);
            out.putBytes16(signatureBytes);
        }

        @Override
        void print(PrintStream out) throws IOException {
            // Modulus and exponent are dumped only when debug exists and Debug.isOn(TEXT[7])
            // holds; the signature is never printed.
            out.println(TEXT[8]);

            if (debug == null) {
                return;
            }
            if (Debug.isOn(TEXT[7])) {
                Debug.println(out, TEXT[5], modulus);
                Debug.println(out, TEXT[6], exponent);
            }
        }
    }

    /**
     * Holds Diffie-Hellman p, g and the server public value Ys, optionally signed; a null
     * signature means the algorithm and signature fields are left out of both bodyLength and
     * writeBody.
     */
    static final class DHServerKeyExchange extends ServerKeyExchange {
        private static final int[] KEY = {122, 58, 103, 122, 24};

        private static final String[] TEXT = unmask(KEY, "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "");

        private byte[] dhP;

        private byte[] dhG;

        private byte[] dhY;

        private byte signature[];

        private boolean signed;

        ProtocolVersion version;

        private SignatureAndHashAlgorithm sigHashAlg;

        /**
         * Same pattern as the RSA variant: both randoms, then p, g and Ys each behind two length
         * bytes, mirroring the writeBody layout.
         */
        private void updateSignature(HandshakeSignature s, byte clntNonce[], byte svrNonce[])
                throws SignatureException {
            int tmp;

            s.update(clntNonce);
            s.update(svrNonce);

            tmp = dhP.length;
            s.update((byte) (tmp >> 8));
            s.update((byte) (tmp & 0x0ff));
            s.update(dhP);

            tmp = dhG.length;
            s.update((byte) (tmp >> 8));
            s.update((byte) (tmp & 0x0ff));
            s.update(dhG);

            tmp = dhY.length;
            s.update((byte) (tmp >> 8));
            s.update((byte) (tmp & 0x0ff));
            s.update(dhY);
        }

        /**
         * Signs at construction. For TLS 1.2 and later the caller's preferred algorithm both names
         * the signer and is written into the message; earlier versions pick the signer from the
         * private key's algorithm and record no algorithm.
         */
        DHServerKeyExchange(DhCrypt dhKeys, PrivateKey privateKey, 
                byte clntNonce[], byte svrNonce[], SecureRandom sr, 
                SignatureAndHashAlgorithm preferableSignatureAlgorithm, ProtocolVersion protocolVersion)
                throws GeneralSecurityException {
            this.version = protocolVersion;
            // readParams must run before updateSignature, which reads dhP, dhG and dhY.
            readParams(dhKeys);

            HandshakeSignature s;
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                this.sigHashAlg = preferableSignatureAlgorithm;
                s = new HandshakeSignature(this.sigHashAlg.getAlgorithmName(), protocolVersion);
            } else {
                this.sigHashAlg = null;

                String key = privateKey.getAlgorithm();
                if (key.equalsIgnoreCase(TEXT[15])) {
                    s = new HandshakeSignature(TEXT[13]);

                } else {
                    s = new HandshakeSignature(TEXT[14]);
                }
            }

            s.initSign(privateKey, sr);
            updateSignature(s, clntNonce, svrNonce);
            signature = s.sign();
        }

        /**
         * Unsigned form: with signature null, bodyLength and writeBody cover only the three
         * parameters.
         */
        DHServerKeyExchange(DhCrypt dhKeys, ProtocolVersion protocolVersion) {
            this.version = protocolVersion;
            this.sigHashAlg = null;
            readParams(dhKeys);
            signature = null;
        }

        /**
         * Reads the three parameters and passes them to KeyUtil.validate before anything else uses
         * them; no signature bytes are read, signature stays null, and the signed flag is only
         * recorded.
         */
        DHServerKeyExchange(HandshakeInStream in, ProtocolVersion protocolVersion
                , boolean signed) throws IOException, GeneralSecurityException {
            this.version = protocolVersion;
            this.sigHashAlg = null;
            dhP = in.getBytes16();
            dhG = in.getBytes16();
            dhY = in.getBytes16();
            // Signum 1 keeps each value non-negative whatever its top bit.
            BigInteger p = new BigInteger(1, dhP);
            BigInteger g = new BigInteger(1, dhG);
            BigInteger y = new BigInteger(1, dhY);
            DHPublicKeySpec spec = new DHPublicKeySpec(y, p, g);
            KeyUtil.validate(spec);
            signature = null;
            this.signed = signed;
        }

        /**
         * Parses and validates the parameters, then for TLS 1.2 and later reads the hash and
         * signature bytes, rejecting any algorithm absent from localSupportedAlgs, and finally
         * reads and checks the signature. Each failure throws, so a constructed instance has
         * passed verification; the signature bytes stay in a local and are not stored in the
         * instance.
         */
        DHServerKeyExchange(HandshakeInStream in, PublicKey Q, byte cn[], byte sn[], int messageLength
        , Collection<SignatureAndHashAlgorithm> localSupportedAlgs, ProtocolVersion protocolVersion
        , boolean signed) throws IOException, GeneralSecurityException {
            this.version = protocolVersion;

            dhP = in.getBytes16();
            dhG = in.getBytes16();
            dhY = in.getBytes16();
            BigInteger p = new BigInteger(1, dhP);
            BigInteger g = new BigInteger(1, dhG);
            BigInteger y = new BigInteger(1, dhY);
            DHPublicKeySpec spec = new DHPublicKeySpec(y, p, g);
            KeyUtil.validate(spec);

            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                // The hash byte precedes the signature byte, the order writeBody writes them.
                int hash = in.getInt8();
                int sig = in.getInt8();

                try {
                    this.sigHashAlg = SignatureAndHashAlgorithm.valueOf(hash, sig, 0);
                    if (!localSupportedAlgs.contains(this.sigHashAlg)) {
                        throw new SSLHandshakeException(TEXT[4]);
                    }
                } catch (IOException ex) {
                    throw ex;
                }
            } else {
                this.sigHashAlg = null;
            }

            byte[] signatureBytes = in.getBytes16();
            String keyAlgorithm = Q.getAlgorithm();
            HandshakeSignature s;
            // Before TLS 1.2 only DSA and RSA server keys are accepted; any other key type fails
            // with SSLKeyException.
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                s = new HandshakeSignature(this.sigHashAlg.getAlgorithmName(), protocolVersion);
            } else if (Q instanceof DSAPublicKey) {
                s = new HandshakeSignature(TEXT[3]);

            } else if (Q instanceof RSAPublicKey) {
                s = new HandshakeSignature(TEXT[0]);

            } else {
                throw new SSLKeyException(TEXT[1]);
            }
            try {
                s.initVerify(Q);
                updateSignature(s, cn, sn);

                // A failed check raises SSLKeyException instead of returning a flag.
                if (!s.verify(signatureBytes)) {
                    throw new SSLKeyException(TEXT[2]);
                }
            } catch (IOException ex) {
                throw ex;
            }
        }

        /**
         * Each getter builds a new positive BigInteger from the stored bytes, so callers never
         * share a mutable value with the message.
         */
        BigInteger getP() {
            return new BigInteger(1, dhP);
        }

        BigInteger getG() {
            return new BigInteger(1, dhG);
        }

        BigInteger getYs() {
            return new BigInteger(1, dhY);
        }

        /**
         * Stores the minimal unsigned encodings, which is what the two-byte length prefixes and
         * the signed input are computed from.
         */
        private void readParams(DhCrypt dhKeys) {
            dhP = toUnsignedBytes(dhKeys.getModulus());
            dhG = toUnsignedBytes(dhKeys.getBase());
            dhY = toUnsignedBytes(dhKeys.getPublicKey());
        }

        @Override
        int bodyLength() {
            // Example: a 128-byte p, 1-byte g and 128-byte Ys give 130 + 3 + 130 = 263; a signed
            // message adds 2 plus the signature length, and TLS 1.2 adds the algorithm bytes too.
            int temp = (2 + dhP.length) + (2 + dhG.length) + (2 + dhY.length);
            if (signature != null) {
                if (version.value >= ProtocolVersion.TLS12.value) {
                    temp += SignatureAndHashAlgorithm.sizeInRecord();
                }
                temp += (2 + signature.length);
            }
            return temp;
        }

        @Override
        void writeBody(HandshakeOutStream out) throws IOException {
            try {
                out.putBytes16(dhP);
                out.putBytes16(dhG);
                out.putBytes16(dhY);
                // The signature block depends on the same null and version tests as bodyLength,
                // keeping the header length and the body in step.
                if (signature != null) {
                    if (version.value >= ProtocolVersion.TLS12.value) {
                        out.putInt8(this.sigHashAlg.getHashValue());
                        out.putInt8(this.sigHashAlg.getSignatureValue());
                    }
                    out.putBytes16(signature);
                }
            } catch (IOException ex) {
                throw ex;
            }
        }

        @Override
        void print(PrintStream out) throws IOException {
            // Parameters are printed under Debug.isOn(TEXT[8]); for a signed TLS 1.2 message the
            // algorithm name is shown too.
            out.println(TEXT[6]);
            if (debug == null) {
                return;
            }
            if (Debug.isOn(TEXT[8])) {
                Debug.println(out, TEXT[7], dhP);
                Debug.println(out, TEXT[12], dhG);
                Debug.println(out, TEXT[5], dhY);
                if (signature == null) {
                    out.println(TEXT[11]);
                } else {
                    if (version.value >= ProtocolVersion.TLS12.value) {
                        out.println(TEXT[9]
                                + this.sigHashAlg.getAlgorithmName());
                    }
                    out.println(TEXT[10]);
                }
            }
        }
    }

    /**
     * ECDHE parameters as a named curve id and an encoded point, optionally signed; writeBody
     * emits only the named-curve form, and the parser rejects every other curve type.
     */
    static final class ECServerKeyExchange extends ServerKeyExchange {
        private static final int[] KEY = {7, 97, 82, 81, 73};

        private static final String[] TEXT = unmask(KEY, "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "");

        private static final int CURVE_EXPLICIT_PRIME = 1;

        private static final int CURVE_EXPLICIT_CHAR2 = 2;

        private static final int CURVE_NAMED = 3;

        private int namedCurve;

        private byte[] ecPoint;

        private byte signature[];

        private ECPublicKey publicKey;

        ProtocolVersion version;

        private SignatureAndHashAlgorithm sigHashAlg;

        /**
         * Encodes the public point against its curve and maps the curve parameters to the id
         * placed on the wire, before any signing.
         */
        ECServerKeyExchange(EcdhCrypt ecKeyPair, PrivateKey privateKey,
                byte cn[], byte sn[], SecureRandom sr, 
                SignatureAndHashAlgorithm preferableSignatureAlgorithm,
                ProtocolVersion protocolVersion) throws GeneralSecurityException {
            this.version = protocolVersion;
            
            this.publicKey = (ECPublicKey) ecKeyPair.getPublicKey();
            ECParameterSpec params = this.publicKey.getParams();
            ECPoint point = this.publicKey.getW();
            this.ecPoint = JceHelper.encodePoint(point, params.getCurve());
            this.namedCurve = SupportedEllipticCurvesExtension.getCurveIndex(params);
            
            // A null private key yields an unsigned message: signature and sigHashAlg stay null
            // and bodyLength drops the signature block.
            if( null == privateKey )
            {
                // unsigned key exchange
                return;
            }
            
            HandshakeSignature s;
            
            // TLS 1.2 and later take the signer from the negotiated algorithm; earlier versions
            // derive it from the key's algorithm through createSignature.
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                this.sigHashAlg = preferableSignatureAlgorithm;
                s = new HandshakeSignature(this.sigHashAlg.getAlgorithmName(), protocolVersion);
            } else {
                String algorithm = privateKey.getAlgorithm();
                s = createSignature(algorithm, protocolVersion);
            }

            s.initSign(privateKey);
            // updateSignature reads namedCurve and ecPoint, both set above.
            updateSignature(s, cn, sn);
            signature = s.sign();
        }
        
        /**
         * Parses the curve and point into an ECPublicKey, then verifies the signature unless no
         * server key was supplied; every failure throws, so a constructed signed instance has
         * passed verification.
         */
        ECServerKeyExchange(HandshakeInStream in, PublicKey publicServerKeyAgreement,
                byte cn[], byte sn[], Collection<SignatureAndHashAlgorithm> localSupportedAlgs,
                ProtocolVersion protocolVersion) throws IOException, 
                GeneralSecurityException {
            this.version = protocolVersion;

            int  curveType = in.getInt8();

            try {
                // Any curve type other than CURVE_NAMED, and any named curve that isSupported
                // rejects, ends the handshake with SSLHandshakeException.
                if (curveType == CURVE_NAMED) {
                    this.namedCurve = in.getInt16();
                    if (!SupportedEllipticCurvesExtension.isSupported(this.namedCurve)) {
                        throw new SSLHandshakeException(TEXT[0] + this.namedCurve);
                    }
                } else {
                    throw new SSLHandshakeException(TEXT[4] + curveType);
                }
            } catch (IOException ex) {
                throw ex;
            }

            // Name and parameter lookups can still fail for a supported id; each null result is
            // reported together with the id or name that failed.
            String curveNameParams = SupportedEllipticCurvesExtension.getCurveName(this.namedCurve);
            if (curveNameParams == null) {
                throw new SSLHandshakeException(
                        TEXT[2] 
                        + this.namedCurve);
            }
            ECParameterSpec params = JceHelper.getECParameterSpec(curveNameParams);
            if (params == null) {
                throw new SSLHandshakeException(
                        TEXT[6]
                        + curveNameParams);
            }
            
            // The point carries a one-byte length prefix and is decoded against the curve before a
            // key is built from it.
            this.ecPoint = in.getBytes8();
            ECPoint point = JceHelper.decodePoint(this.ecPoint, params.getCurve());
            
            KeyFactory factory = JceHelper.getKeyFactory(TEXT[5]);
            this.publicKey = (ECPublicKey) factory.generatePublic(new ECPublicKeySpec(point, params));
            // A null server key means an unsigned exchange: no algorithm or signature bytes are
            // read and signature stays null.
            if (publicServerKeyAgreement == null) {
                return;
            }

            // For TLS 1.2 the hash and signature bytes come before the signature and must appear
            // in localSupportedAlgs.
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                int hash = in.getInt8();
                int sig = in.getInt8();

                try {
                    this.sigHashAlg = SignatureAndHashAlgorithm.valueOf(hash, sig, 0);
                    if (!localSupportedAlgs.contains(this.sigHashAlg)) {
                        throw new SSLHandshakeException(TEXT[3]);
                    }
                } catch (IOException ex) {
                    throw ex;
                }
            } else {
                this.sigHashAlg = null;
            }

            this.signature = in.getBytes16();
            
            HandshakeSignature s;
            
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                s = new HandshakeSignature(sigHashAlg.getAlgorithmName(), protocolVersion);
            } else {
                String algorithm = publicServerKeyAgreement.getAlgorithm();
                s = createSignature(algorithm, protocolVersion);
            }
            try {
                s.initVerify(publicServerKeyAgreement);
                updateSignature(s, cn, sn);

                // A failed check raises SSLKeyException.
                if (!s.verify(signature)) {
                    throw new SSLKeyException(TEXT[1]);
                }
            } catch (IOException ex) {
                throw ex;
            }
        }
        
        ECPublicKey getPublicKey() {
            return publicKey;
        }

        /**
         * Maps the key algorithm to a signature name by exact, case-sensitive match; any other
         * name raises NoSuchAlgorithmException.
         */
        private static HandshakeSignature createSignature(String key,
                ProtocolVersion protocolVersion) throws NoSuchAlgorithmException {
            try {
                if (key.equals(TEXT[8])) {
                    return new HandshakeSignature(TEXT[9],
                            protocolVersion);
                } else if (key.equals(TEXT[10])) {
                    return new HandshakeSignature(TEXT[7],
                            protocolVersion);
                } else {
                    throw new NoSuchAlgorithmException(TEXT[11]);
                }
            } catch (NoSuchAlgorithmException ex) {
                throw ex;
            }
        }

        /**
         * Signs both randoms followed by the parameters exactly as writeBody lays them out:
         * CURVE_NAMED, the two-byte curve id high byte first, the one-byte point length and the
         * point; for example curve id 0x0105 feeds 0x03, 0x01, 0x05 before the length byte.
         */
        private void updateSignature(HandshakeSignature s, byte clntNonce[], byte svrNonce[])
                throws SignatureException {
            s.update(clntNonce);
            s.update(svrNonce);

            s.update((byte) CURVE_NAMED);
            s.update((byte) (this.namedCurve >> 8));
            s.update((byte) this.namedCurve);
            
            s.update((byte)ecPoint.length);
            s.update(ecPoint);
        }

        @Override
        int bodyLength() {
            // Example: an unsigned message with a 65-byte point gives 4 + 65 = 69; a signed one
            // adds 2 plus the signature length, and TLS 1.2 adds the algorithm bytes.
            int temp = 0;
            if (this.signature != null) {
                int extraSigLength = 0;
                
                if (this.version.value >= ProtocolVersion.TLS12.value) {
                    extraSigLength += SignatureAndHashAlgorithm.sizeInRecord();
                }
                temp = (2 + this.signature.length) + extraSigLength; 
            }

            // curve type(1 bytes) curve id(2 bytes) + ecpoint length(1byte) + ecpoint
            temp += (4 + this.ecPoint.length);
            return temp;
        }

        @Override
        void writeBody(HandshakeOutStream out) throws IOException {
            try {
                out.putInt8(CURVE_NAMED);
                out.putInt16(this.namedCurve);
                out.putBytes8(this.ecPoint);
                if (this.signature != null) {
                    if (this.version.value >= ProtocolVersion.TLS12.value) {
                        out.putInt8(this.sigHashAlg.getHashValue());
                        out.putInt8(this.sigHashAlg.getSignatureValue());
                    }
                    out.putBytes16(this.signature);
                }
            } catch (IOException ex) {
                throw ex;
            }
        }

        @Override
        void print(PrintStream out) throws IOException {
            // The first line is printed in every case; signature details and the public key appear
            // only under debug and Debug.isOn(TEXT[14]).
            out.println(TEXT[12]);
            if (debug == null) {
                return;
            }
            if (Debug.isOn(TEXT[14])) {
                if (this.signature == null) {
                    out.println(TEXT[15]);
                } else {
                    if (this.version.value >= ProtocolVersion.TLS12.value) {
                        out.println(TEXT[16]
                                + this.sigHashAlg.getAlgorithmName());
                    }
                }
                out.println(TEXT[13] + this.publicKey);
            }
        }
    }

    /**
     * Wraps the encoded bytes of one X.500 name as they appear in the request's authority list.
     */
    static final class DistinguishedName {
        byte[] encoded;

        DistinguishedName(HandshakeInStream in) throws IOException {
            encoded = in.getBytes16();
        }

        DistinguishedName(X500Principal dn) {
            encoded = dn.getEncoded();
        }

        /**
         * Converts parse failures of the stored bytes, reported as IllegalArgumentException, into
         * SSLProtocolException with the original as cause.
         */
        X500Principal toPrincipal() throws IOException {
            try {
                return new X500Principal(encoded);
            } catch (IllegalArgumentException e) {
                throw (SSLProtocolException) new SSLProtocolException(e.getMessage()).initCause(e);
            }
        }

        /**
         * Two length bytes plus the encoding, matching what write() emits.
         */
        int encodedLength() {
            return 2 + encoded.length;
        }

        void write(HandshakeOutStream out) throws IOException {
            out.putBytes16(encoded);
        }

        /**
         * Builds the principal directly, so a malformed encoding surfaces here as an unchecked
         * IllegalArgumentException rather than the SSLProtocolException of toPrincipal.
         */
        void print(PrintStream out) throws IOException {
            X500Principal p = new X500Principal(encoded);
            out.println("" + p.toString() + "");
        }
    }

    /**
     * Server request for a client certificate: certificate types, for TLS 1.2 a
     * signature-algorithm list, and the acceptable issuer names.
     */
    static final class CertificateRequest extends HandshakeMessage {
        private static final int[] KEY = {21, 6, 71, 68, 60};

        private static final String[] TEXT = unmask(KEY, "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "");

        // constants for ClientCertificateType values
        static final int                 TYPE_RSA_SIGN = 1;

        static final int                 TYPE_DSS_SIGN = 2;

        static final int                 TYPE_RSA_FIXED_DH = 3;

        static final int                 TYPE_DSS_FIXED_DH = 4;

        static final int                 TYPE_RSA_EPHEMERAL_DH = 5;

        static final int                 TYPE_DSS_EPHEMERAL_DH = 6;

        static final int                 TYPE_ECDSA_SIGN = 64;

        static final int                 TYPE_RSA_FIXED_ECDH = 65;

        static final int                 TYPE_ECDSA_FIXED_ECDH = 66;

        private static final byte[]      CERT_TYPES_RSA_DSS = { TYPE_RSA_SIGN, TYPE_DSS_SIGN };

        /**
         * Chosen when RSA and DSA are disabled, giving a types list of length zero.
         */
        private static final byte[]      CERT_TYPES_EMPTY = {};

        private static final byte[]      CERT_TYPES_ECDSA = { TYPE_ECDSA_SIGN };

        private static final byte[]      CERT_TYPES_NONE = {};

        /**
         * Raw ClientCertificateType bytes, written behind a one-byte length.
         */
        byte[]          types; // certificate types

        DistinguishedName[]             names;

        ProtocolVersion                        version;

        private Collection<SignatureAndHashAlgorithm>   algorithms;

        /**
         * Byte count of the algorithm list as written, kept beside the collection; zero before TLS
         * 1.2.
         */
        private int                      algorithmsLength;

        @Override
        int type() {
            return HandshakeMessage.CERTIFICATE_REQUEST;
        }

        /**
         * Issuer names come from the subject of each trusted certificate, kept in array order.
         */
        CertificateRequest(X509Certificate trustedCerts[], CipherSuite.KeyExchange keyExchange,
                Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs, ProtocolVersion protocolVersion)
                throws IOException {
            this.version = protocolVersion;

            names = new DistinguishedName[trustedCerts.length];
            for (int i = 0; i < names.length; i++) {
                X500Principal x500Principal = trustedCerts[i].getSubjectX500Principal();
                names[i] = new DistinguishedName(x500Principal);
            }

            // CurvePolicy modes 1 and 2 request ECDSA certificates only; other modes request RSA
            // and DSS unless they are disabled.
            if ((CurvePolicy.mode == 1)
                    || (CurvePolicy.mode == 2)) {
                types = CERT_TYPES_ECDSA;
            } else {
                if(JceHelper.isRsaDsaDisabled())
                   types = CERT_TYPES_EMPTY;
                else
                   types = CERT_TYPES_RSA_DSS;
            }

            // TLS 1.2 needs at least one signature algorithm; a null or empty collection raises
            // SSLProtocolException.
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                try {
                    if (null == localSupportedSignAlgs
                            || localSupportedSignAlgs.isEmpty()) {
                        throw new SSLProtocolException(TEXT[0]);
                    }
                } catch (IOException ex) {
                    throw ex;
                }
                // Copied into a new list, so later changes to the caller's collection do not alter
                // the message.
                algorithms = new ArrayList<SignatureAndHashAlgorithm>(localSupportedSignAlgs);
                algorithmsLength = localSupportedSignAlgs.size() * SignatureAndHashAlgorithm.sizeInRecord();
            } else {
                algorithms = new ArrayList<SignatureAndHashAlgorithm>();
                algorithmsLength = 0;
            }
        }

        /**
         * Parses types, the TLS 1.2 algorithm list and the issuer names, checking that each length
         * field is consumed exactly.
         */
        CertificateRequest(HandshakeInStream in, ProtocolVersion protocolVersion) throws IOException {
            this.version = protocolVersion;
            types = in.getBytes8();
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                try {
                    // get the size of the SignatureAlgorithms
                    algorithmsLength = in.getInt16();
                    // Fewer than two bytes cannot hold even one hash/signature pair.
                    if (algorithmsLength < 2) {
                        throw new SSLProtocolException(TEXT[1]);
                    }
                } catch (IOException ex) {
                    throw ex;
                }
                
                algorithms = new ArrayList<SignatureAndHashAlgorithm>();

                int length;
                // Reads two bytes per pass; for example length 6 runs at 6, 4 and 2, reads three
                // pairs and ends at 0, while an odd 5 runs at 5 and 3, reads two pairs and ends at
                // 1, which fails the check below.
                for (length = algorithmsLength; length > 1; length -= 2) {
                    int hash = in.getInt8();
                    int sig = in.getInt8();
                    // The third argument passes the entry's 1-based position in the list.
                    SignatureAndHashAlgorithm schem = SignatureAndHashAlgorithm.valueOf(hash, sig, algorithms.size() + 1);
                    algorithms.add(schem);
                }

                try {
                    if (length != 0) {
                        throw new SSLProtocolException(TEXT[2]);
                    }
                } catch (IOException ex) {
                    throw ex;
                }

            } else {
                algorithms = new ArrayList<SignatureAndHashAlgorithm>();
                algorithmsLength = 0;
            }

            int len = in.getInt16();
            ArrayList<DistinguishedName> v = new ArrayList<DistinguishedName>();
            // Continues while at least three bytes remain. Example: len 10 with one 6-byte name
            // consumes 8 and leaves 2, so the loop stops and the check below fails. A name longer
            // than the remainder drives len negative, which also fails.
            while (len >= 3) {
                DistinguishedName dn = new DistinguishedName(in);
                v.add(dn);
                len -= dn.encodedLength();
            }
            try {
                if (len != 0) {
                    throw new SSLProtocolException(TEXT[3]);
                }
            } catch (IOException ex) {
                throw ex;
            }

            names = (DistinguishedName[]) v.toArray(new DistinguishedName[v.size()]);
        }

        // Return the names as X500Principals
        X500Principal[] principals() throws IOException {
            // Converts every name, so a single malformed entry fails the whole call with
            // SSLProtocolException.
            X500Principal[] ret = new X500Principal[names.length];
            try {
                for (int i = 0; i < ret.length; i++) {
                    ret[i] = names[i].toPrincipal();
                }
            } catch (IOException ex) {
                throw ex;
            }
            return ret;
        }

        // Return the signature-hash algorithms
        Collection<SignatureAndHashAlgorithm> algorithms() {
            // Returns the message's own list, not a copy.
            return algorithms;
        }

        @Override
        int bodyLength() {
            // 1 for the types length byte and 2 for the name list length; TLS 1.2 adds the
            // algorithm bytes and their two-byte length.
            int len = 1 + types.length + 2;

            if (version.value >= ProtocolVersion.TLS12.value) {
                len += algorithmsLength + 2;
            }

            for (int i = 0; i < names.length; i++) {
                len += names[i].encodedLength();
            }
            return len;
        }

        @Override
        void writeBody(HandshakeOutStream out) throws IOException {
            out.putBytes8(types);

            if (version.value >= ProtocolVersion.TLS12.value) {
                // Writes the stored length, then two bytes per algorithm in collection order.
                out.putInt16(algorithmsLength);

                for (SignatureAndHashAlgorithm algorithm : algorithms) {
                    out.putInt8(algorithm.getHashValue());
                    out.putInt8(algorithm.getSignatureValue());
                }
            }

            // Recomputed from the names so the prefix matches exactly the bytes written below.
            int len = 0;
            for (int i = 0; i < names.length; i++) {
                len += names[i].encodedLength();
            }
            out.putInt16(len);
            try {
                for (int i = 0; i < names.length; i++) {
                    names[i].write(out);
                }
            } catch (IOException ex) {
                throw ex;
            }
        }

        @Override
        void print(PrintStream out) throws IOException {
            try {    
                out.println(TEXT[5]);

                if (debug == null) {
                    return;
                }
                if (Debug.isOn(TEXT[21])) {
                    out.print(TEXT[12]);
                    for (int i = 0; i < types.length; i++) {
                        // Each known type prints its own label; unknown values fall to the default
                        // branch.
                        switch (types[i]) {
                        case TYPE_RSA_SIGN:
                            out.print(TEXT[7]);
                            break;
                        case TYPE_DSS_SIGN:
                            out.print(TEXT[15]);
                            break;
                        case TYPE_RSA_FIXED_DH:
                            out.print(TEXT[10]);
                            break;
                        case TYPE_DSS_FIXED_DH:
                            out.print(TEXT[22]);
                            break;
                        case TYPE_RSA_EPHEMERAL_DH:
                            out.print(TEXT[8]);
                            break;
                        case TYPE_DSS_EPHEMERAL_DH:
                            out.print(TEXT[6]);
                            break;
                        case TYPE_ECDSA_SIGN:
                            out.print(TEXT[17]);
                            break;
                        case TYPE_RSA_FIXED_ECDH:
                            out.print(TEXT[14]);
                            break;
                        case TYPE_ECDSA_FIXED_ECDH:
                            out.print(TEXT[18]);
                            break;
    
                        default:
                            // Prints the byte both signed and unsigned; for example 0x80 shows
                            // -128 and then 128.
                            out.print(TEXT[4] + types[i]);
                            out.print(TEXT[19] + (types[i] & 0xff));
                        }
                        // Separator goes between entries, never after the last one.
                        if (i != types.length - 1) {
                            out.print(TEXT[13]);
                        }
                    }
                    out.println();
    
                    if (version.value >= ProtocolVersion.TLS12.value) {
                        StringBuffer buffer = new StringBuffer();
                        // opened records that the first name is already in the buffer, so TEXT[9]
                        // is placed only between names.
                        boolean opened = false;
                        for (SignatureAndHashAlgorithm algorithm : algorithms) {
                            if (opened) {
                                buffer.append(TEXT[9] + algorithm.getAlgorithmName());
                            } else {
                                buffer.append(algorithm.getAlgorithmName());
                                opened = true;
                            }
                        }
                        out.println(TEXT[11] + buffer);
                    }
    
                    out.println(TEXT[16]);
                    // An empty issuer list prints TEXT[20] instead of nothing.
                    if (names.length == 0) {
                        out.println(TEXT[20]);
                    } else {
                        for (int i = 0; i < names.length; i++) {
                            names[i].print(out);
                        }
                    }
                }
            } catch (IOException ex) {
                throw ex;
            }
        }
    }

    /**
     * Certificate chain message: parsing turns each 24-bit-prefixed entry into an X509Certificate,
     * and sending encodes the chain once and caches the result for both bodyLength and writeBody.
     */
    static final class CertificateMessage extends HandshakeMessage {
        private static final int[] KEY = {67, 125, 113, 106, 44};

        private static final String[] TEXT = unmask(KEY, "", "", "", "", "", "", "", "");

        @Override
        int type() {
            return HandshakeMessage.CERTIFICATE;
        }

        private X509Certificate[] certificates;

        /**
         * Lazily filled encodings, shared by bodyLength() and writeBody() so each certificate is
         * encoded only once.
         */
        private List<byte[]>      encodedCerts;

        private int               encodedLength;

        /**
         * The array is stored as given; getCertificates hands out clones of it.
         */
        CertificateMessage(X509Certificate[] certs) {
            this.certificates = certs;
        }

        CertificateMessage(HandshakeInStream in) throws IOException {
            // Total length of all entries, each a three-byte length followed by the certificate
            // bytes.
            int chainLen = in.getInt24();
            List<Certificate> v = new ArrayList<Certificate>(4);

            CertificateFactory cf = null;
            while (chainLen > 0) {
                byte[] cert = in.getBytes24();
                // Each entry costs its three length bytes plus its content; the loop ends once the
                // declared chain length is used up.
                chainLen -= (3 + cert.length);
                try {
                    if (cf == null) {
                        // The factory is created on the first certificate only, so an empty chain
                        // needs no factory or provider.
                        cf = CertificateFactory.getInstance(TEXT[1], TEXT[2]);
                    }

                    ByteArrayInputStream bis = new ByteArrayInputStream(cert);
                    v.add(cf.generateCertificate(bis));
                } catch (CertificateException e) {
                    throw (SSLProtocolException) new SSLProtocolException(e.getMessage()).initCause(e);
                } catch (NoSuchProviderException e) {
                    throw (SSLException) new SSLException(e.getMessage()).initCause(e);
                }
            }

            certificates = (X509Certificate[]) v.toArray(new X509Certificate[v.size()]);
        }

        @Override
        int bodyLength() {
            // Encodes all certificates on the first call and caches them, with 3 covering the
            // chain length field. Example: certificates of 1000 and 800 bytes give 3 + 1003 + 803
            // = 1809.
            if (encodedCerts == null) {
                encodedLength = 3;
                encodedCerts = new ArrayList<byte[]>(certificates.length);

                try {
                    for (X509Certificate cert : certificates) {
                        byte[] encoded = cert.getEncoded();
                        encodedCerts.add(encoded);
                        encodedLength += (3 + encoded.length);
                    }
                } catch (CertificateEncodingException e) {
                    // The cache is reset so a later call retries from scratch instead of seeing a
                    // partial list.
                    encodedCerts = null;
                    throw new RuntimeException(TEXT[0], e);
                }
            }
            return encodedLength;
        }

        @Override
        void writeBody(HandshakeOutStream out) throws IOException {
            // Calling bodyLength() first guarantees encodedCerts is filled; the chain length
            // excludes its own three bytes, 1806 in the example above.
            out.putInt24(bodyLength() - 3);
            try {
                for (byte[] encoded : encodedCerts) {
                    out.putBytes24(encoded);
                }
            } catch (IOException ex) {
                throw ex;
            }
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(TEXT[5]);

            if (debug == null) {
                return;
            }
            if (Debug.isOn(TEXT[6])) {
                for (int i = 0, n = certificates.length; i < n; i++) {
                    out.println(TEXT[3] + i + TEXT[4] + certificates[i]);
                }
                out.println(TEXT[7]);
            }
        }

        X509Certificate[] getCertificates() {
            // The clone copies the array, so callers cannot replace entries in the message's own
            // array; the certificates themselves are shared.
            return (X509Certificate[]) certificates.clone();
        }
    }

    /**
     * Client proof of key possession: a signature over handshake digests, whose input and signer
     * depend on the protocol version and key algorithm.
     */
    static final class CertificateVerify extends HandshakeMessage {
        private static final int[] KEY = {9, 89, 97, 56, 6};

        private static final String[] TEXT = unmask(KEY, "", "", "", "", "", "", "", "", "", "", "", "");

        @Override
        int type() {
            return HandshakeMessage.CERTIFICATE_VERIFY;
        }

        private byte[]    signature;

        /**
         * Stays null before TLS 1.2, where no algorithm is carried on the wire.
         */
        private SignatureAndHashAlgorithm sigAlg = null;

        ProtocolVersion version;

        /* Create a signed certificate verify message */
        CertificateVerify(ProtocolVersion version, HandshakeHash handshakeHash, PrivateKey privateKey, SecretKey masterSecret, SecureRandom sr,
                SignatureAndHashAlgorithm preferableSignatureAlgorithm) throws GeneralSecurityException {
            // Signs at construction; for TLS 1.2 the preferred algorithm names the signer and is
            // written out, otherwise createSigner picks one from the key's algorithm.
            this.version = version;

            HandshakeSignature s;
            String algorithm = privateKey.getAlgorithm();

            if (version.value >= ProtocolVersion.TLS12.value) {
                sigAlg = preferableSignatureAlgorithm;
                s = new HandshakeSignature(sigAlg.getAlgorithmName(), version);
            } else { // pre TLS 1.2 version
                s = createSigner(version, algorithm);
            }

            s.initSign(privateKey, sr);

            // updateHash must follow initSign, since it feeds the signer or hands it digests.
            updateHash(s, version, handshakeHash, algorithm, masterSecret);

            signature = s.sign();
        }

        /* Create a CertificateVerify message */
        CertificateVerify(HandshakeInStream in, Collection<SignatureAndHashAlgorithm> supportedAlgorithms, ProtocolVersion version) 
                throws IOException {
            // For TLS 1.2 the two algorithm bytes precede the signature and must name an entry of
            // supportedAlgorithms; earlier versions carry only the signature.
            this.version = version;
            if (version.value >= ProtocolVersion.TLS12.value) {
                int hash = in.getInt8();
                int sig = in.getInt8();
                try {
                    sigAlg = SignatureAndHashAlgorithm.valueOf(hash, sig, 0);
                    if (!supportedAlgorithms.contains(sigAlg)) {
                        throw new SSLHandshakeException(TEXT[1]);
                    }
                } catch (IOException ex) {
                    throw ex;
                }
            }
            signature = in.getBytes16();
        }

        SignatureAndHashAlgorithm getSignatureAlgorithm() {
            return sigAlg;
        }
        
        @Override
        int bodyLength() {
            // 2 for the signature length prefix, plus the algorithm bytes for TLS 1.2.
            int temp = 2;
            if (version.value >= ProtocolVersion.TLS12.value) {
                temp += SignatureAndHashAlgorithm.sizeInRecord();
            }
            return temp + signature.length;
        }

        @Override
        void writeBody(HandshakeOutStream s) throws IOException {
            try {
                // Algorithm bytes are written under the same version test that bodyLength uses.
                if (version.value >= ProtocolVersion.TLS12.value) {
                    s.putInt8(sigAlg.getHashValue());
                    s.putInt8(sigAlg.getSignatureValue());
                }
            } catch (IOException ex) {
                throw ex;
            }
            s.putBytes16(signature);
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(TEXT[10]);
            if (debug == null) {
                return;
            }
            // The algorithm line appears only for TLS 1.2, the only case where sigAlg is set.
            if (Debug.isOn(TEXT[9]) && version.value >= ProtocolVersion.TLS12.value) {
                out.println(TEXT[11] + sigAlg.getAlgorithmName());
            }
        }

        /*
         * Verify a certificate verify message against the handshake hash.
         */
        boolean verify(ProtocolVersion protocolVersion, HandshakeHash handshakeHash, PublicKey publicKey, SecretKey masterSecret)
                throws GeneralSecurityException {

            // Uses the protocolVersion argument rather than the stored version; for TLS 1.2 it
            // relies on sigAlg having been read by the parsing constructor.
            HandshakeSignature s;
            String algorithm = publicKey.getAlgorithm();

            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                s = new HandshakeSignature(sigAlg.getAlgorithmName(), protocolVersion);
            } else { // pre TLS 1.2 version
                s = createSigner(protocolVersion, algorithm);
            }

            s.initVerify(publicKey);
            updateHash(s, protocolVersion, handshakeHash, algorithm, masterSecret);

            return s.verify(signature);
        }

        /**
         * Maps three key algorithm names to signer names by exact match; any other algorithm
         * raises SignatureException naming it.
         */
        private static HandshakeSignature createSigner(ProtocolVersion protocolVersion, String algorithm)
                throws GeneralSecurityException {
             try {
                 if( algorithm.equals(TEXT[8]) ) 
                    return new HandshakeSignature(TEXT[4], protocolVersion);
                 if( algorithm.equals(TEXT[3]) ) 
                    return new HandshakeSignature(TEXT[7], protocolVersion);
                 if( algorithm.equals(TEXT[5]) ) 
                    return new HandshakeSignature(TEXT[2], protocolVersion);
                 throw new SignatureException(TEXT[6] + algorithm);
             }
             catch( GeneralSecurityException ex )
             {
                throw ex;
             }
        }

        /*
         * Update the signature with the data in the handshake hash. The actual data that is
         * signed/verified differs in TLS from SSLv3.
         */
        private static void updateHash(HandshakeSignature s, ProtocolVersion protocolVersion
                , HandshakeHash hashes, String algorithm, SecretKey masterSecret)
                throws SignatureException {
            // Chooses what is signed. With the TEXT[0] algorithm before TLS 1.2, both the MD5 and
            // SHA digests go to the signer; at TLS 1.2 and later every algorithm signs
            // getSignatureHash(); any other algorithm before TLS 1.2 signs only the SHA digest.
            if ((algorithm.equals(TEXT[0])) && (protocolVersion.value < ProtocolVersion.TLS12.value)) {
                MessageDigest md5 = hashes.getMd5Clone();
                MessageDigest sha = hashes.getShaClone();
                // Only versions below TLS 1.0 add the master-secret pad passes.
                if (protocolVersion.value < ProtocolVersion.TLS10.value) {
                    updateDigest(md5, MD5_PAD1, MD5_PAD2, masterSecret);
                    updateDigest(sha, SHA_PAD1, SHA_PAD2, masterSecret);
                }
                // Both digests reach the signer through setHashes instead of update.
                s.setHashes(md5, sha);
            } else if ((algorithm.equals(TEXT[0])) && (protocolVersion.value >= ProtocolVersion.TLS12.value)) {
                s.update(hashes.getSignatureHash());
            } else if(protocolVersion.value < ProtocolVersion.TLS12.value) {
                MessageDigest sha = hashes.getShaClone();
                if (protocolVersion.value < ProtocolVersion.TLS10.value) {
                    updateDigest(sha, SHA_PAD1, SHA_PAD2, masterSecret);
                }
                // digest() finishes the SHA state, including any pad passes, into the bytes that
                // are signed.
                byte[] dataToSign = sha.digest();
                s.update(dataToSign);
            } else {
               s.update(hashes.getSignatureHash());
            }
        }

        /**
         * SSL-style keyed hash on top of the handshake bytes already in md: the first pass hashes
         * the master secret and pad1, the second starts over with the master secret, pad2 and the
         * first result.
         */
        static void updateDigest(MessageDigest md, byte[] pad1, byte[] pad2, SecretKey masterSecret) {
            byte[] ms = masterSecret.getEncoded();

            md.update(ms);
            md.update(pad1);
            // digest() completes and resets md, so the second pass starts from an empty state.
            byte[] temp = md.digest();

            md.update(ms);
            md.update(pad2);
            // md is left unfinished; the caller completes the outer hash.
            md.update(temp);
        }
    }

    /**
     * Final handshake message: verify data derived from the master secret and the handshake hash,
     * produced by the TLS PRF or, below TLS 1.0, by the SSL-style padded MD5/SHA construction.
     */
    static final class Finished extends HandshakeMessage {
        private static final int[] KEY = {81, 7, 31, 107, 17};

        private static final String[] TEXT = unmask(KEY, "", "", "", "", "", "", "", "", "", "", "", "", "");

        @Override
        int type() {
            return HandshakeMessage.FINISHED;
        }

        private byte[]   verifyData;

        /**
         * Sender selectors for computeVerifyData; any other value raises RuntimeException.
         */
        static final int SENDER_CLIENT = 1;

        static final int SENDER_SERVER = 2;

        private static final byte[] SSL_CLIENT = {};

        private static final byte[] SSL_SERVER = {};

        private CipherSuite keyExchange;

        private ProtocolVersion version;

        /**
         * Computes the verify data immediately, so version and keyExchange must be set first, as
         * they are here.
         */
        Finished(ProtocolVersion protocolVersion, HandshakeHash handshakeHash, int sender, SecretKey master, CipherSuite ke) {
            version = protocolVersion;
            keyExchange = ke;
            verifyData = computeVerifyData(handshakeHash, sender, master);
        }

        Finished(ProtocolVersion protocolVersion, HandshakeInStream in, CipherSuite ke) throws IOException {
            version = protocolVersion;
            keyExchange = ke;
            // Below TLS 1.0 the verify data is 36 bytes (16 MD5 plus 20 SHA); TLS uses 12 bytes.
            int verifyDataLen = protocolVersion.value < ProtocolVersion.TLS10.value ? 36 : 12;
            verifyData = new byte[verifyDataLen];
            in.read(verifyData);
        }

        /**
         * Recomputes the expected value from the local hash and master secret and compares it byte
         * for byte with what was received.
         */
        boolean verify(HandshakeHash handshakeHash, int sender, SecretKey master) {
            byte[] myVerifyData = computeVerifyData(handshakeHash, sender, master);
            return Arrays.equals(myVerifyData, verifyData);
        }

        byte[] getVerifyData() {
            return verifyData;
        }

        /**
         * Labels depend only on the sender: TEXT[8] and SSL_CLIENT for the client, TEXT[6] and
         * SSL_SERVER for the server.
         */
        private byte[] computeVerifyData(HandshakeHash handshakeHash, int sender, SecretKey master) {
            String tlsLabelStr;
            byte[] sslLabel;
            if (sender == SENDER_CLIENT) {
                sslLabel = SSL_CLIENT;
                tlsLabelStr = TEXT[8];
            } else if (sender == SENDER_SERVER) {
                sslLabel = SSL_SERVER;
                tlsLabelStr = TEXT[6];
            } else {
                throw new RuntimeException(TEXT[3] + sender);
            }
            if (version.value >= ProtocolVersion.TLS10.value) {
                // TLS
                try {
                    byte[] seed;
                    String prfHashAlg;
                    CipherSuite.Prf p;
                    if (version.value >= ProtocolVersion.TLS12.value) {
                        // TLS 1.2 seeds the PRF with getFinishedHash() and uses the suite's PRF
                        // settings.
                        seed = handshakeHash.getFinishedHash();
                        prfHashAlg = TEXT[1];
                        p = keyExchange.prf;
                    } else {
                        MessageDigest md5Clone = handshakeHash.getMd5Clone();
                        MessageDigest shaClone = handshakeHash.getShaClone();
                        // TLS 1.0/1.1 seed: the 16-byte MD5 digest followed by the 20-byte SHA
                        // digest, with P_NONE settings.
                        seed = new byte[36];
                        md5Clone.digest(seed, 0, 16);
                        shaClone.digest(seed, 16, 20);
                        prfHashAlg = TEXT[7];
                        p = CipherSuite.Prf.P_NONE;
                    }
                    String prfAlg = p.getPrfHashAlg();
                    int prfHashLength = p.getPrfHashLength();
                    int prfBlockSize = p.getPrfBlockSize();
                    // Requests 12 output bytes, matching the 12-byte buffer the parsing
                    // constructor reads for TLS.
                    TlsPrfParameterSpec spec = new TlsPrfParameterSpec(master, tlsLabelStr, seed, 12, prfAlg, prfHashLength, prfBlockSize);
                    KeyGenerator kg = JceHelper.getKeyGenerator(prfHashAlg);
                    try {
                        kg.init(spec);
                        if (debug != null && Debug.isOn(TEXT[5])) {
                            System.out.println(TEXT[4] + kg.getProvider());
                        }
                    } catch (GeneralSecurityException gse) {
                        throw gse;
                    }
                    SecretKey prfKey = kg.generateKey();
                    // The generated key's encoding is the verify data itself.
                    return prfKey.getEncoded();
                } catch (GeneralSecurityException e) {
                    // Checked exceptions from PRF setup become unchecked, so the constructors and
                    // verify declare none.
                    throw new RuntimeException(TEXT[0], e);
                }
            } else {
                // SSL
                MessageDigest md5Clone = handshakeHash.getMd5Clone();
                MessageDigest shaClone = handshakeHash.getShaClone();
                // Each digest gets label, master secret and pad passes; the pads differ in length
                // for MD5 and SHA.
                updateDigest(md5Clone, sslLabel, MD5_PAD1, MD5_PAD2, master);
                updateDigest(shaClone, sslLabel, SHA_PAD1, SHA_PAD2, master);

                // 16 MD5 bytes then 20 SHA bytes, 36 in total.
                byte[] hash = new byte[36];
                try {
                    md5Clone.digest(hash, 0, 16);
                    shaClone.digest(hash, 16, 20);
                } catch (DigestException e) {
                    throw new RuntimeException(TEXT[2], e);
                }
                return hash;
            }
        }

        /**
         * Prepends the sender label, then reuses the CertificateVerify pad passes.
         */
        private static void updateDigest(MessageDigest md, byte[] label, byte[] pad1, byte[] pad2, SecretKey master) {
            md.update(label);
            CertificateVerify.updateDigest(md, pad1, pad2, master);
        }

        @Override
        int bodyLength() {
            // 12 for TLS or 36 below TLS 1.0.
            return verifyData.length;
        }

        @Override
        void writeBody(HandshakeOutStream out) throws IOException {
            // Written without a length prefix; the receiver derives the length from the protocol
            // version.
            out.write(verifyData);
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(TEXT[10]);

            if (debug == null) {
                return;
            }
            if (Debug.isOn(TEXT[11])) {
                Debug.println(out, TEXT[9], verifyData);
                out.println(TEXT[12]);
            }
        }
    }

    /**
     * Empty-bodied marker that ends the server's hello sequence; print emits one fixed line.
     */
    static final class ServerHelloDone extends HandshakeMessage {
        private static final String message = unmask("", new int[] {83, 3, 64, 105, 18});

        @Override
        int type() {
            return HandshakeMessage.SERVER_HELLO_DONE;
        }

        ServerHelloDone() {
        }

        /**
         * Reads nothing, consistent with a zero body length.
         */
        ServerHelloDone(HandshakeInStream in) {
        }

        @Override
        int bodyLength() {
            return 0;
        }

        @Override
        void writeBody(HandshakeOutStream out) throws IOException {
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(message);
        }
    }
}
