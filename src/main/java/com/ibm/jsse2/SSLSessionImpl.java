/*
 * Holds the state of one SSL/TLS session: protocol version, cipher suite, session id, master
 * secret, local and peer certificates, principals, signature algorithm names and application-bound
 * values. Handshake code in the package fills it in through package-private setters. The
 * master-secret, peer-certificate, peer-principal and session-context setters keep the first
 * non-null value they receive. Validity needs a non-empty id, no prior invalidation and a usable
 * local private key, and invalidate() also removes the session from its context. For Kerberos key
 * exchanges, peer identity comes from stored principals rather than certificates.
 */
package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

import com.ibm.jsse2.CipherSuite.KeyExchange;

final class SSLSessionImpl extends ExtendedSSLSession
{
	private final ProtocolVersion version;
	private final SessionId sessionId;
	private X509Certificate[] peerCertificates;
	private byte connectionState;
	private CipherSuite suite;
	private SecretKey masterSecret;
	private final boolean clientMode;
	private final long creationTime = System.currentTimeMillis();
	/**
	 * Zero means no access time has been recorded yet; getLastAccessedTime then falls back to
	 * creationTime.
	 */
	private long lastAccessedTime = 0L;
	private final String peerHost;
	private final int peerPort;
	private SessionContextImpl sessionContext;
	/**
	 * Per-instance number taken from the shared counter; it appears only in toString.
	 */
	private int serial;
	private boolean invalidated;
	private X509Certificate[] localCertificates;
	private PrivateKey localPrivateKey;
	private String[] localSignatureAlgorithms;
	private String[] peerSignatureAlgorithms;
	private Principal peerPrincipal;
	private Principal localPrincipal;
	private final String identity;
	/**
	 * Application values keyed by name plus namespace, so getValueNames only lists the names of
	 * the current namespace.
	 */
	private Hashtable<SessionValueKey, Object> values = new Hashtable();
	/**
	 * Starts from a boolean system property (default false) and can later be forced on by
	 * setLargePackets; it selects between the two buffer sizes.
	 */
	private boolean largePackets;
	private static final String[] stringTable;

	static
	{
		// All 13 table entries are built once at class load; the constructor, debug output,
		// exception messages and toString read them by index.
		String[] strings = new String[13];
		for (int i = 0; i < strings.length; i++)
			strings[i] = xorString(xorChars(""));
		stringTable = strings;
	}

	private static volatile int counter = 0;
	/**
	 * Passed to SessionId by the SecureRandom constructor when it generates a new id.
	 */
	private static boolean defaultFlag = true;
	private static final Debug debug = Debug.getInstance(xorString(xorChars("")));

	SSLSessionImpl()
	{
		// Placeholder session with no version, the null cipher suite, an id built without a random
		// source, no host and port -1.
		this(ProtocolVersion.NONE, CipherSuite.C_NULL, null, new SessionId(false, null), null, -1, false, null);
	}

	SSLSessionImpl(ProtocolVersion protocolVersion, CipherSuite cipherSuite, Collection<SignatureAndHashAlgorithm> signatureAlgorithms, SecureRandom rnd, String host, int port, boolean clientMode, String identity)
	{
		this(protocolVersion, cipherSuite, signatureAlgorithms, new SessionId(defaultFlag, rnd), host, port, clientMode, identity);
	}

	SSLSessionImpl(ProtocolVersion protocolVersion, CipherSuite cipherSuite, Collection<SignatureAndHashAlgorithm> signatureAlgorithms, SessionId sessionId, String host, int port, boolean clientMode, String identity)
	{
		// The property name comes from the string table, so the table must be filled before any
		// instance is built.
		this.largePackets = Debug.getBooleanProperty(stringTable[1], false);
		this.version = protocolVersion;
		this.sessionId = sessionId;
		this.peerCertificates = null;
		this.connectionState = 0;
		this.suite = cipherSuite;
		this.masterSecret = null;
		this.peerHost = host;
		this.peerPort = port;
		// Each new session takes the next counter value, so the first session created gets serial
		// 1.
		this.serial = (++counter);
		this.localSignatureAlgorithms = SignatureAndHashAlgorithm.toNames(signatureAlgorithms);
		this.clientMode = clientMode;
		this.identity = identity;
		if ((debug != null) && (Debug.isOn(stringTable[2]))) {
			System.out.println(stringTable[0] + this);
		}
	}

