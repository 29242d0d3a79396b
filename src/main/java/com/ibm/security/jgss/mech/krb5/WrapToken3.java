/*
 * Builds and checks wrapped per-message tokens using a Kerberos encryption key, choosing between
 * encryption and checksum by a privacy flag. A token of type 1 holds outgoing data and wrap()
 * turns it into bytes: a 16-byte header (built header plus encoded sequence number), then either
 * the ciphertext of data plus header, or the data followed by a checksum. A token of type 2 holds
 * received bytes, and unwrap() parses them, then decrypts them or verifies their trailing 12-byte
 * checksum. unwrap() returns a new type-3 token whose payload is the recovered message. When a
 * header is present, privacy is read from its first byte and written back into the caller's
 * MessageProp.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decrypter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Token type drives which operation is allowed: 1 for wrap(), 2 for unwrap(), 3 for getPayload().
 */
class WrapToken3 extends Krb5Token4 {
  private Debug debug = new Debug();
  private byte[] data;
  private int offset;
  private int length;
  /**
   * Filled only by the first constructor when the type is 3, as an array separate from data.
   */
  private byte[] payload;
  /**
   * Taken from the MessageProp at the end of construction; unwrapData replaces it with the flag
   * parsed from the received token.
   */
  private boolean privacy;
  // Message texts, stored XOR-encoded and decoded once at class load.
  private static final String[] messages;

