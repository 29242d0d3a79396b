/*
 * Backs an SSL context: construction picks the protocol list from the crypto policy, then
 * engineInit resolves the key manager, the trust manager and a random source. Only after that do
 * the socket factory, server socket factory and engine methods hand out objects built around this
 * instance. Those objects read state back through the package-private getters, so keyManager,
 * trustManager and secureRandom must be set by engineInit before any of them exist. A context
 * built from another shares that context's session store, both session contexts and its protocol
 * array, so sessions cached by one are visible to the other.
 */
package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/** SSLContextSpi implementation backing the SSLContext instances. */
public class SSLContextImpl extends SSLContextSpi {
    private static final Debug debug = Debug.getInstance(xorString(xorChars("")));

    /**
     * False until engineInit completes; the two factory methods and both engine-creating methods
     * throw IllegalStateException while it is false.
     */
    private boolean initialized;
    private X509ExtendedKeyManager keyManager;
    X509TrustManager trustManager;
    private SecureRandom secureRandom;

    private final sessionStore sessionStore;
    private final SessionContextImpl clientSessionContext;
    private final SessionContextImpl serverSessionContext;

	/**
	 * Used by servers always, and by clients whenever sslParameters is null; a context copied from
	 * this one holds the same array reference.
	 */
	String[] enabledProtocols = null;
	/**
	 * Set only in a fresh context when the ProtocolList property is set; it then overrides
	 * enabledProtocols for clients.
	 */
	private SSLParameters sslParameters = null;

    /**
     * Delegates with a null source, which creates new session stores and picks protocols from the
     * policy.
     */
    public SSLContextImpl() {	
		this((SSLContextImpl) null);
    }

    /**
     * Fresh session store and contexts with a caller-given protocol array; sslParameters stays
     * null, so clients and servers both get this array.
     */
    SSLContextImpl(final String[] enabledProtocols) {
        this.sessionStore = new sessionStore();
        this.clientSessionContext = new SessionContextImpl();
        this.serverSessionContext = new SessionContextImpl();
		this.enabledProtocols = enabledProtocols;
    }

    SSLContextImpl(final SSLContextImpl context) {
		if(context == null){
        	this.sessionStore = new sessionStore();
        	this.clientSessionContext = new SessionContextImpl();
        	this.serverSessionContext = new SessionContextImpl();
		
			// Each later check overrides the earlier ones, e.g. a restricted policy with protocol
			// mode 1 ends on REDUCED_PROTOCOLS, and an explicit policy protocol list wins over all
			// of them.
			enabledProtocols = ProtocolVersion.DEFAULT_PROTOCOLS;
			if(CryptoPolicy.isRestricted())
				enabledProtocols = ProtocolVersion.RESTRICTED_PROTOCOLS;
			if(CryptoPolicy.getProtocolMode() == 1
				|| CryptoPolicy.getRestrictionLevel() != 0){
				enabledProtocols = ProtocolVersion.REDUCED_PROTOCOLS;
			}
			if(CryptoPolicy.getProtocolMode() == 2)
				enabledProtocols = new String[]{strings[5], strings[4], strings[6]};

			if(CryptoPolicy.getProtocols() != null)
				enabledProtocols = CryptoPolicy.getProtocols();

			// Client-only override, read back by getEnabledProtocols(true).
			if(ProtocolList.isPropertySet()){
    			sslParameters = new SSLParameters();
    			sslParameters.setProtocols((ProtocolList.forMode(false)).toNameArray());	
			}
		}else{
			// Shared by reference, not copied, and sslParameters is left null here, so a copy
			// gives clients enabledProtocols.
			this.sessionStore = context.sessionStore;
        	this.clientSessionContext = context.clientSessionContext;
        	this.serverSessionContext = context.serverSessionContext;
			this.enabledProtocols = context.enabledProtocols;
		}
	}

	/**
	 * Clients get the property-driven list when one was built; servers always get
	 * enabledProtocols.
	 */
	protected String[] getEnabledProtocols(boolean client){
		if(client && sslParameters != null){
			return sslParameters.getProtocols();
		}else
			return enabledProtocols;
	}

    protected void engineInit(KeyManager[] km,
                              TrustManager[] tm,
                              final SecureRandom sr) throws KeyManagementException {
        // Cleared first so the factory methods refuse this context until every step below has
        // completed.
        initialized = false;

        // A null array means defaults: a factory for the algorithm in strings[7], initialised with
        // no key store. Any failure is swallowed and km stays null, which getX509KeyManager turns
        // into EmptyKeyManager.INSTANCE.
        if (km == null) {
            try {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(strings[7]);
                kmf.init((KeyStore) null, null);
                km = kmf.getKeyManagers();
            } catch (Exception e) {
            }
        }
        this.keyManager = getX509KeyManager(km);

        // Same pattern with the platform's default trust algorithm; on failure tm stays null and
        // getX509TrustManager returns RejectAllTrustManager.INSTANCE.
        if (tm == null) {
            try {	
            	TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            	tmf.init((KeyStore) null);
            	tm = tmf.getTrustManagers();
            } catch (Exception e) {
            }
        }
        this.trustManager = getX509TrustManager(tm);

        this.secureRandom = (sr != null) ? sr : RandomProvider.getSecureRandom();

        if (debug != null && Debug.isOn(strings[8]))
            System.out.println(strings[9]);

        // make sure random generator is properly seeded
        this.secureRandom.nextInt();

        if (debug != null && Debug.isOn(strings[8]))
            System.out.println(strings[10]);

        // Set last, after both managers and the random source are in place.
        initialized = true;
    }

