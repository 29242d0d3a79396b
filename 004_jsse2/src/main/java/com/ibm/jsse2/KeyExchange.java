/*
 * Models SSLv3 and TLS handshake messages as subclasses of one abstract base. Each subclass can be
 * built locally for sending or parsed from a HandshakeInput. The final write() method frames every
 * message as a one-byte type and a three-byte body length, then hands off to the subclass's
 * writeBody, so each getBodyLength must match exactly what writeBody emits. Checks against
 * ProtocolVersion.TLS10 and TLS12 choose between SSLv3 keyed MD5/SHA digests, the TLS 1.0/1.1
 * joined MD5+SHA hash, and TLS 1.2 negotiated signature and PRF algorithms. Signed messages feed
 * the same bytes, in the same order, when signing and when verifying.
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
 * Base of all handshake message types; it declares no instance fields and holds only shared
 * constants, padding tables and static helpers used by the nested message classes.
 */
public abstract class KeyExchange {
    /**
     * Handshake message type codes; write() sends the value returned by getType() as the first
     * byte of each message header, and each subclass returns one of these.
     */
    static final byte TYPE_HELLO_REQUEST = 0;
    static final byte TYPE_CLIENT_HELLO = 1;
    static final byte TYPE_SERVER_HELLO = 2;

    /**
     * Codes 3 to 10 are not declared here, so no message class in this type reports them.
     */
    static final byte TYPE_CERTIFICATE = 11;
    static final byte TYPE_SERVER_KEY_EXCHANGE = 12;
    static final byte TYPE_CERTIFICATE_REQUEST = 13;
    static final byte TYPE_SERVER_HELLO_DONE = 14;
    static final byte TYPE_CERTIFICATE_VERIFY = 15;
    static final byte TYPE_CLIENT_KEY_EXCHANGE = 16;
    static final byte TYPE_FINISHED = 20;

    /**
     * Message texts for this class, unmasked once at class load; write() places index 1 before the
     * type and index 0 before the body length in its oversize error.
     */
    private static final String[] strings = unmask(new String[] {"", ""}, 120, 99, 60, 28, 93);

    /**
     * Debugging support.
     */
    public static final Debug debug = Debug.getInstance(unmask(new String[] {""}, 120, 99, 60, 28, 93)[0]);

    // ipad/opad padding used for the SSLv3 keyed digests
    static final byte[] md5Ipad = filledBytes(0x36,  48);
    static final byte[] md5Opad = filledBytes(0x5C,  48);
    /**
     * The SHA-1 pads are 40 bytes and the MD5 pads 48, the SSLv3 pad lengths; callers must pass
     * each digest the pad pair of its own length to updateKeyedDigest.
     */
    static final byte[] shaIpad = filledBytes(0x36,  40);
    static final byte[] shaOpad = filledBytes(0x5C,  40);

