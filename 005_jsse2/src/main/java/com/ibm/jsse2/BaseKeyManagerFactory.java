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

abstract class BaseKeyManagerFactory extends KeyManagerFactorySpi {

    public static final class DefaultKeyStoreKeyManagerFactory extends
            BaseKeyManagerFactory {

        @Override
        protected void engineInit(KeyStore ks, char[] password)
                throws KeyStoreException, NoSuchAlgorithmException,
                UnrecoverableKeyException {
            if (ks == null) {

                try {
                    ks = loadKeyStore(messages[2]);
                    password = BaseKeyManagerFactory.password;
                } catch (final SecurityException ex1) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
                        SSLLogger.finest(messages[6] + ex1);
                    }
                    throw ex1;
                } catch (final Error err) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
                        SSLLogger.finest(messages[7] + err);
                    }
                    throw err;
                } catch (final RuntimeException rex) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
                        SSLLogger.finest(messages[4] + rex);
                    }
                    throw rex;
                } catch (final Exception ex2) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
                        SSLLogger.finest(messages[0] + ex2);
                    }
                    throw new KeyStoreException(messages[5] + ex2);
                }
            }
            keyManager = new KeyStoreKeyManager(ks, password);
            initialized = true;
        }

        @Override
        protected void engineInit(final ManagerFactoryParameters params)
                throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException(messages[3]);
        }

        private static final String[] messages;

        // Decodes the message table
        static {
            String[] decoded = new String[8];
            int count = 0;
            String encoded = "";
            int encodedLength = "".length();
            char chunkLength = '5';
            int position = -1;
            decode: while (true) {
                int key = 35;
                position++;
                String chunk = encoded.substring(position, position + chunkLength);
                int nextMode = -1;
                while (true) {
                    int mode = nextMode;
                    int unusedMode = nextMode;
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    int index = 0;
                    int remaining = charCount;
                    char[] chunkChars = chars;
                    int chunkKey = key;
                    int pending;
                    if (charCount <= 1) {
                        pending = 0;
                    } else {
                        pending = 1;
                    }
                    while (true) {
                        if (pending != 0) {
                            int remaining2 = remaining;
                            char[] chars2 = chunkChars;
                            int unusedKey = chunkKey;
                            remaining = remaining2;
                            if (remaining2 <= index) {
                                String decodedString = new String(chunkChars).intern();
                                int unusedRemaining = remaining;
                                switch (mode) {
                                    case 0:
                                        decoded[count++] = decodedString;
                                        if ((position += chunkLength) < encodedLength) {
                                            chunkLength = encoded.charAt(position);
                                            break;
                                        }
                                        messages = decoded;
                                        break decode;
                                    default:
                                        decoded[count++] = decodedString;
                                        if ((position += chunkLength) < encodedLength) {
                                            chunkLength = encoded.charAt(position);
                                            continue decode;
                                        }
                                        encoded = "";
                                        encodedLength = "".length();
                                        chunkLength = '=';
                                        position = -1;
                                        break;
                                }
                                key = 121;
                                position++;
                                chunk = encoded.substring(position, position + chunkLength);
                                nextMode = 0;
                                break;
                            }
                            pending = 0;
                            continue;
                        }
                        int keyByte = chunkKey;
                        char[] target = chunkChars;
                        int slot = index;
                        while (true) {
                            char[] chars3 = target;
                            int storeIndex = slot;
                            int xorKey = keyByte;
                            char ch = target[slot];
                            int mask;
                            switch (index % 7) {
                                case 0:
                                    mask = 84;
                                    break;
                                case 1:
                                    mask = 82;
                                    break;
                                case 2:
                                    mask = 119;
                                    break;
                                case 3:
                                    mask = 66;
                                    break;
                                case 4:
                                    mask = 19;
                                    break;
                                case 5:
                                    mask = 79;
                                    break;
                                default:
                                    mask = 111;
                                    break;
                            }
                            chars3[storeIndex] = (char) (ch ^ (xorKey ^ mask));
                            index++;
                            if (chunkKey != 0) {
                                pending = 1;
                                break;
                            }
                            keyByte = chunkKey;
                            target = chunkChars;
                            slot = chunkKey;
                        }
                    }
                }
            }
        }
    }

    public static final class BuilderKeyManagerFactory extends
            BaseKeyManagerFactory {

        @Override
        protected void engineInit(KeyStore ks, char[] password)
                throws KeyStoreException, NoSuchAlgorithmException,
                UnrecoverableKeyException {
            if (ks == null) {

                try {
                    ks = loadKeyStore(messages[5]);
                    password = BaseKeyManagerFactory.password;
                } catch (final SecurityException ex1) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[4])) {
                        SSLLogger.finest(messages[7] + ex1);
                    }
                    throw ex1;
                } catch (final Error err) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[4])) {
                        SSLLogger.finest(messages[0] + err);
                    }
                    throw err;
                } catch (final RuntimeException rex) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[4])) {
                        SSLLogger.finest(messages[8] + rex);
                    }
                    throw rex;
                } catch (final Exception ex2) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[4])) {
                        SSLLogger.finest(messages[2] + ex2);
                    }
                    throw new KeyStoreException(messages[6] + ex2);
                }
            }
            try {
                final KeyStore.Builder b = KeyStore.Builder.newInstance(ks,
                        new KeyStore.PasswordProtection(password));
                keyManager = new BuilderKeyManager(b);
            } catch (final RuntimeException re) { // catch and translate
                throw new KeyStoreException(messages[1], re);
            }
            initialized = true;
        }

        /**
         * Init KeyManagerFactory with KeyStoreBuilderParameters.
         */
        @Override
        protected void engineInit(final ManagerFactoryParameters params)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyStoreBuilderParameters)) {
                throw new InvalidAlgorithmParameterException(messages[3]);
            }
            final List l = ((KeyStoreBuilderParameters) params)
                    .getParameters();
            keyManager = new BuilderKeyManager(l);
            initialized = true;
        }

        private static final String[] messages;

        // Decodes the message table
        static {
            String[] decoded = new String[9];
            int count = 0;
            String encoded = "";
            int encodedLength = "".length();
            char chunkLength = '(';
            int position = -1;
            decode: while (true) {
                int key = 52;
                position++;
                String chunk = encoded.substring(position, position + chunkLength);
                int nextMode = -1;
                while (true) {
                    int mode = nextMode;
                    int unusedMode = nextMode;
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    int index = 0;
                    int remaining = charCount;
                    char[] chunkChars = chars;
                    int chunkKey = key;
                    int pending;
                    if (charCount <= 1) {
                        pending = 0;
                    } else {
                        pending = 1;
                    }
                    while (true) {
                        if (pending != 0) {
                            int remaining2 = remaining;
                            char[] chars2 = chunkChars;
                            int unusedKey = chunkKey;
                            remaining = remaining2;
                            if (remaining2 <= index) {
                                String decodedString = new String(chunkChars).intern();
                                int unusedRemaining = remaining;
                                switch (mode) {
                                    case 0:
                                        decoded[count++] = decodedString;
                                        if ((position += chunkLength) < encodedLength) {
                                            chunkLength = encoded.charAt(position);
                                            break;
                                        }
                                        messages = decoded;
                                        break decode;
                                    default:
                                        decoded[count++] = decodedString;
                                        if ((position += chunkLength) < encodedLength) {
                                            chunkLength = encoded.charAt(position);
                                            continue decode;
                                        }
                                        encoded = "";
                                        encodedLength = "".length();
                                        chunkLength = '4';
                                        position = -1;
                                        break;
                                }
                                key = 41;
                                position++;
                                chunk = encoded.substring(position, position + chunkLength);
                                nextMode = 0;
                                break;
                            }
                            pending = 0;
                            continue;
                        }
                        int keyByte = chunkKey;
                        char[] target = chunkChars;
                        int slot = index;
                        while (true) {
                            char[] chars3 = target;
                            int storeIndex = slot;
                            int xorKey = keyByte;
                            char ch = target[slot];
                            int mask;
                            switch (index % 7) {
                                case 0:
                                    mask = 122;
                                    break;
                                case 1:
                                    mask = 87;
                                    break;
                                case 2:
                                    mask = 104;
                                    break;
                                case 3:
                                    mask = 52;
                                    break;
                                case 4:
                                    mask = 28;
                                    break;
                                case 5:
                                    mask = 85;
                                    break;
                                default:
                                    mask = 100;
                                    break;
                            }
                            chars3[storeIndex] = (char) (ch ^ (xorKey ^ mask));
                            index++;
                            if (chunkKey != 0) {
                                pending = 1;
                                break;
                            }
                            keyByte = chunkKey;
                            target = chunkChars;
                            slot = chunkKey;
                        }
                    }
                }
            }
        }
    }

    X509ExtendedKeyManager keyManager;
    boolean initialized;

    @Override
    protected KeyManager[] engineGetKeyManagers() {

        if (!initialized) {
            throw new IllegalStateException(strings[6]);
        }
        return new KeyManager[] { keyManager };
    }

    private static char[] password;

    static final KeyManager[] createKeyManagers() throws Exception {
        KeyStore ks;

        try {
            ks = loadKeyStore(strings[16]);
        } catch (final SecurityException ex1) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[19])) {
                SSLLogger.finest(strings[9] + ex1);
            }
            throw ex1;
        } catch (final Error err) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[19])) {
                SSLLogger.finest(strings[2] + err);
            }
            throw err;
        } catch (final RuntimeException rex) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[19])) {
                SSLLogger.finest(strings[4] + rex);
            }
            throw rex;
        } catch (final Exception ex2) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[19])) {
                SSLLogger.finest(strings[29] + ex2);
            }
            throw new KeyStoreException(strings[14] + ex2);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(strings[19])) {
            SSLLogger.finest(strings[10] + KeyManagerFactory.getDefaultAlgorithm());
        }

        KeyManagerFactory fact = null;

        fact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        if (strings[18].equals(algorithm)) {
            fact.init(ks, null);
        } else {
            fact.init(ks, password);
        }

        return fact.getKeyManagers();
    }

    /**
     * Load the KeyStore described by the system properties.
     *
     * @return KeyStore loaded from a stream, null if no store type is set
     * @throws java.lang.Exception
     */
    static KeyStore loadKeyStore(final String whose) throws Exception {
        InputStream inputStream = null;
        KeyStore ks = null;
        String storeType = null;
        String storeProvider = null;
        String jksLocation = null;
        String jksPassword = null;
        final String sep = File.separator;
        final Map m = new HashMap();
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

            private static final String[] propertyNames;

            // Decodes the property name table
            static {
                String[] decoded = new String[11];
                int count = 0;
                String encoded = "";
                int encodedLength = "".length();
                char chunkLength = '\u001e';
                int position = -1;
                decode: while (true) {
                    int key = 83;
                    position++;
                    String chunk = encoded.substring(position, position + chunkLength);
                    int nextMode = -1;
                    while (true) {
                        int mode = nextMode;
                        int unusedMode = nextMode;
                        char[] chars = chunk.toCharArray();
                        int charCount = chars.length;
                        int index = 0;
                        int remaining = charCount;
                        char[] chunkChars = chars;
                        int chunkKey = key;
                        int pending;
                        if (charCount <= 1) {
                            pending = 0;
                        } else {
                            pending = 1;
                        }
                        while (true) {
                            if (pending != 0) {
                                int remaining2 = remaining;
                                char[] chars2 = chunkChars;
                                int unusedKey = chunkKey;
                                remaining = remaining2;
                                if (remaining2 <= index) {
                                    String decodedString = new String(chunkChars).intern();
                                    int unusedRemaining = remaining;
                                    switch (mode) {
                                        case 0:
                                            decoded[count++] = decodedString;
                                            if ((position += chunkLength) < encodedLength) {
                                                chunkLength = encoded.charAt(position);
                                                break;
                                            }
                                            propertyNames = decoded;
                                            break decode;
                                        default:
                                            decoded[count++] = decodedString;
                                            if ((position += chunkLength) < encodedLength) {
                                                chunkLength = encoded.charAt(position);
                                                continue decode;
                                            }
                                            encoded = "";
                                            encodedLength = "".length();
                                            chunkLength = '\u001e';
                                            position = -1;
                                            break;
                                    }
                                    key = 13;
                                    position++;
                                    chunk = encoded.substring(position, position + chunkLength);
                                    nextMode = 0;
                                    break;
                                }
                                pending = 0;
                                continue;
                            }
                            int keyByte = chunkKey;
                            char[] target = chunkChars;
                            int slot = index;
                            while (true) {
                                char[] chars3 = target;
                                int storeIndex = slot;
                                int xorKey = keyByte;
                                char ch = target[slot];
                                int mask;
                                switch (index % 7) {
                                    case 0:
                                        mask = 110;
                                        break;
                                    case 1:
                                        mask = 86;
                                        break;
                                    case 2:
                                        mask = 37;
                                        break;
                                    case 3:
                                        mask = 108;
                                        break;
                                    case 4:
                                        mask = 70;
                                        break;
                                    case 5:
                                        mask = 20;
                                        break;
                                    default:
                                        mask = 51;
                                        break;
                                }
                                chars3[storeIndex] = (char) (ch ^ (xorKey ^ mask));
                                index++;
                                if (chunkKey != 0) {
                                    pending = 1;
                                    break;
                                }
                                keyByte = chunkKey;
                                target = chunkChars;
                                slot = chunkKey;
                            }
                        }
                    }
                }
            }

            @Override
            public Object run() throws Exception {
                m.put(propertyNames[5],
                      System.getProperty(propertyNames[6], ""));
                m.put(propertyNames[10],
                      System.getProperty(propertyNames[1]));
                m.put(propertyNames[3], System.getProperty(
                                                    propertyNames[2],
                                                    KeyStore.getDefaultType()));
                m.put(propertyNames[4], System.getProperty(
                                                    propertyNames[0], ""));
                m.put(propertyNames[7], System.getProperty(
                                                    propertyNames[9],
                                                    propertyNames[8]));
                return null;
            }
        });

        jksLocation = (String) m.get(strings[5]);
        storeType = (String) m.get(strings[15]);
        if (strings[12].equals(storeType)) {
            if (!strings[23].equals(jksLocation)) {
                throw new IllegalArgumentException(strings[0]);
            }
        }
        if (!strings[13].equals(jksLocation)) {
            if (0 == jksLocation.length()) {
                final String jreKSLocation = strings[26];
                String jrelibKSLocation = strings[32];

                final String javaHome = (String) m.get(strings[24]);
                File keyStoreFile = new File(javaHome + sep + strings[11] + sep + jreKSLocation + sep + jrelibKSLocation);
                if (fileExists(keyStoreFile)) {
                    jksLocation = keyStoreFile.getPath();
                } else {
                    jrelibKSLocation = strings[31];
                    keyStoreFile = new File(javaHome + sep + strings[7] + sep + strings[3] + sep + jrelibKSLocation);
                    if (!fileExists(keyStoreFile)) {
                        throw new Exception(strings[30] + keyStoreFile);
                    }
                    jksLocation = keyStoreFile.getPath();
                }
            }
            URL jksURL = null;
            try {
                jksURL = new URL(jksLocation);
            } catch (final MalformedURLException e) {
                File f = new File(jksLocation);
                if (fileExists(f)) {
                    jksURL = toUri(f).toURL();
                } else {
                    throw new Exception(strings[20] + f);
                }
            }
            inputStream = openStream(jksURL);
        }

        try {

            storeProvider = (String) m.get(strings[21]);

            if (SSLLogger.isOn && SSLLogger.isOn(strings[19])) {
                SSLLogger.finest(strings[25] + jksLocation);
                SSLLogger.finest(strings[17] + storeType);
                SSLLogger.finest(strings[22] + storeProvider);
            }

            if (0 == storeType.length()) {
                return ks;
            }
            if (SSLLogger.isOn && SSLLogger.isOn(strings[19])) {
                SSLLogger.finest(strings[28]);
            }

            if (storeProvider.length() == 0) {
                ks = KeyStore.getInstance(storeType);
            } else {
                ks = KeyStore.getInstance(storeType, storeProvider);
            }

            jksPassword = (String) m.get(strings[27]);
            if (0 != jksPassword.length()) {
                password = jksPassword.toCharArray();
            }
            if( strings[12].equals(storeType) ) {
                if( jksPassword.equals(strings[8]) ) {
                    ks.load(inputStream, null);
                    return ks;
                }
            }

            ks.load(inputStream, password);

        } finally {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        }
        return(ks);
    }

    static boolean fileExists(final File file) {
        return ((Boolean) AccessController.doPrivileged(new PrivilegedAction<Object>() {

            @Override
            public Object run() {
                return (file.exists() ? new Boolean(true) : new Boolean(false));
            }
        }));
    }

    static URI toUri(final File file) throws Exception {
        return ((URI) AccessController.doPrivileged(new PrivilegedExceptionAction() {

            @Override
            public Object run() throws IOException {
                return (file.toURI());
            }
        }));
    }

    static InputStream openStream(final URL url) throws Exception  {
        return ((InputStream) AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

            @Override
            public Object run() throws IOException {
                return (url.openStream());
            }
        }));
    }

    private static final String noFileStoreType;
    private static final String pkcs11StoreType;
    private static String algorithm;

    private static final String[] strings;

    // Decodes the string table and sets the fields that depend on it
    static {
        String[] decoded = new String[33];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = 'D';
        int position = -1;
        decode: while (true) {
            int key = 105;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int nextMode = -1;
            while (true) {
                int mode = nextMode;
                int unusedMode = nextMode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int remaining = charCount;
                char[] chunkChars = chars;
                int chunkKey = key;
                int pending;
                if (charCount <= 1) {
                    pending = 0;
                } else {
                    pending = 1;
                }
                while (true) {
                    if (pending != 0) {
                        int remaining2 = remaining;
                        char[] chars2 = chunkChars;
                        int unusedKey = chunkKey;
                        remaining = remaining2;
                        if (remaining2 <= index) {
                            String decodedString = new String(chunkChars).intern();
                            int unusedRemaining = remaining;
                            switch (mode) {
                                case 0:
                                    {
                                        decoded[count++] = decodedString;
                                        if ((position += chunkLength) < encodedLength) {
                                            chunkLength = encoded.charAt(position);
                                            break;
                                        }
                                        strings = decoded;
                                        String[] table = BaseKeyManagerFactory.strings;
                                        noFileStoreType = table[13];
                                        pkcs11StoreType = table[12];
                                        password = null;
                                        break decode;
                                    }
                                default:
                                    decoded[count++] = decodedString;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue decode;
                                    }
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\u0007';
                                    position = -1;
                                    break;
                            }
                            key = 121;
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            nextMode = 0;
                            break;
                        }
                        pending = 0;
                        continue;
                    }
                    int keyByte = chunkKey;
                    char[] target = chunkChars;
                    int slot = index;
                    while (true) {
                        char[] chars3 = target;
                        int storeIndex = slot;
                        int xorKey = keyByte;
                        char ch = target[slot];
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 118;
                                break;
                            case 1:
                                mask = 7;
                                break;
                            case 2:
                                mask = 117;
                                break;
                            case 3:
                                mask = 29;
                                break;
                            case 4:
                                mask = 118;
                                break;
                            case 5:
                                mask = 12;
                                break;
                            default:
                                mask = 99;
                                break;
                        }
                        chars3[storeIndex] = (char) (ch ^ (xorKey ^ mask));
                        index++;
                        if (chunkKey != 0) {
                            pending = 1;
                            break;
                        }
                        keyByte = chunkKey;
                        target = chunkChars;
                        slot = chunkKey;
                    }
                }
            }
        }
    }

}
