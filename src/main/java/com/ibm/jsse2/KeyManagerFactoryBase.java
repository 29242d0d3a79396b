/*
 * Provides the key manager factories of a JSSE provider. The abstract base holds one key manager
 * and an initialized flag, and returns that manager once an engineInit has run. One nested factory
 * wraps a key store and password in a KeyStoreKeyManager. The other builds a BuilderKeyManager
 * from KeyStore.Builder objects. When no key store is passed in, both call loadKeyStore. It reads
 * system properties with privileges, resolves the store location, opens it, loads a KeyStore of
 * the configured type and may set the shared static password, which callers read only after it
 * returns. Text constants come from xor routines when the class is initialized.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509ExtendedKeyManager;

/*
 * Base of the key manager factory implementations below:
 *
 *      KeyStoreKeyManagerFactory
 *      KeyStoreBuilderKeyManagerFactory
 *
 */
abstract class KeyManagerFactoryBase extends KeyManagerFactorySpi {

    /**
     * Assigned by each engineInit and null until then; engineGetKeyManagers hands out this one
     * instance.
     */
    X509ExtendedKeyManager keyManager;
    /**
     * Set only as the last step of an engineInit that did not throw, so a constructor that throws
     * leaves the previous state unchanged.
     */
    boolean initialized;

    /**
     * Each call returns a new one-element array, but every array holds the same manager instance;
     * calling before engineInit throws IllegalStateException.
     */
    @Override
    protected KeyManager[] engineGetKeyManagers() {
        if (initialized == false) {
            throw new IllegalStateException(strings[16]);
        }
        return new KeyManager[] {keyManager};
    }

    /**
     * May be null, so every diagnostic print checks for null before asking Debug.isOn about an
     * option.
     */
    private static final Debug debug = Debug.getInstance(xorToString(toXorChars("")));
    /**
     * Static, so its value is shared by every factory in this class loader; loadKeyStore
     * overwrites it only when the password property is non-empty, otherwise it keeps its earlier
     * value, starting from null.
     */
    private static char[] password = null;          // password for KeyStore access
    private static String storeTypeSentinel;        // never assigned
    private static final String locationMarker =    // location value for which no stream is opened
                    xorToString(toXorChars(""));
    private static final String storeTypeMarker =   // store type that requires the marker location
                    xorToString(toXorChars(""));

    /**
     * Built once during class initialization by toXorChars and then xorToString; each index is
     * used as a property name, a path part or a message prefix, and its meaning follows only from
     * where it is used.
     */
    private static final String[] strings =
    {
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    	xorToString(toXorChars("")),
    };

    /**
     * Factory whose key manager works directly on a key store and password.
     */
    public static final class KeyStoreKeyManagerFactory
    extends KeyManagerFactoryBase {
        /**
         * This table hides the outer strings field, so inside this class strings[n] always refers
         * to these seven entries, not to the base table.
         */
        private static final String[] strings =
        {
        	decodeString(""),
        	decodeString(""),
        	decodeString(""),
        	decodeString(""),
        	decodeString(""),
        	decodeString(""),
        	decodeString(""),
        };

        /**
         * A caller-supplied key store and password are used as given; a null store falls back to
         * loadKeyStore. SecurityException is caught before RuntimeException, and both are rethrown
         * unchanged, as are Errors; only checked exceptions are wrapped in a KeyStoreException.
         */
        @Override
        protected void engineInit(KeyStore ks, char[] password)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            if (ks == null) {
                try {
                    // The result can still be null when no store-type property is set; it is
                    // passed on to the key manager as is.
                    ks = KeyManagerFactoryBase.loadKeyStore(strings[4]);
                    // Read after loadKeyStore returns, so a password that the property just set
                    // replaces the caller's argument.
                    password = KeyManagerFactoryBase.password;
                } catch (SecurityException e) {
                    if ((debug != null) && Debug.isOn(strings[4])) {
                        System.out.println(strings[0] + e);
                    }
                    throw e;
                } catch (Error e) {
                    if ((debug != null) && Debug.isOn(strings[4])) {
                        System.out.println(strings[2] + e);
                    }
                    throw e;
                } catch (RuntimeException e) {
                    if ((debug != null) && Debug.isOn(strings[4])) {
                        System.out.println(strings[1] + e);
                    }
                    throw e;
                } catch (Exception e) {
                    if ((debug != null) && Debug.isOn(strings[4])) {
                        System.out.println(strings[5] + e);
                    }
                    throw new KeyStoreException(strings[3] + e);
                }
            }
            keyManager = new KeyStoreKeyManager(ks, password);
            initialized = true;
        }

