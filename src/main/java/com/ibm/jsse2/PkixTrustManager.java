package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.AlgorithmChecker2;
import com.ibm.jsse2.util.IdentityChecker;
import com.ibm.jsse2.util.KeyStoreUtil;
import com.ibm.jsse2.util.PKIXChainBuilder;
import com.ibm.jsse2.util.Validator;

final class PkixTrustManager extends X509ExtendedTrustManager implements X509TrustManager {

	private final String algorithm;
	private final Collection<X509Certificate> trustedCerts;
	
	private final PKIXBuilderParameters pkixParams;
	
	private volatile Validator clientValidator;
	private volatile Validator serverValidator;
	
	private static final Debug debug;
	private static final String[] strings;

	static {

		final String[] s = new String[23];
		s[0] = fromCharsXor(toCharsXor(""));
		s[1] = fromCharsXor(toCharsXor(""));
		s[2] = fromCharsXor(toCharsXor(""));
		s[3] = fromCharsXor(toCharsXor(""));
		s[4] = fromCharsXor(toCharsXor(""));
		s[5] = fromCharsXor(toCharsXor(""));
		s[6] = fromCharsXor(toCharsXor(""));
		s[7] = fromCharsXor(toCharsXor(""));
		s[8] = fromCharsXor(toCharsXor(""));
		s[9] = fromCharsXor(toCharsXor(""));
		s[10] = fromCharsXor(toCharsXor(""));
		s[11] = fromCharsXor(toCharsXor(""));
		s[12] = fromCharsXor(toCharsXor(""));
		s[13] = fromCharsXor(toCharsXor(""));
		s[14] = fromCharsXor(toCharsXor(""));
		s[15] = fromCharsXor(toCharsXor(""));
		s[16] = fromCharsXor(toCharsXor(""));
		s[17] = fromCharsXor(toCharsXor(""));
		s[18] = fromCharsXor(toCharsXor(""));
		s[19] = fromCharsXor(toCharsXor(""));
		s[20] = fromCharsXor(toCharsXor(""));
		s[21] = fromCharsXor(toCharsXor(""));
		s[22] = fromCharsXor(toCharsXor(""));
		
		strings = s;
		
		debug = Debug.getInstance(fromCharsXor(toCharsXor("")));
	}
	
	PkixTrustManager(String algorithm, KeyStore ks) throws KeyStoreException {
		this.algorithm = algorithm;
		this.pkixParams = null;
		
		if (ks == null) {
			this.trustedCerts = Collections.emptySet();
		} else {
			trustedCerts = KeyStoreUtil.getTrustedCertificates(ks);
		}
		
		logTrustedCerts();
	}