	void setMasterSecret(SecretKey masterSecret)
	{
		// The master secret may be set only once; a second call throws instead of replacing the
		// key.
		if (this.masterSecret == null)
			this.masterSecret = masterSecret;
		else
			throw new RuntimeException(stringTable[5]);
	}

	SecretKey getMasterSecret()
	{
		return this.masterSecret;
	}

	boolean isClientMode()
	{
		return this.clientMode;
	}

	void setPeerCertificates(X509Certificate[] peerCertificates)
	{
		// Later calls are ignored once a non-null chain is stored, so a resumed or renegotiated
		// handshake cannot swap the peer identity.
		if (this.peerCertificates == null)
			this.peerCertificates = peerCertificates;
	}

	void setLocalCertificates(X509Certificate[] localCertificates)
	{
		this.localCertificates = localCertificates;
	}

	void setLocalPrivateKey(PrivateKey localPrivateKey)
	{
		this.localPrivateKey = localPrivateKey;
	}

	void setPeerSignatureAlgorithms(Collection<SignatureAndHashAlgorithm> signatureAlgorithms)
	{
		this.peerSignatureAlgorithms = SignatureAndHashAlgorithm.toNames(signatureAlgorithms);
	}

	void setPeerPrincipal(Principal principal)
	{
		if (this.peerPrincipal == null)
			this.peerPrincipal = principal;
	}

	void setLocalPrincipal(Principal principal)
	{
		this.localPrincipal = principal;
	}

	String getIdentity()
	{
		return this.identity;
	}

	boolean isSessionValid()
	{
		// isKeyUsable can itself invalidate the session, so checking validity may have that side
		// effect.
		return ((this.sessionId != null && this.sessionId.length() != 0) && !this.invalidated && isKeyUsable());
	}

	public synchronized boolean isValid()
	{
		return isSessionValid();
	}

	boolean isKeyUsable()
	{
		// Any exception from getAlgorithm on the local key marks the session invalid and makes it
		// report unusable.
		if (this.localPrivateKey != null) {
			try {
				this.localPrivateKey.getAlgorithm();
			} catch (Exception e) {
				invalidate();
				return false;
			}
		}

		return true;
	}

	public byte[] getId()
	{
		return this.sessionId.getId();
	}

	public SSLSessionContext getSessionContext()
	{
		SecurityManager securityManager;
		// The context is handed out only if an installed security manager grants the SSLPermission
		// named in the string table.
		if ((securityManager = System.getSecurityManager()) != null) {
			securityManager.checkPermission(new SSLPermission(stringTable[4]));
		}
		return this.sessionContext;
	}

	SessionId getSessionId()
	{
		return this.sessionId;
	}

	CipherSuite getSuite()
	{
		return this.suite;
	}

	void setSuite(CipherSuite suite)
	{
		this.suite = suite;
		if ((debug != null) && (Debug.isOn(stringTable[2])))
			System.out.println(stringTable[8] + this);
	}

	public String getCipherSuite()
	{
		return getSuite().name;
	}

	ProtocolVersion getVersion()
	{
		return this.version;
	}

	public String getProtocol()
	{
		return getVersion().protocolName;
	}

	byte getConnectionState()
	{
		return this.connectionState;
	}

	public int hashCode()
	{
		// Hash and equality both rest on the session id, so two objects holding equal ids count as
		// the same session.
		return this.sessionId.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;

		if ((obj instanceof SSLSessionImpl)) {
			SSLSessionImpl other = (SSLSessionImpl)obj;
			return (this.sessionId != null) && (this.sessionId.equals(other.getSessionId()));
		}

		return false;
	}

	public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException
	{
		// Kerberos key exchanges have no certificate chain, so certificate queries fail for them
		// even after a successful handshake.
		if ((this.suite.keyExchange == KeyExchange.K_KRB5) || (this.suite.keyExchange == KeyExchange.K_KRB5_EXPORT)) {
			throw new SSLPeerUnverifiedException(stringTable[7]);
		}
		if (this.peerCertificates == null) {
			throw new SSLPeerUnverifiedException(stringTable[6]);
		}
		// The clone gives the caller a separate array, so replacing its elements leaves the
		// session's chain unchanged.
		return ((Certificate[])this.peerCertificates.clone());
	}

	public Certificate[] getLocalCertificates()
	{
		return this.localCertificates == null ? null : (Certificate[])this.localCertificates.clone();
	}

