/*
 * Implements the SSLContextSpi provider layer by holding the key manager, trust manager, random
 * source, session contexts and protocol list that socket factories and engines read back through
 * the package getters. engineInit must complete before any factory or engine is created; until
 * then those methods throw IllegalStateException. A fresh context derives its protocol list from
 * CryptoPolicy, with later checks overriding earlier ones. A context built from an existing one
 * shares that context's session cache, both session contexts and its protocol array.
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

import com.ibm.jsse2.DelegatingKeyManager.KeyManagerAdapter;

/*
 * SSLContextImpl is a thin layer exposing the required javax.net.ssl interface.
 * It holds the key manager, trust manager, random source, session caches
 * and protocol list of a context.
 */
public class SSLContextImpl extends SSLContextSpi {

	private SecureRandom random;
	private X509ExtendedKeyManager keyManager;
	X509TrustManager trustManager;
	private static final Debug debug;

	private final SessionCache sessionCache;
	private final SessionContextImpl clientSessionContext;
	private final SessionContextImpl serverSessionContext;
	private boolean initialized;
	String protocols[] = null;

	/**
	 * Set only by the fresh-context constructor when ProtocolList.isConfigured(); getProtocols
	 * prefers it for starting clients.
	 */
	private SSLParameters sslParameters = null;

	/**
	 * Passing null makes the copying constructor build new caches and a policy-derived protocol
	 * list.
	 */
	public SSLContextImpl() {
		this((SSLContextImpl)null);
	}

	/**
	 * Uses the caller's array as is, with no copy, and leaves sslParameters null.
	 */
	SSLContextImpl(String[] protocols) {
		sessionCache = new SessionCache();
		clientSessionContext = new SessionContextImpl();
		serverSessionContext = new SessionContextImpl();
		this.protocols = protocols;
	}

	SSLContextImpl(SSLContextImpl existing) {
		if (existing == null) {
			sessionCache = new SessionCache();
			clientSessionContext = new SessionContextImpl();
			serverSessionContext = new SessionContextImpl();
			// Each later check overwrites the earlier result: with strict policy and policy level
			// 1, the list ends as REDUCED_PROTOCOLS, and a non-null configuredProtocols()
			// overrides all of them.
			this.protocols = ProtocolVersion.DEFAULT_PROTOCOLS;
			if (CryptoPolicy.isStrict()) {
				this.protocols = ProtocolVersion.RESTRICTED_PROTOCOLS;
			}

			if (CryptoPolicy.getPolicyLevel() == 1
					|| CryptoPolicy.getSuiteBMode() != 0) {
				this.protocols = ProtocolVersion.REDUCED_PROTOCOLS;
			}

			if (CryptoPolicy.getPolicyLevel() == 2) {
				this.protocols = new String[] { strings[1],
						strings[2],
						strings[0] };
			}
			// OVERRIDE...

			if (CryptoPolicy.configuredProtocols() != null) {
				this.protocols = CryptoPolicy.configuredProtocols();
			}

			if (ProtocolList.isConfigured()) {
				sslParameters = new SSLParameters();
				sslParameters.setProtocols(ProtocolList.select(false).getNames());
			}
		} else {
			// share the caches and protocol list of the existing context
			this.sessionCache = existing.sessionCache;

			this.clientSessionContext = existing.clientSessionContext;

			this.serverSessionContext = existing.serverSessionContext;
			// sslParameters is not taken from the existing context, so getProtocols always returns
			// this shared array here.
			this.protocols = existing.protocols;
		}
	}


	/*
	 * Returns the protocol list of the context; when the flag is set and
	 * SSLParameters were configured, their list is returned instead.
	 * It does not make a defensive copy
	 * of the list (or of the list elements).
	 */
	protected String[] getProtocols(final boolean startingClient) {
		// Only a starting client with configured SSLParameters gets their list; every other caller
		// gets the context's own array.
		if (startingClient && sslParameters != null) {
			return sslParameters.getProtocols();
		} else {
			return this.protocols;
		}
	}

	@Override
	protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
		// Cleared first so that if a later step throws, factory and engine creation stays refused
		// until a call completes.
		initialized = false;

		// A null array is replaced by a default factory initialized with no key store and no
		// password. Any failure is swallowed, leaving km null, so selectKeyManager falls back to
		// EmptyKeyManager.INSTANCE.
		if (km == null) {
			try {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(strings[4]);
				kmf.init((KeyStore)null, null);
				km = kmf.getKeyManagers();
			} catch (Exception e) {
				// ignore, fall through
			}
		}
		keyManager = selectKeyManager(km);

