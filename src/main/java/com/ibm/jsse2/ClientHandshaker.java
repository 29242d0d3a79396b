/*
 * Runs the client side of a TLS handshake. processMessage takes each incoming server handshake
 * message, enforces that message types arrive in rising order, and hands each one to a handler.
 * The handlers store what later steps need in shared fields: the certificate key, ephemeral keys,
 * DH or ECDH agreement objects and any certificate request. When ServerHelloDone arrives,
 * sendClientCertificate reads those fields to send the client flight. newHelloDone builds the
 * opening ClientHello and may offer a cached session. handleServerHello then either resumes that
 * session or starts a new one, and handleFinished closes the handshake. User-facing strings come
 * from a table that is built when the class loads.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

import com.ibm.jsse2.CipherSuite.KeyExchange;
import com.ibm.jsse2.HandshakeMessage.CertificateMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateRequest;
import com.ibm.jsse2.HandshakeMessage.CertificateVerify;
import com.ibm.jsse2.HandshakeMessage.ClientHello;
import com.ibm.jsse2.HandshakeMessage.DheServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.EcdheServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.Finished;
import com.ibm.jsse2.HandshakeMessage.HelloRequest;
import com.ibm.jsse2.HandshakeMessage.RsaServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.ServerHello;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDone;

/**
 * The client side of the SSL/TLS handshake protocol.
 */
final class ClientHandshaker extends HandshakerBase
{
	/**
	 * Public key of the server's leaf certificate, cached once handleCertificate has stored the
	 * chain in the session. RSA and static ECDH key exchanges encrypt to it or agree with it, and
	 * signed ServerKeyExchange messages are verified against it.
	 */
	private PublicKey serverPublicKey;
	/**
	 * Ephemeral key taken from an RSA or EC ServerKeyExchange. For K_RSA, sendClientCertificate
	 * uses it only when serverKeyExchangeReceived is true. ECDHE suites derive the shared secret
	 * from it.
	 */
	private PublicKey peerEphemeralKey;
	
	/**
	 * The server's DH public value, kept from handleDhKeyExchange until sendClientCertificate
	 * computes the agreed secret with it.
	 */
	private BigInteger dhServerPublicValue;
	/**
	 * Local DH key pair built on the server's modulus and generator. It stays null until a DH
	 * ServerKeyExchange arrives, and sendClientCertificate throws for DH_ANON and DHE suites when
	 * it is still null.
	 */
	private DHKeyExchange dhKeyExchange;
	
	/**
	 * EC key agreement object. For ephemeral suites handleEcdhKeyExchange creates it. For static
	 * ECDH suites sendClientCertificate creates it from the curve of the certificate key.
	 */
	private EcdhKeyAgreement ecKeyExchange;
	
	/**
	 * Holds the server's ELLIPTIC_CURVES extension (a CurveIds), read from the ServerHello only
	 * for TLS 1.2 and later.
	 */
	private CurveIds ecPointFormatsExt;
	
	/**
	 * Curve id taken from the server's single-entry curve extension under curve mode 1 or 2; -1
	 * means no curve was chosen.
	 */
	protected int namedCurve = -1;
	
	
	/**
	 * The server's CertificateRequest, or null if none arrived. A non-null value makes
	 * sendClientCertificate send a Certificate message before the key exchange.
	 */
	private CertificateRequest certificateRequest;
	
	/**
	 * Whether a ServerKeyExchange came in during this handshake; handleServerHello resets it. It
	 * decides which RSA key encrypts the premaster secret, and which algorithm name the trust
	 * manager sees for K_RSA_EXPORT.
	 */
	private boolean serverKeyExchangeReceived;
	/**
	 * Version written into the ClientHello. It is passed to RSAClientKeyExchange alongside the
	 * negotiated protocolVersion, so the two can differ.
	 */
	private ProtocolVersion helloVersion;
	
	/**
	 * Read once in the static initializer from a boolean property with default true. When it is
	 * false, newHelloDone never adds a server name to the ClientHello.
	 */
	private static final boolean enableSni;
	
	/**
	 * Set once from a boolean property with default false, read in a privileged block. When it is
	 * true, no peer certificates are captured from a cached session, and the session-certificate
	 * comparison in handleCertificate is skipped.
	 */
	private static boolean disableSessionCerts;
	/**
	 * Peer chain of the cached session, captured in newHelloDone only when clientAuthRequested is
	 * set and session certificates are not disabled. handleCertificate compares its first entry
	 * with the new leaf certificate.
	 */
	private X509Certificate[] savedPeerCertificates = null;
	/**
	 * Copy of the constructor's requireClientCertAuth flag. It selects a second branch throughout
	 * the class: renegotiation checks in handleServerHello, RenegotiationInfo carrying the client
	 * verify data, removal of RENEGOTIATION_SCSV, and comparing rather than saving the pinned
	 * certificate hash.
	 */
	private boolean clientAuthRequested;
	
	private HelloRandom serverCertificateInfo;
	
	
	
	/**
	 * Handshaker bound to a socket. Every later branch tests socketImpl for null to decide whether
	 * to talk to the socket or to the engine.
	 */
	ClientHandshaker(
			SSLSocketImpl inputSource, SSLContextImpl context,
			ProtocolList enabledProtocols,
			ProtocolVersion activeProtocolVersion,
			boolean isInitialHandshake, boolean requireClientCertAuth)
	{
		super(inputSource, context, enabledProtocols, true, true,
			activeProtocolVersion, isInitialHandshake);
		this.clientAuthRequested = requireClientCertAuth;
	}
	
	
	/**
	 * Handshaker bound to an SSLEngine. Here socketImpl is left to the base class, and the later
	 * branches fall through to engine.
	 */
	ClientHandshaker(
			SSLEngineImpl engineImpl, SSLContextImpl context,
			ProtocolList enabledProtocols,
			ProtocolVersion activeProtocolVersion,
			boolean isInitialHandshake, boolean requireClientCertAuth)
	{
		super(engineImpl, context, enabledProtocols, true, true,
			activeProtocolVersion, isInitialHandshake);
		this.clientAuthRequested = requireClientCertAuth;
	}
	
	
	