	public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException
	{
		if ((this.suite.keyExchange == KeyExchange.K_KRB5) || (this.suite.keyExchange == KeyExchange.K_KRB5_EXPORT)) {
			throw new SSLPeerUnverifiedException(stringTable[7]);
		}
		if (this.peerCertificates == null) {
			throw new SSLPeerUnverifiedException(stringTable[6]);
		}
		javax.security.cert.X509Certificate[] certChain = new javax.security.cert.X509Certificate[this.peerCertificates.length];
		// Each certificate is re-parsed from its encoded bytes into the legacy javax.security.cert
		// type, and any encoding or parsing error becomes an SSLPeerUnverifiedException carrying
		// the original message.
		for (int i = 0; i < this.peerCertificates.length; i++)
		{
			try
			{
				certChain[i] = javax.security.cert.X509Certificate.getInstance(this.peerCertificates[i].getEncoded());
			} catch (CertificateEncodingException e) {
				throw new SSLPeerUnverifiedException(e.getMessage());
			} catch (CertificateException e) {
				throw new SSLPeerUnverifiedException(e.getMessage());
			}
		}
		return certChain;
	}

	public X509Certificate[] getPeerCertificatesX509()
			throws SSLPeerUnverifiedException
	{
		if ((this.suite.keyExchange == KeyExchange.K_KRB5) || (this.suite.keyExchange == KeyExchange.K_KRB5_EXPORT)) {
			throw new SSLPeerUnverifiedException(stringTable[7]);
		}
		if (this.peerCertificates != null) {
			return this.peerCertificates.clone();
		}
		throw new SSLPeerUnverifiedException(stringTable[6]);
	}

	public Principal getPeerPrincipal()
			throws SSLPeerUnverifiedException
	{
		if ((this.suite.keyExchange == KeyExchange.K_KRB5) || (this.suite.keyExchange == KeyExchange.K_KRB5_EXPORT)) {
			// For Kerberos suites the principal set during the handshake is the only peer identity
			// available.
			if (this.peerPrincipal == null) {
				throw new SSLPeerUnverifiedException(stringTable[6]);
			}
			return this.peerPrincipal;
		}if (this.peerCertificates == null) {
			throw new SSLPeerUnverifiedException(stringTable[6]);
		}

		// The peer's identity is the subject of the first certificate in the stored chain.
		return this.peerCertificates[0].getSubjectX500Principal();
	}

	public Principal getLocalPrincipal()
	{
		if ((this.suite.keyExchange == KeyExchange.K_KRB5) || (this.suite.keyExchange == KeyExchange.K_KRB5_EXPORT)) {
			// Returns the Kerberos principal, or null if none was set.
			return this.localPrincipal == null ? null : this.localPrincipal;
		}

		return this.localCertificates == null ? null : this.localCertificates[0].getSubjectX500Principal();
	}

	public long getCreationTime()
	{
		return this.creationTime;
	}

	public long getLastAccessedTime()
	{
		// For example, a session created at time 1000 and never accessed reports 1000; once
		// setLastAccessedTime(1500) is called it reports 1500.
		return this.lastAccessedTime != 0L ? this.lastAccessedTime : this.creationTime;
	}

	void setLastAccessedTime(long time)
	{
		this.lastAccessedTime = time;
	}

	public InetAddress getPeerInetAddress()
	{
		try
		{
			// The host name is looked up on every call; an unknown host yields null rather than an
			// exception.
			return InetAddress.getByName(this.peerHost);
		} catch (UnknownHostException e) {
		}
		return null;
	}

	public String getPeerHost()
	{
		return this.peerHost;
	}

	public int getPeerPort()
	{
		return this.peerPort;
	}

	void setSessionContext(SessionContextImpl context)
	{
		// The first context assigned sticks until invalidate() clears it.
		if (this.sessionContext == null)
			this.sessionContext = context;
	}

	public synchronized void invalidate()
	{
		this.invalidated = true;
		if ((debug != null) && (Debug.isOn(stringTable[2])))
			System.out.println(stringTable[12] + this);

		// Removing the session from its context and dropping the reference means a second
		// invalidate() does not repeat the removal.
		if (this.sessionContext != null) {
			this.sessionContext.removeSession(this.sessionId);
			this.sessionContext = null;
		}
	}