		// As with key managers, a failure leaves tm null and selectTrustManager then returns
		// FailingTrustManager.INSTANCE.
		if (tm == null) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore)null);
				tm = tmf.getTrustManagers();
			} catch (Exception e) {
			}
		}
		trustManager = selectTrustManager(tm);

		if (sr == null) {
			sr = CryptoUtil.getSecureRandom();
		}
		random = sr;

		if (debug != null && Debug.isOn(strings[6])) {
			System.out.println(strings[5]);
		}

		// exercise the random source once before use
		random.nextInt();
		if (debug != null && Debug.isOn(strings[6])) {
			System.out.println(strings[3]);
		}
		initialized = true;
	}

	/**
	 * The first X509TrustManager wins, and non-X509 entries are skipped. Extended managers are
	 * returned as is, while plain ones are wrapped in a TrustManagerAdapter; for example, [other,
	 * plainX509, extended] yields an adapter around plainX509.
	 */
	private X509TrustManager selectTrustManager(TrustManager[] tm) throws KeyManagementException {
		for (int i = 0; tm != null && i < tm.length; i++) {
			if (tm[i] instanceof X509TrustManager) {
				if (debug != null && Debug.isOn(strings[7])) {
					System.out.println(strings[8] + tm[i].getClass().getName());
				}

				if (tm[i] instanceof X509ExtendedTrustManager) {
					return (X509TrustManager)tm[i];
				} else {
					return new TrustManagerAdapter((X509TrustManager)tm[i]);
				}
			}
		}

		return FailingTrustManager.INSTANCE;
	}

	/**
	 * The first X509KeyManager wins, and the rest of the array is ignored. A plain X509KeyManager
	 * is wrapped in a KeyManagerAdapter so callers always get the extended type, and a null or
	 * unmatched array yields EmptyKeyManager.INSTANCE.
	 */
	private X509ExtendedKeyManager selectKeyManager(KeyManager[] km) throws KeyManagementException {
		for (int i = 0; km != null && i < km.length; i++) {
			KeyManager k = km[i];
			if (k instanceof X509KeyManager) {
				if (k instanceof X509ExtendedKeyManager) {
					if (debug != null && Debug.isOn(strings[7])) {
						System.out.println(strings[12] + k.getClass().getName());
					}
					return (X509ExtendedKeyManager)k;
				} else {
					if (debug != null && Debug.isOn(strings[6])) {
						System.out.println(strings[11]);
					}
					KeyManagerAdapter adapter = new KeyManagerAdapter((X509KeyManager)k);
					if (debug != null && Debug.isOn(strings[7])) {
						System.out.println(strings[13] + adapter.getClass().getName());
					}
					return adapter;
				}
			}
		}
		return EmptyKeyManager.INSTANCE;
	}

	/*
	 * Create new socket factory. Verify initialization state
	 * 
	 */
	@Override
	protected SSLSocketFactory engineGetSocketFactory() {
		if (!initialized)
			throw new IllegalStateException(strings[9]);
		// The factory receives this context and reads its managers and random source through the
		// getters below.
		return new SSLSocketFactoryImpl(this);
	}

	/*
	 * Create new server socket factory. Verify initialization state
	 * 
	 */
	@Override
	protected SSLServerSocketFactory engineGetServerSocketFactory() {
		if (!initialized)
			throw new IllegalStateException(strings[10]);
		return new SSLServerSocketFactoryImpl(this);
	}

	/*
	 * Create new SSLEngine
	 */

	@Override
	protected SSLEngine engineCreateSSLEngine() {
		if (!initialized)
			throw new IllegalStateException(strings[9]);
		return new SSLEngineImpl(this);
	}

	@Override
	protected SSLEngine engineCreateSSLEngine(String host, int port) {
		if (!initialized) {
			throw new IllegalStateException(strings[9]);
		}
		return new SSLEngineImpl(this,host, port);
	}

	@Override
	protected SSLSessionContext engineGetClientSessionContext() {
		// Created or shared in the constructor, so it is available even before engineInit.
		return clientSessionContext;
	}

	@Override
	protected SSLSessionContext engineGetServerSessionContext() {
		return serverSessionContext;
	}

	// other internal methods

	// Get the SecureRandom object
	SecureRandom getRandom() {
		// Null until engineInit has run, as is getKeyManager's result.
		return random;
	}

	// Get the KeyManager
	X509ExtendedKeyManager getKeyManager() {
		return keyManager;
	}

	// Get the TrustManager
	X509TrustManager getTrustManager() {
		return trustManager;
	}

	// get the SessionCache
	SessionCache getSessionCache() {
		return sessionCache;
	}



	/**
	 * Filled together with debug by the static initializer, and indexed by fixed positions
	 * throughout the class.
	 */
	private static final String[] strings;
	static {
		String[] s = new String[14];
		s[0] = decode(toChars(""));
		s[1] = decode(toChars(""));
		s[2] = decode(toChars(""));
		s[3] = decode(toChars(""));
		s[4] = decode(toChars(""));
		s[5] = decode(toChars(""));
		s[6] = decode(toChars(""));
		s[7] = decode(toChars(""));
		s[8] = decode(toChars(""));
		s[9] = decode(toChars(""));
		s[10] = decode(toChars(""));
		s[11] = decode(toChars(""));
		s[12] = decode(toChars(""));
		s[13] = decode(toChars(""));
		strings = s;

		debug = Debug.getInstance(decode(toChars("")));
	}

	// A single-character string gets its first char masked before decoding.
	private static char[] toChars(String s) {
		// Arrays of two or more chars, and empty ones, pass through unchanged; a single char is
		// XORed with 0x3c before decode applies its own mask.
		char[] chars = s.toCharArray();
		if (chars.length >= 2) {
			return chars;
		}
		if (chars.length == 0) {
			return chars;
		}
		chars[0] ^= 0x3c;
		return chars;
	}

	/**
	 * XORs each char with a mask chosen by position modulo 5 (7, 79, 65, 16, 60), so index 6 uses
	 * 79; the length guard skips empty arrays, and the result is interned.
	 */
	private static String decode(char[] chars) {
		int i = 0;
		if (chars.length > 0) do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 7;
				break;
			case 1:
				mask = 79;
				break;
			case 2:
				mask = 65;
				break;
			case 3:
				mask = 16;
				break;
			default:
				mask = 60;
				break;
			}
			chars[i] ^= mask;
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
