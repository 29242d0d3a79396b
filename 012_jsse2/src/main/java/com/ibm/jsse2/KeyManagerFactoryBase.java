/*
 * Supplies key managers for javax.net.ssl. A shared base holds the created X509ExtendedKeyManager
 * and an initialized flag, and two nested factories fill them in: one from a KeyStore and
 * password, the other also from a list of KeyStore.Builder objects. When a factory gets a null key
 * store, loadKeyStore reads system properties in a privileged block, resolves a location to a URL
 * or file, opens it, and loads a KeyStore of the configured type and optional provider. A password
 * found there is kept in a static field that the factories pass on, so it is shared by every
 * instance. createKeyManagers follows the same load path but hands the store to the platform's
 * default KeyManagerFactory.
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
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509ExtendedKeyManager;

// Base class for the key manager factory implementations
abstract class KeyManagerFactoryBase extends KeyManagerFactorySpi {
    /**
     * Set by each engineInit of the nested factories and returned by engineGetKeyManagers.
     */
    X509ExtendedKeyManager keyManager;

    /**
     * Set to true only after keyManager has been assigned, so engineGetKeyManagers never returns
     * an array holding an unset manager.
     */
    boolean initialized;

    // Password of the default key store, set while loading it
    private static char[] password;

    /**
     * Compared against a table entry in createKeyManagers to choose between a null password and
     * the shared one.
     */
    private static String storeType;

    /**
     * Assigned from the same table entries that loadKeyStore compares the configured location and
     * type against.
     */
    private static final String specialStoreLocation;

    private static final String specialStoreType;

    /**
     * Throws IllegalStateException before any engineInit has succeeded; otherwise returns a
     * one-element array holding the current manager.
     */
    @Override
    protected KeyManager[] engineGetKeyManagers() {
        try {
            try {
                if (!initialized)
                    throw new IllegalStateException(strings[22]);
            } catch (IllegalStateException ex) {
                throw unwrap(ex);
            }
            return new KeyManager[] { keyManager };
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Runs File.exists inside doPrivileged, so the check uses this class's permissions rather than
     * those of the code calling into the factory.
     */
    static boolean fileExists(final File file) {
        return (Boolean) (AccessController
                .doPrivileged(new PrivilegedAction<Object>() {

                    @Override
                    public Object run() {
                        return file.exists() ? new Boolean(true) : new Boolean(
                                false);
                    }

                }));
    }

    /**
     * Privileged conversion of a file to a URI; a checked exception from the action reaches the
     * caller wrapped by AccessController.
     */
    static URI toUri(final File file) throws Exception {
        return (URI) (AccessController
                .doPrivileged(new PrivilegedExceptionAction() {

                    @Override
                    public Object run() throws IOException {
                        return file.toURI();
                    }

                }));
    }

    /**
     * Opens the resolved URL with this class's permissions; the caller owns the returned stream
     * and must close it.
     */
    static InputStream openStream(final URL fileURL) throws Exception {
        return (InputStream) (AccessController
                .doPrivileged(new PrivilegedExceptionAction<Object>() {

                    @Override
                    public Object run() throws IOException {
                        return fileURL.openStream();
                    }

                }));
    }

    /**
     * Builds the default key store from system properties; the result may be null when the
     * configured type is empty, and a non-empty password is stored in the static password field as
     * a side effect.
     */
    static KeyStore loadKeyStore(String strRefInfo)
            throws Exception {
        InputStream inStream = null;
        final Map props = new HashMap();
        String strFileSep = File.separator;
        KeyStore store = null;

        // Property reads happen in a privileged block and go into props, which is final so the
        // anonymous action can fill it.
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            private static final String[] names;

            // Decodes the property name table
            static {
                // Each blob is cut into segments; a segment's length comes from firstLengths for
                // the first one and from the blob character just after the previous segment for
                // the rest.
                String[] decoded = new String[11];
                int count = 0;
                String[] blobs = { "", "" };
                int[] firstLengths = { '\b', '\t' };
                int[] keys = { 108, 87 };
                int[] mask = { 25, 26, 19, 22, 112, 27, 61 };
                for (int part = 0; part < blobs.length; part++) {
                    String blob = blobs[part];
                    int segmentLength = firstLengths[part];
                    int position = 0;
                    while (true) {
                        char[] chars = blob.substring(position, position + segmentLength).toCharArray();
                        int index = 0;
                        do {
                            // Each character is XORed with the part's key combined with a mask
                            // entry that cycles every seven positions.
                            chars[index] = (char) (chars[index] ^ (keys[part] ^ mask[index % 7]));
                            index++;
                        } while (index < chars.length);
                        // count runs across both parts, so the second part's entries follow the
                        // first part's in the array.
                        decoded[count++] = new String(chars).intern();
                        position += segmentLength;
                        if (position >= blob.length())
                            break;
                        segmentLength = blob.charAt(position);
                        position++;
                    }
                }
                names = decoded;
            }

            @Override
            public Object run() throws Exception {
                // Five entries are stored; missing properties default to an empty string,
                // KeyStore.getDefaultType(), or a table entry, except one that is left null when
                // its property is unset.
                props.put(names[0], System.getProperty(names[5], ""));
                props.put(names[4], System.getProperty(names[9]));
                props.put(names[3], System.getProperty(names[1],
                        KeyStore.getDefaultType()));
                props.put(names[2], System.getProperty(names[6], ""));
                props.put(names[7], System.getProperty(names[8], names[10]));
                return null;
            }

        });
        String strStore = (String) props.get(strings[23]);
        String strStoreType = (String) props.get(strings[6]);
        // The special store type is accepted only together with the special location; any other
        // location with that type is rejected before anything is opened.
        if (strings[25].equals(strStoreType) && !strings[5].equals(strStore))
            throw new IllegalArgumentException(strings[3]);

        // With the special location no stream is opened, so inStream stays null and KeyStore.load
        // later receives null.
        if (!strings[13].equals(strStore)) {
            if (strStore.length() == 0) {
                // No location given: look for the default key store files
                String strBaseDir = (String) props.get(strings[4]);
                // An empty location tries a file under the base directory first, then a second
                // candidate; if neither exists, loading fails with the missing path in the
                // message.
                File file = new File(strBaseDir + strFileSep + strings[26] + strFileSep + strings[11]
                        + strFileSep + strings[30]);
                if (fileExists(file)) {
                    strStore = file.getPath();
                } else {
                    File fallbackFile = new File(strBaseDir + strFileSep + strings[14] + strFileSep
                            + strings[18] + strFileSep + strings[16]);
                    if (!fileExists(fallbackFile))
                        throw new Exception(strings[10] + fallbackFile);
                    strStore = fallbackFile.getPath();
                }
            }
            URL url;
            try {
                // A plain path such as /home/u/store has no protocol, so new URL throws
                // MalformedURLException and the value is then treated as a file path, which must
                // exist.
                url = new URL(strStore);
            } catch (MalformedURLException e) {
                File file = new File(strStore);
                if (!fileExists(file))
                    throw new Exception(strings[8] + file);
                url = toUri(file).toURL();
            }
            // Opening happens outside the try below; a failure here leaves nothing open to close.
            inStream = openStream(url);
        }

        try {
            String strStoreProvider = (String) props.get(strings[9]);
            if (SSLLogger.isOn
                    && SSLLogger.isOn(strings[20])) {
                SSLLogger
                        .finest(strings[7] + strStore);
                SSLLogger
                        .finest(strings[32] + strStoreType);
                SSLLogger
                        .finest(strings[24] + strStoreProvider);
            }
            // An empty type returns a null store; the finally block still closes the stream that
            // was opened.
            if (strStoreType.length() == 0)
                return store;
            if (SSLLogger.isOn
                    && SSLLogger.isOn(strings[20]))
                SSLLogger.finest(strings[0]);

            // An empty provider property lets KeyStore choose any installed provider for the type.
            if (strStoreProvider.length() == 0)
                store = KeyStore.getInstance(strStoreType);
            else
                store = KeyStore.getInstance(strStoreType, strStoreProvider);
            String strKeyStorePassword = (String) props.get(strings[27]);

            // An empty password property keeps whatever the static field already held from an
            // earlier load.
            if (strKeyStorePassword.length() != 0)
                password = strKeyStorePassword.toCharArray();

            // For the special type combined with one table password value, the store is loaded
            // with a null password instead of the shared one.
            if (strings[25].equals(strStoreType)
                    && strKeyStorePassword.equals(strings[29])) {
                store.load(inStream, null);
                return store;
            }
            store.load(inStream, password);

        } finally {
            // Closes the stream on every exit from the try, including the early returns and load
            // failures.
            if (inStream != null) {
                inStream.close();
            }
        }

        return store;
    }

    /**
     * Loads the default store and returns key managers built by the platform's default
     * KeyManagerFactory rather than by the nested classes.
     */
    static final KeyManager[] createKeyManagers() throws Exception {
        KeyStore store;
        try {
            // SecurityException is caught before RuntimeException because it is a subclass; the
            // reverse order would not compile.
            store = loadKeyStore(strings[19]);
        } catch (SecurityException e) {
            // Allow the inner exception to propagate. This is necessary so
            // that user gets proper security exceptions.
            if (SSLLogger.isOn && SSLLogger.isOn(strings[20]))
                SSLLogger.finest(strings[1] + e);

            throw e;
        } catch (Error e) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[20]))
                SSLLogger.finest(strings[21] + e);

            throw e;
        } catch (RuntimeException e) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[20]))
                SSLLogger.finest(strings[15] + e);

            throw e;
        } catch (Exception e) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[20]))
                SSLLogger.finest(strings[2] + e);

            // Checked failures such as a missing file or a wrong password become a
            // KeyStoreException carrying only the original exception's text in its message.
            throw new KeyStoreException(strings[17] + e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(strings[20])) {
            SSLLogger
                    .finest(strings[31] + KeyManagerFactory.getDefaultAlgorithm());
        }

        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // When storeType matches the table entry, the factory is initialized with a null password;
        // otherwise the shared static password is used, which is still null if no load ever set
        // it.
        if (strings[28].equals(storeType))
            factory.init(store, null);
        else
            factory.init(store, password);

        return factory.getKeyManagers();
    }

    /**
     * Accepts either a KeyStore with password or KeyStoreBuilderParameters, and in both cases
     * builds a KeyStoreBuilderKeyManager.
     */
    public static final class KeyStoreBuilderKeyManagerFactory extends
            KeyManagerFactoryBase {
        private static final String[] strings;

        // Decodes the message table
        static {
            String[] decoded = new String[9];
            int count = 0;
            String[] blobs = { "", "" };
            int[] firstLengths = { '3', ',' };
            int[] keys = { 61, 65 };
            int[] mask = { 67, 49, 13, 63, 35, 2, 22 };
            for (int part = 0; part < blobs.length; part++) {
                String blob = blobs[part];
                int segmentLength = firstLengths[part];
                int position = 0;
                while (true) {
                    char[] chars = blob.substring(position, position + segmentLength).toCharArray();
                    int index = 0;
                    do {
                        chars[index] = (char) (chars[index] ^ (keys[part] ^ mask[index % 7]));
                        index++;
                    } while (index < chars.length);
                    decoded[count++] = new String(chars).intern();
                    position += segmentLength;
                    if (position >= blob.length())
                        break;
                    segmentLength = blob.charAt(position);
                    position++;
                }
            }
            strings = decoded;
        }

        @Override
        protected void engineInit(KeyStore keyStore, char password[])
                throws KeyStoreException, NoSuchAlgorithmException,
                UnrecoverableKeyException {
            try {
                if (keyStore == null) {
                    try {
                        // A null key store means the default store; the caller's password is then
                        // replaced by the shared static one that loadKeyStore may have set.
                        keyStore = loadKeyStore(strings[5]);
                        password = KeyManagerFactoryBase.password;
                    } catch (SecurityException e) {
                        // Allow the inner exception to propagate. This is
                        // necessary so to let user get proper security
                        // exceptions.
                        if (SSLLogger.isOn
                                && SSLLogger.isOn(strings[1]))
                            SSLLogger
                                    .finest(strings[4] + e);

                        throw e;
                    } catch (Error e) {
                        if (SSLLogger.isOn
                                && SSLLogger.isOn(strings[1]))
                            SSLLogger.finest(strings[3] + e);

                        throw e;
                    } catch (RuntimeException e) {
                        if (SSLLogger.isOn
                                && SSLLogger.isOn(strings[1]))
                            SSLLogger.finest(strings[0] + e);

                        throw e;
                    } catch (Exception e) {
                        if (SSLLogger.isOn
                                && SSLLogger.isOn(strings[1]))
                            SSLLogger.finest(strings[7] + e);

                        throw new KeyStoreException(strings[2] + e);
                    }
                }

                try {
                    // Wraps the store and password in a builder; a RuntimeException from here or
                    // from the manager's constructor is turned into a KeyStoreException with that
                    // exception as its cause.
                    KeyStore.Builder builder = KeyStore.Builder.newInstance(
                            keyStore, new KeyStore.PasswordProtection(password));

                    keyManager = new KeyStoreBuilderKeyManager(builder);
                } catch (RuntimeException e) {
                    throw new KeyStoreException(strings[8], e);
                }

                // Reached only when no exception was thrown, so a failed init leaves an earlier
                // manager and flag as they were.
                initialized = true;
            } catch (Throwable throwable) {
                throw rethrowUnchecked(throwable);
            }
        }

        /**
         * Only KeyStoreBuilderParameters are accepted; its list of builders is handed to the
         * manager unchanged.
         */
        @Override
        protected void engineInit(ManagerFactoryParameters managerfactoryparameters)
                throws InvalidAlgorithmParameterException {
            try {
                try {
                    if (!(managerfactoryparameters instanceof KeyStoreBuilderParameters))
                        throw new InvalidAlgorithmParameterException(strings[6]);
                } catch (InvalidAlgorithmParameterException e) {
                    throw unwrap(e);
                }

                List builders = ((KeyStoreBuilderParameters) managerfactoryparameters)
                        .getParameters();

                keyManager = new KeyStoreBuilderKeyManager(builders);

                initialized = true;
            } catch (Throwable throwable1) {
                throw rethrowUnchecked(throwable1);
            }
        }
    }

    /**
     * Accepts only a KeyStore with password and builds a KeyStoreKeyManager; parameter-based
     * initialization is always rejected.
     */
    public static final class KeyStoreKeyManagerFactory extends
            KeyManagerFactoryBase {
        private static final String[] strings;

        // Decodes the message table
        static {
            String[] decoded = new String[8];
            int count = 0;
            String[] blobs = { "", "" };
            int[] firstLengths = { '5', '+' };
            int[] keys = { 1, 108 };
            int[] mask = { 32, 14, 74, 127, 92, 17, 17 };
            for (int part = 0; part < blobs.length; part++) {
                String blob = blobs[part];
                int segmentLength = firstLengths[part];
                int position = 0;
                while (true) {
                    char[] chars = blob.substring(position, position + segmentLength).toCharArray();
                    int index = 0;
                    do {
                        chars[index] = (char) (chars[index] ^ (keys[part] ^ mask[index % 7]));
                        index++;
                    } while (index < chars.length);
                    decoded[count++] = new String(chars).intern();
                    position += segmentLength;
                    if (position >= blob.length())
                        break;
                    segmentLength = blob.charAt(position);
                    position++;
                }
            }
            strings = decoded;
        }

        @Override
        protected void engineInit(KeyStore keystore, char password[])
                throws KeyStoreException, NoSuchAlgorithmException,
                UnrecoverableKeyException {
            if (keystore == null)
                try {
                    // As in the builder factory, a null store loads the default one and uses the
                    // shared static password instead of the argument.
                    keystore = loadKeyStore(strings[2]);
                    password = KeyManagerFactoryBase.password;
                } catch (SecurityException e) {
                    // Allow the inner exception to propagate. This is necessary
                    // to let the user get the proper security exceptions.
                    if (SSLLogger.isOn
                            && SSLLogger.isOn(strings[7]))
                        SSLLogger.finest(strings[4] + e);

                    throw e;
                } catch (Error e) {
                    if (SSLLogger.isOn
                            && SSLLogger.isOn(strings[7]))
                        SSLLogger.finest(strings[5] + e);

                    throw e;
                } catch (RuntimeException e) {
                    if (SSLLogger.isOn
                            && SSLLogger.isOn(strings[7]))
                        SSLLogger.finest(strings[1] + e);

                    throw e;
                } catch (Exception e) {
                    if (SSLLogger.isOn
                            && SSLLogger.isOn(strings[7]))
                        SSLLogger.finest(strings[0] + e);

                    throw new KeyStoreException(strings[6] + e);
                }

            // Unlike the builder factory, runtime failures from this constructor are not converted
            // and propagate as they are.
            keyManager = new KeyStoreKeyManager(keystore, password);
            initialized = true;
        }

        @Override
        protected void engineInit(ManagerFactoryParameters factoryParams)
                throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException(strings[3]);
        }
    }

    /**
     * Returns its argument unchanged; callers throw the result.
     */
    private static Exception unwrap(Exception cause) {
        return cause;
    }

    /**
     * Because the cast to a type variable is unchecked and erased, a checked exception escapes
     * without being declared; the RuntimeException return type lets callers write throw in front
     * of the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(
            Throwable cause) throws T {
        throw (T) cause;
    }

    private static final String[] strings;

    // Decodes the message table
    static {
        // Rebuilds the 33-entry message and key table used by the static methods, with the same
        // segment and XOR scheme as the nested classes.
        String[] decoded = new String[33];
        int count = 0;
        String[] blobs = { "", "" };
        int[] firstLengths = { '\r', '\u0018' };
        int[] keys = { 17, 100 };
        int[] mask = { 16, 8, 19, 8, 81, 63, 32 };
        for (int part = 0; part < blobs.length; part++) {
            String blob = blobs[part];
            int segmentLength = firstLengths[part];
            int position = 0;
            while (true) {
                char[] chars = blob.substring(position, position + segmentLength).toCharArray();
                int index = 0;
                do {
                    chars[index] = (char) (chars[index] ^ (keys[part] ^ mask[index % 7]));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                position += segmentLength;
                if (position >= blob.length())
                    break;
                segmentLength = blob.charAt(position);
                position++;
            }
        }
        strings = decoded;
        // These two entries must be assigned after the table is filled, since both are read from
        // it.
        specialStoreLocation = strings[13];
        specialStoreType = strings[25];
        // The shared password starts as null and is only ever set by a loadKeyStore call that
        // finds a non-empty password property.
        password = null;
    }
}