	/**
	 * Dispatches one server message by type. A type at or below handshakeState is rejected, so
	 * types must come in strictly rising numeric order and none may repeat; HelloRequest is
	 * exempt. After a handler returns, handshakeState is raised to the message type but never
	 * lowered. Example: after resumption sets the state to 19, any message whose type code is 19
	 * or lower is refused.
	 */
	@Override
	void processMessage(byte messageType, int messageLength) throws IOException
	{
		if (handshakeState >= messageType && messageType != HandshakeMessage.HELLO_REQUEST) {
			throw new SSLProtocolException
					(messages[38] + messageType);
		}
		
		switch (messageType) {
		case HandshakeMessage.HELLO_REQUEST:
			handleHelloRequest(new HelloRequest(input));
			break;
			
		case HandshakeMessage.SERVER_HELLO:
			handleServerHello(new ServerHello(input, messageLength));
			break;
			
		case HandshakeMessage.CERTIFICATE:
			// Anonymous and Kerberos suites do not expect a certificate, so one arriving gets
			// alert 10. Whether processing then continues depends on what sendAlert does.
			if (keyExchange == KeyExchange.K_DH_ANON ||
					keyExchange == KeyExchange.K_ECDH_ANON ||
					keyExchange == KeyExchange.K_KRB5 ||
					keyExchange == KeyExchange.K_KRB5_EXPORT) {
				sendAlert((byte) 10, messages[47]);
			}
			// handleCertificate stores the verified chain in the session, which is what lets the
			// next line read the leaf certificate's key from session.getPeerCertificates()[0].
			handleCertificate(new CertificateMessage(input));
			/* Cache the server public key for later use. */
			serverPublicKey = (session.getPeerCertificates()[0]).getPublicKey();
			break;
			
		case HandshakeMessage.SERVER_KEY_EXCHANGE:
			// Set before the dispatch, so the flag is true even if the message handler below
			// throws.
			serverKeyExchangeReceived = true;
			
			// Each key-exchange family parses its own message form. The signed forms receive the
			// client random and serverEcdhParams, which holds the ServerHello random, so the
			// signature can be checked.
			switch (keyExchange) {
			case K_RSA:
			case K_RSA_FIPS:
				/* A certificate that already carries an RSA key must not
				 * be followed by a server key exchange. */
				if (serverPublicKey instanceof RSAPublicKey) {
					throw new SSLProtocolException
							(messages[41]);
				}
				try {
					handleRsaKeyExchange(new RsaServerKeyExchange
						(input, serverPublicKey));
				} catch (GeneralSecurityException e) {
					throwSSLException(messages[49], e);
				}
				break;
			// An export RSA key exchange is signed with the certificate key, so it cannot be
			// checked before a Certificate message has set serverPublicKey.
			case K_RSA_EXPORT:
				if (serverPublicKey == null) {
					throw new SSLProtocolException
							(messages[25]);
				}
				try {
					handleRsaKeyExchange(new RsaServerKeyExchange
						(input, serverPublicKey));
				} catch (GeneralSecurityException e) {
					throwSSLException(messages[49], e);
				}
				break;
			case K_DHE_DSS:
			case K_DHE_RSA:
				try {
					// Signed DHE parameters are checked against serverPublicKey, limited to the
					// locally allowed signature algorithms. The suite's exportable flag is passed
					// on to the message parser.
					handleDhKeyExchange(new DheServerKeyExchange
						(input, serverPublicKey, clientRandom.bytes, serverEcdhParams.bytes,
							messageLength, getLocalSignatureAlgorithms(),
							protocolVersion, cipherSuite.exportable));
				} catch (GeneralSecurityException e) {
					throwSSLException(messages[49], e);
				}
				break;
			case K_ECDHE_ECDSA:
			case K_ECDH_ANON:
			case K_ECDHE_RSA:
				try {
					// ECDH_ANON shares the ECDHE parsing path and passes the same randoms and
					// signature algorithm list.
					handleEcdhKeyExchange(new EcdheServerKeyExchange
					    (input, serverPublicKey, clientRandom.bytes,
					    	serverEcdhParams.bytes, getLocalSignatureAlgorithms(), protocolVersion));
				} catch (GeneralSecurityException e) {
					throwSSLException(messages[49], e);
				}
				break;
			case K_DH_ANON:
				// Anonymous DH uses the unsigned constructor, so no key or randoms are involved.
				try {
					handleDhKeyExchange(new DheServerKeyExchange
							(input, protocolVersion, cipherSuite.exportable));
				} catch (GeneralSecurityException e) {
					throwSSLException(messages[49], e);
				}
				break;
			case K_KRB5:
			case K_KRB5_EXPORT:
				/* Server should never send Server Key Exchange
				 * message for KRB5. */
				throw new SSLProtocolException
						(messages[45]);
			// Static DH and ECDH suites take their key from the certificate, so a
			// ServerKeyExchange for them is a protocol error.
			case K_DH_RSA:
			case K_DH_DSS:
			case K_ECDH_RSA:
			case K_ECDH_ECDSA:
				throw new SSLProtocolException
						(messages[44] + keyExchange);
			default:
				throw new SSLProtocolException
						(messages[46] + keyExchange);
			}
			break;
			
		case HandshakeMessage.CERTIFICATE_REQUEST:
			// Anonymous suites cannot answer a certificate request, so receiving one fails the
			// handshake.
			if (keyExchange == KeyExchange.K_DH_ANON ||
					keyExchange == KeyExchange.K_ECDH_ANON) {
				throw new SSLHandshakeException
						(messages[48]);
			}
			if (keyExchange == KeyExchange.K_KRB5 ||
					keyExchange == KeyExchange.K_KRB5_EXPORT) {
				throw new SSLHandshakeException
						(messages[39]);
			}
			certificateRequest = new CertificateRequest
			    	(input, protocolVersion);
			
			if (debugStream != null && Debug.isOn(
					messages[0])) {
				certificateRequest.print(System.out);
			}
			
			// From TLS 1.2 on, the request must list signature algorithms. The list is intersected
			// with the locally supported ones, and an empty result fails. The surviving set is
			// stored on the handshaker, where CertificateVerify later picks its algorithm, and on
			// the session.
			if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
				Collection requested = certificateRequest
						.getSignatureAlgorithms();
				
				if (requested == null || requested.isEmpty()) {
					throw new SSLHandshakeException
							(messages[43]);
				}
				
				Collection values = SignatureAndHashAlgorithm
						.getSupportedAlgorithms(handshakeContext, requested);
				
				if (values.isEmpty()) {
					throw new SSLHandshakeException
							(messages[50]);
				}
				
				setPeerSupportedSignAlgs(values);
				
				session.setPeerSignatureAlgorithms(values);
			}
			break;
			
		case HandshakeMessage.SERVER_HELLO_DONE:
			// ServerHelloDone triggers the whole client flight. Any IOException thrown while
			// building or writing it becomes alert 40 carrying the cause.
			try {
				sendClientCertificate
						(new ServerHelloDone(input));
			} catch (IOException e) {
				sendAlert(
					(byte) 40, e);
			}
			break;
			
		case HandshakeMessage.FINISHED:
			// Finished is only valid after ChangeCipherSpec has been received; otherwise alert 40
			// is sent.
			if (!receivedChangeCipherSpec()) {
				sendAlert(
					(byte) 40
					,
					messages[42]);
			}
			handleFinished(new Finished
					(protocolVersion, input, cipherSuite));
			break;
			
		default:
			throw new SSLProtocolException
					(messages[40] +
					messageType);
		}
		// Only a higher type raises the state, so a handler that already set the state to 19 keeps
		// it.
		if (handshakeState < messageType) {
			handshakeState = messageType;
		}
	}
	
	
	/**
	 * Handle a server-initiated renegotiation request.
	 */
	private void handleHelloRequest(HelloRequest helloRequest)
			throws IOException
	{
		if (debugStream != null && Debug.isOn(messages[0])) {
			helloRequest.print(System.out);
		}
		
		// A HelloRequest starts a new ClientHello only while handshakeState is below 1. Once any
		// later message has been processed, the request is only printed in debug mode and then
		// ignored.
		if (handshakeState < 1) {
			sendHello();
		}
	}
	
	
	/**
	 * Process the server hello message.
	 */
	private void handleServerHello(ServerHello serverHello)
			throws IOException
	{
		boolean renegotiationInfoOk;
		CipherSuite suite;
		ProtocolVersion sessionVersion;
		String alg;
		
		// Cleared so that a ServerKeyExchange seen in an earlier handshake cannot change the RSA
		// key choice made for this one.
		serverKeyExchangeReceived = false;
		if (debugStream != null && Debug.isOn(messages[0])) {
			serverHello.print(System.out);
		}
		
		// For anonymous suites, a PkixTrustManager is refused outright. Any other trust manager is
		// asked with a null chain and the key exchange name, and an IllegalArgumentException or
		// CertificateException from it rejects the suite.
		if (serverHello.cipherSuite.keyExchange == KeyExchange.K_DH_ANON ||
				serverHello.cipherSuite.keyExchange == KeyExchange.K_ECDH_ANON) {
			
			X509TrustManager tm = sslContext.getTrustManager();
			if (tm instanceof PkixTrustManager) {
				throw new SSLHandshakeException
						(messages[61] +
						serverHello.cipherSuite);
			}
			
			alg = serverHello.cipherSuite.keyExchange.name;
			try {
				tm.checkServerTrusted(null, alg);
			} catch (IllegalArgumentException iae) {
				throw new SSLHandshakeException
						(messages[53] +
						tm.getClass().getName() +
						messages[78] +
						serverHello.cipherSuite);
			} catch (CertificateException ce) {
				throw new SSLHandshakeException
						(messages[53] +
						tm.getClass().getName() +
						messages[78] +
						serverHello.cipherSuite);
			}
			
			/* Anonymous suite: no certificate can match a pinned hash. */
			if (pinCertificates) {
				// On the clientAuthRequested branch, a stored certificate hash means an earlier
				// handshake was pinned to a certificate, so alert 40 is sent. On the other branch
				// the stored hash is cleared, because an anonymous suite leaves nothing to pin.
				if (clientAuthRequested) {
					if (socketImpl != null) {
						if (socketImpl.getSavedCertHash() != null) {
							sendAlert
							((byte) 40,
							messages[74]);
						}
					} else if (engine.getSavedCertHash() != null) {
						sendAlert
						((byte) 40,
						messages[74]);
					}
					
				} else {  /* reset the pinned certificate hash */
					if (socketImpl != null) {
						socketImpl.setSavedCertHash(null);
					} else {
						engine.setSavedCertHash(null);
					}
				}
			}
		}
		
		// The server's version must be one of the enabled protocols. It is then recorded both in
		// connectionInfo and on the handshaker.
		ProtocolVersion serverVersion = serverHello.protocolVersion;
		if (!isProtocolEnabled(serverVersion)) {
			throw new SSLHandshakeException
					(messages[79] +
					serverVersion +
					messages[71] +
					messages[72]);
		}
		
		connectionInfo.setProtocolVersion(serverVersion);
		setProtocolVersion(serverVersion);
		
		// The server random is kept here because the signed ServerKeyExchange checks and the RSA
		// verify call in handleRsaKeyExchange need it.
		serverEcdhParams = serverHello.random;
		// The chosen suite must be one the client enabled, otherwise alert 47 is sent.
		if (!isCipherSuiteEnabled(serverHello.cipherSuite)) {
			sendAlert
			((byte) 47, messages[67] +
					serverHello.cipherSuite);
		}
		
		setCipherSuite(serverHello.cipherSuite);
		
		// Only TLS 1.2 and later take the PRF hash from the suite; earlier versions leave
		// connectionInfo's PRF setting alone.
		if (protocolVersion.value >= ProtocolVersion.TLS12
				.value) {
			connectionInfo.setPrfHashAlgorithm
			(cipherSuite.prfAlg.getPrfHashAlg());
		}
		
		// Only compression method 0 is accepted; any other value gets alert 47.
		if (serverHello.compressionMethod != 0) {
			sendAlert
			((byte) 47,
				messages[66] +
				serverHello.compressionMethod);
		}
		
		// Initial branch: checkRenegotiationInfo is true only for an empty renegotiation_info
		// extension, and the result is stored on the socket or engine. Without it,
		// renegotiationIndication 1 or 3 ends in alert 40, while any other value only prints a
		// debug line.
		if (clientAuthRequested == false) {
			
			renegotiationInfoOk = checkRenegotiationInfo(serverHello);
			if (socketImpl != null) {
				socketImpl.setSecureRenegotiation(renegotiationInfoOk);
			} else {  /* engine */
				engine.setSecureRenegotiation(renegotiationInfoOk);
			}
			if (renegotiationInfoOk == false) {
				if (renegotiationIndication == 1 ||
						renegotiationIndication == 3) {
					sendAlert((byte) 40,
							messages[52]);
				} else {
					if (debugStream != null && Debug.isOn(
							messages[0])) {
						System.out.println(messages[51]);
					}
				}
			}
		} else {  /* clientAuthRequested == true */
			
			// Renegotiation branch: renegotiationState 3 is refused. On TLS 1.0 and later, alert
			// 100 is sent before alert 40; older versions only send alert 40.
			if (renegotiationState == 3) {
				if (protocolVersion.value >= ProtocolVersion.TLS10
						.value) {
					sendAlert((byte) 100);
					
					sendAlert
					((byte) 40, messages[69]);
				} else {
					sendAlert
					((byte) 40, messages[69]);
				}
			}
			
			// Whether the earlier handshake negotiated secure renegotiation decides the route. If
			// it did, the ServerHello goes to handleResumption. Otherwise renegotiationState 1
			// lets an insecure renegotiation proceed, but only if the server sent no
			// renegotiation_info. Every other state is refused.
			boolean neededClientAuth = false;
			if (socketImpl != null) {
				neededClientAuth = socketImpl.isSecureRenegotiation();
			} else {  /* engine */
				neededClientAuth = engine.isSecureRenegotiation();
			}
			
			if (neededClientAuth) {
				
				handleResumption(serverHello);
				
			} else if (renegotiationState == 1) {
				
				if (serverHello.extensions.get(
						ExtensionType.RENEGOTIATION_INFO) != null) {
					sendAlert(
							(byte) 40,
							messages[70]);
				}
				
				if (debugStream != null &&
						Debug.isOn(messages[0])) {
					System.out.println(messages[54]);
				}
			} else {
				
				if (debugStream != null && Debug.isOn(messages[0])) {
					System.out.println(messages[83]);
				}
				if (protocolVersion.value >= ProtocolVersion.TLS10
						.value) {
					sendAlert((byte) 100);
					
					sendAlert
					((byte) 40, messages[75]);
				} else {
					sendAlert
					((byte) 40, messages[75]);
				}
			}
		}
		
		if (session != null) {
			/*
			 * The server did not resume the offered session: drop it
			 * so that a new one can be created.
			 */
			if (!session.getSessionId().equals(serverHello.sessionId)) {
				// invalidateSession decides whether the unused cached session is also invalidated,
				// rather than only being dropped from this handshake.
				if (this.invalidateSession) {
					session.invalidate();
				}
				session = null;
				// Without permission to create sessions, a server that declined the offered
				// session leaves nothing to continue with.
				if (!sessionCreationEnabled) {
					throw new SSLException
							(messages[77]);
				}
			} else {
				
				// A resumed session must keep exactly the cipher suite and protocol version it was
				// cached with.
				suite = session.getSuite();
				if (cipherSuite != suite) {
					throw new SSLProtocolException
							(messages[65]);
				}
				sessionVersion = session.getVersion();
				if (protocolVersion != sessionVersion) {
					throw new SSLProtocolException
							(messages[56]);
				}
				// For Kerberos suites, the Subject of the current access-control context, fetched
				// in a privileged block, must contain the session's local principal. A missing
				// Subject or a missing principal ends the handshake with SSLProtocolException.
				if (suite.keyExchange == KeyExchange.K_KRB5 ||
						suite.keyExchange == KeyExchange.K_KRB5_EXPORT) {
					Principal p = session.getLocalPrincipal();
					Subject subject;
					try {
						subject = AccessController.doPrivileged
								(new PrivilegedExceptionAction<Subject>() {
									@Override
									public Subject run() throws Exception {
										return Subject.getSubject(AccessController.getContext());
									}
								});
					} catch (PrivilegedActionException pae) {
						subject = null;
						if (debugStream != null && Debug.isOn(
								messages[4])) {
							System.out.println(messages[80]);
						}
					}
					if (subject == null) {
						if (debugStream != null && Debug.isOn(
								messages[4])) {
							System.out.println(messages[76]);
						}
						throw new SSLProtocolException
								(messages[62]);
					}
					Set principals = subject.getPrincipals
							(Principal.class);
					if (!principals.contains(p)) {
						throw new SSLProtocolException
								(messages[73]);
					}
					if (debugStream != null && Debug.isOn(
							messages[4])) {
						System.out.println(messages[60]);
					}
				}
				
				// Resumption skips the key exchange. Setting the state to 19 leaves only higher
				// message types acceptable, and the connection keys are derived straight from the
				// cached master secret.
				sessionReused = true;
				handshakeState = 19;
				calculateConnectionKeys(session.getMasterSecret());
				
				if (debugStream != null && Debug.isOn(messages[4])) {
					System.out.println(messages[63] +
							session);
				}
			}
		}
		
		// A server ticket extension is accepted only if tickets are enabled, the server version is
		// TLS 1.0 or later, and newHelloDone actually requested one. A resumed session whose
		// isClientMode is false gets alert 110.
		SessionTicketMessage serverTicketExt =
				(SessionTicketMessage)serverHello.extensions.get
				(ExtensionType.SESSION_TICKET);
		if (serverTicketExt != null) {
			if (!sessionTicketsEnabled ||
					serverVersion.value < ProtocolVersion.TLS10.value
					|| !ticketRequested) {
				sendAlert((byte) 110,
						messages[68]);
			}
			if (sessionReused && session != null &&
					!session.isClientMode()) {
				sendAlert((byte) 110,
						messages[81]);
			}
			
		} else {
			
			// No ticket extension: alert 40 if a renewed ticket was required. On resumption, alert
			// 40 also follows if the session's isClientMode is true, or if it is false while
			// tickets are enabled and sessionTicketWithoutCert is not set.
			if (sessionTicketsEnabled &&
					renewedTicketRequired) {
				sendAlert((byte) 40,
						messages[82]);
			}
			
			if (sessionReused && session != null) {
				if (session.isClientMode()) {
					sendAlert((byte) 40,
							messages[55]);
				} else {
					if (sessionTicketsEnabled && !sessionTicketWithoutCert) {
						sendAlert((byte) 40,
								messages[82]);
					}
				}
			}
		}
		
		// A resumed session is activated here and the method ends, so the extension check, curve
		// selection and session creation below apply only to full handshakes.
		if ((sessionReused == true) && (session != null)) {
			
			activateSession(session);
			return;
		}
		
		// Each ServerHello extension outside the five listed types gets alert 110, with the type
		// appended to the message.
		for (Iterator it = serverHello.extensions.list().iterator();
				it.hasNext();) {
			HelloExtension ext = (HelloExtension) it.next();
			
			ExtensionType type = ext.type;
			if ((type == ExtensionType.ELLIPTIC_CURVES) ||
					(type == ExtensionType.EC_POINT_FORMATS) ||
					(type == ExtensionType.SERVER_NAME) ||
					(type == ExtensionType.RENEGOTIATION_INFO) ||
					(type == ExtensionType.SESSION_TICKET)) {
				continue;
			}
			sendAlert((byte) 110,
					messages[64] + type);
		}
		
		/*
		 * Under a curve mode the server may name exactly one curve,
		 * and it must be one that the mode allows.
		 */
		if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			// Worked case for mode 1: a server list of [24] sets namedCurve to 24. A list of [23,
			// 24] fails the length check even though both ids are acceptable. Mode 2 accepts only
			// a single 24. Because the length is exactly 1, the contains check and fmts[0] refer
			// to the same id.
			ecPointFormatsExt = (CurveIds)serverHello.extensions.get
					(ExtensionType.ELLIPTIC_CURVES);
			
			if (ecPointFormatsExt != null && (
					CryptoPolicy.getSuiteBMode() == 1 ||
					CryptoPolicy.getSuiteBMode() == 2)) {
				
				int[] fmts = ecPointFormatsExt.getCurveIds();
				
				if (fmts.length != 1) {
					throw new SSLProtocolException
							(messages[59]);
				}
				
				if (CryptoPolicy.getSuiteBMode() == 1) {
					if (ecPointFormatsExt.contains(23) ||
							ecPointFormatsExt.contains(24)) {
						namedCurve = fmts[0];
					} else {
						throw new SSLProtocolException
								(messages[57]);
					}
				} else if (CryptoPolicy.getSuiteBMode() == 2) {
					if (ecPointFormatsExt.contains(24)) {
						namedCurve = fmts[0];
					} else {
						throw new SSLProtocolException
								(messages[57]);
					}
				}
			}
		}
		
		/* No session was resumed: start a new one. */
		session = new SSLSessionImpl(protocolVersion, cipherSuite,
				getLocalSignatureAlgorithms(), serverHello.sessionId,
				getServiceName(), getLocalIdentity(),
				serverTicketExt != null, getServerIdentity());
		// The new session records whether the server sent a ticket extension, and it is activated
		// before any key exchange message arrives.
		activateSession(session);
		
		if (debugStream != null && Debug.isOn(messages[0])) {
			System.out.println(messages[58] +
					cipherSuite);
		}
	}
	
	
	/*
	 * Verifies the server's signed ephemeral RSA key and keeps it
	 * for the key exchange.
	 */
	private void handleRsaKeyExchange(RsaServerKeyExchange rsaServerKeyExchange)
		throws IOException, GeneralSecurityException
	{
		if (debugStream != null && Debug.isOn(messages[0])) {
			rsaServerKeyExchange.print(System.out);
		}
		
		// The ephemeral RSA key must be signed over both randoms with the certificate key; a bad
		// signature gets alert 40.
		if (!rsaServerKeyExchange.verify(
				serverPublicKey, clientRandom, serverEcdhParams)) {
			sendAlert((byte) 40,
					messages[36]);
		}
		
		peerEphemeralKey = rsaServerKeyExchange.getPublicKey();
		
		// Perform algorithm constraints checking for the ephemeral key.
		if (!handshakeContext.permits(
				EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), peerEphemeralKey)) {
			sendAlert((byte) 40,
					new SSLHandshakeException
					(messages[37]));
		}
	}
	
	
	/*
	 * Diffie-Hellman key exchange: sets up the local key pair from the
	 * server's parameters and keeps the server's public value.
	 */
	private void handleDhKeyExchange(DheServerKeyExchange dhServerKeyExchange)
		throws IOException
	{
		if (debugStream != null && Debug.isOn(messages[0])) {
			dhServerKeyExchange.print(System.out);
		}
		
		// The local key pair is generated with the same bit length as the server's modulus, so a
		// 2048-bit modulus yields a 2048-bit local pair.
		dhKeyExchange = new DHKeyExchange(dhServerKeyExchange.getModulus(),
			dhServerKeyExchange.getGenerator());
		dhKeyExchange.initKeyPair(sslContext.getRandom(), dhServerKeyExchange.getModulus().bitLength());
		
		// Kept for getAgreedSecret in sendClientCertificate; the constraint check below looks at
		// this same value.
		dhServerPublicValue = dhServerKeyExchange.getPublicValue();
		
		try {
			// An SSLHandshakeException from the constraint check is turned into alert 40 carrying
			// that exception.
			dhKeyExchange.checkConstraints(handshakeContext, dhServerPublicValue);
		} catch (SSLHandshakeException e) {
			sendAlert((byte) 40, e);
		}
	}
	
	
	/**
	 * Creates the local EC key agreement on the same curve parameters as the server's ephemeral
	 * key, and keeps that key in peerEphemeralKey for deriveSecret later. The key must pass the
	 * KEY_AGREEMENT algorithm constraints; otherwise alert 40 is sent with an
	 * SSLHandshakeException.
	 */
	private void handleEcdhKeyExchange(EcdheServerKeyExchange ecdhServerKeyExchange)
		throws IOException
	{
		if (debugStream != null && Debug.isOn(messages[0])) {
			ecdhServerKeyExchange.print(System.out);
		}
		
		ECPublicKey ecPublicKey = ecdhServerKeyExchange.getPublicKey();
		ecKeyExchange = new EcdhKeyAgreement
				(ecPublicKey.getParams(), sslContext.getRandom());
		
		peerEphemeralKey = ecPublicKey;
		if (!handshakeContext.permits(
				EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), peerEphemeralKey)) {
			sendAlert((byte) 40,
				new SSLHandshakeException
					(messages[110]));
		}
	}
	
	
	/*
	 * Answers ServerHelloDone: sends the client certificate if one was
	 * requested, the client key exchange, a certificate verify when a
	 * private key was chosen, and Finished.
	 */
	private void sendClientCertificate(ServerHelloDone serverHelloDone)
			throws IOException
	{
		if (debugStream != null && Debug.isOn(messages[0])) {
			serverHelloDone.print(System.out);
		}
		
		// Runs before any outgoing message is built, so it precedes everything the client flight
		// writes.
		input.updateHash();
		
		HandshakeOutput out = this.out;
		
		PrivateKey privateKey = null;
		HandshakeMessage clientKeyExchange;
		
		if (certificateRequest != null) {
			X509ExtendedKeyManager manager = sslContext.getKeyManager();
			
			if (debugStream != null && Debug.isOn(messages[0])) {
				System.out.println(messages[27] +
						manager.getClass().getName());
			}
			
			// Maps the requested certificate types to key algorithm names, skipping unknown types,
			// unavailable EC and duplicates. Example: types [1, 64, 1] with EC available give two
			// names. The EC name depends on whether the version is TLS 1.2 or later.
			ArrayList list = new ArrayList(4);
			for (int i = 0; i < certificateRequest.certificateTypes.length; i++) {
				String algorithm = null;
				switch (certificateRequest.certificateTypes[i]) {
				case 1: // rsa_sign
					algorithm = messages[28];
					break;
					
				case 2: // dss_sign
					algorithm = messages[21];
					break;
					
				case 64: // ecdsa_sign
					if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
						algorithm = CryptoUtil.isEcAvailable() ?
								messages[30] : null;
					} else {
						algorithm = CryptoUtil.isEcAvailable() ?
								messages[29] : null;
					}
					break;
					
				default:
					break;
				}
				
				if (algorithm == null || list.contains(algorithm)) {
					continue;
				}
				
				list.add(algorithm);
			}
			
			String alias = null;
			int numTypes = list.size();
			// If no requested type was recognised, no alias is asked for, and the
			// empty-certificate path below is taken.
			if (numTypes != 0) {
				String[] typeStrings = (String[])list.toArray(new String[numTypes]);
				
				if (socketImpl != null) {
					alias = manager.chooseClientAlias(
							typeStrings, certificateRequest.getAuthorityPrincipals(), socketImpl);
				} else {
					alias = manager.chooseEngineClientAlias(
							typeStrings, certificateRequest.getAuthorityPrincipals(), engine);
				}
			}
			
			CertificateMessage certificateMessage = null;
			// A chain is used only if it is non-empty and its leaf has a public key. Its private
			// key is then recorded on the session and later triggers the CertificateVerify step.
			if (alias != null) {
				X509Certificate[] certificateChain = manager.getCertificateChain(alias);
				if (certificateChain != null && certificateChain.length != 0 &&
						certificateChain[0].getPublicKey() != null) {
					certificateMessage = new CertificateMessage(certificateChain);
					privateKey = manager.getPrivateKey(alias);
					session.setLocalPrivateKey(privateKey);
					session.setLocalCertificates(certificateChain);
				}
			}
			
			// With no usable certificate, TLS 1.0 and later send an empty Certificate message.
			// Older versions send alert 41 instead, and no Certificate message is written.
			if (certificateMessage == null) {
				if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
					certificateMessage = new CertificateMessage(new X509Certificate[0]);
				} else {
					sendAlert((byte) 41);
				}
				
				if (debugStream != null && Debug.isOn(
						messages[0])) {
					System.out.println(messages[17]);
				}
			}
			
			if (certificateMessage != null) {
				if (debugStream != null && Debug.isOn(messages[0])) {
					certificateMessage.print(System.out);
				}
				certificateMessage.writeMessage(out);
			}
		}
		
		/*
		 * Build the client key exchange message.
		 */
		switch (keyExchange) {
		case K_RSA:
		case K_RSA_FIPS:
		case K_RSA_EXPORT:
			if (serverPublicKey == null) {
				throw new SSLProtocolException
						(messages[25]);
			}
			PublicKey key;
			
			/*
			 * K_RSA uses the certificate key unless a server key
			 * exchange was received. Export suites use the certificate
			 * key if it is an RSA key of at most 512 bits, else the
			 * ephemeral key.
			 */
			if (keyExchange == KeyExchange.K_RSA ||
					keyExchange == KeyExchange.K_RSA_FIPS) {
				if (serverKeyExchangeReceived == false) {
					key = serverPublicKey;
				} else {
					key = peerEphemeralKey;
				}
			} else {
				if (serverPublicKey instanceof RSAPublicKey &&
						CryptoUtil.getKeySize(serverPublicKey) <= 512) {
					key = serverPublicKey;
				} else if (peerEphemeralKey != null) {
					key = peerEphemeralKey;
				} else {
					throw new SSLProtocolException
							(messages[31]);
				}
			}
			
			// RSAClientKeyExchange generates the premaster secret and encrypts it with the chosen
			// key; both helloVersion and the negotiated version go into it.
			clientKeyExchange = new RSAClientKeyExchange
				(protocolVersion, helloVersion, sslContext.getRandom(),key);
			break;
			
		case K_DH_RSA:
		case K_DH_DSS:
			// Static DH suites send a DHPublicValue built without arguments.
			clientKeyExchange = new DHPublicValue();
			break;
			
		case K_DH_ANON:
		case K_DHE_DSS:
		case K_DHE_RSA:
			// DH_ANON and DHE need the key pair created by handleDhKeyExchange, so a missing
			// ServerKeyExchange fails here.
			if (dhKeyExchange == null) {
				throw new SSLProtocolException
						(messages[18]);
			}
			clientKeyExchange = new DHPublicValue
					(dhKeyExchange.getPublicValue());
			break;
			
		case K_ECDH_ECDSA:
		case K_ECDH_RSA:
			// Static ECDH agrees with the certificate key, which must be an EC key. A fresh local
			// agreement is created on that key's curve.
			if (serverPublicKey == null) {
				throw new SSLProtocolException
						(messages[25]);
			}
			
			if (!(serverPublicKey instanceof ECPublicKey)) {
				throw new SSLProtocolException
						(messages[20]);
			}
			
			ECParameterSpec params = ((ECPublicKey)serverPublicKey).getParams();
			ecKeyExchange = new EcdhKeyAgreement
				(params, sslContext.getRandom());
			
			clientKeyExchange = new EcdhKeyExchangeData
					(ecKeyExchange.getPublicKey());
			break;
			
		case K_ECDHE_ECDSA:
		case K_ECDH_ANON:
		case K_ECDHE_RSA:
			// Ephemeral EC suites need the agreement object built in handleEcdhKeyExchange.
			if (ecKeyExchange == null) {
				throw new SSLProtocolException
						(messages[22]);
			}
			clientKeyExchange = new EcdhKeyExchangeData
					(ecKeyExchange.getPublicKey());
			break;
			
		case K_KRB5:
		case K_KRB5_EXPORT:
			// Kerberos needs a service name. The ticket is obtained with the current access
			// context and Kerberos options, and the resulting peer and local principals are stored
			// on the session.
			String serviceName = getServiceName();
			if (serviceName == null) {
				throw new IOException
						(messages[16]);
			}
			
			KerberosKeyExchangeData kerberosKeyExchangeData = new KerberosKeyExchangeData
					(serviceName, getAccessContext(), getKerberosOptions(),
					protocolVersion, sslContext.getRandom());
			session.setPeerPrincipal(kerberosKeyExchangeData.getPeerPrincipal());
			session.setLocalPrincipal(kerberosKeyExchangeData.getLocalPrincipal());
			clientKeyExchange = kerberosKeyExchangeData;
			break;
			
		default:
			throw new RuntimeException
					(messages[26] + keyExchange);
		}
		
		if (debugStream != null && Debug.isOn(messages[0])) {
			clientKeyExchange.print(System.out);
		}
		
		// The key exchange is written and flushed before the shared secret is derived below.
		clientKeyExchange.writeMessage(out);
		out.finishMessage();
		out.flush();
		
		SecretKey sharedSecret;
		
		// Derives the premaster secret for the same case groups as the switch above; a key
		// exchange added to one switch must be added to the other, or the default throws
		// IOException.
		switch (keyExchange) {
		case K_RSA:
		case K_RSA_FIPS:
		case K_RSA_EXPORT:
			sharedSecret = ((RSAClientKeyExchange)clientKeyExchange).premasterSecret;
			break;
			
		case K_DH_ANON:
		case K_DHE_DSS:
		case K_DHE_RSA:
			// Combines the local DH key pair with the server value kept in dhServerPublicValue.
			sharedSecret = dhKeyExchange.getAgreedSecret(dhServerPublicValue, true);
			break;
			
		case K_ECDH_ECDSA:
		case K_ECDH_RSA:
			// Static ECDH derives from the certificate key, while the ephemeral suites below use
			// peerEphemeralKey.
			sharedSecret = ecKeyExchange.deriveSecret(serverPublicKey);
			break;
			
		case K_ECDHE_ECDSA:
		case K_ECDH_ANON:
		case K_ECDHE_RSA:
			sharedSecret = ecKeyExchange.deriveSecret(peerEphemeralKey);
			break;
			
		case K_KRB5:
		case K_KRB5_EXPORT:
			byte[] sharedSecretBytes = ((KerberosKeyExchangeData)
					clientKeyExchange).getPreMasterSecret();
			// The raw Kerberos premaster bytes are wrapped in a SecretKeySpec so that
			// calculateKeys receives the same SecretKey type as the other cases.
			sharedSecret = new SecretKeySpec
					(sharedSecretBytes, messages[32]);
			break;
			
		default:
			throw new IOException
					(messages[19] + keyExchange);
		}
		
		// Must run before CertificateVerify, which reads session.getMasterSecret().
		calculateKeys(sharedSecret, null);
		
		/*
		 * A client certificate was sent: prove possession of its
		 * private key.
		 */
		if (privateKey != null) {
			CertificateVerify certificateVerify;
			
			try {
				SignatureAndHashAlgorithm signatureAlgorithm = null;
				
				// From TLS 1.2 on, the algorithm comes from the server's supported list and must
				// fit the private key. A missing algorithm or an empty hash name throws
				// SSLHandshakeException, which is an IOException and therefore passes the
				// GeneralSecurityException catch. Before TLS 1.2, signatureAlgorithm stays null.
				if (protocolVersion.value >= ProtocolVersion.TLS12
						.value) {
					signatureAlgorithm = SignatureAndHashAlgorithm.getPreferableAlgorithmForKey(
							getPeerSupportedSignAlgs(), privateKey.getAlgorithm(),
							privateKey);
					
					if (signatureAlgorithm == null) {
						throw new SSLHandshakeException(messages[6]);
					}
					
					String alg = SignatureAndHashAlgorithm.getHashAlgorithm(signatureAlgorithm);
					
					if (alg == null || alg.length() == 0) {
						throw new SSLHandshakeException(messages[24]);
					}
				}
				
				certificateVerify = new CertificateVerify(
						protocolVersion, connectionInfo, privateKey,
						session.getMasterSecret(), sslContext.getRandom(),
						signatureAlgorithm);
			} catch (GeneralSecurityException e) {
				// A signing failure of type GeneralSecurityException becomes alert 40 with the
				// cause attached.
				sendAlert(
					(byte) 40,
					messages[23], e);
				certificateVerify = null;
			}
			
			if (debugStream != null && Debug.isOn(
					messages[0])) {
				certificateVerify.print(System.out);
			}
			certificateVerify.writeMessage(out);
			
			out.finishMessage();
		}
		
		// Ends the full-handshake flight; the server's Finished is then checked in handleFinished.
		sendFinished(false);
	}
	
	
	private void handleFinished(Finished finished) throws IOException
	{
		if (debugStream != null && Debug.isOn(messages[0])) {
			finished.print(System.out);
		}
		
		// Party value 2 checks the server's Finished against the master secret, while sendFinished
		// uses 1 for the client's own. The peer verify data is stored on the socket or engine
		// before a mismatch leads to alert 47.
		boolean matched = finished.verify(connectionInfo, 2,
				session.getMasterSecret());
		
		if (socketImpl != null) {
			socketImpl.setPeerFinished(finished.getVerifyData());
		} else {  /* engine */
			engine.setPeerFinished(finished.getVerifyData());
		}
		
		if (!matched) {
			sendAlert((byte) 47,
					messages[108]);
		}
		
		// On resumption the server's Finished arrives first, so the client brings the hash up to
		// date and only then sends its own Finished. In a full handshake the client's Finished
		// already went out from sendClientCertificate.
		if (sessionReused) {
			input.updateHash();
			sendFinished(true);
		}
		
		session.setLastAccessedTime(System.currentTimeMillis());
		
		/*
		 * After a full handshake, cache the new session if it is
		 * still valid.
		 */
		if (!sessionReused) {
			// Only a full handshake adds a session to the client cache, and only while the session
			// is still valid; otherwise a debug line is the only effect.
			if (session.isSessionValid()) {
				
				((SessionContextImpl)sslContext
						.engineGetClientSessionContext()).putSession(session);
				
				if (debugStream != null && Debug.isOn(
						messages[4])) {
					System.out.println(messages[107] +
							session);
				}
			} else {
				if (debugStream != null && Debug.isOn(
						messages[4])) {
					System.out.println(messages[109] +
							session);
				}
			}
		}
	}
	
	
	/**
	 * Creates and sends the Finished message.
	 */
	private void sendFinished(boolean isResume) throws IOException
	{
		// Builds the client Finished and stores its verify data on the socket or engine. It then
		// sends ChangeCipherSpec with Finished and sets the state to 19, so that only message
		// types above 19 are accepted next.
		Finished finished = new Finished(protocolVersion, connectionInfo,
				1, session.getMasterSecret(), cipherSuite);
		
		if (socketImpl != null) {
			socketImpl.setLocalFinished(finished.getVerifyData());
		} else {  /* engine */
			engine.setLocalFinished(finished.getVerifyData());
		}
		
		sendChangeCipherAndFinish(finished, isResume);
		
		handshakeState = 19;
	}
	
	
	/**
	 * Builds the ClientHello, offering a cached session when it can
	 * still be resumed.
	 */
	@Override
	HandshakeMessage newHelloDone()
			throws SSLException
	{
		// By default an empty session id is offered and helloVersion follows the current
		// protocolVersion. A cached session is looked up by service name and local identity.
		SessionId helloSessionId = new SessionId(new byte[0]);
		CipherSuiteList suiteList = getCipherSuites();
		
		helloVersion = protocolVersion;
		session = ((SessionContextImpl)sslContext
				.engineGetClientSessionContext()).findSessionByHost
						(getServiceName(), getLocalIdentity());
		
		if (debugStream != null && Debug.isOn(messages[4])) {
			if (session != null) {
				System.out.println(messages[8] +
						session +
						(session.isSessionValid() ?
						"" : messages[11]));
			} else {
				System.out.println(messages[7]);
			}
		}
		
		if (session != null) {
			// Peer certificates are captured before the validity check, so even an expired cached
			// session provides them for comparison. SSLPeerUnverifiedException leaves
			// savedPeerCertificates null.
			if (!disableSessionCerts && clientAuthRequested) {
				try {
					savedPeerCertificates = (X509Certificate[]) session.getPeerCertificates();
				} catch (SSLPeerUnverifiedException e) {
				}
			}
			
			if (!session.isSessionValid()) {
				session = null;
			}
		}
		
		// The cached session is dropped if its suite is disabled, if the current protocol version
		// is disabled, if the ticket rules below exclude it, or if its identity differs from the
		// server identity.
		if (session != null) {
			
			CipherSuite suite = session.getSuite();
			ProtocolVersion activeVersion = protocolVersion;
			
			if (!isCipherSuiteEnabled(suite)) {
				if (debugStream != null && Debug.isOn(
						messages[4])) {
					System.out.println(messages[5]);
				}
				
				session = null;
			}
			
			if (session != null) {
				if (!isProtocolEnabled(activeVersion)) {
					if (debugStream != null && Debug.isOn(
							messages[4])) {
						System.out.println(messages[13]);
					}
					
					session = null;
				}
			}
			
			// With tickets enabled on TLS 1.0 or later, a session whose isClientMode is false
			// survives only with sessionTicketWithoutCert. If the server identity is null or empty
			// and session certificates are not disabled, an older version always drops the
			// session, and TLS 1.0 or later drops it unless isClientMode is true.
			if (session != null && sessionTicketsEnabled) {
				boolean ticketExpected =
						activeVersion.value >= ProtocolVersion.TLS10
								.value;
				if (ticketExpected && !session.isClientMode() && !sessionTicketWithoutCert) {
					session = null;
				}
				
				if (session != null && !disableSessionCerts) {
					String id = getServerIdentity();
					if (id == null || id.length() == 0) {
						if (ticketExpected) {
							if (!session.isClientMode()) {
								session = null;
							}
						} else {
							session = null;
						}
					}
				}
			}
			
			// A null server identity skips this check. Otherwise the session's identity must be
			// equal to it, and Objects.equals treats a null session identity as a mismatch.
			String id = getServerIdentity();
			if (session != null && id != null) {
				String sessionId = session.getIdentity();
				if (!Objects.equals(id, sessionId)) {
					if (debugStream != null && Debug.isOn(
							messages[4])) {
						System.out.println(messages[14] + id +
								messages[3] + sessionId);
					}
					session = null;
				}
			}
			
			if (session != null) {
				
				if (debugStream != null && (Debug.isOn(messages[0]) ||
						Debug.isOn(messages[4]))) {
					System.out.println(messages[2] +
							session +
							messages[10] +
							getSupportedSuites());
				}
				
				// A surviving session has its id offered and pins the hello version to the current
				// version.
				helloSessionId = session.getSessionId();
				helloVersion = activeVersion;
				setProtocolVersion(activeVersion);
			}
			// With session creation disabled, having no session throws. Having one restricts the
			// offer to that session's suite, plus RENEGOTIATION_SCSV on the initial branch if it
			// was already in the list.
			if (!sessionCreationEnabled) {
				if (session == null) {
					throw new SSLException
							(messages[12]);
				} else {
					ArrayList list = new ArrayList(2);
					
					list.add(suite);
					
					if (!clientAuthRequested && suiteList.contains(CipherSuite.RENEGOTIATION_SCSV)) {
						list.add(CipherSuite.RENEGOTIATION_SCSV);
					}
					suiteList = new CipherSuiteList(list);
				}
			}
		}
		
		// Reached with session still null only when no session was cached at all; the block above
		// already handled the other cases.
		if (session == null && !sessionCreationEnabled) {
			throw new SSLHandshakeException
					(messages[1]);
		}
		
		// On the clientAuthRequested branch the RENEGOTIATION_SCSV marker is removed, which is why
		// the new list is sized one less than the original.
		if (clientAuthRequested && suiteList.contains(CipherSuite.RENEGOTIATION_SCSV)) {
			Iterator it = suiteList.getList().iterator();
			ArrayList list = new ArrayList(suiteList.size() - 1);
			
			while (it.hasNext()) {
				CipherSuite suite = (CipherSuite)it.next();
				
				if (suite == CipherSuite.RENEGOTIATION_SCSV)
					continue;
				
				list.add(suite);
			}
			
			suiteList = new CipherSuiteList(list);
		}
		
		// At least one suite in the final list must be enabled, otherwise no hello is sent.
		boolean suiteEnabled = false;
		Iterator it = suiteList.getList().iterator();
		
		while (it.hasNext()) {
			CipherSuite suite = (CipherSuite)it.next();
			
			if (isCipherSuiteEnabled(suite)) {
				suiteEnabled = true;
				break;
			}
		}
		
		if (!suiteEnabled) {
			throw new SSLHandshakeException
					(messages[9]);
		}
		
		// Under curve mode 1 or 2 the suite list is reordered before being offered.
		if (CryptoPolicy.getSuiteBMode() == 1 ||
				CryptoPolicy.getSuiteBMode() == 2) {
			suiteList.reorder();
		}
		
		ClientHello clientHello = new ClientHello
		    (sslContext.getRandom(), helloVersion, helloSessionId, suiteList);
		
		// The clientAuthRequested branch sends RenegotiationInfo carrying the client verify data.
		// The initial branch adds an empty one only when RENEGOTIATION_SCSV is not already
		// signalling.
		if (clientAuthRequested) {
			if (socketImpl != null) {
				clientHello.extensions.add
						(new RenegotiationInfo(
						socketImpl.getClientVerifyData()));
			} else {  /* engine */
				clientHello.extensions.add
						(new RenegotiationInfo(
						engine.getClientVerifyData()));
			}
		} else {  /* clientAuthRequested == false */
			if (!suiteList.contains(CipherSuite.RENEGOTIATION_SCSV)) {
				clientHello.extensions.add(RenegotiationInfo.EMPTY);
			}
		}
		
		// The curves and point formats extensions are added together, and only when the list has
		// an EC suite and createExtension returns non-null.
		if (suiteList.hasEcSuite()) {
			CurveIds curveIds = CurveIds.createExtension(handshakeContext);
			if (curveIds != null) {
				clientHello.extensions.add(curveIds);
				
				clientHello.extensions.add(
						EcPointFormats.DEFAULT);
			}
		}
		
		// A TLS 1.2 hello must carry a non-empty list of local signature algorithms.
		if (helloVersion.value >= ProtocolVersion.TLS12
				.value) {
			
			Collection values = getLocalSignatureAlgorithms();
			
			if (values.isEmpty()) {
				throw new SSLHandshakeException(messages[6]);
			}
			
			clientHello.setSignatureAlgorithms(values);
		}
		
		// Asking for a ticket sets ticketRequested, which handleServerHello requires before it
		// accepts a ticket extension from the server.
		if (sessionTicketsEnabled && helloVersion
				.value >= ProtocolVersion.TLS10.value && (session == null ||
				session.isClientMode())) {
			
			clientHello.extensions.add(new SessionTicketMessage());
			ticketRequested = true;
		}
		
		// A server name is sent only for a host with a dot after its first character that is not
		// an IPv4 or IPv6 literal. Example: "a.b" is sent, while "localhost" and ".b" are not.
		if (enableSni) {
			String host = getServiceName();
			if ((host != null) && (host.indexOf('.') > 0) &&
					!IPAddressUtil.isIPv4LiteralAddress(host) &&
					!IPAddressUtil.isIPv6LiteralAddress(host)) {
				clientHello.setServerNames(List.of(new SNIHostName(host)));
			}
		}
		
		// Saved so that handleRsaKeyExchange and the ServerKeyExchange parsers can verify
		// signatures over the client random.
		clientRandom = clientHello.random;
		
		return clientHello;
	}
	
	
	/**
	 * Rejects a handshake message that the client does not handle.
	 */
	@Override
	void handshakeAlert(byte messageType) throws SSLProtocolException
	{
		// Always ends in SSLProtocolException; the message type is turned into text through
		// AlertDescriptions for the debug line and the exception message.
		String typeString = AlertDescriptions.getDescription(messageType);
		
		if (debugStream != null && Debug.isOn(messages[0])) {
			System.out.println(messages[111] +
					typeString);
		}
		
		throw new SSLProtocolException
				(messages[112] + typeString);
	}
	
	
	/*
	 * Verify the server's certificate chain: compare it with the
	 * certificate of an earlier session, check key and signature
	 * types against the key exchange, let the trust manager decide,
	 * and apply certificate pinning.
	 */
	private void handleCertificate(CertificateMessage certificateMessage)
			throws IOException
	{
		if (debugStream != null && Debug.isOn(messages[0])) {
			certificateMessage.print(System.out);
		}
		
		X509Certificate[] c = certificateMessage.getCertificates();
		
		// An empty chain gets alert 42. The rest of the method reads c[0].
		if (c.length == 0) {
			sendAlert((byte) 42, messages[85]);
		}
		
		// When saved certificates exist, the session's isClientMode is false, and the server
		// identity is null or empty, the new leaf must match the saved leaf under
		// isSameCertificate; otherwise alert 42.
		if (savedPeerCertificates != null && !session.isClientMode()) {
			String id = getServerIdentity();
			if (id == null || id.length() == 0) {
				if (!isSameCertificate
						(c[0], savedPeerCertificates[0])) {
					sendAlert(
						(byte) 42,
						messages[92]);
				}
			}
		}
		
		// From TLS 1.2 on, both EC chain checks run, and any exception from either becomes alert
		// 42.
		if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			try {
				checkEcPublicKeys(c);
			} catch (Exception e) {
				sendAlert((byte) 42,
					messages[86]);
			}
			
			try {
				checkEcCurveMatch(c);
			} catch (Exception e) {
				sendAlert((byte) 42,
					messages[100]);
			}
		}
		
		X509TrustManager manager = sslContext.getTrustManager();
		
		try {
			String alg;
			
			// For K_RSA_EXPORT without a ServerKeyExchange, the certificate key itself is used, so
			// the trust manager is given the K_RSA name.
			if ((keyExchange == KeyExchange.K_RSA_EXPORT) &&
					(serverKeyExchangeReceived == false)) {
				alg = KeyExchange.K_RSA.name;
			} else {
				alg = keyExchange.name;
			}
			
			// Below TLS 1.2, the key and signature algorithm names are compared as upper-case
			// names; Locale.ENGLISH keeps the case mapping independent of the default locale. A
			// name match on either the key or the signature satisfies each check, otherwise alert
			// 42.
			if (protocolVersion.value < ProtocolVersion.TLS12.value) {
				String key = c[0].getPublicKey().getAlgorithm().toUpperCase
						(Locale.ENGLISH);
				String sig = c[0].getSigAlgName().toUpperCase(Locale.ENGLISH);
				
				if (alg.equals(messages[96]) ||
						alg.equals(messages[91])) {
					if (!key.equals(messages[30]) &&
							!sig.contains(messages[87])) {
						sendAlert(
							(byte) 42,
							messages[97]);
					}
					
				} else if (alg.equals(messages[93])) {
					
					if (!key.equals(messages[30]) &&
							!sig.contains(messages[101])) {
						sendAlert((byte) 42,
							messages[88]);
					}
					
				} else if (alg.equals(messages[84])) {
					
					if (!key.equals(messages[28]) &&
							!sig.contains(messages[101])) {
						sendAlert((byte) 42,
							messages[94]);
					}
				}
			}
			
			// Only an X509ExtendedTrustManager is consulted, and it receives a clone of the chain,
			// so changes it makes do not reach c. Any other manager type produces a
			// CertificateException.
			if (manager instanceof X509ExtendedTrustManager) {
				if (socketImpl != null) {
					((X509ExtendedTrustManager)manager).checkServerTrusted(
							c.clone(), alg, socketImpl);
				} else {
					((X509ExtendedTrustManager)manager).checkServerTrusted(
							c.clone(), alg, engine);
				}
			} else {
				throw new CertificateException(messages[98]);
			}
		} catch (CertificateException e) {
			// Substrings of the exception message choose alert 45 or alert 44; a null message, or
			// one matching neither, ends in alert 46.
			String msg = e.getMessage();
			
			if (msg != null) {
				if (msg.contains(messages[102]) ||
						msg.contains(messages[90])) {
					
					sendAlert(
						(byte) 45, e);
				}
				
				if (msg.contains(messages[89])) {
					sendAlert(
						(byte) 44, e);
				}
			}
			
			sendAlert(
				(byte) 46, e);
		}
		
		/* Save or compare the first certificate's hash. */
		if (pinCertificates) {
			// The digest covers the leaf's DER encoding. The clientAuthRequested branch compares
			// it with the stored hash using MessageDigest.isEqual, and a missing stored hash also
			// gets alert 40. The other branch stores the hash for later comparisons.
			MessageDigest hashFunction = CryptoUtil.getCertificateDigest();
			byte[] hashValue = null;
			try {
				hashValue = hashFunction.digest
						(c[0].getEncoded());
			} catch (CertificateEncodingException e) {
				sendAlert((byte) 40, messages[99]);
			}
			
			if (clientAuthRequested) {
				if (socketImpl != null) {
					if ((socketImpl.getSavedCertHash() == null) ||
							!MessageDigest.isEqual
									(socketImpl.getSavedCertHash(),
									hashValue)) {
						sendAlert(
							(byte) 40,
							messages[95]);
					}
				} else {
					if ((engine.getSavedCertHash() == null) ||
							!MessageDigest.isEqual
									(engine.getSavedCertHash(),
									hashValue)) {
						sendAlert(
							(byte) 40,
							messages[95]);
					}
				}
			} else {
				if (socketImpl != null) {
					socketImpl.setSavedCertHash(hashValue);
				} else {
					engine.setSavedCertHash(hashValue);
				}
			}
		} else if (!disableSessionCerts && clientAuthRequested &&
				savedPeerCertificates != null) {
			String id = getServerIdentity();
			if ((id == null) || (id.length() == 0)) {
				if (!isSameCertificate
						(c[0], savedPeerCertificates[0])) {
					sendAlert(
						(byte) 42,
						messages[92]);
				}
			}
		}
		
		// Storing the chain here is what processMessage relies on right after this returns, when
		// it reads the leaf key from the session.
		session.setPeerCertificates(c);
	}
	
	
	/**
	 * Two certificates count as the same if they are equal. Otherwise, if both carry an IP-address
	 * alternative name (type 7), those values decide; if not, both DNS names (type 2) decide.
	 * Failing both, a non-empty matching subject together with a matching issuer returns true.
	 * Example: if only one certificate has a type 7 entry, the comparison moves on to type 2.
	 */
	private static boolean isSameCertificate(X509Certificate cert1,
			X509Certificate cert2)
	{
		if (cert1.equals(cert2)) {
			return true;
		}
		
		Object obj1, obj2;
		
		obj1 = getSubjectAltName(cert1, 7);
		obj2 = getSubjectAltName(cert2, 7);
		if (obj1 != null && obj2 != null) {
			return Objects.equals(obj1, obj2);
		}
		
		obj1 = getSubjectAltName(cert1, 2);
		obj2 = getSubjectAltName(cert2, 2);
		if (obj1 != null && obj2 != null) {
			return Objects.equals(obj1, obj2);
		}
		
		X500Principal sub1 = cert1
				.getSubjectX500Principal();
		X500Principal sub2 = cert2
				.getSubjectX500Principal();
		X500Principal iss1 = cert1
				.getIssuerX500Principal();
		X500Principal iss2 = cert2
				.getIssuerX500Principal();
		if (!sub1.getName().isEmpty() &&
				!sub2.getName().isEmpty() &&
				sub1.equals(sub2) &&
				iss1.equals(iss2)) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Returns the value of the first subject alternative name entry whose type code equals type.
	 * It returns null when parsing fails, when the certificate has no such names, or when no entry
	 * matches.
	 */
	private static Object getSubjectAltName(X509Certificate cert, int type)
	{
		Collection<List<?>> subjectAltNames;
		
		try {
			subjectAltNames = cert.getSubjectAlternativeNames();
		} catch (CertificateParsingException cpe) {
			if (debugStream != null &&
					Debug.isOn(messages[0])) {
				System.out.println
						(messages[103]);
			}
			return null;
		}
		
		if (subjectAltNames != null) {
			for (List<?> next : subjectAltNames) {
				if (((Integer)next.get(0)).intValue() == type) {
					return next.get(1);
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Returns false when the extension is absent and true when it is empty. A non-empty extension
	 * gets alert 40, and false is returned if sendAlert comes back.
	 */
	private boolean checkRenegotiationInfo(ServerHello serverHello)
			throws IOException
	{
		boolean ok = false;
		
		RenegotiationInfo serverRenegotiationInfoExt =
				(RenegotiationInfo)serverHello.extensions.get
						(ExtensionType.RENEGOTIATION_INFO);
		
		if (serverRenegotiationInfoExt == null) {
			return ok;
		}
		
		if (serverRenegotiationInfoExt.infoLength == 0) {
			ok = true;
		} else {
			if (debugStream != null && Debug.isOn(messages[0])) {
				System.out.println(messages[15]);
			}
			sendAlert(
				(byte) 40, messages[15]);
		}
		
		return ok;
	}
	
	
	/**
	 * Under curve mode 1 or 2, each certificate with an EC key must use a curve that CurveIds
	 * supports in this handshake context. Non-EC keys are skipped, but a null key throws.
	 */
	private void checkEcCurveMatch(X509Certificate[] serverChain) throws Exception {
		
		if (CryptoPolicy.getSuiteBMode() == 1 ||
				CryptoPolicy.getSuiteBMode() == 2) {
			
			/* Verify that the curves of the server certificates are supported. */
			for (int i = 0; i < serverChain.length; i++) {
				
				PublicKey publicKey = serverChain[i].getPublicKey();
				if (publicKey == null) {
					throw new Exception(messages[35]);
				}
				
				if (publicKey instanceof ECPublicKey) {
					ECParameterSpec params = ((ECPublicKey) publicKey).getParams();
					if (params == null) {
						throw new Exception(messages[33]);
					}
					
					if (!CurveIds.isSupported(
							CurveIds.getCurveId(params), handshakeContext)) {
						throw new Exception(messages[34]);
					}
				}
			}
		}
	}
	
	
	/**
	 * Under curve mode 1 or 2, every certificate must have an EC key with parameters. The leaf's
	 * curve must be allowed, and each later certificate's curve must be compatible with the
	 * leaf's. Example: in a three-certificate chain, index 0 sets ids, and indexes 1 and 2 are
	 * each compared with it.
	 */
	private void checkEcPublicKeys(X509Certificate[] serverChain) throws Exception {
		
		if (CryptoPolicy.getSuiteBMode() == 1 ||
				CryptoPolicy.getSuiteBMode() == 2) {
			
			int ids = -1;
			/* Verify the server certificates match each other */
			for (int i = 0; i < serverChain.length; i++) {
				
				PublicKey publicKey = serverChain[i].getPublicKey();
				if (publicKey == null) {
					throw new Exception(messages[104]);
				}
				
				if (!(publicKey instanceof ECPublicKey)) {
					throw new Exception(messages[104]);
				}
				
				ECParameterSpec params = ((ECPublicKey) publicKey).getParams();
				if (params == null) {
					throw new Exception(messages[104]);
				}
				
				int thisIds = CurveIds.getCurveId(params);
				if (i == 0) {
					ids = thisIds;
					if (!CurveIds.isAllowed(ids, handshakeContext)) {
						throw new Exception(messages[105]);
					}
					
				} else if (!CurveIds.isCompatible(thisIds, ids)) {
					throw new Exception(messages[106]);
				}
			}
		}
	}
	
	
	/**
	 * Text table indexed by fixed positions throughout the class, with indexes used up to 112. It
	 * is filled once in the static initializer, so every method can read it.
	 */
	private static final String[] messages;
	
	static {
		/* String table, decoded when the class is loaded. */
		messages = new String[] {
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare(""))
		};
		
		// Default true, so server names are sent unless the property turns them off.
		enableSni = Debug.getBooleanProperty
				(decode(prepare("")), true);
		
		
		// The property read runs inside doPrivileged, so it executes with this class's own
		// permissions, and it defaults to false.
		boolean disabled = (Boolean) AccessController
				.doPrivileged(new PrivilegedAction() {
					// Decoded once, when the anonymous action is constructed.
					private final String propertyName =
							decodePropertyName("".toCharArray());
					
					@Override
					public Object run() {
						return Debug.getBooleanProperty
								(propertyName, false);
					}
				});
		
		// The debug line for either setting is printed only when certificate pinning is off.
		if (disabled) {
			if (debugStream != null && Debug
					.isOn(messages[0]) && !pinCertificates) {
				System.out.println(decode(prepare("")));
			}
			disableSessionCerts = true;
		} else {
			if (debugStream != null && Debug
					.isOn(messages[0]) && !pinCertificates) {
				System.out.println(decode(prepare("")));
			}
			disableSessionCerts = false;
		}
	}
	
	
	/* Masks a single-character string once more before decoding. */
	private static char[] prepare(String s)
	{
		// Arrays of two or more characters are returned untouched, and only a single character is
		// XORed with 0x4f. The do-while loop runs exactly once, because the empty case has already
		// returned.
		char[] chars = s.toCharArray();
		if (chars.length == 0) {
			return chars;
		}
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x4f;
		return chars;
	}
	
	
	private static String decode(char[] chars)
	{
		if (chars.length == 0) {
			return "";
		}
		int i = 0;
		do {
			int key;
			// The key cycles with period 5 over 6, 50, 56, 118 and 79. Example: index 7 gives 7 %
			// 5 = 2, so that character is XORed with 56.
			switch (i % 5) {
			case 0:
				key = 6;
				break;
			case 1:
				key = 50;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 118;
				break;
			default:
				key = 79;
				break;
			}
			// XOR is applied in place, so the caller's array is changed; each caller here passes a
			// fresh array.
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		// Interning makes repeated decoded strings share one instance.
		return new String(chars).intern();
	}
	
	
	/**
	 * Uses the same in-place XOR scheme as decode, but with the cycle 26, 56, 32, 40, 41. It is
	 * used only for the property name read in the static initializer.
	 */
	private static String decodePropertyName(char[] chars)
	{
		if (chars.length == 0) {
			return "";
		}
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 26;
				break;
			case 1:
				key = 56;
				break;
			case 2:
				key = 32;
				break;
			case 3:
				key = 40;
				break;
			default:
				key = 41;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
	
}
