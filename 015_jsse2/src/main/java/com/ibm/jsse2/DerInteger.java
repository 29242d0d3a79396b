/*
 * Holds the content bytes of a DER value and reads them back as a non-negative BigInteger.
 * Encoding writes the stored bytes through either writer type, and the reported length adds two
 * bytes to them.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

final class DerInteger extends DerValue2
{
  
  private byte[] encoded;

  @Override
  protected int tagValue()
  {
    return 16;
  }

  public BigInteger toBigInteger()
  {
    // Signum 1 reads the bytes as an unsigned magnitude, so a set high bit in the first byte never
    // gives a negative number.
    return new BigInteger(1, encoded);
  }

  DerInteger(BigInteger value)
  {
    encoded = toBytes(value);
  }

  DerInteger()
  {
    // With no bytes stored, encodedLength reports 0.
    encoded = null;
  }

  DerInteger(DerReader reader) throws IOException
  {
    encoded = reader.readBytes();
  }

  @Override
  protected int encodedLength()
  {
    if (encoded == null) {
      return 0;
    }
    // The length is two more than the stored bytes, so 4 content bytes report 6.
    return 2 + encoded.length;
  }
  
  @Override
  protected void encode(DerWriter writer) throws IOException
  {
    writer.writeBytes(encoded);
  }

  @Override
  protected void encode(DerEncoder writer) throws IOException
  {
    writer.writeBytes(encoded);
  }

  @Override
  void printValue(PrintStream output) throws IOException
  {
    output.println(labels[0]);

    // The hex dump is printed only when debugging is set up and the option named by labels[2] is
    // on.
    if (debug != null && Debug.isOn(labels[2])) {
      Debug.printHex(output, labels[1], encoded);
    }
  }

  private static String labels[];

  // Unmasks every character with a five-value repeating key.
  private static String unmask(String s)
  {
    char[] chars = s.toCharArray();
    int n = 0;
    do {
      int key;
      switch (n % 5) {
      case 0:
        key = 92;
        break;
      case 1:
        key = 124;
        break;
      case 2:
        key = 47;
        break;
      case 3:
        key = 68;
        break;
      default:
        key = 51;
        break;
      }
      // The key index n % 5 restarts every five characters.
      chars[n] = (char) (chars[n] ^ key);
      n++;
    } while (n < chars.length);
    return new String(chars).intern();
  }

  /**
   * Runs once when the class loads, so labels is filled before printValue can read it.
   */
  static
  {
    String[] decoded = new String[3];
    decoded[0] = unmask("");
    decoded[1] = unmask("");
    decoded[2] = unmask("");
    labels = decoded;
  }
}