    /**
     * Returns the first element that is an X509TrustManager, wrapping it unless it is already
     * extended. For example, {non-X509, plain X509, extended} yields the plain one wrapped,
     * because the loop stops at the first match. A null or empty array, or one with no match,
     * gives RejectAllTrustManager.INSTANCE.
     */
    private X509TrustManager getX509TrustManager(final TrustManager[] managers) throws KeyManagementException {
        if (managers != null) {
            for (int i = 0; i < managers.length; ++i) {
                if (managers[i] instanceof X509TrustManager) {
					if (debug != null && Debug.isOn(strings[2])) {
						System.out.println(strings[1] + managers[i].getClass().getName());
					}

					return managers[i] instanceof X509ExtendedTrustManager
						? (X509TrustManager) managers[i]
						: new X509TrustManagerWrapper((X509TrustManager) managers[i]);
				}
			}
		}

		return RejectAllTrustManager.INSTANCE;
    }

	/**
	 * Same first-match rule for key managers: an X509ExtendedKeyManager is returned as is, a plain
	 * X509KeyManager is wrapped in X509KeyManagerWrapper, and null, empty or no match gives
	 * EmptyKeyManager.INSTANCE.
	 */
	private X509ExtendedKeyManager getX509KeyManager(final KeyManager[] managers) throws KeyManagementException {
		if (managers != null) {
			for (int i = 0; i < managers.length; ++i) {
				if (managers[i] instanceof X509KeyManager) {
					if (managers[i] instanceof X509ExtendedKeyManager) {
						if (debug != null && Debug.isOn(strings[2])) {
							System.out.println(strings[13] + managers[i].getClass().getName());
						}
						return (X509ExtendedKeyManager) managers[i];
					} else {
						if (debug != null && Debug.isOn(strings[8]))
							System.out.println(strings[11]);

						X509KeyManagerWrapper wrapper = new X509KeyManagerWrapper((X509KeyManager) managers[i]);

						if (debug != null && Debug.isOn(strings[2])) {
							System.out.println(strings[12] + wrapper.getClass().getName());
						}
						return wrapper;
					}
				}
			}
		}

		return EmptyKeyManager.INSTANCE;
	}

    /**
     * Each new factory or engine receives this context and reads the managers, the random source
     * and the session store from it, hence the initialization check.
     */
    protected SSLSocketFactory engineGetSocketFactory() {
        if (!initialized) throw new IllegalStateException(strings[0]);
        return new SSLSocketFactoryImpl(this);
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        if (!initialized)
            throw new IllegalStateException(strings[3]);

        return new SSLServerSocketFactoryImpl(this);
    }

    protected SSLEngine engineCreateSSLEngine() {
        if (!initialized)
            throw new IllegalStateException(strings[0]);

        return new SSLEngineImpl(this);
    }

    protected SSLEngine engineCreateSSLEngine(final String host, final int port) {
        if (!initialized)
            throw new IllegalStateException(strings[0]);

        return new SSLEngineImpl(this, host, port);
    }

    /**
     * The session contexts exist from construction, so these two work before engineInit.
     */
    protected SSLSessionContext engineGetClientSessionContext() {
        return clientSessionContext;
    }

    protected SSLSessionContext engineGetServerSessionContext() {
        return serverSessionContext;
    }

    SecureRandom getSecureRandom() {
        return secureRandom;
    }

    X509ExtendedKeyManager getKeyManager() {
        return keyManager;
    }

    X509TrustManager getTrustManager() {
        return trustManager;
    }

    sessionStore getSessionStore() {
        return sessionStore;
    }

    /**
     * Applies an extra mask to a lone character before xorString; longer inputs pass through
     * unchanged.
     */
    private static char[] xorChars(final String s){
        char[] c = s.toCharArray();
        // a single character gets an extra mask
        if (c.length == 1) {
            c[0]^=0x56;
        }
        return c;
    }

    /**
     * XORs each character in place with one of five masks chosen by index modulo 5, then interns
     * the result.
     */
    private static String xorString(final char[] chars){
        char[] c = chars;
        for(int i = 0; i < c.length; i++){
            switch(i % 5){
                case 0: c[i]^=123; break;
                case 1: c[i]^=6; break;
                case 2: c[i]^=115; break;
                case 3: c[i]^=55; break;
                default: c[i]^=86; break;
            }
        }
        return new String(c).intern();
    }

	/**
	 * Filled once at class load; the indexes used in the methods above refer to positions in this
	 * array.
	 */
	private static final String[] strings;
	static{
		String[] strings_0_ = new String[]{
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars(""))};
		strings = strings_0_;
	}
}
