/*
 * Computes record message authentication codes on top of the sequence number that SequenceNumber
 * keeps. The constructor picks a Mac algorithm name from the string table by prf and protocol
 * version, gets the Mac from CryptoFactory and binds the key to it once. Each computeMac call may
 * first feed the header from nextRecordHeader, which advances the shared sequence number, and then
 * feeds the record data before finishing. destroyKey releases a hardware-backed key when the
 * engine is discarded.
 */
package com.ibm.jsse2;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

final class MacEngine extends SequenceNumber {
   static final MacEngine instance;
   private static final Debug debug;
   private static final byte[] emptyMac;
   /**
    * Supplies the MAC, IV and block lengths reported by the getters, and its macLength decides
    * whether computeMac runs the Mac at all.
    */
   private final CipherSuite.Prf prf;
   private final Mac mac;
   private final SecretKey key;
   private static final String[] strings;

   static {
      strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
      // Built through the no-argument SequenceNumber constructor, so its sequence is empty and it
      // holds no Mac or key.
      instance = new MacEngine();
      debug = Debug.getInstance(decode(""));
      emptyMac = new byte[0];
   }

   // Undoes the XOR masking of the string table.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         int mask;
         switch(index % 5) {
         case 0:
            mask = 71;
            break;
         case 1:
            mask = 31;
            break;
         case 2:
            mask = 86;
            break;
         case 3:
            mask = 104;
            break;
         default:
            mask = 99;
         }

         chars[index] = (char)(chars[index] ^ mask);
      }

      return (new String(chars)).intern();
   }

   private MacEngine() {
      this.prf = CipherSuite.M_NULL;
      this.mac = null;
      this.key = null;
   }

   MacEngine(CipherSuite.Prf prf, ProtocolVersion protocolVersion, SecretKey key) throws NoSuchAlgorithmException, InvalidKeyException {
      super(protocolVersion);
      this.prf = prf;
      this.key = key;
      // MD5 and SHA pick a different algorithm name depending on this flag; SHA256 and SHA384 use
      // the same name at every version.
      boolean isTls = protocolVersion.value >= ProtocolVersion.TLS10.value;
      String algorithm = null;
      if (prf == CipherSuite.M_MD5) {
         algorithm = isTls ? strings[7] : strings[11];
      } else if (prf == CipherSuite.M_SHA) {
         algorithm = isTls ? strings[2] : strings[9];
      } else if (prf == CipherSuite.M_SHA256) {
         algorithm = strings[8];
      } else {
         if (prf != CipherSuite.M_SHA384) {
            // Any prf outside these four fails with an unchecked exception that names it.
            throw new RuntimeException(strings[10] + prf);
         }

         algorithm = strings[4];
      }

      this.mac = CryptoFactory.getMac(algorithm);
      // An unsuitable key makes init throw InvalidKeyException, which leaves the constructor.
      this.mac.init(key);
      if (debug != null && Debug.isOn(strings[3])) {
         System.out.println(strings[6] + algorithm + strings[5] + this.mac.getProvider());
      }

   }

   int getMacLength() {
      return this.prf.macLength;
   }

   int getIvLength() {
      return this.prf.ivLength;
   }

   int getBlockLength() {
      return this.prf.blockLength;
   }

   final byte[] computeMac(byte type, byte[] data, int offset, int length, boolean noHeader) {
      // A zero MAC length skips the Mac and the header, so the sequence number does not advance.
      if (this.prf.macLength == 0) {
         return emptyMac;
      } else {
         // With noHeader set, only the data is MACed and the sequence number stays unchanged.
         if (!noHeader) {
            byte[] header = this.nextRecordHeader(type, length);
            this.mac.update(header);
         }

         this.mac.update(data, offset, length);
         // doFinal also resets the Mac, so the next record starts fresh under the same key.
         return this.mac.doFinal();
      }
   }

   final byte[] computeMac(byte type, ByteBuffer buffer, boolean noHeader) {
      if (this.prf.macLength == 0) {
         return emptyMac;
      } else {
         if (!noHeader) {
            // The length is read before update, because update(buffer) consumes the buffer and
            // moves its position to its limit.
            byte[] header = this.nextRecordHeader(type, buffer.remaining());
            this.mac.update(header);
         }

         this.mac.update(buffer);
         return this.mac.doFinal();
      }
   }

   void destroyKey() {
      try {
         // Only P11Key instances are released, and any exception is swallowed, so this method
         // never throws.
         if (this.key != null && this.key instanceof P11Key) {
            if (debug != null && Debug.isOn(strings[0])) {
               System.out.println(strings[1]);
            }

            ((P11Key)this.key).rm();
         }
      } catch (Exception ignored) {
      }

   }
}
