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

/**
 * Base implementation of the trust manager factory. Subclasses create the
 * X509TrustManager either from a KeyStore (KeyStoreTrustManagerFactory) or
 * from a KeyStore or CertPathTrustManagerParameters carrying
 * PKIXBuilderParameters (PkixTrustManagerFactory).
 */
abstract class BaseTrustManagerFactory extends TrustManagerFactorySpi {

    // Decodes a string table. Each blob is a run of chunks; the first
    // chunk's length is given separately and every later chunk is preceded
    // by a character holding its length. Each character is masked with the
    // blob key and a value chosen by its position.
    private static String[] decode(int count, String[] blobs, int[] firstLengths,
            int[] keys, int[] mask) {
        String[] decodedStrings = new String[count];
        int next = 0;

        for (int blob = 0; blob < blobs.length; ++blob) {
            String data = blobs[blob];
            int dataLength = data.length();
            int chunkLength = firstLengths[blob];
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                int j = 0;
                do {
                    chars[j] = (char) (chars[j] ^ (keys[blob] ^ mask[j % 7]));
                    j++;
                } while (j < chars.length);
                decodedStrings[next++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= dataLength) {
                    break;
                }
                chunkLength = data.charAt(pos);
            }
        }
        return decodedStrings;
    }

    private static final String[] strings = decode(
        30,
        new String[] {
            "",
            ""
        },
        new int[] { 15, 32 },
        new int[] { 73, 88 },
        new int[] { 29, 70, 33, 19, 86, 6, 65 });

    private static final String keyStoreTypeName = strings[19];
    private static final String defaultName = strings[27];
    
    private X509TrustManager trustManager = null;
    private boolean initialized = false;
    
    // abstract createTrustManager method, the key differentiator between
    // how the two X509TrustManagerFactory subclasses function.
    abstract X509TrustManager createTrustManager(KeyStore ks) throws KeyStoreException;    
    
    abstract X509TrustManager createTrustManagerFromParameters(
            ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException;
    
    /**
     * Initializes this factory instance with a source of certificate
     * authorities and related trust material.
     * 
     * @param ks
     *            The <code>KeyStore</code> or <code>null</code>.
     * 
     * @exception KeyStoreException
     *                when something goes wrong like getting the default
     *                KeyStore, if <code>ks</code> is null.
     */
    @Override
    protected void engineInit(KeyStore ks) throws KeyStoreException {
        if (ks == null) {
            try {
                ks = loadKeyStore(strings[9]);
            }
            catch (SecurityException e) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[9])) {
                    SSLLogger.fine(strings[7] + e);
                }
                throw e;
            }
            catch (Error e) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[9])) {
                    SSLLogger.fine(strings[8] + e);
                }
                throw e;
            }
            catch (RuntimeException e) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[9])) {
                    SSLLogger.fine(strings[12] + e);
                }
                throw e;
            }
            catch (Exception e) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[9])) {
                    SSLLogger.fine(strings[5] + e);
                }
                throw new KeyStoreException(strings[17] + e);
            }
        }
        trustManager = createTrustManager(ks);
        initialized = true;
    }    

    /**
     * Initializes this factory instance with a source of certificate
     * authorities and related trust material.
     * 
     * @param params
     *            The <code>ManagerFactoryParameters</code> handed to the
     *            subclass.
     */
    @Override
    protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
        trustManager = createTrustManagerFromParameters(params);
        initialized = true;
    }
    
    /**
     * Returns one trust manager for each type of trust material.
     * 
     * @return an array of trust managers
     * @exception IllegalStateException
     *                if the trust managers were not initialized
     */
    @Override
    protected TrustManager[] engineGetTrustManagers() {
        if (!initialized) {
            throw new IllegalStateException(strings[15]);
        }
        return new TrustManager[] { trustManager };
    }
    
    /**
     * Checks if the given file exists.
     */ 
    private static boolean fileExists(final File file) {
    	Boolean fileExists = (Boolean) AccessController.doPrivileged
    		(new PrivilegedAction() {
    			public Object run() {
    				if (file.exists())
    					return new Boolean(true);
    				return new Boolean(false);
    			}
    		});
    		
    	return fileExists.booleanValue();
    }
    
    /**
     * Takes a file and returns a URI for that file 
     */
    static URI fileToUri(final File file) throws Exception {
        return (URI) AccessController.doPrivileged(
        	new PrivilegedExceptionAction() {
                public Object run() throws IOException {
                    return file.toURI();
                }
        });
    }
    
    /**
     * Opens a URL and gets its InputStream. 
     */
    static InputStream openUrlStream(final URL fileURL) throws Exception {
        return (InputStream) AccessController.doPrivileged
        (new PrivilegedExceptionAction() {                
            public Object run() throws IOException {
                return fileURL.openStream();
            }
        });
    }
    
    /**
     * Loads the KeyStore using the information from the system properties.
     * 
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    static KeyStore loadKeyStore(final String keyStoreTypeName) throws Exception {
        KeyStore ks = null;
        HashMap config = new HashMap();
        
        /*
         * Get system properties for KeyStore construction
         */
        AccessController.doPrivileged
        (new PrivilegedExceptionAction() {
            private static final String[] names = decode(
                10,
                new String[] {
                    "",
                    ""
                },
                new int[] { 24, 28 },
                new int[] { 92, 50 },
                new int[] { 124, 50, 99, 97, 15, 15, 51 });

            public Object run() throws Exception {
                config.put(names[5], System.getProperty(
                	names[0]));
                config.put(names[3], System.getProperty(
                	names[1]));
                config.put(names[4], System.getProperty(
                	names[8], KeyStore.getDefaultType()));
                config.put(names[2], System.getProperty(
                	names[6], ""));
                config.put(names[9], System.getProperty(
                	names[7], ""));
                return null;
            }
        });
        
        String trustFileName = (String) config.get(strings[20]);
        String trustType = (String) config.get(strings[25]);
        
        // Error check the typeName from the system property
        if (strings[22].equals(trustType) &&
       		! strings[6].equals(trustFileName)) { 
        	 throw new IllegalArgumentException(
        	 	strings[29]
        	 );
        }
        
        InputStream trustFile = null;
        
        boolean skipTrustFile = false;
        
        // This file name means no file is opened at all
        if (strings[19].equals(trustFileName)) { 
        	skipTrustFile = true;
        } else if (trustFileName == null) {
            // No file specified: try the two default locations in turn
            String sepChar = File.separator;
            
            String userDir = (String)config.get(strings[2]);
            File userFile = new File(userDir + sepChar + strings[21] +
               sepChar + strings[11] + sepChar + strings[3]);
            
            if (fileExists(userFile)) {
				trustFileName = userFile.getPath();
			} else {
                String sep = File.separator;
            	File javaFile = new File(userDir + sep + strings[26] + sep +
            		strings[14] + sep + strings[1]);
            	if (fileExists(javaFile)) {
            		trustFileName = javaFile.getPath();
            	} else {
                    throw new Exception(strings[28] + javaFile);
            	}
            }
        }
        
        // Open the trust file, as a URL or else as a local file
        if (!skipTrustFile) {
	        URL ksURL = null;
	        try {
	        	ksURL = new URL(trustFileName);
	        } catch (MalformedURLException e) {
	            File keyFile = new File(trustFileName);
	            
	            if (fileExists(keyFile)) {
	            	ksURL = fileToUri(keyFile).toURL();
	            } else {
	            	throw new Exception(strings[16] + keyFile);
	            }
	        }
	        
	        trustFile = openUrlStream(ksURL);
        }
        
        try {
            String trustPass = (String) config.get(strings[4]);
        
            String cacheLife = (String) config.get(
            		strings[24]);
            
            if (SSLLogger.isOn && SSLLogger.isOn(strings[18])) {
	            SSLLogger.fine(strings[23] + trustFileName);
				SSLLogger.fine(strings[13] + trustType);
				SSLLogger.fine(strings[10] + cacheLife);
            }
	  
            //  Avoid loading KeyStore at all if key store type is ""
            if (trustType.length() == 0) {
            		return ks;
            }
            
            if (SSLLogger.isOn && SSLLogger.isOn(
                strings[9])) {
                SSLLogger.fine(strings[0]);
            }
            
            // now instantiate the trust store using the specified 
            // type, provider and password
            if (cacheLife.length() == 0) {
                ks = KeyStore.getInstance(trustType);
            } else {
                ks = KeyStore.getInstance(trustType, cacheLife);
            }
            
            char[] passphrase;
            
            if (trustPass.length() == 0)
                passphrase = null;
            else {
                passphrase = trustPass.toCharArray();
            }
            
            ks.load(trustFile, passphrase);
            
            if (passphrase != null) {
            	int passphraseLength = passphrase.length;
                for (int i = 0; i < passphraseLength; i++) {
                    passphrase[i] = (char) 0;
                }
            }
        } finally {
            if (trustFile != null) {
                trustFile.close();
                trustFile = null;
            }
        }
        return ks;
    }
    
    static final public class KeyStoreTrustManagerFactory extends
            BaseTrustManagerFactory {

        private static final String[] factoryStrings = decode(
            2,
            new String[] {
                ""
            },
            new int[] { 6 },
            new int[] { 56 },
            new int[] { 121, 19, 42, 99, 60, 101, 83 });

        @Override
        X509TrustManager createTrustManager(KeyStore ks)
                throws KeyStoreException {
            return new X509TrustManagerImpl(factoryStrings[0], ks);
        }
        
        @Override
        X509TrustManager createTrustManagerFromParameters(ManagerFactoryParameters parameters)
                throws InvalidAlgorithmParameterException {
            
            throw new InvalidAlgorithmParameterException(
                factoryStrings[1]);
        }
        
    }

    static final public class PkixTrustManagerFactory extends
            BaseTrustManagerFactory {

        private static final String[] factoryStrings = decode(
            4,
            new String[] {
                "",
                ""
            },
            new int[] { 53, 49 },
            new int[] { 40, 55 },
            new int[] { 50, 34, 76, 67, 2, 91, 126 });

        @Override
        X509TrustManager createTrustManager(KeyStore ks)
                throws KeyStoreException {
            return new X509TrustManagerImpl(factoryStrings[1], ks);
        }
        
        @Override
        X509TrustManager createTrustManagerFromParameters(ManagerFactoryParameters parameters)
                throws InvalidAlgorithmParameterException {
            
            if (!(parameters instanceof CertPathTrustManagerParameters)) {
                throw new InvalidAlgorithmParameterException(
                    factoryStrings[2]);
            }
            
            CertPathTrustManagerParameters trustParams = (CertPathTrustManagerParameters)
                parameters;
            
            CertPathParameters certPathParams = trustParams.getParameters();
            
            if (!(certPathParams instanceof PKIXBuilderParameters)) {
                throw new InvalidAlgorithmParameterException(
                    factoryStrings[0]);
            }
            
            PKIXBuilderParameters builderParams = (PKIXBuilderParameters)
                certPathParams;
            
            return new X509TrustManagerImpl(factoryStrings[3], builderParams);
        }

    }

}