	public void putValue(String name, Object value)
	{
		if ((name == null) || (value == null)) {
			throw new IllegalArgumentException(stringTable[11]);
		}

		SessionValueKey key = new SessionValueKey(name);
		// The old value is notified of unbinding before the new value is notified of binding;
		// storing the same listener object twice triggers both calls on it.
		Object oldValue = this.values.put(key, value);
		if ((oldValue instanceof SSLSessionBindingListener)) {
			SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);

			((SSLSessionBindingListener)oldValue).valueUnbound(event);
		}

		if ((value instanceof SSLSessionBindingListener)) {
			SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);

			((SSLSessionBindingListener)value).valueBound(event);
		}
	}

	public Object getValue(String name)
	{
		if (name == null) {
			throw new IllegalArgumentException(stringTable[3]);
		}

		SessionValueKey key = new SessionValueKey(name);

		// The lookup key carries the current namespace, so a value stored under another namespace
		// is not found.
		return this.values.get(key);
	}

	public void removeValue(String name)
	{
		if (name == null) {
			throw new IllegalArgumentException(stringTable[3]);
		}

		SessionValueKey key = new SessionValueKey(name);
		Object oldValue = this.values.remove(key);
		if ((oldValue instanceof SSLSessionBindingListener)) {
			SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);

			((SSLSessionBindingListener)oldValue).valueUnbound(event);
		}
	}

	public String[] getValueNames()
	{
		Vector names = new Vector();
		Object namespace = SessionValueKey.currentNamespace();
		Enumeration keys = this.values.keys();
		while (keys.hasMoreElements()) {
			SessionValueKey key = (SessionValueKey)keys.nextElement();
			// Keys from other namespaces are skipped, so the result can be shorter than the
			// table's size.
			if (namespace.equals(key.getNamespace()))
				names.addElement(key.getName());
		}
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	protected synchronized void setLargePackets()
	{
		this.largePackets = true;
	}

	public synchronized int getPacketBufferSize()
	{
		// Returns 33305 once large packets are enabled, otherwise 16921.
		return this.largePackets ? 33305 : 16921;
	}

	public synchronized int getApplicationBufferSize()
	{
		// Derived from the packet size: 16921 - 5 = 16916 normally, or 33305 - 5 = 33300 with
		// large packets.
		return getPacketBufferSize() - 5;
	}

	public String[] getLocalSupportedSignatureAlgorithms()
	{
		// A missing list yields an empty array, never null, and a present one is cloned so callers
		// cannot change the stored names.
		if (this.localSignatureAlgorithms != null) {
			return this.localSignatureAlgorithms.clone();
		}
		return new String[0];
	}

	public String[] getPeerSupportedSignatureAlgorithms()
	{
		if (this.peerSignatureAlgorithms != null) {
			return this.peerSignatureAlgorithms.clone();
		}
		return new String[0];
	}

	public String toString()
	{
		// Shows the serial and suite name, e.g. serial 3 with the suite's name appended after the
		// table's separator text.
		return stringTable[9] + this.serial + stringTable[10] + getCipherSuite() + "";
	}

	public void finalize()
	{
		// Removing each name in turn fires valueUnbound for any listener values still stored under
		// the current namespace.
		String[] names = getValueNames();
		for (int i = 0; i < names.length; i++)
			removeValue(names[i]);
	}

	// First decoding step for the encoded string constants: a one-character string is XORed with a fixed key.
	private static char[] xorChars(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// Only a string of exactly one character is changed here; longer or empty input is
		// returned as it was.
		if (chars.length == 1)
			chars[0] = (char)(chars[0] ^ 0x3C);

		return chars;
	}

	// Second decoding step: each character is XORed with a repeating five-value key.
	private static String xorString(char[] chars) {
		int i = 0;
		if (chars.length > 0) do {
			// The position modulo 5 picks the key value, so positions 0, 5, 10 use the same value;
			// an empty array skips the loop.
			switch (i % 5) { case 0:
				chars[i] = (char)(chars[i] ^ 0x7A);
				break;
			case 1:
				chars[i] = (char)(chars[i] ^ 0xD);
				break;
			case 2:
				chars[i] = (char)(chars[i] ^ 0x3E);
				break;
			case 3:
				chars[i] = (char)(chars[i] ^ 0x40);
				break;
			default:
				chars[i] = (char)(chars[i] ^ 0x3C);
			}
			i++;
		} while (i < chars.length);

		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
}
