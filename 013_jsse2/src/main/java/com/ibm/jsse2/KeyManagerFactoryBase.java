/*
 * Builds X509 key managers for the JSSE key manager factory SPI, either from a caller's KeyStore
 * or from one loaded from system properties. loadKeyStore reads the properties under privilege,
 * finds and opens the store, loads it, and may leave its password in the static password field.
 * StoreKeyManagerFactory and BuilderKeyManagerFactory then read that password when the caller
 * passes a null store. Each engineInit sets keyManager and then initialized, and
 * engineGetKeyManagers requires both. createKeyManagers runs the same load but hands the store to
 * the platform's default-algorithm factory.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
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

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Base SPI that holds the state engineGetKeyManagers needs; subclasses fill it in from their
 * engineInit overloads.
 */
abstract class KeyManagerFactoryBase extends KeyManagerFactorySpi {

    /**
     * Set by a subclass engineInit before initialized becomes true, so it is non-null whenever
     * initialized is.
     */
    X509ExtendedKeyManager keyManager;

    /**
     * Starts false; engineGetKeyManagers refuses to run until a subclass engineInit sets it.
     */
    boolean initialized;

    /**
     * Shared by every instance and by both nested factories. loadKeyStore overwrites it only when
     * the password property is non-empty; otherwise it keeps its earlier value, which starts as
     * null.
     */
    private static char[] password;

    /**
     * Compared in createKeyManagers with strings[20]; a match makes the default factory init with
     * a null password.
     */
    private static String algorithm;

    /**
     * When a loaded store's type equals this value, loadKeyStore adds a path check and may load
     * the store with a null password.
     */
    private static final String keyStoreType;
    /**
     * A store path equal to this value means no stream is opened and the store is loaded from a
     * null stream.
     */
    private static final String defaultType;
    /**
     * Text table filled once by the static block below and read by index everywhere in this class.
     */
    private static final String[] strings;

