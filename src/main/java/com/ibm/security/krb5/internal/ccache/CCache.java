/*
 * Abstract base for a Kerberos credentials cache. Static factories strip an optional
 * five-character type prefix from a cache name and delegate loading to CredentialsCache, or build
 * a CredentialCache from a stream. readFrom parses a serialized cache in a fixed order: version,
 * optional header, primary principal, then entries. Credentials go into the shared vector and
 * other records go to the subclass's addEntry. Subclasses supply lookup, acquisition and sync,
 * while findEntry searches whatever getEntries returns.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class CCache
{
  static CCache defaultCache;
  static String defaultName;
  /**
   * Starts at 1283 (0x0503) and is overwritten by readFrom with the version read from the stream.
   */
  public int version = 1283;
  public CCacheHeader header;
  public PrincipalName primaryPrincipal;
  /**
   * readFrom replaces this with a fresh vector on each call, so credentials from an earlier read
   * are dropped rather than merged.
   */
  Vector<Credential> credentials = new Vector();
  /**
   * Nine strings filled once by the static initializer, used as name prefixes, message keys and
   * debug text.
   */
  private static final String[] strings;

  public static CCache forPrincipal(PrincipalName principal)
  {
    return CredentialsCache.load(principal, null);
  }

  public abstract PrincipalName getPrincipal();

  public static CCache fromString(String cacheName)
  {
    // The prefix match ignores case, and on a match only the text after the five characters is
    // used as the cache name, so a seven-character name passes its last two characters.
    if ((cacheName.length() >= 5) && (cacheName.substring(0, 5).equalsIgnoreCase(strings[8])))
      return CredentialsCache.load(null, cacheName.substring(5));
    return CredentialsCache.load(null, cacheName);
  }

  public static CCache fromPrincipalAndString(PrincipalName principal, String cacheName)
  {
    // A null name skips the prefix test and reaches the loader unchanged.
    if ((cacheName != null) && (cacheName.length() >= 5) && (cacheName.regionMatches(true, 0, strings[1], 0, 5))) {
      return CredentialsCache.load(principal, cacheName.substring(5));
    }
    return CredentialsCache.load(principal, cacheName);
  }

  public static CCache getDefault()
  {
    return CredentialsCache.loadDefault();
  }

  public static String getDefaultName()
  {
    return defaultName;
  }

  public static CCache fromStream(PrincipalName principal, InputStream in)
    throws IOException, KrbException
  {
    return new CredentialCache(principal, in);
  }

  public static CCache fromTypedName(PrincipalName principal, String cacheName)
  {
    // Same prefix stripping as the other factories, but against a different table entry and
    // loading through loadFile.
    if ((cacheName.length() >= 5) && (cacheName.regionMatches(true, 0, strings[0], 0, 5))) {
      return CredentialsCache.loadFile(principal, cacheName.substring(5));
    }
    return CredentialsCache.loadFile(principal, cacheName);
  }

  public static CCache forPrincipalOnly(PrincipalName principal) {
    return CredentialsCache.loadFromDefaultPath(principal);
  }

  public abstract void addCredential(Credential credential);

  public abstract void load()
    throws IOException, KrbException;

  public abstract Credential[] getCredentials();

  public abstract Credential getCurrent();

  public abstract Credentials getKrbCredentials();

  public abstract Credential getCredentialsFor(PrincipalName server);

  public abstract Credential acquire(LoginOptions options, PrincipalName server);

  public abstract void sync();

  /**
   * Synchronized on this cache, so concurrent reads into the same object do not interleave.
   */
  synchronized void readFrom(CCacheInputStream in)
    throws IOException, KrbException
  {
    this.version = in.readVersion();
    if (Krb5Debug.on(3)) {
      Krb5Debug debug = new Krb5Debug(strings[6] + Thread.currentThread().getName() + strings[3]);

      debug.out(3, strings[7] + Integer.toHexString(this.version));
    }
    // accepted format versions are 0x0501 to 0x0504
    if ((this.version != 1283) && (this.version != 1284) && (this.version != 1281)) {
      if (this.version != 1282) {
        I18NException.throwIOException(strings[2], new String[] { strings[5] + Integer.toHexString(this.version) });
      }
    }
    // only version 0x0504 carries a header
    if (this.version == 1284) {
      this.header = in.readHeader();
    } else {
      this.header = null;
    }
    PrincipalName principal = in.readPrincipal();
    // A principal set beforehand acts as an expectation: the stream's principal must match it or
    // the read fails, and with none set the stream's principal is adopted.
    if (this.primaryPrincipal != null) {
      if (!this.primaryPrincipal.match(principal)) {
        I18NException.throwIOException(strings[4]);
      }
    }
    else {
      this.primaryPrincipal = principal;
    }
    this.credentials = new Vector();
    // Reads until the stream reports no bytes available, skipping null entries and casting every
    // non-credential entry to CacheRecord.
    while (in.available() > 0) {
      Object entry = in.readEntry();
      if (entry == null) {
        continue;
      }
      if ((entry instanceof Credential)) {
        Credential credential = (Credential)entry;

        this.credentials.addElement(credential);
      } else {
        addEntry((CacheRecord)entry);
      }
    }
  }

  public abstract void addEntry(CacheRecord entry);

  public abstract List<CacheRecord> getEntries();

  public CacheRecord findEntry(String name)
  {
    // Returns the first record whose name equals the argument exactly, or null when getEntries
    // returns null or nothing matches.
    List entries = getEntries();

    if (entries != null) {
      Iterator iterator = entries.iterator();

      while (iterator.hasNext()) {
        CacheRecord entry = (CacheRecord)iterator.next();

        if (entry.getName().equals(name))
          return entry;
      }
    }
    return null;
  }

  // strings are stored XOR-encoded with a five-character key
  private static String decode(String str)
  {
    char[] arrayOfChar = str.toCharArray();
    int m = 0;
    if (arrayOfChar.length > 0) do {
      int k;
      // The key depends on the position modulo 5, so characters 0 and 5 share a key, and applying
      // the same XOR twice restores the input.
      switch (m % 5) {
      case 0:
        k = 57;
        break;
      case 1:
        k = 52;
        break;
      case 2:
        k = 87;
        break;
      case 3:
        k = 119;
        break;
      default:
        k = 80;
      }

      arrayOfChar[m] = ((char)(k ^ arrayOfChar[m]));
      m++;
    } while (m < arrayOfChar.length);
    // Interned so equal decoded strings share one instance.
    return new String(arrayOfChar).intern();
  }

  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "" };
    String[] arrayOfString = new String[9];
    // Each entry is decoded once at class load, and defaultCache is cleared alongside.
    for (int i = 0; i < 9; i++) {
      arrayOfString[i] = decode(encoded[i]);
    }
    strings = arrayOfString;
    defaultCache = null;
  }
}
