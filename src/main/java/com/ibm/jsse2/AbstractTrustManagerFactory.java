/*
 * Implements a trust manager factory SPI. Either engineInit overload builds an X509TrustManager
 * through the matching abstract createTrustManager overload, and engineGetTrustManagers hands that
 * manager out only after an init has completed. A null KeyStore makes engineInit call
 * loadKeyStore, which gathers system properties through SystemPropertyReader under doPrivileged,
 * resolves a store location, opens it and loads the store with an optional password. Two nested
 * subclasses supply createTrustManager: one accepts a KeyStore or CertPathTrustManagerParameters
 * wrapping PKIXBuilderParameters, the other only a KeyStore. Class initialization fills the static
 * string tables used as lookup keys, path pieces and messages.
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
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;
import java.util.HashMap;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Subclasses must implement both createTrustManager overloads; trustManager and initialized are
 * written only by the two engineInit methods.
 */
abstract class AbstractTrustManagerFactory extends TrustManagerFactorySpi {

    /**
     * When the configured store path equals this value, loadKeyStore opens no stream and loads the
     * store from a null stream.
     */
    private static final String noneStoreValue;
    /**
     * A store type that loadKeyStore rejects unless the store path equals noneStoreValue.
     */
    private static final String defaultStoreType;
    /**
     * A null value disables every diagnostic print in this class, whatever Debug.isOn would
     * report.
     */
    private static final Debug debug;
    /**
     * Messages, lookup keys and path pieces, read by fixed index; filled once by the static
     * initializer at the end of the class.
     */
    private static final String[] strings;

    /**
     * Shared by every array returned from engineGetTrustManagers; each successful engineInit
     * replaces it.
     */
    private X509TrustManager trustManager = null;
    /**
     * Stays false until one engineInit call has completed without throwing.
     */
    private boolean initialized = false;

    @Override
    protected void engineInit(KeyStore ks) throws KeyStoreException {
        KeyStore s;
        String logName = strings[17];
        if (ks == null) {
            try {
                ks = loadKeyStore(logName);
            } catch (SecurityException e) {
                // Each unchecked branch prints only when debug exists and logging is on for
                // logName; the exception is rethrown either way.
                if ((debug == null) || !Debug.isOn(logName)) {
                    throw e;
                }

                System.out.println(strings[19] + e);
                throw e;
            } catch (Error e) {
                if ((debug == null) || !Debug.isOn(logName)) {
                    throw e;
                }

                System.out.println(strings[16] + e);
                throw e;
            } catch (RuntimeException e) {
                if ((debug == null) || !Debug.isOn(logName)) {
                    throw e;
                }

                System.out.println(strings[18] + e);
                throw e;
            } catch (Exception e) {
                if ((debug != null) && Debug.isOn(logName)) {
                    System.out.println(strings[20] + e);
                }

                // Only the exception's string form goes into the message; the original exception
                // is not attached as the cause.
                throw new KeyStoreException(strings[15] + e);
            }
        }
        s = ks;
        // If createTrustManager throws, neither field is assigned, so an earlier successful init
        // keeps its manager and initialized flag.
        trustManager = createTrustManager(s);
        initialized = true;
    }

    /**
     * Builds the manager from a store; loadKeyStore can return null, so a null-init call can reach
     * this with null.
     */
    abstract X509TrustManager createTrustManager(KeyStore ks)
            throws KeyStoreException;

    /**
     * Builds the manager from parameters; implementations reject types they do not support with
     * InvalidAlgorithmParameterException.
     */
    abstract X509TrustManager createTrustManager(ManagerFactoryParameters mfp)
            throws InvalidAlgorithmParameterException;

    @Override
    protected void engineInit(ManagerFactoryParameters mfp)
            throws InvalidAlgorithmParameterException {
        // Like the KeyStore path, a throw here leaves the earlier manager and flag in place.
        trustManager = createTrustManager(mfp);
        initialized = true;
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        // Calling before either engineInit has completed is a usage error.
        if (!initialized) {
            throw new IllegalStateException(strings[21]);
        }
        // A fresh one-element array is built each call, but it always wraps the same manager
        // instance.
        return new TrustManager[] { trustManager };
    }