    static {
        // Two encoded blobs of chunks; after each chunk a character gives the next chunk's length.
        String[] decoded = new String[33];
        int count = 0;
        String[] blobs = { "", "" };
        // Each blob has its own key: every char in that blob is XORed with keys[blob] ^ mask[j %
        // 7], where j is the char's place in its chunk.
        int[] keys = { 115, 65 };
        int[] firstLengths = { 13, 43 };
        // The seven-entry mask repeats every seven chars. For blob 0 at j = 0 the combined key is
        // 115 ^ 125 = 14, and j = 7 reuses the same key.
        int[] mask = { 125, 45, 36, 85, 95, 31, 115 };
        for (int blob = 0; blob < blobs.length; blob++) {
            String source = blobs[blob];
            int chunkLength = firstLengths[blob];
            int pos = -1;
            // Starting pos at -1 and adding one here skips the length char that sits before every
            // chunk except the first.
            do {
                pos++;
                char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                int j = 0;
                do {
                    // XOR is its own inverse, so the same key turns the stored chars back into
                    // text.
                    chars[j] = (char) (chars[j] ^ (keys[blob] ^ mask[j % 7]));
                    j++;
                } while (j < chars.length);
                // Entries go into decoded in order across both blobs. The total must fit the array
                // size of 33, or the store throws ArrayIndexOutOfBoundsException.
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos < source.length()) {
                    // The char right after a chunk is the next chunk's length, read as its numeric
                    // value.
                    chunkLength = source.charAt(pos);
                }
            } while (pos < source.length());
        }
        strings = decoded;
        // Both keys are taken from the table, so this must run after strings is assigned.
        keyStoreType = KeyManagerFactoryBase.strings[23];
        defaultType = KeyManagerFactoryBase.strings[13];
        password = null;
    }

    @Override
    protected KeyManager[] engineGetKeyManagers() {
        // Calling this before any engineInit fails here rather than returning a null manager.
        if (!this.initialized) {
            throw new IllegalStateException(strings[6]);
        }
        // Always a fresh one-element array, so a caller who changes it does not affect this
        // factory.
        return new KeyManager[]{this.keyManager};
    }

    /**
     * Runs the exists check inside doPrivileged, so this code's own permissions decide file
     * access, not those of its caller.
     */
    static boolean fileExists(final File file) {
        return (Boolean)AccessController.doPrivileged(new PrivilegedAction(){

            @Override
            public Object run() {
                if (file.exists()) {
                    return new Boolean(true);
                }
                return new Boolean(false);
            }
        });
    }

    /**
     * Converts the file to a URI under privilege; any exception from run reaches the caller
     * wrapped by AccessController.
     */
    static URI fileToUri(final File file) throws Exception {
        return (URI)AccessController.doPrivileged(new PrivilegedExceptionAction(){

            @Override
            public Object run() throws IOException {
                return file.toURI();
            }
        });
    }

    /**
     * Opens the URL under privilege; the caller owns the returned stream and must close it.
     */
    static InputStream openStream(final URL fileURL) throws Exception {
        return (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction(){

            @Override
            public Object run() throws IOException {
                return fileURL.openStream();
            }
        });
    }

    /**
     * Loads the store described by system properties. Returns null when the type property is empty
     * and throws when no store file is found. Callers must treat a null result as no store. The
     * argument is not read.
     */
    static KeyStore loadKeyStore(String storeName) throws Exception {
        KeyStore ks = null;
        InputStream fis = null;
        // Filled inside the privileged action so the later steps can read the properties without
        // needing that permission themselves.
        final HashMap<String, String> props = new HashMap<String, String>();
        String FS = File.separator;
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>(){

                @Override
                public Object run() throws Exception {
                    // Each property name from propertyNames maps to a key used later through
                    // strings. Properties with a default never leave a null in the map; the one
                    // without a default can.
                    props.put(propertyNames[4], System.getProperty(propertyNames[6], ""));
                    props.put(propertyNames[1], System.getProperty(propertyNames[7]));
                    props.put(propertyNames[9], System.getProperty(propertyNames[0], KeyStore.getDefaultType()));
                    props.put(propertyNames[8], System.getProperty(propertyNames[5], ""));
                    props.put(propertyNames[2], System.getProperty(propertyNames[10], propertyNames[3]));
                    return null;
                }

                // Built by the inner static block before run can execute.
                private static final String[] propertyNames;

                static {
                    // Two encoded blobs of chunks; after each chunk a character gives the next chunk's length.
                    String[] decoded = new String[11];
                    // Same chunk layout and XOR scheme as the outer table, with its own keys,
                    // first lengths, mask and a count of 11.
                    int count = 0;
                    String[] blobs = { "", "" };
                    int[] keys = { 78, 27 };
                    int[] firstLengths = { 26, 12 };
                    int[] mask = { 83, 104, 55, 51, 30, 16, 32 };
                    for (int blob = 0; blob < blobs.length; blob++) {
                        String source = blobs[blob];
                        int chunkLength = firstLengths[blob];
                        int pos = -1;
                        do {
                            pos++;
                            char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                            int j = 0;
                            do {
                                chars[j] = (char) (chars[j] ^ (keys[blob] ^ mask[j % 7]));
                                j++;
                            } while (j < chars.length);
                            decoded[count++] = new String(chars).intern();
                            pos += chunkLength;
                            if (pos < source.length()) {
                                chunkLength = source.charAt(pos);
                            }
                        } while (pos < source.length());
                    }
                    propertyNames = decoded;
                }
            });
            // Looks up the store path by a key from the outer table that must match a key put into
            // props above.
            String tmp = strings[2];
            String ksPath = props.get(tmp);
            tmp = strings[14];
            String ksType = props.get(tmp);
            // A store of the keyStoreType kind must come with the path strings[15]; any other path
            // is rejected before anything is opened.
            if (keyStoreType.equals(ksType) && !strings[15].equals(ksPath)) throw new IllegalArgumentException(strings[28]);
            URL ksURL = null;
            // When the path equals defaultType, fis stays null and ks.load later gets a null
            // stream.
            if (!defaultType.equals(ksPath)) {
                // An empty path makes the code look for a store under the home directory taken
                // from props. It tries a first candidate and then a second one, and throws naming
                // the second if neither exists.
                if (ksPath.length() == 0) {
                    String home = props.get(strings[3]);
                    File ksFile = new File(home + FS + strings[29] + FS + strings[1] + FS + strings[11]);
                    if (fileExists(ksFile)) {
                        ksPath = ksFile.getPath();
                    } else {
                        ksFile = new File(home + FS + strings[18] + FS + strings[27] + FS + strings[7]);
                        if (!fileExists(ksFile)) {
                            throw new Exception(strings[9] + ksFile);
                        }
                        ksPath = ksFile.getPath();
                    }
                }
                // Treats the path as a URL first. On MalformedURLException it falls back to a
                // local file, which must exist and is turned into a file URL via fileToUri.
                try {
                    ksURL = new URL(ksPath);
                }
                catch (MalformedURLException malformedURLException) {
                    File ksFile = new File(ksPath);
                    if (fileExists(ksFile)) {
                        ksURL = KeyManagerFactoryBase.fileToUri(ksFile).toURL();
                    } else {
                        throw new Exception(strings[22] + ksFile);
                    }
                }
                // Opened only in this branch; the finally block closes it even if load fails.
                fis = KeyManagerFactoryBase.openStream(ksURL);
            }
            tmp = strings[19];
            String ksProvider = props.get(tmp);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[16])) {
                SSLLogger.finest(strings[24] + ksPath);
                SSLLogger.finest(strings[12] + ksType);
                SSLLogger.finest(strings[21] + ksProvider);
            }
            // An empty type returns null before any KeyStore is made; the finally block still
            // closes any stream opened above.
            if (ksType.length() == 0) {
                return null;
            }
            if (SSLLogger.isOn && SSLLogger.isOn(strings[16])) {
                SSLLogger.finest(strings[0]);
            }
            // An empty provider lets KeyStore.getInstance choose one; otherwise the named provider
            // must supply the type.
            ks = ksProvider.length() == 0 ? KeyStore.getInstance(ksType) : KeyStore.getInstance(ksType, ksProvider);
            tmp = strings[10];
            String ksPwdStr = props.get(tmp);
            // A non-empty value replaces the shared password for every later reader. An empty
            // value leaves the previous one, which may come from an earlier call.
            if (ksPwdStr.length() != 0) {
                password = ksPwdStr.toCharArray();
            }
            // A keyStoreType store whose password string equals strings[4] is loaded with a null
            // password. The shared password field is still kept for the subclasses to read.
            if (keyStoreType.equals(ksType) && ksPwdStr.equals(strings[4])) {
                ks.load(fis, (char[])null);
            } else {
                ks.load(fis, password);
            }
        }
        finally {
            // Closing here covers every exit path, including the early null return and exceptions
            // from load.
            if (fis != null) {
                fis.close();
            }
        }
        return ks;
    }

    /**
     * Loads the property-described store and builds managers with the platform default factory.
     * Unchecked throwables pass through after logging, and checked ones become a KeyStoreException
     * whose message includes the cause's text.
     */
    static final KeyManager[] createKeyManagers() throws Exception {
        KeyStore ks = null;
        try {
            // SecurityException must be caught before RuntimeException because it is a subclass;
            // reversing the order would not compile.
            ks = KeyManagerFactoryBase.loadKeyStore(strings[32]);
        }
        catch (SecurityException ex) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[16])) {
                SSLLogger.finest(strings[30] + ex);
            }
            throw ex;
        }
        catch (Error ex) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[16])) {
                SSLLogger.finest(strings[5] + ex);
            }
            throw ex;
        }
        catch (RuntimeException ex) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[16])) {
                SSLLogger.finest(strings[25] + ex);
            }
            throw ex;
        }
        catch (Exception ex) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[16])) {
                SSLLogger.finest(strings[26] + ex);
            }
            // Only the message text of the cause is kept; the original exception is not attached
            // as a cause.
            throw new KeyStoreException(strings[31] + ex);
        }
        if (SSLLogger.isOn && SSLLogger.isOn(strings[16])) {
            SSLLogger.finest(strings[8] + KeyManagerFactory.getDefaultAlgorithm());
        }
        // If loadKeyStore returned null, kmf.init receives a null store.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        if (strings[20].equals(algorithm)) {
            kmf.init(ks, null);
        } else {
            kmf.init(ks, password);
        }
        return kmf.getKeyManagers();
    }

    /**
     * Factory that wraps a single KeyStore and password in a StoreKeyManager; it accepts no
     * ManagerFactoryParameters.
     */
    public static final class StoreKeyManagerFactory
    extends KeyManagerFactoryBase {
        @Override
        protected void engineInit(KeyStore store, char[] typePwdChar) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            // A null store means the store described by the system properties is loaded; failures
            // are logged and rethrown as in createKeyManagers.
            if (store == null) {
                try {
                    store = KeyManagerFactoryBase.loadKeyStore(messages[0]);
                    // The caller's password is replaced by the shared one that loadKeyStore may
                    // have just set.
                    typePwdChar = KeyManagerFactoryBase.password;
                }
                catch (SecurityException ex) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[4])) {
                        SSLLogger.finest(messages[2] + ex);
                    }
                    throw ex;
                }
                catch (Error ex) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[4])) {
                        SSLLogger.finest(messages[7] + ex);
                    }
                    throw ex;
                }
                catch (RuntimeException ex) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[4])) {
                        SSLLogger.finest(messages[1] + ex);
                    }
                    throw ex;
                }
                catch (Exception ex) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[4])) {
                        SSLLogger.finest(messages[3] + ex);
                    }
                    throw new KeyStoreException(messages[6] + ex);
                }
            }
            // The store and password are handed to StoreKeyManager as they are, so a null store
            // from loadKeyStore is passed on.
            this.keyManager = new StoreKeyManager(store, typePwdChar);
            this.initialized = true;
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            // Every parameter object is rejected, so only the KeyStore overload can initialize
            // this factory.
            throw new InvalidAlgorithmParameterException(messages[5]);
        }

        /**
         * Filled by the same chunked XOR scheme, with 8 entries.
         */
        private static final String[] messages;
        static {
            // Two encoded blobs of chunks; after each chunk a character gives the next chunk's length.
            String[] decoded = new String[8];
            int count = 0;
            String[] blobs = { "", "" };
            int[] keys = { 81, 31 };
            int[] firstLengths = { 10, 43 };
            int[] mask = { 121, 51, 84, 51, 23, 79, 18 };
            for (int blob = 0; blob < blobs.length; blob++) {
                String source = blobs[blob];
                int chunkLength = firstLengths[blob];
                int pos = -1;
                do {
                    pos++;
                    char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                    int j = 0;
                    do {
                        chars[j] = (char) (chars[j] ^ (keys[blob] ^ mask[j % 7]));
                        j++;
                    } while (j < chars.length);
                    decoded[count++] = new String(chars).intern();
                    pos += chunkLength;
                    if (pos < source.length()) {
                        chunkLength = source.charAt(pos);
                    }
                } while (pos < source.length());
            }
            messages = decoded;
        }

    }

    /**
     * Factory that serves keys through KeyStore.Builder objects, built from one store and password
     * or from KeyStoreBuilderParameters.
     */
    public static final class BuilderKeyManagerFactory extends KeyManagerFactoryBase {
        @Override
        protected void engineInit(KeyStore store, char[] typePwdChar) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            // Same null-store loading and error handling as StoreKeyManagerFactory, with its own
            // message table.
            if (store == null) {
                try {
                    store = KeyManagerFactoryBase.loadKeyStore(messages[8]);
                    typePwdChar = KeyManagerFactoryBase.password;
                }
                catch (SecurityException ex) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[3])) {
                        SSLLogger.finest(messages[6] + ex);
                    }
                    throw ex;
                }
                catch (Error ex) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[3])) {
                        SSLLogger.finest(messages[7] + ex);
                    }
                    throw ex;
                }
                catch (RuntimeException ex) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[3])) {
                        SSLLogger.finest(messages[0] + ex);
                    }
                    throw ex;
                }
                catch (Exception ex) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[3])) {
                        SSLLogger.finest(messages[4] + ex);
                    }
                    throw new KeyStoreException(messages[5] + ex);
                }
            }
            try {
                // Wraps the store in a single builder, so the keys are read through the builder's
                // protection parameter.
                KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(typePwdChar);
                KeyStore.Builder builder = KeyStore.Builder.newInstance(store, pp);
                this.keyManager = new BuilderKeyManager(builder);
            }
            catch (RuntimeException ex) {
                // Runtime failures while building the builder or manager become a
                // KeyStoreException with the cause attached, and initialized stays false.
                throw new KeyStoreException(messages[1], ex);
            }
            this.initialized = true;
        }

        @Override
        protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
            // Only KeyStoreBuilderParameters are accepted; any other type, including null, is
            // rejected before any state changes.
            if (!(params instanceof KeyStoreBuilderParameters)) {
                throw new InvalidAlgorithmParameterException(messages[2]);
            }
            KeyStoreBuilderParameters kspa = (KeyStoreBuilderParameters)params;
            List<KeyStore.Builder> builders = kspa.getParameters();
            // The builder list from the parameters goes straight to BuilderKeyManager; initialized
            // is set only after it is built.
            this.keyManager = new BuilderKeyManager(builders);
            this.initialized = true;
        }

        /**
         * Filled by the same chunked XOR scheme, with 9 entries.
         */
        private static final String[] messages;
        static {
            // Two encoded blobs of chunks; after each chunk a character gives the next chunk's length.
            String[] decoded = new String[9];
            int count = 0;
            String[] blobs = { "", "" };
            int[] keys = { 115, 26 };
            int[] firstLengths = { 51, 40 };
            int[] mask = { 98, 107, 115, 117, 64, 55, 99 };
            for (int blob = 0; blob < blobs.length; blob++) {
                String source = blobs[blob];
                int chunkLength = firstLengths[blob];
                int pos = -1;
                do {
                    pos++;
                    char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                    int j = 0;
                    do {
                        chars[j] = (char) (chars[j] ^ (keys[blob] ^ mask[j % 7]));
                        j++;
                    } while (j < chars.length);
                    decoded[count++] = new String(chars).intern();
                    pos += chunkLength;
                    if (pos < source.length()) {
                        chunkLength = source.charAt(pos);
                    }
                } while (pos < source.length());
            }
            messages = decoded;
        }

    }

}
