package com.ibm.jsse2;

import com.ibm.security.util.MessageDigestSpi2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedList;

import javax.crypto.SecretKey;

/*
 * Transcript digest for the TLS handshake protocol.
 *
 * HandshakeDigest accumulates handshake messages into a running hash as they are exchanged.
 * Until initDigest() is called, messages are only buffered (DeferredDigest) because the hash
 * engine is not chosen yet. initDigest() picks the engine from the protocol version and replays
 * the buffered bytes into it:
 *
 *   - DelegatingDigest: a single digest of the suite's hash algorithm, without a transcript.
 *   - RecordingDigest: a single digest of the suite's hash algorithm that also keeps the
 *     transcript.
 *   - MD5SHA1: two digests whose outputs are concatenated.
 *   - KeyedMD5SHA1Digest: like MD5SHA1, and can also produce keyed digests with a SecretKey.
 *
 * Messages can also be queued first and fed into the hash later, one at a time
 * (feedOne / skipOne) or all at once (drain).
 */
final class HandshakeDigest {

    // Running hash engine; starts as DeferredDigest and is replaced by initDigest().
    private DigestEngine digest = new DeferredDigest();

    // Queue of raw byte arrays pending to be fed into the hash engine.
    private LinkedList<byte[]> pending = new LinkedList<>();

    // True when one item has been fed via feedOne(), so the next skipOne() only clears this flag
    // instead of feeding another item.
    private boolean flushed = false;

    public boolean isNotHelloRequest(byte handshakeType) {
        return handshakeType != HandshakeType.HELLO_REQUEST.id;
    }

    // -----------------------------------------------------------------------
    // DigestEngine — abstraction over different hash backends
    // -----------------------------------------------------------------------

    interface DigestEngine {
        void update(byte[] data, int off, int len);
        byte[] digest();      // produce the final hash value
        byte[] transcript(); // return raw bytes fed so far
    }

    // -----------------------------------------------------------------------
    // DeferredDigest — used before initDigest() picks the real engine
    // -----------------------------------------------------------------------

    // Buffers all incoming bytes in memory. initDigest() creates the real engine and replays this
    // buffer into it. digest() must never be called here.
    private final static class DeferredDigest implements DigestEngine {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public void update(byte[] data, int off, int len) {
            buffer.write(data, off, len);
        }

        @Override
        public byte[] digest() {
            throw new IllegalStateException(errorMessages[1]);
        }

        DeferredDigest copy() {
            DeferredDigest copy = new DeferredDigest();
            try {
                buffer.writeTo(copy.buffer);
            } catch (IOException e) {
                throw new RuntimeException(errorMessages[0]);
            }
            return copy;
        }

        @Override
        public byte[] transcript() {
            return buffer.toByteArray();
        }

        private static final String[] errorMessages = {decode("", 78, 41, 95, 81, 101),
        decode("", 78, 41, 95, 81, 101)
        };
    }

    // -----------------------------------------------------------------------
    // MD5SHA1 backend — dual MD5+SHA-1
    // -----------------------------------------------------------------------

    // Feeds every update to both MD5 and SHA-1 independently. digest() concatenates their
    // outputs: hash_md5(data) || hash_sha1(data).
    // finishLabel() returns either that combined value or only the SHA-1 part, depending on the
    // given name.
    static final class MD5SHA1 implements DigestEngine {

        private final DigestEngine md5;
        private final DigestEngine sha1;
        private final ByteArrayOutputStream buffer;

        MD5SHA1(CipherSuites suite) {
            MessageDigest md5Digest = DigestFactory.getDigest(labels[1]);
            MessageDigest sha1Digest = DigestFactory.getDigest(labels[2]);
            boolean needsBuffer = false;
            if (md5Digest instanceof Cloneable) {
                this.md5 = new CloneableDigest(md5Digest);
            } else {
                needsBuffer = true;
                this.md5 = new BufferingDigest(md5Digest);
            }
            if (sha1Digest instanceof Cloneable) {
                this.sha1 = new CloneableDigest(sha1Digest);
            } else {
                needsBuffer = true;
                this.sha1 = new BufferingDigest(sha1Digest);
            }
            if (needsBuffer) {
                this.buffer = null;
            } else {
                this.buffer = new ByteArrayOutputStream();
            }
        }

        @Override
        public void update(byte[] data, int off, int len) {
            md5.update(data, off, len);
            sha1.update(data, off, len);
            if (buffer != null) {
                buffer.write(data, off, len);
            }
        }

