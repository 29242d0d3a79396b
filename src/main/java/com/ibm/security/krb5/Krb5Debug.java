/*
 * Debug tracing switch with per-category output. A static bit set of category flags is filled once
 * when the class loads, by parsing a property value read inside a privileged action; it is shared
 * by every instance. Instance methods print messages, hex dumps and exceptions to standard output
 * only when their category bit or the all bit is set, prefixed by a per-category prefix and the
 * instance's principal. A failure while printing clears every flag and rebuilds the description
 * that toString returns. The static initializer must build the message and prefix tables before it
 * parses the property.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
  /**
   * Bit index equals the category constant, so index 0 is unused. Bit 1 enables every category,
   * and bit 2 is set only when the property is absent.
   */
  private static BitSet flags;
  
  /**
   * Raw property value captured at class load; it is null when absent or when the static
   * initializer fails.
   */
  private static String debugProperty;
  
  /**
   * Printed just before the JVM exits when a help token appears in the property.
   */
  private static String usageText;
  
  /**
   * Rebuilt only by updateDescription, which runs at class load and after a print failure, not
   * after set or unset.
   */
  private static String description;
  
  /**
   * Indexed directly by the flag argument, so it needs one entry for each index from 0 to 13.
   */
  private static final String[] prefixes;
  
  public static final int ALL = 1;
  
  public static final int OFF = 2;
  
  public static final int CCACHE = 3;
  
  public static final int AS = 4;
  
  public static final int CONFIG = 5;
  
  public static final int EXCEPTION = 6;
  
  public static final int CRYPTO = 7;
  
  public static final int KTAB = 8;
  
  public static final int KDC = 9;
  
  public static final int RCACHE = 10;
  
  public static final int TGS = 11;
  
  public static final int TOOL = 12;
  
  public static final int UTIL = 13;
  
  /**
   * Equals the highest category constant.
   */
  public static final int LAST = 13;
  
  /**
   * Size used for every freshly created flag set, so indices 1 to 13 fit.
   */
  private static final int MAX_FLAG = 14;
  
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();
  
  /**
   * Never null after construction, since a null argument becomes an empty string.
   */
  private String principal;
  
  private static final String[] strings;
  public Krb5Debug() {
    this(null);
  }
  
  public Krb5Debug(String principal) {
    if (principal != null) {
      this.principal = principal;
    } else {
      this.principal = "";
    } 
  }
  
  /**
   * ALL and OFF are switches, not categories, so passing them as the flag prints nothing.
   */
  public void out(int flag, String message) {
    String threadName = Thread.currentThread().getName();
    try {
      if (flag == 1)
        return; 
      if (flag == 2)
        return; 
      if (!on(flag))
        return; 
      if (this.principal != null) {
        // The thread name is dropped only when the principal contains it after position 0. For
        // example, principal "x main" on thread "main" gives indexOf 2, so the name is omitted; a
        // principal starting with "main" still gets it appended.
        message = prefixes[flag] + this.principal + " " + ((this.principal.indexOf(threadName) > 0) ? "" : threadName) + " " + message;
      } else {
        message = prefixes[flag] + " " + ((this.principal.indexOf(threadName) > 0) ? "" : threadName) + " " + message;
      } 
      System.out.println(message);
      System.out.flush();
    } catch (Exception exception) {
      // Because flags is static, this failure turns off tracing for every instance, not just this
      // one.
      System.out.println(strings[2] + exception.toString());
      flags = new BitSet(14);
      updateDescription();
    } 
  }
  
  /**
   * Prints a hex dump of the bytes. Null data prints the prefix with a fixed marker instead. Any
   * Throwable is swallowed and disables all tracing.
   */
  public void out(int flag, byte[] data) {
    String threadName = Thread.currentThread().getName();
    try {
      if (flag == 1)
        return; 
      if (flag == 2)
        return; 
      if (!on(flag))
        return; 
      String line = "";
      if (data != null) {
        line = this.hexEncoder.encodeBuffer(data);
        if (this.principal != null) {
          line = prefixes[flag] + this.principal + " " + ((this.principal.indexOf(threadName) > 0) ? "" : threadName) + " " + line;
        } else {
          line = prefixes[flag] + " " + ((this.principal.indexOf(threadName) > 0) ? "" : threadName) + " " + line;
        } 
      } else if (this.principal != null) {
        line = prefixes[flag] + this.principal + strings[1];
      } else {
        line = prefixes[flag] + strings[0];
      } 
      System.out.println(line);
      System.out.flush();
    } catch (Throwable throwable) {
      flags = new BitSet(14);
      updateDescription();
    } 
  }
  
  /**
   * The label is not used; the bytes go straight to the hex-dump overload.
   */
  void logBytes(int flag, byte[] data, String label) {
    out(flag, data);
  }
  
  /**
   * True if the all bit or any category bit from 3 to 13 is set. Bit 2 is not checked, so an
   * absent property yields false.
   */
  public static boolean on() {
    return (flags.get(1) || flags
      .get(9) || flags
      .get(3) || flags
      .get(5) || flags
      .get(6) || flags
      .get(7) || flags
      .get(4) || flags
      .get(11) || flags
      .get(8) || flags
      .get(10) || flags
      .get(13) || flags
      .get(12));
  }
  
  /**
   * The all bit overrides the individual category check.
   */
  public static boolean on(int flag) {
    return (flags.get(flag) || flags
      .get(1));
  }
  
  /**
   * OFF swaps in an empty set, and out-of-range values are ignored. The description is not
   * refreshed here.
   */
  public synchronized void set(int flag) {
    if (flag == 2) {
      flags = new BitSet(14);
    } else if (isValidFlag(flag)) {
      flags.set(flag);
    } 
  }
  
  /**
   * The accepted range includes ALL and OFF, so callers handle OFF before relying on this check.
   */
  private boolean isValidFlag(int flag) {
    return (flag >= 1 && flag <= 13);
  }
  
  /**
   * Unsetting ALL clears every category bit, not just bit 1, and unsetting OFF does nothing.
   */
  public void unset(int flag) {
    if (flag == 2)
      return; 
    if (flag == 1) {
      flags = new BitSet(14);
    } else if (isValidFlag(flag)) {
      flags.clear(flag);
    } 
  }
  
  @Override
  public String toString() {
    return description;
  }
  
  /**
   * Builds the header followed by one of three things: the all-text, the none-text, or one
   * fragment per set category in a fixed order.
   */
  private static synchronized void updateDescription() {
    String header = strings[9];
    if (flags.get(1)) {
      description = header + strings[4];
    } else if (!on()) {
      description = header + strings[13];
    } else {
      StringBuffer stringBuffer = new StringBuffer(header);
      if (flags.get(9))
        stringBuffer.append(strings[5]); 
      if (flags.get(5))
        stringBuffer.append(strings[16]); 
      if (flags.get(6))
        stringBuffer.append(strings[14]); 
      if (flags.get(3))
        stringBuffer.append(strings[15]); 
      if (flags.get(4))
        stringBuffer.append(strings[12]); 
      if (flags.get(11))
        stringBuffer.append(strings[11]); 
      if (flags.get(7))
        stringBuffer.append(strings[17]); 
      if (flags.get(8))
        stringBuffer.append(strings[7]); 
      if (flags.get(10))
        stringBuffer.append(strings[8]); 
      if (flags.get(13))
        stringBuffer.append(strings[10]); 
      if (flags.get(12))
        stringBuffer.append(strings[6]); 
      int last = stringBuffer.length() - 1;
      // A trailing space left by the last fragment becomes a closing bracket; appending an empty
      // string leaves the buffer unchanged.
      if (stringBuffer.charAt(last) == ' ') {
        stringBuffer.setCharAt(last, ']');
      } else {
        stringBuffer.append("");
      } 
      description = stringBuffer.toString();
    } 
  }
  
  /**
   * The EXCEPTION category prints even when its bit is clear. Other categories need on(flag), and
   * no prefix or principal is added.
   */
  public void out(int flag, Exception exception) {
    String message;
    if (exception == null)
      return; 
    try {
      if (flag == 6) {
        message = exception.toString();
        System.out.println(message);
        System.out.flush();
        return;
      } 
      if (!on(flag))
        return; 
      message = exception.toString();
      System.out.println(message);
      System.out.flush();
    } catch (Exception e) {
      System.out.println(strings[3] + e.toString());
      flags = new BitSet(14);
      updateDescription();
    } 
  }
  
  /**
   * The header goes to standard output, but printStackTrace writes the trace to standard error.
   * EXCEPTION bypasses the flag check here too.
   */
  public void exception(int flag, Exception exception) {
    if (exception == null)
      return; 
    try {
      if (flag != 6)
        if (!on(flag))
          return;  
      String header = "";
      if (this.principal != null) {
        header = prefixes[flag] + this.principal;
      } else {
        header = prefixes[flag];
      } 
      System.out.println(header);
      exception.printStackTrace();
      System.out.flush();
    } catch (Exception e) {
      System.out.println(strings[18] + e.toString());
      flags = new BitSet(14);
      updateDescription();
    } 
  }
  
  /**
   * Tokens are matched case-insensitively, and unmatched tokens are skipped. Category tokens
   * accumulate, while the clearing token and the all token end the scan.
   */
  private static void parseDebugProperty() {
    if (debugProperty == null) {
      flags.set(2);
      return;
    } 
    StringTokenizer stringTokenizer = new StringTokenizer(debugProperty, strings[32]);
    String token = null;
    while (stringTokenizer.hasMoreTokens()) {
      token = stringTokenizer.nextToken();
      if (token.equalsIgnoreCase(strings[23])) {
        // Tokens after this one are ignored. Since the set is now empty, the check after the loop
        // sets bit 9, so a clearing token still leaves KDC tracing on.
        flags = new BitSet(14);
        break;
      } 
      if (token.equalsIgnoreCase(strings[38])) {
        // Earlier category bits stay set, but on(int) no longer depends on them.
        flags.set(1);
        break;
      } 
      if (token.equalsIgnoreCase(strings[26])) {
        flags.set(9);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[30])) {
        flags.set(3);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[36])) {
        flags.set(4);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[25])) {
        flags.set(11);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[29])) {
        flags.set(7);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[34]) || token
        .equalsIgnoreCase(strings[33])) {
        flags.set(5);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[35])) {
        flags.set(8);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[21]) || token
        .equalsIgnoreCase(strings[37])) {
        flags.set(6);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[19])) {
        flags.set(10);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[20])) {
        flags.set(13);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[31]) || token
        .equalsIgnoreCase(strings[24])) {
        flags.set(12);
        continue;
      } 
      if (token.equalsIgnoreCase(strings[27]) || token
        .equalsIgnoreCase(strings[28]) || token
        .equalsIgnoreCase("") || token
        .equalsIgnoreCase(strings[22])) {
        System.out.println(usageText);
        System.out.flush();
        // A help token ends the whole JVM during class initialization.
        System.exit(0);
      } 
    } 
    // Bit 9 is the default whenever parsing leaves no bit set.
    if (flags.isEmpty())
      flags.set(9); 
  }
  
  /**
   * Only single-character input is changed, by XOR with a fixed value; any other length is
   * returned as is.
   */
  private static char[] decodeString(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length >= 2 || arrayOfChar.length == 0)
      return arrayOfChar; 
    arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x71);
    return arrayOfChar;
  }
  
  /**
   * XORs each character with one of five keys chosen by its position modulo 5, then interns the
   * result.
   */
  private static String decodeChars(char[] paramArrayOfchar) {
    for (int i = 0; i < paramArrayOfchar.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 81;
          break;
        case 1:
          key = 73;
          break;
        case 2:
          key = 100;
          break;
        case 3:
          key = 82;
          break;
        default:
          key = 113;
          break;
      } 
      paramArrayOfchar[i] = (char)(paramArrayOfchar[i] ^ key);
    } 
    return (new String(paramArrayOfchar)).intern();
  }
  
  static {
    // message table and per-category output prefixes
    String[] decoded = new String[39];
    // Fills the 39-entry message table before parseDebugProperty and updateDescription index it.
    for (int i = 0; i < decoded.length; i++)
      decoded[i] = decodeChars(decodeString("")); 
    strings = decoded;
    // Must exist before parsing, because parseDebugProperty sets bits on this set.
    flags = new BitSet(14);
    String[] decodedPrefixes = new String[14];
    for (int i = 0; i < decodedPrefixes.length; i++)
      decodedPrefixes[i] = decodeChars(decodeString("")); 
    prefixes = decodedPrefixes;
    String usage = decodeChars(decodeString(""));
    try {
      usageText = usage;
      // The value is read inside a privileged action so the lookup runs with this class's
      // permissions.
      debugProperty = (String) AccessController.doPrivileged(new DebugPropertyAction());
      parseDebugProperty();
      updateDescription();
    } catch (Exception exception) {
      // If the read or parse throws, bit 9 is set and the property is discarded.
      System.err.println(decodeChars(decodeString("")) + exception.toString());
      flags.set(9);
      debugProperty = null;
    } 
  }
}
