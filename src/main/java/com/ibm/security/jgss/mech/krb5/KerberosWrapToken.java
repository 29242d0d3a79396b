/*
 * Builds, parses and checks Kerberos wrap tokens by numeric mode: a mode 1 object produces token
 * bytes in wrap, a mode 2 object parses received bytes in unwrap and returns a new mode 3 object,
 * and a mode 3 object checks a message in verify and hands back its payload. The byte-array
 * constructors pass the caller's slice through setData, which leaves offset at 0 and copies the
 * bytes unless the array already spans exactly the requested length. Each method throws
 * GSSException for a mode it does not serve, and message texts come from a static table filled at
 * class load.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KerberosWrapToken extends GssToken
{

   // Private data members
   private byte[] token;
   /**
    * Always 0 once setData has run.
    */
   private int offset;
   private int length;
   /**
    * Set only in mode 3, as a separate array copied from token.
    */
   private byte[] payload;

   // Constructors
   private KerberosWrapToken(int wrapMode, byte[] token, int offset,
      int length, MessageProp prop, int tokenAlg, boolean usage, 
      EncryptionKey key, byte[] subkey, byte[] seqNumber, byte[] peerKey)
      throws GSSException
   {
      // Used by decodeToken to build the mode 3 result carrying the parsed subkey, sequence number
      // and peer key.
      super(wrapMode, prop, tokenAlg, usage, key, subkey, seqNumber, peerKey);
      setData(token, offset, length, peerKey);
   } // end KerberosWrapToken


   protected KerberosWrapToken(int wrapMode, byte[] token, int offset,
      int length, MessageProp prop, int tokenAlg, boolean usage, 
      EncryptionKey key, byte[] subkey)
      throws GSSException
   {
      super(wrapMode, prop, tokenAlg, usage, key, subkey);
      // The subkey is also handed to setData as peerKey, so a non-null subkey replaces the
      // inherited peerKey.
      setData(token, offset, length, subkey);
   } // end KerberosWrapToken


   protected KerberosWrapToken(int wrapMode, MessageProp prop, int tokenAlg,
      boolean usage, EncryptionKey key, byte[] subkey)
      throws GSSException
   {
      // Leaves token, offset and length unset; StreamWrapToken uses this form and supplies its
      // bytes from a stream later.
      super(wrapMode, prop, tokenAlg, usage, key, subkey);
   } // end KerberosWrapToken


   private void setData(byte[] token, int offset, int length, byte[] peerKey)
      throws GSSException
   {
      if (token == null)
      {
         I18NException.throwGSSException(GSSException.FAILURE, 0,
            strings[10]);
      }

      // When offset is 0 and the array is exactly length long, for example 40 bytes with length
      // 40, the caller's array is kept without copying, so later changes the caller makes to it
      // remain visible here.
      if (offset == 0 && token.length-offset == length)
      {
         this.token = token;
         this.offset = offset;
         this.length = length;
      }
      else
      {
         // For example, with a 40-byte array, offset 30 and length 20, only 10 bytes remain, so
         // this fails before arraycopy is reached.
         if (token.length-offset < length)
         {
            // Invalid offset and length
            I18NException.throwGSSException(GSSException.FAILURE,
               0, strings[9], new Integer[] {
                  new Integer(token.length),
                  new Integer(offset),
                  new Integer(length) });
         }

         // With offset 4 and length 20 on a 40-byte array, bytes 4 through 23 become a new 20-byte
         // array starting at 0.
         byte[] new_token = new byte[length];
         System.arraycopy(token, offset, new_token, 0, length);
         this.token = new_token;
         this.offset = 0;
         this.length = length;
      }

      // A null peerKey leaves the inherited value in place.
      if (peerKey != null)
         this.peerKey = peerKey;

      if (wrapMode == 3)
      {
         payload = new byte[this.length];
         System.arraycopy(this.token, this.offset, payload, 0, this.length);
      }
   } // end setData

   // Specific implementation for wrap
   @Override
   byte[] wrap()
      throws GSSException
   {
      if (wrapMode != 1)
      {
         I18NException.throwGSSException(GSSException.UNAVAILABLE,
            0, strings[17], new Integer[] {
               new Integer(wrapMode) });
      }

      try
      {
         if (debug.on(6))
         {
            debug.out(6, strings[16] + this.length +
               strings[15] + this.offset + strings[13]);
            debug.out(6, this.token);
         }
         ByteArrayOutputStream out = new ByteArrayOutputStream();

         // The output is a 16-byte header, made of buildToken's bytes followed by the encoded
         // algorithm with any remaining header bytes left zero, and then whatever computeChecksum
         // returns for that header and the token.
         byte[] tokenBody = buildToken();
         byte[] checkSum = new CryptoHelper().encodeSeq(tokenAlgorithm);
         byte[] output = null;

         debug.out(10, strings[14]);
         debug.out(10, checkSum);
         byte[] message = new byte[16];
         System.arraycopy(tokenBody, 0, message, 0, tokenBody.length);
         System.arraycopy(checkSum, 0, message, tokenBody.length, checkSum.length);
         out.write(message);

         // 25 is passed when confidential is true and 23 otherwise.
         int usage = confidential ? 25 : 23;

         output = computeChecksum(message, this.token, key, usage, true);
         out.write(output);
         return out.toByteArray();
      }
      catch(GSSException ge)
      {
         // A GSSException keeps its own major code; any other exception is reported as FAILURE
         // with its text.
         throw ge;
      }
      catch(Exception e)
      {
         I18NException.throwGSSException(GSSException.FAILURE,
            0, strings[12],
            new String[] { e.toString() });
         return null;
      }
   } // end wrap


   @Override
   Krb5TokenBase unwrap()
      throws GSSException
   {
      if (wrapMode != 2)
      {
         I18NException.throwGSSException(GSSException.FAILURE,
            0, strings[19], new Integer[] {
               new Integer(wrapMode) });
      }

      if(debug.on(10))
      {
         debug.out(10, strings[20]);
         debug.out(10, this.token);
      }
      return decodeToken(this.token);
   } // end unwrap


   /**
    * parseToken splits the bytes into algorithm, subkey, sequence number and peer key. The mode 3
    * result takes its token bytes from this object's token, offset and length fields rather than
    * from this_token, and it keeps the current confidential flag and key.
    */
   protected Krb5TokenBase decodeToken(byte[] this_token)
      throws GSSException
   {
      try
      {
         TokenParts2 parts = parseToken(this_token);

         CryptoHelper crypto = new CryptoHelper();

         return new KerberosWrapToken(3, token, offset,
            length, new MessageProp(false),
            crypto.decodeSeq(parts.getAlgorithm()), confidential, key, parts.getSubkey(),
            parts.getSeqNumber(), parts.getPeerKey());
      }
      catch (GSSException ge)
      {
         throw ge;
      }
      catch (Exception e)
      {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[18], new String[] { e.toString() });
         return null;
      }
   } // end decodeToken


   // Verify wrap message.
   @Override
   void verify(byte[] data, int offset, int len)
      throws GSSException
   {
      if (wrapMode != 3)
      {
         I18NException.throwGSSException(GSSException.UNAVAILABLE,
            0, strings[2], new Integer[] {
               new Integer(wrapMode) });
      }

      // Copy data
      byte[] message = new byte[len];
      // Only the len bytes starting at offset are covered by the checksum.
      System.arraycopy(data, offset, message, 0, len);
      // Here 23 is used when confidential is true and 25 otherwise.
      int usage = confidential ? 23 : 25;

      byte computedCheckSum[] = computeChecksum(this.signature, message,
          key, usage, true);

      if (debug.on(10))
      {
         debug.out(10, strings[3] + Thread.currentThread().getName() +
            strings[7]);
         debug.out(10, strings[0]);
         debug.out(10, computedCheckSum);
         debug.out(10, strings[8]);
         debug.out(10, message);
         debug.out(10, strings[6] + usage);
      }

      // Arrays.equals requires equal length and equal bytes; on any difference both values are
      // logged and BAD_MIC is thrown.
      if (Arrays.equals(computedCheckSum, sealedData))
         return;

      if (debug.on(10))
      {
         debug.out(10, strings[1]);
         debug.out(10, sealedData);
         debug.out(10, computedCheckSum);
      }

      I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[5]);
   } // end verify


   @Override
   byte[] getPayload()
      throws GSSException
   {
      // Any mode other than 3 throws UNAVAILABLE.
      if (wrapMode == 3)
         return payload;

      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
         strings[11], new Integer[] { new Integer(wrapMode) });

      return null;
   } // end getPayload

   // Undoes the XOR masking of the string table entries
   private static String decode(String encoded)
   {
      // Each char is XORed with one of five masks chosen by its index mod 5; for example, index 7
      // gives 7 % 5 = 2 and mask 120. The result is interned.
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         int mask;
         switch (i % 5)
         {
            case 0:
               mask = 48;
               break;
            case 1:
               mask = 104;
               break;
            case 2:
               mask = 120;
               break;
            case 3:
               mask = 81;
               break;
            default:
               mask = 5;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   } // end decode

/**
 * The methods read this table by fixed index, so the entry order must not change.
 */
private static final String[] strings;

static
{
   String[] encoded = new String[] {
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
   };
   // Entries are decoded in place by index, so each position in strings matches the same position
   // in encoded.
   strings = new String[encoded.length];
   for (int i = 0; i < encoded.length; i++)
      strings[i] = decode(encoded[i]);
}
// END: NLS

} // end KerberosWrapToken
