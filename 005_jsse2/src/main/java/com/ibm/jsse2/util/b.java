/*
 * Checks the first certificate of a chain against a usage profile picked by the variant string.
 * Each profile tests key-usage bits, the extended key usage list and, in most profiles, a further
 * test through i.a. It removes from the certificate's critical-extension OID set the OIDs that
 * profile has handled. When asked, it then rejects the certificate if any critical OIDs are left.
 * After that the variant and chain go to every handler in a.a. A static initializer builds the
 * string table that all of these checks index into.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Instances only hold the two constructor strings, so one instance can run check any number of
 * times.
 */
class b {
   private static final String OID_ONE;
   private static final String OID_TWO;
   private static final String OID_THREE;
   private static final String OID_FOUR;
   private static final String OID_FIVE;
   private static final String OID_SIX;
   private static final String OID_SEVEN;
   private static final String OID_EIGHT;
   private static final String OID_NINE;
   private static final String OID_TEN;
   private static final String OID_ELEVEN;
   private static final String OID_TWELVE;
   private static final int USAGE_INDEX_0 = 0;
   private static final int USAGE_INDEX_2 = 2;
   private static final int USAGE_INDEX_4 = 4;
   private static final Collection<String> FIRST_GROUP;
   private static final Collection<String> SECOND_GROUP;
   private static final Collection<String> THIRD_GROUP;
   private final String label;
   private final String variant;
   /**
    * Filled once by the static initializer; every message, OID and variant name is read from a
    * fixed index here.
    */
   private static final String[] STRINGS;

   private b(String label, String variant) {
      this.label = label;
      this.variant = variant;
   }

   static b create(String label, String variant) {
      return new b(label, variant);
   }

   /**
    * Only chain[0] is inspected, so the chain must hold at least one element. algorithm must be a
    * String for the STRINGS[42] variant, since it is cast before use.
    */
   void check(X509Certificate[] chain, Object algorithm, boolean removeExempt) throws CertificateException {
      // The STRINGS[9] variant skips every check and every handler.
      if(!this.variant.equals(STRINGS[9])) {
         Set oids = this.criticalOids(chain[0]);
         if(this.variant.equals(STRINGS[42])) {
            this.checkUsage(chain[0], (String)algorithm, oids);
         } else if(this.variant.equals(STRINGS[13])) {
            this.checkVariantA(chain[0], oids);
         } else if(this.variant.equals(STRINGS[29])) {
            this.checkVariantB(chain[0], oids);
         } else if(this.variant.equals(STRINGS[44])) {
            this.checkVariantB(chain[0], oids);
         } else if(this.variant.equals(STRINGS[34])) {
            this.checkVariantB(chain[0], oids);
         } else {
            // Any variant not matched above is rejected with the variant name in the message.
            if(!this.variant.equals(STRINGS[17])) {
               throw new CertificateException(STRINGS[56] + this.variant);
            }

            this.checkVariantC(chain[0], oids);
         }

         // With removeExempt set, any critical OID that the profile did not remove causes failure,
         // for example a certificate carrying one unrecognised critical extension.
         if(removeExempt) {
            this.removeExempt(oids);
            if(!oids.isEmpty()) {
               throw new CertificateException("Unsupported critical extensions: " + oids);
            }
         }

         // Handlers run only after all checks above have passed, in the order a.a yields them; an
         // exception from one stops the rest.
         for(a handler : a.a) {
            handler.a(this.variant, chain);
         }
      }

   }

   private Set<String> criticalOids(X509Certificate certificate) {
      // X509Certificate returns null here when the certificate has no extensions, so an empty set
      // is used instead and callers need not test for null.
      Set oids = certificate.getCriticalExtensionOIDs();
      if(oids == null) {
         oids = Collections.emptySet();
      }

      return (Set)oids;
   }

   private void removeExempt(Set<String> oids) throws CertificateException {
      oids.remove(STRINGS[57]);
   }

   private boolean hasExtendedUsage(X509Certificate certificate, Set<String> oids, String usage) throws CertificateException {
      List extendedUsage = certificate.getExtendedKeyUsage();
      // A missing extended key usage extension places no limit, so it passes; when present, the
      // list must contain either the wanted usage or STRINGS[38].
      if(extendedUsage == null) {
         return true;
      } else if(!extendedUsage.contains(usage) && !extendedUsage.contains(STRINGS[38])) {
         return false;
      } else {
         return true;
      }
   }

   private boolean hasKeyUsage(X509Certificate certificate, int index) throws CertificateException {
      // Indices follow the X.509 KeyUsage bit order (0 digitalSignature, 2 keyEncipherment, 4
      // keyAgreement). A missing extension passes, but a short array fails: length 3 with index 4
      // returns false.
      boolean[] keyUsage = certificate.getKeyUsage();
      if(keyUsage == null) {
         return true;
      } else if(keyUsage.length <= index) {
         return false;
      } else if(!keyUsage[index]) {
         return false;
      } else {
         return true;
      }
   }

   private void checkVariantA(X509Certificate certificate, Set<String> oids) throws CertificateException {
      if(!this.hasKeyUsage(certificate, 0)) {
         throw new j(STRINGS[32], j.b, certificate);
      } else if(!this.hasExtendedUsage(certificate, oids, STRINGS[7])) {
         throw new j(STRINGS[50], j.b, certificate);
      } else if(!i.a(certificate, STRINGS[52])) {
         throw new j(STRINGS[16], j.b, certificate);
      } else {
         // Only after every test passes are the handled OIDs taken out of the caller's set, so a
         // failed check leaves it unchanged.
         oids.remove(STRINGS[30]);
         oids.remove(STRINGS[0]);
         oids.remove(STRINGS[8]);
         this.removeExempt(oids);
      }
   }

