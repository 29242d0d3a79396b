/*
 * Shared base for the token types that seal and unseal messages. The static factories turn a
 * MessageProp's QOP into Krb5Context parameters through paramsFromProp and paramsFor, then choose
 * the concrete token class from the resulting QOP. Subclasses supply buildBody and getPayload.
 * buildHeader depends on the prop and params that the checking constructor stores. parseToken
 * splits a received token into header fields, eight octets, a checksum field and the remaining
 * payload.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5Token3 extends Krb5TokenBase
{
  /**
   * The first two bytes of every token; parseToken rejects a token that starts with anything else.
   */
  protected final static byte[] tokenId = {0x02, 0x01};
  /**
   * The last two header bytes; parseToken skips them without comparing them.
   */
  protected final static byte[] filler = {-1, -1};
  /**
   * Written into the privacy field when the MessageProp asks for no privacy.
   */
  protected final static byte[] noPrivacyPad = {-1, -1};
 
  protected int mode;
  protected int flags = 0;
  protected Krb5Context params = null;
  protected MessageProp prop = null;
  protected boolean confidential = true;
  protected EncryptionKey key = null;
  protected byte[] extra = null;
 
  private static Debug debug = new Debug();
  private static final String[] msg;

  static
  {
    // the message keys are stored masked and unmasked once when the class loads
    String[] encoded = {"", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", ""};
    char[] mask = {21, 42, 1, 53, 39};
    msg = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] chars = encoded[n].toCharArray();
      int pos = 0;
      if (chars.length > 0) do
      {
        chars[pos] ^= mask[pos % 5];
        pos++;
      } while (pos < chars.length);
      msg[n] = new String(chars).intern();
    }
  }

  /**
   * Checks mode, prop, params and key in that order. A null prop or null params is reported as
   * BAD_QOP, while a null key is reported as FAILURE. The remaining fields are assigned only after
   * all the checks.
   */
  protected Krb5Token3(int mode, MessageProp prop, int flags, 
      boolean confidential, EncryptionKey key, Krb5Context params) 
      throws GSSException
  {
    if (mode != 1 && mode != 2 && mode != 3)
      I18NException.throwGSSException(GSSException.FAILURE, 0, 
          msg[12], new Integer[] {new Integer(mode)});
    else
      this.mode = mode;
    if (prop == null)
      I18NException.throwGSSException(GSSException.BAD_QOP,
          0, msg[9]);
    if (params == null)
      I18NException.throwGSSException(GSSException.BAD_QOP,
          0, msg[10]);
    if (key == null)
      I18NException.throwGSSException(GSSException.FAILURE,
          0, msg[11]);

    this.prop = prop;
    this.params = params;
    this.flags = flags;
    this.confidential = confidential;
    this.key = key;
  }

  /**
   * Leaves prop and params null, and buildHeader dereferences both, so a subclass must set them
   * before building a header.
   */
  protected Krb5Token3() 
  {
  }

  abstract byte[] buildBody() throws GSSException;

  abstract byte[] getPayload() throws GSSException;

  /**
   * QOP 7 gives Krb5WrapToken2, and 6, 8 or 9 give Krb5SealedToken. Any other QOP is reported as
   * BAD_QOP, and the final return null is reached only if that report returns.
   */
  static Krb5Token3 wrapToken(int mode, byte[] message, 
      int offset,  int length, MessageProp prop, int flags, 
      boolean confidential, EncryptionKey key) throws GSSException
  {
    Krb5Context params = Krb5Token3.paramsFromProp(prop, key);
    switch (params.getQop())
    {
    case 7: // the QOP chosen for RC4-HMAC keys
      return new Krb5WrapToken2(mode, message, offset, length, prop, flags, 
          confidential, key, params);
    case 6:
    case 8:
    case 9:
      return new Krb5SealedToken(mode, message, offset, length, prop, flags, 
          confidential, key, params);
    default:
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, msg[2],
          new Integer[] {new Integer(params.getQop())});
    }
    return null;
  }

  /**
   * Dispatches the same way as wrapToken but for reading from a stream: QOP 7 gives
   * Krb5WrapTokenStream, and 6, 8 or 9 give Krb5StreamToken.
   */
  static Krb5Token3 unwrapStream(int mode, InputStream in, MessageProp prop, 
      int flags, boolean confidential, EncryptionKey key) 
      throws GSSException  
  {
    Krb5Context params = Krb5Token3.paramsFromProp(prop, key);
    switch (params.getQop())
    {
    case 7: // the QOP chosen for RC4-HMAC keys
      return new Krb5WrapTokenStream(mode, in, prop, flags, 
          confidential, key, params);
    case 6:
    case 8:
    case 9:
      return new Krb5StreamToken(mode, in, prop, flags, confidential, 
          key, params);
    default:
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, msg[1], 
        new Integer[] {new Integer(params.getQop())});
    }
    return null;
  }

  /**
   * With QOP 0 the key decides: encryption type 16 gives Krb5Context(5, 8), an RC4-HMAC type gives
   * (4, 7), any other type gives (2, 6), and a null key is rejected. QOPs 6, 7 and 8 fix the first
   * argument at 2, 4 and 5 without reading the key. QOP 9 picks the first argument from the key as
   * QOP 0 does but keeps 9, so a type-16 key gives Krb5Context(5, 9).
   */
  static Krb5Context paramsFor(int qop, EncryptionKey key) 
      throws GSSException
  {
    Krb5Context params;
    int v1type = 0;
    if (qop == 0)
    {
      // default QOP: the parameters follow the key's encryption type
      if (key == null)
        I18NException.throwGSSException(GSSException.FAILURE,
            0, msg[4]);

      int eType = key.getEType();
      if (eType == 16)
        params = new Krb5Context(5, 8);
      else if (EncryptedData.isRc4HMacEncType(eType))
        params = new Krb5Context(4, 7);
      else
        params = new Krb5Context(2, 6);
      debug.out(6, msg[7] + params +
         msg[8] + eType);
      return params;
    }
    if (qop == 8)
      v1type = 5;
    else if (qop == 6)
      v1type = 2;
    else if (qop == 7)
      v1type = 4;
    else if (qop == 9)
    {
      int eType = key.getEType();
      if (eType == 16)
        v1type = 5;
      else if (EncryptedData.isRc4HMacEncType(eType))
        v1type = 4;
      else
        v1type = 2;
    }
    else
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, 
          msg[5], new Integer[] {new Integer(qop)});
    params = new Krb5Context(v1type, qop);
    debug.out(6, msg[6] + params);
    return params;
  }

  private static Krb5Context paramsFromProp(MessageProp prop, 
      EncryptionKey key) throws GSSException
  {
    if (prop == null)
      I18NException.throwGSSException(GSSException.BAD_QOP,
          0, msg[3]);
    int qop = prop.getQOP();
    return Krb5Token3.paramsFor(qop, key);
  }

  int getFlags()
  {
    return flags;
  }

  /**
   * Lays out tokenId, the algorithm bytes from params, the privacy bytes and the filler. 2 + 2 + 2
   * + 2 gives the eight bytes checked below, as long as each constant array keeps two bytes.
   */
  protected byte[] buildHeader() throws GSSException 
  {
    byte[] rc = new byte[Krb5Token3.tokenId.length + 2 + 2 +
        Krb5Token3.filler.length];

    if (rc.length != 8)
      I18NException.throwGSSException(GSSException.FAILURE,
          0, msg[0], new Integer[] {new Integer(rc.length), new Integer(8)});
    System.arraycopy(tokenId, 0, rc, 0, tokenId.length);
    int offset = tokenId.length;
    byte[] sealPad = params.getIdBytes();
    System.arraycopy(sealPad, 0, rc, offset, sealPad.length);
    offset += sealPad.length;
    byte[] privPad;
    // With privacy requested the params supply the two privacy bytes; otherwise noPrivacyPad is
    // written.
    if (prop.getPrivacy())
      privPad = params.getPrivacyBytes();
    else
      privPad = noPrivacyPad;
    System.arraycopy(privPad, 0, rc, offset, privPad.length);
    offset += privPad.length;
    System.arraycopy(filler, 0, rc, offset, filler.length);
    return rc;
  }

  protected void writeHeader(ByteArrayOutputStream out) throws GSSException
  {
    if (out == null)
      I18NException.throwIllegalArgumentException(msg[21]);
    byte[] header = buildHeader();
    out.write(header, 0, header.length);
  }

  /**
   * Reads fields at fixed offsets: token id at 0-1, algorithm at 2-3, privacy at 4-5, filler at
   * 6-7 and eight octets at 8-15. A checksum field follows, and everything after it is the
   * payload. The first eight bytes are also copied whole to serve as the ParsedToken header.
   */
  protected ParsedToken parseToken(byte[] token) 
      throws Exception
  {
    if (token == null)
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
          0, msg[15]);
    byte[] header = new byte[8];
    System.arraycopy(token, 0, header, 0, 8);
    int offset = 0;
    byte[] idTmp = new byte[Krb5Token3.tokenId.length];
    System.arraycopy(token, offset, idTmp, 0, Krb5Token3.tokenId.length);
    debug.out(10, msg[19]);
    debug.out(10, idTmp);
    if (!Arrays.equals(idTmp, tokenId))
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
          0, msg[18],
          new String[]{Byte.toString(idTmp[0]) + Byte.toString(idTmp[1])});
    offset += Krb5Token3.tokenId.length;
    idTmp = new byte[2];
    System.arraycopy(token, offset, idTmp, 0, 2);
    // The algorithm value, together with the privacy value read next, sets the length of the
    // checksum field.
    int sealmin = Krb5Context.algorithmFromId(idTmp);
    debug.out(10, msg[16] + sealmin);
    offset += 2;
    idTmp = new byte[2];
    System.arraycopy(token, offset, idTmp, 0, 2);
    int privmin = Krb5Context.privacyFromBytes(idTmp);
    debug.out(10, msg[20] + privmin);
    offset += 2;
    offset += Krb5Token3.filler.length;
    byte[] octets = new byte[8];
    System.arraycopy(token, offset, octets, 0, 8);
    debug.out(10, msg[13]);
    debug.out(10, octets);
    offset += 8;
    byte[] gssToken;
    byte[] padOrMd5;
    int rc4Expect = 0;
    // length of the checksum field that follows the eight octets
    if (privmin == 8)
      rc4Expect = 20;
    else if (privmin == 9 &&
        sealmin == 5)
      rc4Expect = 20;
    else
    {
      rc4Expect = 8;
    }
    // With the 20-byte field the payload starts at offset 36; with the 8-byte field it starts at
    // 24.
    padOrMd5 = new byte[rc4Expect];
    System.arraycopy(token, offset, padOrMd5, 0, rc4Expect);
    debug.out(10, msg[14]);
    debug.out(10, padOrMd5);
    offset += rc4Expect;

    // The payload length is token.length minus that start offset, for example a 100-byte token
    // with a 20-byte field leaves 64 bytes.
    gssToken = new byte[token.length - offset];
    System.arraycopy(token, offset, gssToken, 0, gssToken.length);
    debug.out(10, msg[17]);
    debug.out(10, gssToken);
    return new ParsedToken(sealmin, privmin, header, octets, padOrMd5, gssToken);
  }
}
