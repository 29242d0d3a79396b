/*
 * Builds, parses, serializes and prints the handshake messages of SSLv3 and TLS up to 1.2. Each
 * message subclass has one constructor that builds the message from local keys and state, and
 * another that reads it from a HandshakeInput. writeMessage emits a four-byte header from
 * getMessageType and getBodyLength and then calls writeBody, so every getBodyLength must count
 * exactly the bytes its writeBody writes. Signed messages feed the same bytes into a
 * HandshakeSignature for both signing and verifying, and the protocol version decides whether the
 * TLS 1.2 hash and signature bytes appear. Each class decodes its own table of display and label
 * strings once, when the class loads.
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
 * Base of every message type; the debug handle and SSLv3 pad arrays set up in its static block are
 * shared by all the nested classes.
 */
public abstract class HandshakeMessage {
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
   /**
    * May be null; every print method checks it for null before asking Debug.isOn, so nothing extra
    * is printed unless debugging was set up.
    */
   public static final Debug debug;
   /**
    * SSLv3 pads, filled in the static block: pad1 uses 0x36 and pad2 uses 0x5c, 48 bytes each for
    * MD5 and 40 bytes each for SHA. Finished and CertificateVerify use them through ssl3Hash.
    */
   static final byte[] MD5_PAD1;
   static final byte[] MD5_PAD2;
   static final byte[] SHA_PAD1;
   static final byte[] SHA_PAD2;
   /**
    * Decoded texts that writeMessage joins into the message of its oversized-body exception.
    */
   private static final String[] strings;

   static {
      // The same key decodes both the message texts and the debug option name passed to
      // Debug.getInstance.
      int[] key = {34, 78, 113, 28, 41};
      strings = unmask(key, "", "");
      debug = Debug.getInstance(unmask(key, "")[0]);
      MD5_PAD1 = filledBytes(54, 48);
      MD5_PAD2 = filledBytes(92, 48);
      SHA_PAD1 = filledBytes(54, 40);
      SHA_PAD2 = filledBytes(92, 40);
   }

   HandshakeMessage() {
   }

   // Removes the per-character XOR mask from the given string constants.
   private static String[] unmask(int[] key, String... masked) {
      // Each character is XORed with a key entry chosen by position modulo key length, so the key
      // repeats; with a five-entry key, position 7 uses key[2]. Each result is interned.
      String[] plain = new String[masked.length];
      for (int index = 0; index < masked.length; ++index) {
         char[] chars = masked[index].toCharArray();
         for (int position = 0; position < chars.length; ++position) {
            chars[position] = (char) (chars[position] ^ key[position % key.length]);
         }
         plain[index] = new String(chars).intern();
      }
      return plain;
   }

   /**
    * BigInteger.toByteArray gives two's-complement bytes, so a value whose top bit is set gets an
    * extra leading zero sign byte. That byte is dropped so the wire form is the plain unsigned
    * magnitude. For example, 255 gives {0x00, 0xFF} and returns {0xFF}. A one-byte array is never
    * trimmed, so zero still returns {0x00}.
    */
   static byte[] toUnsignedBytes(BigInteger value) {
      byte[] bytes = value.toByteArray();
      if (bytes.length > 1 && bytes[0] == 0) {
         byte[] trimmed = new byte[bytes.length - 1];
         System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
         bytes = trimmed;
      }

      return bytes;
   }

   private static byte[] filledBytes(int value, int length) {
      byte[] bytes = new byte[length];
      Arrays.fill(bytes, (byte)value);
      return bytes;
   }

   /**
    * Writes the handshake header, one type byte and a 24-bit length, followed by the body.
    * 16777216 is 2^24, the first length 24 bits can't hold. A body at or past that size raises
    * SSLException before any byte is written, so the output is left untouched.
    */
   final void writeMessage(HandshakeOutput out) throws IOException {
      int bodyLength = this.getBodyLength();
      if (bodyLength >= 16777216) {
         throw new SSLException(strings[1] + this.getMessageType() + strings[0] + bodyLength);
      } else {
         out.write(this.getMessageType());
         out.putInt24(bodyLength);
         this.writeBody(out);
      }
   }

   abstract int getMessageType();

   /**
    * Body size in bytes, without the four header bytes; it must equal what writeBody emits,
    * because writeMessage writes it as the length ahead of the body.
    */
   abstract int getBodyLength();

   abstract void writeBody(HandshakeOutput out) throws IOException;

   abstract void print(PrintStream stream) throws IOException;

   /**
    * Carries the verify data that proves both sides saw the same handshake. The first constructor
    * computes it locally; the second reads the peer's value, which verify then recomputes and
    * compares.
    */
   static final class Finished extends HandshakeMessage {
      /**
       * Side selectors for computeVerifyData; any value other than these two makes it throw
       * RuntimeException.
       */
      static final int CLIENT_SIDE = 1;
      static final int SERVER_SIDE = 2;
      private static final byte[] clientLabel;
      private static final byte[] serverLabel;
      private byte[] verifyData;
      private ProtocolVersion protocolVersion;
      private CipherSuite cipherSuite;
      private static final String[] strings;

      static {
         strings = unmask(new int[]{123, 8, 42, 82, 93},
               "", "", "", "", "",
               "", "", "", "", "",
               "", "", "");
         clientLabel = new byte[0];
         serverLabel = new byte[0];
      }

      Finished(ProtocolVersion version, HandshakeHash handshakeHash, int side, SecretKey masterSecret, CipherSuite suite) {
         this.protocolVersion = version;
         this.cipherSuite = suite;
         this.verifyData = this.computeVerifyData(handshakeHash, side, masterSecret);
      }

      Finished(ProtocolVersion version, HandshakeInput input, CipherSuite suite) throws IOException {
         this.protocolVersion = version;
         this.cipherSuite = suite;
         // TLS 1.0 and later carry 12 bytes of PRF output; SSLv3 carries 36 bytes, a 16-byte MD5
         // result followed by a 20-byte SHA result. The buffer is sized from the version and then
         // filled from the input.
         this.verifyData = new byte[version.value >= ProtocolVersion.TLS10.value ? 12 : 36];
         input.read(this.verifyData);
      }

      boolean verify(HandshakeHash handshakeHash, int side, SecretKey masterSecret) {
         // Recomputes the value from the local transcript and master secret and compares it with
         // Arrays.equals. A length difference, such as a 36-byte local value against 12 received
         // bytes, simply returns false.
         return Arrays.equals(this.computeVerifyData(handshakeHash, side, masterSecret), this.verifyData);
      }

      byte[] getVerifyData() {
         return this.verifyData;
      }

