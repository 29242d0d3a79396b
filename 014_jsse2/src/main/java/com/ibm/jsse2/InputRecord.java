/*
 * Adapts the record reader to buffer-based use by the engine. unwrap chooses one of two paths for
 * each incoming record. Once the record format has been verified and the next byte is 23, the
 * payload is sliced straight out of the buffer. Otherwise readThroughStream is set and the bytes
 * go to the inherited stream reader, which returns an empty buffer. That flag then steers
 * getContentType and decrypt, so unwrap must run before decrypt for the same record. Output the
 * base class writes is queued on the engine's record writer through writeBuffer.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class InputRecord
   extends BaseInputRecord {

	/**
	 * Owner whose recordWriter receives every record passed to writeBuffer.
	 */
	private EngineContext engine;
	/**
	 * Shared zero-capacity buffer returned when a record was consumed by the stream reader, so the
	 * caller sees no payload.
	 */
	private static ByteBuffer emptyBuffer;
	// set when the current record is handled through the stream-based reader of the base class
	private boolean readThroughStream;
	/**
	 * Message table filled once by the static initializer and indexed at each throw or debug site.
	 */
	private static final String[] strings;

	static {
	   String[] s = new String[7];
	   String[] encoded = {"", "", "", "", "", "", ""};

	   for (int index = 0; index < encoded.length; index++) {
	      char[] chars = encoded[index].toCharArray();

	      // each character is XOR-ed with a key cycling over five values
	      for (int pos = 0; pos < chars.length; pos++) {
	         int key;
	         switch (pos % 5) {
	         case 0:
	            key = 22;
	            break;
	         case 1:
	            key = 84;
	            break;
	         case 2:
	            key = 112;
	            break;
	         case 3:
	            key = 70;
	            break;
	         default:
	            key = 21;
	         }

	         chars[pos] = (char)(chars[pos] ^ key);
	      }

	      // Interned so each message is held as a single shared instance.
	      s[index] = new String(chars).intern();
	   }

	   strings = s;
	   emptyBuffer = ByteBuffer.allocate(0);
	}

	InputRecord(EngineContext engine) {
	   this.engine = engine;
	}

	@Override
	byte getContentType() {
	   // The direct path in unwrap is only taken for records whose first byte is 23, so that value
	   // is returned without consulting base state.
	   return this.readThroughStream ? super.getContentType() : 23;
	}

	int packetLength(ByteBuffer buffer) throws SSLException {
	   // Fewer than five bytes cannot hold a full header; -1 tells the caller to wait for more
	   // input.
	   if (buffer.remaining() < 5) {
	      return -1;
	   }

	   int position = buffer.position();
	   byte firstByte = buffer.get(position);

	   // handshake (22) and alert (21) records, or any record once the format is known, use the TLS header
	   if (formatVerified || firstByte == 22 || firstByte == 21) {
	      this.checkRecordVersion(ProtocolVersion.valueOf(buffer.get(position + 1), buffer.get(position + 2)), false);
	      this.formatVerified = true;
	      // The length covers the 5-byte header plus the 16-bit length field, for example bytes
	      // 22,3,3,0x01,0x00 give 5 + 256 + 0 = 261.
	      return 5 + ((buffer.get(position + 3) & 255) << 8) + (buffer.get(position + 4) & 255);
	   }

	   // A set high bit marks a two-byte length header, which is accepted only when the third byte
	   // is 1 or 4.
	   boolean shortHeader = (firstByte & 128) != 0;

	   if (shortHeader && (buffer.get(position + 2) == 1 || buffer.get(position + 2) == 4)) {
	      ProtocolVersion version = ProtocolVersion.valueOf(buffer.get(position + 3), buffer.get(position + 4));
	      this.checkRecordVersion(version, true);
	      int lengthMask = shortHeader ? 127 : 63;
	      // For example, first bytes 0x80,0x2E give ((0x80 & 127) << 8) + 0x2E + 2 = 48.
	      return ((firstByte & lengthMask) << 8) + (buffer.get(position + 1) & 255) + (shortHeader ? 2 : 3);
	   }

	   throw new SSLException(strings[0]);
	}

	ByteBuffer decrypt(CipherState state, RecordCipher cipher, ByteBuffer buffer) throws BadPaddingException {
	   if (this.readThroughStream) {
	      this.decryptRecord(state, cipher);
	      return emptyBuffer;
	   }

	   // Holds the first failure so that the MAC work still runs before anything is thrown.
	   BadPaddingException failure = null;

	   // States that are not SslMac have no MAC, so the trailer check below is skipped.
	   int macLength = state instanceof SslMac ? ((SslMac)state).getMacLength() : 0;
	   // Captured before decryption; it is reused if decryption leaves too few bytes for a MAC.
	   int remaining = buffer.remaining();
	   int nonceSize;
	   // A null cipher leaves the bytes as they are and goes straight to the MAC check.
	   if (!cipher.isNullCipher()) {
	      try {
	         nonceSize = cipher.applyExplicitNonce(state, this.getContentType(), buffer);
	         if (cipher.hasExplicitNonce()) {
	            buffer.position(buffer.position() + nonceSize);
	         }

	         cipher.decrypt(buffer, macLength);
	         buffer.position(nonceSize);
	      } catch (BadPaddingException e) {
	         failure = e;
	      }
	   }

	   if (state instanceof SslMac && macLength != 0) {
	      SslMac mac = (SslMac)state;
	      int contentLimit = buffer.limit() - macLength;
	      // If the decrypted data is shorter than a MAC, a failure is recorded and the limit is
	      // reset from the saved count so that the check still has bytes to work on.
	      if (buffer.remaining() < macLength) {
	         if (failure == null) {
	            failure = new BadPaddingException(strings[2]);
	         }

	         contentLimit = remaining - macLength;
	         buffer.limit(remaining);
	      }

	      boolean macMismatch = checkMac(this.getContentType(), buffer, mac, false);
	      if (macMismatch && failure == null) {
	         failure = new BadPaddingException(strings[1]);
	      }

	      // In CBC mode a further MAC computation runs over the inherited buf. Its length comes
	      // from calculateRemainingLength and must fit within buf.
	      if (cipher.isCBCMode()) {
	         int length = calculateRemainingLength(mac, remaining, contentLimit);
	         if (length > buf.length) {
	            throw new RuntimeException(strings[3]);
	         }

	         this.computeMacOnBuffer(this.getContentType(), buf, 0, length, mac, true);
	      }

	      // The limit now excludes the MAC trailer, so the slice holds only content.
	      buffer.limit(contentLimit);
	   }

	   // Failures are reported in the order they were recorded: padding first, then a short
	   // buffer, then a MAC mismatch.
	   if (failure != null) {
	      throw failure;
	   } else {
	      return buffer.slice();
	   }
	}

	// Returns true when the MAC at the end of the buffer does not match the computed one.
	private static boolean checkMac(byte contentType, ByteBuffer buffer, SslMac mac, boolean flag) {
	   // The limit is moved to macStart so computeMac sees only the content. The finally block
	   // restores the position but leaves the limit at macStart, so the caller's view ends before
	   // the MAC.
	   int position = buffer.position();
	   int macLength = mac.getMacLength();
	   int limit = buffer.limit();
	   int macStart = limit - macLength;
	   buffer.limit(macStart);
	   byte[] computed = mac.computeMac(contentType, buffer, flag);

	   if (computed != null && macLength == computed.length) {
	      buffer.position(macStart);
	      buffer.limit(limit);

	      boolean mismatch;
	      try {
	         // Every byte is compared, without stopping at the first difference.
	         int[] counts = countMismatches(buffer, computed);
	         mismatch = counts[0] != 0;
	      } finally {
	         buffer.position(position);
	         buffer.limit(macStart);
	      }

	      return mismatch;
	   } else {
	      throw new RuntimeException(strings[6]);
	   }
	}

	// Compares every byte and returns {mismatches, matches}.
	private static int[] countMismatches(ByteBuffer buffer, byte[] expected) {
	   int[] counts = new int[]{0, 0};

	   for (int index = 0; index < expected.length; index++) {
	      if (buffer.get() != expected[index]) {
	         ++counts[0];
	      } else {
	         ++counts[1];
	      }
	   }

	   return counts;
	}

	@Override
	void writeBuffer(OutputStream out, byte[] bytes, int offset, int length) throws IOException {
	   // Copies the bytes into a new buffer, flipped ready for reading, and queues it on the
	   // engine instead of writing it to out.
	   ByteBuffer buffer = (ByteBuffer)ByteBuffer.allocate(length).put(bytes, 0, length).flip();
	   (this.engine.recordWriter).queueRecord(buffer);
	}

	ByteBuffer unwrap(ByteBuffer buffer) throws IOException {
	   // The direct path needs a verified format and a record whose first byte is 23.
	   if (formatVerified && buffer.get(buffer.position()) == 23) {
	      this.readThroughStream = false;
	      int position = buffer.position();
	      int limit = buffer.limit();
	      this.checkRecordVersion(ProtocolVersion.valueOf(buffer.get(position + 1), buffer.get(position + 2)), false);
	      // With the format verified, packetLength reads the TLS header, and the length it returns
	      // includes the 5 header bytes.
	      int length = this.packetLength(buffer);

	      assert length > 0;

	      if (debug != null && Debug.isOn(strings[4])) {
	         try {
	            HexDumpEncoder encoder = new HexDumpEncoder();
	            ByteBuffer dump = buffer.duplicate();
	            dump.limit(position + length);
	            System.out.println(strings[5] + length);
	            encoder.encodeBuffer(dump, System.out);
	         } catch (IOException e) {
	            // a failed debug dump does not affect record processing
	         }
	      }

	      // For a record at position 0 with length 261, the payload is bytes 5 to 260. The buffer
	      // then moves past the record and gets its original limit back, leaving any following
	      // bytes for the next call.
	      buffer.position(position + 5);
	      buffer.limit(position + length);
	      ByteBuffer payload = buffer.slice();
	      buffer.position(buffer.limit());
	      buffer.limit(limit);
	      return payload;
	   } else {
	      this.readThroughStream = true;
	      // The stream reader consumes the record from the buffer; null is passed for its output
	      // stream.
	      this.read(new ByteBufferSource(buffer), (OutputStream)null);
	      return emptyBuffer;
	   }
	}
}