        /**
         * Parameter-based initialization is not supported here: every call throws, and the factory
         * stays uninitialized.
         */
        @Override
        protected void engineInit(ManagerFactoryParameters mfp)
        throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException(strings[6]);
        }

        /* xor every character with a repeating five-value key.
         */
        private static String decodeString(String raw) {
            // Works on a copy of the characters, and the key position is i % 5, so for example
            // index 7 uses the third key value, 0x1F; interning makes equal results share one
            // instance.
            char [] chars = raw.toCharArray();

            for (int i = 0; i < chars.length; i++)
                chars[i] ^= (i % 5 == 0 ? 0x3A : (i % 5 == 1 ? 0x25 : (i % 5 == 2 ? 0x1F : (i % 5 == 3 ? 0x64 : 0x55))));

            return (new String(chars)).intern();
        }
    }

    /**
     * Factory whose key manager works on key store builders.
     */
    public static final class KeyStoreBuilderKeyManagerFactory
    extends KeyManagerFactoryBase {
        /**
         * Hides the base table as well, so strings[n] in this class means these eight entries.
         */
        private static final String[] strings =
        {
        	decodeString(""),
        	decodeString(""),
        	decodeString(""),
        	decodeString(""),
        	decodeString(""),
        	decodeString(""),
        	decodeString(""),
        	decodeString(""),
        };

        /**
         * Same fallback and exception rules as the key-store factory, but the store and password
         * end up in a KeyStore.Builder instead of going straight to the manager.
         */
        @Override
        protected void engineInit(KeyStore ref, char[] dummy)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            KeyStore refKeyStore = ref;
            char[] pw = dummy;
            if (refKeyStore == null) {
                try {
                    refKeyStore = KeyManagerFactoryBase.loadKeyStore(strings[1]);
                    pw = KeyManagerFactoryBase.password;
                } catch (SecurityException e) {
                    if ((debug != null) && Debug.isOn(strings[1])) {
                        System.out.println(strings[2] + e);
                    }
                    throw e;
                } catch (Error e) {
                    if ((debug != null) && Debug.isOn(strings[1])) {
                        System.out.println(strings[4] + e);
                    }
                    throw e;
                } catch (RuntimeException e) {
                    if ((debug != null) && Debug.isOn(strings[1])) {
                        System.out.println(strings[5] + e);
                    }
                    throw e;
                } catch (Exception e) {
                    if ((debug != null) && Debug.isOn(strings[1])) {
                        System.out.println(strings[3] + e);
                    }
                    throw new KeyStoreException(strings[0] + e);
                }
            }
            try {
			    // KeyStore.Builder.newInstance rejects a null key store with a
			    // NullPointerException and an unloaded one with an IllegalArgumentException; both
			    // become a KeyStoreException here, so a null store from loadKeyStore fails at this
			    // point.
			    KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(pw);
                KeyStore.Builder builder = KeyStore.Builder.newInstance(refKeyStore, pp);
                keyManager = new BuilderKeyManager(builder);
			} catch (RuntimeException e) {
				throw new KeyStoreException(strings[6], e);
			}
            initialized = true;
        }

        /**
         * Accepts only KeyStoreBuilderParameters; a null argument also fails the instanceof test
         * and throws.
         */
        @Override
        protected void engineInit(ManagerFactoryParameters mfp)
        throws InvalidAlgorithmParameterException {
            if (!(mfp instanceof KeyStoreBuilderParameters)) {
                throw new InvalidAlgorithmParameterException(strings[7]);
            }
	    	// The unchecked list of builders goes to BuilderKeyManager without being inspected.
	    	List parameters = ((KeyStoreBuilderParameters)mfp).getParameters();

        	keyManager = new BuilderKeyManager(parameters);
            initialized = true;
        }

        /* xor every character with a repeating five-value key.
         */
        private static String decodeString(String raw) {
            char [] chars = raw.toCharArray();

            // Same scheme as the other decoder but with its own five key values, so tables from
            // the two classes cannot be decoded with each other's routine.
            for (int i = 0; i < chars.length; i++)
                chars[i] ^= (i % 5 == 0 ? 0x34 : (i % 5 == 1 ? 0x09 : (i % 5 == 2 ? 0x20 : (i % 5 == 3 ? 0x28 : 0x58))));

            return (new String(chars)).intern();
        }
    }

    /**
     * Checks with privileges whether the file exists.
     * @param file the file to check.
     */
    static boolean fileExists(final File file) {
        // Runs under this code's own protection domain, so the existence check does not depend on
        // the caller having file read permission.
        return ((Boolean) AccessController.doPrivileged
                  (new PrivilegedAction() {
                      public Object run() {
                          return Boolean.valueOf(file.exists());
                      }
                  })).booleanValue();
    }

    /**
     * PrivilegedAction cannot throw checked exceptions, so a failure here can only be unchecked
     * despite the throws clause.
     */
    static URI toUri(final File file) throws Exception {
	    return (URI)AccessController.doPrivileged(new PrivilegedAction() {
	        public Object run() {
	            return file.toURI();
	        }
	    });
    }

    /**
     * doPrivileged wraps a checked failure from openStream, such as an IOException, in a
     * PrivilegedActionException; callers of loadKeyStore then see that wrapper, and the factories
     * turn it into a KeyStoreException.
     */
    static InputStream openStream(final URL url) throws Exception {
	    return (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
	        public Object run() throws Exception {
	            return url.openStream();
	        }
	    });
    }

    /**
     * Load a KeyStore as described by the system properties.
     *
     * Can throw any exception for malformed URLs.
     *
     * @param name  debug option checked before printing diagnostics.
     *
     * @return The keystore, or null if no store type is set.
     */
    static KeyStore loadKeyStore(String name) throws Exception {
        InputStream fs = null;

        KeyStore ks = null;
        String filename;
        String tpStoreType;
        String tpStoreProvider;

        // Five properties are read in a single privileged block, with missing ones stored as an
        // empty string, so the later length() and equals calls never meet null.
        final Map systemProperties = new HashMap();

        String fileSeparator = File.separator;
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                systemProperties.put(strings[8], System.getProperty(strings[8], ""));
                systemProperties.put(strings[7], System.getProperty(strings[7], ""));
                systemProperties.put(strings[14], System.getProperty(strings[14], ""));
                systemProperties.put(strings[12], System.getProperty(strings[12], ""));
                systemProperties.put(strings[5], System.getProperty(strings[5], ""));
                return null;
            }
        });

        filename = (String)systemProperties.get(strings[8]);
        tpStoreType = (String)systemProperties.get(strings[7]);                 // store type

        /* The marker store type requires the marker location.
         */
        if (storeTypeMarker.equals(tpStoreType) && !locationMarker.equals(filename)) {
            // IllegalArgumentException is unchecked, so the factories rethrow it unchanged instead
            // of wrapping it in a KeyStoreException.
            throw new IllegalArgumentException(strings[1]);
        }

        if (!locationMarker.equals(filename)) {                 // a stream is only opened for other locations
            if (filename.length() == 0) {                       // location not set

                String defaultDir = "";
                defaultDir = (String)systemProperties.get(strings[14]);
                File def_1;
                File def_2;

                // The path is the default directory, two fixed parts and a file name, joined by
                // the platform separator; with an empty directory property it begins with the
                // separator and so resolves from the file system root.
                def_1 = new File(defaultDir + fileSeparator +
                        strings[6] + fileSeparator +
                        strings[2] + fileSeparator + strings[9]);
                if (fileExists(def_1)) {
                    filename = def_1.getPath();
                } else {                                            // try the second default file
                    def_2 = new File(defaultDir + fileSeparator +
                            strings[6] + fileSeparator +
                            strings[2] + fileSeparator + strings[11]);
                    if (fileExists(def_2)) {
                        filename = def_2.getPath();
                    } else {
                        // Only the second candidate's path appears in the message, although both
                        // were tried.
                        throw new Exception(strings[13] + def_2);
                    }
                }
            }

            URL url = null;
            try {
                // The location is first parsed as a URL; a value the URL parser rejects, such as
                // one without a known scheme, falls through to being treated as a file path.
                url = new URL(filename);
            } catch (MalformedURLException mue) {					// not a URL: treat as a file path
                File file = new File(filename);
                if (!fileExists(file)) {
                    throw new Exception(strings[13] + file);
                }
                // Converting through a URI lets files and URLs share the single openStream path.
                url = toUri(file).toURL();
            }
            // The stream is opened whenever the location is not the marker value, even if no store
            // type is set; in that case it is closed below without being read.
            fs = openStream(url);
        }

        tpStoreProvider = (String)systemProperties.get(strings[12]);

        if ((debug != null) && Debug.isOn(name)) {
            System.out.println(strings[10] + filename);
            System.out.println(strings[15] + tpStoreType);
            System.out.println(strings[0] + tpStoreProvider);
        }
        // With an empty store type nothing is loaded and null is returned, which the callers pass
        // on as a missing store.
        if (tpStoreType.length() != 0) {                    // only when a store type is set
            if ((debug != null) && Debug.isOn(name)) {
                System.out.println(strings[3]);
            }
            if (tpStoreProvider.length() == 0) {
                ks = KeyStore.getInstance(tpStoreType);
            } else {
                // Naming a provider that is not installed raises a checked
                // NoSuchProviderException, which the factories wrap in a KeyStoreException.
                ks = KeyStore.getInstance(tpStoreType, tpStoreProvider);
            }
            // A non-empty value replaces the shared static password for this call and for later
            // callers; an empty one leaves it as it was.
            String passwordValue = (String)systemProperties.get(strings[5]);
            if (passwordValue.length() != 0) {
                password = passwordValue.toCharArray();
            }
            /* The marker store type with this password value is loaded without a password.
             */
            if (storeTypeMarker.equals(tpStoreType) && passwordValue.equals(strings[4])) {
                ks.load(fs, null);
            } else {
                // fs is null when the location was the marker; KeyStore.load with a null stream
                // initializes the store without reading any data.
                ks.load(fs, password);
            }
        }
        // Closed only after load has returned normally.
        if (fs != null) {
            fs.close();
        }
        return ks;
    }

    /*
     * Builds the key managers of the default algorithm from the default key store.
     */
    static final KeyManager[] createKeyManagers() throws Exception {
        KeyStore ks = null;

        try {
            // Uses the same exception split as the factories: unchecked exceptions and Errors pass
            // through, and checked ones are wrapped in a KeyStoreException.
            ks = KeyManagerFactoryBase.loadKeyStore(strings[20]);
        } catch (SecurityException e) {
            if ((debug != null) && Debug.isOn(strings[20])) {
                System.out.println(strings[24] + e);
            }
            throw e;        // pass through

        } catch (Error e) {
            if ((debug != null) && Debug.isOn(strings[20])) {
                System.out.println(strings[22] + e);
            }
            throw e;                // pass through

        } catch (RuntimeException e) {
            if ((debug != null) && Debug.isOn(strings[20])) {
                System.out.println(strings[17] + e);
            }
            throw e;                // pass through

        } catch (Exception e) {
            if ((debug != null) && Debug.isOn(strings[20])) {
                System.out.println(strings[19] + e);
            }
            throw new KeyStoreException(strings[18] + e);
        }

        if ((debug != null) && Debug.isOn(strings[23])) {
            System.out.println(strings[21] + KeyManagerFactory.getDefaultAlgorithm());
        }
        // The default algorithm is looked up again here, so this factory can come from any
        // installed provider, not only from the classes in this file.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        // A null ks lets the chosen factory apply its own fallback, which for the factories here
        // means running loadKeyStore again; otherwise the static password set by the first load is
        // passed.
        if (storeTypeMarker.equals(storeTypeSentinel)) {
            kmf.init(ks, null);
        } else {
            kmf.init(ks, password);
        }

        return kmf.getKeyManagers();
    }

	/* A single-character string has its character xored with 11.
	 */
	private static char [] toXorChars (String raw) {
		// Only a string of exactly one character is changed, by xor with 0xB; empty or longer
		// strings come back unaltered.
		char [] polished = raw.toCharArray();

		if(polished.length == 1) polished [0] ^= 0xB;

		return polished;
	}

	/* xor every character with a repeating five-value key.
	 */
	private static String xorToString(char [] raw){

		// The array is changed in place, which works because toXorChars always returns a new
		// array; a one-character input thus ends up xored with 0xB and then 0x54, a combined 0x5F.
		for (int i = 0, len = raw.length; i < len; i++)
			raw[i] ^= (i % 5 == 0 ? 0x54 : (i % 5 == 1 ? 0x42 : (i % 5 == 2 ? 0x11 : ( i % 5 == 3 ? 0x3B  : 0xB))));

		// Interning lets each decoded constant share one instance with any equal string.
		return (new String(raw)).intern();

	}

}
