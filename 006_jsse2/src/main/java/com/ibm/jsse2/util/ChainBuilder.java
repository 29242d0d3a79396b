package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.cert.PKIXExtendedParameters;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;
import sun.security.action.GetPropertyAction;

/**
 * A <code>TrustValidator</code> that checks X.509 certificate chains against a
 * set of trusted certificates using the PKIX validation and building
 * algorithms.
 *
 * <p> Chains that reach a trusted certificate, or a certificate whose subject
 * and public key belong to a trusted certificate, are validated directly.
 * Other chains are handed to a <code>CertPathBuilder</code>.
 */
public final class ChainBuilder extends TrustValidator {
	/** Revocation setting read from a system property. */
	private static final boolean revocationEnabled;

	private static final boolean defaultRevocationFlag = true;
	private static final boolean skipCaConstraints;

	/**
	 * The trusted certificates.
	 */
	private final Set<X509Certificate> trustedCerts;

	/**
	 * The trust anchors to check against.
	 */
	private final PKIXBuilderParameters builderParams;

	/**
	 * Length of the chain last handed to the validator, or -1.
	 */
	private int pathLength = -1;

	/**
	 * The public keys of the trusted certificates, by subject.
	 */
	private final Map<X500Principal, List<PublicKey>> keysBySubject;

	/**
	 * An X.509 certificate factory object used to build a <code>CertPath</code>
	 * object from the specified chain.
	 */
	private final CertificateFactory certFactory;

	/**
	 * Must the last certificate of a chain be signed by a trusted key?
	 */
	private final boolean anchorsOnly;

	private static final String[] STRINGS;

	static {
		final String[] strings = new String[21];
		new Object() {
			/** XOR mask for position i of an encoded string. */
			int mask(int i) {
				switch (i % 5) {
					case 0:
						return 124;
					case 1:
						return 83;
					case 2:
						return 4;
					case 3:
						return 33;
					default:
						return 99;
				}
			}

			void reveal() {
				final String[] _cstr = strings;
				char[] b;

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[0] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[1] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[2] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[3] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[4] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[5] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[6] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[7] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[8] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[9] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[10] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[11] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[12] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[13] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[14] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[15] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[16] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[17] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[18] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[19] = new String(b).intern();

				b = "".toCharArray();
				for (int i = 0; i < b.length; i++) {
					b[i] = (char) (b[i] ^ mask(i));
				}

				_cstr[20] = new String(b).intern();
			}
		}.reveal();
		STRINGS = strings;
		revocationEnabled = (Boolean) AccessController.doPrivileged(new GetBooleanAction(STRINGS[20]));

		skipCaConstraints = readSkipProperty();
	}

	private static boolean readSkipProperty() {
		final String STRINGS[] = ChainBuilder.STRINGS;
		final String prop = GetPropertyAction.privilegedGetProperty(STRINGS[17]);
		return prop != null && (prop.isEmpty() || (prop.equalsIgnoreCase(STRINGS[16])));
	}

	/**
	 * Constructor with a list of trusted certificates and optionally a variant
	 * for the PKIX validation and building algorithms.
	 */
	ChainBuilder(String variant, Collection<X509Certificate> trustedCerts) {
		super(STRINGS[1], variant);
		if (trustedCerts instanceof Set<?>) {
			this.trustedCerts = (Set<X509Certificate>) trustedCerts;
		} else {
			this.trustedCerts = new HashSet<X509Certificate>(trustedCerts);
		}

		final HashSet<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
		for (final X509Certificate anchor : trustedCerts) {
			trustAnchors.add(new TrustAnchor(anchor, null)); //null = nameConstraints
		}

		try {
			builderParams = new PKIXBuilderParameters(trustAnchors, null);
		} catch (final InvalidAlgorithmParameterException ex) {
			throw new RuntimeException(STRINGS[14] + ex.toString(), ex);
		}

		configureRevocation(variant);

		keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
		for (final X509Certificate cert : trustedCerts) {
			final X500Principal subject = cert.getSubjectX500Principal();
			List<PublicKey> keys;
			if (keysBySubject.containsKey(subject)) {
				keys = keysBySubject.get(subject);
			} else {
				keys = new ArrayList<PublicKey>();
				keysBySubject.put(subject, keys);
			}
			keys.add(cert.getPublicKey());
		}

		try {
			certFactory = CertificateFactory.getInstance(STRINGS[9], STRINGS[11]);
		} catch (final CertificateException ex) {
			throw new RuntimeException(STRINGS[12], ex);
		} catch (final NoSuchProviderException ex) {
			throw new RuntimeException(STRINGS[13], ex);
		}
		anchorsOnly = variant.equals(STRINGS[10]);
	}

