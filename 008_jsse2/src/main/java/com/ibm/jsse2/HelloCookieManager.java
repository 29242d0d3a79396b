/*
 * Issues and checks cookies that bind a hash of the client-hello transcript to a server-held
 * secret. The factory lazily creates a single DefaultHelloCookieManager, using double-checked
 * locking on a volatile field, and returns null for protocol versions without cookie support. The
 * manager keeps a current and a previous 64-byte secret, plus a counter whose top byte is the
 * secret version. generateCookie emits the suite id, the version byte, H(transcript || secret) and
 * the transcript digest. verifyCookie parses that same layout, picks a secret by version byte,
 * recomputes the fingerprint and, on a match, appends two entries to the context's transcript.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

//
// Creates and verifies the cookies sent with hello messages.
//
abstract class HelloCookieManager {
    abstract byte[] generateCookie(ClientHandshakeContext context,
            HandshakeTranscript.TranscriptHash transcriptCH) throws IOException;

    abstract boolean verifyCookie(ClientHandshakeContext context,
            HandshakeTranscript.TranscriptHash transcriptCH, byte[] cookie) throws IOException;

    // Deliver cookies depending on protocol version.
    static class HelloCookieManagerFactory {
        /**
         * The field is volatile so that a thread seeing a non-null value outside the lock also
         * sees a fully constructed manager.
         */
        private volatile DefaultHelloCookieManager cookieManager;
        final SecureRandom random;

        HelloCookieManagerFactory(SecureRandom random) {
            this.random = random;
        }

        HelloCookieManager getCookieManager(ProtocolVersion protocol) {
            if (protocol.supportsCookies()) {
                if (cookieManager != null) {
                    return cookieManager;
                }
            } else {
                // No cookie manager for this protocol version.
                return null;
            }

            // The second null check inside the lock ensures that two threads racing past the first
            // check still create only one manager.
            synchronized (this) {
                if (cookieManager == null) {
                    cookieManager = new DefaultHelloCookieManager(random);
                }
            }
            return cookieManager;
        }
    }

    static private final class DefaultHelloCookieManager
            extends HelloCookieManager {
        private final byte[] cookieSecret;
        private final byte[] previousCookieSecret;
        /**
         * The top 8 bits become the version byte in each cookie, and the low 24 bits count calls
         * until the next rotation.
         */
        private int counter;
        final SecureRandom random;

        DefaultHelloCookieManager(SecureRandom random) {
            this.random = random;

            counter = random.nextInt();
            cookieSecret = new byte[64];
            previousCookieSecret = new byte[64];
            random.nextBytes(cookieSecret);
            // Previous starts equal to current, so before any rotation a cookie with a
            // non-matching version byte is still checked against the same bytes.
            System.arraycopy(cookieSecret, 0,
                    previousCookieSecret, 0, cookieSecret.length);
        }

        @Override
        byte[] generateCookie(ClientHandshakeContext context,
                HandshakeTranscript.TranscriptHash transcriptCH) throws IOException {

            byte[] currentSecret;
            int cookieVersion;
            synchronized (this) {
                cookieVersion = counter;
                currentSecret = cookieSecret;

                // Renew the secret every 16777216 handshakes.
                if ((counter & 0xffffff) == 0) {
                    // Rotation runs when the low 24 bits are zero, once every 16777216 calls:
                    // counter 0x05000000 copies the secret to previous, refills it and stamps
                    // version byte 0x05.
                    System.arraycopy(cookieSecret, 0, previousCookieSecret, 0,
                            cookieSecret.length);
                    random.nextBytes(cookieSecret);
                }

                // Overflow is harmless: 0x7FFFFFFF becomes 0x80000000, and the top byte moves from
                // 0x7F to 0x80 like any other step.
                counter++;      // allow to wrap
            }

            MessageDigest md = CryptoUtil.getMessageDigest(
                    context.negotiatedCipherSuite.hashAlg.name);
            md.update(transcriptCH.toByteArray());
            // digest(input) appends the secret before finishing, so the fingerprint is
            // H(transcriptCH bytes || secret).
            byte[] fingerprint = md.digest(currentSecret);

            context.transcript.update();
            byte[] transcriptDigest = context.transcript.digest();

            // The cookie is the cipher suite id and the secret's version,
            // then the fingerprint and the transcript digest.
            byte[] header = {
                    (byte)((context.negotiatedCipherSuite.id >> 8) & 0xFF),
                    (byte)(context.negotiatedCipherSuite.id & 0xFF),
                    (byte)((cookieVersion >> 24) & 0xFF)};
            // copyOf zero-pads the header to the full length, and the two copies below fill it;
            // with 32-byte hashes the cookie is 3 + 32 + 32 = 67 bytes.
            byte[] cookie = Arrays.copyOf(header,
                    header.length + fingerprint.length + transcriptDigest.length);
            System.arraycopy(fingerprint, 0, cookie, header.length,
                    fingerprint.length);
            System.arraycopy(transcriptDigest, 0, cookie,
                    header.length + fingerprint.length, transcriptDigest.length);
            return cookie;
        }

        @Override
        boolean verifyCookie(ClientHandshakeContext context,
                HandshakeTranscript.TranscriptHash transcriptCH, byte[] cookie) throws IOException {
            // Null or very short cookies are rejected before any index is read.
            if ((cookie == null) || (cookie.length <= 32)) {    // 256 bits
                return false;
            }

            // Get the cipher suite from the first two octets of the cookie.
            CipherSuites cs = CipherSuites.forId((
                    (cookie[0] & 0xFF) << 8) | (cookie[1] & 0xFF));
            // An unknown suite id, or a suite with no usable hash, cannot be checked, so false is
            // returned.
            if ((cs == null) || (cs.hashAlg == null) ||
                    (cs.hashAlg.hashLength == 0)) {  // unlikely
                return false;
            }

            int hashSize = cs.hashAlg.hashLength;
            // Only the exact generated layout passes; for a 32-byte hash, lengths 66 or 68 fail.
            if (cookie.length != (3 + (hashSize * 2))) {
                return false;
            }

            // For a 32-byte hash, the signature is bytes 3 to 34 and the carried digest is bytes
            // 35 to 66.
            byte[] signature = Arrays.copyOfRange(cookie, 3, 3 + hashSize);
            byte[] secretText =
                    Arrays.copyOfRange(cookie, 3 + hashSize, cookie.length);

            byte[] currentSecret;
            synchronized (this) {
                // Any version byte other than the counter's current top byte falls back to the
                // previous secret, so only two secret generations are ever consulted.
                boolean isNewSecret =
                    ((byte)((counter >> 24) & 0xFF) == cookie[2]);
                currentSecret = isNewSecret ?
                    cookieSecret : previousCookieSecret;
            }

            MessageDigest md = CryptoUtil.getMessageDigest(cs.hashAlg.name);
            md.update(transcriptCH.toByteArray());
            byte[] fingerprint = md.digest(currentSecret);
            if (!Arrays.equals(fingerprint, signature)) {
                return false;
            }

            // Replace the transcript with the message hash and the digest
            // carried in the cookie.
            byte[] messageHash = MessageHash.producer
                .produce(context, transcriptCH);
            // The message hash of the client hello is appended first, before the synthetic message
            // built below.
            context.transcript.append(messageHash);

            // The synthetic message has a type byte, then a 3-byte length whose high two bytes are
            // zero; for hashSize 32 it is id, 0, 0, 0x20, then 32 digest bytes, 36 bytes in all.
            byte[] helloRetryRequest = new byte[4 + hashSize];
            helloRetryRequest[0] = HandshakeType.MESSAGE_HASH.id;
            helloRetryRequest[1] = (byte)0;
            helloRetryRequest[2] = (byte)0;
            helloRetryRequest[3] = (byte)(hashSize & 0xFF);
            System.arraycopy(secretText,
                    0, helloRetryRequest, 4, hashSize);
            context.transcript.append(helloRetryRequest);

            return true;
        }
    }
}