   private void checkUsage(X509Certificate certificate, String algorithm, Set<String> oids) throws CertificateException {
      // The algorithm name decides the key-usage bit: SECOND_GROUP needs bit 2, FIRST_GROUP bit 0,
      // THIRD_GROUP bit 4, and a name in none of them is rejected.
      if(SECOND_GROUP.contains(algorithm)) {
         if(!this.hasKeyUsage(certificate, 2)) {
            throw new j(STRINGS[1], j.b, certificate);
         }
      } else if(FIRST_GROUP.contains(algorithm)) {
         if(!this.hasKeyUsage(certificate, 0)) {
            throw new j(STRINGS[36], j.b, certificate);
         }
      } else {
         if(!THIRD_GROUP.contains(algorithm)) {
            throw new CertificateException(STRINGS[15] + algorithm);
         }

         if(!this.hasKeyUsage(certificate, 4)) {
            throw new j(STRINGS[39], j.b, certificate);
         }
      }

      // Passing for any one of the three extended usages is enough; failure needs all three to
      // fail.
      if(!this.hasExtendedUsage(certificate, oids, STRINGS[4]) && !this.hasExtendedUsage(certificate, oids, STRINGS[40]) && !this.hasExtendedUsage(certificate, oids, STRINGS[10])) {
         throw new j(STRINGS[28], j.b, certificate);
      } else if(!i.a(certificate, STRINGS[46])) {
         throw new j(STRINGS[5], j.b, certificate);
      } else {
         oids.remove(STRINGS[31]);
         oids.remove(STRINGS[6]);
         oids.remove(STRINGS[41]);
         this.removeExempt(oids);
      }
   }

   private void checkVariantB(X509Certificate certificate, Set<String> oids) throws CertificateException {
      if(!this.hasKeyUsage(certificate, 0)) {
         throw new j(STRINGS[32], j.b, certificate);
      } else if(!this.hasExtendedUsage(certificate, oids, STRINGS[51])) {
         throw new j(STRINGS[21], j.b, certificate);
      } else {
         // For the STRINGS[60] variant the i.a test is skipped and STRINGS[8] stays in the set, so
         // it still counts as unhandled later.
         if(!this.variant.equals(STRINGS[60])) {
            if(!i.a(certificate, STRINGS[47])) {
               throw new j(STRINGS[14], j.b, certificate);
            }

            oids.remove(STRINGS[8]);
         }

         oids.remove(STRINGS[30]);
         oids.remove(STRINGS[0]);
         this.removeExempt(oids);
      }
   }

   private void checkVariantC(X509Certificate certificate, Set<String> oids) throws CertificateException {
      if(!this.hasKeyUsage(certificate, 0)) {
         throw new j(STRINGS[32], j.b, certificate);
      } else if(certificate.getExtendedKeyUsage() == null) {
         throw new j(STRINGS[58], j.b, certificate);
      } else if(!this.hasExtendedUsage(certificate, oids, STRINGS[3])) {
         throw new j(STRINGS[18], j.b, certificate);
      } else {
         oids.remove(STRINGS[30]);
         oids.remove(STRINGS[0]);
         this.removeExempt(oids);
      }
   }

   static {
      // Two segments fill the 61 slots; the second starts at the index the first returns.
      String[] strings = new String[61];
      int count = decodeSegment("", '\t', 7, strings, 0);
      decodeSegment("", '\n', 70, strings, count);
      STRINGS = strings;
      OID_FIVE = STRINGS[27];
      OID_FOUR = STRINGS[49];
      OID_SIX = STRINGS[24];
      OID_TEN = STRINGS[12];
      OID_THREE = STRINGS[53];
      OID_SEVEN = STRINGS[33];
      OID_NINE = STRINGS[11];
      OID_TWO = STRINGS[43];
      OID_ELEVEN = STRINGS[37];
      OID_ONE = STRINGS[0];
      OID_EIGHT = STRINGS[54];
      OID_TWELVE = STRINGS[45];
      FIRST_GROUP = Arrays.asList(new String[]{STRINGS[19], STRINGS[22], STRINGS[25], STRINGS[48], STRINGS[59], STRINGS[35]});
      SECOND_GROUP = Arrays.asList(new String[]{STRINGS[2]});
      THIRD_GROUP = Arrays.asList(new String[]{STRINGS[23], STRINGS[55], STRINGS[20], STRINGS[26]});
   }

   // Splits the data into length-prefixed chunks, XOR-decodes each one and stores it from index count on; returns the next free index.
   private static int decodeSegment(String data, int firstLength, int key, String[] out, int count) {
      // Only the first chunk's length is passed in; each later length is the char just before that
      // chunk.
      int chunkLength = firstLength;
      int position = -1;

      while(true) {
         // position starts at -1 so the first increment lands on 0; later increments step past the
         // length char. For firstLength 7, chunk one spans 0 to 6, its successor's length sits at
         // 7 and that chunk starts at 8.
         ++position;
         char[] chars = data.substring(position, position + chunkLength).toCharArray();
         int index = 0;

         do {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 73;
               break;
            case 1:
               mask = 78;
               break;
            case 2:
               mask = 7;
               break;
            case 3:
               mask = 35;
               break;
            case 4:
               mask = 40;
               break;
            case 5:
               mask = 5;
               break;
            default:
               mask = 16;
            }

            // The mask cycles with period 7 over the chunk index and is combined with the segment
            // key, so equal chars at different offsets decode differently.
            chars[index] = (char)(chars[index] ^ (key ^ mask));
            ++index;
         } while(index < chars.length);

         out[count++] = (new String(chars)).intern();
         position += chunkLength;
         if(position >= data.length()) {
            return count;
         }

         // The next length is read as a raw char value.
         chunkLength = data.charAt(position);
      }
   }
}