	/**
	 * OVERLOAD Constructor with PKIXBuilderParameters.
	 */
	ChainBuilder(String variant, PKIXBuilderParameters builderParams) {
		super(STRINGS[1], variant);
		this.trustedCerts = new HashSet<X509Certificate>();

		// Collect the trusted certificates of the anchors.
		for (final TrustAnchor next : builderParams.getTrustAnchors()) {
			final X509Certificate next2 = next.getTrustedCert();
			if (next2 != null) {
				trustedCerts.add(next2);
			}
		}

		this.builderParams = builderParams;

		keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
		for (final X509Certificate cert : trustedCerts) {
			final X500Principal subject = cert.getSubjectX500Principal();
			List<PublicKey> keys;
			if (keysBySubject.containsKey(subject)) {
				keys = keysBySubject.get(subject);
			} else {
				keys = new ArrayList<PublicKey>();
				keysBySubject.put(subject, keys);
			}
			keys.add(cert.getPublicKey());
		}

		try {
			certFactory = CertificateFactory.getInstance(STRINGS[9], STRINGS[11]);
		} catch (final CertificateException ex) {
			throw new RuntimeException(STRINGS[12], ex);
		} catch (final NoSuchProviderException ex) {
			throw new RuntimeException(STRINGS[13], ex);
		}
		anchorsOnly = variant.equals(STRINGS[10]);
	}

	/**
	 * X.509 certificates are returned directly.
	 */
	@Override 
	public Collection<X509Certificate> getTrustedCertificates() {
		return trustedCerts;
	}

	/**
	 * Returns the length of the chain most recently handed to the validator.
	 * @return The path length, or -1 if nothing was validated yet.
	 */
	public int getPathLength() {
		return pathLength;
	}

	/*
	 * Sets the revocation state according to the variant.
	 */
	private void configureRevocation(String variant) {
		final String STRINGS[] = ChainBuilder.STRINGS;
		if (variant == STRINGS[18] || variant == STRINGS[19]) {
			builderParams.setRevocationEnabled(revocationEnabled);
		} else {
			builderParams.setRevocationEnabled(false);
		}
	}

	/**
	 * Get the builder parameters.
	 *
	 * @return Parameters used to build trust chains from this builder.
	*/
	public PKIXBuilderParameters getBuilderParameters() {
		return builderParams;
	}

