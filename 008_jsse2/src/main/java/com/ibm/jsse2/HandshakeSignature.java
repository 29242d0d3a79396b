/*
 * Wraps a java.security.Signature for signing or verifying handshake data, and the constructor can
 * switch it into a dual-digest mode. In that mode, update feeds a pair of MD5 and SHA-1 digests
 * instead of the signature. Sign or verify then joins both digests into one 36-byte block and
 * passes it to the signature as its only input. Callers must call an init method first, then
 * update any number of times, then sign or verify. The digestsReset flag records whether the
 * digest pair holds data, so that init can clear anything left over.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import sun.misc.SharedSecrets;

final class HandshakeSignature {
   /**
    * True only when the constructor's algorithm equals the table entry at index 18. It is
    * package-visible and decides whether update data goes to the digests or straight to the
    * signature.
    */
   boolean dualDigest;
   private Signature signature;
   private MessageDigest md5Digest;
   private MessageDigest sha1Digest;
   /**
    * True while both digests are known to be empty. Update clears it, and digestHandshake or
    * resetDigests sets it again, so resetDigests can skip resets that are not needed.
    */
   private boolean digestsReset;
   private static final String[] strings;


   HandshakeSignature(String algorithm) throws NoSuchAlgorithmException {
      this.dualDigest = false;
      // The signature is created for every algorithm, so in dual-digest mode it still does the
      // final key operation over the 36-byte block.
      this.signature = SecurityFactory.getSignature(algorithm);
      if(algorithm.equals(strings[18])) {
         this.dualDigest = true;
         this.md5Digest = SecurityFactory.getMd5Digest();
         this.sha1Digest = SecurityFactory.getSha1Digest();
         this.digestsReset = true;
      }

   }

   /**
    * Replaces the digest pair without changing digestsReset, so a later init resets the new
    * digests only if data was fed since the last reset.
    */
   void setDigests(MessageDigest md5, MessageDigest sha1) {
      this.md5Digest = md5;
      this.sha1Digest = sha1;
   }

   private void resetDigests() {
      if(!this.digestsReset) {
         this.md5Digest.reset();
         this.sha1Digest.reset();
         this.digestsReset = true;
      }

   }

   void initVerify(PublicKey key) throws InvalidKeyException {
      // Unlike the sign paths, verify initialisation never resets the digest pair, so verify data
      // accumulates from whatever the digests already hold.
      this.signature.initVerify(key);
      if(SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
         SSLLogger.finest(strings[1] + key.getAlgorithm() + strings[3] + this.signature.getProvider());
      }

   }

   void initVerifyWithParams(PublicKey key, AlgorithmParameterSpec params) throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
      // Passes the parameter spec and key through the JDK-internal SharedSecrets accessor, with
      // neither logging nor any digest reset.
      SharedSecrets.getJavaSecuritySignatureAccess().initVerify(this.signature, key, params);
   }

   void initSign(PrivateKey key) throws InvalidKeyException {
      // A null key is rejected before any state changes, so the digests keep their contents.
      if(key == null) {
         throw new InvalidKeyException(strings[11]);
      } else {
         if(this.dualDigest) {
            // Clears data left from an earlier unfinished operation, so the next digest covers
            // only the messages that follow this init.
            this.resetDigests();
         }

         try {
            this.signature.initSign(key);
            if(SSLLogger.isOn && SSLLogger.isOn(strings[12])) {
               SSLLogger.finest(strings[15] + key.getAlgorithm() + strings[13] + this.signature.getProvider());
            }
         } catch (ProviderException e) {
            // Rewraps the provider failure with the algorithm and provider name in the message,
            // keeping the original exception as its cause.
            throw new ProviderException(strings[17] + this.signature.getAlgorithm() + strings[14] + this.signature.getProvider().getName() + strings[16], e);
         }
      }
   }

   void initSignWithRandom(PrivateKey key, SecureRandom random) throws InvalidKeyException {
      if(key == null) {
         throw new InvalidKeyException(strings[4]);
      } else {
         if(this.dualDigest) {
            this.resetDigests();
         }

         try {
            // Same flow as initSign, except that the caller's SecureRandom is handed to the
            // signature for any randomized steps.
            this.signature.initSign(key, random);
            if(SSLLogger.isOn && SSLLogger.isOn(strings[9])) {
               SSLLogger.finest(strings[5] + key.getAlgorithm() + strings[6] + this.signature.getProvider());
            }
         } catch (ProviderException e) {
            throw new ProviderException(strings[7] + this.signature.getAlgorithm() + strings[8] + this.signature.getProvider().getName() + strings[10], e);
         }
      }
   }

   void initSignWithParams(PrivateKey key, AlgorithmParameterSpec params, SecureRandom random) throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
      if(key == null) {
         throw new InvalidKeyException(strings[0]);
      } else {
         if(this.dualDigest) {
            this.resetDigests();
         }

         SharedSecrets.getJavaSecuritySignatureAccess().initSign(this.signature, key, params, random);
      }
   }

   void update(byte b) throws SignatureException {
      if(this.dualDigest) {
         // Marks the digests as holding data, so the next sign-side init resets them.
         this.digestsReset = false;
         this.md5Digest.update(b);
         this.sha1Digest.update(b);
      } else {
         this.signature.update(b);
      }

   }

   void update(byte[] data) throws SignatureException {
      // Delegates with the whole range, from offset 0 to data.length; a null array fails on
      // data.length.
      this.update(data, 0, data.length);
   }

   void update(byte[] data, int offset, int length) throws SignatureException {
      if(this.dualDigest) {
         this.digestsReset = false;
         this.md5Digest.update(data, offset, length);
         this.sha1Digest.update(data, offset, length);
      } else {
         this.signature.update(data, offset, length);
      }

   }

   // Concatenates the 16-byte MD5 and 20-byte SHA-1 digests into one 36-byte block.
   private byte[] digestHandshake() throws DigestException {
      // MD5 writes bytes 0 to 15 and SHA-1 writes bytes 16 to 35. Each digest call also resets its
      // digest, which is why digestsReset becomes true. Outside dual mode the method returns null,
      // but its callers only reach it in dual mode.
      if(this.dualDigest) {
         byte[] digest = new byte[36];
         this.md5Digest.digest(digest, 0, 16);
         this.sha1Digest.digest(digest, 16, 20);
         this.digestsReset = true;
         return digest;
      } else {
         return null;
      }
   }

   byte[] sign() throws SignatureException {
      if(this.dualDigest) {
         try {
            byte[] digest = this.digestHandshake();
            // Because update never fed the signature in this mode, the 36-byte block is its entire
            // input.
            this.signature.update(digest);
         } catch (GeneralSecurityException e) {
            // A DigestException from either digest is rethrown as a SignatureException with the
            // original as cause, so the method keeps its declared exception type.
            throw (SignatureException)(new SignatureException()).initCause(e);
         }
      }

      return this.signature.sign();
   }

   boolean verify(byte[] signatureBytes) throws SignatureException {
      if(this.dualDigest) {
         try {
            byte[] digest = this.digestHandshake();
            this.signature.update(digest);
         } catch (GeneralSecurityException e) {
            throw (SignatureException)(new SignatureException()).initCause(e);
         }
      }

      return this.signature.verify(signatureBytes, 0, signatureBytes.length);
   }

   /**
    * Does the same as the one-argument verify, but checks only the given slice of the array.
    */
   boolean verify(byte[] signatureBytes, int offset, int length) throws SignatureException {
      if(this.dualDigest) {
         try {
            byte[] digest = this.digestHandshake();
            this.signature.update(digest);
         } catch (GeneralSecurityException e) {
            throw (SignatureException)(new SignatureException()).initCause(e);
         }
      }

      return this.signature.verify(signatureBytes, offset, length);
   }

   /**
    * Exposes the underlying Signature, so callers can change its state outside this wrapper's
    * digest bookkeeping.
    */
   Signature getSignature() {
      return this.signature;
   }

   Provider getProvider() {
      return this.signature.getProvider();
   }

   void setParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
      this.signature.setParameter(params);
   }

   // Reverses the XOR obfuscation of a string constant.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      int index = 0;
      do {
         int key;
         // The key cycles through five values by position, so positions 0, 5 and 10 share one key.
         // Each character is XORed with its key and the result is interned.
         switch(index % 5) {
         case 0:
            key = 108;
            break;
         case 1:
            key = 14;
            break;
         case 2:
            key = 34;
            break;
         case 3:
            key = 54;
            break;
         default:
            key = 62;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      } while(index < chars.length);

      return (new String(chars)).intern();
   }

   static {
      // Fills the message table once at class load; the indexes used in the methods above refer to
      // this array.
      String[] decoded = new String[19];
      decoded[0] = decode("");
      decoded[1] = decode("");
      decoded[2] = decode("");
      decoded[3] = decode("");
      decoded[4] = decode("");
      decoded[5] = decode("");
      decoded[6] = decode("");
      decoded[7] = decode("");
      decoded[8] = decode("");
      decoded[9] = decode("");
      decoded[10] = decode("");
      decoded[11] = decode("");
      decoded[12] = decode("");
      decoded[13] = decode("");
      decoded[14] = decode("");
      decoded[15] = decode("");
      decoded[16] = decode("");
      decoded[17] = decode("");
      decoded[18] = decode("");
      strings = decoded;
   }
}