        @Override
        public byte[] digest() {
            byte[] result = new byte[HandshakeDigest.DIGEST_LEN_MD5SHA1];
            System.arraycopy(md5.digest(), 0, result, 0, HandshakeDigest.DIGEST_LEN_MD5);
            System.arraycopy(sha1.digest(), 0, result, HandshakeDigest.DIGEST_LEN_MD5,
                    HandshakeDigest.DIGEST_LEN_SHA);
            return result;
        }

        byte[] finishLabel(String label) {
            // the combined MD5+SHA-1 digest for the matching name, otherwise only SHA-1
            if (labels[0].equalsIgnoreCase(label)) {
                return digest();
            }
            return sha1.digest();
        }

        @Override
        public byte[] transcript() {
            if (buffer != null) {
                return buffer.toByteArray();
            }
            if (md5 instanceof BufferingDigest) {
                return md5.transcript();
            }
            return sha1.transcript();
        }

        private static final String[] labels = {decode("", 85, 103, 111, 54, 35),
        decode("", 85, 103, 111, 54, 35), decode("", 85, 103, 111, 54, 35)
        };
    }

    // -----------------------------------------------------------------------
    // RecordingDigest wrapper — keeps a copy of all bytes fed in
    // -----------------------------------------------------------------------

    // Wraps a digest of the suite's hash algorithm and records the raw bytes fed in. When the
    // underlying digest cannot be cloned (BufferingDigest), transcript() delegates to the engine,
    // which already buffers; otherwise the outer buffer is used.
    final static class RecordingDigest implements DigestEngine {

        private final DigestEngine delegate;
        private final ByteArrayOutputStream buffer;

        RecordingDigest(CipherSuites suite) {
            MessageDigest msg = DigestFactory.getDigest(suite.hashAlg.name);
            if (msg instanceof Cloneable) {
                this.delegate = new CloneableDigest(msg);
                this.buffer = new ByteArrayOutputStream();
            } else {
                this.delegate = new BufferingDigest(msg);
                this.buffer = null;
            }
        }

        @Override
        public void update(byte[] data, int off, int len) {
            delegate.update(data, off, len);
            if (buffer != null) {
                buffer.write(data, off, len);
            }
        }

        @Override
        public byte[] digest() {
            return delegate.digest();
        }

        @Override
        public byte[] transcript() {
            if (buffer != null) {
                return buffer.toByteArray();
            }
            return delegate.transcript();
        }
    }

    // -----------------------------------------------------------------------
    // DelegatingDigest - wraps a JCA MessageDigest directly
    // -----------------------------------------------------------------------

    // Uses the suite's hash algorithm. If the returned MessageDigest implements Cloneable it is
    // wrapped in a CloneableDigest (allowing clone-and-finish), otherwise a BufferingDigest is
    // used. No transcript is available.
    final static class DelegatingDigest implements DigestEngine {

        private final DigestEngine delegate;

        DelegatingDigest(CipherSuites suite) {
            MessageDigest msg = DigestFactory.getDigest(suite.hashAlg.name);
            if (msg instanceof Cloneable) {
                this.delegate = new CloneableDigest(msg);
            } else {
                this.delegate = new BufferingDigest(msg);
            }
        }

        @Override
        public void update(byte[] data, int off, int len) {
            delegate.update(data, off, len);
        }

        @Override
        public byte[] digest() {
            return delegate.digest();
        }

        @Override
        public byte[] transcript() {
            throw new UnsupportedOperationException(errorMessages);
        }

        private static final String errorMessages = decode("", 99, 38, 127, 65, 121);
    }

    // -----------------------------------------------------------------------
    // CloneableDigest — uses the JDK Cloneable trick to finish digest without resetting
    // -----------------------------------------------------------------------

    // Clones the digest before computing: clone.digest() leaves the original engine open for
    // further updates. Returns an empty array if the clone fails.
    final static class CloneableDigest implements DigestEngine {
        private final MessageDigest digest;

        CloneableDigest(MessageDigest digest) {
            this.digest = digest;
        }

        @Override
        public void update(byte[] data, int off, int len) {
            digest.update(data, off, len);
        }

        @Override
        public byte[] digest() {
            try {
                return ((MessageDigest) digest.clone()).digest();
            } catch (CloneNotSupportedException e) {
                return new byte[0];
            }
        }

        @Override
        public byte[] transcript() {
            throw new UnsupportedOperationException(errorMessages);
        }

        private static final String errorMessages = decode("", 64, 127, 8, 82, 107);
    }

    // -----------------------------------------------------------------------
    // BufferingDigest — fallback when MessageDigest is not Cloneable
    // -----------------------------------------------------------------------

