/*
 * Creates SSLContext objects for the built-in provider. getInstance checks the protocol name by
 * building a ProtocolList, then backs the context either with an SSLContextImpl for that one
 * protocol or with an SPI class loaded by name. The overloads that take a provider accept only the
 * built-in provider and otherwise fail. init and both createProtoSSLEngine methods cast the SPI to
 * SSLContextImpl, and each engine is a new ConnectionContext that shares that SPI.
 */
package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.TrustManager;

/**
 * Entry point of the IBMJSSE2 provider for obtaining SSL contexts and
 * creating ProtoSSLEngine instances from them.
 */
public class SSLContext{
    /**
	 *  The provider this SSLContext belongs to
	 */
	private static final Provider defaultProvider;

	/**
	 * The SSLContextSPI object for this SSLContext
	 */
	private SSLContextSpi contextSpi;
	
	/**
	 * Protocol for this SSLContext instance
	 */
	private String protocol;
	
	/**
	 * Message texts built once in the static initializer by XOR with a rotating five-value key.
	 */
	private static final String[] strings;
	
	static {
		String[] encoded = { "", "", "", "", "", "" };
		String decoded [] = new String[6];
		for (int index = 0; index < decoded.length; index++) {
			char[] toDecode = encoded[index].toCharArray();
			int offset = 0;
			// XOR every character with a rotating five-value key
			if (toDecode.length > 0) do {
				int mask;
				switch (offset % 5) {
					case 0:
						mask = 127;
						break;
					case 1:
						mask = 52;
						break;
					case 2:
						mask = 120;
						break;
					case 3:
						mask = 104;
						break;
					default:
						mask = 16;
						break;
				}
				toDecode[offset] = (char) (toDecode[offset] ^ mask);
				offset++;
			} while (offset < toDecode.length);
			decoded[index] = new String(toDecode).intern();
		}
		strings = decoded;
		// One provider instance is created at class load; every context reports it, and its name
		// is used to check requested providers.
		defaultProvider = new IBMJSSEProvider2();
	}

    public static SSLContext getInstance(String protocol)
            throws NoSuchAlgorithmException {
        String transform = strings[2];
        boolean instantiateByClassName = true;

        if (transform == null) {
            throw new NoSuchAlgorithmException(protocol + strings[1]);
        }
        SSLContext context = new SSLContext();

        try {
            // The ProtocolList is built only as a check; an IllegalArgumentException from it
            // becomes a NoSuchAlgorithmException, with extra detail when verbose debugging is on.
            new ProtocolList(new String[] {protocol});
        } 
        catch (IllegalArgumentException exception) {
            String str = "";

            if (SSLDebugFlags.isVerbose()) {
                str = strings[0];
            }
            throw new NoSuchAlgorithmException(protocol + strings[3] + str);
        }
        context.protocol = protocol;

        if (transform.equals(strings[2])) {
            instantiateByClassName = false;
            // Default path: the context is backed by an SSLContextImpl for the single requested
            // protocol.
            context.contextSpi = new SSLContextImpl(new String[] {protocol});
        }
        if (instantiateByClassName) {
            try {
                context.contextSpi = (SSLContextSpi) Class.forName(transform).newInstance();
            } catch (Exception exception) {
                throw new NoSuchAlgorithmException(protocol + strings[1]);
            }
        }
        return context;
    }

    public static SSLContext getInstance(String protocol, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // A null provider name falls through to the default lookup; any name other than the
        // built-in provider's fails.
        if ((provider != null) && !provider.equals(defaultProvider.getName())) {
            throw new NoSuchProviderException(provider);
        }
        return getInstance(protocol);
    }

    public static SSLContext getInstance(String protocol, Provider provider)
            throws NoSuchAlgorithmException {
        // A null Provider object is an argument error, while a matching name delegates to the
        // single-argument lookup.
        if (provider == null) {
            throw new IllegalArgumentException(strings[5]);
        }
        if (provider.getName() == defaultProvider.getName()) {
            return getInstance(protocol);
        }
        throw new IllegalArgumentException(strings[4]);
    }

    public final String getProtocol() {
        return protocol;
    }

    public final Provider getProvider() {
        return defaultProvider;
    }

    /**
     * Passes the key managers, trust managers and randomness straight to the implementation's
     * engineInit.
     */
    public final void init(KeyManager[] keyManagers,
            TrustManager[] trustManagers, SecureRandom secureRandom)
            throws KeyManagementException {
        ((SSLContextImpl) contextSpi).engineInit(keyManagers, trustManagers, secureRandom);
    }

    /**
     * Each call creates a new ConnectionContext over the same context implementation.
     */
    public ProtoSSLEngine createProtoSSLEngine() {
        return new ConnectionContext((SSLContextImpl)contextSpi);
    }

    /**
     * Same as the no-argument form, with the peer host and port also passed to the
     * ConnectionContext.
     */
    public ProtoSSLEngine createProtoSSLEngine(String peerHost, int peerPort) {
        return new ConnectionContext((SSLContextImpl)contextSpi, peerHost, peerPort);
    }
    
}
