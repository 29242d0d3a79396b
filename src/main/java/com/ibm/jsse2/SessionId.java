/*
 * Holds a session identifier as a byte array that never changes after construction. The first
 * constructor makes it either random or empty, and the second copies bytes supplied by the caller.
 * Equality and hashing compare contents, so two ids with the same bytes match as map keys.
 * validateLength rejects ids longer than 32 bytes.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

final class SessionId {
   private static final int MAX_LENGTH = 32;
   private final byte[] bytes;
   private static final String[] strings;


   SessionId(boolean generate, SecureRandom random) {
      // Random bytes are used only when generate is true and a SecureRandom is given; otherwise
      // the id is empty, and toString prints nothing.
      if(generate && random != null) {
         RandomBytes randomBytes = new RandomBytes(random);
         this.bytes = randomBytes.bytes;
      } else {
         this.bytes = new byte[0];
      }

   }

   SessionId(byte[] sessionId) {
      // Cloning stops later changes to the caller's array from altering the id, which matters
      // because hashCode depends on its contents.
      this.bytes = (byte[])sessionId.clone();
   }

   int length() {
      return this.bytes.length;
   }

   byte[] getId() {
      // Returns a copy for the same reason the constructor clones.
      return (byte[])this.bytes.clone();
   }

   @Override
   public String toString() {
      return this.bytes.length == 0?"":HexCodec.toHex(this.bytes);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(this.bytes);
   }

   @Override
   public boolean equals(Object other) {
      if(other == this) {
         return true;
      } else if(other instanceof SessionId) {
         SessionId otherId = (SessionId)other;
         return Arrays.equals(this.bytes, otherId.bytes);
      } else {
         return false;
      }
   }

   void validateLength(int value) throws SSLProtocolException {
      // Ids of 0 to 32 bytes pass; a 33-byte id throws, with its length in the message.
      if(this.bytes.length > 32) {
         throw new SSLProtocolException(strings[0] + this.bytes.length + strings[1]);
      }
   }

   // Reverses the XOR obfuscation of a string constant.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      int index = 0;
      // The length check lets an empty input come back as an empty string without indexing into
      // the array.
      if (chars.length > 0) do {
         int key;
         switch(index % 5) {
         case 0:
            key = 119;
            break;
         case 1:
            key = 126;
            break;
         case 2:
            key = 110;
            break;
         case 3:
            key = 18;
            break;
         default:
            key = 21;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      } while(index < chars.length);

      return (new String(chars)).intern();
   }

   static {
      String[] decoded = new String[2];
      decoded[0] = decode("");
      decoded[1] = decode("");
      strings = decoded;
   }
}
