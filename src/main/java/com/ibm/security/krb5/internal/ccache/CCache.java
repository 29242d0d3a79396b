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
  public int version = 1283;
  public CCacheHeader header;
  public PrincipalName primaryPrincipal;
  Vector<Credential> credentials = new Vector();
  private static final String[] strings;

  public static CCache forPrincipal(PrincipalName arg0)
  {
    CCache out = null;
    out = CredentialsCache.load(arg0, null);

    return out;
  }

  public abstract PrincipalName getPrincipal();

  public static CCache fromString(String arg0)
  {
    if ((arg0.length() >= 5) && (arg0.substring(0, 5).equalsIgnoreCase(strings[8])))
      return CredentialsCache.load(null, arg0.substring(5));
    return CredentialsCache.load(null, arg0);
  }

  public static CCache fromPrincipalAndString(PrincipalName arg0, String arg1)
  {
    if ((arg1 != null) && (arg1.length() >= 5) && (arg1.regionMatches(true, 0, strings[1], 0, 5))) {
      return CredentialsCache.load(arg0, arg1.substring(5));
    }
    return CredentialsCache.load(arg0, arg1);
  }

  public static CCache getDefault()
  {
    return CredentialsCache.loadDefault();
  }

  public static String getDefaultName()
  {
    return defaultName;
  }

  public static CCache fromStream(PrincipalName arg0, InputStream arg1)
    throws IOException, KrbException
  {
    return new CredentialCache(arg0, arg1);
  }

  public static CCache fromTypedName(PrincipalName arg0, String arg1)
  {
    if ((arg1.length() >= 5) && (arg1.regionMatches(true, 0, strings[0], 0, 5))) {
      return CredentialsCache.loadFile(arg0, arg1.substring(5));
    }
    return CredentialsCache.loadFile(arg0, arg1);
  }

  public static CCache forPrincipalOnly(PrincipalName arg0) {
    return CredentialsCache.loadFromDefaultPath(arg0);
  }

  public abstract void addCredential(Credential arg0);

  public abstract void load()
    throws IOException, KrbException;

  public abstract Credential[] getCredentials();

  public abstract Credential getCurrent();

  public abstract Credentials getKrbCredentials();

  public abstract Credential getCredentialsFor(PrincipalName arg0);

  public abstract Credential acquire(LoginOptions arg0, PrincipalName arg1);

  public abstract void sync();

  synchronized void readFrom(CCacheInputStream arg0)
    throws IOException, KrbException
  {
    this.version = arg0.readVersion();
    if (Krb5Debug.on(3)) {
      Krb5Debug localKrb5Debug = new Krb5Debug(strings[6] + Thread.currentThread().getName() + strings[3]);

      localKrb5Debug.out(3, strings[7] + Integer.toHexString(this.version));
    }
    // accepted format versions are 0x0501 to 0x0504
    if ((this.version != 1283) && (this.version != 1284) && (this.version != 1281)) {
      if (this.version != 1282) {
        I18NException.throwIOException(strings[2], new String[] { strings[5] + Integer.toHexString(this.version) });
      }
    }
    // only version 0x0504 carries a header
    if (this.version == 1284) {
      this.header = arg0.readHeader();
    } else {
      this.header = null;
    }
    PrincipalName localPrincipalName = arg0.readPrincipal();
    if (this.primaryPrincipal != null) {
      if (!this.primaryPrincipal.match(localPrincipalName)) {
        I18NException.throwIOException(strings[4]);
      }
    }
    else {
      this.primaryPrincipal = localPrincipalName;
    }
    this.credentials = new Vector();
    while (arg0.available() > 0) {
      Object localObject = arg0.readEntry();
      if (localObject == null) {
        continue;
      }
      if ((localObject instanceof Credential)) {
        Credential localCredential = (Credential)localObject;

        this.credentials.addElement(localCredential);
      } else {
        addEntry((CacheRecord)localObject);
      }
    }
  }

  public abstract void addEntry(CacheRecord arg0);

  public abstract List<CacheRecord> getEntries();

  public CacheRecord findEntry(String arg0)
  {
    List localList = getEntries();

    if (localList != null) {
      Iterator localIterator = localList.iterator();

      while (localIterator.hasNext()) {
        CacheRecord localCacheRecord = (CacheRecord)localIterator.next();

        if (localCacheRecord.getName().equals(arg0))
          return localCacheRecord;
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
    return new String(arrayOfChar).intern();
  }

  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "" };
    String[] arrayOfString = new String[9];
    for (int i = 0; i < 9; i++) {
      arrayOfString[i] = decode(encoded[i]);
    }
    strings = arrayOfString;
    defaultCache = null;
  }
}