    /**
     * Both overloads build a PkixTrustManager with strings[0] as the first argument, from either a
     * store or builder parameters.
     */
    public static final class CertPathTrustManagerFactory
            extends AbstractTrustManagerFactory {

        /**
         * Three entries, indexes 0 to 2, filled by the static block below.
         */
        private static final String[] strings;

        // Decodes the obfuscated string constants of this class.
        static {
            // The state variable steps through the slots: state -1 falls to default and writes
            // index 0, state 0 writes index 1, state 1 writes index 2 and leaves the loop.
            String[] all = new String[3];
            String[] s = all;
            int index = 0;
            int state = -1;
            String encoded = "";
            loop0: do {
                String decoded = decodeString(encoded.toCharArray());
                switch (state) {
                    case 0:
                        s[index] = decoded;
                        s = all;
                        index = 2;
                        encoded = "";
                        state = 1;
                        continue;
                    case 1:
                        s[index] = decoded;
                        break loop0;
                    default:
                        s[index] = decoded;
                        s = all;
                        index = 1;
                        encoded = "";
                        state = 0;
                        continue;
                }
            } while (true);
            strings = all;
        }

        // Reverses the XOR applied to each character of a string constant.
        private static String decodeString(char[] c) {
            // Works in place on the array: character i is XORed with one of five keys picked by i
            // % 5 (i = 7 gives 7 % 5 = 2, key 102), then the result is interned. The inner loop
            // runs once per outer pass for a non-empty array, so each pass handles exactly one
            // character; an empty array returns at once.
            if (c.length == 0) return "";
            int sCount = (c.length > 1) ? 1 : 0;
            int wCount = 0;
            int zCount = c.length;
            int xCount = 0;
            do {
                if (sCount != 0) {
                    if (zCount > xCount) {
                        sCount = 0;
                    } else {
                        return new String(c).intern();
                    }
                }
                wCount = xCount;
                int vCount;
                do {
                    switch ((vCount = xCount) % 5) {
                        case 0:
                            vCount = 32;
                            break;
                        case 1:
                            vCount = 121;
                            break;
                        case 2:
                            vCount = 102;
                            break;
                        case 3:
                            vCount = 67;
                            break;
                        default:
                            vCount = 63;
                            break;
                    }
                    c[wCount] = (char) (c[wCount] ^ vCount);
                    xCount++;
                    sCount = 1;
                } while (zCount == 0);
                continue;
            } while (zCount > xCount);
            return new String(c).intern();
        }

        @Override
        X509TrustManager createTrustManager(KeyStore ks)
                throws KeyStoreException {
            return new PkixTrustManager(strings[0], ks);
        }

        @Override
        X509TrustManager createTrustManager(ManagerFactoryParameters mfp)
                throws InvalidAlgorithmParameterException {
            // The wrapper type is checked first, so a wrong wrapper reports strings[2] before the
            // wrapped parameters are inspected.
            if (!(mfp instanceof CertPathTrustManagerParameters)) {
                throw new InvalidAlgorithmParameterException(strings[2]);
            }
            CertPathParameters parameters = ((CertPathTrustManagerParameters) mfp)
                    .getParameters();
            // Only PKIXBuilderParameters are accepted; other CertPathParameters, including null,
            // are rejected with strings[1].
            if (!(parameters instanceof PKIXBuilderParameters)) {
                throw new InvalidAlgorithmParameterException(strings[1]);
            }
            PKIXBuilderParameters pbParameters = (PKIXBuilderParameters) parameters;
            return new PkixTrustManager(strings[0], pbParameters);
        }
    }

