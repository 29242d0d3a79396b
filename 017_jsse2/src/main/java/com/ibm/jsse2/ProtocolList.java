/*
 * Turns protocol names into sorted lists of SSL/TLS protocol versions and keeps three shared lists
 * (default, alternate default and supported) that are built once when the class is loaded. Names
 * pass through parseVersions, then filterNames (aliases expanded, duplicates dropped, SSL 3.0
 * removed when disabled), then toVersions (configuration restrictions enforced, names mapped to
 * ProtocolVersion), then the constructor, which sorts them and derives lowest, highest and
 * preferred. The static initializer reads a system property into the static names list that
 * filterSupported checks against. An invalid property entry is stored in initError, and every
 * later constructor call throws it, including the ones in the initializer, so the class itself
 * then fails to initialize.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

final class ProtocolList
{
  /**
   * Returned by getDefault; its contents depend on the JsseConfig mode chosen in the static
   * initializer.
   */
  private static ProtocolList defaultList;
  /**
   * Returned by choose(false) and used by sameAs(other, false); built from filterSupported, so it
   * holds only names that the property-derived names list allows.
   */
  private static ProtocolList supportedList;
  /**
   * Returned by choose(true); in the unrestricted mode it is the same instance as defaultList.
   */
  private static ProtocolList altDefaultList;
  /**
   * Sorted ascending by the constructor; getVersions hands out this live list rather than a copy,
   * so callers must not modify it.
   */
  private final ArrayList<ProtocolVersion> versions;
  final ProtocolVersion lowest;
  final ProtocolVersion highest;
  /**
   * Always equal to lowest, because both are taken from the first element of the sorted list.
   */
  final ProtocolVersion preferred;

  /**
   * Throws IllegalArgumentException for a null array, an unknown name, or a name forbidden by the
   * active JsseConfig restriction.
   */
  ProtocolList(String[] protocolNames)
  {
    this(parseVersions(protocolNames));
  }

  /**
   * The initError check comes first, so once the static initializer has recorded a bad property
   * entry, no list can be constructed.
   */
  ProtocolList(ArrayList<ProtocolVersion> versionList)
  {
    if (initError != null) {
      throw initError;
    }
    this.versions = versionList;

    // the hello format on its own is not a usable list
    if ((this.versions.size() == 1) && 
      (this.versions.contains(ProtocolVersion.HELLO_FORMAT))) {
      throw new IllegalArgumentException(strings[9]);
    }

    // An empty list is allowed, for example when every name was skipped, and all three bounds
    // become ProtocolVersion.NONE.
    if (this.versions.size() != 0) {
      Collections.sort(this.versions);
      this.lowest = ((ProtocolVersion)this.versions.get(0));
      this.highest = ((ProtocolVersion)this.versions.get(this.versions.size() - 1));
      this.preferred = ((ProtocolVersion)this.versions.get(0)); } else {
      this.lowest = ProtocolVersion.NONE;
      this.highest = ProtocolVersion.NONE;
      this.preferred = ProtocolVersion.NONE;
    }
  }

  /**
   * Expands alias names into concrete protocol names and drops duplicates; names are matched
   * case-insensitively, and the result keeps the order in which names were first added.
   */
  private static ArrayList<String> filterNames(String[] protocolNames)
  {
    ArrayList<String> result = new ArrayList<String>();

    boolean includeAll = false;

    // The first pass only rejects nulls and detects the aliases that request every protocol;
    // nothing is added to the result yet.
    for (int i = 0; i < protocolNames.length; i++) {
      String name = protocolNames[i];

      if (name == null) {
        throw new IllegalArgumentException(strings[15]);
      }

      if (name.equalsIgnoreCase(strings[13])) {
        includeAll = true;
      }

      if ((name.equalsIgnoreCase(strings[21])) || (
        (name.equalsIgnoreCase(strings[22])) || 
        (name.equalsIgnoreCase(strings[17])) ))
      {
        // These three aliases count as requesting every protocol only when the provider's
        // aliasesEnableSsl30 flag is set; otherwise this pass ignores them.
        if (!IBMJSSEProvider2.aliasesEnableSsl30) {
          continue;
        }

        includeAll = true;
      }
    }

    // When every protocol was requested, the four names are added in this order, ahead of any name
    // from the second pass.
    if (includeAll) {
      if (!result.contains(ProtocolVersion.SSL30.name))
        result.add(ProtocolVersion.SSL30.name);
      if (!result.contains(ProtocolVersion.TLS10.name))
        result.add(ProtocolVersion.TLS10.name);
      if (!result.contains(ProtocolVersion.TLS11.name))
        result.add(ProtocolVersion.TLS11.name);
      if (!result.contains(ProtocolVersion.TLS12.name)) {
        result.add(ProtocolVersion.TLS12.name);
      }
    }
    // The second pass maps each name to one or more concrete names, and any name it does not
    // recognise aborts the whole call.
    for (int i = 0; i < protocolNames.length; i++) {
      String name = protocolNames[i];

      if (name.equalsIgnoreCase(ProtocolVersion.SSL30.name)) {
        if (!result.contains(name)) {
          result.add(name);
        }
      }
      else if (name.equalsIgnoreCase(ProtocolVersion.TLS10.name)) {
        if (!result.contains(name)) {
          result.add(name);
        }
      }
      else if (name.equalsIgnoreCase(ProtocolVersion.TLS11.name)) {
        if (!result.contains(name)) {
          result.add(name);
        }
      }
      else if (name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
        if (!result.contains(name)) {
          result.add(name);
        }
      }
      else if (name.equalsIgnoreCase(strings[18])) {
        if (!result.contains(ProtocolVersion.TLS10.name))
          result.add(ProtocolVersion.TLS10.name);
      }
      else if (name.equalsIgnoreCase(strings[12])) {
        if (!result.contains(ProtocolVersion.SSL30.name))
          result.add(ProtocolVersion.SSL30.name);
        if (!result.contains(ProtocolVersion.TLS10.name))
          result.add(ProtocolVersion.TLS10.name);
      }
      else if (name.equalsIgnoreCase(strings[10])) {
        if (!result.contains(ProtocolVersion.SSL30.name))
          result.add(ProtocolVersion.SSL30.name);
        if (!result.contains(ProtocolVersion.TLS10.name))
          result.add(ProtocolVersion.TLS10.name);
        if (!result.contains(ProtocolVersion.TLS11.name))
          result.add(ProtocolVersion.TLS11.name);
        if (!result.contains(ProtocolVersion.TLS12.name))
          result.add(ProtocolVersion.TLS12.name);
      }
      else if (name.equalsIgnoreCase(strings[11])) {
        // This name is accepted but contributes nothing to the result.
        continue;
      }
      else throw new IllegalArgumentException(name + strings[19]);
    }

    // When SSL 3.0 is globally disabled, it is removed after expansion. For example, an input of
    // only the SSL 3.0 name leaves the result empty and throws, while SSL 3.0 plus TLS 1.0 quietly
    // becomes TLS 1.0 alone.
    if ((result.contains(ProtocolVersion.SSL30.name)) && 
      (IBMJSSEProvider2.ssl30Disabled)) {
      if ((debug != null) && 
        (Debug.isOn(strings[14]))) {
        System.out.println(strings[16]);
      }

      boolean removed = result.remove(ProtocolVersion.SSL30.name);

      // SSL 3.0 must not have been the only requested protocol
      if ((result.size() == 0) && (removed)) {
        throw new IllegalArgumentException(strings[20]);
      }
    }

    return result;
  }

  /**
   * Checks each name against the active JsseConfig restriction, testing tls10Only, then
   * tls12OnlySetting, then protocolMode 1 and then 2, where the first setting that applies
   * decides. Those checks use exact-case equals, while the mapping below ignores case.
   */
  private static ArrayList<ProtocolVersion> toVersions(ArrayList<String> protocolNames) {
    ArrayList<ProtocolVersion> result = new ArrayList<ProtocolVersion>();
    for (int i = 0; i < protocolNames.size(); i++) {
      String name = (String)protocolNames.get(i);

      if (name == null) {
        throw new IllegalArgumentException(strings[6]);
      }

      // restricted configurations only accept certain protocols
      if (JsseConfig.tls10Only())
      {
        if (!name.equals(ProtocolVersion.TLS10.name)) {
          throw new IllegalArgumentException(strings[3]);
        }
      }
      else if (JsseConfig.tls12OnlySetting() != 0) {
        if (!name.equals(ProtocolVersion.TLS12.name)) {
          throw new IllegalArgumentException(strings[5]);
        }
      }
      else if (JsseConfig.protocolMode() == 1) {
        if (!name.equals(ProtocolVersion.TLS12.name)) {
          throw new IllegalArgumentException(strings[7]);
        }
      }
      else if (JsseConfig.protocolMode() == 2) {
        if ((!name.equals(ProtocolVersion.TLS10.name)) && 
          (!name.equals(ProtocolVersion.TLS11.name)))
        {
          if (!name.equals(ProtocolVersion.TLS12.name)) {
            throw new IllegalArgumentException(strings[4]);
          }
        }
      }

      // Each accepted name is turned into its constant with ProtocolVersion.valueOf; any other
      // name throws.
      if (name.equalsIgnoreCase(ProtocolVersion.SSL30.name)) {
        if (!result.contains(name)) {
          result.add(ProtocolVersion.valueOf(name));
        }
      }
      else if (name.equalsIgnoreCase(ProtocolVersion.TLS10.name)) {
        if (!result.contains(name)) {
          result.add(ProtocolVersion.valueOf(name));
        }
      }
      else if (name.equalsIgnoreCase(ProtocolVersion.TLS11.name)) {
        if (!result.contains(name)) {
          result.add(ProtocolVersion.valueOf(name));
        }
      }
      else if (name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
        if (!result.contains(name)) {
          result.add(ProtocolVersion.valueOf(name));
        }
      }
      else throw new IllegalArgumentException(name + strings[8]);
    }

    return result;
  }

  /**
   * Entry point for the String[] constructor: it rejects a null array before either filtering step
   * runs.
   */
  private static ArrayList<ProtocolVersion> parseVersions(String[] protocolNames)
  {
    if (protocolNames == null) {
      throw new IllegalArgumentException(strings[2]);
    }

    return toVersions(filterNames(protocolNames));
  }

  /**
   * The hello format is never reported as contained, even if it is present in the list.
   */
  boolean containsVersion(ProtocolVersion version)
  {
    if (version == ProtocolVersion.HELLO_FORMAT) {
      return false;
    }
    return this.versions.contains(version);
  }

  Collection<ProtocolVersion> getVersions()
  {
    return this.versions;
  }

  /**
   * Relies on the ascending order set by the constructor. The walk stops at the first entry whose
   * number is greater than the argument's and returns the previous entry. For example, with 769
   * and 771 and an argument of 770 it returns the 769 entry; it returns null if the list is empty
   * or its first entry is already higher.
   */
  ProtocolVersion floorVersion(ProtocolVersion version)
  {
    ProtocolVersion floor = null;

    for (ProtocolVersion candidate : this.versions) {
      if (candidate.version > version.version) {
        break;
      }
      floor = candidate;
    }
    return floor;
  }

  /**
   * Maps each version number back to its canonical name, keeping the sorted order; numbers outside
   * 768 to 771, such as the hello format, produce no name.
   */
  synchronized String[] getNames() {
    Vector vector = new Vector();
    for (ProtocolVersion protocolVersion : this.versions) {
      switch (protocolVersion.version) { case 768:
        vector.add(ProtocolVersion.SSL30.name);
        break;
      case 769:
        vector.add(ProtocolVersion.TLS10.name);
        break;
      case 770:
        vector.add(ProtocolVersion.TLS11.name);
        break;
      case 771:
        vector.add(ProtocolVersion.TLS12.name);
        break;
      }

    }

    return (String[])vector.toArray(new String[0]);
  }

  @Override
  public String toString()
  {
    return this.versions.toString();
  }

  /**
   * The flag picks the alternate default list, while false gives the supported list rather than
   * defaultList.
   */
  static ProtocolList choose(boolean alternate) {
    if (alternate) {
      return altDefaultList;
    }

    return supportedList;
  }

  /**
   * Compares the lists as sets, so order and duplicate entries do not matter.
   */
  public boolean sameVersions(ProtocolList other)
  {
    return (this.versions.containsAll(other.versions)) && (other.versions.containsAll(this.versions));
  }

  /**
   * Uses the same flag-to-list mapping as choose, so sameAs(x, f) compares x with choose(f).
   */
  static boolean sameAs(ProtocolList other, boolean alternate)
  {
    if (alternate) {
      return altDefaultList.sameVersions(other);
    }

    return supportedList.sameVersions(other);
  }

  static ProtocolList getDefault()
  {
    return defaultList;
  }

  /**
   * True only after a non-empty property has been parsed, even if that parsing recorded an
   * initError.
   */
  static boolean isReady()
  {
    return ready;
  }

  static final Debug debug;

  private static boolean ready;

  /**
   * Protocol names allowed by the system property, or the mode-dependent defaults when it is unset
   * or empty; filterSupported matches against it.
   */
  private static ArrayList<String> names;

  /**
   * Holds the last property problem found by the static initializer; the constructor throws it on
   * every call.
   */
  private static IllegalArgumentException initError;
  private static final String[] strings;

  /**
   * Keeps the input names found in names, matched case-sensitively and in input order. With no
   * matches it returns null, which the String[] constructor then rejects with an
   * IllegalArgumentException.
   */
  public static String[] filterSupported(String[] protocolNames)
  {
    ArrayList<String> supported = new ArrayList<String>();

    for (String name : protocolNames) {
      if (names.contains(name)) {
        supported.add(name);
      }

    }

    if (supported.size() == 0) {
      if ((debug != null) && 
        (Debug.isOn(strings[0])))
      {
        System.out.println(strings[1]);
      }
      return null;
    }

    String[] result = new String[supported.size()];
    for (int j = 0; j < result.length; j++) {
      result[j] = ((String)supported.get(j));
    }
    return result;
  }
  /**
   * The steps must run in this order: strings, names and initError have to be set before any list
   * is built, because the constructor and filterSupported read them.
   */
  static
  {
    String[] decoded = new String[28];
    for (int i = 0; i < decoded.length; i++) {
      decoded[i] = fromXorChars(toXorChars(""));
    }
    strings = decoded;

    debug = Debug.getInstance(fromXorChars(toXorChars("")));
    ready = false;
    names = new ArrayList<String>();
    initError = null;

    // Read inside doPrivileged, so the lookup uses this class's own permissions rather than its
    // callers'.
    String property = (String)AccessController.doPrivileged(new GetPropertyAction(strings[27]));

    if ((debug != null) && (Debug.isOn(fromXorChars(toXorChars(""))))) {
      System.out.println(fromXorChars(toXorChars("")) + property);
    }

    // With no property value, names defaults to TLS 1.0 alone in tls10Only mode, and otherwise to
    // all four versions.
    if ((property == null) || (property.length() == 0)) {
      if (JsseConfig.tls10Only()) {
        names.add(ProtocolVersion.TLS10.name);
      } else {
        names.add(ProtocolVersion.SSL30.name);
        names.add(ProtocolVersion.TLS10.name);
        names.add(ProtocolVersion.TLS11.name);
        names.add(ProtocolVersion.TLS12.name);
      }
    } else {
      // the property value may be wrapped in double quotes
      if ((property.charAt(0) == '"') && (property.charAt(property.length() - 1) == '"')) {
        // Only a matching pair of quotes at both ends is removed; a single quote at one end is
        // left in place.
        property = property.substring(1, property.length() - 1);
      }

      String[] parts = property.split("");
      for (int i = 0; i < parts.length; i++) {
        parts[i] = parts[i].trim();
        try {
          // ProtocolVersion.valueOf here serves only as validation; an entry that fails is left
          // out of names and recorded in initError instead, and a later failure overwrites an
          // earlier one.
          ProtocolVersion.valueOf(parts[i]);
          names.add(parts[i]);
        } catch (IllegalArgumentException e) {
          initError = new IllegalArgumentException(strings[23] + parts[i] + strings[24], e);
        }
      }

      // In tls10Only mode, listing SSL 3.0 or the hello format in the property is also an error.
      if ((initError == null) && (JsseConfig.tls10Only())) {
        for (String name : names) {
          if ((ProtocolVersion.HELLO_FORMAT.name.equals(name)) || 
            (ProtocolVersion.SSL30.name.equals(name))) {
            initError = new IllegalArgumentException(strings[26] + name + strings[25]);
          }

        }

      }

      ready = true;
    }

    // Lists per mode: tls10Only gives TLS 1.0; protocolMode 2 gives TLS 1.0 to 1.2; protocolMode 1
    // or a nonzero tls12OnlySetting gives TLS 1.2 alone; otherwise all four versions are used.
    if (JsseConfig.tls10Only())
    {
      defaultList = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });

      altDefaultList = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });

      supportedList = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS10.name })); } else {
      if ((JsseConfig.protocolMode() != 1) && (JsseConfig.tls12OnlySetting() == 0)) {
        if (JsseConfig.protocolMode() == 2) {
          defaultList = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });

          altDefaultList = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });

          supportedList = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
        } else
        {
          defaultList = new ProtocolList(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });

          // Sharing one instance here means choose(true) and getDefault return the same object.
          altDefaultList = defaultList;

          supportedList = new ProtocolList(filterSupported(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name })); }
      } else {
        defaultList = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });

        altDefaultList = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });

        supportedList = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS12.name }));
      }
    }

    // Debug output of the built lists, written to standard output.
    if ((debug != null) && (Debug.isOn(fromXorChars(toXorChars(""))))) {
      System.out.println(fromXorChars(toXorChars("")) + altDefaultList);
      System.out.println(fromXorChars(toXorChars("")) + altDefaultList);
      System.out.println(fromXorChars(toXorChars("")) + supportedList);
    }
  }

  // first step of decoding the embedded strings: a single character gets the extra key
  private static char[] toXorChars(String encoded)
  {
    // Arrays of two or more characters are returned unchanged; only a single character is altered,
    // XORed with 0x5b.
    char[] chars = encoded.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length >= 2) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x5b;
    return chars;
  }

  // second step of decoding the embedded strings: XOR with a repeating five-value key
  private static String fromXorChars(char[] chars)
  {
    // The key is chosen by the position modulo 5, so it repeats every five characters, and the
    // resulting String is interned.
    int length = chars.length;
    int i = 0;
    do {
      int key;
      switch (i % 5) {
      case 0:
        key = 15;
        break;
      case 1:
        key = 122;
        break;
      case 2:
        key = 68;
        break;
      case 3:
        key = 57;
        break;
      default:
        key = 91;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < length);
    return new String(chars).intern();
  }
}
