/*
 * Reads a sealed token from an input stream instead of a byte array. The constructor rejects a
 * null stream. unwrap works only in mode 2: it reads one mechanism token from the stream and
 * passes it to the inherited decodeToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5StreamToken extends Krb5SealedToken
{
  /**
   * The stream the token bytes are read from; a successfully built instance holds a non-null one.
   */
  private InputStream input;

  private static final String[] errors;

  static
  {
    // the message keys are stored masked and unmasked once when the class loads
    String[] encoded = {"", ""};
    char[] mask = {33, 5, 56, 61, 112};
    errors = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] chars = encoded[n].toCharArray();
      int pos = 0;
      if (chars.length > 0) do
      {
        chars[pos] ^= mask[pos % 5];
        pos++;
      } while (pos < chars.length);
      errors[n] = new String(chars).intern();
    }
  }

  protected Krb5StreamToken(int mode, InputStream in, MessageProp prop, 
      int flags, boolean confidential, EncryptionKey key, Krb5Context params)
      throws GSSException
  {
    super(mode, prop, flags, confidential, key, params);
    if (in != null)
      this.input = in;
    else
      I18NException.throwGSSException(GSSException.FAILURE,
          0, errors[1]);
  }

  @Override
  Krb5TokenBase unwrap()
      throws GSSException
  {
    // A mode other than 2 is reported before anything is read, so the stream is left untouched.
    if (mode != 2)
      I18NException.throwGSSException(GSSException.FAILURE, 0,
          errors[0], new Integer[] {new Integer(mode)});
    return decodeToken(readMechToken(input));
  }
}
