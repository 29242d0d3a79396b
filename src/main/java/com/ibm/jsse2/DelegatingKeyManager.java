/*
 * Gives the caller's key managers a single X509ExtendedKeyManager view: the constructor picks one
 * delegate, and each alias, chain and key query is forwarded to it. When the array is null or
 * holds no X509KeyManager, the delegate stays null and every method returns null. Engine-based
 * alias choices that the delegate cannot serve also come back as null. This happens either through
 * the AbstractMethodError catch here or, for a wrapped plain manager, through
 * X509ExtendedKeyManager's own engine methods, which return null.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Forwards every call to the first X509 key manager found among the given managers,
 * wrapping a plain X509KeyManager so it can serve as an extended one.
 */
class DelegatingKeyManager extends X509ExtendedKeyManager {
    /**
     * May be null; the wrap notice is printed only when it exists and its option is on.
     */
    private static final Debug debug;
    /**
     * The chosen delegate, assigned at most once by the constructor; null means no usable manager
     * was found.
     */
    private X509ExtendedKeyManager x509KeyManager;
    private static String[] strings;
    
    static {
        (DelegatingKeyManager.strings = new String[2])[0] = decodeString(decodeChars(""));
        DelegatingKeyManager.strings[1] = decodeString(decodeChars(""));
        debug = Debug.getInstance(decodeString(decodeChars("")));
    }
    
    /**
     * Scans in array order and stops at the first X509KeyManager, so any later manager is ignored,
     * even an extended one. Entries of other types are skipped, and a null array leaves the
     * delegate null.
     */
    DelegatingKeyManager(final KeyManager[] keyManagers) {
        for (int i = 0; keyManagers != null && i < keyManagers.length; ++i) {
            if (keyManagers[i] instanceof X509KeyManager) {
                if (keyManagers[i] instanceof X509ExtendedKeyManager) {
                    this.x509KeyManager = (X509ExtendedKeyManager)keyManagers[i];
                    break;
                }
                if (DelegatingKeyManager.debug != null && Debug.isOn(DelegatingKeyManager.strings[1])) {
                    System.out.println(DelegatingKeyManager.strings[0]);
                }
                this.x509KeyManager = new KeyManagerAdapter((X509KeyManager)keyManagers[i]);
                break;
            }
        }
    }
    
    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        if (this.x509KeyManager != null) {
            return this.x509KeyManager.getClientAliases(keyType, issuers);
        }
        return null;
    }
    
    @Override
    public String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket) {
        if (this.x509KeyManager != null) {
            return this.x509KeyManager.chooseClientAlias(keyTypes, issuers, socket);
        }
        return null;
    }
    
    @Override
    public String chooseEngineClientAlias(final String[] keyTypes, final Principal[] issuers, final SSLEngine sslEngine) {
        if (this.x509KeyManager != null) {
            // An AbstractMethodError is raised when the delegate's class has no body for this
            // method at run time. It is mapped to null, the same answer as having no delegate.
            try {
                return this.x509KeyManager.chooseEngineClientAlias(keyTypes, issuers, sslEngine);
            }
            catch (AbstractMethodError abstractMethodError) {
                return null;
            }
        }
        return null;
    }
    
    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        if (this.x509KeyManager != null) {
            return this.x509KeyManager.getServerAliases(keyType, issuers);
        }
        return null;
    }
    
    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        if (this.x509KeyManager != null) {
            return this.x509KeyManager.chooseServerAlias(keyType, issuers, socket);
        }
        return null;
    }
    
    @Override
    public String chooseEngineServerAlias(final String keyType, final Principal[] issuers, final SSLEngine sslEngine) {
        if (this.x509KeyManager != null) {
            try {
                // Uses the same AbstractMethodError-to-null mapping as chooseEngineClientAlias.
                return this.x509KeyManager.chooseEngineServerAlias(keyType, issuers, sslEngine);
            }
            catch (AbstractMethodError abstractMethodError) {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Implements X509KeyManager.getCertificateChain without the annotation. It returns null itself
     * only when there is no delegate; otherwise it returns whatever the delegate gives.
     */
    public X509Certificate[] getCertificateChain(final String alias) {
        if (this.x509KeyManager != null) {
            return this.x509KeyManager.getCertificateChain(alias);
        }
        return null;
    }
    
    public PrivateKey getPrivateKey(final String alias) {
        if (this.x509KeyManager != null) {
            return this.x509KeyManager.getPrivateKey(alias);
        }
        return null;
    }
    
    // First stage of string de-obfuscation: a single-character string gets its character flipped.
    private static char[] decodeChars(final String encoded) {
        final char[] charArray = encoded.toCharArray();
        // A zero-length input is returned unchanged.
        if (charArray.length == 0) return charArray;
        int length;
        do {
            length = charArray.length;
            if (length >= 2) {
                return charArray;
            }
        } while (length == 0);
        charArray[0] ^= '=';
        return charArray;
    }
    
    // Second stage: XOR every character with a repeating five-character key.
    private static String decodeString(final char[] chars) {
        int i = 0;
        if (chars.length > 0) do {
            chars[i] = (char)(chars[i] ^ "$2-E=".charAt(i % 5));
            ++i;
        } while (i < chars.length);
        return new String(chars).intern();
    }
    
    /**
     * Wraps a plain X509KeyManager, and each of its six methods forwards directly with no null
     * check. The engine methods are inherited from X509ExtendedKeyManager. The constructor above
     * passes only an element that passed the instanceof test, so the wrapped manager is never
     * null.
     */
    static class KeyManagerAdapter extends X509ExtendedKeyManager {
        private X509KeyManager keyManager;
        
        KeyManagerAdapter(final X509KeyManager keyManager) {
            this.keyManager = keyManager;
        }
        
        @Override
		public String[] getClientAliases(final String keyType, final Principal[] issuers) {
            return this.keyManager.getClientAliases(keyType, issuers);
        }
        
        @Override
		public String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket) {
            return this.keyManager.chooseClientAlias(keyTypes, issuers, socket);
        }
        
        @Override
		public String[] getServerAliases(final String keyType, final Principal[] issuers) {
            return this.keyManager.getServerAliases(keyType, issuers);
        }
        
        @Override
		public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
            return this.keyManager.chooseServerAlias(keyType, issuers, socket);
        }
        
        @Override
		public X509Certificate[] getCertificateChain(final String alias) {
            return this.keyManager.getCertificateChain(alias);
        }
        
        @Override
		public PrivateKey getPrivateKey(final String alias) {
            return this.keyManager.getPrivateKey(alias);
        }
    }
}
