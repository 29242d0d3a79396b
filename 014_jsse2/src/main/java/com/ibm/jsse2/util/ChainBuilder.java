/*
 * Builds and checks X.509 certificate chains against a fixed set of trusted certificates, using
 * the PKIX validator and builder. Either constructor sets up trust anchors and builder parameters,
 * and indexes each trusted certificate's public key under its subject name. buildPath walks the
 * chain the peer sent and stops at the first certificate that is trusted or has a known subject
 * and key. If the chain is out of order or no such certificate is found, it hands the work to a
 * CertPathBuilder fed from an in-memory certificate store. Each call works on a clone of the
 * shared parameters.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

public final class ChainBuilder extends BaseChainBuilder {
	private final Set<X509Certificate> trustedCerts;

	private final PKIXBuilderParameters pkixParams;

	/**
	 * Stays -1 until validatePath runs; the builder path and the single trusted-leaf return leave
	 * it unchanged.
	 */
	private int chainLength = -1;

	private static final boolean defaultEnabled = true;

	private static final String[] strings;

	private static final boolean revocationCheckEnabled;

	/**
	 * Maps each trusted subject to every key seen under that name, so two trusted certificates
	 * with one subject share a list.
	 */
	private final Map<X500Principal, List<PublicKey>> issuerKeysByName;

	private final CertificateFactory certFactory;

	/**
	 * When true, buildPath verifies signatures against known issuers and refuses to search for a
	 * path when no trusted root is reached.
	 */
	private final boolean checkSignatures;

	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		strings = decoded;
		// Read once per class load inside a privileged block; configureRevocation applies it only
		// to two variants.
		revocationCheckEnabled = AccessController.<Boolean>doPrivileged(new GetBooleanAction(strings[25]));
	}

	// XORs each character with a repeating five-value key; results are interned for identity comparison
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 122;
				break;
			case 1:
				key = 123;
				break;
			case 2:
				key = 7;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 41;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public Collection<X509Certificate> getTrustedCertificates() {
		return trustedCerts;
	}

	public int getChainLength() {
		return chainLength;
	}

	private void configureRevocation(String variant) {
		// Compares by reference, not equals; this works only because decode interns every entry of
		// strings.
		if ((((variant == strings[0]) ? 1 : 0) | ((variant == strings[1]) ? 1 : 0)) != 0) {
			pkixParams.setRevocationEnabled(revocationCheckEnabled);
		} else {
			pkixParams.setRevocationEnabled(false);
		}
	}

	public PKIXBuilderParameters getPkixParameters() {
		return pkixParams;
	}

	ChainBuilder(String variant, Collection<X509Certificate> certificates) {
		super(strings[11], variant);
		// A Set argument is kept as given, not copied, so later changes to it show up in
		// trustedCerts but not in the anchors or key index built below.
		if (certificates instanceof Set) {
			trustedCerts = (Set<X509Certificate>) certificates;
		} else {
			trustedCerts = new HashSet<>(certificates);
		}Set<TrustAnchor> set = new HashSet<>();
		for (X509Certificate certificate : certificates) {
			set.add(new TrustAnchor(certificate, null));
		}try {
			pkixParams = new PKIXBuilderParameters(set, null);
		} catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
			throw new RuntimeException(strings[14] + invalidAlgorithmParameterException.toString(), invalidAlgorithmParameterException);
		}configureRevocation(variant);
		this.issuerKeysByName = new HashMap<>();
		for (X509Certificate certificate : certificates) {
			X500Principal subject = certificate.getSubjectX500Principal();
			List<PublicKey> list;
			if (this.issuerKeysByName.containsKey(subject)) {
				list = this.issuerKeysByName.get(subject);
			} else {
				list = new ArrayList<>();
				this.issuerKeysByName.put(subject, list);
			}
			list.add(certificate.getPublicKey());
		}
		try {
			this.certFactory = CertificateFactory.getInstance(strings[9], strings[8]);
		} catch (CertificateException certificateException) {
			throw new RuntimeException(strings[13], certificateException);
		} catch (NoSuchProviderException noSuchProviderException) {
			throw new RuntimeException(strings[12], noSuchProviderException);
		}
		// Signature checking is chosen only by the variant name given to the constructor.
		this.checkSignatures = variant.equals(strings[10]);
	}

	ChainBuilder(String variant, PKIXBuilderParameters params) {
		super(strings[7], variant);
		this.trustedCerts = new HashSet<>();
		X509Certificate trustedCert;
		// Anchors given only as a name and key have no certificate, so they are left out of
		// trustedCerts and the key index.
		for (TrustAnchor trustAnchor : params.getTrustAnchors()) {
			trustedCert = trustAnchor.getTrustedCert();
			if (trustedCert != null)
				this.trustedCerts.add(trustedCert);
		}
		this.pkixParams = params;
		this.issuerKeysByName = new HashMap<>();
		for (X509Certificate certificate : this.trustedCerts) {
			X500Principal subject = certificate.getSubjectX500Principal();
			List<PublicKey> list;
			if (this.issuerKeysByName.containsKey(subject)) {
				list = this.issuerKeysByName.get(subject);
			} else {
				list = new ArrayList<>();
				this.issuerKeysByName.put(subject, list);
			}
			list.add(certificate.getPublicKey());
		}
		try {
			this.certFactory = CertificateFactory.getInstance(strings[5], strings[4]);
		} catch (CertificateException certificateException) {
			throw new RuntimeException(strings[2], certificateException);
		} catch (NoSuchProviderException noSuchProviderException) {
			throw new RuntimeException(strings[6], noSuchProviderException);
		}
		this.checkSignatures = variant.equals(strings[3]);
	}

	@Override
	X509Certificate[] buildPath(X509Certificate[] chain, Collection<X509Certificate> extraCerts, AlgorithmConstraints constraints, Object context) throws CertificateException {
		if (chain == null || chain.length == 0)
			throw new CertificateException(strings[24]);
		// Cloned so the checker and certificate store added during this call do not build up on
		// the shared pkixParams.
		PKIXBuilderParameters params = (PKIXBuilderParameters) this.pkixParams.clone();
		Object object = null;
		if (constraints != null)
			params.addCertPathChecker(new AlgorithmChecker(constraints));
		X500Principal previousIssuer = null;
		int i = 0;
		while (i < chain.length) {
			X509Certificate certificate = chain[i];
			X500Principal subject = certificate.getSubjectX500Principal();
			// A certificate whose subject is not the previous certificate's issuer means the chain
			// is out of order, so the builder is used, since it can reorder from the store.
			if (i != 0 && !subject.equals(previousIssuer))
				return buildWithCertStore(chain, extraCerts, params);
			// For a chain [leaf, inter, root] where only inter is trusted: i=0 misses and records
			// the leaf's issuer; i=1 matches, so prefix=[leaf] is validated and the result is
			// [leaf, inter].
			if (this.trustedCerts.contains(certificate) || (this.issuerKeysByName
					.containsKey(subject) && this.issuerKeysByName.get(subject).contains(certificate.getPublicKey()))) {
				// A trusted leaf is returned alone, with no validation and no date check.
				if (i == 0)
					return new X509Certificate[] { chain[0] };
				X509Certificate[] prefix = new X509Certificate[i];
				System.arraycopy(chain, 0, prefix, 0, i);
				return validatePath(prefix, params);
			}
			previousIssuer = certificate.getIssuerX500Principal();
			i++;
		}
		X509Certificate lastCert = chain[chain.length - 1];
		X500Principal lastIssuer = lastCert.getIssuerX500Principal();
		lastCert.getSubjectX500Principal();
		// No certificate in the chain was trusted, but a trusted certificate may have issued the
		// last one; if so, the whole chain is validated.
		if (this.issuerKeysByName.containsKey(lastIssuer) && signedByAnyKey(this.issuerKeysByName.get(lastIssuer), lastCert))
			return validatePath(chain, params);
		// In signature mode, the chain minus its last certificate is validated with that last
		// certificate as the anchor. This surfaces internal errors first, but success still ends
		// in UNTRUSTED_ROOT.
		if (this.checkSignatures) {
			if (chain.length > 1) {
				X509Certificate[] withoutRoot = new X509Certificate[chain.length - 1];
				System.arraycopy(chain, 0, withoutRoot, 0, withoutRoot.length);
				try {
					params.setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1], null)));
				} catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
					throw new CertificateException(invalidAlgorithmParameterException);
				}
				validatePath(withoutRoot, params);
			}
			throw new ChainException(ChainException.UNTRUSTED_ROOT);
		}
		return buildWithCertStore(chain, extraCerts, params);
	}

	/**
	 * Returns true without verifying when checkSignatures is off. Otherwise it tries each key in
	 * turn, ignores failures, and returns true on the first key that verifies. An empty list gives
	 * false.
	 */
	private boolean signedByAnyKey(List<PublicKey> keys, X509Certificate certificate) {
		if (!this.checkSignatures)
			return true;
		for (PublicKey publicKey : keys) {
			try {
				certificate.verify(publicKey);
				return true;
			} catch (Exception e1) {
			}
		}
		return false;
	}

	private static X509Certificate[] toChainArray(CertPath certPath, TrustAnchor trustAnchor) throws CertificateException {
		List<? extends Certificate> list = certPath.getCertificates();
		// Puts the anchor's certificate at the end. A path of 2 certificates becomes an array of
		// 3, with the anchor at index 2.
		X509Certificate[] result = new X509Certificate[list.size() + 1];
		list.toArray(result);
		X509Certificate trustedCert = trustAnchor.getTrustedCert();
		// Anchors built from a name and key alone cannot be appended, so such a result is
		// rejected.
		if (trustedCert == null)
			throw new ChainException(strings[15]);
		result[result.length - 1] = trustedCert;
		return result;
	}

	private void applyDate(PKIXBuilderParameters params) {
		Date date = this.validationDate;
		// With no validation date set, the parameters keep whatever date they already hold.
		if (date != null)
			params.setDate(date);
	}

	/**
	 * Fails with ChainException for any validation error. On success it records the length of the
	 * chain that was checked.
	 */
	private X509Certificate[] validatePath(X509Certificate[] chain, PKIXBuilderParameters params) throws CertificateException {
		try {
			applyDate(params);
			CertPathValidator certPathValidator = CertPathValidator.getInstance(strings[22], strings[23]);
			CertPath certPath = this.certFactory.generateCertPath(Arrays.asList(chain));
			this.chainLength = chain.length;
			return toChainArray(certPath, ((PKIXCertPathValidatorResult) certPathValidator.validate(certPath, params)).getTrustAnchor());
		} catch (GeneralSecurityException generalSecurityException) {
			throw new ChainException(strings[21] + generalSecurityException.toString(), generalSecurityException);
		}
	}

	private X509Certificate[] buildWithCertStore(X509Certificate[] chain, Collection<X509Certificate> extraCerts, PKIXBuilderParameters params) throws CertificateException {
		try {
			applyDate(params);
			X509CertSelector x509CertSelector = new X509CertSelector();
			// Fixes the peer's first certificate as the target, so the builder must produce a path
			// that ends at it.
			x509CertSelector.setCertificate(chain[0]);
			params.setTargetCertConstraints(x509CertSelector);
			ArrayList<X509Certificate> arrayList = new ArrayList<>();
			// The store holds the peer's chain plus any extra certificates, and the builder may
			// draw intermediates from either.
			arrayList.addAll(Arrays.asList(chain));
			if (extraCerts != null)
				arrayList.addAll(extraCerts);
			params.addCertStore(CertStore.getInstance(strings[19], new CollectionCertStoreParameters(arrayList), strings[20]));
			PKIXCertPathBuilderResult builderResult = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance(strings[16], strings[17]).build(params);
			return toChainArray(builderResult.getCertPath(), builderResult.getTrustAnchor());
		} catch (GeneralSecurityException generalSecurityException) {
			throw new ChainException(strings[18] + generalSecurityException.toString(), generalSecurityException);
		}
	}

}
