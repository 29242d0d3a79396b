/*
 * A server-side SSL socket that keeps its handshake settings in one ConnectionParams object built
 * from the SSL context. The synchronized getters and setters read and write that object's fields,
 * converting cipher suites and protocols between name arrays and internal form through
 * CipherSuites and ProtocolVersion. accept() passes the context and this same params object to
 * each new SecureSocket, lets implAccept connect it, and only then initializes it. Text used in
 * messages comes from a table filled once by a small XOR routine.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;

final class SecureServerSocket extends SSLServerSocket {

	@Override
	public synchronized String[] getEnabledCipherSuites() {
		return CipherSuites.toNames(params.cipherSuites);
	}
	
	@Override
	public synchronized void setEnabledCipherSuites(String[] suites) {
		params.cipherSuites = CipherSuites.toInternal(suites);
	}
	
	@Override
	public String[] getSupportedCipherSuites() {
		return CipherSuites.toNames(context.supportedCipherSuites());
	}

	@Override
	public String[] getSupportedProtocols() {
		return ProtocolVersion.toNames(context.supportedProtocols());
	}

	@Override
	public synchronized String[] getEnabledProtocols() {
		return ProtocolVersion.toNames(params.protocols);
	}

	@Override
	public synchronized void setEnabledProtocols(String[] protocols) {
		try {
			if (protocols == null) {
				// A null array is rejected here before conversion, so this method never assigns
				// params.protocols from null.
				throw new IllegalArgumentException(strings[1]);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		params.protocols = ProtocolVersion.toInternal(protocols);
	}

	@Override
	public synchronized void setNeedClientAuth(boolean flag) {
		try {
			// Need and want share the single clientAuth field, so each setter replaces the other's
			// choice; for example, setWantClientAuth(true) followed by setNeedClientAuth(false)
			// leaves NONE, and getWantClientAuth then returns false.
			params.clientAuth = flag ? CipherBox.CLIENT_AUTH_REQUIRED
					: CipherBox.CLIENT_AUTH_NONE;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	@Override
	public synchronized boolean getNeedClientAuth() {
		try {
			return params.clientAuth == CipherBox.CLIENT_AUTH_REQUIRED;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	@Override
	public synchronized void setWantClientAuth(boolean flag) {
		try {
			params.clientAuth = flag ? CipherBox.CLIENT_AUTH_REQUESTED
					: CipherBox.CLIENT_AUTH_NONE;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	@Override
	public synchronized boolean getWantClientAuth() {
		try {
			return params.clientAuth == CipherBox.CLIENT_AUTH_REQUESTED;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	@Override
	public synchronized void setUseClientMode(boolean flag) {
		// Leaving early when the mode is unchanged keeps any protocols and suites already chosen
		// and skips the reset.
		if (params.useClientMode == flag) {
			return;
		}
		/*
		 * Where the context allows it, switch the protocols and cipher
		 * suites to those for the other mode.
		 */
		try {
			if (context.allowsClientMode(params.protocols)) {
				params.protocols = context.protocolsFor(!flag);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		try {
			if (context.suitesAllowed(params.cipherSuites)) {
				params.cipherSuites = context.suitesFor(!flag);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		// The flag is stored only after both swaps above, and reset() runs last, once all three
		// fields hold their new values.
		params.useClientMode = flag;
		params.reset();
	}

	@Override
	public synchronized boolean getUseClientMode() {
		return params.useClientMode;
	}

	@Override
	public synchronized void setEnableSessionCreation(boolean flag) {
		params.enableSessionCreation = flag;
	}

	@Override
	public synchronized boolean getEnableSessionCreation() {
		return params.enableSessionCreation;
	}

	@Override
	public synchronized SSLParameters getSSLParameters() {
		return params.getSSLParameters();
	}

	@Override
	public synchronized void setSSLParameters(SSLParameters p) {
		params.setSSLParameters(p);
	}

	private final SSLContextImpl context;
	private final ConnectionParams params;

	/**
	 * The implicit superclass constructor leaves this socket unbound; every constructor builds its
	 * own ConnectionParams from the context.
	 */
	SecureServerSocket(SSLContextImpl context) throws IOException {
		this.context = context;
		params = new ConnectionParams(context, false);
	}

	SecureServerSocket(SSLContextImpl context, int port, int backlog)
			throws IOException {
		super(port, backlog);
		this.context = context;
		params = new ConnectionParams(context, false);
	}

	SecureServerSocket(SSLContextImpl context, int port, int backlog,
			InetAddress address) throws IOException {
		super(port, backlog, address);
		this.context = context;
		params = new ConnectionParams(context, false);
	}

	@Override
	public Socket accept() throws IOException {
		// The socket gets the settings before implAccept attaches the incoming connection, and
		// initialize() runs only once that connection exists.
		SecureSocket s = new SecureSocket(context, params);
		implAccept(s);
		s.initialize();
		return s;
	}

	@Override
	public String toString() {
		// The first table entry is placed before the superclass description.
		return strings[0] + super.toString() + "";
	}

	/**
	 * Filled once when the class loads; index 0 prefixes toString and index 1 is the
	 * null-protocols message.
	 */
	private static final String[] strings = {
		decode(""), decode("")
	};

	// XORs each character with a five-value repeating key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key is picked by position modulo 5; for example, i = 7 gives 7 % 5 = 2 and key
			// 34. Because XOR undoes itself, running the routine twice returns the input.
			switch (i % 5) {
			case 0: key = 27; break;
			case 1: key = 121; break;
			case 2: key = 34; break;
			case 3: key = 115; break;
			default: key = 8; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
}