	PkixTrustManager(String algorithm, PKIXBuilderParameters params) {
		this.algorithm = algorithm;
		this.pkixParams = params;
		
		Validator validator = createValidator(strings[0]);
		
		this.trustedCerts = validator.getTrustedCertificates();
		this.serverValidator = validator;
		
		logTrustedCerts();
	}
	
	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType)
			throws CertificateException {
		validateSocket(chain, authType, null, true);
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType)
			throws CertificateException {
		validateSocket(chain, authType, null, false);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		X509Certificate[] result = new X509Certificate[trustedCerts.size()];
		
		trustedCerts.toArray(result);
		
		return result;
	}
	
	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket)
			throws CertificateException {
		validateSocket(chain, authType, socket, true);
	}
	
	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket socket)
			throws CertificateException {
		validateSocket(chain, authType, socket, false);
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine)
			throws CertificateException {
		validateEngine(chain, authType, engine, true);
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine)
			throws CertificateException {
		validateEngine(chain, authType, engine, false);
	}
	
	/**
	 * Searches for the correct chain validator to use, creating
	 * the validator if it is not yet created
	 */
	private Validator selectValidator(final X509Certificate[] chain,
			final String authType, final boolean isClient) {
		if (chain == null || chain.length == 0) {
			throw new IllegalArgumentException(strings[9]);
		}

		if (authType == null || authType.length() == 0) {
			throw new IllegalArgumentException(strings[8]);
		}
		
		Validator validator = null;
		
		if (isClient) {
			validator = clientValidator;
			if (validator == null) {
				synchronized (this) {
					validator = clientValidator;
					if (validator == null) {
						validator = createValidator(strings[10]);
						clientValidator = validator;
					}
				}
			}
		} else {
			validator = serverValidator;
			if (validator == null) {
				synchronized (this) {
					validator = serverValidator;
					if (validator == null) {
						validator = createValidator(strings[0]);
						serverValidator = validator;
					}
				}
			}
		}
		
		return validator;
	}
	
	private void validateSocket(final X509Certificate[] chain, final String authType,
			final Socket socket, final boolean isClient)
					throws CertificateException {
		Validator validator = selectValidator(chain, authType, isClient);
		AlgorithmConstraints constraints = null;
		
		if (socket != null
				&& socket.isConnected()
				&& socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			
			SSLSession session =  sslSocket.getHandshakeSession();
			
			if (session == null) {
				throw new CertificateException(strings[1]);
			}
			
			String algo = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
			
			if (algo != null && algo.length() != 0) {
				checkIdentity(session.getPeerHost(), chain[0], algo);
			}
			
			ProtocolVersion protocol = ProtocolVersion.of(session.getProtocol());
			
			if (protocol.value >= ProtocolVersion.TLS12.value) {
				if (session instanceof ExtendedSSLSession) {
					ExtendedSSLSession extSession = (ExtendedSSLSession) session;
					
					String[] supportedSignatureAlgorithms = extSession.getLocalSupportedSignatureAlgorithms();
					
					constraints = new JsseAlgorithmConstraints(sslSocket, supportedSignatureAlgorithms, false);
				} else {
					constraints = new JsseAlgorithmConstraints(sslSocket, false);
				}
			} else {
				constraints = new JsseAlgorithmConstraints(sslSocket, false);
			}
		}
		
		X509Certificate[] trustedChain = null;
		
		if (isClient) {
			trustedChain = runValidation(validator, chain, constraints, null);
		} else {
			trustedChain = runValidation(validator, chain, constraints, authType);
		}
		
		checkAlgorithms(trustedChain, constraints);
		
		if (debug != null && Debug.isOn(strings[2])) {
			System.out.println(strings[3]);
			System.out.println(trustedChain[trustedChain.length - 1]);
		}
	}
	
	private void validateEngine(final X509Certificate[] chain, final String authType,
			final SSLEngine engine, final boolean isClient)
					throws CertificateException {
		Validator validator = selectValidator(chain, authType, isClient);
		AlgorithmConstraints constraints = null;
		
		if (engine != null) {
			SSLSession session = engine.getHandshakeSession();
			
			if (session == null) {
				throw new CertificateException(strings[1]);
			}
			
			String algo = engine.getSSLParameters().getEndpointIdentificationAlgorithm();
			
			if (algo != null && algo.length() != 0) {
				checkIdentity(session.getPeerHost(), chain[0], algo);
			}
			
			ProtocolVersion protocol = ProtocolVersion.of(session.getProtocol());
			
			if (protocol.value >= ProtocolVersion.TLS12.value) {
				if (session instanceof ExtendedSSLSession) {
					ExtendedSSLSession extSession = (ExtendedSSLSession) session;
					
					String[] supportedSignatureAlgorithms = extSession.getLocalSupportedSignatureAlgorithms();
					
					constraints = new JsseAlgorithmConstraints(engine, supportedSignatureAlgorithms, false);
				} else {
					constraints = new JsseAlgorithmConstraints(engine, false);
				}
			} else {
				constraints = new JsseAlgorithmConstraints(engine, false);
			}
		}
		
		X509Certificate[] trustedChain = null;
		
		if (isClient) {
			trustedChain = runValidation(validator, chain, constraints, null);
		} else {
			trustedChain = runValidation(validator, chain, constraints, authType);
		}
		
		checkAlgorithms(trustedChain, constraints);
		
		if (debug != null && Debug.isOn(strings[2])) {
			System.out.println(strings[3]);
			System.out.println(trustedChain[trustedChain.length - 1]);
		}
	}
	
	private void logTrustedCerts() {
		
		if (debug != null && Debug.isOn(strings[2])) {
			for (X509Certificate cert : trustedCerts) {
				System.out.println(strings[18]);
				System.out.println(strings[19] + cert.getSubjectX500Principal());
				System.out.println(strings[20] + cert.getIssuerX500Principal());
				System.out.println(strings[17] + cert.getPublicKey().getAlgorithm()
						+ strings[22] + cert.getSerialNumber().toString(16));
				System.out.println(strings[16] + cert.getNotBefore() + strings[21] + cert.getNotAfter());
				System.out.println();
			}
		}
	}
	
	private Validator createValidator(String validatorType) {
		Validator validator;

		if (pkixParams == null) {
			validator = Validator.getInstance(algorithm, validatorType, trustedCerts);
			
			if (validator instanceof PKIXChainBuilder) {
				PKIXChainBuilder chainBuilder = (PKIXChainBuilder) validator;
			}
		} else {
			validator = Validator.getInstance(algorithm, validatorType, pkixParams);
		}
		
		return validator;
	}
	
	private static X509Certificate[] runValidation(Validator validator,
			X509Certificate[] chain, AlgorithmConstraints constraints,
			String authType) throws CertificateException {
				return validator.validate(chain, null, constraints, authType);
	}
	
	static void checkIdentity(String hostname, X509Certificate cert, String algo) throws CertificateException {
		if (algo == null || algo.length() == 0) {
			// if null or zero length, skip.
			return;
		}
		
		if (hostname != null && hostname.startsWith("") && hostname.endsWith("")) {
			hostname = hostname.substring(1, hostname.length() - 1);
		}

		if (algo.equalsIgnoreCase(strings[4])) {
			IdentityChecker checker = IdentityChecker.getInstance((byte) 1);
			
			checker.match(hostname, cert);
		} else if (algo.equalsIgnoreCase(strings[5])
				|| algo.equalsIgnoreCase(strings[7])) {
			IdentityChecker checker = IdentityChecker.getInstance((byte) 2);
			
			checker.match(hostname, cert);
		} else {
			throw new CertificateException(strings[6] + algo);
		}
	}
	
	private void checkAlgorithms(final X509Certificate[] trustedChain,
			final AlgorithmConstraints constraints) throws CertificateException {
		
		if (trustedChain.length == 1) {
			return;
		}
		
		// every certificate of the chain except the last one
		X509Certificate[] peerCerts = new X509Certificate[trustedChain.length-1];
		
		for (int i = 0; i < trustedChain.length - 1; i++) {
			peerCerts[i] = trustedChain[i];
		}		
				
		if (CryptoPolicy.getPolicyLevel() == 1) {
			// Validate according to SP 800-131A Publication Strict
			if (!AlgorithmChecker2.checkChain(peerCerts, AlgorithmChecker2.ConstraintSuite.SP800_131_STRICT, constraints)) {
				if (debug != null && Debug.isOn(strings[2])) {
					System.out.println(strings[11]);
				}
				
				throw new CertificateException(strings[12]);
			}
		} else if (CryptoPolicy.getPolicyLevel() == 2) {
			// Validate according to SP 800-131A Publication Transition
			if (!AlgorithmChecker2.checkChain(peerCerts, AlgorithmChecker2.ConstraintSuite.SP800_131_TRANS, constraints)) {
				if (debug != null && Debug.isOn(strings[2])) {
					System.out.println(strings[13]);
				}
				
				throw new CertificateException(strings[15]);
			}
		} else if (CryptoPolicy.getSuiteBMode() != 0) {
			switch (CryptoPolicy.getSuiteBMode()) { 
			case 1:
				// Validate according to Suite B 128-bit security level
				// Validate according to Suite B 192-bit security level
				if (!(AlgorithmChecker2.checkChain(peerCerts, AlgorithmChecker2.ConstraintSuite.SUITEB_128, constraints)
						|| AlgorithmChecker2.checkChain(peerCerts, AlgorithmChecker2.ConstraintSuite.SUITEB_192, null))) {
					if (debug != null && Debug.isOn(strings[2])) {
						debug.println(strings[14]);
					}
					
					throw new CertificateException(strings[14]);
				}
				
				break;
			case 2:
				// Validate according to Suite B 192-bit security level
				if (!AlgorithmChecker2.checkChain(peerCerts, AlgorithmChecker2.ConstraintSuite.SUITEB_192, constraints)) {
					if (debug != null && Debug.isOn(strings[2])) {
						debug.println(strings[14]);
					}
					
					throw new CertificateException(strings[14]);
				}
				
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Prepares an encoded string for decoding; only single-character
	 * strings are altered here
	 */
	private static char[] toCharsXor(String str) {
		char[] cArr = str.toCharArray();
		
		if (cArr.length < 2) {
			if (cArr.length == 0) return cArr;
			cArr[0] = (char) ((int) cArr[0] ^ '\u0010');
		}
		return cArr;
	}

	/**
	 * Returns a new interned string decoded from the characters
	 * prepared by {@link #toCharsXor}
	 */
	private static String fromCharsXor(char[] cArr) {
		if (cArr.length <= 1) {
			for (int i = 0; i < cArr.length; ++i) {
				switch (i % 5) {
				case 0:
					cArr[i] = (char) ((int) cArr[i] ^ 'X');
					break;
				case 1:
					cArr[i] = (char) ((int) cArr[i] ^ '\u0003');
					break;
				case 2:
					cArr[i] = (char) ((int) cArr[i] ^ '/');
					break;
				case 3:
					cArr[i] = (char) ((int) cArr[i] ^ 'Q');
					break;
				default:
					cArr[i] = (char) ((int) cArr[i] ^ '\u0010');
					break;
				}
			}
			return new String(cArr).intern();
		}
		
		for(int k = 0; k < cArr.length; ++k) {
			switch (k % 5) {
			case 0:
				cArr[k] = (char) ((int) cArr[k] ^ 'X');
				break;
			case 1:
				cArr[k] = (char) ((int) cArr[k] ^ '\u0003');
				break;
			case 2:
				cArr[k] = (char) ((int) cArr[k] ^ '/');
				break;
			case 3:
				cArr[k] = (char) ((int) cArr[k] ^ 'Q');
				break;
			default:
				cArr[k] = (char) ((int) cArr[k] ^ '\u0010');
				break;
			}
		}
		return String.valueOf(cArr).intern();
	}
}
