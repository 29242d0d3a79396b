/*
 * Buffers one incoming record at a time in an array whose first five bytes hold the record header
 * and whose body starts at offset 5. readRecord fills header and body from a stream; on the first
 * record it also accepts the older two-byte-length hello and rewrites it in place into the
 * standard header and hello layout. Callers may then decrypt the body and check and strip a
 * trailing MAC, both of which shrink count. Bytes consumed through the stream or advance are
 * handed to the RecordSink, with lastDelivered marking how far delivery has reached. appendRecords
 * moves another stream's unread bytes behind this one's.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

class RecordInputStream extends ByteArrayInputStream implements InputRecord
{

  private RecordSink handler;

  // Position up to which the buffered data has been handed to the handler.
  private int lastDelivered;

  /**
   * Set once the first header has been examined; until clearStarted resets it, the older hello
   * format is no longer tried.
   */
  boolean started;

  /**
   * After close, readRecord returns at once without reading.
   */
  private boolean closed;

  private boolean pendingFlag;

  private ProtocolVersion version;

  static final Debug debug = Debug.getInstance(toLookupString(toXorChars("")));

  /**
   * It has length zero, so writing it sends no bytes and comparing against it checks none.
   */
  private static final byte[] emptyBytes = new byte[] {};

  RecordInputStream()
  {
    // Room for the five header bytes plus 16660 body bytes; readStandardRecord grows the array for
    // larger bodies.
    super(new byte[5 + 16660]);
    setVersion(ProtocolVersion.DEFAULT_HELLO);
    // pos and count both at 5 mean an empty body behind the reserved header; lastDelivered equal
    // to count means nothing is pending.
    pos = 5;
    count = 5;
    lastDelivered = count;
  }

  void setVersion(ProtocolVersion version)
  {
    this.version = version;
  }

  ProtocolVersion getVersion()
  {
    return version;
  }

  void clearStarted()
  {
    started = false;
  }

  boolean isPendingFlag()
  {
    return pendingFlag;
  }

  void setPendingFlag(boolean flag)
  {
    pendingFlag = flag;
  }

  byte getContentType()
  {
    return buf[0];
  }

  void setHandler(RecordSink handler)
  {
    this.handler = handler;
  }

  RecordSink getHandler()
  {
    return handler;
  }

  boolean verifyMac(MacFunction mac)
  {
    // Computes the MAC over the content type and the body before the trailing MAC bytes, and
    // compares it with those bytes. For count 45 and a 20-byte MAC, end is 25, the MAC covers
    // buf[5..25) and is compared with buf[25..45), and count drops to 25 on a match so the MAC is
    // no longer readable.
    final int macLen = mac.macSize();

    if (macLen == 0)
      return true;

    final int end = count - macLen;

    // A body shorter than the MAC cannot contain one.
    if (end < 5)
      return false;

    byte[] macValue = mac.compute(getContentType(), buf, 5, end - 5);
    // A computed MAC of the wrong size throws instead of returning false.
    if (macLen != macValue.length)
      throw new RuntimeException(strings[14]);

    if (!MessageDigest.isEqual(Arrays.copyOfRange(buf, end, count), macValue))
      return false;
    count -= macLen;

    return true;
  }

  void decryptRecord(BulkCipher cipher) throws BadPaddingException
  {
    final int len = count - 5;
    // decrypt returns the plaintext length, which replaces the body length; the header in bytes 0
    // to 4 is untouched.
    count = 5 + cipher.decrypt(buf, 5, len);
  }

  void advance(int n)
  {
    // Moving pos this way also marks the skipped bytes as delivered, so flushData never passes
    // them to the handler; zero or negative n does nothing.
    if (n > 0)
      lastDelivered = pos += n;
  }

  void flushData()
  {
    // Only bytes consumed through the stream since the last delivery are sent; for lastDelivered 5
    // and pos 30, 25 bytes go out.
    final int len = pos - lastDelivered;
    if (len > 0) {
      deliverData(buf, lastDelivered, len);
      lastDelivered = pos;
    }
  }

  private void deliverData(byte[] data, int offset, int len)
  {
    if (debug != null && Debug.isOn(strings[9])) {
      try {
        HexDumpEncoder hexEnc = new HexDumpEncoder();
        System.out.println(strings[11] + len);
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        hexEnc.encodeBuffer(new ByteArrayInputStream(data, offset, len), bytesOut);
        System.out.println(bytesOut.toString(strings[10]));
      }
      catch (IOException e) {
      }
    }

    // The handler receives the bytes whether or not the dump was printed.
    handler.update(data, offset, len);
  }

  void appendRecords(RecordInputStream records) throws IOException
  {
    // Pending bytes reach the handler before compaction moves them.
    flushData();

    // Compacts unread bytes to offset 5: for pos 20 and count 50, the 30 unread bytes move to
    // 5..35 and count becomes 35.
    if (pos > 5) {
      count -= pos;
      if (count != 0)
        System.arraycopy(buf, pos, buf, 5, count);
      pos = 5;
      lastDelivered = pos;
      count += 5;
    }

    int bytesAvailable = records.available();
    count += bytesAvailable;

    // Grows the array to exactly the combined size, keeping the current header and bytes.
    if (buf.length < count) {
      byte[] newBuf = new byte[count];
      System.arraycopy(buf, 0, newBuf, 0, count - bytesAvailable);
      buf = newBuf;
    }

    System.arraycopy(records.buf, records.pos, buf, count - bytesAvailable, bytesAvailable);

    // Adjust the delivered position since the input stream position changed.
    int amountRead = records.lastDelivered - records.pos;
    // pos is 5 here unless it was below 5 on entry, as after close, which leads to the exception.
    if (pos == 5) {
      // Marks the other stream as fully consumed; lastDelivered is shifted by the number of its
      // copied bytes that it had already delivered.
      records.pos = records.count;
      lastDelivered += amountRead;
    }
    else
    {
      throw new SSLProtocolException(strings[15]);
    }
  }

  @Override
  public void close()
  {
    pendingFlag = false;
    closed = true;
    // With count zero, available() is 0 and later reads from the inherited stream return -1.
    mark = pos = count = 0;
  }

  /**
   * Keeps reading until length bytes arrive; any negative value from read is returned unchanged,
   * dropping the count of bytes already read.
   */
  private static int readFully(InputStream in, byte[] b, int offset, int length)
      throws IOException
  {
    int bytesRead = 0;
    int n = 0;

    while (bytesRead < length) {
      n = in.read(b, offset + bytesRead, length - bytesRead);
      if (n < 0)
        return n;
      bytesRead += n;
      if (debug != null && Debug.isOn(strings[12])) {
        try {
          HexDumpEncoder hexEnc = new HexDumpEncoder();
          ByteBuffer bb = ByteBuffer.wrap(b, offset + bytesRead - n, n);
          System.out.println(strings[13] + bb.remaining());
          ByteArrayOutputStream outStream = new ByteArrayOutputStream();
          hexEnc.encodeBuffer(bb, outStream);
          System.out.println(outStream.toString(strings[10]));
        }
        catch (IOException e) {
        }
      }
    }

    return bytesRead;
  }

  void readRecord(InputStream in, OutputStream out) throws IOException
  {
    if (closed)
      return;

    // The five header bytes land in buf[0..5).
    int bytesRead = readFully(in, buf, 0, 5);

    if (bytesRead == -1) {
      throw new EOFException(strings[5]);
    }
    else if (bytesRead == -2) {
      // A -2 result is reported as an SSLException caused by BufferUnderflowException.
      throw (SSLException) new SSLException("").initCause(new BufferUnderflowException());
    }
    else if (bytesRead != 5) {
      throw new SSLProtocolException(strings[27] + bytesRead);
    }

    pos = 5;
    lastDelivered = pos;

    if (!started) {
      started = true;
      // On the first record, a type byte from 20 to 23, the values contentTypeName names, selects
      // the standard header; any other value is tried as the older form.
      if (buf[0] >= 20 && buf[0] <= 23)
        readStandardRecord(in, out);
      else
        readV2Record(in, out);
    }
    else {
      readStandardRecord(in, out);
    }
  }

  private void readStandardRecord(InputStream in, OutputStream out) throws IOException
  {
    ProtocolVersion recordVersion = ProtocolVersion.valueOf(buf[1], buf[2]);
    // The header's version must be at least MIN and its major number no higher than MAX's.
    if (recordVersion.value < ProtocolVersion.MIN.value || recordVersion.major
        > ProtocolVersion.MAX.major) {
      throw new SSLException(strings[0] + recordVersion);
    }

    // The body length is big-endian in bytes 3 and 4, so 0x01 then 0x00 gives 256; lengths above
    // 32767 are rejected.
    count = ((buf[3] & 0xff) << 8) + (buf[4] & 0xff);
    if (count < 0 || count > 32767)
      throw new SSLProtocolException(strings[6] + count + strings[1]
          + buf.length);

    // enlarge the buffer to hold the whole record
    if (count > buf.length - 5) {
      byte[] newBuf = new byte[count + 5];
      System.arraycopy(buf, 0, newBuf, 0, 5);
      buf = newBuf;
    }

    int bytesRead = readFully(in, buf, 5, count);
    if (bytesRead != count) {
      SSLException e = new SSLException(strings[5]);
      if (bytesRead < count) {
        e.initCause(new BufferUnderflowException());
      }
      throw e;
    }

    // count now spans header and body, and with pos at 5, available() equals the body length.
    count += 5;

    if (debug != null && Debug.isOn(strings[7])) {
      if (count < 0 || count > 16660) {
        System.out.println(Thread.currentThread().getName() + strings[2]
            + strings[8] + count);
      }
      System.out.println(Thread.currentThread().getName() + strings[3]
          + recordVersion + " " + contentTypeName(getContentType()) + strings[4]
          + available());
    }
  }

  private void readV2Record(InputStream in, OutputStream out) throws IOException
  {
    // A set high bit in byte 0 marks the two-byte length form, and byte 2 equal to 1 selects the
    // hello path.
    if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
      ProtocolVersion recordVersion = ProtocolVersion.valueOf(buf[3], buf[4]);
      if (recordVersion == ProtocolVersion.SSL20_HELLO) {
        try {
          out.write(emptyBytes);
          out.flush();
        }
        catch (Exception e) {
        }

        throw new SSLException(strings[25]);
      }

      // The 15-bit length counts bytes from offset 2, three of which (bytes 2 to 4) are already
      // read: 0x80 then 0x2E gives 46, leaving 43 to read. Fewer than 6 cannot hold the three
      // two-byte length fields.
      int len = ((buf[0] & 0x7f) << 8) + (buf[1] & 0xff);
      len -= 3;
      if (len < 6) {
        throw new SSLProtocolException(strings[22]);
      }
      byte[] data = new byte[len];
      int bytesRead = readFully(in, data, 0, len);

      if (bytesRead == -1) {
        throw new EOFException(strings[5]);
      }
      else if (bytesRead == -2) {
        throw (SSLException) new SSLException("").initCause(new BufferUnderflowException());
      }
      else if (bytesRead != len) {
        throw new SSLProtocolException(strings[22]);
      }

      // Both deliveries pass the old-format bytes before convertToV3Hello overwrites buf.
      deliverData(buf, 2, 3); // let the handler see these 3 header bytes too
      deliverData(data, 0, len);

      convertToV3Hello(data);

      // The rewritten bytes count as already delivered, so flushData does not pass them on again.
      lastDelivered = count;

      if (debug != null && Debug.isOn(strings[7])) {
        System.out.println(Thread.currentThread().getName() + strings[26]
            + contentTypeName(getContentType()) + strings[23] + available());
      }
    }
    else if ((buf[0] & 0x80) != 0 && buf[2] == 4) {
      throw new SSLException(strings[21]);
    }
    else {
      for (int i = 0; i < emptyBytes.length; i++)
        if (buf[i] != emptyBytes[i])
          throw new SSLException(strings[24]);

      throw new SSLException(strings[21]);
    }
  }

  private void convertToV3Hello(byte[] oldBuf) throws SSLException
  {
    if (oldBuf.length < 6) {
      throw new SSLProtocolException(strings[22]);
    }
    int specLen = ((oldBuf[0] & 0xff) << 8) + (oldBuf[1] & 0xff);
    int sessLen = ((oldBuf[2] & 0xff) << 8) + (oldBuf[3] & 0xff);
    int randLen = ((oldBuf[4] & 0xff) << 8) + (oldBuf[5] & 0xff);
    if (6 + specLen + sessLen + randLen > oldBuf.length) {
      throw new SSLProtocolException(strings[22]);
    }
    // Upper bound on the rewritten size: header 5, type 1, length 3, version 2, random 32, session
    // id with its length byte, suites with their two-byte length, and 2 for compression. For
    // specLen 9 and sessLen 0 that is 54.
    int needed = 5 + 1 + 3 + 2 + 32 + 1 + sessLen + 2 + (specLen / 3) * 2 + 2;
    if (buf.length < needed) {
      byte[] newBuf = new byte[needed];
      System.arraycopy(buf, 0, newBuf, 0, 5);
      buf = newBuf;
    }
    buf[0] = 22;
    // The version from old header bytes 3 and 4 goes into the record header and into the hello
    // body at 9 and 10.
    buf[1] = buf[3];
    buf[2] = buf[4];
    buf[5] = 1;
    buf[9] = buf[1];
    buf[10] = buf[2];
    // Writing continues after header, type, length and version.
    count = 5 + 1 + 3 + 2;
    int cipherSpecLen = ((oldBuf[0] & 0xff) << 8) + (oldBuf[1] & 0xff);
    int sessionLen = ((oldBuf[2] & 0xff) << 8) + (oldBuf[3] & 0xff);
    int rawSRlen = ((oldBuf[4] & 0xff) << 8) + (oldBuf[5] & 0xff);
    int srPos = 6 + cipherSpecLen + sessionLen;
    // A challenge shorter than 32 is left-padded with zeros, so 16 bytes become 16 zeros then the
    // challenge; a longer one keeps only its last 32 bytes.
    if (rawSRlen < 32) {
      for (int i = 0; i < 32 - rawSRlen; i++)
        buf[count++] = 0;
      System.arraycopy(oldBuf, srPos, buf, count, rawSRlen);
      count += rawSRlen;
    }
    else {
      System.arraycopy(oldBuf, srPos + (rawSRlen - 32), buf, count, 32);
      count += 32;
    }
    int sessIdPos = srPos - sessionLen;
    buf[count++] = (byte) sessionLen;
    System.arraycopy(oldBuf, sessIdPos, buf, count, sessionLen);
    count += sessionLen;
    int cipherSuitePos = sessIdPos - cipherSpecLen;
    // Suites are written two bytes ahead to leave room for their length, which is filled in once
    // known.
    int csPtr = count + 2;
    // Only complete three-byte specs with a zero first byte are kept, as their last two bytes; a
    // trailing partial spec is ignored.
    for (int i = 0; i + 2 < cipherSpecLen; i += 3)
      if (oldBuf[cipherSuitePos + i] == 0) {
        buf[csPtr++] = oldBuf[cipherSuitePos + i + 1];
        buf[csPtr++] = oldBuf[cipherSuitePos + i + 2];
      }
    int ciphSuiteLen = csPtr - (count + 2);
    buf[count++] = (byte) (ciphSuiteLen >>> 8);
    buf[count++] = (byte) ciphSuiteLen;
    count += ciphSuiteLen;
    // One compression method, with value 0.
    buf[count++] = 1;
    buf[count++] = 0;
    // The record length excludes the 5 header bytes; the hello length written next also excludes
    // the type byte and its own 3 length bytes.
    buf[3] = (byte) ((count - 5) >>> 8);
    buf[4] = (byte) (count - 5);
    buf[6] = 0;
    buf[7] = (byte) ((count - 5 - 4) >>> 8);
    buf[8] = (byte) (count - 5 - 4);
    // Reading restarts at the first byte after the rewritten header.
    pos = 5;
  }

  static String contentTypeName(int type)
  {
    // Values 20 to 23 map to fixed labels; any other value yields a label followed by the number.
    switch (type) {
    case 20:
      return strings[16];

    case 21:
      return strings[19];

    case 22:
      return strings[17];

    case 23:
      return strings[20];

    default:
      return strings[18] + type;
    }
  }

  boolean hasRoomFor(int readAmount, MacFunction mac)
  {
    // True only when the body without its MAC is larger than readAmount and readAmount is below
    // 16384; with count 105 and a 20-byte MAC, 80 bytes remain, so 50 passes and 80 does not.
    if (count - 5 - mac.macSize() > readAmount) {
      if (readAmount >= 16384)
        return false;
      else
        return true;
    }
    return false;
  }

  private static String strings[];

  // Strings of two or more characters pass unchanged; a single character is unmasked first.
  private static char[] toXorChars(String s)
  {
    char[] chars = s.toCharArray();
    do {
      if (chars.length >= 2)
        return chars;
    } while (chars.length == 0);
    chars[0] ^= 0x66;
    return chars;
  }

  // Unmasks every character with a five-value repeating key.
  private static String toLookupString(char[] xorBytes)
  {
    int n = 0;
    do {
      int key;
      switch (n % 5) {
      case 0:
        key = 41;
        break;
      case 1:
        key = 15;
        break;
      case 2:
        key = 102;
        break;
      case 3:
        key = 80;
        break;
      default:
        key = 102;
        break;
      }
      xorBytes[n] = (char) (xorBytes[n] ^ key);
      n++;
    } while (n < xorBytes.length);
    return (new String(xorBytes)).intern();
  }

  /**
   * Runs at class load, after debug has been set; debug's initializer does not read strings, so
   * the order is harmless.
   */
  static
  {
    strings = (new String[] {
        toLookupString(toXorChars("")), toLookupString(toXorChars("")), toLookupString(toXorChars("")),
        toLookupString(toXorChars("")), toLookupString(toXorChars("")), toLookupString(toXorChars("")),
        toLookupString(toXorChars("")), toLookupString(toXorChars("")), toLookupString(toXorChars("")),
        toLookupString(toXorChars("")), toLookupString(toXorChars("")), toLookupString(toXorChars("")),
        toLookupString(toXorChars("")), toLookupString(toXorChars("")), toLookupString(toXorChars("")),
        toLookupString(toXorChars("")), toLookupString(toXorChars("")), toLookupString(toXorChars("")),
        toLookupString(toXorChars("")), toLookupString(toXorChars("")), toLookupString(toXorChars("")),
        toLookupString(toXorChars("")), toLookupString(toXorChars("")), toLookupString(toXorChars("")),
        toLookupString(toXorChars("")), toLookupString(toXorChars("")), toLookupString(toXorChars("")),
        toLookupString(toXorChars("")) });
  }
}
