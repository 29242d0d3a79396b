/*
 * Reads a wrap token from an InputStream instead of a byte array. The constructor accepts only a
 * non-null stream. unwrap, which only mode 2 allows, reads the mechanism token with readMechToken
 * and passes it to the inherited decodeToken. Messages come from a separate static table, unmasked
 * at class load with the same five-position XOR scheme as KerberosWrapToken but with different
 * mask values.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends KerberosWrapToken
{
   // Private data members
   private InputStream stream;

   // Constructors
   protected StreamWrapToken(int wrapMode, InputStream stream,
      MessageProp prop, int tokenAlg, boolean usage, EncryptionKey key,
      byte[] subkey)
      throws GSSException
   {
      super(wrapMode, prop, tokenAlg, usage, key, subkey);

      // A null stream throws FAILURE, so stream is never null on a constructed object.
      if (stream != null)
         this.stream = stream;
      else
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);
   } // end StreamWrapToken


   // Unwrap a stream
   @Override
   Krb5TokenBase unwrap()
      throws GSSException
   {
      if (wrapMode != 2)
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1],
            new Integer[] { new Integer(wrapMode) });

      // The stream is read only when unwrap is called, so it must still be positioned at the start
      // of the token at that point.
      return decodeToken(readMechToken(stream));
   }  // end unwrap

   // Undoes the XOR masking of the string table entries
   private static String decode(String encoded)
   {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         int mask;
         switch (i % 5)
         {
            case 0:
               mask = 106;
               break;
            case 1:
               mask = 2;
               break;
            case 2:
               mask = 51;
               break;
            case 3:
               mask = 57;
               break;
            default:
               mask = 83;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   } // end decode

private static final String[] strings;

static
{
   String[] encoded = new String[] {
	"",
	"",
   };
   strings = new String[encoded.length];
   for (int i = 0; i < encoded.length; i++)
      strings[i] = decode(encoded[i]);
}
// END: NLS

} // end StreamWrapToken
