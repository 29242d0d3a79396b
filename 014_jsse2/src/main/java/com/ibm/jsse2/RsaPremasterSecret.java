/*
 * Builds and reads the handshake message that carries an RSA-encrypted premaster secret. On the
 * sending side, the first constructor generates a secret tied to the client's offered version and
 * wraps it under the peer's public key. It falls back to alternate generator and cipher providers
 * if the first attempt fails. On the receiving side, the second constructor reads the ciphertext
 * and decrypts it with the private key. resolveSecret then accepts the plaintext only if it has
 * the right length and version bytes, and otherwise substitutes 48 random bytes rather than
 * failing. Both sides turn bytes into a SecretKey through deriveSecret, and writeBody and
 * getBodyLength serialize the ciphertext in the format chosen by protocolVersion.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

/**
 * Each instance is built by exactly one of the two constructors, so the fields describe either an
 * outgoing or an incoming message.
 */
final class RsaPremasterSecret
   extends HandshakeMessage
{

   /**
    * Drives the wire format in getBodyLength and writeBody and is what print reports. The sending
    * constructor sets it to the negotiated version; resolveSecret sets it to minor, or to major in
    * the accepted version-mismatch case.
    */
   private ProtocolVersion protocolVersion;
   /**
    * Holds the generated or recovered secret once a constructor returns normally; it stays null if
    * generation throws.
    */
   SecretKey          premasterSecret;
   /**
    * Ciphertext only; the two-byte length prefix used for TLS 1.0 and later is added or stripped
    * at the stream, not stored here.
    */
   private byte[]     encryptedSecret;


   /**
    * Rejects any key whose algorithm name differs from the expected one before doing any work. The
    * negotiated protocolVersion selects the key type and provider, while clientVersion only
    * supplies the version bytes embedded in the secret.
    */
   RsaPremasterSecret(ProtocolVersion protocolVersion, ProtocolVersion clientVersion, SecureRandom generator, PublicKey publicKey) throws IOException
   {
      if(!publicKey.getAlgorithm().equals(RsaPremasterSecret.strings[7]))
      {
        throw new SSLKeyException(RsaPremasterSecret.strings[9]);
      }
      this.protocolVersion = protocolVersion;
   byte clientMajor = clientVersion.major;
   byte clientMinor = clientVersion.minor;
   // TLS 1.2 and later use a different premaster key type than earlier versions.
   String premasterSecretKeyTypeStr = (protocolVersion.v >= ProtocolVersion.TLS12.v ? RsaPremasterSecret.strings[14] : RsaPremasterSecret.strings[11]);
   try
   {
   KeyGenerator rsaPremasterGen;
   // Only TLS 1.1 goes straight to the alternate generator; every other version tries the default
   // one first.
   if (protocolVersion.v == ProtocolVersion.TLS11.v)
   {
   rsaPremasterGen = CryptoFactory.getAlternateKeyGenerator(premasterSecretKeyTypeStr);
   }
   else
   {
   rsaPremasterGen = CryptoFactory.getKeyGenerator(premasterSecretKeyTypeStr);
   }
   // The spec carries the client's offered version, which the receiving side later compares with
   // the first two decrypted bytes.
   rsaPremasterGen.init(new TlsRsaPremasterSecretParameterSpec(clientMajor, clientMinor), generator);
   premasterSecret = rsaPremasterGen.generateKey();
   Cipher cipher = CryptoFactory.getCipher(RsaPremasterSecret.strings[0]);
   // The same SecureRandom feeds both the generator and the wrap padding.
   cipher.init(Cipher.WRAP_MODE, publicKey, generator);
   if (debug != null && Debug.isOn(RsaPremasterSecret.strings[13]))
   System.out.println(RsaPremasterSecret.strings[1] + cipher.getProvider());
   encryptedSecret = cipher.wrap(premasterSecret);
   }
   catch (RuntimeException | GeneralSecurityException e)
   {
   try
   {
   // If generation succeeded and only the cipher step failed, the existing secret is kept and only
   // the wrap is retried with the alternate cipher.
   if (premasterSecret == null)
   {
   if (debug != null && Debug.isOn(RsaPremasterSecret.strings[2]))
   System.out.println(RsaPremasterSecret.strings[10]);
   KeyGenerator rsaPremasterGen = CryptoFactory.getAlternateKeyGenerator(premasterSecretKeyTypeStr);
   rsaPremasterGen.init(new TlsRsaPremasterSecretParameterSpec(clientMajor, clientMinor), generator);
   premasterSecret = rsaPremasterGen.generateKey();
   }
   if (debug != null && Debug.isOn(RsaPremasterSecret.strings[4]))
   System.out.println(RsaPremasterSecret.strings[3]);
   Cipher cipher = CryptoFactory.getAlternateCipher(RsaPremasterSecret.strings[12]);
   cipher.init(Cipher.WRAP_MODE, publicKey, generator);
   if (debug != null && Debug.isOn(RsaPremasterSecret.strings[5]))
   System.out.println(RsaPremasterSecret.strings[6] + cipher.getProvider());
   encryptedSecret = cipher.wrap(premasterSecret);
   }
   catch (Exception err)
   {
   // The cause is the first failure e, not err from the fallback, so the stack trace shows why the
   // default path failed.
   throw (SSLKeyException) new SSLKeyException(RsaPremasterSecret.strings[8]).initCause(e);
   }
   }
   }


   /**
    * Despite their names, major and minor are both ProtocolVersion objects. major decides how the
    * ciphertext is framed, and minor is the version the secret is checked against and derived for.
    * messageSize is used only for the unprefixed pre-TLS 1.0 format.
    */
   RsaPremasterSecret(ProtocolVersion major, ProtocolVersion minor, SecureRandom secureRandom, InputStreamHolder s, int messageSize, PrivateKey privateKey) throws IOException
   {
      if(!privateKey.getAlgorithm().equalsIgnoreCase(RsaPremasterSecret.strings[40]))
      {
        throw new SSLKeyException(RsaPremasterSecret.strings[37]);
      }
      // TLS 1.0 and later prefix the ciphertext with a 16-bit length; older versions send it raw
      // and rely on the caller's messageSize.
      if(major.v >= ProtocolVersion.TLS10.v)
      {
        encryptedSecret = s.getBytes16();
      }
      else
      {
        encryptedSecret = new byte[messageSize];
        int l = s.read(encryptedSecret);
        // A read that returns fewer bytes than messageSize is treated as a malformed message.
        if(l != messageSize)
        {
          throw new SSLProtocolException(RsaPremasterSecret.strings[41]);
        }
      }
      byte[] decrypted = null;
      // Stays null unless decryption hits a padding error; resolveSecret uses it to pick the
      // random-bytes path.
      javax.crypto.BadPaddingException excp = null;
      try
      {
        Cipher cipher = CryptoFactory.getCipher(RsaPremasterSecret.strings[43]);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        if(debug != null && Debug.isOn(RsaPremasterSecret.strings[35]))
          System.out.println(RsaPremasterSecret.strings[38] + cipher.getProvider());
        decrypted = cipher.doFinal(encryptedSecret);
      }
      catch(javax.crypto.BadPaddingException e)
      {
        // A padding failure is recorded instead of thrown, so the handshake continues with a
        // random secret and the failure only surfaces later.
        excp = e;
      }
      catch(javax.crypto.IllegalBlockSizeException e)
      {
        // The ciphertext length does not suit the key, so the message itself is malformed and the
        // handshake stops here.
        throw new SSLProtocolException(RsaPremasterSecret.strings[44]);
      }
      catch(Exception e)
      {
        if(debug != null && Debug.isOn(RsaPremasterSecret.strings[42]))
        {
          System.out.println(RsaPremasterSecret.strings[36]);
          e.printStackTrace(System.out);
        }
        // Any other failure, such as a missing cipher or a bad key, is not a protocol error and
        // escapes as an unchecked exception.
        throw new RuntimeException(RsaPremasterSecret.strings[39],e);
      }
      premasterSecret = resolveSecret(major,minor,secureRandom,decrypted,excp);
   }

   /**
    * Picks the bytes to derive from. Decrypted bytes are used only if there was no padding error,
    * the length is 48 and the version bytes match. Otherwise the 48 random bytes are used, so
    * every rejection yields a key instead of an exception.
    */
   private SecretKey resolveSecret(ProtocolVersion major, ProtocolVersion minor, SecureRandom random, byte[] decrypted, Exception excp)
   {
      // Default for every path; only the accepted-mismatch branch overrides it.
      protocolVersion = minor;
      // A null random is allowed and replaced by the factory's default source.
      if (random == null)
         random = CryptoFactory.getSecureRandom();
      // Random bytes are drawn before any check, so every path performs the same generation
      // whether or not the plaintext is later accepted.
      byte[] randomBytes = new byte[48];
      random.nextBytes(randomBytes);
      if ((excp == null) && (decrypted != null))
      {
         // A 47- or 49-byte plaintext goes straight to the random secret; only exactly 48 bytes
         // can pass.
         if (decrypted.length != 48)
         {
            if (debug != null && Debug.isOn(RsaPremasterSecret.strings[20]))
               System.out.println(RsaPremasterSecret.strings[21] + decrypted.length);
            return deriveSecret(minor,randomBytes,random);
         }
         // Example: minor is TLS 1.2 (3,3) and the plaintext starts 3,1. The versions mismatch and
         // minor is above TLS 1.0, so the log line runs and control falls to the random-bytes
         // return. With minor TLS 1.0 (3,1), major TLS 1.1 (3,2) and a plaintext starting 3,2, the
         // mismatch is accepted.
         if ((minor.major != decrypted[0])||(minor.minor != decrypted[1]))
         {
            // A mismatching version is only accepted for TLS 1.0 and older clients that sent the negotiated version
            if (minor.v > ProtocolVersion.TLS10.v || major.major != decrypted[0] || major.minor != decrypted[1])
            {
               if (debug != null && Debug.isOn(RsaPremasterSecret.strings[18]))
               {
                  System.out.println(RsaPremasterSecret.strings[15] + minor + RsaPremasterSecret.strings[16] + ProtocolVersion.valueOf(decrypted[0],decrypted[1]));
               }
            }
            else
            {
               // Only the reported version changes to major; the secret is still derived under
               // minor's version numbers.
               protocolVersion = major;
               return deriveSecret(minor,decrypted,random);
            }
         }
         else
         {
            return deriveSecret(minor,decrypted,random);
         }
      }
      else
      {
         // Reached when decryption produced no usable plaintext; the stack trace is printed only
         // if a padding exception was recorded.
         if (debug != null && Debug.isOn(RsaPremasterSecret.strings[19]) && excp != null )
         {
            System.out.println(RsaPremasterSecret.strings[17]);
            excp.printStackTrace(System.out);
         }
      }
      // Reached both for a rejected version mismatch and for failed decryption.
      return deriveSecret(minor,randomBytes,random);
   }


   /**
    * Wraps exactly the given bytes into a SecretKey for the given version. An
    * InvalidAlgorithmParameterException from the first generator gets one retry on the alternate
    * generator. A missing algorithm is rethrown unchecked with no retry.
    */
   static SecretKey deriveSecret(ProtocolVersion protocolVersion, byte[] secretBytes, SecureRandom random)
   {
   if (debug != null && Debug.isOn(RsaPremasterSecret.strings[33]))
   System.out.println(RsaPremasterSecret.strings[23]);
   // The algorithm name follows the same TLS 1.2 split as the sending constructor, so both sides
   // request the same key type.
   String premasterSecretAlgStr = (protocolVersion.v >= ProtocolVersion.TLS12.v ? RsaPremasterSecret.strings[32] : RsaPremasterSecret.strings[27]);
   try
   {
   KeyGenerator rsaPremasterGen;
   // The provider choice mirrors the sending constructor: alternate first for TLS 1.1, default
   // first otherwise.
   if (protocolVersion.v == ProtocolVersion.TLS11.v)
   {
   rsaPremasterGen = CryptoFactory.getAlternateKeyGenerator(premasterSecretAlgStr);
   }
   else
   {
   rsaPremasterGen = CryptoFactory.getKeyGenerator(premasterSecretAlgStr);
   }
   // Unlike the sending side, the spec here includes secretBytes, so the key contains these bytes
   // rather than freshly generated ones.
   rsaPremasterGen.init(new TlsRsaPremasterSecretParameterSpec(protocolVersion.major, protocolVersion.minor, secretBytes), random);
   return rsaPremasterGen.generateKey();
   }
   catch (InvalidAlgorithmParameterException e1)
   {
   // Any failure of the retry, of any type, ends in the same RuntimeException below.
   try
   {
   if (debug != null && Debug.isOn(RsaPremasterSecret.strings[28]))
   System.out.println(RsaPremasterSecret.strings[26]);
   KeyGenerator rsaPremasterGen = CryptoFactory.getAlternateKeyGenerator(premasterSecretAlgStr);
   rsaPremasterGen.init(new TlsRsaPremasterSecretParameterSpec(protocolVersion.major, protocolVersion.minor, secretBytes), random);
   return rsaPremasterGen.generateKey();
   }
   catch (Exception err)
   {
   if (debug != null && Debug.isOn(RsaPremasterSecret.strings[34]))
   {
   System.out.println(RsaPremasterSecret.strings[29]);
   e1.printStackTrace(System.out);
   }
   // The cause is e1 from the first attempt; the retry's own exception err is dropped.
   throw new RuntimeException(RsaPremasterSecret.strings[24], e1);
   }
   }
   catch (NoSuchAlgorithmException e)
   {
   if (debug != null && Debug.isOn(RsaPremasterSecret.strings[25]))
   {
   System.out.println(RsaPremasterSecret.strings[31]);
   e.printStackTrace(System.out);
   }
   throw new RuntimeException(RsaPremasterSecret.strings[30], e);
   }
   }


   @Override
   int getMessageType()
   {
      // 16 is the TLS handshake type for client key exchange.
      return 16;
   }


   @Override
   int getBodyLength()
   {
      if(protocolVersion.v >= ProtocolVersion.TLS10.v)
      {
        // The 2 counts the length prefix written by putBytes16. Example: a 2048-bit RSA key gives
        // 256 bytes of ciphertext and a body length of 258.
        return encryptedSecret.length + 2;
      }
      else
      {
        return encryptedSecret.length;
      }
   }


   @Override
   void writeBody(HandshakeOutputStream s) throws IOException
   {
      // Must use the same version test as getBodyLength, or the declared length and the bytes
      // written would disagree.
      if(protocolVersion.v >= ProtocolVersion.TLS10.v)
      {
        s.putBytes16(encryptedSecret);
      }
      else
      {
        // No prefix for pre-TLS 1.0; the reader must already know the length.
        s.write(encryptedSecret);
      }
   }


   @Override
   void print(PrintStream p) throws IOException
   {
      // Prints only the version, never the secret or the ciphertext.
      p.println(RsaPremasterSecret.strings[22] + protocolVersion);
   }

   /**
    * Filled once by the static block below and read by fixed index throughout the class; indices 0
    * to 44 are valid.
    */
   private static final String[] strings;

   // Decodes the message strings, each character XORed with a five-byte key
   static
   {
     // 45 slots, matching the highest index 44 used above.
     String[] tmpStrings = new String[45];
     String tmpString = "";
     String[] inStrings = tmpStrings;
     char inChar = 0;
     // Starting at -1 sends the first pass to the default branch, which fills slot 0.
     int currentIndex = -1;
     decode:
     while(true)
     {
       // The key byte depends only on the character's position modulo 5. For example, position 7
       // gives 7 % 5 = 2 and uses 62. XOR with the same key restores the input, so one routine
       // serves both directions.
       char[] ca = tmpString.toCharArray();
       for(int i = 0; i < ca.length; i++)
       {
         char xorWith = 0;
         switch(i % 5)
         {
           case 0 : xorWith = 30;
             break;
           case 1 : xorWith = 98;
             break;
           case 2 : xorWith = 62;
             break;
           case 3 : xorWith = 87;
             break;
           default  : xorWith = 82;
             break;
         }
         ca[i] = (char)(ca[i] ^ xorWith);
       }
       // Interning lets identical decoded texts share one String instance.
       tmpString = new String(ca).intern();
       // A small state machine: default stores slot 0, each case k stores slot k + 1 and advances
       // currentIndex, and case 43 stores slot 44 and leaves the loop.
       switch(currentIndex)
       {
         case 0 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 2;
           inStrings = tmpStrings;
           currentIndex = 1;
           break;
         case 1 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 3;
           inStrings = tmpStrings;
           currentIndex = 2;
           break;
         case 2 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 4;
           inStrings = tmpStrings;
           currentIndex = 3;
           break;
         case 3 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 5;
           inStrings = tmpStrings;
           currentIndex = 4;
           break;
         case 4 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 6;
           inStrings = tmpStrings;
           currentIndex = 5;
           break;
         case 5 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 7;
           inStrings = tmpStrings;
           currentIndex = 6;
           break;
         case 6 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 8;
           inStrings = tmpStrings;
           currentIndex = 7;
           break;
         case 7 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 9;
           inStrings = tmpStrings;
           currentIndex = 8;
           break;
         case 8 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 10;
           inStrings = tmpStrings;
           currentIndex = 9;
           break;
         case 9 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 11;
           inStrings = tmpStrings;
           currentIndex = 10;
           break;
         case 10 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 12;
           inStrings = tmpStrings;
           currentIndex = 11;
           break;
         case 11 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 13;
           inStrings = tmpStrings;
           currentIndex = 12;
           break;
         case 12 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 14;
           inStrings = tmpStrings;
           currentIndex = 13;
           break;
         case 13 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 15;
           inStrings = tmpStrings;
           currentIndex = 14;
           break;
         case 14 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 16;
           inStrings = tmpStrings;
           currentIndex = 15;
           break;
         case 15 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 17;
           inStrings = tmpStrings;
           currentIndex = 16;
           break;
         case 16 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 18;
           inStrings = tmpStrings;
           currentIndex = 17;
           break;
         case 17 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 19;
           inStrings = tmpStrings;
           currentIndex = 18;
           break;
         case 18 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 20;
           inStrings = tmpStrings;
           currentIndex = 19;
           break;
         case 19 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 21;
           inStrings = tmpStrings;
           currentIndex = 20;
           break;
         case 20 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 22;
           inStrings = tmpStrings;
           currentIndex = 21;
           break;
         case 21 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 23;
           inStrings = tmpStrings;
           currentIndex = 22;
           break;
         case 22 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 24;
           inStrings = tmpStrings;
           currentIndex = 23;
           break;
         case 23 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 25;
           inStrings = tmpStrings;
           currentIndex = 24;
           break;
         case 24 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 26;
           inStrings = tmpStrings;
           currentIndex = 25;
           break;
         case 25 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 27;
           inStrings = tmpStrings;
           currentIndex = 26;
           break;
         case 26 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 28;
           inStrings = tmpStrings;
           currentIndex = 27;
           break;
         case 27 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 29;
           inStrings = tmpStrings;
           currentIndex = 28;
           break;
         case 28 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 30;
           inStrings = tmpStrings;
           currentIndex = 29;
           break;
         case 29 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 31;
           inStrings = tmpStrings;
           currentIndex = 30;
           break;
         case 30 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 32;
           inStrings = tmpStrings;
           currentIndex = 31;
           break;
         case 31 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 33;
           inStrings = tmpStrings;
           currentIndex = 32;
           break;
         case 32 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 34;
           inStrings = tmpStrings;
           currentIndex = 33;
           break;
         case 33 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 35;
           inStrings = tmpStrings;
           currentIndex = 34;
           break;
         case 34 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 36;
           inStrings = tmpStrings;
           currentIndex = 35;
           break;
         case 35 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 37;
           inStrings = tmpStrings;
           currentIndex = 36;
           break;
         case 36 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 38;
           inStrings = tmpStrings;
           currentIndex = 37;
           break;
         case 37 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 39;
           inStrings = tmpStrings;
           currentIndex = 38;
           break;
         case 38 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 40;
           inStrings = tmpStrings;
           currentIndex = 39;
           break;
         case 39 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 41;
           inStrings = tmpStrings;
           currentIndex = 40;
           break;
         case 40 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 42;
           inStrings = tmpStrings;
           currentIndex = 41;
           break;
         case 41 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 43;
           inStrings = tmpStrings;
           currentIndex = 42;
           break;
         case 42 : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 44;
           inStrings = tmpStrings;
           currentIndex = 43;
           break;
         case 43 : inStrings[inChar] = tmpString;
           // The static field is assigned only after all 45 slots are filled, so no partially
           // built table is ever published.
           strings = tmpStrings;
           break decode;
         default  : inStrings[inChar] = tmpString;
           tmpString = "";
           inChar = 1;
           inStrings = tmpStrings;
           currentIndex = 0;
           break;
      }
    }
   }

}
