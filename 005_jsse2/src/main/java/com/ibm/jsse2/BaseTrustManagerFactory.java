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
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;
import java.util.HashMap;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

// Base trust manager factory; subclasses create the actual X509TrustManager.
abstract class BaseTrustManagerFactory extends TrustManagerFactorySpi {

    /**
     * Our TrustManager
     */
    private X509TrustManager trustManager = null;

    private boolean initialized = false;

    private static final String keyStoreType;

    private static final String keyStoreProvider;
    private static final String[] strings;
    static {
        // Decode the string table: two encoded blocks, each split into length-prefixed chunks.
        String[] decoded = new String[30];
        int i = 0;
        String string = "";
        int length = string.length();
        char c = '9';
        int n = -1;
        int key = 2;
        boolean lastPart = false;
        while (true) {
            n++;
            char[] chars = string.substring(n, n + c).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 39;
                        break;
                    case 4:
                        mask = 21;
                        break;
                    case 5:
                        mask = 39;
                        break;
                    default:
                        mask = 125;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[i++] = new String(chars).intern();
            if ((n += c) < length) {
                c = string.charAt(n);
                continue;
            }
            if (lastPart) {
                break;
            }
            string = "";
            length = string.length();
            c = '/';
            n = -1;
            key = 114;
            lastPart = true;
        }
        strings = decoded;
        keyStoreType = decoded[29];
        keyStoreProvider = decoded[16];
    }

    /**
     * Static method to build a URI from a File
     */
    static URI toUri(final File file) throws Exception {
        return AccessController.doPrivileged(new PrivilegedExceptionAction<URI>() {
            public URI run() throws IOException {
                return file.toURI();
            }
        });
    }

