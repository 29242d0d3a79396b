/*
 * Loads an optional AuthProxy implementation once, during class initialization, and forwards each
 * static call to it. The class name is unmasked first. The class is then loaded and initialized
 * through the bootstrap class loader inside a privileged block. A missing class leaves the proxy
 * null, while an instantiation or access failure becomes an AssertionError that fails class
 * initialization. Callers can test isAvailable. Every forwarding method calls checkAvailable
 * first, so with no proxy each one throws AssertionError instead of reaching a null reference.
 */
package com.ibm.jsse2;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.Principal;
import java.security.PrivilegedAction;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * Static access to an optional {@link AuthProxy} implementation that is
 * loaded by class name when this class is initialized.
 */
public final class ProviderBridge {

    /**
     * Must stay declared above provider: static initializers run in text order, and provider's
     * initializer reads this name.
     */
    private static final String proxyClassName = decodeClassName("");

    private static final AuthProxy provider
            = AccessController.doPrivileged(new PrivilegedAction<AuthProxy>() {
                @Override
                public AuthProxy run() {
                    try {
                        // A null loader selects the bootstrap class loader, and newInstance needs
                        // an accessible no-argument constructor.
                        return (AuthProxy) Class.forName(proxyClassName, true, null).newInstance();
                    } catch (ClassNotFoundException e) {
                        return null;
                    } catch(InstantiationException e) {
                        throw new AssertionError(e);
                    } catch(IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            });

    /**
     * Message for the AssertionError thrown by checkAvailable.
     */
    private static final String errorMessage = decodeString("");

    // Decoded at class initialization but not read anywhere.
    private static final String label = decodeString("");

    private ProviderBridge() {}

    /**
     * Returns true if the proxy implementation could be loaded.
     */
    public static boolean isAvailable() {
        return provider != null;
    }

    private static void checkAvailable() {
        if (provider == null) {
            throw new AssertionError(errorMessage);
        }
    }

    public static Subject getSubject(AccessControlContext acc)
            throws LoginException {
        checkAvailable();
        // Any LoginException from the proxy passes through unchanged.
        return provider.getSubject(acc);
    }

    public static Subject getPrivilegedSubject(AccessControlContext acc)
            throws LoginException {
        checkAvailable();
        return provider.getPrivilegedSubject(acc);
    }

    public static SecretKey[] getSecretKeys(AccessControlContext acc)
            throws LoginException {
        checkAvailable();
        return provider.getSecretKeys(acc);
    }

    public static String getKeyName(SecretKey key) {
        checkAvailable();
        return provider.getKeyName(key);
    }

    public static String getPrincipalName(Principal p) {
        checkAvailable();
        return provider.getPrincipalName(p);
    }

    public static Permission getPermission(String permClass,
            String permName) {
        checkAvailable();
        return provider.getPermission(permClass, permName);
    }

    // Reverses the XOR masking of the messages stored in this class.
    private static String decodeString(String s) {
        char[] ca = s.toCharArray();
        for(int i=0; i<ca.length; i++) {
            switch(i%5) {
            case 0:
                ca[i] ^= (char)10;
                break;
            case 1:
                ca[i] ^= (char)114;
                break;
            case 2:
                ca[i] ^= (char)127;
                break;
            case 3:
                ca[i] ^= (char)101;
                break;
            default:
                ca[i] ^= (char)96;
            }
        }
        return new String(ca).intern();
    }

    // Reverses the XOR masking of the proxy class name.
    private static String decodeClassName(String s) {
        // Uses its own five-key cycle, different from decodeString's, so each masked string must
        // go through the decoder it was masked for.
        char[] ca = s.toCharArray();
        for(int i=0; i<ca.length; i++) {
            switch(i%5) {
            case 0:
                ca[i] ^= (char)67;
                break;
            case 1:
                ca[i] ^= (char)8;
                break;
            case 2:
                ca[i] ^= (char)26;
                break;
            case 3:
                ca[i] ^= (char)34;
                break;
            default:
                ca[i] ^= (char)39;
            }
        }
        return new String(ca).intern();
    }
}