    /**
     * Accepts only a KeyStore; the parameter-based init always fails.
     */
    public static final class KeyStoreOnlyTrustManagerFactory
            extends AbstractTrustManagerFactory {

        private static final String[] strings;

        // Decodes the obfuscated string constants of this class.
        static {
            // Two entries: state -1 writes index 0, then state 0 writes index 1 and exits.
            String[] all = new String[2];
            String[] s = all;
            int index = 0;
            int state = -1;
            String encoded = "";
            loop0: do {
                String decoded = decodeString(encoded.toCharArray());
                switch (state) {
                    case 0:
                        s[index] = decoded;
                        break loop0;
                    default:
                        s[index] = decoded;
                        s = all;
                        index = 1;
                        encoded = "";
                        state = 0;
                        continue;
                }
            } while (true);
            strings = all;
        }

        // Reverses the XOR applied to each character of a string constant.
        private static String decodeString(char[] c) {
            // Same in-place scheme as the other decoders, with keys 14, 62, 16, 19 and 44 chosen
            // by position modulo 5.
            if (c.length == 0) return "";
            int sCount = (c.length > 1) ? 1 : 0;
            int wCount = 0;
            int zCount = c.length;
            int xCount = 0;
            do {
                if (sCount != 0) {
                    if (zCount > xCount) {
                        sCount = 0;
                    } else {
                        return new String(c).intern();
                    }
                }
                wCount = xCount;
                int vCount;
                do {
                    switch ((vCount = xCount) % 5) {
                        case 0:
                            vCount = 14;
                            break;
                        case 1:
                            vCount = 62;
                            break;
                        case 2:
                            vCount = 16;
                            break;
                        case 3:
                            vCount = 19;
                            break;
                        default:
                            vCount = 44;
                            break;
                    }
                    c[wCount] = (char) (c[wCount] ^ vCount);
                    xCount++;
                    sCount = 1;
                } while (zCount == 0);
                continue;
            } while (zCount > xCount);
            return new String(c).intern();
        }

        @Override
        X509TrustManager createTrustManager(KeyStore ks)
                throws KeyStoreException {
            return new PkixTrustManager(strings[0], ks);
        }

        @Override
        X509TrustManager createTrustManager(ManagerFactoryParameters mfp)
                throws InvalidAlgorithmParameterException {
            // Always throws, so engineInit(ManagerFactoryParameters) can never complete for this
            // subclass.
            throw new InvalidAlgorithmParameterException(strings[1]);
        }
    }

    /**
     * Runs the existence check inside AccessController.doPrivileged, so this class's permissions
     * apply rather than those of every caller on the stack.
     */
    private static boolean fileExists(File f) {
        return (Boolean) AccessController
                .doPrivileged(new FileExistsAction(f));
    }

    /**
     * Converts the file to a URI inside a privileged block; loadKeyStore turns it into a URL.
     */
    static URI toUri(File f) throws Exception {
        return (URI) AccessController.doPrivileged(new FileUriAction(f));
    }

    /**
     * Opens the store URL inside a privileged block; loadKeyStore closes the stream after loading.
     */
    static InputStream openStream(URL u) throws Exception {
        return (InputStream) AccessController.doPrivileged(new UrlOpenAction(u));
    }