  static {
    final String[] encoded = {
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", ""};
    String[] decoded = new String[encoded.length];
    // Each character is XORed with a key character chosen by its position modulo 5, so the key
    // repeats every five characters.
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int index = 0; index < chars.length; index++) {
        char ch2;
        switch (index % 5) {
          case 0:
            ch2 = 's';
            break;
          case 1:
            ch2 = '^';
            break;
          case 2:
            ch2 = 'A';
            break;
          case 3:
            ch2 = '\r';
            break;
          default:
            ch2 = '6';
        }

        chars[index] = (char) (chars[index] ^ ch2);
      }
      decoded[n] = (new String(chars)).intern();
    }
    messages = decoded;
  }

  /**
   * Keeps data starting at offset 0 and exactly length bytes long, so later code can write the
   * whole array.
   */
  WrapToken3(int type, byte[] data, int offset, int length,
      MessageProp prop, int seqNumber, boolean longHeader,
      EncryptionKey key, byte[] header) throws GSSException {
    super(type, header, prop, seqNumber, longHeader, key);
    this.privacy = false;
    if (data == null) I18NException.throwGSSException(11, 0, messages[0]);
    this.data = data;
    this.offset = offset;
    this.length = length;
    // Example: data of 10 bytes, offset 2, length 5 gives 10-2=8, which is at least 5, so bytes 2
    // to 6 are copied into a new 5-byte array and offset becomes 0. With offset 0 and length equal
    // to the array length, the caller's array is held directly.
    if (offset != 0 || data.length - offset != length) {
      if (data.length - offset < length) {
        I18NException.throwGSSException(11, 0, messages[1], new Integer[] {
            new Integer(data.length), new Integer(offset), new Integer(length)});
      }

      byte[] copy = new byte[length];
      System.arraycopy(data, offset, copy, 0, length);
      this.data = copy;
      this.offset = 0;
    }
    if (type == 3) {
      this.payload = new byte[this.length];
      System.arraycopy(this.data, this.offset, this.payload, 0, this.length);
    }
    // If every bit of TWO_BYTES[0] is set in the header's first byte, privacy is on. The result is
    // stored in the caller's prop, and without a header the prop's own setting is kept.
    if (header != null) {
      this.rawToken = header;
      if ((this.rawToken[0] & TWO_BYTES[0]) == TWO_BYTES[0])
        prop.setPrivacy(true);
      else {
        prop.setPrivacy(false);
      }
    }

    this.privacy = prop.getPrivacy();
  }

  /**
   * Takes the whole token but sets no data range; it only derives privacy from the token's first
   * byte.
   */
  protected WrapToken3(int type, byte[] token, MessageProp prop,
      int seqNumber, boolean longHeader, EncryptionKey key)
      throws GSSException {
    super(type, token, prop, seqNumber, longHeader, key);
    this.privacy = false;
    if (token != null) {
      this.rawToken = token;
      if ((this.rawToken[0] & TWO_BYTES[0]) == TWO_BYTES[0])
        prop.setPrivacy(true);
      else {
        prop.setPrivacy(false);
      }
    }

    this.privacy = prop.getPrivacy();
  }

  @Override
  byte[] getPayload() throws GSSException {
    // Only a type-3 token carries a payload; any other type is reported through an exception.
    if (this.tokenType == 3) return this.payload;
    I18NException.throwGSSException(11, 0, messages[35],
        new Integer[] {new Integer(this.tokenType)});
    return null;
  }

  @Override
  byte[] wrap() throws GSSException {
    // Only a type-1 token may be wrapped.
    if (this.tokenType != 1) {
      I18NException.throwGSSException(11, 0, messages[6],
          new Integer[] {new Integer(this.tokenType)});
    }

    try {
      if (this.debug.on(6)) {
        this.debug.out(6, messages[13] + this.length + messages[15] + this.offset + messages[14]);

        this.debug.out(6, this.data);
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();

      byte[] header = buildHeader();

      CryptoHelper cryptoHelper = new CryptoHelper();
      byte[] encodedSeq = cryptoHelper.encodeSeq(this.seqBytes);
      this.debug.out(10, messages[3]);
      this.debug.out(10, encodedSeq);

      // The built header and the encoded sequence must fit in 16 bytes together; otherwise
      // arraycopy fails and the generic Exception branch reports it.
      byte[] tokenHeader = new byte[16];
      System.arraycopy(header, 0, tokenHeader, 0, header.length);
      System.arraycopy(encodedSeq, 0, tokenHeader, header.length, encodedSeq.length);
      byte[] checksum = null;
      // The same usage number goes to both encryption and checksum: 24 with a long header, 22
      // otherwise.
      int i = this.longHeader ? 24 : 22;

      byte[] encrypted = null;
      if (this.privacy) {
        if (this.debug.on(6)) this.debug.out(6, messages[7]);

        // The plaintext is the data followed by a copy of the header, so 5 data bytes give 21
        // plaintext bytes.
        byte[] plain = new byte[this.length + tokenHeader.length];
        System.arraycopy(this.data, this.offset, plain, 0, this.length);
        System.arraycopy(tokenHeader, 0, plain, this.length, tokenHeader.length);

        EncryptedData checket = new EncryptedData(this.encryptionKey, plain, null,
            i);
        encrypted = checket.getBytes();
      } else {
        if (this.debug.on(6)) this.debug.out(6, messages[4]);
        checksum = computeChecksum(tokenHeader, this.data, this.offset, this.length, i,
            this.encryptionKey);
        // Bytes 4 and 5 receive the checksum length big-endian (12 gives 0x00, 0x0C). They are set
        // after the checksum is computed, so the checksum covers the header as it was before.
        tokenHeader[4] = ((byte) (checksum.length >>> 8));
        tokenHeader[5] = ((byte) checksum.length);
      }

      out.write(tokenHeader);
      // Writing all of data is correct only because the constructor left it starting at offset 0
      // with exactly length bytes.
      if (encrypted == null) {
        out.write(this.data);

        out.write(checksum);
      } else {
        out.write(encrypted);
      }

      if (this.debug.on(6)) {
        this.debug.out(6, messages[2]);
        this.debug.out(6, tokenHeader);
        this.debug.out(6, messages[9]);
        this.debug.out(6, checksum);
        this.debug.out(6, messages[11]);
        this.debug.out(6, encrypted == null ? this.data : encrypted);
        this.debug.out(6, new StringBuilder().append(messages[8]).append(i).toString());
      }

      return out.toByteArray();
    } catch (GSSException e) {
      throw e;
    } catch (KrbException e) {
      I18NException.throwGSSException(11, e.returnCode(), messages[10],
          new String[] {e.toString()});
    } catch (Exception e) {
      I18NException.throwGSSException(11, 0, messages[12],
          new String[] {e.toString()});
    }
    return null;
  }

  @Override
  Krb5TokenBase unwrap() throws GSSException {
    // Only a type-2 token may be unwrapped.
    if (this.tokenType != 2) {
      I18NException.throwGSSException(11, 0, messages[17],
          new Integer[] {new Integer(this.tokenType)});
    }
    if (this.debug.on(10)) {
      this.debug.out(10, messages[16]);
      this.debug.out(10, this.data);
    }
    return unwrapData(this.data);
  }

  protected Krb5TokenBase unwrapData(byte[] token) throws GSSException {
    try {
      TokenHeader2 parsed = parseToken(token);

      if (this.debug.on(10)) this.debug.out(10, messages[26]);

      byte[] checkSum = null;

      byte[] tokenHeader = parsed.getHeader();

      byte[] payloadBytes = parsed.getPayloadBytes();
      int i;
      if (this.longHeader) {
        i = 22;
      } else {
        i = 24;
      }

      // The parsed token, not the constructor, decides whether to decrypt or verify.
      this.privacy = parsed.isPrivacy();

      if (this.privacy) {
        if (this.debug.on(10)) this.debug.out(10, messages[22]);

        Decrypter decrypter = new Decrypter();

        decrypter.decrypt(payloadBytes, this.encryptionKey.getBytes(), null, i);
        byte[] decrypted = decrypter.decryptedData(null);

        // Drops the last 16 decrypted bytes, matching the header that wrap() appends before
        // encrypting: 21 decrypted bytes leave a 5-byte message.
        checkSum = new byte[decrypted.length - 16];
        System.arraycopy(decrypted, 0, checkSum, 0, checkSum.length);
      } else {
        if (this.debug.on(10)) this.debug.out(10, messages[18]);

        // Example: 20 payload bytes give an 8-byte message and a 12-byte received checksum. Fewer
        // than 12 bytes makes a negative array size, which the generic branch reports.
        int j = payloadBytes.length - 12;
        checkSum = new byte[j];
        System.arraycopy(payloadBytes, 0, checkSum, 0, j);

        byte[] receivedChecksum = new byte[12];
        System.arraycopy(payloadBytes, j, receivedChecksum, 0, 12);

        byte[] expectedChecksum = computeChecksum(parsed.getKey(), checkSum, this.offset,
            this.length, i, this.encryptionKey);

        if (this.debug.on(10)) {
          this.debug.out(10, new StringBuilder().append(messages[32])
              .append(Thread.currentThread().getName()).append(messages[28]).toString());
          this.debug.out(10, messages[29]);
          this.debug.out(10, parsed.getKey());
          this.debug.out(10, messages[31]);
          this.debug.out(10, checkSum);
          this.debug.out(10, messages[24]);
          this.debug.out(10, expectedChecksum);
          this.debug.out(10, messages[19] + this.offset + messages[21] + this.length);
          this.debug.out(10, new StringBuilder().append(messages[20]).append(i).toString());
        }

        // A length mismatch is rejected before any byte comparison.
        if (parsed.getSignatureLength() != expectedChecksum.length) {
          I18NException.throwGSSException(6, 0, messages[27]);
        }

        // Arrays.equals requires an exact byte-for-byte match.
        if (!Arrays.equals(expectedChecksum, receivedChecksum)) {
          if (this.debug.on(10)) {
            this.debug.out(10, messages[33]);
            this.debug.out(10, receivedChecksum);
            this.debug.out(10, expectedChecksum);
          }
          I18NException.throwGSSException(6, 0, messages[34]);
        }
      }

      if (this.debug.on()) this.debug.out(10, messages[25]);

      CryptoHelper cryptoHelper = new CryptoHelper();
      // The decoded sequence number becomes the seqNumber of the returned token.
      int k = cryptoHelper.decodeSeq(parsed.getSequence());
      MessageProp messageProp = new MessageProp(this.privacy);

      // The constructor copies the message into the payload, and passing the header makes it
      // re-derive privacy into messageProp.
      return new WrapToken3(3, checkSum, 0, checkSum.length, messageProp, k,
          this.longHeader, this.encryptionKey, tokenHeader);
    } catch (GSSException e) {
      throw e;
    } catch (Exception e) {
      I18NException.throwGSSException(11, 0, messages[23],
          new String[] {e.toString()});
    }

    return null;
  }
}