    // Buffers all updates in memory and computes digest() by resetting the wrapped digest and
    // hashing the whole buffer.
    final static class BufferingDigest implements DigestEngine {

        private final MessageDigest digest;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        BufferingDigest(MessageDigest digest) {
            this.digest = digest;
        }

        @Override
        public void update(byte[] data, int off, int len) {
            buffer.write(data, off, len);
        }

        @Override
        public byte[] digest() {
            byte[] bytes = buffer.toByteArray();
            digest.reset();
            return digest.digest(bytes);
        }

        @Override
        public byte[] transcript() {
            return buffer.toByteArray();
        }
    }

    // -----------------------------------------------------------------------
    // Keyed dual MD5+SHA-1
    // -----------------------------------------------------------------------

    /**
     * Dual MD5+SHA-1 engine that can also produce digests keyed with a SecretKey, using
     * 0x36/0x5c pads of 48 bytes for MD5 and 40 bytes for SHA-1.
     */
    final static class KeyedMD5SHA1Digest implements DigestEngine {
        private static final byte[] serverMarker = {};
        private static final byte[] clientMarker = {};

        static final byte[] ipad48 = pad(54, 48), opad48 = pad(92, 48), ipad40 = pad(54, 40),
                opad40 = pad(92, 40);

        private final MessageDigest md5Template;
        private final MessageDigest sha1Template;
        private final DigestEngine md5Part;
        private final DigestEngine sha1Part;
        private final ByteArrayOutputStream transcriptBuffer;

        private static byte[] pad(int pad, int size) {
            byte[] rv = new byte[size];
            Arrays.fill(rv, (byte) pad);
            return rv;
        }

        KeyedMD5SHA1Digest(CipherSuites suite) {
            this.md5Template = DigestFactory.getDigest(labels[4]);
            this.sha1Template = DigestFactory.getDigest(labels[5]);
            boolean needsBuffer = false;
            if (md5Template instanceof Cloneable) {
                this.md5Part = new CloneableDigest(md5Template);
            } else {
                needsBuffer = true;
                this.md5Part = new BufferingDigest(md5Template);
            }
            if (sha1Template instanceof Cloneable) {
                this.sha1Part = new CloneableDigest(sha1Template);
            } else {
                needsBuffer = true;
                this.sha1Part = new BufferingDigest(sha1Template);
            }
            if (needsBuffer) {
                this.transcriptBuffer = null;
            } else {
                this.transcriptBuffer = new ByteArrayOutputStream();
            }
        }

        @Override
        public void update(byte[] data, int off, int len) {
            md5Part.update(data, off, len);
            sha1Part.update(data, off, len);
            if (transcriptBuffer != null) {
                transcriptBuffer.write(data, off, len);
            }
        }

        @Override
        public byte[] digest() {
            byte[] result = new byte[HandshakeDigest.DIGEST_LEN_MD5SHA1];
            System.arraycopy(md5Part.digest(), 0, result, 0, HandshakeDigest.DIGEST_LEN_MD5);
            System.arraycopy(sha1Part.digest(), 0, result, HandshakeDigest.DIGEST_LEN_MD5,
                    HandshakeDigest.DIGEST_LEN_SHA);
            return result;
        }

        @Override
        public byte[] transcript() {
            if (transcriptBuffer != null) {
                return transcriptBuffer.toByteArray();
            }
            if (md5Part instanceof BufferingDigest) {
                return md5Part.transcript();
            }
            return sha1Part.transcript();
        }

        private MessageDigest md5Copy() {
            MessageDigest md5;
            if (md5Template instanceof Cloneable) {
                try {
                    md5 = (MessageDigest) md5Template.clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException(labels[0]);
                }
            } else {
                md5 = DigestFactory.getDigest(labels[1]);
                md5.update(md5Part.transcript());
            }
            return md5;
        }

        private MessageDigest sha1Copy() {
            MessageDigest sha1;
            if (sha1Template instanceof Cloneable) {
                try {
                    sha1 = (MessageDigest) sha1Template.clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException(labels[8]);
                }
            } else {
                sha1 = DigestFactory.getDigest(labels[9]);
                sha1.update(sha1Part.transcript());
            }
            return sha1;
        }