    /**
     * Reads the settings, validates the path and type pair, finds and opens the store, then
     * creates and loads a KeyStore. It returns null when the configured type is empty. Checked
     * failures reach engineInit, which wraps them.
     */
    static KeyStore loadKeyStore(String logname) throws Exception {
        InputStream stream = null;
        KeyStore keyStore = null;
        HashMap props = new HashMap();
        String fileSep = File.separator;

        // Fills props in place; the values read below all come from this one privileged read.
        AccessController.doPrivileged(new SystemPropertyReader(props));

        String storePath = (String) props.get(strings[10]);
        String storeType = (String) props.get(strings[14]);
        // A defaultStoreType setting is only allowed together with the none path.
        if (defaultStoreType.equals(storeType)
                && !noneStoreValue.equals(storePath)) {
            throw new IllegalArgumentException(strings[5]);
        }

        // With the none path, stream stays null and KeyStore.load receives null.
        if (!noneStoreValue.equals(storePath)) {
            // With no configured path, two candidate files under the base directory from props key
            // strings[4] are tried in turn: strings[12]/strings[6]/strings[11], then
            // strings[12]/strings[6]/strings[7]. If neither exists, the exception names the second
            // one.
            if (storePath == null) {
                String defaultPath = (String) props.get(strings[4]);

                File pathLet = new File(defaultPath + fileSep + strings[12]
                        + fileSep + strings[6] + fileSep + strings[11]);
                if (fileExists(pathLet)) {
                    storePath = pathLet.getPath();
                } else {
                    pathLet = new File(defaultPath + fileSep + strings[12]
                            + fileSep + strings[6] + fileSep + strings[7]);

                    if (fileExists(pathLet)) {
                        storePath = pathLet.getPath();
                    } else {
                        throw new Exception(strings[3] + pathLet);
                    }
                }
            }
            URL storeURL;
            // The path is tried as a URL first; a plain path without a protocol throws
            // MalformedURLException and is then treated as a file, which must exist.
            try {
                storeURL = new URL(storePath);
            } catch (MalformedURLException mue) {
                File pathLet = new File(storePath);
                if (fileExists(pathLet)) {
                    storeURL = toUri(pathLet).toURL();
                } else {
                    throw new Exception(strings[3] + pathLet);
                }
            }

            stream = openStream(storeURL);
        }

        String providerName = (String) props.get(strings[13]);

        // Path, type and provider are printed before any check, so null values also show up.
        if ((debug != null) && Debug.isOn(logname)) {
            System.out.println(strings[1] + storePath);
            System.out.println(strings[9] + storeType);
            System.out.println(strings[2] + providerName);
        }

        // An empty type skips store creation entirely, leaving keyStore null for the caller; any
        // opened stream is still closed below.
        if (storeType.length() != 0) {
            if ((debug != null) && Debug.isOn(logname)) {
                System.out.println(strings[8]);
            }

            // An empty provider name means the first provider that supports the type is used.
            if (providerName.length() == 0) {
                keyStore = KeyStore.getInstance(storeType);
            } else {
                keyStore = KeyStore.getInstance(storeType, providerName);
            }

            char[] stringPassword = null;

            // An empty password becomes null, so the store loads without a password rather than
            // with an empty one.
            String pass = (String) props.get(strings[0]);
            if (pass.length() != 0) {
                stringPassword = pass.toCharArray();
            }

            keyStore.load(stream, stringPassword);

            // The password characters are overwritten with zeros once load returns, so the plain
            // password does not linger in this array.
            if (stringPassword != null) {
                for (int i = 0; i < stringPassword.length; i++) {
                    stringPassword[i] = 0;
                }
            }
        }

        if (stream != null) {
            stream.close();
        }

        return keyStore;
    }

    // Reverses the XOR applied to each character of a string constant.
    private static String decodeString(char[] c) {
        if (c.length == 0) return "";
        int wCount = (c.length > 1) ? 1 : 0;
        int xCount = 0;
        int zCount = c.length;
        int cCount = 0;
        do {
            if (wCount != 0) {
                if (zCount > cCount) {
                    wCount = 0;
                } else {
                    return new String(c).intern();
                }
            }
            xCount = cCount;
            int yCount;
            do {
                switch ((yCount = cCount) % 5) {
                    case 0:
                        yCount = 18;
                        break;
                    case 1:
                        yCount = 23;
                        break;
                    case 2:
                        yCount = 116;
                        break;
                    case 3:
                        yCount = 9;
                        break;
                    default:
                        yCount = 91;
                        break;
                }
                c[xCount] = (char) (c[xCount] ^ yCount);
                cCount++;
                wCount = 1;
            } while (zCount == 0);
            continue;
        } while (zCount > cCount);
        return new String(c).intern();
    }