    /**
     * Static method to open a URL 'privileged'
     */
    static InputStream openStream(final URL fileURL) throws Exception {
        return AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>() {
            public InputStream run() throws IOException {
                return fileURL.openStream();
            }
        });
    }

    /**
     * Create the default keyStore object.
     *
     *
     * @return keyStore, or null when no keystore type is configured
     * @exception Exception if the keystore cannot be located or loaded
     */
    static KeyStore loadKeyStore(String string) throws Exception {

        // initialize local variables with default values
        String keyStorePass = null;
        InputStream keyStoreStream = null;
        KeyStore keyStore = null;
        final HashMap<String, String> props = new HashMap<>();

        final String fileSep = File.separator;

        // Read the system properties in a privileged block.
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            private static final String[] names;
            static {
                // Decode the property names: two encoded blocks, each split into length-prefixed chunks.
                String[] decoded = new String[10];
                int i = 0;
                String string = "";
                int length = string.length();
                char c = '\u0018';
                int n = -1;
                int key = 54;
                boolean lastPart = false;
                while (true) {
                    n++;
                    char[] chars = string.substring(n, n + c).toCharArray();
                    int index = 0;
                    do {
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 30;
                                break;
                            case 1:
                                mask = 107;
                                break;
                            case 2:
                                mask = 90;
                                break;
                            case 3:
                                mask = 89;
                                break;
                            case 4:
                                mask = 47;
                                break;
                            case 5:
                                mask = 31;
                                break;
                            default:
                                mask = 80;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ (key ^ mask));
                        index++;
                    } while (index < chars.length);
                    decoded[i++] = new String(chars).intern();
                    if ((n += c) < length) {
                        c = string.charAt(n);
                        continue;
                    }
                    if (lastPart) {
                        break;
                    }
                    string = "";
                    length = string.length();
                    c = '\u0012';
                    n = -1;
                    key = 117;
                    lastPart = true;
                }
                names = decoded;
            }

            @Override
            public Object run() throws Exception {
                props.put(names[7], System.getProperty(names[0]));
                props.put(names[4], System.getProperty(names[3]));
                props.put(names[5], System.getProperty(names[9], KeyStore.getDefaultType()));
                props.put(names[8], System.getProperty(names[1], ""));
                props.put(names[6], System.getProperty(names[2], ""));
                return null;
            }
        });


        // set local variables to the currently configured system defaults
        String kfile = props.get(strings[11]);
        String type = props.get(strings[24]);

        // Reject an inconsistent combination of keystore type and file.
        if ((strings[21].equals(type) && !(strings[25].equals(kfile)))) {
            throw new IllegalArgumentException(strings[19]);
        }

        // A file name equal to the special value means no stream is opened.
        if (!strings[29].equals(kfile)) {

            // No file configured: fall back to the default keystore files, if one exists.
            if (kfile == null) {
                String st = props.get(strings[22]) + fileSep + strings[2]
                        + fileSep + strings[17] + fileSep + strings[7];
                File f1 = new File(st);
                if (fileExists(f1)) {
                    kfile = f1.getPath();
                } else {
                    String st2 = props.get(strings[22]) + fileSep + strings[4]
                            + fileSep + strings[3] + fileSep + strings[26];
                    File f2 = new File(st2);
                    if (fileExists(f2)) {
                        kfile = f2.getPath();
                    } else {
                        throw new Exception(strings[12] + f2);
                    }
                }
            }

            // Open a stream to the keystore.
            URL f = null;
            try {
                // Try the name as a URL.
                f = new URL(kfile);
            } catch (MalformedURLException excp) {
                // Not a 'locator', attempt as a 'File'.
                File keyfile = new File(kfile);
                if (!fileExists(keyfile)) {
                    throw new Exception(strings[8] + keyfile);
                } else {
                    f = toUri(keyfile).toURL();
                }
            }

            keyStoreStream = openStream(f);
        }

        try {

            // Get provider, if it exists.
            String provider = (String) props.get(strings[1]);

            // Trace
            if (SSLLogger.isOn && SSLLogger.isOn(strings[10]))
            {
                SSLLogger.fine(strings[13] + kfile);
                SSLLogger.fine(strings[20] + type);
                SSLLogger.fine(strings[9] + provider);
            }

            // If the type is empty, there's no keystore, return null.
            if (type.length() == 0) {
                return null;
            }

            if (SSLLogger.isOn && SSLLogger.isOn(strings[10]))
            {
                SSLLogger.fine(strings[14]);
            }

            // Construct the KeyStore Object!
            if (provider.length() == 0) {
                keyStore = KeyStore.getInstance(type);
            } else {
                keyStore = KeyStore.getInstance(type, provider);
            }

            // Retrieve the KeyStore password, if it exists..
            char[] passarray = null;
            keyStorePass = props.get(strings[15]);
            if (keyStorePass.length() != 0) {
                passarray = keyStorePass.toCharArray();
            }

            // Load the Keystore.
            keyStore.load(keyStoreStream, passarray);

            // Zero out any temporary password.
            if (passarray != null) {
                for (int i = 0; i < passarray.length; i += 1) {
                    passarray[i] = 0x00;
                }
            }
        } finally {
            if (keyStoreStream != null) {
                keyStoreStream.close();
                keyStoreStream = null;
            }
        }

        return keyStore;
    }

    private static boolean fileExists(final File file) {
        return AccessController.doPrivileged(
                new PrivilegedAction<Boolean>() {
                    public Boolean run() {
                        if (file.exists()) {
                            return new Boolean(true);
                        } else {
                            return new Boolean(false);
                        }
                    }
                });
    }

    /**
     * Helper method that can be overridden to create a TrustManager.
     *
     * @param keyStore the KeyStore to use
     * @return X509TrustManager
     * @exception KeyStoreException on failure
     */
    abstract X509TrustManager createFromKeyStore(KeyStore keyStore)
    throws KeyStoreException;

    /**
     * Helper method that can be overridden to create a TrustManager.
     *
     * @param params the ManagerFactoryParameters to use
     * @return X509TrustManager
     * @exception InvalidAlgorithmParameterException on failure
     */
    abstract X509TrustManager createFromParameters(
                ManagerFactoryParameters params)
    throws InvalidAlgorithmParameterException;

    /**
     * Initialize this factory with a source of certificate
     * authorities and related trust material.
     *
     * @param keyStore the source of trust (pass null to use a
     *        default trust store)
     * @exception KeyStoreException if the KeyStore could not be
     *            successfully examined for trust material
     */
    @Override
    protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        if (keyStore == null) {
            try {
                keyStore = loadKeyStore(strings[23]);
            } catch (SecurityException exc1) {

                // Handle SecurityExceptions separately.
                if (SSLLogger.isOn && SSLLogger.isOn(strings[10]))
                {
                    SSLLogger.fine(strings[27] + exc1);
                }
                throw exc1;

            } catch (Error exc2) {

                // Trace
                if (SSLLogger.isOn && SSLLogger.isOn(strings[10]))
                {
                    SSLLogger.fine(strings[6] + exc2);
                }

                // Errors are rethrown unchanged.
                throw exc2;

            } catch (RuntimeException exc3) {

                // Trace
                if (SSLLogger.isOn && SSLLogger.isOn(strings[10]))
                {
                    SSLLogger.fine(strings[18] + exc3);
                }

                // Runtime exceptions are rethrown unchanged.
                throw exc3;

            } catch (Exception e) {

                // Trace
                if (SSLLogger.isOn && SSLLogger.isOn(strings[10]))
                {
                    SSLLogger.fine(strings[0] + e);
                }

                throw new KeyStoreException(strings[28] + e);
            }
        }

        trustManager = createFromKeyStore(keyStore);
        initialized = true;
    }

    /**
     * Initialize this factory with any sources of certificate
     * authorities and related trust material.
     *
     * @param params the source of trust material
     * @exception InvalidAlgorithmParameterException if object
     *            is not an instance of a supported sub-interface
     */
    @Override
    protected void engineInit(
                ManagerFactoryParameters params)
    throws InvalidAlgorithmParameterException {
        trustManager = createFromParameters(params);
        initialized = true;
    }

    /**
     * Return the trust manager created by a previous engineInit() call.
     *
     * @return an array holding the single X509TrustManager
     * @exception IllegalStateException if this instance of the factory
     *            has not yet been successfully initialized with
     *            engineInit()
     */
    @Override
    protected TrustManager[] engineGetTrustManagers()
    {
        if (!initialized) {
            throw new IllegalStateException(strings[5]);
        }

        return new TrustManager[] {
            trustManager 
        };
    }

    /**
     * Implementation of this <code>TrustManagerFactory</code> that accepts
     * a <code>KeyStore</code> (or <code>null</code> for the default truststore)
     * or <code>CertPathTrustManagerParameters</code> holding
     * <code>PKIXBuilderParameters</code>.
     */
    public static final class PKIXTrustManagerFactory
    extends
        BaseTrustManagerFactory
    {
        private static final String[] strings4;
        static {
            // Decode the string table: two encoded blocks, each split into length-prefixed chunks.
            String[] decoded = new String[4];
            int i = 0;
            String string = "";
            int length = string.length();
            char c = '5';
            int n = -1;
            int key = 120;
            boolean lastPart = false;
            while (true) {
                n++;
                char[] chars = string.substring(n, n + c).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 118;
                            break;
                        case 1:
                            mask = 32;
                            break;
                        case 2:
                            mask = 19;
                            break;
                        case 3:
                            mask = 12;
                            break;
                        case 4:
                            mask = 57;
                            break;
                        case 5:
                            mask = 89;
                            break;
                        default:
                            mask = 99;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[i++] = new String(chars).intern();
                if ((n += c) < length) {
                    c = string.charAt(n);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                string = "";
                length = string.length();
                c = '\u0004';
                n = -1;
                key = 85;
                lastPart = true;
            }
            strings4 = decoded;
        }

        /**
         * The constructor
         */
        public PKIXTrustManagerFactory() {

            super();
        }

        /**
         * Get a PKIX Trust Manager
         *
         * @param keyStore the KeyStore to use
         * @return X509TrustManager
         * @exception KeyStoreException on failure
         */
        @Override
        X509TrustManager createFromKeyStore(
                KeyStore keyStore)
        throws KeyStoreException {

            return new X509TrustManagerImpl(strings4[1], keyStore);
        }

        /**
         * Get a PKIX Trust Manager
         *
         * @param params the ManagerFactoryParameters to use
         * @return X509TrustManager
         * @exception InvalidAlgorithmParameterException on failure
         */
        @Override
        X509TrustManager createFromParameters(
                ManagerFactoryParameters params)
        throws InvalidAlgorithmParameterException {

            if (!(params instanceof CertPathTrustManagerParameters)) {
                throw new InvalidAlgorithmParameterException(
                            strings4[3]);
            }

            CertPathParameters cpparms =
                        ((CertPathTrustManagerParameters)params).getParameters();

            // this is probably 'overkill' because the following will complain if this isn't
            // the correct type of parameter.
            if (!(cpparms instanceof PKIXBuilderParameters)) {
                throw new InvalidAlgorithmParameterException(
                            strings4[0]);
            }

            PKIXBuilderParameters pkixparms = (PKIXBuilderParameters) cpparms;

            return new X509TrustManagerImpl(strings4[2], pkixparms);
        }
    }

    /**
     * Implementation of this <code>TrustManagerFactory</code> that accepts
     * only a <code>KeyStore</code>, or a <code>null</code> for using the
     * default trust store; <code>ManagerFactoryParameters</code> are rejected.
     */
    public static final class X509TrustManagerFactory
    extends
        BaseTrustManagerFactory
    {
        private static final String[] strings5;
        static {
            // Decode the string table: one encoded block split into length-prefixed chunks.
            String[] decoded = new String[2];
            int i = 0;
            String string = "";
            int length = string.length();
            char c = 'A';
            int n = -1;
            while (true) {
                n++;
                char[] chars = string.substring(n, n + c).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 51;
                            break;
                        case 1:
                            mask = 7;
                            break;
                        case 2:
                            mask = 90;
                            break;
                        case 3:
                            mask = 99;
                            break;
                        case 4:
                            mask = 119;
                            break;
                        case 5:
                            mask = 83;
                            break;
                        default:
                            mask = 117;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (113 ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[i++] = new String(chars).intern();
                if ((n += c) < length) {
                    c = string.charAt(n);
                    continue;
                }
                break;
            }
            strings5 = decoded;
        }

        /**
         * The constructor
         */
        public X509TrustManagerFactory() {

            super();
        }

        /**
         * Get a X509TrustManager Trust Manager
         *
         * @param keyStore the KeyStore to use
         * @return X509TrustManager
         * @exception KeyStoreException on failure
         */
        @Override
        X509TrustManager createFromKeyStore(
                KeyStore keyStore)
        throws KeyStoreException {

            return new X509TrustManagerImpl(strings5[1], keyStore);
        }

        /**
         * Parameters are not supported by this factory.
         *
         * @param params the ManagerFactoryParameters to use
         * @return never returns
         * @exception InvalidAlgorithmParameterException always
         */
        @Override
        X509TrustManager createFromParameters(
                ManagerFactoryParameters params)
        throws InvalidAlgorithmParameterException {

            throw new InvalidAlgorithmParameterException(
                        strings5[0]);
        }
    }
}
