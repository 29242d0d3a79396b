/*
 * Builds X.509 trust managers behind the JSSE TrustManagerFactory SPI, from a key store passed in
 * by the caller, from a default key store found through system properties, or, in the PKIX
 * subclass, from PKIX builder parameters. Each engineInit overload resolves its input, hands it to
 * a subclass's createTrustManager, and stores the one resulting manager with an initialized flag.
 * engineGetTrustManagers checks that flag, so an init call must come first. With no key store
 * given, loadKeyStore reads properties in a privileged block, picks a file or URL, opens it
 * through privileged helpers and loads a KeyStore of the configured type and provider. Each class
 * fills a static string table once, at class initialization, and reads its keys, path parts and
 * messages from it by index.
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

abstract class BaseTrustManagerFactory extends TrustManagerFactorySpi {
    /**
     * Holds the same table entry that loadKeyStore compares the store filename against to decide
     * that no stream is opened.
     */
    private static final String NO_STORE_FILE;
    private static final String RESERVED_NAME;
    /**
     * The single manager handed out by engineGetTrustManagers; replaced only when a
     * createTrustManager call returns normally.
     */
    private X509TrustManager trustManager = null;
    /**
     * Set only after createTrustManager returns, so a failed init leaves the previous state in
     * place.
     */
    private boolean initialized = false;
    /**
     * Indexed table shared by every method of the outer class; index 29 is the highest read, so at
     * most 30 segments fit.
     */
    private static final String[] strings;

    // Decodes the string table: two blobs of length-prefixed segments, each masked with a per-blob seed.
    static {
        // Sized to the segment count; more segments than slots would throw
        // ArrayIndexOutOfBoundsException during class initialization.
        String[] decoded = new String[30];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        int segmentLength = 12;
        int seed = 6;
        boolean lastBlob = false;
        // Starts at -1 so the pos++ at the top of the loop yields 0 for the first segment; later
        // it steps over the length character that ends the previous segment.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
            int j = 0;
            do {
                int mask;
                // Picks one of seven masks by position modulo 7, e.g. j = 9 gives 9 % 7 = 2, mask
                // 68, and with seed 6 the char is XORed with 6 ^ 68 = 66.
                switch (j % 7) {
                    case 0:
                        mask = 66;
                        break;
                    case 1:
                        mask = 45;
                        break;
                    case 2:
                        mask = 68;
                        break;
                    case 3:
                        mask = 82;
                        break;
                    case 4:
                        mask = 48;
                        break;
                    case 5:
                        mask = 115;
                        break;
                    default:
                        mask = 27;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (seed ^ mask));
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            // pos now points at the character after the segment; while that lies inside the blob,
            // its char value is the next segment's length.
            if ((pos += segmentLength) < blobLength) {
                segmentLength = blob.charAt(pos);
                continue;
            }
            if (lastBlob) {
                break;
            }
            // After the first blob runs out, the second is read with its own first length and
            // seed; lastBlob makes the next exhaustion end the loop.
            blob = "";
            blobLength = "".length();
            segmentLength = 8;
            seed = 24;
            lastBlob = true;
            pos = -1;
        }
        strings = decoded;
        RESERVED_NAME = strings[27];
        NO_STORE_FILE = strings[13];
    }

    @Override
    protected void engineInit(KeyStore ks) throws KeyStoreException {
        // A null store means use the default one that loadKeyStore builds from system properties.
        if (ks == null) {
            try {
                ks = loadKeyStore(strings[0]);
            } catch (SecurityException ex) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0]))
                    SSLLogger.fine(strings[26] + ex);
                throw ex;
            } catch (Error ex) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0]))
                    SSLLogger.fine(strings[3] + ex);
                throw ex;
            } catch (RuntimeException ex) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0]))
                    SSLLogger.fine(strings[5] + ex);
                throw ex;
            } catch (Exception ex) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0]))
                    SSLLogger.fine(strings[7] + ex);
                throw new KeyStoreException(strings[12] + ex);
            }
        }
        // loadKeyStore can return null when the configured type is empty, and that null is passed
        // on to createTrustManager as is.
        trustManager = createTrustManager(ks);
        initialized = true;
    }

    abstract X509TrustManager createTrustManager(KeyStore ks) throws KeyStoreException;

    abstract X509TrustManager createTrustManager(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException;

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        trustManager = createTrustManager(spec);
        initialized = true;
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        if (!initialized)
            throw new IllegalStateException(strings[6]);
        // A fresh one-element array on each call, so changing a returned array does not affect the
        // stored manager.
        return new TrustManager[] { trustManager };
    }

    /**
     * Runs the existence check privileged, so the file permission is checked against this code's
     * protection domain rather than the caller's.
     */
    private static boolean fileExists(final File file) {
        return ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
                    @Override
                    public Object run() {
                        if (file.exists()) {
                            return new Boolean(true);
                        } else {
                            return new Boolean(false);
                        }
                    }
                })).booleanValue();
    }

    /**
     * Checked exceptions thrown inside the action reach callers wrapped by AccessController in a
     * PrivilegedActionException.
     */
    static URI toUri(final File file) throws Exception {
        return (URI) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
                    public Object run() throws IOException {
                        return file.toURI();
                    }
                });
    }

    static InputStream openStream(final URL url) throws Exception {
        return (InputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
                    public Object run() throws IOException {
                        return url.openStream();
                    }
                });
    }

    /**
     * The type argument is overwritten by the property value read below before it is ever used.
     */
    static KeyStore loadKeyStore(String type) throws Exception {
        InputStream is = null;
        char[] password = null;
        HashMap props = new HashMap<Object, Object>();
        String filesep = File.separator;
        KeyStore ks = null;
        // All system properties are read here at once, under this code's permissions, into props;
        // only the store type falls back to KeyStore.getDefaultType(), two fall back to an empty
        // string and two have no default.
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    private static final String[] names;

                    @Override
                    public Object run() throws Exception {
                        props.put(names[8], System.getProperty(names[6]));
                        props.put(names[3], System.getProperty(names[5]));
                        props.put(names[4], System.getProperty(names[2], KeyStore.getDefaultType()));
                        props.put(names[9], System.getProperty(names[7], ""));
                        props.put(names[1], System.getProperty(names[0], ""));
                        return null;
                    }

                    // Decodes the property names: two blobs of length-prefixed segments, each masked with a per-blob seed.
                    static {
                        String[] decoded = new String[10];
                        int count = 0;
                        String blob = "";
                        int blobLength = "".length();
                        int segmentLength = 32;
                        int seed = 55;
                        boolean lastBlob = false;
                        int pos = -1;
                        while (true) {
                            pos++;
                            char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
                            int j = 0;
                            do {
                                int mask;
                                // Same position-modulo-7 mask cycle as the outer table; e.g. j = 0
                                // gives mask 124, and with seed 55 each such char is XORed with 55
                                // ^ 124 = 75.
                                switch (j % 7) {
                                    case 0:
                                        mask = 124;
                                        break;
                                    case 1:
                                        mask = 18;
                                        break;
                                    case 2:
                                        mask = 61;
                                        break;
                                    case 3:
                                        mask = 61;
                                        break;
                                    case 4:
                                        mask = 98;
                                        break;
                                    case 5:
                                        mask = 86;
                                        break;
                                    default:
                                        mask = 122;
                                        break;
                                }
                                chars[j] = (char) (chars[j] ^ (seed ^ mask));
                                j++;
                            } while (j < chars.length);
                            decoded[count++] = new String(chars).intern();
                            if ((pos += segmentLength) < blobLength) {
                                segmentLength = blob.charAt(pos);
                                continue;
                            }
                            if (lastBlob) {
                                break;
                            }
                            // Switches to the second blob with first length 10 and seed 82, and
                            // ends after it is used up.
                            blob = "";
                            blobLength = "".length();
                            segmentLength = 10;
                            seed = 82;
                            lastBlob = true;
                            pos = -1;
                        }
                        names = decoded;
                    }
                });
        // props is filled under keys from the anonymous class's table and read back here under
        // keys from the outer table.
        String filename = (String) props.get(strings[14]);
        type = (String) props.get(strings[29]);
        // This one store type is accepted only together with one particular filename value; any
        // other filename throws before a file is looked up.
        if (strings[19].equals(type) && !strings[24].equals(filename)) {
            throw new IllegalArgumentException(strings[17]);
        }
        // When the filename equals the NO_STORE_FILE entry, no stream is opened and is stays null,
        // so KeyStore.load below starts an empty store instead of reading one.
        if (!strings[13].equals(filename)) {
            // With no filename configured, two fixed paths under the home-directory property are
            // tried in order; if neither exists, the exception names the second path.
            if (filename == null) {
                File f;
                String homeDir = (String) props.get(strings[20]);
                f = new File(homeDir + filesep + strings[18] + filesep + strings[28] + filesep + strings[25]);
                if (fileExists(f)) {
                    filename = f.getPath();
                } else {
                    f = new File(homeDir + filesep + strings[10] + filesep + strings[4] + filesep + strings[15]);
                    if (fileExists(f)) {
                        filename = f.getPath();
                    } else {
                        throw new Exception(strings[9] + f);
                    }
                }
            }

            URL url;
            // The name is first taken as a URL; if it does not parse, it is treated as a local
            // path and turned into a file URL, and a missing file throws.
            try {
                url = new URL(filename);
            } catch (MalformedURLException ex) {
                File f = new File(filename);
                if (fileExists(f)) {
                    url = toUri(f).toURL();
                } else {
                    throw new Exception(strings[22] + f);
                }
            }

            is = openStream(url);
        }
        try {
            String p = (String) props.get(strings[1]);

            // Logs the chosen filename, store type and provider name when the debug option is on.
            if (SSLLogger.isOn && SSLLogger.isOn(strings[23])) {
                SSLLogger.fine(strings[21] + filename);
                SSLLogger.fine(strings[11] + type);
                SSLLogger.fine(strings[2] + p);
            }

            // An empty store type returns ks while it is still null; the finally block below still
            // closes any stream already opened.
            if (type.length() == 0) {
                return ks;
            }
            if (SSLLogger.isOn && SSLLogger.isOn(strings[0]))
                SSLLogger.fine(strings[16]);

            // An empty provider name lets KeyStore pick any installed provider; a named provider
            // that is not installed makes getInstance throw, which engineInit wraps in a
            // KeyStoreException.
            if (p.length() == 0) {
                ks = KeyStore.getInstance(type);
            } else {
                ks = KeyStore.getInstance(type, p);
            }
            String pw = (String) props.get(strings[8]);
            // An empty password property leaves password null, so the store is loaded with a null
            // password.
            if (pw.length() != 0)
                password = pw.toCharArray();
            ks.load(is, password);
            // Zeroes the char copy of the password once the store has read it, so it does not stay
            // in that array.
            if (password != null) {
                for (int i = 0; i < password.length; i++) {
                    password[i] = 0;
                }
            }
        } finally {
            // Runs on success, on any exception and on the early return, so the opened stream is
            // always closed.
            if (is != null) {
                is.close();
                is = null;
            }
        }
        return ks;
    }

    /**
     * Builds trust managers from a key store only; the parameters-based init always throws.
     */
    public static final class SimpleTrustManagerFactory extends BaseTrustManagerFactory {
        @Override
        X509TrustManager createTrustManager(KeyStore ks) throws KeyStoreException {
            // Passes the key store, null or loaded, to ProviderTrustManager along with one entry
            // of this class's own table.
            return new ProviderTrustManager(messages[1], ks);
        }

        @Override
        X509TrustManager createTrustManager(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            // This factory accepts no ManagerFactoryParameters of any kind.
            throw new InvalidAlgorithmParameterException(messages[0]);
        }

        private static final String[] messages;

        // Decodes the messages: one blob of length-prefixed segments, masked with a fixed seed.
        static {
            String[] decoded = new String[2];
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            int segmentLength = 65;
            int seed = 97;
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
                int j = 0;
                do {
                    int mask;
                    // Mask cycle by j % 7; e.g. j = 3 gives mask 8, and with seed 97 the char is
                    // XORed with 97 ^ 8 = 105.
                    switch (j % 7) {
                        case 0:
                            mask = 23;
                            break;
                        case 1:
                            mask = 61;
                            break;
                        case 2:
                            mask = 49;
                            break;
                        case 3:
                            mask = 8;
                            break;
                        case 4:
                            mask = 8;
                            break;
                        case 5:
                            mask = 80;
                            break;
                        default:
                            mask = 120;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (seed ^ mask));
                    j++;
                } while (j < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((pos += segmentLength) < blobLength) {
                    segmentLength = blob.charAt(pos);
                    continue;
                }
                // Only one blob is read here, so the loop ends as soon as it is used up, with no
                // second seed.
                break;
            }
            messages = decoded;
        }
    }

    /**
     * Accepts a key store or CertPathTrustManagerParameters that wrap PKIXBuilderParameters;
     * anything else is refused with a specific message.
     */
    public static final class PKIXTrustManagerFactory extends BaseTrustManagerFactory {
        @Override
        X509TrustManager createTrustManager(KeyStore ks) throws KeyStoreException {
            return new ProviderTrustManager(messages[2], ks);
        }

        @Override
        X509TrustManager createTrustManager(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            // A null or foreign spec fails this instanceof check and throws, so only CertPath
            // parameters get through.
            if (!(spec instanceof CertPathTrustManagerParameters)) {
                throw new InvalidAlgorithmParameterException(messages[1]);
            }

            CertPathParameters parameters = ((CertPathTrustManagerParameters) spec).getParameters();
            // The wrapped CertPathParameters must be PKIX builder parameters, since the trust
            // manager is built from them; other CertPath parameter types throw a separate message.
            if (!(parameters instanceof PKIXBuilderParameters)) {
                throw new InvalidAlgorithmParameterException(messages[0]);
            }

            PKIXBuilderParameters pbp = (PKIXBuilderParameters) parameters;
            return new ProviderTrustManager(messages[3], pbp);
        }

        private static final String[] messages;

        // Decodes the messages: two blobs of length-prefixed segments, each masked with a per-blob seed.
        static {
            String[] decoded = new String[4];
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            int segmentLength = 53;
            int seed = 87;
            boolean lastBlob = false;
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
                int j = 0;
                do {
                    int mask;
                    // Mask cycle by j % 7; e.g. j = 4 gives mask 49, and with seed 87 the char is
                    // XORed with 87 ^ 49 = 102.
                    switch (j % 7) {
                        case 0:
                            mask = 118;
                            break;
                        case 1:
                            mask = 117;
                            break;
                        case 2:
                            mask = 102;
                            break;
                        case 3:
                            mask = 95;
                            break;
                        case 4:
                            mask = 49;
                            break;
                        case 5:
                            mask = 28;
                            break;
                        default:
                            mask = 102;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (seed ^ mask));
                    j++;
                } while (j < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((pos += segmentLength) < blobLength) {
                    segmentLength = blob.charAt(pos);
                    continue;
                }
                if (lastBlob) {
                    break;
                }
                // The second blob starts with segment length 4 and seed 102, and the loop stops
                // once it is used up.
                blob = "";
                blobLength = "".length();
                segmentLength = 4;
                seed = 102;
                lastBlob = true;
                pos = -1;
            }
            messages = decoded;
        }
    }
}