    // String constants are stored masked: every char is XORed with
    // a repeating cycle of five mask values.
    private static String[] unmask(String[] texts, int mask0, int mask1, int mask2, int mask3, int mask4) {
        // The output array has the same length and order as the input, and each text keeps its
        // length because XOR changes only the char values.
        String[] result = new String[texts.length];
        for (int index = 0; index < texts.length; index++) {
            char[] chars = texts[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask index is the char position modulo 5, so positions 0 and 5 use mask0 and
                // position 7 uses mask2; the cycle restarts for every text.
                switch (pos % 5) {
                    case 0:
                        mask = mask0;
                        break;
                    case 1:
                        mask = mask1;
                        break;
                    case 2:
                        mask = mask2;
                        break;
                    case 3:
                        mask = mask3;
                        break;
                    default:
                        mask = mask4;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interning lets equal unmasked texts share one String instance.
            result[index] = new String(chars).intern();
        }
        return result;
    }

    // Convert a BigInteger object to an unsigned integer encoded within
    // a byte array (i.e. with no leading octet of zeros allowed)
    static byte[] toUnsignedBytes(BigInteger bigint) {
        // Strip off the leading octet of zeros - if we need to
        byte[] bytes = bigint.toByteArray();
        // BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set, so 255 gives
        // {0x00, 0xFF}, which becomes {0xFF}; zero gives {0x00} and keeps its single byte because
        // of the length test.
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] b = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, b, 0, b.length);
            bytes = b;
        }
        return bytes;
    }

    /**
     * Builds a pad table of len copies of the low byte of b, for example 48 bytes of 0x36.
     */
    private static byte[] filledBytes(int b, int len) {
        byte[] bytes = new byte[len];
        Arrays.fill(bytes, (byte)b);
        return bytes;
    }

    /**
     * Package-private, so only classes in this package create messages.
     */
    KeyExchange() {}

    /**
     * Frames one message: the type byte, a 24-bit body length, then the body, so the body must be
     * fully sized before anything is written.
     */
    final void write(HandshakeOutput out) throws IOException {
        int bl = getBodyLength();
        // The length field is three bytes, so the largest body it can carry is 16,777,215 bytes; 1
        // << 24 or more is refused with an SSLException before any byte is written.
        if (bl >= 1 << 24) {
            throw new SSLException(
                strings[1] + getType() + strings[0] + bl);
        }
        // otherwise write type
        out.write(getType());
        // and length in three bytes
        out.putInt24(bl);
        // then write body itself
        writeBody(out);
    }
    /**
     * Subclass contract: getType gives the header code, getBodyLength the exact number of bytes
     * writeBody writes, and print writes a debug description.
     */
    abstract int getType();
    abstract int     getBodyLength();
    abstract void    writeBody(HandshakeOutput out) throws IOException;
    abstract void    print(PrintStream out) throws IOException;

    /**
     * The Finished message, whose verify data is derived from the handshake hash and the master
     * secret; the same computation serves for sending and for checking the peer's copy.
     */
    static final class Finished extends KeyExchange {

        /**
         * Sender roles passed to the constructor and to verify; any other value makes
         * computeVerifyData throw a RuntimeException.
         */
        static final int SENDER_CLIENT = 1;
        static final int SENDER_SERVER = 2;

        // SSLv3 labels for each role.
        private static final byte[] clientSender = { };
        private static final byte[] serverSender = { };

        /**
         * Texts for this class: PRF labels, key generator names, debug options and error messages,
         * chosen by index in the methods below.
         */
        private static final String[] strings = unmask(
                new String[] {"", "", "", "", "", "", "", "", "", "", "", "", ""}, 27, 20, 100, 96, 45);

        /*
         * Hash of the previous handshake messages.
         */
        private byte[] verifyData;

        /**
         * Chooses the verify-data length and whether the SSLv3 or the TLS derivation is used.
         */
        private ProtocolVersion version;

        /**
         * Its PRF is used only for TLS 1.2 and later.
         */
        private CipherSuite suite;

        /*
         * Create a finished message to send to the remote peer.
         */
        Finished(ProtocolVersion protocolVersion, Transport trans, int sender,
                SecretKey master, CipherSuite cipherSuite) {
            // version and suite must be set before computeVerifyData runs, because it reads both.
            version = protocolVersion;
            suite = cipherSuite;
            verifyData = computeVerifyData(trans, sender, master);
        }

        /*
         * Constructor that reads FINISHED message from input stream.
         */
        Finished(ProtocolVersion protocolVersion, HandshakeInput in,
                CipherSuite cipherSuite) throws IOException {
            version = protocolVersion;
            suite = cipherSuite;
            // SSL3: 36 bytes, TLS: 12
            int msgLen = (version.value >= ProtocolVersion.TLS10.value)? 12 : 36;
            // The buffer is sized from the version before reading, so an SSLv3 peer must send 36
            // bytes and a TLS peer 12.
            verifyData = new byte [msgLen];
            // Fills verifyData with the bytes of the message body.
            in.read(verifyData);
        }

        /**
         * Verify that the hashes fetched from the peer are OK,
         * such that both parties have the same view of
         * all the handshake messages, and the generated keys.
         */
        boolean verify(Transport transport, int sender, SecretKey master) {
            // Recomputes the value from the local handshake state and compares it with the bytes
            // received; the sender must be the peer's role, not the local one.
            byte[] myFinished = computeVerifyData(transport, sender, master);
            return MessageDigest.isEqual(myFinished, this.verifyData);
        }

        byte[] getVerifyData() {
            return verifyData;
        }

        /**
         * Computes the verifyData value for this message.  The value
         * is a function of all earlier handshake messages (passed in
         * as a bunch of hashes) as well as the session key.
         */
        private byte[] computeVerifyData(Transport transport, int sender, SecretKey master) {
            // The SSLv3 path uses the byte label and the TLS path uses the string label, so both
            // are picked here from the same sender test.
            byte[] sslLabel;
            String tlsLabelStr;
            if (sender == SENDER_CLIENT) {
                sslLabel = clientSender;
                tlsLabelStr = strings[10];
            } else if (sender == SENDER_SERVER) {
                sslLabel = serverSender;
                tlsLabelStr = strings[4];
            } else {
                throw new RuntimeException(strings[9] + sender);
            }

            // TLS 1.0 and later derive the value with a PRF key generator; SSLv3 falls through to
            // the keyed-digest code after this block.
            if (version.value >= ProtocolVersion.TLS10.value) {
                try {
                    byte[] handshakeHash = null;
                    String tlsdMethod = null;
                    // TLS verify data is always 12 bytes, whichever PRF is used.
                    int tlsPrfLength = 12;
                    CipherSuite.PRF tlsPrfMethod =
                        CipherSuite.PRF.P_NONE;
                    // TLS 1.2 takes the finished hash from the transport and the suite's own PRF,
                    // with the key generator named by strings[5].
                    if (version.value >= ProtocolVersion.TLS12.value) {
                        handshakeHash = transport.getFinishedHash();
                        tlsPrfMethod = suite.prf;
                        tlsdMethod = strings[5];
                    } else {
                        // TLS 1.0/1.1 hash input is MD5 (16 bytes) followed by SHA-1 (20 bytes),
                        // 36 bytes in all, with the PRF left as P_NONE and the generator named by
                        // strings[11].
                        MessageDigest mdMD5 = transport.getMD5Clone();
                        MessageDigest mdSHA = transport.getSHAClone();
                        handshakeHash = new byte [16 + 20];
                        mdMD5.digest(handshakeHash, 0, 16);
                        mdSHA.digest(handshakeHash, 16, 20);
                        tlsdMethod = strings[11];
                    }

                    // The hash name, hash length and block size are taken from whichever PRF was
                    // selected above and passed to the parameter spec.
                    String prfHashAlg = tlsPrfMethod.getHashAlgorithm();
                    int prfHashLength = tlsPrfMethod.getHashLength();
                    int prfBlockSize = tlsPrfMethod.getBlockSize();

                    // The spec joins the master secret, role label, handshake hash and the 12-byte
                    // output length, so one generateKey call yields the verify data.
                    TlsPrfParameterSpec spec = new TlsPrfParameterSpec(
                                master, tlsLabelStr, handshakeHash, tlsPrfLength,
                                prfHashAlg, prfHashLength, prfBlockSize);
                    // The generator comes from CryptoProviders under the name chosen above; init
                    // must precede generateKey.
                    KeyGenerator kg = CryptoProviders.getKeyGenerator(tlsdMethod);
                    kg.init(spec);
                    // Prints the provider that produced the key generator when debugging is on for
                    // strings[6].
                    if (debug != null && Debug.isOn(strings[6]))
                        System.out.println(strings[7] + kg.getProvider());
                    SecretKey prfKey = kg.generateKey();
                    // The encoded form of the generated key is the verify data itself.
                    return prfKey.getEncoded();
                } catch (GeneralSecurityException e) {
                    // Checked crypto failures become an unchecked RuntimeException, so the
                    // constructors and verify declare no GeneralSecurityException.
                    throw new RuntimeException(strings[8], e);
                }
            }

            // SSLv3: each digest gets the role label, then the two-pass keyed hash with the master
            // secret, giving MD5 then SHA-1 as a 36-byte value.
            MessageDigest mdMD5 = transport.getMD5Clone();
            MessageDigest mdSHA = transport.getSHAClone();

            updateDigest(mdMD5, sslLabel, md5Ipad, md5Opad, master);
            updateDigest(mdSHA, sslLabel, shaIpad, shaOpad, master);

            /*
             * Digest each hash: H(secret + MAC_pad2 + H(secret + MAC_Pad1 + msgs))
             *
             * where secret              ==  master secret
             *       MAC_pad*            ==  MAC padding
             *       msgs                ==  all handshake messages, in order
             *       H                   ==  MD5 (md5HashLen bytes) or
             *                               SHA-1 (shaHashLen bytes)
             *       + indicates concatenation.
             */

            byte[] hash = new byte [36];
            try {
                // Both digests write directly into one buffer at fixed offsets: MD5 into bytes 0
                // to 15, SHA-1 into bytes 16 to 35.
                mdMD5.digest(hash, 0, 16);
                mdSHA.digest(hash, 16, 20);
            } catch (DigestException e) {
                throw new RuntimeException(strings[12], e);
            }
            return hash;
        }

        /**
         * Feeds the SSLv3 role label before the keyed-digest passes, so the label becomes part of
         * the inner hash.
         */
        private static void updateDigest(MessageDigest md,
                byte[] sslLabel, byte[] ipad, byte[] opad, SecretKey master) {
            md.update(sslLabel);
            // Reuses the keyed digest from CertificateVerify; on return the digest holds the outer
            // input, and the caller's digest call yields the result.
            CertificateVerify.updateKeyedDigest(md, ipad, opad, master);
        }

        @Override
        int getType()   { return TYPE_FINISHED; }

        /**
         * The body is just the verify data, so this is 12 for TLS and 36 for SSLv3.
         */
        @Override
        int getBodyLength() { return verifyData.length; }

        @Override
        void writeBody(HandshakeOutput out) throws IOException {
            out.write(verifyData);
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(strings[2]);
            // The verify data bytes are printed only when the debug option strings[3] is enabled;
            // the header line always prints.
            if (debug != null && Debug.isOn(strings[3])) {
                Debug.println(out, strings[0], verifyData);
                out.println(strings[1]);
            }
        }
    }

    /*
     * Type of token composing a Certificate Verify message.
     */
    static final class CertificateVerify extends KeyExchange {

        /**
         * Signature bytes, either produced by the sending constructor or read from the peer's
         * message.
         */
        private byte[] signature;

        /**
         * Decides whether the two-byte algorithm identifier is present on the wire and which
         * hashes get signed.
         */
        ProtocolVersion version;

        /**
         * Set only for TLS 1.2 and later; it stays null for earlier versions, where the algorithm
         * follows from the key.
         */
        private SignatureAndHashAlgorithm signatureAlgorithm = null;

        private static final String[] strings = unmask(
                new String[] {"", "", "", "", "", "", "", "", "", "", "", ""}, 98, 102, 22, 34, 19);

        /*
         * Create a CertificateVerify message.
         */
        CertificateVerify(ProtocolVersion version, Transport transport,
                    PrivateKey key, SecretKey master, SecureRandom random,
                    SignatureAndHashAlgorithm signatureAlgorithm
                ) throws GeneralSecurityException {

            // Builds and signs at once: choose the signature object, init with the private key,
            // feed the handshake hashes, then sign.
            this.version = version;
            String algorithm = key.getAlgorithm();
            HandshakeSignature signature =
                null;
            // TLS 1.2 signs with the negotiated algorithm, which the caller must supply as
            // non-null; earlier versions map the key's algorithm through newSignature.
            if (version.value >= ProtocolVersion.TLS12.value) {
                this.signatureAlgorithm = signatureAlgorithm;
                signature = new HandshakeSignature(
                        this.signatureAlgorithm.getAlgorithmName(),
                        version
                    );
            } else {
                signature = newSignature (version, algorithm);
            }
            signature.initSign(key, random);
            // Must come after initSign, because the hashes or messages are fed into the already
            // initialised signature.
            updateSignature(signature, version, transport,
                algorithm, master);
            this.signature = signature.sign();
        }

        /*
         * Parse a CertificateVerify message.
         */
        CertificateVerify(HandshakeInput in,
                        Collection<SignatureAndHashAlgorithm> signatureAlgorithms,
                        ProtocolVersion version) throws IOException {
            // Parses the body: for TLS 1.2 a hash ID and signature ID, then a signature with a
            // 16-bit length prefix.
            this.version = version;
            if (version.value >= ProtocolVersion.TLS12.value) {
                int hashID = in.getInt8();
                int signatureID = in.getInt8();
                try {
                    signatureAlgorithm =
                        SignatureAndHashAlgorithm.valueOf(hashID, signatureID, 0);
                    // A pair the local side did not offer is rejected before the signature bytes
                    // are read.
                    if (!signatureAlgorithms.contains(signatureAlgorithm)) {
                        throw new SSLHandshakeException(strings[0]);
                    }
                } catch (IOException e) {
                    throw e;
                }
            }
            // The signature keeps whatever length its 16-bit prefix gives, including zero.
            signature = in.getBytes16();
        }

        SignatureAndHashAlgorithm getSignatureAlgorithm() {
            return signatureAlgorithm;
        }

        /*
         * Verify a certificate verify message.  Return true/false accordingly,
         * or throw an exception.
         */
        boolean verifySignature(ProtocolVersion version, Transport transport,
                    PublicKey key, SecretKey master
                ) throws GeneralSecurityException {

            // Mirrors the sending constructor step by step, so both sides hash the same bytes; for
            // TLS 1.2 it uses the algorithm parsed from the message, which must not be null.
            String algorithm = key.getAlgorithm();
            HandshakeSignature verify =
                null;
            if (version.value >= ProtocolVersion.TLS12.value) {
                verify = new HandshakeSignature(
                        signatureAlgorithm.getAlgorithmName(),
                        version
                    );
            } else {
                verify = newSignature (version, algorithm);
            }
            verify.initVerify(key);
            updateSignature(verify, version, transport,
                algorithm, master);
            // Returns false on a mismatch; malformed keys or signatures surface as
            // GeneralSecurityException instead.
            return verify.verify(signature);
        }

        private static HandshakeSignature
                newSignature(ProtocolVersion version, String algorithm
                ) throws GeneralSecurityException {

            // Maps the key algorithm to a signature algorithm name for pre-TLS 1.2 versions; any
            // other key algorithm throws SignatureException.
            if (algorithm.equals(strings[7])) {
                return new HandshakeSignature(strings[3], version);
            } else if (algorithm.equals(strings[8])) {
                return new HandshakeSignature(strings[4], version);
            } else if (algorithm.equals(strings[6])) {
                return new HandshakeSignature(strings[5], version);
            }
            throw new SignatureException(strings[2] + algorithm);
        }

        private static void updateSignature(HandshakeSignature sig,
                ProtocolVersion version, Transport trans,
                String algorithm, SecretKey masterKey) throws SignatureException {
            // Keys whose algorithm equals strings[1] sign both the MD5 and the SHA-1 handshake
            // digests; all other keys take the branch that uses SHA-1 only.
            if (algorithm.equals(strings[1])) {
                // Before TLS 1.2 the signed input is digests of the handshake, not the raw
                // messages.
                if (version.value < ProtocolVersion.TLS12.value) {
                    MessageDigest md5Clone =
                        trans.getMD5Clone();
                    MessageDigest shaClone =
                        trans.getSHAClone();
                    // SSLv3 alone turns the plain handshake digests into keyed digests with the
                    // master secret; TLS 1.0/1.1 sign the plain digests.
                    if (version.value < ProtocolVersion.TLS10.value) {
                        updateKeyedDigest(md5Clone, md5Ipad, md5Opad,
                            masterKey);
                        updateKeyedDigest(shaClone, shaIpad, shaOpad,
                            masterKey);
                    }
                    // Both digests go to the signature through setHashes; they are not completed
                    // here.
                    sig.setHashes(md5Clone, shaClone);
                } else {
                    // TLS 1.2 signs the whole message transcript and lets the signature algorithm
                    // do the hashing.
                    sig.update(trans.getMessages());
                }
            } else {
                // other key types sign the SHA digest only
                if (version.value < ProtocolVersion.TLS12.value) {
                    // Only one SHA-1 digest is used, completed here, and its result is passed to
                    // update as the data to be signed.
                    MessageDigest shaClone =
                        trans.getSHAClone();
                    if (version.value < ProtocolVersion.TLS10.value) {
                        updateKeyedDigest(shaClone, shaIpad, shaOpad,
                            masterKey);
                    }
                    sig.update(shaClone.digest());
                } else {
                    sig.update(trans.getMessages());
                }
            }
        }

        /**
         * Two-pass SSLv3 keyed hash: the first pass completes H(key + pad1 + data already in the
         * digest), and the second leaves key + pad2 + inner hash in the digest for the caller to
         * complete.
         */
        static void updateKeyedDigest(MessageDigest digest,
                byte[] padding1, byte[] padding2, SecretKey masterKey) {
            byte[] digestedKey = masterKey.getEncoded();
            digest.update(digestedKey);
            digest.update(padding1);
            // digest() returns the inner hash and resets the digest, so the second pass starts
            // empty.
            byte[] hash = digest.digest();

            digest.update(digestedKey);
            digest.update(padding2);
            digest.update(hash);
        }

        @Override
        int getType()   { return TYPE_CERTIFICATE_VERIFY; }

        @Override
        int getBodyLength() {
            // Two bytes for the signature's length prefix.
            int len = 2;
            // TLS 1.2 adds the hash and signature ID bytes that writeBody writes first.
            if (version.value >= ProtocolVersion.TLS12.value)
                len += SignatureAndHashAlgorithm.sizeInRecord();
            return len + signature.length;
        }

        @Override
        void writeBody(HandshakeOutput out) throws IOException {
            // Field order matches the parsing constructor: algorithm IDs only for TLS 1.2, then
            // the length-prefixed signature.
            if (version.value >= ProtocolVersion.TLS12.value) {
                out.putInt8(signatureAlgorithm.getHashValue());
                out.putInt8(signatureAlgorithm.getSignatureValue());
            }
            out.putBytes16(signature);
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(strings[11]);
            if (debug != null && Debug.isOn(strings[10])) {
                // Only TLS 1.2 messages carry an algorithm name to print; earlier versions print
                // the header line alone.
                if (version.value >= ProtocolVersion.TLS12.value)
                    out.println(strings[9] + signatureAlgorithm.getAlgorithmName());
            }
        }
    }

    /**
     * Has no body, so writing it emits only the four-byte header.
     */
    static final class ServerHelloDone extends KeyExchange {
        /**
         * Header text printed by print().
         */
        private static final String text = unmask(new String[] {""}, 89, 87, 59, 31, 107)[0];

        @Override
        int getType()   { return TYPE_SERVER_HELLO_DONE; }

        ServerHelloDone() {}

        /*
         * Read a server hello done message -- there's nothing in it.
         */
        ServerHelloDone(HandshakeInput in) {
        }

        /**
         * An empty body, so the parsing constructor reads nothing.
         */
        @Override
        int getBodyLength() { return 0; }

        @Override
        void writeBody(HandshakeOutput out) throws IOException { }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(text);
        }
    }

    /**
     * Message in which the server asks the client for a certificate, listing the accepted
     * certificate types, acceptable CA names and, from TLS 1.2, signature algorithms.
     */
    static final class CertificateRequest extends KeyExchange {
        static final int CERT_RSA_SIGN = 1;
        static final int CERT_DSS_SIGN = 2;
        static final int CERT_RSA_FIXED_DH = 3;
        static final int CERT_DSS_FIXED_DH = 4;
        static final int CERT_RSA_EPHEMERAL_DH = 5;
        static final int CERT_DSS_EPHEMERAL_DH = 6;

        /**
         * Codes 64 to 66 are the elliptic-curve certificate types.
         */
        static final int CERT_ECDSA_SIGN = 64;
        static final int CERT_RSA_FIXED_ECDH = 65;
        static final int CERT_ECDSA_FIXED_ECDH = 66;

        /**
         * Type lists offered when sending; the constructor picks one of these shared arrays, which
         * are not copied.
         */
        private static final byte[] rsaDssTypes = {
            (byte)CERT_RSA_SIGN, (byte)CERT_DSS_SIGN
        };
        /**
         * Sent when CryptoProviders reports restricted mode, so the request then lists no
         * certificate types.
         */
        private static final byte[] emptyTypes = { };
        private static final byte[] ecdsaTypes = {
            (byte)CERT_ECDSA_SIGN
        };

        private static final byte[] emptyEccTypes = {};

        /**
         * Certificate type codes as raw bytes, written with an 8-bit length prefix.
         */
        byte[] certificateTypes;
        /**
         * Acceptable CA names, each kept in encoded form.
         */
        DistinguishedName[] authorities;

        ProtocolVersion version;

        /**
         * Copied into a new list in both constructors, so later changes to the caller's collection
         * do not reach this message.
         */
        private Collection<SignatureAndHashAlgorithm> signatureAlgorithms;
        /**
         * Number of wire bytes used by the signature algorithm pairs, excluding the 2-byte prefix;
         * zero before TLS 1.2.
         */
        private int signatureAlgorithmsLength;

        private static final String[] strings = unmask(
                new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""},
                109, 10, 15, 65, 106);

        /*
         * Construct server side request ... saying what authorities
         * we trust.
         */
        CertificateRequest(
                X509Certificate[] trustedCerts, 
                CipherSuite.KeyExchangeAlgorithm keyExchange,
                Collection<SignatureAndHashAlgorithm> signatureAlgorithms,
                ProtocolVersion version
            ) throws IOException {

            // store the acceptable cert authorities
            this.version = version; 
            // One name per trusted certificate, taken from the subject, in the same order as
            // trustedCerts.
            authorities = new DistinguishedName[trustedCerts.length];
            for (int i = 0; i < trustedCerts.length; i++) {
                X500Principal p = trustedCerts[i].getSubjectX500Principal();
                authorities[i] = new DistinguishedName(p);
            }

            // JsseConfig.algorithmType 1 or 2 requests only the ECDSA certificate type; any other
            // value uses RSA and DSS, or no types at all when restricted.
            if (JsseConfig.algorithmType == 1 || JsseConfig.algorithmType == 2) {
                certificateTypes = ecdsaTypes;
            } else {
                certificateTypes =
                    CryptoProviders.isRestricted() ? emptyTypes : rsaDssTypes;
            }

            if (version.value >= ProtocolVersion.TLS12.value) {
                // TLS 1.2 needs at least one signature algorithm; null or empty input throws
                // SSLProtocolException instead of sending an empty list.
                if (signatureAlgorithms != null && !signatureAlgorithms.isEmpty()) {
                    // The length is the record size of one pair times the count; for example, 5
                    // pairs at 2 bytes each give 10.
                    this.signatureAlgorithms = new ArrayList<>(signatureAlgorithms);
                    this.signatureAlgorithmsLength =
                        SignatureAndHashAlgorithm.sizeInRecord() * this.signatureAlgorithms.size();
                } else {
                    throw new SSLProtocolException(strings[22]);
                }
            } else {
                // Earlier versions keep an empty list so that getSignatureAlgorithms never returns
                // null.
                this.signatureAlgorithms = new ArrayList<>();
                this.signatureAlgorithmsLength = 0;
            }
        }

        /*
         * Parse server's cert request.
         */
        CertificateRequest(HandshakeInput in,
                ProtocolVersion version) throws IOException {
            int     len;
            ArrayList<DistinguishedName> ca;

            this.version = version; 
            // Certificate types are read first, with their 8-bit length prefix.
            certificateTypes = in.getBytes8();

            if (version.value >= ProtocolVersion.TLS12.value) {
                // The algorithm list length must cover at least one two-byte pair; below 2 it is
                // rejected at once.
                this.signatureAlgorithmsLength = in.getInt16();
                if (this.signatureAlgorithmsLength < 2)
                    throw new SSLProtocolException(strings[0]); 
                this.signatureAlgorithms = new ArrayList<>();
                int len2 = this.signatureAlgorithmsLength;
                int algorithmValue = 0;
                // Reads pairs while at least 2 bytes remain; an odd length such as 5 reads two
                // pairs and leaves 1, which fails the check below.
                while (len2 > 1) {
                    int hashID = in.getInt8();
                    int signatureID = in.getInt8();
                    // Each pair gets a running position 1, 2, 3 and so on, in the order received,
                    // passed to valueOf.
                    algorithmValue++;
                    SignatureAndHashAlgorithm signatureAlgorithm =
                        SignatureAndHashAlgorithm.valueOf(hashID, signatureID, algorithmValue);
                    signatureAlgorithms.add(signatureAlgorithm);
                    len2 -= 2;
                }
                if (len2 != 0) {
                    throw new SSLProtocolException(strings[1]);
                }
            } else {
                this.signatureAlgorithms = new ArrayList<>();
                this.signatureAlgorithmsLength = 0;
            }

            // The 16-bit total of all CA entries; each entry carries its own 2-byte length.
            len = in.getInt16();
            ca = new ArrayList<>();
            // At least 3 bytes are needed for another entry: the 2-byte length and at least one
            // byte of name.
            while (len >= 3) {
                DistinguishedName dn =
                    new DistinguishedName(in);
                ca.add(dn);
                // Subtracts the full entry size including its prefix, so an entry that runs past
                // the total leaves len negative.
                len -= dn.getEncodedLength();
            }
            // Any leftover of 1 or 2 bytes, or a negative value, means the lengths do not add up,
            // and the message is rejected.
            if (len != 0) {
                throw new SSLProtocolException(strings[2]);
            }
            authorities = ca.toArray(
                    new DistinguishedName[ca.size()]
                );
        }

        /*
         * Return the CAs as principals, for use in cert chain validation.
         */
        X500Principal[] getAuthorityPrincipals() throws IOException {
            X500Principal[] ret;

            // Converts each stored name, which throws SSLProtocolException if one does not decode.
            ret = new X500Principal [authorities.length];
            for (int i = 0; i < authorities.length; i++) {
                ret [i] = authorities[i].toPrincipal();
            }
            return ret;
        }

        /*
         * Return the supported signature algorithms from CertificateRequest
         */
        Collection<SignatureAndHashAlgorithm> getSignatureAlgorithms() {
            // Returns the stored list itself; it is empty before TLS 1.2.
            return signatureAlgorithms;
        }

        @Override
        int getType()   { return TYPE_CERTIFICATE_REQUEST; }

        @Override
        int getBodyLength() {
            // One byte for the certificate type count plus the type bytes themselves.
            int len = 1 + certificateTypes.length;

            // The 2-byte length of the CA list, which is always present even when the list is
            // empty.
            len += 2;

            // TLS 1.2 adds the algorithm pairs and their 2-byte prefix.
            if (version.value >= ProtocolVersion.TLS12.value) {
                len += this.signatureAlgorithmsLength + 2;
            }

            // Each CA entry counts 2 length bytes plus its encoding; for example, a 90-byte name
            // adds 92.
            for (int i = 0; i < authorities.length; i++) {
                len += authorities[i].getEncodedLength();
            }
            return len;
        }

        @Override
        void writeBody(HandshakeOutput out) throws IOException {
            out.putBytes8(certificateTypes);

            if (version.value >= ProtocolVersion.TLS12.value) {
                out.putInt16(this.signatureAlgorithmsLength);
                for (SignatureAndHashAlgorithm signatureAlgorithm : signatureAlgorithms) {
                    out.putInt8(signatureAlgorithm.getHashValue());
                    out.putInt8(signatureAlgorithm.getSignatureValue());
                }
            }

            // The CA list prefix holds the sum of all entry sizes, prefixes included, which is the
            // same total the parser subtracts down to zero.
            int dnLen = 0;
            for (int i = 0; i < authorities.length; i++)  {
                dnLen += authorities[i].getEncodedLength();
            }
            out.putInt16(dnLen);

            for (int i = 0; i < authorities.length; i++) {
                authorities[i].write(out);
            }
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(strings[4]);

            // The detailed breakdown prints only when the debug option strings[12] is on.
            if (debug != null && Debug.isOn(strings[12])) {
                out.print(strings[13]);
                for (int i = 0; i < certificateTypes.length; i++) {
                    // Maps each known certificate type code to its name for the debug listing.
                    switch (certificateTypes[i]) {
                    case CERT_RSA_SIGN:
                        out.print(strings[21]);
                        break;
                    case CERT_DSS_SIGN:
                        out.print(strings[8]);
                        break;
                    case CERT_RSA_FIXED_DH:
                        out.print(strings[17]);
                        break;
                    case CERT_DSS_FIXED_DH:
                        out.print(strings[16]);
                        break;
                    case CERT_RSA_EPHEMERAL_DH:
                        out.print(strings[9]);
                        break;
                    case CERT_DSS_EPHEMERAL_DH:
                        out.print(strings[11]);
                        break;
                    case CERT_ECDSA_SIGN:
                        out.print(strings[14]);
                        break;
                    case CERT_RSA_FIXED_ECDH:
                        out.print(strings[6]);
                        break;
                    case CERT_ECDSA_FIXED_ECDH:
                        out.print(strings[20]);
                        break;
                    default:
                        // An unknown code prints both as a signed byte and as 0 to 255; for
                        // example, byte 0x80 shows as -128 and 128.
                        out.print(strings[15] + certificateTypes[i]);
                        out.print(strings[18] + (certificateTypes[i] & 0xFF));
                        break;
                    }
                    // A separator goes between entries but not after the last one.
                    if (i != certificateTypes.length - 1) {
                        out.print(strings[5]);
                    }
                }
                out.println();

                // Builds a separated list of algorithm names, with the separator put before each
                // entry after the first.
                if (version.value >= ProtocolVersion.TLS12.value) {
                    StringBuffer signatureAlgorithmsString = new StringBuffer();
                    boolean sigFirst = true;
                    for (SignatureAndHashAlgorithm signatureAlgorithm : signatureAlgorithms) {
                        if (sigFirst) {
                            sigFirst = false;
                            signatureAlgorithmsString.append(
                                signatureAlgorithm.getAlgorithmName());
                        } else {
                            signatureAlgorithmsString.append(strings[3]
                                + signatureAlgorithm.getAlgorithmName());
                        }
                    }
                    out.println(strings[10]
                        + signatureAlgorithmsString);
                }

                out.println(strings[19]);
                // An empty CA list prints a fixed note instead of names.
                if (authorities.length == 0) {
                    out.println(strings[7]);
                } else {
                    for (int i = 0; i < authorities.length; i++) {
                        authorities[i].print(out);
                    }
                }
            }
        }
    }

    /**
     * A certificate authority name, kept in its encoded form.
     */
    static final class DistinguishedName {
        /**
         * Encoded name bytes without the 2-byte wire length prefix.
         */
        byte[] encoded;
        
        /*
         * Read a DN from the input stream.
         */
        DistinguishedName(HandshakeInput in) throws IOException {
            encoded = in.getBytes16();
        }

        /*
         * Construct a DN from a principal.
         */
        DistinguishedName(X500Principal p) {
            encoded = p.getEncoded();
        }

        /*
         * Return the DN as a principal.
         */
        X500Principal toPrincipal() throws IOException {
            // Decoding happens only when asked, so a malformed name is found here and not while
            // parsing.
            try {
                return new X500Principal(encoded);
            } catch (IllegalArgumentException e) {
                // The decode failure becomes an SSLProtocolException that keeps the original
                // exception as its cause.
                throw (SSLProtocolException)
                    new SSLProtocolException(e.getMessage()).initCause(e);
            }
        }
        
        /*
         * Return the number of bytes comprising the encoding of this DN.
         */
        int getEncodedLength() {
            // Includes the 2-byte length prefix that write() adds, so CertificateRequest sizes
            // match the wire form.
            return 2 + encoded.length;
        }

        void write(HandshakeOutput out)
        throws IOException {
            // Writes the name with its 16-bit length prefix, the same layout the reading
            // constructor expects.
            out.putBytes16(encoded);
        }

        void print(PrintStream out) throws IOException {
            X500Principal p;

            // Unlike toPrincipal, a malformed encoding here raises IllegalArgumentException
            // unchanged.
            p = new X500Principal(encoded);
            out.println("" + p.toString() + "");
        }
    }

    /**
     * Server key exchange for ECDH: a named curve, the server's public point and an optional
     * signature over the nonces and those parameters.
     */
    static final class ECDHServerKeyExchange extends ServerKeyExchange {

        // constants for ECCurveType
        private static final int EXPLICIT_PRIME = 1;
        private static final int EXPLICIT_CHAR2 = 2;
        private static final int NAMED_CURVE = 3;

        /**
         * Wire identifier of the curve, written as two bytes after the curve type.
         */
        private int namedCurve;     // id of the named curve
        /**
         * Public point in the form written to the wire and used as signature input.
         */
        private byte[] encodedPoint;
        private byte[] signature;

        /**
         * Public key built from the curve parameters and point, returned by getPublicKey.
         */
        private ECPublicKey publicKey;

        ProtocolVersion version;
        private SignatureAndHashAlgorithm signatureAlgorithm;

        private static final String[] strings = unmask(
                new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""},
                40, 87, 31, 42, 29);

        ECDHServerKeyExchange(ECDHKeyParams kParams, PrivateKey signingKey,
                byte[] clntNonce, byte[] svrNonce, SecureRandom rand,
                SignatureAndHashAlgorithm signatureAlgorithm,
                ProtocolVersion version
            ) throws GeneralSecurityException {

            // Sending side: the key params supply the public key, which is encoded and signed
            // here.
            this.version = version; 

            publicKey = (ECPublicKey)kParams.getPublicKey();
            ECParameterSpec params = publicKey.getParams();
            ECPoint point = publicKey.getW();
            // The point is encoded on the key's own curve, and the curve index is looked up from
            // the same parameters.
            encodedPoint = CryptoProviders.encodePoint(point, params.getCurve());
            namedCurve = SupportedCurves.getCurveIndex(params);

            // With no signing key the message stays unsigned, signature remains null, and the body
            // omits the signature fields.
            if (signingKey == null) {
                return;     // unauthenticated, no need to sign
            }

            HandshakeSignature sig =
                null;
            // TLS 1.2 uses the given algorithm; earlier versions derive the algorithm from the
            // signing key.
            if (version.value >= ProtocolVersion.TLS12.value) {
                this.signatureAlgorithm = signatureAlgorithm;
                sig = new HandshakeSignature(
                            this.signatureAlgorithm.getAlgorithmName(),
                            version
                        );
            } else {
                String algorithm = signingKey.getAlgorithm();
                sig = newSignature(algorithm, version);
            }

            // Unlike the DH and RSA messages, signing here is initialised without the SecureRandom
            // parameter.
            sig.initSign(signingKey);
            // The parameters must be set before this call, because updateSignature reads
            // namedCurve and encodedPoint.
            updateSignature(sig, clntNonce, svrNonce);
            signature = sig.sign();
        }

        /*
         * Parse an ECDH server key exchange message.
         */
        ECDHServerKeyExchange(HandshakeInput in, PublicKey signingKey,
                byte[] clntNonce, byte[] svrNonce,
                Collection<SignatureAndHashAlgorithm> signatureAlgorithms,
                ProtocolVersion version
                ) throws IOException, GeneralSecurityException {
            this.version = version;
            // read params: ECCurveType
            int curveType = in.getInt8();

            // Only named curves are accepted: the ID must be supported, map to an OID and yield
            // curve parameters, or an SSLHandshakeException names the failing value.
            ECParameterSpec parameters;
            switch (curveType) {
                case NAMED_CURVE:
                    // Read the named curve
                    namedCurve = in.getInt16();
                    if (!SupportedCurves.isSupported(namedCurve)) {
                        throw new SSLHandshakeException(
                            strings[10] + namedCurve);
                    }
                    String oid = SupportedCurves.getCurveOid(namedCurve);
                    if (oid == null) {
                        throw new SSLHandshakeException(
                            strings[11] + namedCurve);
                    }

                    parameters = CryptoProviders.getECParameterSpec(oid);
                    if (parameters == null) {
                        throw new SSLHandshakeException(
                            strings[14] + oid);
                    }
                    break;

                // Explicit curve encodings are listed only so they fall into the same rejection as
                // unknown types.
                case EXPLICIT_PRIME:
                case EXPLICIT_CHAR2:
                default:
                    throw new SSLHandshakeException(
                        strings[13] + curveType);
            }

            // read the public value
            encodedPoint = in.getBytes8();
            // The point is decoded against the named curve and turned into an EC public key with a
            // KeyFactory.
            ECPoint point =
                CryptoProviders.decodePoint(encodedPoint, parameters.getCurve());
            KeyFactory factory = CryptoProviders.getKeyFactory(strings[15]);
            publicKey = (ECPublicKey)factory.generatePublic(
                        new ECPublicKeySpec(point, parameters));

            // read the signature and hash algorithm
            if (signingKey == null) {
                // Unauthenticated exchange: nothing follows the point in the message, and no
                // signature is checked.
                return;
            }

            // TLS 1.2 reads the algorithm pair and rejects any pair that was not offered, before
            // reading the signature.
            if (version.value >= ProtocolVersion.TLS12.value) {
                int hashID = in.getInt8();
                int signatureID = in.getInt8();
                try {
                    signatureAlgorithm =
                        SignatureAndHashAlgorithm.valueOf(hashID, signatureID, 0);
                    if (!signatureAlgorithms.contains(signatureAlgorithm)) {
                        throw new SSLHandshakeException(strings[16]);
                    }
                } catch (IOException e) {
                    throw e;
                }
            }

            // The signature is checked at once in the constructor, so a successfully built object
            // has been verified.
            signature = in.getBytes16();
            HandshakeSignature sig =
                null;
            if (version.value >= ProtocolVersion.TLS12.value) {
                sig = new HandshakeSignature(
                        signatureAlgorithm.getAlgorithmName(),
                        version
                    );
            } else {
                String algorithm = signingKey.getAlgorithm();
                sig = newSignature(algorithm, version);
            }

            sig.initVerify(signingKey);
            updateSignature(sig, clntNonce, svrNonce);
            // A signature that does not verify throws SSLKeyException, so parsing never returns an
            // unverified signed message.
            if (sig.verify(signature) == false) {
                throw new SSLKeyException(strings[12]);
            }
        }

        /*
         * Get the ephemeral EC public key encoded in this key exchange.
         */
        ECPublicKey getPublicKey() {
            return publicKey;
        }

        private static HandshakeSignature newSignature(String algorithm,
                ProtocolVersion version) throws NoSuchAlgorithmException {

            // Maps a pre-TLS 1.2 key algorithm to a signature name; anything else throws
            // NoSuchAlgorithmException.
            if (algorithm.equals(strings[2])) {
                return new HandshakeSignature(strings[4], version);
            } else if (algorithm.equals(strings[0])) {
                return new HandshakeSignature(strings[3], version);
            }
            throw new NoSuchAlgorithmException(strings[1]);
        }

        private void updateSignature(HandshakeSignature sig, byte clntNonce[],
                byte svrNonce[]) throws SignatureException {

            // The signed input is the client nonce, the server nonce and then the parameters
            // exactly as writeBody lays them out.
            sig.update(clntNonce);
            sig.update(svrNonce);

            // The curve type byte, which is always the named-curve value because no other type is
            // produced or accepted.
            sig.update((byte)NAMED_CURVE);
            // Big-endian two-byte curve ID; for example, 23 becomes 0x00 then 0x17.
            sig.update((byte)(namedCurve >> 8));
            sig.update((byte)namedCurve);

            // One length byte before the point, matching the 8-bit prefix written by putBytes8.
            sig.update((byte)encodedPoint.length);
            sig.update(encodedPoint);
        }

        @Override
        int getBodyLength() {
            // The signature part counts its 2-byte length prefix, plus 2 ID bytes for TLS 1.2, and
            // is zero when unsigned.
            int len = 0;
            if (signature != null) {
                len = 2 + signature.length;
                if (version.value >= ProtocolVersion.TLS12.value)
                   len += SignatureAndHashAlgorithm.sizeInRecord();
            }
            // Four bytes hold the curve type (1), curve ID (2) and point length (1); an unsigned
            // message with a 65-byte point gives 69.
            return 4 + encodedPoint.length + len;
        }

        @Override
        void writeBody(HandshakeOutput out) throws IOException {

            // Field order must match updateSignature, so the peer verifies exactly the bytes it
            // receives.
            out.putInt8(NAMED_CURVE);
            out.putInt16(namedCurve);
            out.putBytes8(encodedPoint);
            // Signature fields are written only when a signature was made.
            if (signature != null) {
                if (version.value >= ProtocolVersion.TLS12.value) {
                    out.putInt8(signatureAlgorithm.getHashValue());
                    out.putInt8(signatureAlgorithm.getSignatureValue());
                }
                out.putBytes16(signature);
            }
        }

        /*
         * Print out the ephemeral ECDH public key.
         */
        @Override
        void print(PrintStream out) throws IOException {
            out.println(strings[7]);
            if (debug != null && Debug.isOn(strings[8])) {
                // Distinguishes unsigned messages from signed ones in the debug output.
                if (signature == null) {
                    out.println(strings[5]);
                } else {
                    if (version.value >= ProtocolVersion.TLS12.value) {
                       out.println(strings[9]
                           + signatureAlgorithm.getAlgorithmName());
                    }
                }
                out.println(strings[6] + publicKey);
            }
        }
    }

    /**
     * Server key exchange for Diffie-Hellman: prime, generator and server public value, each as
     * unsigned big-endian bytes, with an optional signature.
     */
    static final class DHServerKeyExchange extends ServerKeyExchange {
        /**
         * Stored without a sign byte, so they can be written as they are and read back with signum
         * 1.
         */
        private byte[] dhP;
        private byte[] dhG;
        private byte[] dhYs;
        private byte[] signature;

        /**
         * Set by the unsigned parsing constructor; the other constructors do not assign it.
         */
        private boolean ephemeral;

        /**
         * Chooses whether algorithm IDs appear before the signature.
         */
        ProtocolVersion version;
        private SignatureAndHashAlgorithm signatureAlgorithm;

        private static final String[] strings = unmask(
                new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""},
                75, 42, 119, 75, 46);

        /**
         * Unsigned form: the parameters are set and signature stays null, so the body ends after
         * the public value.
         */
        DHServerKeyExchange(DHKeyParams kParams, ProtocolVersion version) {
            this.version = version;
            this.signatureAlgorithm = null;
            setParams(kParams);
            signature = null;
        }

        /**
         * Signed form: the parameters are stored first, because updateSignature signs the stored
         * bytes.
         */
        DHServerKeyExchange(DHKeyParams kParams, PrivateKey signingKey,
                byte[] clntNonce, byte[] svrNonce,
                SecureRandom rand,
                SignatureAndHashAlgorithm signatureAlgorithm,
                ProtocolVersion version
            ) throws GeneralSecurityException {

            this.version = version; 

            setParams(kParams);

            HandshakeSignature sig =
                null;

            // TLS 1.2 signs with the given algorithm, which must be non-null.
            if (version.value >= ProtocolVersion.TLS12.value) {
                this.signatureAlgorithm = signatureAlgorithm;
                sig = new HandshakeSignature(
                            signatureAlgorithm.getAlgorithmName(),
                            version
                        );
            } else {
                // Before TLS 1.2 no algorithm IDs are sent; a key whose algorithm matches
                // strings[8], ignoring case, uses strings[7], and every other key uses strings[9].
                this.signatureAlgorithm = null;
                String algorithm = signingKey.getAlgorithm();
                if (algorithm.equalsIgnoreCase(strings[8])) {
                    sig = new HandshakeSignature(strings[7]);
                } else {
                    sig = new HandshakeSignature(strings[9]);
                }
            }

            // Unlike the ECDH message, signing here is seeded with the caller's SecureRandom.
            sig.initSign(signingKey, rand);
            updateSignature(sig, clntNonce, svrNonce);
            signature = sig.sign();
        }

        /**
         * Parses an unsigned message: three 16-bit-prefixed values, checked together as a DH
         * public key before the object is kept.
         */
        DHServerKeyExchange(HandshakeInput in, ProtocolVersion version,
                boolean ephemeral)
                        throws IOException, GeneralSecurityException {
            this.version = version;
            signatureAlgorithm = null;
            dhP = in.getBytes16();
            dhG = in.getBytes16();
            dhYs = in.getBytes16();
            // Each byte array is read as a positive number, so a leading 0xFF byte counts as large
            // rather than negative.
            KeyUtil.validate(new DHPublicKeySpec(
                new BigInteger(1, dhYs),
                new BigInteger(1, dhP),
                new BigInteger(1, dhG)));
            // No signature is read, so the body must end after the public value.
            signature = null;
            this.ephemeral = ephemeral;
        }

        /*
         * Parse a signed DH server key exchange message.  The server
         * signs the nonces and the parameters, and the signature is
         * checked here against the given signing key.
         */
        DHServerKeyExchange(HandshakeInput in, PublicKey signingKey,
                byte[] clntNonce, byte[] svrNonce, int messageSize,
                Collection<SignatureAndHashAlgorithm> signatureAlgorithms,
                ProtocolVersion version,
                boolean ephemeral) throws IOException, GeneralSecurityException {
            this.version = version;

            // Reads and validates the same three values as the unsigned form before the signature
            // fields.
            dhP = in.getBytes16();
            dhG = in.getBytes16();
            dhYs = in.getBytes16();
            KeyUtil.validate(new DHPublicKeySpec(
                new BigInteger(1, dhYs),
                new BigInteger(1, dhP),
                new BigInteger(1, dhG)));

            // TLS 1.2 reads the hash and signature IDs and rejects any pair the local side did not
            // offer.
            if (version.value >= ProtocolVersion.TLS12.value) {
                int hashID = in.getInt8();
                int signatureID = in.getInt8();
                try {
                    signatureAlgorithm =
                        SignatureAndHashAlgorithm.valueOf(hashID, signatureID, 0);
                    if (!signatureAlgorithms.contains(signatureAlgorithm)) {
                        throw new SSLHandshakeException(strings[6]);
                    }
                } catch (IOException e) {
                    throw e;
                }
            } else {
                // Earlier versions carry no IDs, so the field stays null and getBodyLength adds no
                // ID bytes.
                signatureAlgorithm = null;
            }

            // The received signature is kept only in this local variable, so the object's
            // signature field stays null after parsing.
            byte[] receivedSignature = in.getBytes16();

            String algorithm = signingKey.getAlgorithm();
            HandshakeSignature sig = null;
            
            // Before TLS 1.2 the verifier is chosen from the key algorithm, strings[4] or
            // strings[5]; any other key type throws SSLKeyException.
            if (version.value >= ProtocolVersion.TLS12.value) {
                sig = new HandshakeSignature(
                        signatureAlgorithm.getAlgorithmName(),
                        version
                    );
            } else {
                if (algorithm.equals(strings[4])) {
                    sig = new HandshakeSignature(strings[1]);
                } else if (algorithm.equals(strings[5])) {
                    sig = new HandshakeSignature(strings[2]);
                } else {
                    throw new SSLKeyException(strings[3]);
                }
            }

            // Verification runs over the nonces and the bytes just read, in the same order the
            // signer used.
            sig.initVerify(signingKey);
            updateSignature(sig, clntNonce, svrNonce);
            // A failed check throws SSLKeyException, so the constructor returns only after the
            // signature has verified.
            if (sig.verify(receivedSignature) == false) {
                throw new SSLKeyException(strings[0]);
            }
        }

        /**
         * Rebuilds the value from the stored bytes as a positive number on each call.
         */
        BigInteger getDhP() {
            return new BigInteger(1, dhP);
        }

        BigInteger getDhG() {
            return new BigInteger(1, dhG);
        }

        BigInteger getDhYs() {
            return new BigInteger(1, dhYs);
        }

        /*
         * Update sig with: clnt_nonce + svr_nonce + server_params
         */
        private void updateSignature(HandshakeSignature sig, byte clntNonce[],
                byte svrNonce[]) throws SignatureException {

            sig.update(clntNonce);
            sig.update(svrNonce);

            // Each value is preceded by its length as two big-endian bytes, the same layout
            // putBytes16 writes; for example, a 256-byte prime adds 0x01 then 0x00.
            int tmp;
            tmp = dhP.length;
            // The shift gives the high byte, and the mask on the next line gives the low byte.
            sig.update((byte)(tmp >> 8));
            sig.update((byte)(tmp & 0x0ff));
            sig.update(dhP);

            tmp = dhG.length;
            sig.update((byte)(tmp >> 8));
            sig.update((byte)(tmp & 0x0ff));
            sig.update(dhG);

            tmp = dhYs.length;
            sig.update((byte)(tmp >> 8));
            sig.update((byte)(tmp & 0x0ff));
            sig.update(dhYs);
        }

        /**
         * Stores each value without a leading zero byte, so the lengths signed and sent are the
         * minimal unsigned sizes.
         */
        private void setParams(DHKeyParams kParams) {
            dhP = toUnsignedBytes(kParams.getModulus());
            dhG = toUnsignedBytes(kParams.getBase());
            dhYs = toUnsignedBytes(kParams.getPublicValue());
        }

        @Override
        int getBodyLength() {
            // Each value adds 2 prefix bytes; for example, p of 256 bytes, g of 1 and Ys of 256
            // give 519 before any signature.
            int len = 2 + dhP.length + 2 + dhG.length + 2 + dhYs.length;
            // A signature adds 2 length bytes plus its bytes, and 2 more ID bytes for TLS 1.2.
            if (signature != null) {
                if (version.value >= ProtocolVersion.TLS12.value) {
                    len += SignatureAndHashAlgorithm.sizeInRecord();
                }
                len += (2 + signature.length);
            }
            return len;
        }

        @Override
        void writeBody(HandshakeOutput out) throws IOException {

            // Writes the same prefixed sequence that updateSignature feeds the signer.
            out.putBytes16(dhP);
            out.putBytes16(dhG);
            out.putBytes16(dhYs);
            // When signature is null, which includes parsed messages, no signature fields are
            // written.
            if (signature != null) {
                if (version.value >= ProtocolVersion.TLS12.value) {
                    out.putInt8(signatureAlgorithm.getHashValue());
                    out.putInt8(signatureAlgorithm.getSignatureValue());
                }
                out.putBytes16(signature);
            }
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(strings[17]);
            // Prints the three values and the signature status only when the debug option
            // strings[15] is on.
            if (debug != null && Debug.isOn(strings[15])) {
                Debug.println(out, strings[13], dhP);
                Debug.println(out, strings[12], dhG);
                Debug.println(out, strings[10], dhYs);
                if (signature == null) {
                    out.println(strings[16]);
                } else {
                    if (version.value >= ProtocolVersion.TLS12.value) {
                        out.println(strings[14] + signatureAlgorithm.getAlgorithmName());
                    }
                    out.println(strings[11]);
                }
            }
        }
    }

    /**
     * Server key exchange carrying an ephemeral RSA public key: modulus, exponent and a signature
     * over the nonces and those two values.
     */
    static final class RSAServerKeyExchange extends ServerKeyExchange {
        private byte[] modulus;
        private byte[] exponent;
        /**
         * One signature object serves both directions: the sending constructor initialises it for
         * signing, and verifySignature re-initialises it for verifying.
         */
        private HandshakeSignature signer;
        private byte[] signature;

        private static final String[] strings = unmask(
                new String[] {"", "", "", "", "", "", "", "", "", ""}, 77, 125, 38, 36, 88);

        /**
         * The signed input is the two nonces, then the modulus and the exponent, each after a
         * two-byte big-endian length, as writeBody lays them out.
         */
        private void updateSignature(byte clntNonce[], byte svrNonce[])
        throws SignatureException {
            signer.update(clntNonce);
            signer.update(svrNonce);
            int tmp;
            // For example, a 128-byte modulus is preceded by 0x00 and then 0x80.
            tmp = modulus.length;
            signer.update((byte)(tmp >> 8)); signer.update((byte)(tmp & 0x0ff));
            signer.update(modulus);
            tmp = exponent.length;
            signer.update((byte)(tmp >> 8)); signer.update((byte)(tmp & 0x0ff));
            signer.update(exponent);
        }

        /**
         * Builds and signs the message at once; the nonces are taken from the random bytes of the
         * two RandomAdapter objects.
         */
        RSAServerKeyExchange(PublicKey ephemeralKey,
            PrivateKey signingKey, RandomAdapter clntNonce,
            RandomAdapter svrNonce, SecureRandom rand) throws GeneralSecurityException {

            // The ephemeral key is converted to a spec so that its modulus and exponent can be
            // stored as minimal unsigned bytes.
            RSAPublicKeySpec rsaKey =
                        CryptoProviders.getRSAPublicKeySpec(ephemeralKey);
            modulus = toUnsignedBytes(rsaKey.getModulus());
            exponent = toUnsignedBytes(rsaKey.getPublicExponent());

            String algorithm = signingKey.getAlgorithm();

            // A signing key whose algorithm matches strings[5], ignoring case, uses strings[4];
            // every other key uses strings[3].
            if (algorithm.equalsIgnoreCase(strings[5])) {
                signer = new HandshakeSignature(strings[4]);
            } else {
                signer = new HandshakeSignature(strings[3]);
            }
            // Signing is seeded with the caller's SecureRandom.
            signer.initSign(signingKey, rand);
            // Must run after the modulus and exponent are set, because both are signed.
            updateSignature(clntNonce.randomBytes, svrNonce.randomBytes);
            signature = signer.sign();
        }

        /**
         * Parsing only reads the fields; the signature is not checked until verifySignature is
         * called with the same key.
         */
        RSAServerKeyExchange(HandshakeInput in, PublicKey signingKey)
                throws IOException, NoSuchAlgorithmException {
            // The verifier type is fixed here: strings[1] for DSA keys and strings[0] for all
            // others.
            if (signingKey instanceof DSAPublicKey) {
                signer = new HandshakeSignature(strings[1]);
            } else {
                signer = new HandshakeSignature(strings[0]);
            }
            // Three 16-bit-prefixed fields with no algorithm IDs, for any protocol version.
            modulus = in.getBytes16();
            exponent = in.getBytes16();
            signature = in.getBytes16();
        }

        /**
         * Rebuilds the RSA key from the stored unsigned bytes each time it is called.
         */
        PublicKey getPublicKey() {
            try {
                KeyFactory factory = CryptoProviders.getKeyFactory(strings[2]);
                return factory.generatePublic(new RSAPublicKeySpec(
                        new BigInteger(1, modulus),
                        new BigInteger(1, exponent)));
            } catch (Exception e) {
                // Any failure, including a malformed modulus, becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }

        /**
         * Re-initialises the shared signer for verification and feeds the same bytes as signing;
         * returns false on a mismatch.
         */
        boolean verifySignature(PublicKey signingKey,
                RandomAdapter clntNonce, RandomAdapter svrNonce)
        throws GeneralSecurityException {

            signer.initVerify(signingKey);
            updateSignature(clntNonce.randomBytes, svrNonce.randomBytes);
            return signer.verify(signature);
        }

        @Override
        int getBodyLength() {
            // Three length prefixes of 2 bytes each plus the field bytes; the signature is always
            // present.
            return 2 + modulus.length + 2 + exponent.length
                + 2 + signature.length;
        }

        @Override
        void writeBody(HandshakeOutput out)
            throws IOException {

            // Order must match updateSignature and the parsing constructor.
            out.putBytes16(modulus);
            out.putBytes16(exponent);
            out.putBytes16(signature);
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(strings[9]);
            // Prints the modulus and exponent only when the debug option strings[6] is on.
            if (debug != null && Debug.isOn(strings[6])) {
                Debug.println(out, strings[7], modulus);
                Debug.println(out, strings[8], exponent);
            }
        }
    }

    /**
     * Shared parent of the DH, ECDH and RSA server key exchanges, giving all three the same
     * message type.
     */
    abstract static class ServerKeyExchange extends KeyExchange {
        @Override
        int getType() { return TYPE_SERVER_KEY_EXCHANGE; }
    }

    /*
     * Holds one certificate, or a chain of X.509 certificates.
     */
    static final class Certificate extends KeyExchange {
        /**
         * Certificate chain in the order given or received; getCertificates returns a copy of this
         * array.
         */
        private X509Certificate[] certs;
        /**
         * Cached encodings filled by the first getBodyLength call, with one entry per certificate
         * in chain order.
         */
        private List<byte[]> encodedCerts;
        /**
         * Cached body length, valid only once encodedCerts is non-null.
         */
        private int length;

        private static final String[] strings = unmask(
                new String[] {"", "", "", "", "", "", "", ""}, 2, 28, 119, 112, 56);

        @Override
        int getType()   { return TYPE_CERTIFICATE; }

        /**
         * Keeps the caller's array itself, not a copy.
         */
        Certificate(X509Certificate certs [])
        {
            this.certs = certs;
        }

        /**
         * Parses a 24-bit total length, then certificates each with their own 24-bit length, until
         * the total is used up.
         */
        Certificate(HandshakeInput in) throws IOException {
            int total = in.getInt24();
            List<java.security.cert.Certificate> v;
            // The factory is created on the first certificate only, so an empty list never needs
            // the factory or its provider.
            CertificateFactory cf = null;

            v = new ArrayList<>(4);

            // The loop ends once total is zero or below; an overrun is not rejected.
            while (total > 0) {

                // Get and check length of one cert ...
                byte buf [] = in.getBytes24();
                // Each entry uses 3 prefix bytes plus its body; for example, a 900-byte
                // certificate takes 903 from the total.
                total -= (3 + buf.length);

                try {
                    // Created with the type strings[6] and the provider strings[7].
                    if (cf == null) {
                        cf = CertificateFactory.getInstance(strings[6], strings[7]);
                    }
                    v.add(cf.generateCertificate(
                            new ByteArrayInputStream(buf)));
                } catch (CertificateException e) {
                    // Certificate parse errors become SSLProtocolException, and a missing provider
                    // becomes SSLException, each keeping its cause.
                    throw (SSLProtocolException) new SSLProtocolException(
                        e.getMessage()).initCause(e);
                } catch (NoSuchProviderException nspe) {
                    throw (SSLException) new SSLException(
                        nspe.getMessage()).initCause(nspe);
                }
            }

            // Copies the parsed list into an X509Certificate array.
            certs = v.toArray(new X509Certificate[v.size()]);
        }

        @Override
        int getBodyLength() {
            // Encodes every certificate once and caches the result, so later calls and writeBody
            // reuse the same bytes.
            if (encodedCerts == null) {
                // Three bytes for the outer list length.
                int len = 3;
                encodedCerts = new ArrayList<>(certs.length);

                try {
                    for (X509Certificate cert : certs) {
                        byte[] encoded = cert.getEncoded();
                        encodedCerts.add(encoded);
                        // Each certificate adds 3 prefix bytes; for example, certificates of 1000
                        // and 500 bytes give 3 + 1003 + 503 = 1509.
                        len += encoded.length + 3;
                    }
                } catch (CertificateEncodingException e) {
                    // The cache is cleared on failure, so a later call starts encoding from the
                    // beginning.
                    encodedCerts = null;
                    throw new RuntimeException(strings[5], e);
                }
                length = len;
            }
            return length;
        }

        @Override
        void writeBody(HandshakeOutput out) throws IOException {
            // The list length excludes its own 3 bytes; in the example above it is 1506. This call
            // also fills encodedCerts before the loop below.
            out.putInt24(getBodyLength() - 3);

            // Each certificate goes out with its 24-bit prefix, in chain order.
            for (byte[] b : encodedCerts) {
                out.putBytes24(b);
            }
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(strings[3]);

            if (debug != null && Debug.isOn(strings[4])) {
                // Prints each certificate with its index only when the debug option strings[4] is
                // on.
                for (int i = 0; i < certs.length; i++) {
                    out.println(strings[2] + i + strings[1]
                                    + certs[i]);
                }
                out.println(strings[0]);
            }
        }

        /**
         * The clone is a new array holding the same certificate objects, so callers cannot reorder
         * the stored chain.
         */
        X509Certificate [] getCertificates() {
            return certs.clone();
        }
    }

    /**
     * ServerHello message; the no-argument constructor leaves the fields for the caller to fill
     * before writing.
     */
    static final class ServerHello extends KeyExchange {
        ProtocolVersion version;
        RandomAdapter random;
        SessionId sessionId;
        CipherSuite cipherSuite;
        byte compression_method;
        /**
         * Starts empty, so the length computed in the parsing constructor counts no extensions
         * until they have been read.
         */
        HelloExtensions extensions = new HelloExtensions();
        int reserved;

        private static final String[] strings = unmask(
                new String[] {"", "", "", "", "", "", ""}, 22, 110, 11, 98, 37);

        @Override
        int getType() { return TYPE_SERVER_HELLO; }

        /**
         * Fields must all be set before getBodyLength or writeBody, which dereference them.
         */
        ServerHello() {}

        /*
         * Parse a ServerHello message; extensions are read only when
         * the message is longer than its fixed part.
         */
        ServerHello(HandshakeInput in, int messageLength) throws IOException {
            // Reads version, 32-byte random, session ID, cipher suite and compression method, in
            // wire order.
            version = ProtocolVersion.valueOf(in.getInt8(), in.getInt8());
            random = new RandomAdapter(in);
            sessionId = new SessionId(in.getBytes8());
            // The session ID is checked against the version just read.
            sessionId.validate(version);
            // The cipher suite arrives as two bytes, high byte first.
            cipherSuite = CipherSuite.valueOf(in.getInt8(), in.getInt8());
            compression_method = (byte)in.getInt8();
            // If the fixed part, computed with the default extensions, is shorter than
            // messageLength, the remaining bytes are parsed as extensions.
            if (getBodyLength() != messageLength) {
                extensions = new HelloExtensions(in);
            }
        }

        @Override
        int getBodyLength() {
            // 38 = 2 version + 32 random + 1 session ID length + 2 cipher suite + 1 compression
            // method; a 32-byte session ID with no extensions gives 70.
            return 38 + sessionId.length() + extensions.length();
        }

        @Override
        void writeBody(HandshakeOutput out) throws IOException {
            out.putInt8(version.major);
            out.putInt8(version.minor);
            random.write(out);
            out.putBytes8(sessionId.getId());
            // The suite ID is split into high and low bytes; for example, 0xC02F is written as
            // 0xC0 and then 0x2F.
            out.putInt8(cipherSuite.id >> 8);
            out.putInt8(cipherSuite.id & 0xff);
            out.putInt8(compression_method);
            // Extensions come last, after the fixed fields the parser reads first.
            extensions.write(out);
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(strings[0] + version);
            if (debug != null && Debug.isOn(strings[4])) {
                out.print(strings[5]);
                random.print(out);
                out.print(strings[2]);
                out.println(sessionId);
                out.println(strings[3] + cipherSuite);
                out.println(strings[1] + compression_method);
                extensions.print(out);
                out.println(strings[6]);
            }
        }
    }

    /**
     * ClientHello message, built for sending from a generator and suite list, or parsed from
     * input.
     */
    static final class ClientHello extends KeyExchange {
        ProtocolVersion version;
        RandomAdapter random;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        byte[] compressionMethods;
        /**
         * Starts empty; the add methods below append to it before the message is written.
         */
        HelloExtensions extensions = new HelloExtensions();

        /**
         * The only compression method offered by the sending constructor, shared by all instances.
         */
        private static final byte[] NULL_COMPRESSION = {0};

        private static final String[] strings = unmask(
                new String[] {"", "", "", "", "", "", ""}, 45, 75, 75, 47, 15);

        /**
         * Creates fresh random bytes from the generator and offers only null compression.
         */
        ClientHello(SecureRandom generator, ProtocolVersion protocolVersion,
                SessionId sessionId, CipherSuiteList cipherSuites) {
            this.version = protocolVersion;
            this.sessionId = sessionId;
            this.cipherSuites = cipherSuites;
            random = new RandomAdapter(generator);
            compressionMethods = NULL_COMPRESSION;
        }

        /**
         * Same layout as ServerHello, except that it has a cipher suite list and a list of
         * compression methods.
         */
        ClientHello(HandshakeInput in, int messageLength) throws IOException {
            version = ProtocolVersion.valueOf(in.getInt8(), in.getInt8());
            random = new RandomAdapter(in);
            sessionId = new SessionId(in.getBytes8());
            sessionId.validate(version);
            cipherSuites = new CipherSuiteList(in);
            // The compression method list carries an 8-bit length prefix.
            compressionMethods = in.getBytes8();
            // Extensions are parsed only when bytes remain past the fixed part computed by
            // getBodyLength.
            if (getBodyLength() != messageLength) {
                extensions = new HelloExtensions(in);
            }
        }

        CipherSuiteList getCipherSuites() {
            return cipherSuites;
        }

        /**
         * If building the extension throws IOException, no extension is added and no error reaches
         * the caller.
         */
        void addServerNameExtension(List<SNIServerName> serverNames) {
            try {
                extensions.add(new ServerNameExtension(serverNames));
            } catch (IOException e) {
            }
        }

        /**
         * Replaces the list, so getBodyLength and writeBody use the new suites from then on.
         */
        void setCipherSuites(CipherSuiteList cipherSuites) {
            this.cipherSuites = cipherSuites;
        }

        /**
         * Appends a signature algorithms extension built from the given collection.
         */
        void addSignatureAlgorithmsExtension(
                Collection<SignatureAndHashAlgorithm> algorithms) {
            SignatureAlgorithmsExtension signatureExtension =
                new SignatureAlgorithmsExtension(algorithms);
            extensions.add(signatureExtension);
        }

        void addEmptyExtension() {
            extensions.add(new EmptyExtension());
        }

        /**
         * Unlike the other add methods, this one lets an SSLException from the extension reach the
         * caller.
         */
        void addProtocolListExtension(String[] protocols) throws SSLException {
            extensions.add(new ProtocolListExtension(protocols));
        }

        @Override
        int getType() { return TYPE_CLIENT_HELLO; }

        @Override
        int getBodyLength() {
            // 38 covers version (2), random (32) and the one-byte, two-byte and one-byte length
            // fields for session ID, suites and compression; for example, 10 suites, a 0-byte ID
            // and one method with no extensions give 38 + 20 + 1 = 59.
            return 38 + sessionId.length() + cipherSuites.size() * 2
                + compressionMethods.length + extensions.length();
        }

        @Override
        void writeBody(HandshakeOutput out) throws IOException {
            out.putInt8(version.major);
            out.putInt8(version.minor);
            random.write(out);
            out.putBytes8(sessionId.getId());
            // The suite list writes its own length prefix, which is why getBodyLength counts only
            // 2 bytes per suite.
            cipherSuites.write(out);
            out.putBytes8(compressionMethods);
            extensions.write(out);
        }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(strings[2] + version);
            if (debug != null && Debug.isOn(strings[3])) {
                out.print(strings[6]);
                random.print(out);
                out.print(strings[0]);
                out.println(sessionId);
                out.println(strings[4] + cipherSuites);
                Debug.println(out, strings[1], compressionMethods);
                extensions.print(out);
                out.println(strings[5]);
            }
        }
    }

    /**
     * HelloRequest has no body, so it goes out as only the four-byte header.
     */
    static final class HelloRequest extends KeyExchange {
        private static final String text = unmask(new String[] {""}, 4, 33, 112, 70, 28)[0];

        @Override
        int getType()   { return TYPE_HELLO_REQUEST; }

        HelloRequest() {}

        /*
         * Read a hello request message -- there's nothing in it.
         */
        HelloRequest(HandshakeInput in) throws IOException {
        }

        /**
         * An empty body, matching the parsing constructor, which reads nothing.
         */
        @Override
        int getBodyLength() { return 0; }

        @Override
        void writeBody(HandshakeOutput out) throws IOException { }

        @Override
        void print(PrintStream out) throws IOException {
            out.println(text);
        }
    }
}
