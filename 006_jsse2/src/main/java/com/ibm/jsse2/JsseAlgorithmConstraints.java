/*
 * Combines several algorithm constraint sets into one AlgorithmConstraints check for TLS use: an
 * optional allow list, the constraints taken from an SSLSocket's or SSLEngine's SSLParameters, a
 * shared base disabled set, an optional shared fallback set and a disabled list chosen by security
 * level. Each permits overload asks these sets in a fixed order and stops at the first refusal, so
 * a call succeeds only if every set that applies agrees. The static initializer builds the shared
 * sets once, then builds two ready-made instances from them. Configuration strings are stored
 * XOR-masked and unmasked during class initialization.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;
import com.ibm.security.util.DisabledAlgorithmConstraints;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

final class JsseAlgorithmConstraints implements AlgorithmConstraints {
   /**
    * Shared by every instance and always consulted; built from the first decoded string with a
    * default decomposer.
    */
   private static final AlgorithmConstraints baseConstraints;
   /**
    * Shared set consulted only when an instance keeps applyFallback true; its decomposer is built
    * with the true flag.
    */
   private static final AlgorithmConstraints fallbackConstraints;
   /**
    * Shared level-based disabled list, always consulted last.
    */
   private static final AlgorithmConstraints versionConstraints;
   /**
    * Constraints from the socket or engine parameters; stays null when no socket or engine is
    * given, and the check is then skipped.
    */
   private AlgorithmConstraints engineConstraints = null;
   /**
    * Set only by the constructors that take an allow list and a non-null socket or engine.
    */
   private AlgorithmConstraints allowListConstraints = null;
   /**
    * Defaults to true; constructors can only clear it, never set it.
    */
   private boolean applyFallback = true;
   static final AlgorithmConstraints noSocketConstraints;
   static final AlgorithmConstraints noFallbackConstraints;
   /**
    * Unmasked strings that configure the base and fallback sets, indexed 0 and 1.
    */
   private static final String[] decodedStrings;

   /**
    * Uses the given constraints directly; no allow list, and fallback stays on.
    */
   JsseAlgorithmConstraints(AlgorithmConstraints engineConstraints) {
      this.engineConstraints = engineConstraints;
   }

   JsseAlgorithmConstraints(SSLSocket socket, boolean applyFallback) {
      if (socket != null) {
         // The socket's current parameters are read once here, so later changes to the socket are
         // not seen by this instance.
         this.engineConstraints = socket.getSSLParameters().getAlgorithmConstraints();
      }

      if (!applyFallback) {
         this.applyFallback = false;
      }

   }

   JsseAlgorithmConstraints(SSLEngine engine, boolean applyFallback) {
      if (engine != null) {
         this.engineConstraints = engine.getSSLParameters().getAlgorithmConstraints();
      }

      if (!applyFallback) {
         this.applyFallback = false;
      }

   }

   JsseAlgorithmConstraints(SSLSocket socket, String[] allowedAlgorithms, boolean applyFallback) {
      if (socket != null) {
         this.engineConstraints = socket.getSSLParameters().getAlgorithmConstraints();
         // The allow list is built only inside this branch, so a null socket drops
         // allowedAlgorithms entirely.
         this.allowListConstraints = new AllowListAlgorithmConstraints(allowedAlgorithms);
      }

      if (!applyFallback) {
         this.applyFallback = false;
      }

   }

   JsseAlgorithmConstraints(SSLEngine engine, String[] allowedAlgorithms, boolean applyFallback) {
      if (engine != null) {
         this.engineConstraints = engine.getSSLParameters().getAlgorithmConstraints();
         // As with the socket form, a null engine leaves both the engine constraints and the allow
         // list unset.
         this.allowListConstraints = new AllowListAlgorithmConstraints(allowedAlgorithms);
      }

      if (!applyFallback) {
         this.applyFallback = false;
      }

   }

   @Override
   public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
      // Starting from true and testing permitted before each step makes the chain short-circuit:
      // for example, if the allow list refuses, the engine, base, fallback and version sets are
      // never asked.
      boolean permitted = true;
      if (this.allowListConstraints != null && permitted) {
         permitted = this.allowListConstraints.permits(primitives, algorithm, parameters);
      }

      if (this.engineConstraints != null && permitted) {
         permitted = this.engineConstraints.permits(primitives, algorithm, parameters);
      }

      if (permitted) {
         permitted = baseConstraints.permits(primitives, algorithm, parameters);
      }

      // Fallback is the only shared set that can be turned off per instance.
      if (permitted && this.applyFallback) {
         permitted = fallbackConstraints.permits(primitives, algorithm, parameters);
      }

      if (permitted) {
         permitted = versionConstraints.permits(primitives, algorithm, parameters);
      }

      return permitted;
   }

   @Override
   public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
      boolean permitted = true;
      // The allow list always accepts key-only checks, so in practice this step never refuses.
      if (this.allowListConstraints != null && permitted) {
         permitted = this.allowListConstraints.permits(primitives, key);
      }

      if (this.engineConstraints != null && permitted) {
         permitted = this.engineConstraints.permits(primitives, key);
      }

      if (permitted) {
         permitted = baseConstraints.permits(primitives, key);
      }

      if (permitted && this.applyFallback) {
         permitted = fallbackConstraints.permits(primitives, key);
      }

      if (permitted) {
         permitted = versionConstraints.permits(primitives, key);
      }

      return permitted;
   }

   @Override
   public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
      boolean permitted = true;
      // Same order as the other overloads, so all three agree on which set is asked first.
      if (this.allowListConstraints != null && permitted) {
         permitted = this.allowListConstraints.permits(primitives, algorithm, key, parameters);
      }

      if (this.engineConstraints != null && permitted) {
         permitted = this.engineConstraints.permits(primitives, algorithm, key, parameters);
      }

      if (permitted) {
         permitted = baseConstraints.permits(primitives, algorithm, key, parameters);
      }

      if (permitted && this.applyFallback) {
         permitted = fallbackConstraints.permits(primitives, algorithm, key, parameters);
      }

      if (permitted) {
         permitted = versionConstraints.permits(primitives, algorithm, key, parameters);
      }

      return permitted;
   }

   static {
      // These must exist before the shared constraint objects below are built from them.
      decodedStrings = new String[] { decode(""), decode("") };
      baseConstraints = new DisabledAlgorithmConstraints(decodedStrings[0], new SslAlgorithmDecomposer());
      fallbackConstraints = new DisabledAlgorithmConstraints(decodedStrings[1], new SslAlgorithmDecomposer(true));
      // Creating this object triggers the nested class's static initializer, which picks
      // activeDisabled before its constructor hands that list to the superclass.
      versionConstraints = new JsseDisabledConstraints(null, new SslAlgorithmDecomposer(true));
      // Uses only the shared sets, with fallback on.
      noSocketConstraints = new JsseAlgorithmConstraints(null);
      // The cast picks the SSLSocket constructor, since a bare null would match both the SSLSocket
      // and SSLEngine two-argument forms; the result skips the fallback set.
      noFallbackConstraints = new JsseAlgorithmConstraints((SSLSocket)null, false);
   }

   // Removes the XOR mask from a stored string.
   private static String decode(String encoded) {
      // toCharArray gives a fresh array, so unmasking in place leaves the argument unchanged.
      char[] chars = encoded.toCharArray();
      int index = 0;

      do {
         int mask;
         // The mask repeats every five characters; for example, index 7 gives 7 % 5 = 2 and uses
         // 50. XOR undoes itself, so the same cycle also masks.
         switch(index % 5) {
         case 0:
            mask = 67;
            break;
         case 1:
            mask = 91;
            break;
         case 2:
            mask = 50;
            break;
         case 3:
            mask = 13;
            break;
         default:
            mask = 91;
         }

         chars[index] = (char)(chars[index] ^ mask);
         ++index;
      } while(index < chars.length);

      // Interning lets equal decoded strings share one instance.
      return new String(chars).intern();
   }

   /**
    * Allows only algorithm names found in a copied list, compared without regard to case.
    */
   private static class AllowListAlgorithmConstraints implements AlgorithmConstraints {
      private String[] allowedAlgorithms;
      private static final String[] decodedStrings;

      AllowListAlgorithmConstraints(String[] allowedAlgorithms) {
         if (allowedAlgorithms != null) {
            // Cloning keeps later changes to the caller's array from altering the list.
            this.allowedAlgorithms = (String[])allowedAlgorithms.clone();
         } else {
            this.allowedAlgorithms = null;
         }

      }

      @Override
      public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
         // A null or empty name and a null or empty primitive set are rejected with
         // IllegalArgumentException rather than refused.
         if (algorithm != null && algorithm.length() != 0) {
            if (primitives != null && !primitives.isEmpty()) {
               // A null or empty list refuses every algorithm.
               if (this.allowedAlgorithms != null && this.allowedAlgorithms.length != 0) {
                  int separatorIndex = algorithm.indexOf(decodedStrings[0]);
                  // The name is cut at the first separator only if it is found past position 0;
                  // for example, a separator at index 3 leaves the first three characters to
                  // compare, while one at index 0 leaves the name whole.
                  if (separatorIndex > 0) {
                     algorithm = algorithm.substring(0, separatorIndex);
                  }

                  String[] algorithms;
                  int count = (algorithms = this.allowedAlgorithms).length;

                  for(int index = 0; index < count; ++index) {
                     String allowed = algorithms[index];
                     if (algorithm.equalsIgnoreCase(allowed)) {
                        return true;
                     }
                  }

                  return false;
               } else {
                  return false;
               }
            } else {
               throw new IllegalArgumentException(decodedStrings[2]);
            }
         } else {
            throw new IllegalArgumentException(decodedStrings[1]);
         }
      }

      @Override
      public final boolean permits(Set<CryptoPrimitive> primitives, Key key) {
         // Keys are not limited by the allow list.
         return true;
      }

      @Override
      public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
         if (algorithm != null && algorithm.length() != 0) {
            // The key and parameters play no part; only the name is matched.
            return this.permits(primitives, algorithm, parameters);
         } else {
            throw new IllegalArgumentException(decodedStrings[1]);
         }
      }

      static {
         decodedStrings = new String[] { decode(""), decode(""), decode("") };
      }

      // Removes the XOR mask from a stored string.
      private static String decode(String encoded) {
         char[] chars = encoded.toCharArray();
         int index = 0;

         do {
            int mask;
            switch(index % 5) {
            case 0:
               mask = 107;
               break;
            case 1:
               mask = 92;
               break;
            case 2:
               mask = 65;
               break;
            case 3:
               mask = 16;
               break;
            default:
               mask = 84;
            }

            chars[index] = (char)(chars[index] ^ mask);
            ++index;
         } while(index < chars.length);

         return new String(chars).intern();
      }
   }

   /**
    * Disabled-algorithm check whose list comes from the configured security levels instead of the
    * caller.
    */
   private static class JsseDisabledConstraints extends DisabledAlgorithmConstraints {
      private static final String[] levelOneDisabled;
      private static final String[] levelTwoDisabled;
      private static final String[] levelThreeDisabled;
      private static final String[] levelFourDisabled;
      private static String[] activeDisabled;
      private static final String[] decodedStrings;

      private JsseDisabledConstraints(String[] algorithms, AlgorithmDecomposer decomposer) {
         // Passes the static activeDisabled list, which the static initializer has already filled
         // in by the time any instance is built.
         super(activeDisabled, decomposer);
      }

      @Override
      public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
         if (primitives != null && !primitives.isEmpty()) {
            // Checks the name against the level list with the inherited decomposer; the parameters
            // are not examined.
            return checkAlgorithm(activeDisabled, algorithm, decomposer);
         } else {
            throw new IllegalArgumentException(decodedStrings[0]);
         }
      }

      @Override
      public final boolean permits(Set<CryptoPrimitive> primitives, Key key) {
         // Passes an empty algorithm name and no parameters, so this overload skips the name check
         // that the four-argument form requires.
         return super.checkConstraints(primitives, "", key, (AlgorithmParameters)null);
      }

      @Override
      public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
         // A null or empty name is rejected here before reaching the superclass.
         if (algorithm != null && algorithm.length() != 0) {
            return super.checkConstraints(primitives, algorithm, key, parameters);
         } else {
            throw new IllegalArgumentException(decodedStrings[1]);
         }
      }

      static {
         decodedStrings = new String[] { decode(prepare("")), decode(prepare("")) };
         levelOneDisabled = new String[] {
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare(""))
         };
         levelTwoDisabled = new String[] { decode(prepare("")) };
         levelThreeDisabled = new String[] {
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))
         };
         levelFourDisabled = new String[] {
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))
         };

         // Pick the disabled list that matches the configured level.
         if (SecurityLevels.primaryLevel() == 1) {
            // Primary level takes precedence: secondary level is read only when the primary level
            // is neither 1 nor 2.
            activeDisabled = levelOneDisabled;
         } else if (SecurityLevels.primaryLevel() == 2) {
            activeDisabled = levelTwoDisabled;
         } else if (SecurityLevels.secondaryLevel() == 1) {
            activeDisabled = levelThreeDisabled;
         } else if (SecurityLevels.secondaryLevel() == 2) {
            activeDisabled = levelFourDisabled;
         } else {
            // With no matching level, nothing is disabled by this set.
            activeDisabled = new String[0];
         }
      }

      // Applies the extra mask used for single-character strings.
      private static char[] prepare(String encoded) {
         char[] chars = encoded.toCharArray();
         int length;

         do {
            length = chars.length;
            // Strings of two or more characters pass through unchanged.
            if (length >= 2) {
               return chars;
            }
         } while(length == 0);

         // A single character gets this extra mask before decode, so with decode's index-0 mask of
         // 42 its net mask is 0x56 ^ 42 = 124.
         chars[0] ^= 0x56;
         return chars;
      }

      // Removes the XOR mask from a stored string.
      private static String decode(char[] chars) {
         // Works on the given array in place; prepare supplies a fresh copy each time.
         int index = 0;

         do {
            int mask;
            // Same five-step cycle as the outer decode, but with its own mask values.
            switch(index % 5) {
            case 0:
               mask = 42;
               break;
            case 1:
               mask = 118;
               break;
            case 2:
               mask = 102;
               break;
            case 3:
               mask = 55;
               break;
            default:
               mask = 86;
            }

            chars[index] = (char)(chars[index] ^ mask);
            ++index;
         } while(index < chars.length);

         return new String(chars).intern();
      }
   }
}
