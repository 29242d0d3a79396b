/*
 * Keeps a running hash of handshake messages in two stages. Bytes first go into a plain byte
 * buffer. Once selectHash learns the protocol parameters, they are replayed into one of four
 * digest-backed accumulators, and later updates feed that accumulator directly. Messages can also
 * be parked in a pending queue and hashed later, either all at once by flushAll, which each direct
 * update method calls first, or one at a time through feedOne and feedOneAfterReset, which share a
 * one-shot flag. copy works only in the buffering stage, and the finish and named-digest methods
 * work only once the matching accumulator type has been selected.
 */
package com.ibm.jsse2;

import com.ibm.security.util.MessageDigestSpi2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedList;

import javax.crypto.SecretKey;

/**
 * Accumulates handshake messages and computes the transcript hashes,
 * including the TLS Finished hash.
 */
final class HandshakeHash {
    /**
     * The active accumulator; it starts as a BufferingHash and is replaced by selectHash only
     * while it is still one, or put back to buffering by reset.
     */
    private HashAccumulator hash;
    /**
     * Queued message copies not yet hashed; the head is hashed first, so pushFront puts data ahead
     * of everything queued and popLast takes back the newest entry.
     */
    private LinkedList<byte[]> pending;
    /**
     * Set by feedOne after it hashes one queued entry, so further feedOne calls do nothing until
     * flushAll or feedOneAfterReset clears it.
     */
    private boolean flushed;

    /**
     * Exception message text used by selectHash and copy, filled in by the static block below.
     */
    private static final String[] strings;