      /**
       * Picks the label and SSLv3 sender bytes by side, then branches on version. TLS 1.2 runs the
       * suite's PRF over the finished hash; TLS 1.0 and 1.1 run the PRF over the MD5 and SHA
       * transcript digests; SSLv3 builds the MD5/SHA pad construction directly.
       */
      private byte[] computeVerifyData(HandshakeHash handshakeHash, int side, SecretKey masterSecret) {
         byte[] sender;
         String label;
         if (side == 1) {
            sender = clientLabel;
            label = strings[2];
         } else {
            if (side != 2) {
               throw new RuntimeException(strings[3] + side);
            }

            sender = serverLabel;
            label = strings[0];
         }

         if (this.protocolVersion.value >= ProtocolVersion.TLS10.value) {
            try {
               byte[] seed;
               String prfAlgorithm;
               CipherSuite.PrfAlg prf;
               // In TLS 1.2 the seed is the handshake hash's finished value, and the PRF hash
               // name, length and block size come from the negotiated cipher suite.
               if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                  seed = handshakeHash.getFinishedHash();
                  prfAlgorithm = strings[7];
                  prf = this.cipherSuite.prfAlg;
               } else {
                  MessageDigest md5 = handshakeHash.getMD5();
                  MessageDigest sha = handshakeHash.getSHA();
                  // The 36-byte seed holds the MD5 digest in bytes 0 to 15 and the SHA-1 digest in
                  // bytes 16 to 35. P_NONE is passed because the PRF of these versions doesn't
                  // take the suite's hash parameters.
                  seed = new byte[36];
                  md5.digest(seed, 0, 16);
                  sha.digest(seed, 16, 20);
                  prfAlgorithm = strings[1];
                  prf = CipherSuite.PrfAlg.P_NONE;
               }

               String prfHashAlg = prf.getPrfHashAlg();
               int prfHashLength = prf.getPrfHashLength();
               int prfBlockSize = prf.getPrfBlockSize();
               // Asks for 12 bytes of output, the same length the reading constructor expects for
               // TLS versions.
               TlsPrfParameterSpec spec = new TlsPrfParameterSpec(masterSecret, label, seed, 12, prfHashAlg, prfHashLength, prfBlockSize);
               KeyGenerator generator = CryptoUtil.getKeyGenerator(prfAlgorithm);
               generator.init(spec);
               // The provider that served the PRF is printed only when the named debug option is
               // on.
               if (debug != null && Debug.isOn(strings[5])) {
                  System.out.println(strings[4] + generator.getProvider());
               }

               return generator.generateKey().getEncoded();
            } catch (GeneralSecurityException e) {
               // Crypto failures are rethrown unchecked, so callers of the constructor and of
               // verify see a RuntimeException rather than a checked exception.
               throw new RuntimeException(strings[8], e);
            }
         } else {
            // SSLv3 path: each digest takes the sender bytes, then ssl3Hash adds the secret and
            // the pads. digest() then finishes the outer hashes into the 36-byte result, MD5 in
            // bytes 0 to 15 and SHA in bytes 16 to 35.
            MessageDigest md5 = handshakeHash.getMD5();
            MessageDigest sha = handshakeHash.getSHA();
            updateDigest(md5, sender, MD5_PAD1, MD5_PAD2, masterSecret);
            updateDigest(sha, sender, SHA_PAD1, SHA_PAD2, masterSecret);
            byte[] result = new byte[36];

            try {
               md5.digest(result, 0, 16);
               sha.digest(result, 16, 20);
               return result;
            } catch (DigestException e) {
               throw new RuntimeException(strings[6], e);
            }
         }
      }

      /**
       * Sender bytes must go in before the secret and pads, because ssl3Hash finalises the inner
       * hash over everything the digest holds by then.
       */
      private static void updateDigest(MessageDigest digest, byte[] sender, byte[] pad1, byte[] pad2, SecretKey masterSecret) {
         digest.update(sender);
         HandshakeMessage.CertificateVerify.ssl3Hash(digest, pad1, pad2, masterSecret);
      }

      @Override
      int getMessageType() {
         return FINISHED;
      }

      @Override
      int getBodyLength() {
         return this.verifyData.length;
      }

      @Override
      void writeBody(HandshakeOutput out) throws IOException {
         out.write(this.verifyData);
      }