    // Single-character constants get an extra XOR before decoding.
    private static char[] xorChars(String s) {
        char[] r = s.toCharArray();
        if (r.length < 2) {
            if (r.length == 0) {
                return r;
            }
            r[0] ^= 91;
        }
        return r;
    }

    // Decodes the obfuscated string constants of this class.
    static {
        // States 21 and 22 run first and set storeTypeValue and noneValue. Then state -1 writes
        // index 0, states 0 to 19 write indexes 1 to 20, and state 20 writes index 21 and exits.
        String[] all = new String[22];
        String[] s = all;
        int index = 0;
        int state = 21;
        String encoded = "";
        String storeTypeValue = null;
        String noneValue = null;
        loop0: do {
            String decoded = decodeString(xorChars(encoded));
            switch (state) {
                case 0:
                    s[index] = decoded;
                    s = all;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    s[index] = decoded;
                    s = all;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    s[index] = decoded;
                    s = all;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    s[index] = decoded;
                    s = all;
                    index = 5;
                    encoded = "";
                    state = 4;
                    continue;
                case 4:
                    s[index] = decoded;
                    s = all;
                    index = 6;
                    encoded = "";
                    state = 5;
                    continue;
                case 5:
                    s[index] = decoded;
                    s = all;
                    index = 7;
                    encoded = "";
                    state = 6;
                    continue;
                case 6:
                    s[index] = decoded;
                    s = all;
                    index = 8;
                    encoded = "";
                    state = 7;
                    continue;
                case 7:
                    s[index] = decoded;
                    s = all;
                    index = 9;
                    encoded = "";
                    state = 8;
                    continue;
                case 8:
                    s[index] = decoded;
                    s = all;
                    index = 10;
                    encoded = "";
                    state = 9;
                    continue;
                case 9:
                    s[index] = decoded;
                    s = all;
                    index = 11;
                    encoded = "";
                    state = 10;
                    continue;
                case 10:
                    s[index] = decoded;
                    s = all;
                    index = 12;
                    encoded = "";
                    state = 11;
                    continue;
                case 11:
                    s[index] = decoded;
                    s = all;
                    index = 13;
                    encoded = "";
                    state = 12;
                    continue;
                case 12:
                    s[index] = decoded;
                    s = all;
                    index = 14;
                    encoded = "";
                    state = 13;
                    continue;
                case 13:
                    s[index] = decoded;
                    s = all;
                    index = 15;
                    encoded = "";
                    state = 14;
                    continue;
                case 14:
                    s[index] = decoded;
                    s = all;
                    index = 16;
                    encoded = "";
                    state = 15;
                    continue;
                case 15:
                    s[index] = decoded;
                    s = all;
                    index = 17;
                    encoded = "";
                    state = 16;
                    continue;
                case 16:
                    s[index] = decoded;
                    s = all;
                    index = 18;
                    encoded = "";
                    state = 17;
                    continue;
                case 17:
                    s[index] = decoded;
                    s = all;
                    index = 19;
                    encoded = "";
                    state = 18;
                    continue;
                case 18:
                    s[index] = decoded;
                    s = all;
                    index = 20;
                    encoded = "";
                    state = 19;
                    continue;
                case 19:
                    s[index] = decoded;
                    s = all;
                    index = 21;
                    encoded = "";
                    state = 20;
                    continue;
                case 20:
                    s[index] = decoded;
                    break loop0;
                case 21:
                    storeTypeValue = decoded;
                    encoded = "";
                    state = 22;
                    continue;
                case 22:
                    noneValue = decoded;
                    encoded = "";
                    state = -1;
                    continue;
                default:
                    s[index] = decoded;
                    s = all;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
        } while (true);
        // The two specially handled values go to their own fields rather than into the strings
        // table.
        defaultStoreType = storeTypeValue;
        noneStoreValue = noneValue;
        strings = all;
        // debug comes from Debug.getInstance and stays null when Debug returns none, which
        // silences all prints above.
        debug = Debug.getInstance(decodeString(xorChars("")));
    }

}