        private static void hashPad(MessageDigest hash, byte[] pad1, byte[] pad2, SecretKey key) {
            byte[] keyEncoded;
            keyEncoded = labels[2].equals(key.getFormat()) ? key.getEncoded() : null;

            if (keyEncoded != null) {
                hash.update(keyEncoded);
            } else {
                updateWithKey(hash, key);
            }
            hash.update(pad1);
            byte[] hashResult = hash.digest();

            if (keyEncoded != null) {
                hash.update(keyEncoded);
            } else {
                updateWithKey(hash, key);
            }
            hash.update(pad2);
            hash.update(hashResult);
        }

        // Keyed MD5+SHA-1 digest (36 bytes) of the transcript followed by the client or server marker.
        byte[] computeVerify(boolean client, SecretKey masterSecret) {
            MessageDigest md5, sha1;
            md5 = md5Copy();
            sha1 = sha1Copy();

            if (client) {
                md5.update(clientMarker);
                sha1.update(clientMarker);
            } else {
                md5.update(serverMarker);
                sha1.update(serverMarker);
            }

            hashPad(md5, ipad48, opad48, masterSecret);
            hashPad(sha1, ipad40, opad40, masterSecret);
            byte[] verify = new byte[HandshakeDigest.DIGEST_LEN_MD5SHA1];
            System.arraycopy(md5.digest(), 0, verify, 0, HandshakeDigest.DIGEST_LEN_MD5);
            System.arraycopy(sha1.digest(), 0, verify, HandshakeDigest.DIGEST_LEN_MD5,
                    HandshakeDigest.DIGEST_LEN_SHA);
            return verify;
        }

        // Keyed digest of the transcript: the MD5+SHA-1 pair (36 bytes) for the matching name,
        // otherwise only SHA-1 (20 bytes).
        byte[] computeMacDigest(String hashName, SecretKey masterSecret) {
            MessageDigest hashMD5, hashSHA1;
            byte[] macDigest;

            if (labels[3].equalsIgnoreCase(hashName)) {
                hashMD5 = md5Copy();
                hashSHA1 = sha1Copy();

                hashPad(hashMD5, ipad48, opad48, masterSecret);
                hashPad(hashSHA1, ipad40, opad40, masterSecret);
                macDigest = new byte[HandshakeDigest.DIGEST_LEN_MD5SHA1];
                System.arraycopy(hashMD5.digest(), 0, macDigest, 0, HandshakeDigest.DIGEST_LEN_MD5);
                System.arraycopy(hashSHA1.digest(), 0, macDigest, HandshakeDigest.DIGEST_LEN_MD5,
                        HandshakeDigest.DIGEST_LEN_SHA);
            } else {
                hashSHA1 = sha1Copy();
                hashPad(hashSHA1, ipad40, opad40, masterSecret);
                macDigest = hashSHA1.digest();
            }
            return macDigest;
        }

        /**
         * Feeds a key whose encoding is not available into the digest through MessageDigestSpi2.
         */
        private static void updateWithKey(MessageDigest digest, SecretKey key) {
            try {
                if (digest instanceof MessageDigestSpi2) {
                    MessageDigestSpi2 digestSpi = (MessageDigestSpi2) digest;
                    digestSpi.engineUpdate(key);
                } else {
                    throw (new Exception(labels[7]));
                }
            } catch (Exception e) {
                throw (new RuntimeException(labels[6], e));
            }
        }

        private static final String[] labels = { decode("", 97, 64, 93, 41, 119),
        decode("", 97, 64, 93, 41, 119), decode("", 97, 64, 93, 41, 119), decode("", 97, 64, 93, 41, 119),
        decode("", 97, 64, 93, 41, 119), decode("", 97, 64, 93, 41, 119), decode("", 97, 64, 93, 41, 119),
        decode("", 97, 64, 93, 41, 119),
        decode("", 97, 64, 93, 41, 119), decode("", 97, 64, 93, 41, 119)
        };

    }

    // -----------------------------------------------------------------------
    // Handshake message queue
    // -----------------------------------------------------------------------

    /**
     * Initializes the handshake digest by selecting the engine for the given protocol version,
     * then replays the bytes buffered so far into it.
     */
    void initDigest(ProtocolVersion version, CipherSuites suite) {
        if (!(digest instanceof DeferredDigest)) {
            throw new IllegalStateException(errorMessages[0]);
        }
        DeferredDigest deferred = (DeferredDigest) digest;
        if (version.usesSuiteHash()) {
            digest = new DelegatingDigest(suite);
        } else if (version.usesRecordedSuiteHash()) {
            digest = new RecordingDigest(suite);
        } else if (version.usesMd5Sha1Hash()) {
            digest = new MD5SHA1(suite);
        } else {
            digest = new KeyedMD5SHA1Digest(suite);
        }

        // Replay all bytes buffered during the deferred phase into the new engine
        byte[] seeded = deferred.transcript();
        if (seeded.length != 0) {
            digest.update(seeded, 0, seeded.length);
        }
    }