	/**
	 * Check the X509 cert chain against the specified trust anchors to see if
	 * the chain is valid.
	 */
	@Override
	X509Certificate[] validateChain(
	final X509Certificate[] chain,
	final Collection<X509Certificate> readOnlyCerts,
	final AlgorithmConstraints algorithmConstraints,
	Object param)
	throws CertificateException {

		if (chain == null || chain.length == 0) {
			throw new CertificateException(STRINGS[4]);
		}

		PKIXBuilderParameters finalBuilderParams = null;

		try {
			finalBuilderParams = new PKIXExtendedParameters((PKIXBuilderParameters) builderParams.clone(), (param instanceof Timestamp) ? (Timestamp) param : null, variant);
		} catch (final InvalidAlgorithmParameterException ex) {
		}

		if (algorithmConstraints != null) {
			finalBuilderParams.addCertPathChecker(new AlgorithmChecker(algorithmConstraints, null, variant));
		}
		final int len = chain.length;
		X500Principal lastIss = null;

		for (int i = 0; i < len; i++) {
			final X509Certificate next = chain[i];
			final X500Principal subject = next.getSubjectX500Principal();

			if (i == 0) {
				if (trustedCerts.contains(next)) {
					return new X509Certificate[] {chain[0]}; //short-circuit - chain of 1
				}
			} else if (!subject.equals(lastIss)) {
				// Names don't chain - build the path instead.
				return buildPath(chain, readOnlyCerts, finalBuilderParams);
			} else if (trustedCerts.contains(next) //fast HashSet lookup for 1
			|| keysBySubject.containsKey(subject) && keysBySubject.get(subject).contains(next.getPublicKey())) {
				// A trusted cert inside the chain: validate only the part below it.
				final X509Certificate chain2[] = new X509Certificate[i];	//don't save trailing CA
				System.arraycopy(chain, 0, chain2, 0, i);
				return validatePath(chain2, finalBuilderParams);
			}

			lastIss = next.getIssuerX500Principal();
		}

		final X509Certificate last = chain[chain.length - 1];
		final X500Principal lastIss2 = last.getIssuerX500Principal();
		last.getSubjectX500Principal();

		/*
		 Getting here means the distinguished names of all certs in the
		 chain are chained.
		 */
		if (keysBySubject.containsKey(lastIss2) && verifyAgainstKeys(keysBySubject.get(lastIss2), last)) {
			return validatePath(chain, finalBuilderParams); //only one level off - OK
		} else if (anchorsOnly) {
			if (chain.length > 1) { //strip end off
				final X509Certificate chain3[] = new X509Certificate[chain.length - 1];
				System.arraycopy(chain, 0, chain3, 0, chain3.length);
				try {
					finalBuilderParams.setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1], null))); //only issuer
				} catch (final InvalidAlgorithmParameterException ex) {
					throw new CertificateException(ex);
				}
				validatePath(chain3, finalBuilderParams); //result ignored
			}
			throw new ChainException(ChainException.MESSAGE);
		}
		return buildPath(chain, readOnlyCerts, finalBuilderParams);
	}

	// Checks the signature of the cert against the trusted keys, only if anchorsOnly is set.
	private boolean verifyAgainstKeys(List<PublicKey> keys, X509Certificate last) {
		if (anchorsOnly) {
			for (PublicKey next : keys) {
				try {
					last.verify(next);
					return true;
				} catch (final Exception ignored) {}
			}
			return false;
		} else {
			return true;
		}
	}

	/* Validates the given chain with the given parameters. */
	private X509Certificate[] validatePath(
	X509Certificate[] chain,
	PKIXBuilderParameters builderParms)
	throws CertificateException {
		final String STRINGS[] = ChainBuilder.STRINGS;
		//If null, won't be applied.
		applyDate(builderParms);

		final CertPathValidatorResult result;
		try {
			final CertPathValidator validator = CertPathValidator.getInstance(STRINGS[1], STRINGS[0]);
			final CertPath path = certFactory.generateCertPath(Arrays.asList(chain));
			pathLength = chain.length;
			result = validator.validate(path, builderParms);
			return toChain(path, ((PKIXCertPathValidatorResult) result).getTrustAnchor());
		} catch (final GeneralSecurityException ex) {
			throw new ChainException(STRINGS[5] + ex.toString(), ex);
		}
	}

	private static void checkCaConstraints(X509Certificate cert) throws ChainException {
		final String STRINGS[] = ChainBuilder.STRINGS;
		if (skipCaConstraints) {
			return;
		}
		if (cert.getVersion() < 3) {
			return;
			// Not a CA certificate.
		} else if (cert.getBasicConstraints() == -1) {
			throw new ChainException(STRINGS[8] + cert.getSubjectX500Principal() + STRINGS[6]);
		}
		// Index 5 is keyCertSign.
		final boolean keyUsages[] = cert.getKeyUsage();
		if (keyUsages != null && !keyUsages[5]) {
			throw new ChainException(STRINGS[8] + cert.getSubjectX500Principal() + STRINGS[7]);
		}
	}

	private X509Certificate[] buildPath(X509Certificate[] chain, Collection<X509Certificate> trustedCerts, PKIXBuilderParameters builderParms) throws CertificateException {
		final String STRINGS[] = ChainBuilder.STRINGS;
		try {
			//If null, won't be applied.
			applyDate(builderParms);

			final X509CertSelector trustedConstraints = new X509CertSelector();
			trustedConstraints.setCertificate(chain[0]);
			builderParms.setTargetCertConstraints(trustedConstraints);

			final Collection<X509Certificate> allCerts = new ArrayList<X509Certificate>();
			allCerts.addAll(Arrays.asList(chain));
			if (trustedCerts != null) {
				allCerts.addAll(trustedCerts);
			}
			final CertStore certs = CertStore.getInstance(STRINGS[2], new CollectionCertStoreParameters(allCerts), STRINGS[0]);
			builderParms.addCertStore(certs);

			final CertPathBuilder builder = CertPathBuilder.getInstance(STRINGS[1], STRINGS[0]);
			final PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(builderParms);
			return toChain(result.getCertPath(), result.getTrustAnchor());
		} catch (final GeneralSecurityException ex) {
			throw new ChainException(STRINGS[3] + ex.toString(), ex);
		}
	}

	private static X509Certificate[] toChain(CertPath path, TrustAnchor trustAnchor)
	throws CertificateException {
		final String STRINGS[] = ChainBuilder.STRINGS;
		final X509Certificate anchor = trustAnchor.getTrustedCert();
		if (anchor == null) {
			throw new ChainException(STRINGS[15]);
		}
		checkCaConstraints(anchor);
		final List<? extends Certificate> chain = path.getCertificates();
		final X509Certificate chain2[] = new X509Certificate[chain.size() + 1];
		chain.toArray(chain2);
		chain2[chain2.length - 1] = anchor;
		return chain2;
	}

	private void applyDate(PKIXBuilderParameters builderParms) {
		if (validationDate != null) {
			builderParms.setDate(validationDate);
		}
	}
}