    // Decodes the XOR-masked string constants.
    static {
        String[] encoded = {"", ""};
        strings = new String[encoded.length];
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] work = encoded[slot].toCharArray();
            for (int keyPos = 0; keyPos < work.length; keyPos++) {
                int mask;
                // The mask repeats with period five: the character at index 7 uses case 7 % 5 = 2,
                // mask 62, and the XOR is applied character by character.
                switch (keyPos % 5) {
                    case 0: mask = 10; break;
                    case 1: mask = 51; break;
                    case 2: mask = 62; break;
                    case 3: mask = 88; break;
                    default: mask = 79;
                }
                work[keyPos] = (char) (work[keyPos] ^ mask);
            }
            // Interning lets equal text share one String instance.
            strings[slot] = new String(work).intern();
        }
    }

    /**
     * Starts in the buffering stage with an empty queue, because no hash algorithm is known until
     * selectHash runs.
     */
    HandshakeHash() {
        this.hash = new BufferingHash();
        this.pending = new LinkedList<>();
        this.flushed = false;
    }

    /**
     * Switch to a non-buffering hash based on the protocol parameters.
     * Only valid while the current hash is still a BufferingHash; the
     * bytes buffered so far are replayed into the new hash.
     */
    void selectHash(HandshakeParams params, HashConfig config) {
        if (!(hash instanceof BufferingHash)) {
            throw new IllegalStateException(strings[1]);
        }

        // Keeps the old buffer before hash is overwritten, since its bytes must be replayed into
        // the replacement.
        BufferingHash buffering = (BufferingHash) hash;
        // Branch order decides the accumulator when several flags are true: a single hash wins
        // over needsTranscript, which wins over isDualHash; TlsFinishedHash is the fallback when
        // none is set.
        if (params.isSingleHash()) {
            hash = new SingleHash(config);
        } else if (params.needsTranscript()) {
            hash = new SingleHashWithTranscript(config);
        } else if (params.isDualHash()) {
            hash = new DualHash(config);
        } else {
            hash = new TlsFinishedHash(config);
        }

        // Replays everything buffered so the new digest covers the transcript from its start; the
        // pending queue is left untouched and is hashed on a later flush.
        byte[] buffered = buffering.buffer.toByteArray();
        if (buffered.length != 0) {
            hash.update(buffered, 0, buffered.length);
        }
    }

    /**
     * Create a branch of this hash. The seed must be a BufferingHash
     * (i.e., selectHash must NOT have been called).
     */
    HandshakeHash copy() {
        if (hash instanceof BufferingHash) {
            HandshakeHash result = new HandshakeHash();
            result.hash = ((BufferingHash)hash).copy();
            // The new list holds the same array references as this one, so both branches start
            // with the same queued entries but later queue, push or pop calls affect only one of
            // them.
            result.pending = new LinkedList<>(pending);
            result.flushed = flushed;
            return result;
        }
        throw new IllegalStateException(strings[0]);
    }

    void queue(byte[] data) {
        // Stores a copy so that later changes the caller makes to data do not alter what gets
        // hashed.
        pending.add(Arrays.copyOf(data, data.length));
    }

    void queueBuffer(ByteBuffer source, int length) {
        // Array-backed buffers are copied straight from the backing array at position plus
        // arrayOffset, for example arrayOffset 4, position 10 and length 6 copy backing indices 14
        // to 19; neither branch leaves the position moved.
        if (source.hasArray()) {
            int start = source.position() + source.arrayOffset();
            pending.add(Arrays.copyOfRange(source.array(), start, start + length));
        } else {
            // Otherwise reads length bytes with a relative get, which advances the position, then
            // restores it; get throws BufferUnderflowException if fewer than length bytes remain.
            int pos = source.position();
            byte[] copy = new byte[length];
            source.get(copy);
            source.position(pos);
            pending.add(Arrays.copyOf(copy, copy.length));
        }
    }

    void queueRemaining(ByteBuffer source) {
        // Queues everything between position and limit, leaving the position unchanged.
        queueBuffer(source, source.remaining());
    }

    void pushFront(byte[] data) {
        // LinkedList.push inserts at the head, so this entry is hashed before every entry already
        // queued.
        pending.push(Arrays.copyOf(data, data.length));
    }

    byte[] popLast() {
        // Takes back the most recently queued entry without hashing it; throws
        // NoSuchElementException when the queue is empty.
        return pending.removeLast();
    }

    void flushAndUpdate(byte[] data) {
        // Flushing first keeps hash order equal to arrival order: queued messages always precede
        // data passed in directly.
        flushAll();
        hash.update(data, 0, data.length);
    }

    /**
     * Same ordering as flushAndUpdate, but hashes only the bytes from offset to offset + length.
     */
    void updateRange(byte[] data, int offset, int length) {
        flushAll();
        hash.update(data, offset, length);
    }

    void flushAndUpdateBuffer(ByteBuffer source) {
        flushAll();
        // Hashes position to limit; the array branch reads the backing array without moving the
        // position, and the direct branch reads and then restores it.
        if (source.hasArray()) {
            hash.update(source.array(), source.position() + source.arrayOffset(), source.remaining());
        } else {
            int pos = source.position();
            byte[] copy = new byte[source.remaining()];
            source.get(copy);
            source.position(pos);
            hash.update(copy, 0, copy.length);
        }
    }

    /**
     * Hashes at most one queued entry per flag cycle: with queue [A, B], feedOne hashes A and sets
     * flushed, a second feedOne does nothing, and B waits for feedOneAfterReset or flushAll.
     */
    void feedOne() {
        if (flushed) {
            return;
        }
        if (pending.size() == 0) {
            return;
        }

        byte[] data = pending.remove();
        hash.update(data, 0, data.length);
        flushed = true;
    }

    /**
     * Mirror of feedOne: if the flag is set, it is cleared and nothing is hashed; otherwise the
     * head entry is hashed without setting the flag. With [A, B] after feedOne hashed A, the first
     * call only clears the flag and the second hashes B.
     */
    void feedOneAfterReset() {
        if (flushed) {
            flushed = false;
            return;
        }
        if (pending.size() == 0) {
            return;
        }

        byte[] data = pending.remove();
        hash.update(data, 0, data.length);
    }

    /**
     * Drains the queue head first, then clears the flag so the next feedOne can hash again.
     */
    void flushAll() {
        while (pending.size() != 0) {
            byte[] data = pending.remove();
            hash.update(data, 0, data.length);
        }
        flushed = false;
    }

    /**
     * While still in the buffering stage this throws IllegalStateException.
     */
    byte[] digest() {
        return hash.digest();
    }

    /**
     * Discards the selected accumulator and all queued messages; selectHash must run again before
     * digest or the finish methods work.
     */
    void reset() {
        this.hash = new BufferingHash();
        this.pending = new LinkedList<>();
        this.flushed = false;
    }

    /**
     * Returns the raw transcript bytes; a SingleHash accumulator throws
     * UnsupportedOperationException instead.
     */
    byte[] snapshot() {
        return hash.snapshot();
    }

    /**
     * The cast throws ClassCastException unless selectHash chose a DualHash.
     */
    byte[] digestNamed(String algorithm) {
        return ((DualHash)hash).digestNamed(algorithm);
    }

    /**
     * Requires that selectHash chose a TlsFinishedHash; any other accumulator causes a
     * ClassCastException.
     */
    byte[] digestWithKey(String algorithm, SecretKey key) {
        return ((TlsFinishedHash)hash).finishNamed(algorithm, key);
    }

    /**
     * client selects which sender label is hashed before the secret; it has the same
     * TlsFinishedHash requirement.
     */
    byte[] finishWithKey(boolean client, SecretKey masterSecret) {
        return ((TlsFinishedHash)hash).finish(client, masterSecret);
    }

    /**
     * True for every type id except the HELLO_REQUEST id.
     */
    public boolean isNotHelloRequest(byte type) {
        return type != HandshakeType.HELLO_REQUEST.id;
    }

    /**
     * Shared contract: update appends transcript bytes, digest returns a hash of everything so far
     * (the digest-backed implementations leave accumulation open), and snapshot returns raw bytes
     * where an implementation keeps them.
     */
    interface HashAccumulator {
        void update(byte[] data, int offset, int length);
        byte[] digest();
        byte[] snapshot();
    }

    /**
     * Collects transcript bytes until a concrete hash can be selected.
     */
    private static final class BufferingHash implements HashAccumulator {
        private final ByteArrayOutputStream buffer;

        BufferingHash() {
            this.buffer = new ByteArrayOutputStream();
        }

        @Override public void update(byte[] data, int offset, int length) {
            buffer.write(data, offset, length);
        }

        @Override public byte[] digest() {
            // No algorithm exists yet, so digesting in this stage is an error.
            throw new IllegalStateException(strings[0]);
        }

        @Override public byte[] snapshot() {
            return buffer.toByteArray();
        }

        BufferingHash copy() {
            BufferingHash result = new BufferingHash();
            try {
                // writeTo copies the bytes into a fresh stream, so the two buffers grow
                // independently afterwards.
                buffer.writeTo(result.buffer);
                return result;
            } catch (IOException e) {
                throw new RuntimeException(strings[1]);
            }
        }

        private static final String[] strings;

        // Decodes the XOR-masked string constants.
        static {
            String[] encoded = {"", ""};
            strings = new String[encoded.length];
            for (int slot = 0; slot < encoded.length; slot++) {
                char[] work = encoded[slot].toCharArray();
                for (int keyPos = 0; keyPos < work.length; keyPos++) {
                    int mask;
                    // Same per-character scheme as the outer class, with its own five masks.
                    switch (keyPos % 5) {
                        case 0: mask = 42; break;
                        case 1: mask = 78; break;
                        case 2: mask = 94; break;
                        case 3: mask = 85; break;
                        default: mask = 115;
                    }
                    work[keyPos] = (char) (work[keyPos] ^ mask);
                }
                strings[slot] = new String(work).intern();
            }
        }
    }

    /**
     * Buffers all bytes and digests them on demand, for digests that cannot be cloned.
     */
    static final class BufferedDigest implements HashAccumulator {
        /**
         * Used only when a result is requested, and reset before each use.
         */
        private final MessageDigest digest;
        /**
         * Holds every byte, since a non-cloneable digest cannot give an intermediate result
         * without losing its state.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        BufferedDigest(MessageDigest digest) {
            this.digest = digest;
        }

        @Override public void update(byte[] data, int offset, int length) {
            buffer.write(data, offset, length);
        }

        @Override public byte[] digest() {
            byte[] data = buffer.toByteArray();
            // Reset discards anything the digest held, so the result covers exactly the buffered
            // bytes; each call rehashes the whole transcript, so the cost grows with its length.
            digest.reset();
            return digest.digest(data);
        }

        @Override public byte[] snapshot() {
            return buffer.toByteArray();
        }
    }

    /**
     * Tracks a single cloneable digest.
     */
    static final class CloneableDigest implements HashAccumulator {
        private final MessageDigest digest;

        CloneableDigest(MessageDigest digest) {
            this.digest = digest;
        }

        @Override public void update(byte[] data, int offset, int length) {
            digest.update(data, offset, length);
        }

        /**
         * Digesting a clone leaves the running digest open, so updates after this call keep
         * extending the same transcript.
         */
        @Override public byte[] digest() {
            try {
                return ((MessageDigest)digest.clone()).digest();
            } catch (final CloneNotSupportedException e) {
                return new byte[0];
            }
        }

        @Override public byte[] snapshot() {
            // Only digest state is kept here, not the bytes, so there is no transcript to return.
            throw new UnsupportedOperationException(strings);
        }

        private static final String strings;

        // Decodes the XOR-masked string constant.
        static {
            char[] work = "".toCharArray();
            for (int keyPos = 0; keyPos < work.length; keyPos++) {
                int mask;
                switch (keyPos % 5) {
                    case 0: mask = 62; break;
                    case 1: mask = 99; break;
                    case 2: mask = 19; break;
                    case 3: mask = 96; break;
                    default: mask = 36;
                }
                work[keyPos] = (char) (work[keyPos] ^ mask);
            }
            strings = new String(work).intern();
        }
    }

    /**
     * Hashes the transcript with the configured hash algorithm.
     */
    static final class SingleHash implements HashAccumulator {
        private final HashAccumulator delegate;

        SingleHash(HashConfig config) {
            // Cloneable decides the strategy: a cloneable digest is updated incrementally and
            // cloned for each result; otherwise the bytes are buffered and rehashed.
            MessageDigest digest = CryptoFactory.getDigest(config.hashAlg.name);
            if (digest instanceof Cloneable) {
                delegate = new CloneableDigest(digest);
            } else {
                delegate = new BufferedDigest(digest);
            }
        }

        @Override public void update(byte[] data, int offset, int length) {
            delegate.update(data, offset, length);
        }

        @Override public byte[] digest() {
            return delegate.digest();
        }

        @Override public byte[] snapshot() {
            throw new UnsupportedOperationException(strings);
        }

        private static final String strings;

        // Decodes the XOR-masked string constant.
        static {
            char[] work = "".toCharArray();
            for (int keyPos = 0; keyPos < work.length; keyPos++) {
                int mask;
                switch (keyPos % 5) {
                    case 0: mask = 126; break;
                    case 1: mask = 88; break;
                    case 2: mask = 29; break;
                    case 3: mask = 58; break;
                    default: mask = 73;
                }
                work[keyPos] = (char) (work[keyPos] ^ mask);
            }
            strings = new String(work).intern();
        }
    }

    /**
     * Hashes the transcript with the configured hash algorithm and also keeps the raw transcript bytes.
     */
    static final class SingleHashWithTranscript implements HashAccumulator {
        private final HashAccumulator delegate;
        /**
         * Kept only alongside a cloneable digest; with a BufferedDigest the delegate already holds
         * the bytes, so this is null.
         */
        private final ByteArrayOutputStream transcript;

        SingleHashWithTranscript(HashConfig config) {
            MessageDigest digest = CryptoFactory.getDigest(config.hashAlg.name);
            if (digest instanceof Cloneable) {
                delegate = new CloneableDigest(digest);
                transcript = new ByteArrayOutputStream();
            } else {
                delegate = new BufferedDigest(digest);
                transcript = null;
            }
        }

        @Override public void update(byte[] data, int offset, int length) {
            delegate.update(data, offset, length);
            if (transcript != null) {
                transcript.write(data, offset, length);
            }
        }

        @Override public byte[] digest() {
            return delegate.digest();
        }

        @Override public byte[] snapshot() {
            if (transcript != null) {
                return transcript.toByteArray();
            }
            // Reached only when transcript is null, which means the delegate is a BufferedDigest
            // whose buffer supplies the bytes.
            return delegate.snapshot();
        }
    }

    /**
     * Feeds every update to two digests, md5 and sha1, and joins their outputs into one 36-byte
     * value.
     */
    static final class DualHash implements HashAccumulator {
        private final HashAccumulator md5;
        private final HashAccumulator sha1;
        private final ByteArrayOutputStream transcript;

        DualHash(HashConfig config) {
            MessageDigest md5Digest = CryptoFactory.getDigest(strings[1]);
            MessageDigest sha1Digest = CryptoFactory.getDigest(strings[2]);
            // Records whether either side fell back to buffering.
            boolean buffered = false;
            if (md5Digest instanceof Cloneable) {
                md5 = new CloneableDigest(md5Digest);
            } else {
                buffered = true;
                md5 = new BufferedDigest(md5Digest);
            }
            if (sha1Digest instanceof Cloneable) {
                sha1 = new CloneableDigest(sha1Digest);
            } else {
                buffered = true;
                sha1 = new BufferedDigest(sha1Digest);
            }
            // A separate transcript is kept only when both sides are cloneable; otherwise at least
            // one BufferedDigest already holds every byte.
            transcript = buffered ? null : new ByteArrayOutputStream();
        }

        @Override public void update(byte[] data, int offset, int length) {
            md5.update(data, offset, length);
            sha1.update(data, offset, length);
            if (transcript != null) {
                transcript.write(data, offset, length);
            }
        }

        @Override public byte[] digest() {
            // Layout: bytes 0-15 come from md5's digest and 16-35 from sha1's; each arraycopy
            // throws if its source digest is shorter than the length copied.
            byte[] out = new byte[36];
            System.arraycopy(md5.digest(), 0, out, 0, 16);
            System.arraycopy(sha1.digest(), 0, out, 16, 20);
            return out;
        }

        byte[] digestNamed(String algorithm) {
            // A case-insensitive match on strings[0] returns the joined 36-byte value; any other
            // name, including null, returns sha1's digest alone.
            return strings[0].equalsIgnoreCase(algorithm) ? digest() : sha1.digest();
        }

        @Override public byte[] snapshot() {
            if (transcript != null) {
                return transcript.toByteArray();
            }
            // With transcript null at least one side buffers: if md5 does, its buffer is used,
            // otherwise sha1 must be the buffered one.
            if (md5 instanceof BufferedDigest) {
                return md5.snapshot();
            }
            return sha1.snapshot();
        }

        private static final String[] strings;

        // Decodes the XOR-masked string constants.
        static {
            String[] encoded = {"", "", ""};
            strings = new String[encoded.length];
            for (int slot = 0; slot < encoded.length; slot++) {
                char[] work = encoded[slot].toCharArray();
                for (int keyPos = 0; keyPos < work.length; keyPos++) {
                    int mask;
                    switch (keyPos % 5) {
                        case 0: mask = 38; break;
                        case 1: mask = 69; break;
                        case 2: mask = 35; break;
                        case 3: mask = 99; break;
                        default: mask = 106;
                    }
                    work[keyPos] = (char) (work[keyPos] ^ mask);
                }
                strings[slot] = new String(work).intern();
            }
        }
    }

    /**
     * Like DualHash, but also holds the raw md5 and sha1 digests so finish can clone their running
     * state and add a sender label and a secret.
     */
    static final class TlsFinishedHash implements HashAccumulator {
        /**
         * The same object that md5Hash wraps when it is cloneable, so cloning it copies the live
         * running state.
         */
        private final MessageDigest md5;
        private final MessageDigest sha1;
        private final HashAccumulator md5Hash;
        private final HashAccumulator sha1Hash;
        private final ByteArrayOutputStream transcript;

        TlsFinishedHash(HashConfig config) {
            md5 = CryptoFactory.getDigest(strings[1]);
            sha1 = CryptoFactory.getDigest(strings[0]);
            boolean buffered = false;
            if (md5 instanceof Cloneable) {
                md5Hash = new CloneableDigest(md5);
            } else {
                buffered = true;
                md5Hash = new BufferedDigest(md5);
            }
            if (sha1 instanceof Cloneable) {
                sha1Hash = new CloneableDigest(sha1);
            } else {
                buffered = true;
                sha1Hash = new BufferedDigest(sha1);
            }
            // As in DualHash, a separate transcript exists only when neither side buffers.
            transcript = buffered ? null : new ByteArrayOutputStream();
        }

        @Override public void update(byte[] data, int offset, int length) {
            md5Hash.update(data, offset, length);
            sha1Hash.update(data, offset, length);
            if (transcript != null) {
                transcript.write(data, offset, length);
            }
        }

        @Override public byte[] digest() {
            byte[] out = new byte[36];
            System.arraycopy(md5Hash.digest(), 0, out, 0, 16);
            System.arraycopy(sha1Hash.digest(), 0, out, 16, 20);
            return out;
        }

        @Override public byte[] snapshot() {
            if (transcript != null) {
                return transcript.toByteArray();
            }
            if (md5Hash instanceof BufferedDigest) {
                return md5Hash.snapshot();
            }
            return sha1Hash.snapshot();
        }

        byte[] finish(boolean client, SecretKey masterSecret) {
            // Works on copies, so the accumulated state is unchanged and more messages can be
            // hashed after this result.
            MessageDigest md5Finished = copyMd5();
            MessageDigest sha1Finished = copySha1();

            // The sender label goes after the transcript and before the secret.
            if (client) {
                md5Finished.update(TlsFinishedHash.clientSenderLabel);
                sha1Finished.update(TlsFinishedHash.clientSenderLabel);
            } else {
                md5Finished.update(TlsFinishedHash.serverSenderLabel);
                sha1Finished.update(TlsFinishedHash.serverSenderLabel);
            }

            // Each side gets the same secret, each with its own pads.
            updateWithSecret(md5Finished, TlsFinishedHash.md5InnerPad, TlsFinishedHash.md5OuterPad, masterSecret);
            updateWithSecret(sha1Finished, TlsFinishedHash.sha1InnerPad, TlsFinishedHash.sha1OuterPad, masterSecret);

            // Same 16 + 20 byte layout as digest(); these digest() calls complete the outer hash
            // started by updateWithSecret.
            byte[] finished = new byte[36];
            System.arraycopy(md5Finished.digest(), 0, finished, 0, 16);
            System.arraycopy(sha1Finished.digest(), 0, finished, 16, 20);
            return finished;
        }

        byte[] finishNamed(String algorithm, SecretKey key) {
            // A case-insensitive match on strings[9] keys both sides with the same secret and no
            // sender label; any other name computes only the sha1 side.
            if (strings[9].equalsIgnoreCase(algorithm)) {
                MessageDigest md5Finished = copyMd5();
                MessageDigest sha1Finished = copySha1();
                updateWithSecret(md5Finished, TlsFinishedHash.md5InnerPad, TlsFinishedHash.md5OuterPad, key);
                updateWithSecret(sha1Finished, TlsFinishedHash.sha1InnerPad, TlsFinishedHash.sha1OuterPad, key);
                byte[] out = new byte[36];
                System.arraycopy(md5Finished.digest(), 0, out, 0, 16);
                System.arraycopy(sha1Finished.digest(), 0, out, 16, 20);
                return out;
            }

            MessageDigest sha1Finished = copySha1();
            updateWithSecret(sha1Finished, TlsFinishedHash.sha1InnerPad, TlsFinishedHash.sha1OuterPad, key);
            return sha1Finished.digest();
        }

        private static byte[] pad(int value, int length) {
            byte[] pad = new byte[length];
            // value is narrowed to a byte; both values used here, 0x36 and 0x5C, fit.
            Arrays.fill(pad, (byte)value);
            return pad;
        }

        private MessageDigest copyMd5() {
            // A cloneable digest is cloned directly; otherwise a fresh digest is created and fed
            // the whole transcript, which md5Hash then holds as a BufferedDigest.
            if (md5 instanceof Cloneable) {
                try {
                    return (MessageDigest)md5.clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException(strings[5]);
                }
            }
            MessageDigest digest = CryptoFactory.getDigest(strings[6]);
            digest.update(md5Hash.snapshot());
            return digest;
        }

        private MessageDigest copySha1() {
            // Same two paths as copyMd5, using sha1 and sha1Hash.
            if (sha1 instanceof Cloneable) {
                try {
                    return (MessageDigest)sha1.clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException(strings[8]);
                }
            }
            MessageDigest digest = CryptoFactory.getDigest(strings[7]);
            digest.update(sha1Hash.snapshot());
            return digest;
        }

        /**
         * Applies a nested pad construction to a digest that already holds the message. It appends
         * the key and innerPad and finishes that as inner, then starts over with key, outerPad and
         * inner. The caller's digest() finishes the outer hash, giving H(key, outerPad, H(message,
         * key, innerPad)).
         */
        private static void updateWithSecret(MessageDigest digest, byte[] innerPad, byte[] outerPad, SecretKey key) {
            // When the key's format equals strings[2], its encoded bytes are used directly;
            // otherwise, or if getEncoded returns null, the key is handed to the digest through
            // updateWithKey without extracting its bytes.
            byte[] rawKey = strings[2].equals(key.getFormat()) ? key.getEncoded() : null;
            if (rawKey != null) {
                digest.update(rawKey);
            } else {
                updateWithKey(digest, key);
            }
            digest.update(innerPad);
            // digest() also resets the digest, so the outer pass begins empty.
            byte[] inner = digest.digest();

            if (rawKey != null) {
                digest.update(rawKey);
            } else {
                updateWithKey(digest, key);
            }
            digest.update(outerPad);
            digest.update(inner);
        }

        private static void updateWithKey(MessageDigest digest, SecretKey key) {
            try {
                // Only digests implementing MessageDigestSpi2 can take a key object; any other
                // digest, or a failure inside engineUpdate, ends in a RuntimeException carrying
                // the cause.
                if (digest instanceof MessageDigestSpi2) {
                    ((MessageDigestSpi2)digest).engineUpdate(key);
                } else {
                    throw new Exception(strings[4]);
                }
            } catch (Exception e) {
                throw new RuntimeException(strings[3], e);
            }
        }

        private static final byte[] clientSenderLabel;
        static final byte[] md5InnerPad;
        static final byte[] md5OuterPad;
        private static final byte[] serverSenderLabel;
        static final byte[] sha1InnerPad;
        static final byte[] sha1OuterPad;
        private static final String[] strings;
        /**
         * The md5 side uses 48 pad bytes and the sha1 side 40.
         */
        private static final int PAD_LENGTH_MD5      = 48;
        private static final int PAD_LENGTH_SHA      = 40;

        // Decodes the XOR-masked string constants, then builds the pads and sender labels.
        static {
            String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
            strings = new String[encoded.length];
            for (int slot = 0; slot < encoded.length; slot++) {
                char[] work = encoded[slot].toCharArray();
                for (int keyPos = 0; keyPos < work.length; keyPos++) {
                    int mask;
                    switch (keyPos % 5) {
                        case 0: mask = 66; break;
                        case 1: mask = 29; break;
                        case 2: mask = 84; break;
                        case 3: mask = 124; break;
                        default: mask = 98;
                    }
                    work[keyPos] = (char) (work[keyPos] ^ mask);
                }
                strings[slot] = new String(work).intern();
            }

            // Inner pads repeat the byte 0x36 and outer pads 0x5C; for example, md5InnerPad is 48
            // bytes, each 0x36.
            md5InnerPad = pad(0x36, PAD_LENGTH_MD5);
            md5OuterPad = pad(0x5C, PAD_LENGTH_MD5);
            sha1InnerPad = pad(0x36, PAD_LENGTH_SHA);
            sha1OuterPad = pad(0x5C, PAD_LENGTH_SHA);

            clientSenderLabel = new byte[]{};
            serverSenderLabel = new byte[]{};
        }
    }
}