    private static final String[] errorMessages = { decode("", 105, 24, 120, 63, 97),
            decode("", 105, 24, 120, 63, 97) };

    // Restores a string stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded, int key0, int key1, int key2, int key3, int key4) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = key0;
                    break;
                case 1:
                    key = key1;
                    break;
                case 2:
                    key = key2;
                    break;
                case 3:
                    key = key3;
                    break;
                default:
                    key = key4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    HandshakeDigest copy() {
        if (!(digest instanceof DeferredDigest)) {
            throw new IllegalStateException(errorMessages[1]);
        }
        HandshakeDigest copy = new HandshakeDigest();
        copy.digest = ((DeferredDigest) digest).copy();
        copy.pending = new LinkedList<>(pending);
        copy.flushed = flushed;
        return copy;
    }

    void enqueue(byte[] data) {
        pending.add(Arrays.copyOf(data, data.length));
    }

    void enqueueRange(ByteBuffer bb, int len) {
        if (bb.hasArray()) {
            int start = bb.position() + bb.arrayOffset();
            pending.add(Arrays.copyOfRange(bb.array(), start, start + len));
        } else {
            int pos = bb.position();
            byte[] buf = new byte[len];
            bb.get(buf);
            bb.position(pos);
            pending.add(Arrays.copyOf(buf, buf.length));
        }
    }

    void enqueueRemaining(ByteBuffer bb) {
        enqueueRange(bb, bb.remaining());
    }

    void pushFirst(byte[] data) {
        pending.push(Arrays.copyOf(data, data.length));
    }

    byte[] popLast() {
        return pending.removeLast();
    }

    // -----------------------------------------------------------------------
    // Direct writes (the queue is drained first)
    // -----------------------------------------------------------------------

    // Write handshake message
    void writeBytes(byte[] data) {
        drain();
        digest.update(data, 0, data.length);
    }

    void writeRange(byte[] data, int off, int len) {
        drain();
        digest.update(data, off, len);
    }

    void writeBuffer(ByteBuffer bb) {
        drain();
        if (bb.hasArray()) {
            digest.update(bb.array(), bb.position() + bb.arrayOffset(), bb.remaining());
        } else {
            int pos = bb.position();
            byte[] buf = new byte[bb.remaining()];
            bb.get(buf);
            bb.position(pos);
            digest.update(buf, 0, buf.length);
        }
    }

    // -----------------------------------------------------------------------
    // Selective queue flush
    // -----------------------------------------------------------------------

    void feedOne() {
        if (flushed) {
            return;
        }
        if (pending.size() != 0) {
            byte[] data = pending.remove();
            digest.update(data, 0, data.length);
            flushed = true;
        }
    }

    void skipOne() {
        if (flushed) {
            flushed = false;
            return;
        }
        if (pending.size() != 0) {
            byte[] data = pending.remove();
            digest.update(data, 0, data.length);
        }
    }

    void drain() {
        while (pending.size() != 0) {
            byte[] data = pending.remove();
            digest.update(data, 0, data.length);
        }
        flushed = false;
    }

    // -----------------------------------------------------------------------
    // Finalisation
    // -----------------------------------------------------------------------

    byte[] digest() {
        return digest.digest();
    }

    void reset() {
        digest = new DeferredDigest();
        pending = new LinkedList<>();
        flushed = false;
    }

    byte[] partialDigest() {
        return digest.transcript();
    }

    byte[] digestForLabel(String label) {
        return ((MD5SHA1) digest).finishLabel(label);
    }

    byte[] computeMac(String algorithmName, SecretKey key) {
        return ((KeyedMD5SHA1Digest) digest).computeMacDigest(algorithmName, key);
    }

    byte[] computeFinished(boolean client, SecretKey key) {
        return ((KeyedMD5SHA1Digest) digest).computeVerify(client, key);
    }

    /* ---------- Fields and Nested Classes ---------- */

    /** Length of an MD5 digest, in bytes (128 bits). */
    final static int DIGEST_LEN_MD5 = 16;

    /** Length of an SHA1 digest, in bytes (160 bits). */
    final static int DIGEST_LEN_SHA = 20;

    /** Length of a combined MD5+SHA1 digest, in bytes. */
    final static int DIGEST_LEN_MD5SHA1 = DIGEST_LEN_MD5 + DIGEST_LEN_SHA;
}
