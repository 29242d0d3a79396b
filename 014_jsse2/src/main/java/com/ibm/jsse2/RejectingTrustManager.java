/*
 * Offers one shared trust manager, INSTANCE, built once by the private constructor. Each of its
 * six check overloads (plain, Socket and SSLEngine, for both client and server) throws a
 * CertificateException, so any validation that relies on it fails. Each overload uses its own
 * message from the strings table. getAcceptedIssuers reports no issuers.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

// Trust manager that rejects every certificate chain it is asked to check.
final class RejectingTrustManager
   extends X509ExtendedTrustManager
   implements X509TrustManager {

	/**
	 * Six messages, one for each check overload, built in the static initializer before INSTANCE
	 * is created.
	 */
	private static final String[] strings;
	/**
	 * Typed as the plain interface; callers who need the Socket or SSLEngine overloads must cast
	 * it to X509ExtendedTrustManager.
	 */
	static final X509TrustManager INSTANCE;

	static {
	   String[] s = new String[6];
	   String[] encoded = {"", "", "", "", "", ""};

	   for (int index = 0; index < encoded.length; index++) {
	      char[] chars = encoded[index].toCharArray();

	      // each character is XOR-ed with a key cycling over five values
	      for (int pos = 0; pos < chars.length; pos++) {
	         int key;
	         switch (pos % 5) {
	         case 0:
	            key = 112;
	            break;
	         case 1:
	            key = 48;
	            break;
	         case 2:
	            key = 22;
	            break;
	         case 3:
	            key = 103;
	            break;
	         default:
	            key = 120;
	         }

	         chars[pos] = (char)(chars[pos] ^ key);
	      }

	      s[index] = new String(chars).intern();
	   }

	   strings = s;
	   // Created after strings is assigned, so every check method finds its message ready.
	   INSTANCE = new RejectingTrustManager();
	}

	private RejectingTrustManager() {
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	   throw new CertificateException(strings[0]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	   throw new CertificateException(strings[5]);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
	   // A fresh empty array is returned on each call, so no issuer is offered to peers.
	   return new X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
	   // The socket is not consulted; the chain is rejected regardless.
	   throw new CertificateException(strings[2]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
	   throw new CertificateException(strings[4]);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
	   // The engine is not consulted; the chain is rejected regardless.
	   throw new CertificateException(strings[1]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
	   throw new CertificateException(strings[3]);
	}
}
