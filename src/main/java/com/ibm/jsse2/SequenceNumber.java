/*
 * Holds the 8-byte record sequence number in a byte array that also serves as the template for the
 * MAC header: type, optional version and length follow it. Each header taken through
 * nextRecordHeader advances the number by one.
 */
package com.ibm.jsse2;

import java.util.Arrays;

class SequenceNumber {
   private final byte[] sequence;
   private static final int SHORT_SIZE = 11;
   private static final int LONG_SIZE = 13;

   SequenceNumber() {
      this.sequence = new byte[0];
   }

   SequenceNumber(ProtocolVersion version) {
      if (version.value >= ProtocolVersion.TLS10.value) {
         // TLS layout: bytes 0 to 7 hold the sequence, byte 8 the type, bytes 9 and 10 the
         // version, and bytes 11 and 12 the length.
         this.sequence = new byte[13];
         this.sequence[9] = version.major;
         this.sequence[10] = version.minor;
      } else {
         this.sequence = new byte[11];
      }

   }

   final boolean isExhausted() {
      // A signed -1 byte is 0xFF, so this is true once the top seven bytes are all 0xFF.
      return this.sequence.length != 0 && this.sequence[0] == -1 && this.sequence[1] == -1 && this.sequence[2] == -1 && this.sequence[3] == -1 && this.sequence[4] == -1 && this.sequence[5] == -1 && this.sequence[6] == -1;
   }

   final boolean isPartlyExhausted() {
      return this.sequence.length != 0 && this.sequence[0] == -1 && this.sequence[1] == -1;
   }

   final byte[] getSequence() {
      // For an empty sequence, copyOf pads the result to eight zero bytes.
      return Arrays.copyOf(this.sequence, 8);
   }

   final byte[] nextRecordHeader(byte type, int length) {
      // The clone keeps the current number, and advancing happens only afterwards; a length of 300
      // gives the last two bytes 0x01 and 0x2C.
      byte[] header = (byte[])this.sequence.clone();
      if (this.sequence.length != 0) {
         header[8] = type;
         header[header.length - 2] = (byte)(length >> 8);
         header[header.length - 1] = (byte)length;
         this.advance();
      }

      return header;
   }

   final void advance() {
      // Increment the 8-byte big-endian sequence number.
      for(int index = 7; index >= 0; --index) {
         ++this.sequence[index];
         // A byte that wraps to 0 carries into the next higher byte, so 00 FF becomes 01 00.
         if (this.sequence[index] != 0) {
            break;
         }
      }
   }
}
