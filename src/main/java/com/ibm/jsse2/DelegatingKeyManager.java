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
    private static final Debug debug;
    private X509ExtendedKeyManager x509KeyManager;
    private static String[] strings;
    
    static {
        (DelegatingKeyManager.strings = new String[2])[0] = decodeString(decodeChars(""));
        DelegatingKeyManager.strings[1] = decodeString(decodeChars(""));
        debug = Debug.getInstance(decodeString(decodeChars("")));
    }
    
    DelegatingKeyManager(final KeyManager[] array) {
        for (int n = 0; array != null && n < array.length; ++n) {
            if (array[n] instanceof X509KeyManager) {
                if (array[n] instanceof X509ExtendedKeyManager) {
                    this.x509KeyManager = (X509ExtendedKeyManager)array[n];
                    break;
                }
                if (DelegatingKeyManager.debug != null && Debug.isOn(DelegatingKeyManager.strings[1])) {
                    System.out.println(DelegatingKeyManager.strings[0]);
                }
                this.x509KeyManager = new KeyManagerAdapter((X509KeyManager)array[n]);
                break;
            }
        }
    }
    
    @Override
    public String[] getClientAliases(final String s, final Principal[] array) {
        if (this.x509KeyManager != null) {
            return this.x509KeyManager.getClientAliases(s, array);
        }
        return null;
    }
    
    @Override
    public String chooseClientAlias(final String[] array, final Principal[] array2, final Socket socket) {
        if (this.x509KeyManager != null) {
            return this.x509KeyManager.chooseClientAlias(array, array2, socket);
        }
        return null;
    }
    
    @Override
    public String chooseEngineClientAlias(final String[] array, final Principal[] array2, final SSLEngine sslEngine) {
        if (this.x509KeyManager != null) {
            try {
                return this.x509KeyManager.chooseEngineClientAlias(array, array2, sslEngine);
            }
            catch (AbstractMethodError abstractMethodError) {
                return null;
            }
        }
        return null;
    }
    
    @Override
    public String[] getServerAliases(final String s, final Principal[] array) {
        if (this.x509KeyManager != null) {
            return this.x509KeyManager.getServerAliases(s, array);
        }
        return null;
    }
    
    @Override
    public String chooseServerAlias(final String s, final Principal[] array, final Socket socket) {
        if (this.x509KeyManager != null) {
            return this.x509KeyManager.chooseServerAlias(s, array, socket);
        }
        return null;
    }
    
    @Override
    public String chooseEngineServerAlias(final String s, final Principal[] array, final SSLEngine sslEngine) {
        if (this.x509KeyManager != null) {
            try {
                return this.x509KeyManager.chooseEngineServerAlias(s, array, sslEngine);
            }
            catch (AbstractMethodError abstractMethodError) {
                return null;
            }
        }
        return null;
    }
    
    public X509Certificate[] getCertificateChain(final String s) {
        if (this.x509KeyManager != null) {
            return this.x509KeyManager.getCertificateChain(s);
        }
        return null;
    }
    
    public PrivateKey getPrivateKey(final String s) {
        if (this.x509KeyManager != null) {
            return this.x509KeyManager.getPrivateKey(s);
        }
        return null;
    }
    
    // First stage of string de-obfuscation: a single-character string gets its character flipped.
    private static char[] decodeChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 0) return charArray;
        int n;
        do {
            n = charArray.length;
            if (n >= 2) {
                return charArray;
            }
        } while (n == 0);
        final int n2 = 0;
        charArray[n2] ^= '=';
        return charArray;
    }
    
    // Second stage: XOR every character with a repeating five-character key.
    private static String decodeString(final char[] array) {
        int n = 0;
        if (array.length > 0) do {
            array[n] = (char)(array[n] ^ "$2-E=".charAt(n % 5));
            ++n;
        } while (n < array.length);
        return new String(array).intern();
    }
    
    static class KeyManagerAdapter extends X509ExtendedKeyManager {
        private X509KeyManager keyManager;
        
        KeyManagerAdapter(final X509KeyManager keyManager) {
            this.keyManager = keyManager;
        }
        
        @Override
		public String[] getClientAliases(final String s, final Principal[] array) {
            return this.keyManager.getClientAliases(s, array);
        }
        
        @Override
		public String chooseClientAlias(final String[] array, final Principal[] array2, final Socket socket) {
            return this.keyManager.chooseClientAlias(array, array2, socket);
        }
        
        @Override
		public String[] getServerAliases(final String s, final Principal[] array) {
            return this.keyManager.getServerAliases(s, array);
        }
        
        @Override
		public String chooseServerAlias(final String s, final Principal[] array, final Socket socket) {
            return this.keyManager.chooseServerAlias(s, array, socket);
        }
        
        @Override
		public X509Certificate[] getCertificateChain(final String s) {
            return this.keyManager.getCertificateChain(s);
        }
        
        @Override
		public PrivateKey getPrivateKey(final String s) {
            return this.keyManager.getPrivateKey(s);
        }
    }
}
