/*
 * Holds an ordered list of cipher suites, built from suite names, from a single suite, or from the
 * two-byte ids of a handshake message, and written back as two-byte ids. getDefault and getStrong
 * each build one shared list on their first call: they filter the full table through availability,
 * the crypto policy and the algorithm constraints, then sort by priority. The per-list results of
 * hasEcSuite and getNames are computed on first use and cached. Error messages are put together
 * from a string table that the static initializer decodes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

final class CipherSuiteList {
   /**
    * Set once by the static initializer; buildSuites asks it whether each suite name is permitted
    * for key agreement.
    */
   private static AlgorithmConstraints constraints;
   /**
    * This list and the strong one are built on the first call of getDefault or getStrong, then
    * shared by all callers.
    */
   private static CipherSuiteList defaultSuites;
   private static CipherSuiteList strongSuites;
   private ArrayList<CipherSuite> suites;
   private String[] names;
   /**
    * Volatile cache for hasEcSuite: null until computed, then true if any suite uses an EC key
    * exchange.
    */
   private volatile Boolean hasEc;
   private static final String[] strings;

   CipherSuiteList(ArrayList<CipherSuite> suites) {
      this.suites = suites;
   }

   CipherSuiteList(CipherSuite suite) {
      if (!CipherSuite.isPermitted(suite)) {
         // Only the crypto policy is checked here, not availability.
         throw new IllegalArgumentException(strings[10] + suite.toString() + strings[9]);
      } else {
         this.suites = new ArrayList(1);
         this.suites.add(suite);
      }
   }

   CipherSuiteList(String[] suiteNames) {
      if (suiteNames == null) {
         throw new IllegalArgumentException(strings[6]);
      } else {
         this.suites = new ArrayList(suiteNames.length);
         boolean loaded = false;

         for(int index = 0; index < suiteNames.length; ++index) {
            String suiteName = suiteNames[index];
            // A null or unknown name makes CipherSuite.valueOf throw IllegalArgumentException
            // before any other check.
            CipherSuite suite = CipherSuite.valueOf(suiteName);
            // An unavailable suite is checked once more after ensureLoaded; if it is still
            // unavailable, the whole array is rejected, with a hint added when strict mode or
            // policy level 1 is in force.
            if (!suite.isAvailable()) {
               if (!loaded) {
                  ensureLoaded();
                  loaded = true;
               }

               if (!suite.isAvailable()) {
                  String hint = "";
                  if (CryptoPolicy.isStrict() || CryptoPolicy.getPolicyLevel() == 1) {
                     hint = strings[7];
                  }

                  throw new IllegalArgumentException(strings[5] + suiteName + strings[8] + hint);
               }
            }

            this.suites.add(suite);
         }

      }
   }

   CipherSuiteList(HandshakeInput input) throws IOException {
      byte[] bytes = input.getBytes16();
      // Each suite takes two bytes, so an odd length such as 5 is malformed and rejected.
      if ((bytes.length & 1) != 0) {
         throw new SSLException(strings[4]);
      } else {
         this.suites = new ArrayList(bytes.length >> 1);

         for(int index = 0; index < bytes.length; index += 2) {
            // Ids missing from the table still go in, as unknown suites that are never available,
            // so the peer's list is kept whole.
            CipherSuite suite = CipherSuite.valueOf(bytes[index], bytes[index + 1]);
            this.suites.add(suite);
         }

      }
   }

   /**
    * The lookup compares by identity, since CipherSuite keeps equals from Object; registered
    * suites are single instances, so suites found by name or by known id match.
    */
   boolean contains(CipherSuite suite) {
      return this.suites.contains(suite);
   }

   boolean hasEcSuite() {
      if (this.hasEc == null) {
         Iterator iterator = this.suites.iterator();

         do {
            if (!iterator.hasNext()) {
               this.hasEc = false;
               break;
            }

            CipherSuite suite = (CipherSuite)iterator.next();
            if (suite.keyExchange.isEC) {
               this.hasEc = true;
               return true;
            }
         } while(true);
      }

      return this.hasEc;
   }

   Iterator<CipherSuite> iterator() {
      return this.suites.iterator();
   }

   Collection<CipherSuite> getList() {
      return this.suites;
   }

   int size() {
      return this.suites.size();
   }

   /**
    * Built once under the lock; a copy is returned so callers cannot change the cached array.
    */
   synchronized String[] getNames() {
      if (this.names == null) {
         this.names = new String[this.suites.size()];
         int index = 0;

         CipherSuite suite;
         for(Iterator iterator = this.suites.iterator(); iterator.hasNext(); this.names[index++] = suite.name) {
            suite = (CipherSuite)iterator.next();
         }
      }

      return (String[])this.names.clone();
   }

   public String toString() {
      return this.suites.toString();
   }

   void write(HandshakeOutput output) throws IOException {
      byte[] bytes = new byte[this.suites.size() * 2];
      int index = 0;

      CipherSuite suite;
      for(Iterator iterator = this.suites.iterator(); iterator.hasNext(); index += 2) {
         suite = (CipherSuite)iterator.next();
         // Big-endian order: 0xC02C is written as 0xC0 then 0x2C, the reverse of valueOf(int,
         // int).
         bytes[index] = (byte)(suite.id >> 8);
         bytes[index + 1] = (byte)suite.id;
      }

      output.putBytes16(bytes);
   }

   static synchronized void ensureLoaded() {
   }

   private static CipherSuiteList buildSuites(int minPriority) {
      ArrayList list = new ArrayList();
      CipherSuite[] allSuites = CipherSuite.allSuites();
      CipherSuite[] candidates = allSuites;
      int count = allSuites.length;

      for(int index = 0; index < count; ++index) {
         CipherSuite suite = candidates[index];
         // A suite is kept only if it is allowed, at or above minPriority, available, and
         // permitted by both the policy and the constraints; the sort then orders the kept suites
         // by descending priority through compareTo.
         if (suite.allowed && suite.priority >= minPriority && suite.isAvailable() && CipherSuite.isPermitted(suite) && constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), suite.name, null)) {
            list.add(suite);
         }
      }

      Collections.sort(list);
      return new CipherSuiteList(list);
   }

   static synchronized CipherSuiteList getDefault() {
      if (defaultSuites == null) {
         // A minimum of 1 admits every allowed suite, since all of them have priority 254 or more.
         defaultSuites = buildSuites(1);
      }

      return defaultSuites;
   }

   static synchronized CipherSuiteList getStrong() {
      if (strongSuites == null) {
         // A minimum of 300 keeps only the first block of the table, priorities 549 to 599, and
         // drops the RC4, anonymous, DES, export, NULL-cipher and KRB5 suites.
         strongSuites = buildSuites(300);
      }

      return strongSuites;
   }

   void reorder() {
      ArrayList current = new ArrayList(this.suites);
      ArrayList reordered = new ArrayList();
      if (CryptoPolicy.suiteOrder != 0) {
         int firstIndex = -1;
         int secondIndex = -1;
         int thirdIndex = -1;
         int fourthIndex = -1;

         int index;
         for(index = 0; index < current.size(); ++index) {
            // Names are matched against four entries of the string table, ignoring case, and each
            // match's position is recorded, or -1 if there is none.
            if (((CipherSuite)current.get(index)).toString().equalsIgnoreCase(strings[1])) {
               firstIndex = index;
            } else if (((CipherSuite)current.get(index)).toString().equalsIgnoreCase(strings[0])) {
               secondIndex = index;
            } else if (((CipherSuite)current.get(index)).toString().equalsIgnoreCase(strings[2])) {
               thirdIndex = index;
            } else if (((CipherSuite)current.get(index)).toString().equalsIgnoreCase(strings[3])) {
               fourthIndex = index;
            }
         }

         index = 0;
         if (CryptoPolicy.suiteOrder == 1) {
            if (thirdIndex != -1) {
               CipherSuite suite = (CipherSuite)current.get(thirdIndex);
               reordered.add(index++, suite);
            }

            if (firstIndex != -1) {
               CipherSuite suite = (CipherSuite)current.get(firstIndex);
               reordered.add(index++, suite);
            }
         } else if (CryptoPolicy.suiteOrder == 2 && firstIndex != -1) {
            CipherSuite suite = (CipherSuite)current.get(firstIndex);
            reordered.add(index++, suite);
         }

         this.suites = reordered;
      }
   }

   // Undoes the XOR masking of the string table.
   private static String decode(String encoded) {
      // Each char is XORed with a mask chosen by its position modulo 5, and the resulting string
      // is interned.
      char[] chars = encoded.toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         int mask;
         switch(index % 5) {
         case 0:
            mask = 37;
            break;
         case 1:
            mask = 103;
            break;
         case 2:
            mask = 20;
            break;
         case 3:
            mask = 25;
            break;
         default:
            mask = 53;
         }

         chars[index] = (char)(chars[index] ^ mask);
      }

      return (new String(chars)).intern();
   }

   static {
      // Runs before any constructor can need a message.
      strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
      constraints = new JsseAlgorithmConstraints(null);
   }
}