      @Override
      void print(PrintStream stream) throws IOException {
         // The header line is always printed; the verify-data bytes are dumped only when the named
         // debug option is on.
         stream.println(strings[10]);
         if (debug != null && Debug.isOn(strings[11])) {
            Debug.println(stream, strings[12], this.verifyData);
            stream.println(strings[9]);
         }

      }
   }

   /**
    * Proves the sender holds the private key for its certificate by signing the handshake
    * transcript. The signing constructor and verify build the signer the same way and feed it
    * through updateSignature, so both ends hash identical input.
    */
   static final class CertificateVerify extends HandshakeMessage {
      private byte[] signature;
      ProtocolVersion protocolVersion;
      /**
       * Set only for TLS 1.2 and later and null otherwise; writeBody, getBodyLength and print read
       * it only under that same version test.
       */
      private SignatureAndHashAlgorithm signatureAlgorithm = null;
      private static final String[] strings;

      static {
         strings = unmask(new int[]{96, 47, 33, 24, 75},
               "", "", "", "", "",
               "", "", "", "", "",
               "", "");
      }

      CertificateVerify(ProtocolVersion version, HandshakeHash handshakeHash, PrivateKey privateKey, SecretKey masterSecret, SecureRandom random, SignatureAndHashAlgorithm algorithm) throws GeneralSecurityException {
         this.protocolVersion = version;
         String keyAlgorithm = privateKey.getAlgorithm();
         HandshakeSignature signer;
         // TLS 1.2 names the signature algorithm explicitly; older versions derive it from the
         // private key's algorithm through createSignature.
         if (version.value >= ProtocolVersion.TLS12.value) {
            this.signatureAlgorithm = algorithm;
            signer = new HandshakeSignature(this.signatureAlgorithm.getAlgorithmName(), version);
         } else {
            signer = createSignature(version, keyAlgorithm);
         }

         // The signer must be initialised before updateSignature feeds it data; sign then yields
         // the bytes that writeBody sends.
         signer.initSignWithRandom(privateKey, random);
         updateSignature(signer, version, handshakeHash, keyAlgorithm, masterSecret);
         this.signature = signer.sign();
      }

      CertificateVerify(HandshakeInput input, Collection<SignatureAndHashAlgorithm> localAlgorithms, ProtocolVersion version) throws IOException {
         this.protocolVersion = version;
         if (version.value >= ProtocolVersion.TLS12.value) {
            // TLS 1.2 bodies start with one hash byte and one signature byte. A pair missing from
            // the local algorithms is refused with SSLHandshakeException before the signature is
            // read.
            int hashValue = input.getInt8();
            int signatureValue = input.getInt8();
            this.signatureAlgorithm = SignatureAndHashAlgorithm.valueOf(hashValue, signatureValue, 0);
            if (!localAlgorithms.contains(this.signatureAlgorithm)) {
               throw new SSLHandshakeException(strings[1]);
            }
         }

         // The signature follows with a 16-bit length prefix, in every version.
         this.signature = input.getBytes16();
      }

      SignatureAndHashAlgorithm getSignatureAlgorithm() {
         return this.signatureAlgorithm;
      }

      /**
       * Mirrors the signing constructor but uses initVerify. For TLS 1.2 it uses the algorithm
       * read from the message, so it relies on the parsing constructor having set
       * signatureAlgorithm.
       */
      boolean verify(ProtocolVersion version, HandshakeHash handshakeHash, PublicKey publicKey, SecretKey masterSecret) throws GeneralSecurityException {
         String keyAlgorithm = publicKey.getAlgorithm();
         HandshakeSignature signer;
         if (version.value >= ProtocolVersion.TLS12.value) {
            signer = new HandshakeSignature(this.signatureAlgorithm.getAlgorithmName(), version);
         } else {
            signer = createSignature(version, keyAlgorithm);
         }

         signer.initVerify(publicKey);
         updateSignature(signer, version, handshakeHash, keyAlgorithm, masterSecret);
         return signer.verify(this.signature);
      }

      /**
       * Maps a key algorithm name to one of three signature algorithms. The hashCode case picks a
       * candidate and equals confirms the exact constant; an unmatched name falls to default and
       * throws SignatureException. Changing one of the constants also needs its hash case changed.
       */
      private static HandshakeSignature createSignature(ProtocolVersion version, String keyAlgorithm) throws GeneralSecurityException {
         byte choice = -1;
         switch(keyAlgorithm.hashCode()) {
         case 2206:
            if (keyAlgorithm.equals(strings[6])) {
               choice = 2;
            }
            break;
         case 67986:
            if (keyAlgorithm.equals(strings[5])) {
               choice = 1;
            }
            break;
         case 81440:
            if (keyAlgorithm.equals(strings[4])) {
               choice = 0;
            }
         }

         switch(choice) {
         case 0:
            return new HandshakeSignature(strings[7], version);
         case 1:
            return new HandshakeSignature(strings[2], version);
         case 2:
            return new HandshakeSignature(strings[8], version);
         default:
            throw new SignatureException(strings[3] + keyAlgorithm);
         }
      }

      /**
       * For keys matching the first constant, pre-1.2 versions hand both MD5 and SHA digests to
       * the signer through setDigests. Any other key gets only the finished SHA digest as data.
       * TLS 1.2 feeds the raw transcript so the signer hashes it with its own algorithm, and below
       * TLS 1.0 each digest is first extended by ssl3Hash.
       */
      private static void updateSignature(HandshakeSignature signer, ProtocolVersion version, HandshakeHash handshakeHash, String keyAlgorithm, SecretKey masterSecret) throws SignatureException {
         if (keyAlgorithm.equals(strings[0])) {
            if (version.value >= ProtocolVersion.TLS12.value) {
               signer.update(handshakeHash.getMessages());
            } else {
               MessageDigest md5 = handshakeHash.getMD5();
               MessageDigest sha = handshakeHash.getSHA();
               if (version.value < ProtocolVersion.TLS10.value) {
                  ssl3Hash(md5, MD5_PAD1, MD5_PAD2, masterSecret);
                  ssl3Hash(sha, SHA_PAD1, SHA_PAD2, masterSecret);
               }

               signer.setDigests(md5, sha);
            }
         } else {
            if (version.value >= ProtocolVersion.TLS12.value) {
               signer.update(handshakeHash.getMessages());
            } else {
               MessageDigest sha = handshakeHash.getSHA();
               if (version.value < ProtocolVersion.TLS10.value) {
                  ssl3Hash(sha, SHA_PAD1, SHA_PAD2, masterSecret);
               }

               signer.update(sha.digest());
            }
         }

      }

      // SSLv3 style hash: inner digest over secret and pad1, then secret, pad2 and the inner result.
      static void ssl3Hash(MessageDigest digest, byte[] pad1, byte[] pad2, SecretKey masterSecret) {
         // The digest arrives already holding the transcript. digest() finishes the inner hash and
         // resets the digest; the outer inputs are left unfinished, so the caller's digest() or
         // setDigests completes them.
         byte[] secret = masterSecret.getEncoded();
         digest.update(secret);
         digest.update(pad1);
         byte[] inner = digest.digest();
         digest.update(secret);
         digest.update(pad2);
         digest.update(inner);
      }

      @Override
      int getMessageType() {
         return CERTIFICATE_VERIFY;
      }

      @Override
      int getBodyLength() {
         // The 2 covers the signature's length prefix, and TLS 1.2 adds the hash and signature
         // bytes. For example, a 256-byte signature gives 258 before TLS 1.2, and 258 plus
         // sizeInBytes() in TLS 1.2.
         int length = 2;
         if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
            length += SignatureAndHashAlgorithm.sizeInBytes();
         }

         return length + this.signature.length;
      }

      @Override
      void writeBody(HandshakeOutput out) throws IOException {
         if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
            out.putInt8(this.signatureAlgorithm.getHashValue());
            out.putInt8(this.signatureAlgorithm.getSignatureValue());
         }

         out.putBytes16(this.signature);
      }

      @Override
      void print(PrintStream stream) throws IOException {
         stream.println(strings[11]);
         if (debug != null && Debug.isOn(strings[10]) && this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
            stream.println(strings[9] + this.signatureAlgorithm.getAlgorithmName());
         }

      }
   }

   /**
    * Marker message with an empty body; the parsing constructor reads nothing because there is
    * nothing to read.
    */
   static final class ServerHelloDone extends HandshakeMessage {
      private static final String strings = unmask(new int[]{80, 83, 89, 90, 60}, "")[0];

      @Override
      int getMessageType() {
         return SERVER_HELLO_DONE;
      }

      ServerHelloDone() {
      }

      ServerHelloDone(HandshakeInput input) {
      }

      @Override
      int getBodyLength() {
         return 0;
      }

      @Override
      void writeBody(HandshakeOutput out) throws IOException {
      }

      @Override
      void print(PrintStream stream) throws IOException {
         stream.println(strings);
      }
   }

   /**
    * Requests a client certificate. The body lists the acceptable certificate types, the
    * acceptable signature algorithms for TLS 1.2, and the names of acceptable authorities.
    */
   static final class CertificateRequest extends HandshakeMessage {
      static final int RSA_SIGN = 1;
      static final int DSS_SIGN = 2;
      static final int RSA_FIXED_DH = 3;
      static final int DSS_FIXED_DH = 4;
      static final int RSA_EPHEMERAL_DH = 5;
      static final int DSS_EPHEMERAL_DH = 6;
      static final int ECDSA_SIGN = 64;
      static final int RSA_FIXED_ECDH = 65;
      static final int ECDSA_FIXED_ECDH = 66;
      /**
       * Certificate type lists: RSA_SIGN and DSS_SIGN by default, ECDSA_SIGN alone in either Suite
       * B mode, and an empty list when CryptoUtil restricts certificate types.
       */
      private static final byte[] defaultTypes = new byte[]{1, 2};
      private static final byte[] emptyTypes = new byte[0];
      private static final byte[] ecdsaTypes = new byte[]{64};
      private static final byte[] ecdsaEmptyTypes = new byte[0];
      byte[] certificateTypes;
      DistinguishedName[] authorities;
      ProtocolVersion protocolVersion;
      private Collection<SignatureAndHashAlgorithm> signatureAlgorithms;
      /**
       * Byte size of the algorithm list, not the number of entries; it is zero before TLS 1.2.
       */
      private int signatureAlgorithmsLength;
      private static final String[] strings;

      static {
         strings = unmask(new int[]{7, 28, 11, 16, 6},
               "", "", "", "", "",
               "", "", "", "", "",
               "", "", "", "", "",
               "", "", "", "", "",
               "", "", "");
      }

      CertificateRequest(X509Certificate[] certificates, CipherSuite.KeyExchange keyExchange, Collection<SignatureAndHashAlgorithm> algorithms, ProtocolVersion version) throws IOException {
         this.protocolVersion = version;
         // One authority name per supplied certificate, taken from its subject, in the order
         // given.
         this.authorities = new DistinguishedName[certificates.length];

         for(int index = 0; index < certificates.length; ++index) {
            X500Principal subject = certificates[index].getSubjectX500Principal();
            this.authorities[index] = new DistinguishedName(subject);
         }

         // Suite B modes 1 and 2 both request only ECDSA_SIGN; any other mode uses the default
         // list, or the empty one when types are restricted.
         if (CryptoPolicy.getSuiteBMode() == 1) {
            this.certificateTypes = ecdsaTypes;
         } else if (CryptoPolicy.getSuiteBMode() == 2) {
            this.certificateTypes = ecdsaTypes;
         } else {
            byte[] types;
            if (CryptoUtil.restrictsCertificateTypes()) {
               types = emptyTypes;
            } else {
               types = defaultTypes;
            }

            this.certificateTypes = types;
         }

         if (version.value >= ProtocolVersion.TLS12.value) {
            // TLS 1.2 needs at least one algorithm, so a null or empty collection throws
            // SSLProtocolException. The list is copied, and its byte size is the entry size times
            // the count.
            if (algorithms != null && !algorithms.isEmpty()) {
               this.signatureAlgorithms = new ArrayList<>(algorithms);
               this.signatureAlgorithmsLength = SignatureAndHashAlgorithm.sizeInBytes() * this.signatureAlgorithms.size();
            } else {
               throw new SSLProtocolException(strings[3]);
            }
         } else {
            this.signatureAlgorithms = new ArrayList<>();
            this.signatureAlgorithmsLength = 0;
         }

      }

      CertificateRequest(HandshakeInput input, ProtocolVersion version) throws IOException {
         this.protocolVersion = version;
         this.certificateTypes = input.getBytes8();
         if (version.value >= ProtocolVersion.TLS12.value) {
            this.signatureAlgorithmsLength = input.getInt16();
            // A list shorter than 2 bytes can't hold even one hash/signature pair, so it is
            // rejected.
            if (this.signatureAlgorithmsLength < 2) {
               throw new SSLProtocolException(strings[0]);
            }

            this.signatureAlgorithms = new ArrayList<>();

            int remaining;
            // Reads two bytes per entry while at least two bytes remain. For example, length 6
            // reads three entries and ends at 0, while length 5 reads two entries and leaves 1,
            // which is rejected below.
            for(remaining = this.signatureAlgorithmsLength; remaining > 1; remaining -= 2) {
               int hashValue = input.getInt8();
               int signatureValue = input.getInt8();
               // The third argument is the entry's 1-based position in the list being built.
               SignatureAndHashAlgorithm algorithm = SignatureAndHashAlgorithm.valueOf(hashValue, signatureValue, this.signatureAlgorithms.size() + 1);
               this.signatureAlgorithms.add(algorithm);
            }

            if (remaining != 0) {
               throw new SSLProtocolException(strings[2]);
            }
         } else {
            this.signatureAlgorithms = new ArrayList<>();
            this.signatureAlgorithmsLength = 0;
         }

         // Authorities block: each name takes its 16-bit prefix plus its DER bytes off remaining.
         // For example, remaining 10 and a single 8-byte name ends at 0. The loop stops once fewer
         // than 3 bytes are left, and any result other than exactly 0, whether leftover or
         // overshoot, throws SSLProtocolException.
         int remaining = input.getInt16();
         ArrayList<DistinguishedName> names = new ArrayList<>();

         while(remaining >= 3) {
            DistinguishedName name = new DistinguishedName(input);
            names.add(name);
            remaining -= name.getLength();
         }

         if (remaining != 0) {
            throw new SSLProtocolException(strings[1]);
         } else {
            this.authorities = names.toArray(new DistinguishedName[names.size()]);
         }
      }

      /**
       * Converts the stored names in order; a malformed name raises SSLProtocolException through
       * toPrincipal.
       */
      X500Principal[] getAuthorityPrincipals() throws IOException {
         X500Principal[] principals = new X500Principal[this.authorities.length];

         for(int index = 0; index < this.authorities.length; ++index) {
            principals[index] = this.authorities[index].toPrincipal();
         }

         return principals;
      }

      /**
       * Returns the stored list itself rather than a copy; before TLS 1.2 it is empty.
       */
      Collection<SignatureAndHashAlgorithm> getSignatureAlgorithms() {
         return this.signatureAlgorithms;
      }

      @Override
      int getMessageType() {
         return CERTIFICATE_REQUEST;
      }

      @Override
      int getBodyLength() {
         // The 1 is the type list's length byte and the 2 is the authorities block length. TLS 1.2
         // adds the algorithm list plus its own 2-byte length, and each authority adds its 2-byte
         // prefix through getLength.
         int length = 1 + this.certificateTypes.length + 2;
         if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
            length += this.signatureAlgorithmsLength + 2;
         }

         for(int index = 0; index < this.authorities.length; ++index) {
            length += this.authorities[index].getLength();
         }

         return length;
      }

      @Override
      void writeBody(HandshakeOutput out) throws IOException {
         out.putBytes8(this.certificateTypes);
         if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
            out.putInt16(this.signatureAlgorithmsLength);

            for (SignatureAndHashAlgorithm algorithm : this.signatureAlgorithms) {
               out.putInt8(algorithm.getHashValue());
               out.putInt8(algorithm.getSignatureValue());
            }
         }

         // Totals the names with their prefixes, the same amount the parsing constructor subtracts
         // per name.
         int authoritiesLength = 0;

         for(int index = 0; index < this.authorities.length; ++index) {
            authoritiesLength += this.authorities[index].getLength();
         }

         out.putInt16(authoritiesLength);

         for(int index = 0; index < this.authorities.length; ++index) {
            this.authorities[index].writeTo(out);
         }

      }

      @Override
      void print(PrintStream stream) throws IOException {
         stream.println(strings[4]);
         if (debug != null && Debug.isOn(strings[12])) {
            stream.print(strings[9]);

            // Known codes print a name. An unknown code prints both its signed value and its
            // unsigned value through & 255, so a byte 0xC0 shows as -64 and as 192. A separator
            // follows every entry except the last.
            for(int index = 0; index < this.certificateTypes.length; ++index) {
               switch(this.certificateTypes[index]) {
               case 1:
                  stream.print(strings[16]);
                  break;
               case 2:
                  stream.print(strings[5]);
                  break;
               case 3:
                  stream.print(strings[6]);
                  break;
               case 4:
                  stream.print(strings[20]);
                  break;
               case 5:
                  stream.print(strings[10]);
                  break;
               case 6:
                  stream.print(strings[8]);
                  // falls through
               case 64:
                  stream.print(strings[19]);
                  break;
               case 65:
                  stream.print(strings[13]);
                  break;
               case 66:
                  stream.print(strings[18]);
                  break;
               default:
                  stream.print(strings[14] + this.certificateTypes[index]);
                  stream.print(strings[22] + (this.certificateTypes[index] & 255));
               }

               if (index != this.certificateTypes.length - 1) {
                  stream.print(strings[17]);
               }
            }

            stream.println();
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
               StringBuffer buffer = new StringBuffer();
               // The flag puts the separator before every algorithm name except the first.
               boolean appended = false;

               for (SignatureAndHashAlgorithm algorithm : this.signatureAlgorithms) {
                  if (appended) {
                     buffer.append(strings[21] + algorithm.getAlgorithmName());
                  } else {
                     buffer.append(algorithm.getAlgorithmName());
                     appended = true;
                  }
               }

               stream.println(strings[7] + buffer);
            }

            stream.println(strings[15]);
            // A request with no authorities prints a placeholder line instead of an empty list.
            if (this.authorities.length == 0) {
               stream.println(strings[11]);
            } else {
               for(int index = 0; index < this.authorities.length; ++index) {
                  this.authorities[index].print(stream);
               }
            }

         }
      }
   }

   /**
    * Holds one DER-encoded name exactly as it appears on the wire, without its 16-bit length
    * prefix.
    */
   static final class DistinguishedName {
      byte[] encoded;

      DistinguishedName(HandshakeInput input) throws IOException {
         this.encoded = input.getBytes16();
      }

      DistinguishedName(X500Principal principal) {
         this.encoded = principal.getEncoded();
      }

      X500Principal toPrincipal() throws IOException {
         try {
            return new X500Principal(this.encoded);
         } catch (IllegalArgumentException e) {
            // Malformed encodings are turned from IllegalArgumentException into
            // SSLProtocolException, keeping the cause, so callers see a protocol error.
            throw (SSLProtocolException)(new SSLProtocolException(e.getMessage())).initCause(e);
         }
      }

      int getLength() {
         // Wire size of the name: the 2-byte length prefix plus the encoding.
         return 2 + this.encoded.length;
      }

      void writeTo(HandshakeOutput out) throws IOException {
         out.putBytes16(this.encoded);
      }

      void print(PrintStream stream) throws IOException {
         // Decodes the name again on each call; unlike toPrincipal, an invalid encoding here
         // escapes as IllegalArgumentException.
         X500Principal principal = new X500Principal(this.encoded);
         stream.println("" + principal.toString() + "");
      }
   }

   /**
    * Sends the server's ephemeral ECDH public point on a named curve, signed when a signing key is
    * present.
    */
   static final class EcdheServerKeyExchange extends ServerKeyExchange {
      /**
       * Only the named-curve form, type 3, is written or accepted; the parser rejects any other
       * curve type.
       */
      private static final int EXPLICIT_PRIME = 1;
      private static final int EXPLICIT_CHAR2 = 2;
      private static final int NAMED_CURVE = 3;
      private int namedCurve;
      private byte[] publicPoint;
      private byte[] signature;
      private ECPublicKey publicKey;
      ProtocolVersion protocolVersion;
      private SignatureAndHashAlgorithm signatureAlgorithm;
      private static final String[] strings;

      static {
         strings = unmask(new int[]{45, 3, 28, 111, 15},
               "", "", "", "", "",
               "", "", "", "", "",
               "", "", "", "", "",
               "", "");
      }

      EcdheServerKeyExchange(EcdhKeyAgreement keys, PrivateKey privateKey, byte[] clientRandom, byte[] serverRandom, SecureRandom random, SignatureAndHashAlgorithm algorithm, ProtocolVersion version) throws GeneralSecurityException {
         this.protocolVersion = version;
         this.publicKey = (ECPublicKey)keys.getPublicKey();
         ECParameterSpec params = this.publicKey.getParams();
         ECPoint point = this.publicKey.getW();
         // The encoded point and the curve id are what both updateSignature and writeBody send, so
         // they are computed once here.
         this.publicPoint = CryptoUtil.encodePoint(point, params.getCurve());
         this.namedCurve = CurveIds.getCurveId(params);
         // A null private key leaves signature null, and getBodyLength and writeBody then omit the
         // whole signature section.
         if (privateKey != null) {
            HandshakeSignature signer;
            if (version.value >= ProtocolVersion.TLS12.value) {
               this.signatureAlgorithm = algorithm;
               signer = new HandshakeSignature(this.signatureAlgorithm.getAlgorithmName(), version);
            } else {
               signer = createSignature(privateKey.getAlgorithm(), version);
            }

            signer.initSign(privateKey);
            this.updateSignature(signer, clientRandom, serverRandom);
            this.signature = signer.sign();
         }

      }

      EcdheServerKeyExchange(HandshakeInput input, PublicKey signingKey, byte[] clientRandom, byte[] serverRandom, Collection<SignatureAndHashAlgorithm> localAlgorithms, ProtocolVersion version) throws IOException, GeneralSecurityException {
         this.protocolVersion = version;
         int curveType = input.getInt8();
         // Rejects any curve type other than 3, then checks the id is supported, has a name and
         // has parameters, throwing SSLHandshakeException at the first step that fails.
         if (curveType == 3) {
            this.namedCurve = input.getInt16();
            if (!CurveIds.isSupported(this.namedCurve)) {
               throw new SSLHandshakeException(strings[6] + this.namedCurve);
            }

            String curveName = CurveIds.getCurveName(this.namedCurve);
            if (curveName == null) {
               throw new SSLHandshakeException(strings[9] + this.namedCurve);
            }

            ECParameterSpec params = CryptoUtil.getECParameterSpec(curveName);
            if (params == null) {
               throw new SSLHandshakeException(strings[7] + curveName);
            }

            this.publicPoint = input.getBytes8();
            // Decodes the point on the named curve and builds an ECPublicKey, so getPublicKey can
            // hand a ready key to the key agreement.
            ECPoint point = CryptoUtil.decodePoint(this.publicPoint, params.getCurve());
            KeyFactory factory = CryptoUtil.getKeyFactory(strings[10]);
            this.publicKey = (ECPublicKey)factory.generatePublic(new ECPublicKeySpec(point, params));
            // A signature is read only when a signing key is given. It is checked right away, and
            // a mismatch throws SSLKeyException out of the constructor.
            if (signingKey != null) {
               if (version.value >= ProtocolVersion.TLS12.value) {
                  int hashValue = input.getInt8();
                  int signatureValue = input.getInt8();
                  this.signatureAlgorithm = SignatureAndHashAlgorithm.valueOf(hashValue, signatureValue, 0);
                  if (!localAlgorithms.contains(this.signatureAlgorithm)) {
                     throw new SSLHandshakeException(strings[5]);
                  }
               }

               this.signature = input.getBytes16();
               HandshakeSignature signer;
               if (version.value >= ProtocolVersion.TLS12.value) {
                  signer = new HandshakeSignature(this.signatureAlgorithm.getAlgorithmName(), version);
               } else {
                  signer = createSignature(signingKey.getAlgorithm(), version);
               }

               signer.initVerify(signingKey);
               this.updateSignature(signer, clientRandom, serverRandom);
               if (!signer.verify(this.signature)) {
                  throw new SSLKeyException(strings[11]);
               }
            }

         } else {
            throw new SSLHandshakeException(strings[8] + curveType);
         }
      }

      ECPublicKey getPublicKey() {
         return this.publicKey;
      }

      /**
       * Supports two key algorithms through the same hashCode-then-equals matching as above; any
       * other name throws NoSuchAlgorithmException.
       */
      private static HandshakeSignature createSignature(String keyAlgorithm, ProtocolVersion version) throws NoSuchAlgorithmException {
         byte choice = -1;
         switch(keyAlgorithm.hashCode()) {
         case 2206:
            if (keyAlgorithm.equals(strings[15])) {
               choice = 0;
            }
            break;
         case 81440:
            if (keyAlgorithm.equals(strings[14])) {
               choice = 1;
            }
         }

         switch(choice) {
         case 0:
            return new HandshakeSignature(strings[12], version);
         case 1:
            return new HandshakeSignature(strings[16], version);
         default:
            throw new NoSuchAlgorithmException(strings[13]);
         }
      }

      /**
       * Feeds both randoms, then the exact parameter bytes writeBody emits: curve type 3, the
       * 16-bit curve id high byte first, a one-byte point length, and the point. For example, id
       * 0x0102 gives the bytes 0x01 and 0x02. The length is cast to one byte, matching putBytes8.
       */
      private void updateSignature(HandshakeSignature signer, byte[] clientRandom, byte[] serverRandom) throws SignatureException {
         signer.update(clientRandom);
         signer.update(serverRandom);
         signer.update((byte)3);
         signer.update((byte)(this.namedCurve >> 8));
         signer.update((byte)this.namedCurve);
         signer.update((byte)this.publicPoint.length);
         signer.update(this.publicPoint);
      }

      @Override
      int getBodyLength() {
         int signatureLength = 0;
         if (this.signature != null) {
            signatureLength = 2 + this.signature.length;
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
               signatureLength += SignatureAndHashAlgorithm.sizeInBytes();
            }
         }

         // The 4 covers the curve type, the 2-byte curve id and the point's length byte. A
         // signature adds its 2-byte prefix and, in TLS 1.2, the algorithm bytes; for example, an
         // unsigned 65-byte point gives 69.
         return 4 + this.publicPoint.length + signatureLength;
      }

      @Override
      void writeBody(HandshakeOutput out) throws IOException {
         out.putInt8(3);
         out.putInt16(this.namedCurve);
         out.putBytes8(this.publicPoint);
         if (this.signature != null) {
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
               out.putInt8(this.signatureAlgorithm.getHashValue());
               out.putInt8(this.signatureAlgorithm.getSignatureValue());
            }

            out.putBytes16(this.signature);
         }
      }

      @Override
      void print(PrintStream stream) throws IOException {
         stream.println(strings[4]);
         if (debug != null && Debug.isOn(strings[3])) {
            if (this.signature == null) {
               stream.println(strings[2]);
            } else {
               if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                  stream.println(strings[1] + this.signatureAlgorithm.getAlgorithmName());
               }

            }

            stream.println(strings[0] + this.publicKey);
         }
      }
   }

   /**
    * Sends the server's ephemeral Diffie-Hellman prime, generator and public value, optionally
    * signed.
    */
   static final class DheServerKeyExchange extends ServerKeyExchange {
      private byte[] modulus;
      private byte[] generator;
      private byte[] publicValue;
      private byte[] signature;
      private boolean sigFlag;
      ProtocolVersion protocolVersion;
      private SignatureAndHashAlgorithm signatureAlgorithm;
      private static final String[] strings;

      static {
         strings = unmask(new int[]{101, 56, 31, 87, 69},
               "", "", "", "", "",
               "", "", "", "", "",
               "", "", "", "", "",
               "", "", "");
      }

      /**
       * Unsigned form: the signature stays null, so only the three values are counted and written.
       */
      DheServerKeyExchange(DHKeyExchange params, ProtocolVersion version) {
         this.protocolVersion = version;
         this.signatureAlgorithm = null;
         this.setParams(params);
         this.signature = null;
      }

      DheServerKeyExchange(DHKeyExchange params, PrivateKey privateKey, byte[] clientRandom, byte[] serverRandom, SecureRandom random, SignatureAndHashAlgorithm algorithm, ProtocolVersion version) throws GeneralSecurityException {
         this.protocolVersion = version;
         this.setParams(params);
         HandshakeSignature signer;
         if (version.value >= ProtocolVersion.TLS12.value) {
            this.signatureAlgorithm = algorithm;
            signer = new HandshakeSignature(algorithm.getAlgorithmName(), version);
         } else {
            this.signatureAlgorithm = null;
            // Before TLS 1.2 the signer depends only on the private key's algorithm, compared here
            // ignoring case.
            if (privateKey.getAlgorithm().equalsIgnoreCase(strings[15])) {
               signer = new HandshakeSignature(strings[16]);
            } else {
               signer = new HandshakeSignature(strings[17]);
            }
         }

         // initSignWithRandom has to come before updateSignature feeds data into the signer.
         signer.initSignWithRandom(privateKey, random);
         this.updateSignature(signer, clientRandom, serverRandom);
         this.signature = signer.sign();
      }

      DheServerKeyExchange(HandshakeInput input, ProtocolVersion version, boolean sigFlag) throws IOException, GeneralSecurityException {
         this.protocolVersion = version;
         this.signatureAlgorithm = null;
         this.modulus = input.getBytes16();
         this.generator = input.getBytes16();
         this.publicValue = input.getBytes16();
         // The received public value, prime and generator are read as positive integers and passed
         // to KeyUtil.validate; a failing check throws out of the constructor.
         KeyUtil.validate(new DHPublicKeySpec(new BigInteger(1, this.publicValue), new BigInteger(1, this.modulus), new BigInteger(1, this.generator)));
         this.signature = null;
         this.sigFlag = sigFlag;
      }

      /**
       * Reads a signed message and verifies it at once; any verification failure throws
       * SSLKeyException, so a successfully built object has passed the check.
       */
      DheServerKeyExchange(HandshakeInput input, PublicKey signingKey, byte[] clientRandom, byte[] serverRandom, int messageSize, Collection<SignatureAndHashAlgorithm> localAlgorithms, ProtocolVersion version, boolean sigFlag) throws IOException, GeneralSecurityException {
         this.protocolVersion = version;
         this.modulus = input.getBytes16();
         this.generator = input.getBytes16();
         this.publicValue = input.getBytes16();
         KeyUtil.validate(new DHPublicKeySpec(new BigInteger(1, this.publicValue), new BigInteger(1, this.modulus), new BigInteger(1, this.generator)));
         if (version.value >= ProtocolVersion.TLS12.value) {
            int hashValue = input.getInt8();
            int signatureValue = input.getInt8();
            this.signatureAlgorithm = SignatureAndHashAlgorithm.valueOf(hashValue, signatureValue, 0);
            if (!localAlgorithms.contains(this.signatureAlgorithm)) {
               throw new SSLHandshakeException(strings[12]);
            }
         } else {
            this.signatureAlgorithm = null;
         }

         byte[] receivedSignature = input.getBytes16();
         String keyAlgorithm = signingKey.getAlgorithm();
         HandshakeSignature signer;
         if (version.value >= ProtocolVersion.TLS12.value) {
            signer = new HandshakeSignature(this.signatureAlgorithm.getAlgorithmName(), version);
         } else {
            // Same hashCode-then-equals key matching as elsewhere; an unrecognised key algorithm
            // throws SSLKeyException.
            byte choice = -1;
            switch(keyAlgorithm.hashCode()) {
            case 67986:
               if (keyAlgorithm.equals(strings[8])) {
                  choice = 0;
               }
               break;
            case 81440:
               if (keyAlgorithm.equals(strings[10])) {
                  choice = 1;
               }
            }

            switch(choice) {
            case 0:
               signer = new HandshakeSignature(strings[13]);
               break;
            case 1:
               signer = new HandshakeSignature(strings[11]);
               break;
            default:
               throw new SSLKeyException(strings[9]);
            }
         }

         signer.initVerify(signingKey);
         this.updateSignature(signer, clientRandom, serverRandom);
         if (!signer.verify(receivedSignature)) {
            throw new SSLKeyException(strings[14]);
         }
      }

      /**
       * Each getter builds a fresh BigInteger with signum 1, so a first byte with its top bit set
       * isn't read as negative.
       */
      BigInteger getModulus() {
         return new BigInteger(1, this.modulus);
      }

      BigInteger getGenerator() {
         return new BigInteger(1, this.generator);
      }

      BigInteger getPublicValue() {
         return new BigInteger(1, this.publicValue);
      }

      /**
       * Each value goes in after its 2-byte big-endian length, matching what putBytes16 writes.
       * For example, a 256-byte prime gives the length bytes 1 and 0.
       */
      private void updateSignature(HandshakeSignature signer, byte[] clientRandom, byte[] serverRandom) throws SignatureException {
         signer.update(clientRandom);
         signer.update(serverRandom);
         int length = this.modulus.length;
         signer.update((byte)(length >> 8));
         signer.update((byte)(length & 255));
         signer.update(this.modulus);
         length = this.generator.length;
         signer.update((byte)(length >> 8));
         signer.update((byte)(length & 255));
         signer.update(this.generator);
         length = this.publicValue.length;
         signer.update((byte)(length >> 8));
         signer.update((byte)(length & 255));
         signer.update(this.publicValue);
      }

      /**
       * Values are stored without sign bytes through toUnsignedBytes, so the signed and written
       * lengths match the numbers' real size.
       */
      private void setParams(DHKeyExchange params) {
         this.modulus = toUnsignedBytes(params.getPrime());
         this.generator = toUnsignedBytes(params.getGenerator());
         this.publicValue = toUnsignedBytes(params.getPublicValue());
      }

      @Override
      int getBodyLength() {
         // The 6 covers three 2-byte length prefixes. A signed message adds the signature, its
         // 2-byte prefix and, in TLS 1.2, the algorithm bytes.
         int length = 6 + this.modulus.length + this.generator.length + this.publicValue.length;
         if (this.signature != null) {
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
               length += SignatureAndHashAlgorithm.sizeInBytes();
            }

            length += this.signature.length;
            length += 2;
         }

         return length;
      }

      @Override
      void writeBody(HandshakeOutput out) throws IOException {
         out.putBytes16(this.modulus);
         out.putBytes16(this.generator);
         out.putBytes16(this.publicValue);
         if (this.signature != null) {
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
               out.putInt8(this.signatureAlgorithm.getHashValue());
               out.putInt8(this.signatureAlgorithm.getSignatureValue());
            }

            out.putBytes16(this.signature);
         }
      }

      @Override
      void print(PrintStream stream) throws IOException {
         stream.println(strings[0]);
         if (debug != null && Debug.isOn(strings[6])) {
            Debug.println(stream, strings[4], this.modulus);
            Debug.println(stream, strings[2], this.generator);
            Debug.println(stream, strings[1], this.publicValue);
            if (this.signature == null) {
               stream.println(strings[3]);
            } else {
               if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                  stream.println(strings[5] + this.signatureAlgorithm.getAlgorithmName());
               }

               stream.println(strings[7]);
            }
         }
      }
   }

   /**
    * Sends a temporary RSA public key, as modulus and exponent, signed with the server's key. No
    * TLS 1.2 algorithm bytes are ever read or written here.
    */
   static final class RsaServerKeyExchange extends ServerKeyExchange {
      private byte[] modulus;
      private byte[] exponent;
      /**
       * Shared by the constructors and verify: the parsing constructor picks the algorithm from
       * the signing key's type, and verify initialises and feeds the signer later.
       */
      private HandshakeSignature signer;
      private byte[] signature;
      private static final String[] strings;

      static {
         strings = unmask(new int[]{76, 62, 37, 100, 118},
               "", "", "", "", "",
               "", "", "", "", "");
      }

      /**
       * Same layout as the DHE parameters: both randoms, then each value after its 2-byte
       * big-endian length.
       */
      private void updateSignature(byte[] clientRandom, byte[] serverRandom) throws SignatureException {
         this.signer.update(clientRandom);
         this.signer.update(serverRandom);
         int length = this.modulus.length;
         this.signer.update((byte)(length >> 8));
         this.signer.update((byte)(length & 255));
         this.signer.update(this.modulus);
         length = this.exponent.length;
         this.signer.update((byte)(length >> 8));
         this.signer.update((byte)(length & 255));
         this.signer.update(this.exponent);
      }

      RsaServerKeyExchange(PublicKey ephemeralKey, PrivateKey privateKey, HelloRandom clientRandom, HelloRandom serverRandom, SecureRandom random) throws GeneralSecurityException {
         RSAPublicKeySpec spec = CryptoUtil.getRSAPublicKeySpec(ephemeralKey);
         this.modulus = toUnsignedBytes(spec.getModulus());
         this.exponent = toUnsignedBytes(spec.getPublicExponent());
         // The signature algorithm is chosen from the private key's algorithm, compared ignoring
         // case.
         if (privateKey.getAlgorithm().equalsIgnoreCase(strings[5])) {
            this.signer = new HandshakeSignature(strings[3]);
         } else {
            this.signer = new HandshakeSignature(strings[4]);
         }

         this.signer.initSignWithRandom(privateKey, random);
         this.updateSignature(clientRandom.bytes, serverRandom.bytes);
         this.signature = this.signer.sign();
      }

      /**
       * Parsing stores the signature without checking it; it is checked only when verify is
       * called.
       */
      RsaServerKeyExchange(HandshakeInput input, PublicKey signingKey) throws IOException, NoSuchAlgorithmException {
         if (signingKey instanceof DSAPublicKey) {
            this.signer = new HandshakeSignature(strings[2]);
         } else {
            this.signer = new HandshakeSignature(strings[1]);
         }

         this.modulus = input.getBytes16();
         this.exponent = input.getBytes16();
         this.signature = input.getBytes16();
      }

      /**
       * Rebuilds the key from the stored bytes on each call; any failure is wrapped in
       * RuntimeException.
       */
      PublicKey getPublicKey() {
         try {
            KeyFactory factory = CryptoUtil.getKeyFactory(strings[0]);
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, this.modulus), new BigInteger(1, this.exponent));
            return factory.generatePublic(spec);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }

      boolean verify(PublicKey signingKey, HelloRandom clientRandom, HelloRandom serverRandom) throws GeneralSecurityException {
         this.signer.initVerify(signingKey);
         this.updateSignature(clientRandom.bytes, serverRandom.bytes);
         return this.signer.verify(this.signature);
      }

      @Override
      int getBodyLength() {
         // The 6 covers the three 2-byte prefixes; a signature is always present in this form.
         return 6 + this.modulus.length + this.exponent.length + this.signature.length;
      }

      @Override
      void writeBody(HandshakeOutput out) throws IOException {
         out.putBytes16(this.modulus);
         out.putBytes16(this.exponent);
         out.putBytes16(this.signature);
      }

      @Override
      void print(PrintStream stream) throws IOException {
         stream.println(strings[9]);
         if (debug != null && Debug.isOn(strings[6])) {
            Debug.println(stream, strings[7], this.modulus);
            Debug.println(stream, strings[8], this.exponent);
         }

      }
   }

   /**
    * Common parent of the three key-exchange forms; it fixes the type code, and each subclass
    * supplies its own body length, body and printing.
    */
   abstract static class ServerKeyExchange extends HandshakeMessage {
      @Override
      int getMessageType() {
         return SERVER_KEY_EXCHANGE;
      }
   }

   /**
    * Certificate chain sent as a list with a 24-bit length, whose entries each carry a 24-bit
    * length and DER bytes.
    */
   static final class CertificateMessage extends HandshakeMessage {
      private X509Certificate[] certificates;
      private List<byte[]> encodedCertificates;
      /**
       * Cached body length, valid only while encodedCertificates is non-null.
       */
      private int length;
      private static final String[] strings;

      static {
         strings = unmask(new int[]{17, 9, 53, 10, 29},
               "", "", "", "", "",
               "", "", "");
      }

      @Override
      int getMessageType() {
         return CERTIFICATE;
      }

      CertificateMessage(X509Certificate[] certificates) {
         this.certificates = certificates;
      }

      CertificateMessage(HandshakeInput input) throws IOException {
         // Each entry costs 3 prefix bytes plus its encoding; for example, list length 1003 with
         // one 1000-byte certificate ends at 0. Certificates are kept in arrival order.
         int remaining = input.getInt24();
         List<Object> certificateList = new ArrayList<>(4);
         CertificateFactory factory = null;

         while(remaining > 0) {
            byte[] encoded = input.getBytes24();
            remaining -= 3 + encoded.length;

            try {
               // The factory is created on the first entry and reused for the rest.
               if (factory == null) {
                  factory = CertificateFactory.getInstance(strings[1], strings[0]);
               }

               certificateList.add(factory.generateCertificate(new ByteArrayInputStream(encoded)));
            } catch (CertificateException e) {
               // Bad certificate bytes become SSLProtocolException, a missing provider becomes
               // SSLException, and each keeps its cause.
               throw (SSLProtocolException)(new SSLProtocolException(e.getMessage())).initCause(e);
            } catch (NoSuchProviderException e) {
               throw (SSLException)(new SSLException(e.getMessage())).initCause(e);
            }
         }

         this.certificates = certificateList.toArray(new X509Certificate[certificateList.size()]);
      }

      @Override
      int getBodyLength() {
         // Encodes the certificates on the first call and caches the results. The 3 is the list's
         // own length prefix, and each certificate adds 3 more for its prefix. An encoding error
         // clears the cache, so a later call starts over.
         if (this.encodedCertificates == null) {
            this.length = 3;
            this.encodedCertificates = new ArrayList<>(this.certificates.length);

            try {
               for (X509Certificate certificate : this.certificates) {
                  byte[] encoded = certificate.getEncoded();
                  this.encodedCertificates.add(encoded);
                  this.length += encoded.length + 3;
               }
            } catch (CertificateEncodingException e) {
               this.encodedCertificates = null;
               throw new RuntimeException(strings[2], e);
            }
         }

         return this.length;
      }

      @Override
      void writeBody(HandshakeOutput out) throws IOException {
         // Calling getBodyLength here fills the encoding cache before the loop uses it;
         // subtracting 3 gives the list length without its own prefix.
         out.putInt24(this.getBodyLength() - 3);

         for (byte[] encoded : this.encodedCertificates) {
            out.putBytes24(encoded);
         }

      }

      @Override
      void print(PrintStream stream) throws IOException {
         stream.println(strings[4]);
         if (debug != null && Debug.isOn(strings[7])) {
            for(int index = 0; index < this.certificates.length; ++index) {
               stream.println(strings[5] + index + strings[3] + this.certificates[index]);
            }

            stream.println(strings[6]);
         }

      }

      X509Certificate[] getCertificates() {
         // A shallow copy: callers can't change the stored array, but they share the certificate
         // objects.
         return (X509Certificate[])this.certificates.clone();
      }
   }

   /**
    * The server's reply choosing the version, random, session id, cipher suite and compression
    * method, plus any extensions.
    */
   static final class ServerHello extends HandshakeMessage {
      ProtocolVersion protocolVersion;
      HelloRandom random;
      SessionId sessionId;
      CipherSuite cipherSuite;
      byte compressionMethod;
      HelloExtensions extensions = new HelloExtensions();
      int extensionsLength;
      private static final String[] strings;

      static {
         strings = unmask(new int[]{108, 56, 84, 29, 59},
               "", "", "", "", "",
               "", "");
      }

      @Override
      int getMessageType() {
         return SERVER_HELLO;
      }

      ServerHello() {
      }

      ServerHello(HandshakeInput input, int messageLength) throws IOException {
         // Fields are read in wire order: major and minor version, random, session id, suite
         // bytes, then the compression byte.
         this.protocolVersion = ProtocolVersion.valueOf(input.getInt8(), input.getInt8());
         this.random = new HelloRandom(input);
         this.sessionId = new SessionId(input.getBytes8());
         this.cipherSuite = CipherSuite.valueOf(input.getInt8(), input.getInt8());
         this.compressionMethod = (byte)input.getInt8();
         // At this point getBodyLength counts the fields already read plus the default extensions
         // object. Extensions are parsed only when that total differs from messageLength, so a
         // body without extensions keeps the default.
         if (this.getBodyLength() != messageLength) {
            this.extensions = new HelloExtensions(input);
         }

      }

      @Override
      int getBodyLength() {
         // 38 is 2 version bytes, 32 random bytes, the session id's length byte, 2 suite bytes and
         // the compression byte.
         return 38 + this.sessionId.length() + this.extensions.length();
      }

      @Override
      void writeBody(HandshakeOutput out) throws IOException {
         out.putInt8(this.protocolVersion.major);
         out.putInt8(this.protocolVersion.minor);
         this.random.write(out);
         out.putBytes8(this.sessionId.getId());
         // The suite id is written big-endian; for example, 0x1234 writes 0x12 and then 0x34.
         out.putInt8(this.cipherSuite.id >> 8);
         out.putInt8(this.cipherSuite.id & 255);
         out.putInt8(this.compressionMethod);
         this.extensions.write(out);
      }

      @Override
      void print(PrintStream stream) throws IOException {
         stream.println(strings[6] + this.protocolVersion);
         if (debug != null && Debug.isOn(strings[3])) {
            stream.print(strings[0]);
            this.random.print(stream);
            stream.print(strings[4]);
            stream.println(this.sessionId);
            stream.println(strings[1] + this.cipherSuite);
            stream.println(strings[5] + this.compressionMethod);
            this.extensions.print(stream);
            stream.println(strings[2]);
         }

      }
   }

   /**
    * The client's opening message offering the version, random, session id, cipher suites,
    * compression methods and extensions.
    */
   static final class ClientHello extends HandshakeMessage {
      ProtocolVersion protocolVersion;
      HelloRandom random;
      SessionId sessionId;
      CipherSuiteList cipherSuites;
      byte[] compressionMethods;
      HelloExtensions extensions = new HelloExtensions();
      /**
       * The only compression list sent: a single method with value 0.
       */
      private static final byte[] defaultCompression = new byte[]{0};
      private static final String[] strings;

      static {
         strings = unmask(new int[]{91, 22, 96, 60, 122},
               "", "", "", "", "",
               "", "");
      }

      @Override
      int getMessageType() {
         return CLIENT_HELLO;
      }

      ClientHello(SecureRandom secureRandom, ProtocolVersion version, SessionId sessionId, CipherSuiteList cipherSuites) {
         this.protocolVersion = version;
         this.sessionId = sessionId;
         this.cipherSuites = cipherSuites;
         // Curve extensions are added only when an EC suite is offered. TLS 1.2 with Suite B mode
         // 0 uses the default curves; mode 1 lists two curve ids and any other mode lists one.
         // Older versions always use the default curves.
         if (cipherSuites.hasEcSuite()) {
            if (version.value >= ProtocolVersion.TLS12.value) {
               if (CryptoPolicy.getSuiteBMode() == 0) {
                  this.extensions.add(CurveIds.DEFAULT);
               } else {
                  int[] curveIds;
                  if (CryptoPolicy.getSuiteBMode() == 1) {
                     curveIds = new int[]{23, 24};
                  } else {
                     curveIds = new int[]{24};
                  }

                  this.extensions.add(new CurveIds(curveIds));
               }
            } else {
               this.extensions.add(CurveIds.DEFAULT);
            }

            // The extended master secret extension is added only inside this EC branch.
            this.extensions.add(ExtendedMasterSecretExtension.DEFAULT);
         }

         // A new random is drawn from secureRandom for every ClientHello built here.
         this.random = new HelloRandom(secureRandom);
         this.compressionMethods = defaultCompression;
      }

      ClientHello(HandshakeInput input, int messageLength) throws IOException {
         this.protocolVersion = ProtocolVersion.valueOf(input.getInt8(), input.getInt8());
         this.random = new HelloRandom(input);
         this.sessionId = new SessionId(input.getBytes8());
         this.cipherSuites = new CipherSuiteList(input);
         this.compressionMethods = input.getBytes8();
         // The same length comparison as in ServerHello decides whether an extensions block
         // follows the compression list.
         if (this.getBodyLength() != messageLength) {
            this.extensions = new HelloExtensions(input);
         }

      }

      CipherSuiteList getCipherSuites() {
         return this.cipherSuites;
      }

      void setServerNames(List<SNIServerName> serverNames) {
         try {
            this.extensions.add(new ServerNameExtension(serverNames));
         } catch (IOException e) {
         }

      }

      void setCipherSuites(CipherSuiteList cipherSuites) {
         this.cipherSuites = cipherSuites;
      }

      void setSignatureAlgorithms(Collection<SignatureAndHashAlgorithm> algorithms) {
         SignatureAlgorithmsExtension extension = new SignatureAlgorithmsExtension(algorithms);
         this.extensions.add(extension);
      }

      @Override
      int getBodyLength() {
         // 38 is 2 version bytes, 32 random bytes, the session id's length byte, the suite list's
         // 2-byte length and the compression list's length byte. Each suite adds 2 bytes. For
         // example, an empty session id, 10 suites, one method and no extensions give 38 + 20 + 1
         // = 59.
         return 38 + this.sessionId.length() + this.cipherSuites.size() * 2 + this.compressionMethods.length + this.extensions.length();
      }

      @Override
      void writeBody(HandshakeOutput out) throws IOException {
         out.putInt8(this.protocolVersion.major);
         out.putInt8(this.protocolVersion.minor);
         this.random.write(out);
         out.putBytes8(this.sessionId.getId());
         this.cipherSuites.write(out);
         out.putBytes8(this.compressionMethods);
         this.extensions.write(out);
      }

      @Override
      void print(PrintStream stream) throws IOException {
         stream.println(strings[4] + this.protocolVersion);
         if (debug != null && Debug.isOn(strings[5])) {
            stream.print(strings[1]);
            this.random.print(stream);
            stream.print(strings[2]);
            stream.println(this.sessionId);
            stream.println(strings[6] + this.cipherSuites);
            Debug.println(stream, strings[3], this.compressionMethods);
            this.extensions.print(stream);
            stream.println(strings[0]);
         }

      }
   }

   /**
    * Empty-bodied request asking the peer to start a new handshake; parsing reads nothing and
    * printing shows one line.
    */
   static final class HelloRequest extends HandshakeMessage {
      private static final String text = unmask(new int[]{61, 37, 117, 37, 119}, "")[0];

      @Override
      int getMessageType() {
         return HELLO_REQUEST;
      }

      HelloRequest() {
      }

      HelloRequest(HandshakeInput input) throws IOException {
      }

      @Override
      int getBodyLength() {
         return 0;
      }

      @Override
      void writeBody(HandshakeOutput out) throws IOException {
      }

      @Override
      void print(PrintStream stream) throws IOException {
         stream.println(text);
      }
   }
}
