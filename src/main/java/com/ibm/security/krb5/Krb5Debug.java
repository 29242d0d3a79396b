package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
  private static BitSet flags;
  
  private static String debugProperty;
  
  private static String outputTarget;
  
  private static String description;
  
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
  
  public static final int LAST = 13;
  
  private static final int MAX_FLAG = 14;
  
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();
  
  private String principal;
  
  private static final String[] strings;
  public Krb5Debug() {
    this(null);
  }
  
  public Krb5Debug(String paramString) {
    if (paramString != null) {
      this.principal = paramString;
    } else {
      this.principal = "";
    } 
  }
  
  public void out(int paramInt, String paramString) {
    String str = Thread.currentThread().getName();
    try {
      if (paramInt == 1)
        return; 
      if (paramInt == 2)
        return; 
      if (!on(paramInt))
        return; 
      if (this.principal != null) {
        paramString = prefixes[paramInt] + this.principal + " " + ((this.principal.indexOf(str) > 0) ? "" : str) + " " + paramString;
      } else {
        paramString = prefixes[paramInt] + " " + ((this.principal.indexOf(str) > 0) ? "" : str) + " " + paramString;
      } 
      System.out.println(paramString);
      System.out.flush();
    } catch (Exception exception) {
      System.out.println(strings[2] + exception.toString());
      flags = new BitSet(14);
      updateDescription();
    } 
  }
  
  public void out(int paramInt, byte[] paramArrayOfbyte) {
    String str = Thread.currentThread().getName();
    try {
      if (paramInt == 1)
        return; 
      if (paramInt == 2)
        return; 
      if (!on(paramInt))
        return; 
      String str1 = "";
      if (paramArrayOfbyte != null) {
        str1 = this.hexEncoder.encodeBuffer(paramArrayOfbyte);
        if (this.principal != null) {
          str1 = prefixes[paramInt] + this.principal + " " + ((this.principal.indexOf(str) > 0) ? "" : str) + " " + str1;
        } else {
          str1 = prefixes[paramInt] + " " + ((this.principal.indexOf(str) > 0) ? "" : str) + " " + str1;
        } 
      } else if (this.principal != null) {
        str1 = prefixes[paramInt] + this.principal + strings[1];
      } else {
        str1 = prefixes[paramInt] + strings[0];
      } 
      System.out.println(str1);
      System.out.flush();
    } catch (Throwable throwable) {
      flags = new BitSet(14);
      updateDescription();
    } 
  }
  
  void logBytes(int paramInt, byte[] paramArrayOfbyte, String paramString) {
    out(paramInt, paramArrayOfbyte);
  }
  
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
  
  public static boolean on(int paramInt) {
    return (flags.get(paramInt) || flags
      .get(1));
  }
  
  public synchronized void set(int paramInt) {
    if (paramInt == 2) {
      flags = new BitSet(14);
    } else if (isValidFlag(paramInt)) {
      flags.set(paramInt);
    } 
  }
  
  private boolean isValidFlag(int paramInt) {
    return (paramInt >= 1 && paramInt <= 13);
  }
  
  public void unset(int paramInt) {
    if (paramInt == 2)
      return; 
    if (paramInt == 1) {
      flags = new BitSet(14);
    } else if (isValidFlag(paramInt)) {
      flags.clear(paramInt);
    } 
  }
  
  @Override
  public String toString() {
    return description;
  }
  
  private static synchronized void updateDescription() {
    String str = strings[9];
    if (flags.get(1)) {
      description = str + strings[4];
    } else if (!on()) {
      description = str + strings[13];
    } else {
      StringBuffer stringBuffer = new StringBuffer(str);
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
      int i = stringBuffer.length() - 1;
      if (stringBuffer.charAt(i) == ' ') {
        stringBuffer.setCharAt(i, ']');
      } else {
        stringBuffer.append("");
      } 
      description = stringBuffer.toString();
    } 
  }
  
  public void out(int paramInt, Exception paramException) {
    String str;
    if (paramException == null)
      return; 
    try {
      if (paramInt == 6) {
        str = paramException.toString();
        System.out.println(str);
        System.out.flush();
        return;
      } 
      if (!on(paramInt))
        return; 
      str = paramException.toString();
      System.out.println(str);
      System.out.flush();
    } catch (Exception exception) {
      System.out.println(strings[3] + exception.toString());
      flags = new BitSet(14);
      updateDescription();
    } 
  }
  
  public void exception(int paramInt, Exception paramException) {
    if (paramException == null)
      return; 
    try {
      if (paramInt != 6)
        if (!on(paramInt))
          return;  
      String str = "";
      if (this.principal != null) {
        str = prefixes[paramInt] + this.principal;
      } else {
        str = prefixes[paramInt];
      } 
      System.out.println(str);
      paramException.printStackTrace();
      System.out.flush();
    } catch (Exception exception) {
      System.out.println(strings[18] + exception.toString());
      flags = new BitSet(14);
      updateDescription();
    } 
  }
  
  private static void parseDebugProperty() {
    if (debugProperty == null) {
      flags.set(2);
      return;
    } 
    StringTokenizer stringTokenizer = new StringTokenizer(debugProperty, strings[32]);
    String str = null;
    while (stringTokenizer.hasMoreTokens()) {
      str = stringTokenizer.nextToken();
      if (str.equalsIgnoreCase(strings[23])) {
        flags = new BitSet(14);
        break;
      } 
      if (str.equalsIgnoreCase(strings[38])) {
        flags.set(1);
        break;
      } 
      if (str.equalsIgnoreCase(strings[26])) {
        flags.set(9);
        continue;
      } 
      if (str.equalsIgnoreCase(strings[30])) {
        flags.set(3);
        continue;
      } 
      if (str.equalsIgnoreCase(strings[36])) {
        flags.set(4);
        continue;
      } 
      if (str.equalsIgnoreCase(strings[25])) {
        flags.set(11);
        continue;
      } 
      if (str.equalsIgnoreCase(strings[29])) {
        flags.set(7);
        continue;
      } 
      if (str.equalsIgnoreCase(strings[34]) || str
        .equalsIgnoreCase(strings[33])) {
        flags.set(5);
        continue;
      } 
      if (str.equalsIgnoreCase(strings[35])) {
        flags.set(8);
        continue;
      } 
      if (str.equalsIgnoreCase(strings[21]) || str
        .equalsIgnoreCase(strings[37])) {
        flags.set(6);
        continue;
      } 
      if (str.equalsIgnoreCase(strings[19])) {
        flags.set(10);
        continue;
      } 
      if (str.equalsIgnoreCase(strings[20])) {
        flags.set(13);
        continue;
      } 
      if (str.equalsIgnoreCase(strings[31]) || str
        .equalsIgnoreCase(strings[24])) {
        flags.set(12);
        continue;
      } 
      if (str.equalsIgnoreCase(strings[27]) || str
        .equalsIgnoreCase(strings[28]) || str
        .equalsIgnoreCase("") || str
        .equalsIgnoreCase(strings[22])) {
        System.out.println(outputTarget);
        System.out.flush();
        System.exit(0);
      } 
    } 
    if (flags.isEmpty())
      flags.set(9); 
  }
  
  private static char[] decodeString(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length >= 2 || arrayOfChar.length == 0)
      return arrayOfChar; 
    arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x71);
    return arrayOfChar;
  }
  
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
    for (int i = 0; i < decoded.length; i++)
      decoded[i] = decodeChars(decodeString("")); 
    strings = decoded;
    flags = new BitSet(14);
    String[] decodedPrefixes = new String[14];
    for (int i = 0; i < decodedPrefixes.length; i++)
      decodedPrefixes[i] = decodeChars(decodeString("")); 
    prefixes = decodedPrefixes;
    String str = decodeChars(decodeString(""));
    try {
      outputTarget = str;
      debugProperty = (String) AccessController.doPrivileged(new DebugPropertyAction());
      parseDebugProperty();
      updateDescription();
    } catch (Exception exception) {
      System.err.println(decodeChars(decodeString("")) + exception.toString());
      flags.set(9);
      debugProperty = null;
    } 
  }
}
