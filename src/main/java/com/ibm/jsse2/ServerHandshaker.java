/*
 * Runs the server side of an SSL/TLS handshake over either a socket or an engine, turning each
 * incoming handshake message into state changes and outgoing replies. processMessage checks
 * message order against handshakeState and sends each message to its handler. handleClientHello
 * negotiates the version, checks renegotiation and tries to resume a cached session. If that fails
 * it picks a cipher suite through chooseCipherSuite and trySetCipherSuite, then writes ServerHello
 * through ServerHelloDone, or writes Finished directly when resuming. The key fields that
 * trySetCipherSuite fills are later used to build ServerKeyExchange and to turn the client's key
 * exchange into a pre-master secret. handleFinished checks the client's Finished, answers with the
 * server's own and caches a new session.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;
import com.ibm.security.util.LegacyAlgorithmConstraints;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;

import sun.security.action.GetPropertyAction;

/**
 * Handshaker subclass for server side of the connection.
 */
final class ServerHandshaker extends HandshakerBase {

    /*
     * Set when a temporary RSA key has to be sent to the client.
     */
    private boolean rsaTempKeyNeeded = false;

    /* 
     * Server authentication parameters
     */
    private X509Certificate			serverCertChain[];
    /**
     * Filled only by setupPrivateKeyAndChain and cleared at the start of every trySetCipherSuite
     * attempt. After a temporary RSA key is advertised, it is replaced with tempPrivateKey, so the
     * RSAClientKeyExchange built in processMessage decrypts with whichever key the client was
     * actually given.
     */
    private PrivateKey			serverPrivateKey;
    /**
     * Loaded once by loadKerberosKeys and reused for later suites; set back to null when the
     * permission check on the first key fails.
     */
    private SecretKey			kerberosKeys[];
    /**
     * Set true once a client chain passes the trust manager and false again by handleCertVerify.
     * handleFinished raises alert 40 if it is still true, unless the certificate key was used for
     * static ECDH.
     */
    private boolean 			clientCertReceived = false;
    
    // Does the received client certificate contain an ECDH key
    private boolean 			ecdhClientCertUsed = false;

    // temporary RSA key pair
    private PrivateKey			tempPrivateKey;
    /**
     * Public half of the temporary RSA pair, taken from the session cache and sent inside
     * RsaServerKeyExchange.
     */
    private PublicKey			tempPublicKey;
    // public key received on the wire
    private PublicKey 			clientPublicKey;

    // server ephemeral DH state
    private DHKeyExchange		dhEphemeralKey;

    // server ephemeral ECDH state
    private EcdhKeyAgreement 	ecdhEphemeralKey;

    /**
     * 0 turns client authentication off. With 1, an empty client chain or alert 41 is accepted.
     * With 2, a verified peer principal must exist, both when resuming and at Finished, and
     * anonymous suites are skipped.
     */
    private byte			clientAuthMode;


    /**
     * Holds the protocol version the ClientHello offered, not the negotiated protocolVersion. Both
     * are passed to the RSA and Kerberos key exchange parsers.
     */
    private ProtocolVersion		selectedSuite;
    /**
     * Curve list from the client's elliptic-curves extension, or null if the client sent none. It
     * is set only when a new session is created, and it limits both ephemeral curve choice and
     * which EC certificates are acceptable.
     */
    private CurveIds			namedCurves;
    /**
     * -1 means no curve is fixed. chooseCipherSuite sets it to 23 or 24 for suites that pass the
     * Suite B filter. selectEcCurve and the ServerHello curve extension then use that value.
     */
    protected int 				selectedCurve = -1;
    /**
     * Signature and hash pair chosen per suite under TLS 1.2 for signing the DHE or ECDHE
     * ServerKeyExchange; null leaves the suite rejected.
     */
    SignatureAndHashAlgorithm                 keyAlgorithmInfo;
    final boolean useExtendedMaster = true;
    final boolean requireClientHello = false;

    /**
     * Fixed by the constructor. When it is set and the connection lacks secure renegotiation,
     * every failed resumption path calls handleNoClientCert or handleCertRequestError.
     */
    private boolean			resumingSession = false;

    /**
     * Socket-backed variant. The base class is told client authentication is needed whenever the
     * mode is nonzero.
     */
    ServerHandshaker(SSLSocketImpl source, SSLContextImpl sslContext, ProtocolList enabledProtocols,
	    byte clientAuthMode, ProtocolVersion activeProtocolVersion,
	    boolean enableNewSessions, boolean resumingSession) {

	super(source, sslContext, enabledProtocols, 
		(clientAuthMode != 0), false,
		activeProtocolVersion, enableNewSessions);
	this.clientAuthMode = clientAuthMode;
	this.resumingSession = resumingSession;
    }

    /**
     * Engine-backed variant. Every later branch uses socketImpl when it is non-null and engine
     * otherwise.
     */
    ServerHandshaker(SSLEngineImpl socket, SSLContextImpl sslContext, ProtocolList enabledProtocols,
	    byte clientAuthMode, ProtocolVersion activeProtocolVersion,
	    boolean enableNewSessions, boolean resumingSession) {

	super(socket, sslContext, enabledProtocols, 
		(clientAuthMode != 0), false,
		activeProtocolVersion, enableNewSessions);
	this.clientAuthMode = clientAuthMode;
	this.resumingSession = resumingSession;
    }

    /**
     * Updates needClientAuth along with the mode, so both always agree; only messages handled
     * after this call see the new mode.
     */
    void setClientAuth(byte clientAuthMode) {
	this.clientAuthMode = clientAuthMode;
	needClientAuth = clientAuthMode != 0;
    }

    /*
     * This routine is fed SSL handshake records when they become available,
     * and processes messages found therein.
     */
    @Override
    void processMessage(byte type, int remaining) throws IOException {
	// Each message type must be higher than the last accepted one. Two exceptions apply: anything
	// may follow ClientKeyExchange, and CertificateVerify is always let through, because its state
	// jump below skips past later types.
	if ((handshakeState >= type) &&
	    (handshakeState != HandshakeMessage.CLIENT_KEY_EXCHANGE) &&  
	    (type != HandshakeMessage.CERTIFICATE_VERIFY)) {
	    throw new SSLProtocolException(strings[32] +
		handshakeState +
		strings[30] +
		type);
	}

	switch (type) {
	case HandshakeMessage.CLIENT_HELLO:
	    HandshakeMessage.ClientHello clientHello = new HandshakeMessage.ClientHello(
		    input, remaining);

	    handleClientHello(clientHello);
	    break;
	case HandshakeMessage.CERTIFICATE:
	    // A Certificate is expected only when client authentication is on; otherwise alert 10 is
	    // raised before the message is parsed.
	    if (clientAuthMode == 0) {
		sendAlert((byte) 10, strings[29]);
	    }
	    HandshakeMessage.CertificateMessage clientCert = 
		new HandshakeMessage.CertificateMessage(input);
	    handleCertificate(clientCert);
	    break;

	case HandshakeMessage.CERTIFICATE_VERIFY:
	    HandshakeMessage.CertificateVerify certVerify =
		new HandshakeMessage.CertificateVerify(input,
		    getLocalSignatureAlgorithms(), protocolVersion);
	    handleCertVerify(certVerify);
	    break;

	case HandshakeMessage.CLIENT_KEY_EXCHANGE:
	    SecretKey secret;
	    // keyExchange was fixed when handleClientHello negotiated the suite, so each branch reads
	    // the key material that trySetCipherSuite prepared for that exchange.
	    switch (keyExchange) {
	      case K_RSA:
	      case K_RSA_FIPS:
	      case K_RSA_EXPORT:
		// serverPrivateKey may already be the temporary RSA key swapped in when the
		// RsaServerKeyExchange was written.
		secret = rsaPreMaster(new RSAClientKeyExchange(protocolVersion,
		    selectedSuite, sslContext.getRandom(), input,
		    remaining, serverPrivateKey));
		break;

	      case K_KRB5:
	      case K_KRB5_EXPORT:
		secret = kerberosPreMaster(new KerberosKeyExchangeData(
			protocolVersion, selectedSuite, sslContext.getRandom(),
			input, kerberosKeys));
		break;

	      case K_DHE_RSA:
	      case K_DHE_DSS:
	      case K_DH_ANON:
		// Uses the ephemeral DH pair created by setupEphemeralDHKeys during suite selection.
		secret = dhPreMaster(new DHPublicValue(input));
		break;

	      case K_ECDH_RSA:
	      case K_ECDH_ECDSA:
		// An empty body means the client used the static ECDH key from its certificate.
		// ecdhEphemeralKey then holds the server's certificate key pair from createEcdhKey, and
		// clientPublicKey was saved by handleCertificate.
		if (remaining != 0) {
		    secret = ecdhPreMaster(new EcdhKeyExchangeData(input));
		} else {
		    // static ECDH with the key from the client certificate
		    ecdhClientCertUsed = true;
		    if ((debugStream != null) && Debug.isOn(strings[0])) {
			System.out.println(strings[31]);
		    }
		    secret = ecdhEphemeralKey.deriveSecret(clientPublicKey);
		}
		break;
	
	      case K_ECDHE_RSA:
	      case K_ECDHE_ECDSA:
	      case K_ECDH_ANON:
		secret = ecdhPreMaster(new EcdhKeyExchangeData(input));
		break;
	
	      default:
		throw new SSLProtocolException(strings[34] +
		    keyExchange);
	    }

	    if (session.isClientMode()) {
		input.updateHash();
	    }

	    /*
	     * create master secret from key exchange output,
	     * then create derived session keys.
	     */
	    calculateKeys(secret, selectedSuite);
	    break;

	case HandshakeMessage.FINISHED:
	    // Finished must be preceded by the client's ChangeCipherSpec; otherwise alert 40 is
	    // raised.
	    if (!receivedChangeCipherSpec()) {
		sendAlert((byte) 40, strings[28]);
	    }
	    handleFinished(new HandshakeMessage.Finished(protocolVersion,
		input, cipherSuite));
	    break;

	default:
	    throw new SSLProtocolException(strings[33] + type);
	}

	// The state only moves forward, so a repeated or lower message type is rejected by the check
	// at the top.
	if (handshakeState < type) {
	    // a CertificateVerify moves the state two steps ahead
	    if (type == HandshakeMessage.CERTIFICATE_VERIFY) {
		// CertificateVerify sets the state two above its own type rather than to it, so later
		// messages are compared against that higher value.
		handshakeState = (byte) (type + 2);
	    } else {
		handshakeState = type;
	    }
	}
    }

    private void handleClientHello(HandshakeMessage.ClientHello mesg) throws IOException {
	if ((debugStream != null) && Debug.isOn(strings[0])) {
	    mesg.print(System.out);
	}

	// With tickets enabled, a ticket extension marks the extended master secret as requested. A
	// TLS 1.0 or later hello without one raises alert 40 unless ticketAllowed is set.
	if (sessionTicketsEnabled) {
	    SessionTicketMessage tkt = (SessionTicketMessage) mesg.extensions
		    .get(ExtensionType.SESSION_TICKET);

	    if (tkt != null) {
		extendedMasterRequested = true;
	    } else {
		if (mesg.protocolVersion.value >= ProtocolVersion.TLS10.value
			&& !ticketAllowed) {
		    sendAlert((byte) 40, strings[95]);
		}
	    }
	}

	// Adds the ClientHello to the handshake hash before any reply is written, so the Finished
	// checks cover it.
	input.updateHash();

	/*
	 * The hello response is built now but only sent once it is
	 * known whether a previous session can be resumed.
	 */
	HandshakeMessage.ServerHello helloResponse = new HandshakeMessage.ServerHello();

	selectedSuite = mesg.protocolVersion;
	ProtocolVersion selectedVersion = selectNegotiatedVersion(selectedSuite);

	// A version that cannot be negotiated, or the SSLv2 hello version, ends the handshake with
	// alert 40.
	if (selectedVersion == null
		|| selectedVersion.value == ProtocolVersion.SSL20_HELLO.value) {
	    sendAlert((byte) 40, strings[81] + selectedSuite
		+ strings[88]);
	}

	connectionInfo.setProtocolVersion(selectedVersion);
	setProtocolVersion(selectedVersion);
	helloResponse.protocolVersion = protocolVersion;
	// The client random is kept for the signatures in ServerKeyExchange.
	clientRandom          = mesg.random;
	
	// The server random lives in serverEcdhParams. It is written into ServerHello and also signed
	// into every DHE and ECDHE ServerKeyExchange.
	serverEcdhParams      = new HelloRandom(sslContext.getRandom());
	helloResponse.random  = serverEcdhParams;

	// True when a secure renegotiation signal is present: the SCSV or an empty renegotiation_info
	// on a first handshake, or the connection's secure flag on a renegotiation.
	boolean isInitialHandshake = false;
    // Without resumingSession, this is treated as the connection's first handshake, and the
    // hello's own signals decide secure renegotiation for the whole connection.
    if (!resumingSession) {
		isInitialHandshake = initCipherSuite(mesg);
		if (socketImpl != null) {
		    socketImpl.setSecureRenegotiation(isInitialHandshake);
		} else {
		    engine.setSecureRenegotiation(isInitialHandshake);
		}
		
		if (isInitialHandshake) {
		    helloResponse.extensions
			    .add(RenegotiationInfo.EMPTY);
		} else if (verifyMode != 0
			&& verifyMode != 1) {
		    if ((debugStream != null) && Debug.isOn(strings[0])) {
			System.out.println(strings[104]);
		    }
		    sendAlert(
			    (byte) 40,
			    strings[106]);
		} else if ((debugStream != null)
			&& Debug.isOn(strings[0])) {
		    System.out.println(strings[92]);
		}
	    } else {
		// On renegotiation, requestedClientAuth 3 is refused: TLS 1.0 and later first send alert
		// 100, then every version sends alert 40.
		if (requestedClientAuth == 3) {
		    if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
			sendAlert((byte) 100);
			sendAlert((byte) 40,
				strings[68]);
		    } else {
			sendAlert((byte) 40,
				strings[68]);
		    }
		}

		if (socketImpl != null) {
		    isInitialHandshake = socketImpl.isSecureRenegotiation();
		} else {
		    isInitialHandshake = engine.isSecureRenegotiation();
		}

		// On a securely renegotiated connection the SCSV must not appear again. The reply's
		// renegotiation_info carries both stored verify data values, which sendFinished and
		// handleFinished recorded in the previous handshake.
		if (isInitialHandshake) {
		    if (mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
			if ((debugStream != null)
				&& Debug.isOn(strings[0])) {
			    System.out.println(strings[65]);
			}
			sendAlert((byte) 40,
				strings[65]);
		    }

		    verifyRenegotiationInfo(mesg);
		    if (socketImpl != null) {
			helloResponse.extensions.add(new RenegotiationInfo(
				socketImpl.getClientVerifyData(), socketImpl
					.getServerVerifyData()));
		    } else {
			helloResponse.extensions.add(new RenegotiationInfo(
				engine.getClientVerifyData(), engine
					.getServerVerifyData()));
		    }
		} else {
		    // Insecure connection: with requestedClientAuth nonzero, the renegotiation is let
		    // through only if the client sends neither renegotiation signal. With it zero, alert
		    // 100 (TLS 1.0 and later) is followed by alert 40.
		    if (requestedClientAuth != 0) {
			if (mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)
				|| mesg.extensions
					.get(ExtensionType.RENEGOTIATION_INFO) != null) {
			    sendAlert(
				    (byte) 40,
				    strings[79]);
			}

			if ((debugStream != null)
				&& Debug.isOn(strings[0])) {
			    System.out.println(strings[67]);
			}
		    } else {
			if ((debugStream != null)
				&& Debug.isOn(strings[0])) {
			    System.out.println(strings[94]);
			}

			if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
			    sendAlert((byte) 100);
			    sendAlert(
				    (byte) 40,
				    strings[87]);
			} else {
			    sendAlert(
				    (byte) 40,
				    strings[87]);
			}
		    }
		}
	    }

    /*
     * Check if the client is trying to resume a previous session.
     */
    session = null;

    // A non-empty session id makes the server look up a cached session. An empty id goes straight
    // to creating a new one, though a renegotiation without secure renegotiation first calls
    // handleNoClientCert.
    if (mesg.sessionId.length() != 0) {
	    SSLSessionImpl previous =
		((SessionContextImpl)sslContext.engineGetServerSessionContext()).findSession(
		    mesg.sessionId.getId());

        if (previous == null) {
            sessionReused = false;
            if (resumingSession && !isInitialHandshake) {
                if ((debugStream != null) && Debug.isOn(strings[0])) {
                    System.out.println(strings[96]);
                }
                handleNoClientCert();
            }
        }
	    // During renegotiation without secure renegotiation, a session id that differs from the
	    // connection's previous one discards the cached session and calls handleNoClientCert.
	    SessionId sslProtocolVersionSet;
	    if (socketImpl != null) {
		sslProtocolVersionSet = socketImpl.getPreviousSessionId();
	    } else {
		sslProtocolVersionSet = engine
			.getPreviousSessionId();
	    }
	    if ((!mesg.sessionId.equals(sslProtocolVersionSet)) && (resumingSession)) {
		if (!isInitialHandshake) {
                    previous = null;
                    sessionReused = false;
                    if ((debugStream != null) && Debug.isOn(strings[0])) {
                        System.out.println(strings[101]);
                    }
                    handleNoClientCert();
		}
	    }
        // Each check below can only clear sessionReused, so a cached session is used only if it
        // passes all of them in turn.
        if (previous != null) {
            /*
             * Check that we still support the previous session
             * and that it's OK to resume it.
             */
            sessionReused = previous.isSessionValid();
            // A session negotiated under another protocol version forces a full handshake.
            if (sessionReused && (previous.getVersion() != mesg.protocolVersion)) {
                if (resumingSession && !isInitialHandshake) {
                    if ((debugStream != null) && Debug.isOn(strings[0])) {
                        System.out.println(strings[80]);
                    }
                }
                sessionReused = false;
            }

            // Ticket rules when tickets are enabled. If extended master was requested but the old
            // session is not in ticket mode, a full handshake follows. If it was not requested but
            // the old session is in ticket mode, alert 40 is raised. If neither holds, alert 40 is
            // raised unless ticketConfigured, which gives a full handshake. If both hold,
            // resumption goes ahead.
            if (sessionReused && sessionTicketsEnabled) {
                if (extendedMasterRequested && !previous.isClientMode()) {
                    // fallback to a full handshake
                    sessionReused = false;
                } else if (!extendedMasterRequested
                        && previous.isClientMode()) {
                    // this is not allowed
                    sendAlert((byte) 40,
                            strings[66]);
                } else if (!extendedMasterRequested
                        && !previous.isClientMode()) {
                    if (!ticketConfigured) {
                        sendAlert(
                                (byte) 40,
                                strings[66]);
                    } else {
                        // fallback to a full handshake
                        sessionReused = false;
                    }
                }
            }

            // When mode 2 demands a verified peer, a cached session whose getPeerPrincipal throws
            // SSLPeerUnverifiedException cannot be reused.
            if (sessionReused && (clientAuthMode == 2)) {
                try {
                    previous.getPeerPrincipal();
                } catch (SSLPeerUnverifiedException e) {
                    if (resumingSession && !isInitialHandshake) {
                        if ((debugStream != null) && Debug.isOn(strings[0])) {
                            System.out.println(strings[76]);
                        }
                    }
                    sessionReused = false;
                }
            }

            /*
             * For Kerberos suites the local principal of the previous
             * session must still be one of the current subject's principals.
             */
            if (sessionReused) {
                CipherSuite sessionSuite = previous.getSuite();
                if (sessionSuite.keyExchange == CipherSuite.KeyExchange.K_KRB5
                        || sessionSuite.keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT) {
                    Principal princ = previous.getLocalPrincipal();
                    Subject subject;
                    try {
                        // The Subject is read under privilege from the connection's access control
                        // context. A failure gives null, which disables reuse below just like a
                        // missing principal.
                        subject = AccessController
                                .doPrivileged(new PrivilegedExceptionAction<Subject>() {
                                    @Override
                                    public Subject run() throws Exception {
                                        AccessControlContext currentAcc;
                                        if (socketImpl != null) {
                                            currentAcc = socketImpl.getAccessControlContext();
                                        } else {
                                            currentAcc = engine.getAccessControlContext();
                                        }
                                        return ProviderBridge.getSubject(currentAcc);
                                    }
                                });
                    } catch (PrivilegedActionException e_) {

                        subject = null;
                        if ((debugStream != null)
                                && Debug.isOn(strings[23])) {
                            System.out.println(strings[83]);
                        }
                    }

                    if (subject != null) {
                        Set<Principal> accessSet = subject
                                .getPrincipals(Principal.class);

                        if (!accessSet.contains(princ)) {
                            sessionReused = false;
                            if ((debugStream != null)
                                    && Debug.isOn(strings[23])) {
                                System.out.println(strings[73]);
                            }
                        } else {
                            if ((debugStream != null)
                                    && Debug.isOn(strings[23])) {
                                System.out.println(strings[71]);
                            }
                        }
                    } else {
                        sessionReused = false;
                        if ((debugStream != null)
                                && Debug.isOn(strings[23])) {
                            System.out.println(strings[85]);
                        }
                    }
                }
            }

            // Compared only when the hello named a server. Objects.equals treats a cached null
            // identity as different from any given name, so such a session is not resumed.
            String sniHostName = getServerIdentity();
            // Check if the SNI server name in the hello message matches
            // the SNI server name in the session
            if (sessionReused && sniHostName != null) {
                String previousSni = previous.getIdentity();
                if (!Objects.equals(sniHostName, previousSni)) {
                    if ((debugStream != null) && Debug.isOn(strings[23])) {
                        System.out.println(strings[105] + sniHostName
                                + strings[74] + previousSni);
                    }
                    sessionReused = false;
                }
            }

            /*
             * The previous suite must still be negotiable and offered
             * by the client.
             */
            if (sessionReused) {
                // The old suite must still be enabled here and still be offered in this hello.
                // Reused sessions take it over through setCipherSuite, without running
                // trySetCipherSuite again.
                CipherSuite sessionSuite = previous.getSuite();
                if (isCipherSuiteEnabled(sessionSuite)
                        && mesg.getCipherSuites().contains(sessionSuite)) {
                    if (resumingSession && !isInitialHandshake) {
                        if ((debugStream != null)
                                && Debug.isOn(strings[0])) {
                            System.out.println(strings[100]);
                        }
                        handleCertRequestError();
                    }
                    setCipherSuite(sessionSuite);
                } else {
                    if (resumingSession && !isInitialHandshake) {
                        if ((debugStream != null)
                                && Debug.isOn(strings[0])) {
                            System.out.println(strings[98]);
                        }
                    }
                    sessionReused = false;
                }
            }

		    if (sessionReused) {
			session = previous;
			if (debugStream != null) {
			    boolean print = false;
			    if (Debug.isOn(strings[0]))
				print = true;
			    if (Debug.isOn(strings[23]))
				print = true;
			    if (print) {
				System.out.println(strings[86]
					+ session);
			    }
			}
		    } else {
			if (resumingSession && !isInitialHandshake) {
			    if ((debugStream != null) && Debug.isOn(strings[0])) {
				System.out.println(strings[84]);
			    }
			    handleNoClientCert();
			}
		    }
		}
	    } else {
		if (resumingSession && !isInitialHandshake){
		    if ((debugStream != null) && Debug.isOn(strings[0])) {
			System.out.println(strings[99]);
		    }
		    handleNoClientCert();
		}
	    }

	    // Either resumption failed or no session id was given; this path builds a new session.
	    if (session == null) {

		if (!sessionCreationEnabled) {
		    throw new SSLException(strings[97]);
		}
		// curves offered by the client
		namedCurves = (CurveIds) mesg.extensions
			.get(ExtensionType.ELLIPTIC_CURVES);

		// check the curves provided by the client against the policy
		if ((protocolVersion.value >= ProtocolVersion.TLS12.value)
			&& ((CryptoPolicy.getSuiteBMode() == 1) ||
		           (CryptoPolicy.getSuiteBMode() == 2))) {
		    if (namedCurves == null) {
			throw new SSLException(strings[82]);
		    } else {
			if (CryptoPolicy.getSuiteBMode() == 1) {
			    if (!(namedCurves.contains(23) ||
				namedCurves.contains(24))) {
				throw new SSLException(strings[77]);
			    }
			} else if (CryptoPolicy.getSuiteBMode() == 2) {
			    if (!namedCurves.contains(24)) {
				throw new SSLException(strings[77]);
			    }
			}
		    }
		}

		if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
		    // Under TLS 1.2 an empty signature_algorithms list is refused, and so is one with
		    // nothing in common with the local algorithms. The intersection becomes the peer list
		    // that trySetCipherSuite prefers.
		    SignatureAlgorithmsExtension serverReqExt = (SignatureAlgorithmsExtension) mesg.extensions
			    .get(ExtensionType.SIGNATURE_ALGORITHMS);
		    if (serverReqExt != null) {
			Collection serverReqAlgs = serverReqExt.getSignAlgorithms();
			if (serverReqAlgs == null || serverReqAlgs.isEmpty()) {
			    throw new SSLHandshakeException(
				    strings[93]);
			}

			Collection allowedSigAlgs = SignatureAndHashAlgorithm
				.getSupportedAlgorithms(handshakeContext, serverReqAlgs);
			if (allowedSigAlgs.isEmpty()) {
			    throw new SSLHandshakeException(
				    strings[72]);
			}

			setPeerSupportedSignAlgs(allowedSigAlgs);
		    }
		}

		/*
		 * Create a new session
		 */
		session = new SSLSessionImpl(protocolVersion,
			CipherSuite.C_NULL,
			getLocalSignatureAlgorithms(),
			sslContext.getRandom(),
			getServiceName(),
			getLocalIdentity(),
			((extendedMasterRequested && protocolVersion.value >= ProtocolVersion.TLS10.value)) ? true
				: false,
			getServerIdentity());

            if (protocolVersion.value >= ProtocolVersion.TLS12.value
                && getPeerSupportedSignAlgs() != null) {
                session.setPeerSignatureAlgorithms(getPeerSupportedSignAlgs());
            }

            // The session must be in place before chooseCipherSuite, because trySetCipherSuite
            // writes peer signature algorithms into it.
            activateSession(session);
            chooseCipherSuite(mesg);

            session.setSuite(cipherSuite);
            session.setLocalPrivateKey(serverPrivateKey);
        } else {
            activateSession(session);
        }

		// A resumed TLS 1.2 session clears the recorded peer signature algorithm; the PRF hash
		// always follows the chosen suite.
		if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			if ( sessionReused ){
				connectionInfo.setPeerSignatureAlgorithm(null);
			}
			
			connectionInfo.setPrfHashAlgorithm(cipherSuite.prfAlg.getPrfHashAlg());
		}

        /*
         * Fill in the server session data we need to use on this
         * handshake.
         */
        helloResponse.cipherSuite = cipherSuite;
        helloResponse.sessionId = session.getSessionId();
        helloResponse.compressionMethod = session.getConnectionState();

        // Only for key exchanges whose name starts with strings[75], and only if the client sent
        // ec_point_formats. Under TLS 1.2 with Suite B, the chosen curve is advertised instead of
        // the default point formats, and nothing is added when no curve was fixed.
        if (cipherSuite.keyExchange.name
            .startsWith(strings[75])
            && mesg.extensions
                .get(ExtensionType.EC_POINT_FORMATS) != null) {
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                if (CryptoPolicy.getSuiteBMode() == 1
                        || CryptoPolicy.getSuiteBMode() == 2) {
                    if (selectedCurve != -1) {
                        // put the selected curve
                        int[] cids = { selectedCurve };
                        CurveIds curveIds = new CurveIds(cids);
                        helloResponse.extensions.add(curveIds);
                    }
                } else {
                    helloResponse.extensions.add(EcPointFormats.DEFAULT);
                }
            } else {
                helloResponse.extensions.add(EcPointFormats.DEFAULT);
            }
        }
        if (session.isClientMode()) {
            helloResponse.extensions.add(new SessionTicketMessage());
        }
        if ((debugStream != null) && Debug.isOn(strings[0])) {
            helloResponse.print(System.out);
            System.out.println(strings[103]
                + session.getSuite());
        }
        helloResponse.writeMessage(out);

        // On resumption the cached master secret yields the connection keys and the server sends
        // Finished at once. requestTicket is false, so handshakeState stays put and the client's
        // ChangeCipherSpec and Finished are still accepted.
        if (sessionReused) {
            calculateConnectionKeys(session.getMasterSecret());

            sendFinished(false);
            return;
        }

        // Kerberos suites send no certificate. Anonymous suites must have no chain and all others
        // must have one; otherwise a RuntimeException is thrown.
        if (keyExchange == CipherSuite.KeyExchange.K_KRB5 ||
                keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT) {
            /* Kerberos suites send no certificate */
        }
        else if (keyExchange == CipherSuite.KeyExchange.K_DH_ANON ||
                keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON) { /* Nor do anonymous suites */
            if (serverCertChain != null) {
                throw new RuntimeException(strings[91]);
            }
        } else {
            if (serverCertChain == null) {
                throw new RuntimeException(strings[70]);
            }
            HandshakeMessage.CertificateMessage certMsg =
                new HandshakeMessage.CertificateMessage(serverCertChain);
            session.setLocalCertificates(serverCertChain);
            if (debugStream != null && Debug.isOn(strings[0])) {
                certMsg.print(System.out);
            }
            certMsg.writeMessage(out);
        }

        HandshakeMessage.ServerKeyExchange keyEx;
        switch (keyExchange) {
          case K_RSA:
          case K_RSA_FIPS:
            // Plain RSA sends a ServerKeyExchange only when the inexact pass chose a temporary
            // key. The swap to tempPrivateKey happens only after the message was signed with the
            // certificate key.
            if (rsaTempKeyNeeded) {
                try {
                    keyEx = new HandshakeMessage.RsaServerKeyExchange(
                       tempPublicKey, serverPrivateKey,
                       clientRandom, serverEcdhParams, sslContext.getRandom());
                    serverPrivateKey = tempPrivateKey;
                } catch (GeneralSecurityException e) {
                   throwSSLException(strings[102], e);
                   keyEx = null;
                }
            } else {
               keyEx = null;
            }
            break;
          case K_RSA_EXPORT:
            // Export RSA needs a temporary key when the certificate key is longer than 512 bits: a
            // 1024-bit certificate key gives a temporary key exchange, a 512-bit one does not.
            if (rsaTempKeyNeeded ||
                    (CryptoUtil.getKeyLength(
                                            serverCertChain[0].getPublicKey()) > 512)) {
                try {
                    keyEx = new HandshakeMessage.RsaServerKeyExchange(
                       tempPublicKey, serverPrivateKey,
                       clientRandom, serverEcdhParams, sslContext.getRandom());
                    serverPrivateKey = tempPrivateKey;
                } catch (GeneralSecurityException e) {
                   throwSSLException(strings[102], e);
                   keyEx = null;
                }
            } else {
                keyEx = null;
             }
            break;
          case K_KRB5:
          case K_KRB5_EXPORT:
            /* No server key exchange for Kerberos suites */
            keyEx = null;
            break;

          // Signs the DH parameters with the certificate key, using keyAlgorithmInfo under TLS 1.2
          // and both randoms.
          case K_DHE_RSA:
          case K_DHE_DSS:
            try {
                keyEx = new HandshakeMessage.DheServerKeyExchange(
                    dhEphemeralKey, serverPrivateKey,
                    clientRandom.bytes, serverEcdhParams.bytes,
                    sslContext.getRandom(), keyAlgorithmInfo, protocolVersion);
            } catch (GeneralSecurityException e) {
                throwSSLException(strings[89], e);
                keyEx = null;
            }
            break;

          case K_DH_ANON:
            keyEx = new HandshakeMessage.DheServerKeyExchange(
                    dhEphemeralKey, protocolVersion);
            break;

          case K_ECDH_RSA:
          case K_ECDH_ECDSA:
              /* Static ECDH: no server key exchange message */
              keyEx = null;
              break;

          // For ECDH_ANON serverPrivateKey is null, since trySetCipherSuite cleared it and set no
          // certificate key.
          case K_ECDHE_RSA:
          case K_ECDHE_ECDSA:
          case K_ECDH_ANON:
              try {
                  keyEx = new HandshakeMessage.EcdheServerKeyExchange(
                      ecdhEphemeralKey, serverPrivateKey,
                      clientRandom.bytes, serverEcdhParams.bytes,
                      sslContext.getRandom(), keyAlgorithmInfo, protocolVersion);
              } catch (GeneralSecurityException e) {
                  throwSSLException(strings[78], e);
                  keyEx = null;
              }
              break;

          default:
            throw new RuntimeException(strings[90] +
            		keyExchange);
        }

        if (keyEx != null) {
            if ((debugStream != null) && Debug.isOn(strings[0])) {
                keyEx.print(System.out);
            }
            keyEx.writeMessage(out);
        }
        // ** Request the client certificate
        if (clientAuthMode != 0 &&
                keyExchange != CipherSuite.KeyExchange.K_DH_ANON &&
                keyExchange != CipherSuite.KeyExchange.K_ECDH_ANON &&
                keyExchange != CipherSuite.KeyExchange.K_KRB5 &&
                keyExchange != CipherSuite.KeyExchange.K_KRB5_EXPORT) {
            
            Collection serverSignAlgs = null;
            
            // Under TLS 1.2 the request lists the local signature algorithms. An empty list, or
            // one with no supported ids, raises SSLHandshakeException.
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                serverSignAlgs = getLocalSignatureAlgorithms();
                if (serverSignAlgs.isEmpty()) {
                    throw new SSLHandshakeException(strings[69]);
                }
                Set certReqSignAlgs = 
                    SignatureAndHashAlgorithm.getSupportedIds(serverSignAlgs);
                if (certReqSignAlgs.isEmpty()) {
                    throw new SSLHandshakeException(strings[69]);
                }
                connectionInfo.setRequestedSignatureAlgorithms(certReqSignAlgs);
            } 
            // The acceptable CA names come from the trust manager's accepted issuers.
            X509Certificate[] caChain =
                sslContext.getTrustManager().getAcceptedIssuers();
            HandshakeMessage.CertificateRequest certReq =
                new HandshakeMessage.CertificateRequest(caChain, keyExchange,
                serverSignAlgs, protocolVersion);
            if ((debugStream != null) && Debug.isOn(strings[0])) {
                certReq.print(System.out);
            }
            certReq.writeMessage(out);
        } else {
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                connectionInfo.setPeerSignatureAlgorithm(null);
            }
        }
        HandshakeMessage.ServerHelloDone shdone =
            new HandshakeMessage.ServerHelloDone();
        if ((debugStream != null) && Debug.isOn(strings[0])) {
            shdone.print(System.out);
        }
        shdone.writeMessage(out);
        // Flushes so the whole server flight reaches the client before the server waits for its
        // reply.
        out.flush();
    }

    /*
     * Matches the cipher suites of the client hello against the
     * enabled ones and selects the first usable suite.
     */
    private void chooseCipherSuite(HandshakeMessage.ClientHello mesg)
	    throws IOException {
	// With server preference, the local list is walked in order and each suite is checked against
	// the client's list; otherwise the client's order drives the search.
	CipherSuiteList cipherSuiteList;
	CipherSuiteList clientSuiteList;

	if (serverOrderPreferred) {
	    cipherSuiteList = getCipherSuites();
	    clientSuiteList = mesg.getCipherSuites();
	} else {
	    cipherSuiteList = mesg.getCipherSuites();
	    clientSuiteList = getCipherSuites();
	}

	boolean tryExactAuth = true;
	
	// d is the policy level and e is the Suite B mode; both filter suites only under TLS 1.2.
	int d = CryptoPolicy.getPolicyLevel();
	int e = CryptoPolicy.getSuiteBMode();

	// suites held back by the legacy constraints, tried last
	List<CipherSuite> cipherSuite80303 = new ArrayList<CipherSuite>();

	// first pass with exact authentication, second one without
	for (int pass = 0; pass <= 1; pass++) {

	    cipherSuiteList.reorder();
	    ArrayList list = (ArrayList) cipherSuiteList.getList();
	    for (int i = 0; i < list.size(); i++) {
		CipherSuite suite = (CipherSuite) list.get(i);
		
		// Reset for every candidate so a skipped suite never leaves its curve behind.
		selectedCurve = -1;
		
		if (protocolVersion.value >= ProtocolVersion.TLS12.value && 
		    (d != 0 || e != 0)) {
		    int hashId = suite.getHashId();
		    int signingId = suite.getSigningId();
	        // Level 1 keeps only hash id 1, and level 2 keeps hash ids 1 and 2. For example, a
	        // suite with hash id 3 is skipped under either level.
	        if ((d == 1 && hashId != 1) ||
			    (d == 2 && (hashId != 1 && hashId != 2))) {
	            continue;
	        }
	
	        // Mode 1 keeps signing ids 1 and 2: the suite named strings[108] with curve 23
	        // offered, or the suite named strings[110] with curve 24. Mode 2 keeps only signing id
	        // 2 with the suite named strings[110] and curve 24.
	        if (e == 1) {
	            if (signingId != 1 && signingId != 2) {
			    continue;
			}
			if (suite.name.equalsIgnoreCase(strings[108]) && namedCurves.contains(23)) {
			    selectedCurve = 23;
			} else {
			    if (!suite.name.equalsIgnoreCase(strings[110]) || !namedCurves.contains(24)) {
				continue;
			    }
			    selectedCurve = 24;
			}
	        } else if (e == 2) {
			if (signingId != 2 || !suite.name.equalsIgnoreCase(strings[110])
				|| !namedCurves.contains(24)) {
			    continue;
			}
			selectedCurve = 24;
	    	}
	    }
		if (!isSupported(clientSuiteList, suite)) {
		    // not supported by the client
		    continue;
		}
		
		// In mode 2 anonymous suites are skipped, because no CertificateRequest is sent for them
		// and client authentication could never happen.
		if ((clientAuthMode == 2)
			&& ((suite.keyExchange == CipherSuite.KeyExchange.K_DH_ANON)
				|| (suite.keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON))) {
		    continue;
		}

		if (!legacyConstraints.permits(null, suite.name, null)) {
		    cipherSuite80303.add(suite);
		} else if (trySetCipherSuite(suite, tryExactAuth)) {
		    return;
		}
	    }
	
	    for (CipherSuite suite : cipherSuite80303) {
		if (trySetCipherSuite(suite, tryExactAuth)) {
		    if (debugStream != null && Debug.isOn(strings[0])) {
			debugStream.println(strings[109] + suite);
		    }
		    return;
		}
	    }
	    
	    tryExactAuth = false;
	}

	// Both passes found nothing usable, so the handshake ends with alert 40.
	sendAlert((byte) 40, strings[107]);
    }

	/**
	 * Tries to prepare the key material for one suite and returns true only after setCipherSuite
	 * has recorded it; a false return leaves the next candidate free to try.
	 */
	boolean trySetCipherSuite(CipherSuite suite, boolean tryExactAuth){
		if (sessionReused) {
		    /*
		     * already set various parameters
		     */
		    return true;
		}
		// A suite qualifies only if the negotiated version is at least suite.supported and below
		// suite.obsoleted.
		if (!suite.isAvailable())
		    return false;

		if (protocolVersion.value >= suite.obsoleted) {
		    return false;
		}
		if (protocolVersion.value < suite.supported) {
		    return false;
		}
		CipherSuite.KeyExchange keyExchange = suite.keyExchange;

		// Clears key material left by a rejected candidate so it cannot be used with the next
		// suite.
		serverPrivateKey = null;
		serverCertChain = null;
		dhEphemeralKey = null;
		tempPrivateKey = null;
		tempPublicKey = null;
		SignatureAndHashAlgorithm allowedSigAlgs = null;
		Collection signAlgs = null;

		if (tryExactAuth) {
		    if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
		        // Under TLS 1.2 the client's signature list is preferred. Without one, the default
		        // for the key exchange is a single SHA1 pair with the matching signature type,
		        // checked against the supported algorithms and stored in the session.
		        if (getPeerSupportedSignAlgs() != null) {
		            signAlgs = getPeerSupportedSignAlgs();
		        } else {
		            switch (keyExchange) {
			    case K_RSA:
			    case K_RSA_FIPS:
			    case K_RSA_EXPORT:
		            case K_DHE_RSA:
		            case K_ECDH_RSA:
		            case K_ECDHE_RSA:
		            case K_DH_RSA:
		        	allowedSigAlgs =
		        	    SignatureAndHashAlgorithm.valueOf(SignatureAndHashAlgorithm.HashAlgorithm.SHA1.value,
		        		    SignatureAndHashAlgorithm.SignatureType.RSA.value, 0);
		        	break;
		        	
		            case K_DHE_DSS:
		            case K_DH_DSS:
		        	allowedSigAlgs =
		        	    SignatureAndHashAlgorithm.valueOf(SignatureAndHashAlgorithm.HashAlgorithm.SHA1.value,
		        		    SignatureAndHashAlgorithm.SignatureType.DSA.value, 0);
		        	break;
		        	
		            case K_ECDH_ECDSA:
		            case K_ECDHE_ECDSA:
		        	allowedSigAlgs =
		        	    SignatureAndHashAlgorithm.valueOf(SignatureAndHashAlgorithm.HashAlgorithm.SHA1.value,
		        		    SignatureAndHashAlgorithm.SignatureType.ECDSA.value, 0);
		        	break;
		        	
		            default:
		        	break;
			    }
		            // Key exchanges without a listed default, such as anonymous and Kerberos ones,
		            // get an empty set.
		            if (allowedSigAlgs == null) {
		        	signAlgs = Collections
		        		.emptySet();
		            } else {
		        	signAlgs = new ArrayList<SignatureAndHashAlgorithm>(
		        		1);
		        	signAlgs.add(allowedSigAlgs);
		        	signAlgs = SignatureAndHashAlgorithm
		        		.getSupportedAlgorithms(handshakeContext, signAlgs);
		            }
		            signAlgs =
		        	SignatureAndHashAlgorithm.filterSupported(signAlgs);
		            session.setPeerSignatureAlgorithms(signAlgs);
		        }
		    }
		    switch (keyExchange) {
		    case K_RSA:
		    case K_RSA_FIPS:
			// The key type strings[19] is the one handleCertificate uses as auth type for RSA
			// keys.
			if (setupPrivateKeyAndChain(strings[19]) == false) {
			    return false;
			}
			break;

		    case K_RSA_EXPORT:
			if (setupPrivateKeyAndChain(strings[19]) == false) {
			    return false;
			}
			try {
			    // An export suite with a certificate key longer than 512 bits also needs temporary
			    // RSA keys. A RuntimeException from reading the key length rejects the suite.
			    if ((CryptoUtil.getKeyLength(
						    serverCertChain[0].getPublicKey()) > 512)
				    && !setupEphemeralRSAKeys(suite.exportable)) {
				return false;
			    }
			} catch (RuntimeException e) {
			    return false;
			}
			break;

		    case K_KRB5:
		    case K_KRB5_EXPORT:
			if (loadKerberosKeys() == false) {
			    return false;
			}
			break;

		    case K_DHE_RSA:
			if (setupPrivateKeyAndChain(strings[19]) == false) {
			    return false;
			}
			// Under TLS 1.2 the suite is dropped if no offered signature algorithm fits the chosen
			// private key.
			if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			    keyAlgorithmInfo = SignatureAndHashAlgorithm.getPreferableAlgorithmForKey(signAlgs,
				    strings[19], serverPrivateKey);
			    if (keyAlgorithmInfo == null) {
				if ((debugStream != null) && Debug.isOn(strings[0])) {
				    System.out.println(strings[40] + suite);
				}
				return false;
			    }
			}
			// The server key is passed so the DH size can follow its length when useDhKeySize is
			// set.
			setupEphemeralDHKeys(suite.exportable, serverPrivateKey);
			break;

		    case K_DHE_DSS:
			// Unlike DHE_RSA, the signature algorithm is chosen by key type before any key is
			// looked up.
			if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			    keyAlgorithmInfo = SignatureAndHashAlgorithm.getPreferableAlgorithm(signAlgs,
				    strings[12]);
			    if (keyAlgorithmInfo == null) {
				if ((debugStream != null) && Debug.isOn(strings[0])) {
				    System.out.println(strings[40] + suite);
				}
				return false;
			    }
			}
			if (setupPrivateKeyAndChain(strings[12]) == false) {
			    return false;
			}
			setupEphemeralDHKeys(suite.exportable, serverPrivateKey);
			break;

		    case K_DH_ANON:
			// No key is given, so the DH size comes only from the export flag, the static settings
			// and the policy.
			setupEphemeralDHKeys(suite.exportable, null);
			break;

		    case K_ECDH_RSA:
			// Static ECDH needs an EC certificate key. TLS 1.2 asks the key manager for type
			// strings[17] and older versions for strings[41]; that key itself becomes the
			// agreement key.
			if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			    if (setupPrivateKeyAndChain(strings[17]) == false) {
				return false;
			    }
			} else {
			    if (setupPrivateKeyAndChain(strings[41]) == false) {
				return false;
			    }
			}
			createEcdhKey();
			break;

		    case K_ECDH_ECDSA:
			if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			    if (setupPrivateKeyAndChain(strings[17]) == false) {
				return false;
			    }
			} else {
			    if (setupPrivateKeyAndChain(strings[38]) == false) {
				return false;
			    }
			}
			createEcdhKey();
			break;
		    case K_ECDHE_RSA:
			if (setupPrivateKeyAndChain(strings[19]) == false) {
			    return false;
			}
			if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			    keyAlgorithmInfo = SignatureAndHashAlgorithm.getPreferableAlgorithmForKey(signAlgs,
				    strings[19], serverPrivateKey);
			    if (keyAlgorithmInfo == null) {
				if ((debugStream != null) && Debug.isOn(strings[0])) {
				    System.out.println(strings[40] + suite);
				}
				return false;
			    }
			}
			// ECDHE fails when no curve can be agreed, even if a certificate was found.
			if (!selectEcCurve()) {
			    return false;
			}
			break;
		    case K_ECDHE_ECDSA:
			if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			    if (setupPrivateKeyAndChain(strings[17]) == false) {
				return false;
			    }
			} else {
			    if (setupPrivateKeyAndChain(strings[38]) == false) {
				return false;
			    }
			}
			if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			    keyAlgorithmInfo = SignatureAndHashAlgorithm.getPreferableAlgorithmForKey(signAlgs,
				    strings[39], serverPrivateKey);
			    if (keyAlgorithmInfo == null) {
				if ((debugStream != null) && Debug.isOn(strings[0])) {
				    System.out.println(strings[40] + suite);
				}
				return false;
			    }
			}
			if (!selectEcCurve()) {
			    return false;
			}
			break;
		    case K_ECDH_ANON:
			if (!selectEcCurve()) {
			    return false;
			}
			break;
		    default:
			throw new RuntimeException(strings[42] + suite);
		    }
		} else {
		    /* No inexact authentication for TLS 1.2 */
		    if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			return false;
		    }

		    if (keyExchange != CipherSuite.KeyExchange.K_RSA && keyExchange != CipherSuite.KeyExchange.K_RSA_FIPS
			    && keyExchange != CipherSuite.KeyExchange.K_RSA_EXPORT
			    && keyExchange != CipherSuite.KeyExchange.K_DH_ANON) {
			return false;
		    }
		    if (keyExchange == CipherSuite.KeyExchange.K_DH_ANON) {
			setupEphemeralDHKeys(suite.exportable, null);
		    } else {

			// RSA suites here always use temporary RSA keys, and rsaTempKeyNeeded makes
			// handleClientHello send them in a ServerKeyExchange.
			if (setupPrivateKeyAndChain(strings[12]) == false) {
			    return false;
			}
			if (setupEphemeralRSAKeys(suite.exportable) == false) {
			    return false;
			}
			rsaTempKeyNeeded = true;
		    }
		}
		// Under TLS 1.2, the signature list worked out here becomes the peer list if the client
		// gave none.
		setCipherSuite(suite);
		if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
		    if (getPeerSupportedSignAlgs() == null) {
				setPeerSupportedSignAlgs(signAlgs);
		    }
		}
		return true;
	}
	
    /**
     * Gets a temporary RSA key pair.
     */
    private boolean setupEphemeralRSAKeys(boolean export) {
	// The pair comes from the session cache, chosen by export strength; if none is available the
	// suite is rejected.
	KeyPair kp = sslContext.getSessionCache().getRsaKeyPair(export,
		sslContext.getRandom());
	if (kp == null) {
	    return false;
	}
	tempPublicKey = kp.getPublic();
	tempPrivateKey = kp.getPrivate();
	return true;
    }

    /**
     * Selects the size of the temporary DH key and creates it.
     */
    private void setupEphemeralDHKeys(boolean export, Key key) {
	// Export suites get 512 bits and others get 1024 by default. With useDhKeySize, a server key
	// up to 1024 bits gives 1024 and a 2048-bit key gives 2048. Otherwise a custom size, such as
	// 1536, replaces 1024. The legacy setting keeps 1024.
	int keySize;
	if (export) {
	    keySize = 512;
	} else {
	    keySize = 1024;
	    if (!useLegacyDhKey) {
		if (useDhKeySize) {
		    if (key != null) {
			keySize = KeyUtil.getKeySize(key) <= 1024
				? 1024
				: 2048;
		    }
		} else if (customDhKeySize > 0) {
		    // just override with the customized size
		    keySize = customDhKeySize;
		}
	    }
	}

	// crypto policies may mandate even larger keys
	if (CryptoPolicy.isStrict()
		|| CryptoPolicy.getPolicyLevel() == 1
		|| CryptoPolicy.getSuiteBMode() != 0) {
	    // A strict policy, policy level 1 or any Suite B mode forces 2048 bits, even for export
	    // suites.
	    keySize = 2048;
	}

	// the larger of the two groups for keys over 1024 bits; 512 keeps the export exponent
	dhEphemeralKey = new DHKeyExchange(keySize > 1024);
	dhEphemeralKey.initKeyPair(sslContext.getRandom(), keySize);
    }

    /**
     * Selects named curve for ephemeral ECDH
     */
    private boolean selectEcCurve() {
	// Under TLS 1.2 Suite B, the curve fixed in chooseCipherSuite decides. Otherwise the client's
	// list is scanned for the first supported and available curve. Below TLS 1.2 that finding
	// triggers getPreferredCurve; under TLS 1.2 the curve itself is taken if allowed and
	// permitted. With no client list, Suite B uses curve 23 or 24 and other cases use the default.
	int namedCurveId = -1;

	if (namedCurves != null) {
	    if (protocolVersion.value >= ProtocolVersion.TLS12.value &&
		(CryptoPolicy.getSuiteBMode() != 0)) {
		namedCurveId = CurveIds.selectCurve(selectedCurve, handshakeContext);
	    } else {
		for (int curve : namedCurves.getCurveIds()) {
		    // check if ECDH is available for the curve
		    if (CurveIds.isSupported(curve)
			    && CryptoUtil.isAvailableCurve(CurveIds.getCurveOid(curve))) {
			if (protocolVersion.value < ProtocolVersion.TLS12.value) {
			    namedCurveId = namedCurves.getPreferredCurve(handshakeContext);
			} else {
			    if (CurveIds.isAllowed(curve, handshakeContext)
				    && CurveIds.isPermitted(curve, handshakeContext)) {
				namedCurveId = curve;
			    } else {
				continue;
			    }
			}
			break;
		    }
		}
	    }
	} else if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
	    if (CryptoPolicy.getSuiteBMode() == 1) 
		namedCurveId = CurveIds.selectCurve(23, handshakeContext);
	    else if (CryptoPolicy.getSuiteBMode() == 2) 
		namedCurveId = CurveIds.selectCurve(24, handshakeContext);
	    else 
		namedCurveId = CurveIds.selectDefault(handshakeContext);
	} else {
	    namedCurveId = CurveIds.selectDefault(handshakeContext);
	}

	// A negative id means no curve fits, and the suite is rejected.
	if (namedCurveId < 0) {
	    return false;
	}

	ecdhEphemeralKey = new EcdhKeyAgreement(namedCurveId, sslContext.getRandom());
	return true;
    }

    /**
     * Builds a static agreement from the server's own key pair, so it must run after
     * setupPrivateKeyAndChain has filled both fields.
     */
    private void createEcdhKey() {
	ecdhEphemeralKey = new EcdhKeyAgreement(serverPrivateKey, serverCertChain[0]
	    .getPublicKey());
    }

    /*
     * Picks a key and certificate chain of the given key type from the
     * key manager; returns false if none fits.
     */
    private boolean setupPrivateKeyAndChain(String keyAlg) {
	// Asks the key manager for an alias of the given key type, with no issuer limits, and checks
	// that the key and a non-empty chain exist. The fields are assigned only after every check
	// passes, so a failure leaves them cleared.
	if ((debugStream != null) && Debug.isOn(strings[0])) {
	    debugStream.println(strings[58] + keyAlg);
	}
	X509ExtendedKeyManager km = sslContext.getKeyManager();

	String alias;
	if (socketImpl != null) {
	    alias = km.chooseServerAlias(keyAlg, null, socketImpl);
	    if ((debugStream != null) && Debug.isOn(strings[0])) {
		debugStream.println(strings[54] + alias);
	    }
	} else {
	    alias = km.chooseEngineServerAlias(keyAlg, null, engine);
	    if ((debugStream != null) && Debug.isOn(strings[0])) {
		debugStream.println(strings[55] + alias);
	    }
	}
	if (alias == null) {
	    return false;
	}

	PrivateKey privKey = km.getPrivateKey(alias);
	if (privKey == null) {
	    return false;
	}
	X509Certificate[] certs =
		km.getCertificateChain(alias);
	if (certs == null || certs.length == 0) {
	    return false;
	}

	String[] algorithms = keyAlg.split("");
	String keyAlgorithm = algorithms[0];
	PublicKey publicKey = certs[0].getPublicKey();
	if (!privKey.getAlgorithm().equals(keyAlgorithm)
		|| !publicKey.getAlgorithm().equals(keyAlgorithm)) {
	    return false;
	}
	
	/*
	 * Check that the certificate uses an appropriate key type
	 * and curve
	 */
	if (keyAlgorithm.equals(strings[17])) {
	    // An EC certificate must carry an ECPublicKey with a known positive curve id. That curve
	    // must be supported, appear in the client's list when one was sent, and under TLS 1.2 be
	    // allowed and permitted.
	    if (!(publicKey instanceof ECPublicKey)) {
		if ((debugStream != null) && Debug.isOn(strings[0])) {
		    debugStream.println(strings[59]);
		}
		return false;
	    }

	    int curveId = CurveIds.getCurveId(((ECPublicKey) publicKey)
		.getParams());

	    if (curveId <= 0 || !CurveIds.isSupported(curveId) ||
		(namedCurves != null && !namedCurves.contains(curveId))) {
		if ((debugStream != null) && Debug.isOn(strings[0])) {
		    debugStream.println(strings[52] + curveId);
		}
		return false;
	    }
	    
		if (protocolVersion.value >= ProtocolVersion.TLS12.value && (!CurveIds.isAllowed(curveId, handshakeContext) || !CurveIds.isPermitted(curveId, handshakeContext))) {
		    if ((debugStream != null) && Debug.isOn(strings[0])) {
			debugStream.println(strings[57]);
			debugStream.println(strings[56]);
		    }
		    return false;
		}
	}

	serverPrivateKey = privKey;
	serverCertChain = certs;

	if ((debugStream != null) && Debug.isOn(strings[0])) {
	    debugStream.println(strings[53]);
	}
	return true;
    }

    /**
     * Loads the Kerberos keys and checks the permission to use them.
     * Returns false if no usable keys are obtained.
     */
    private boolean loadKerberosKeys() {
	// Keys already loaded are reused, so the privileged lookup and permission check run once per
	// handshaker unless a check failed.
	if (kerberosKeys != null) {
	    return true;
	}
	try {
	    AccessControlContext currentAcc;
	    if(null != socketImpl) {
		currentAcc = socketImpl.getAccessControlContext();
	    } else {
		currentAcc = engine.getAccessControlContext();
	    }
	    kerberosKeys = AccessController
		    .doPrivileged(new PrivilegedExceptionAction<SecretKey[]>() {
			@Override
			public SecretKey[] run() throws Exception {
			    return ProviderBridge
				    .getSecretKeys(currentAcc);
			}
		    });

	    if (kerberosKeys != null && kerberosKeys.length > 0) {
		if ((debugStream != null) && Debug.isOn(strings[0])) {
		    for (SecretKey k : kerberosKeys) {
			System.out.println(strings[51] + k.getAlgorithm());
		    }
		}
		// The permission is built from the first key's name and action strings[49] and checked
		// against the connection's context, not the caller's. A SecurityException drops all keys.
		String pName = ProviderBridge.getKeyName(kerberosKeys[0]);
		SecurityManager sm = System.getSecurityManager();
		try {
		    if (sm != null) {
			sm.checkPermission(ProviderBridge.getPermission(pName,
				strings[49]),
				currentAcc);
		    }
		} catch (SecurityException e) {
		    kerberosKeys = null;
		    if ((debugStream != null) && Debug.isOn(strings[0])) {
			System.out.println(strings[48]);
		    }
		    return false;
		}
	    }
	} catch (PrivilegedActionException e) {
	    if ((debugStream != null) && Debug.isOn(strings[0])) {
		System.out.println(strings[50] + e.toString());
	    }
	    return false;
	}
	return (kerberosKeys != null);
    }

    /**
     * Constructs the pre-master secret from Kerberos messages.
     */
    private SecretKey kerberosPreMaster(KerberosKeyExchangeData msg)
	    throws IOException {
	if ((debugStream != null) && Debug.isOn(strings[0])) {
	    msg.print(System.out);
	}
	// Records both principals so a later resumption can check the local one against the current
	// Subject.
	session.setPeerPrincipal(msg.getPeerPrincipal());
	session.setLocalPrincipal(msg.getLocalPrincipal());
	byte preMaster[] = msg.getPreMasterSecret();
	return new SecretKeySpec(preMaster, strings[2]);
    }

    /**
     * Constructs the DH pre-master secret.
     */
    private SecretKey dhPreMaster(DHPublicValue msg)
	    throws IOException {
	if ((debugStream != null) && Debug.isOn(strings[0])) {
	    msg.print(System.out);
	}
	// The client's value is checked against the constraints before any secret is agreed.
	BigInteger value = msg.getPublicValue();

	// validate the Diffie-Hellman public value
	dhEphemeralKey.checkConstraints(handshakeContext, value);
	return dhEphemeralKey.getAgreedSecret(value, false);
    }

    /**
     * Constructs the ECDH pre-master secret.
     */
    private SecretKey ecdhPreMaster(EcdhKeyExchangeData msg)
	    throws IOException {
	if ((debugStream != null) && Debug.isOn(strings[0])) {
	    msg.print(System.out);
	}
	// The encoded point is validated as a public key before the shared secret is derived.
	byte pointBytes[] = msg.getEncodedPoint();

	//validate EC public key
        ecdhEphemeralKey.validatePublicKey(handshakeContext,
            pointBytes);

	return ecdhEphemeralKey.deriveSecretFromBytes(pointBytes);
    }


    /*
     * Verify client's signature on a Certificate Verify message.
     */
    private void handleCertVerify(HandshakeMessage.CertificateVerify msg)
	    throws IOException {
	if ((debugStream != null) && Debug.isOn(strings[0])) {
	    msg.print(System.out);
	}
	// Under TLS 1.2 the signature algorithm must be present, supported and named; it is recorded
	// in connectionInfo before the signature is checked.
	if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
	    SignatureAndHashAlgorithm algorithm = msg.getSignatureAlgorithm();
	    if (algorithm == null) {
		throw new SSLHandshakeException(strings[3]);
	    }
	    if (!SignatureAndHashAlgorithm.isSupported(algorithm)) {
		throw new SSLHandshakeException(strings[6]);
	    }
	    String sigAlg = algorithm.getAlgorithmName();

	    if (sigAlg == null || sigAlg.length() == 0) {
		throw new SSLHandshakeException(strings[4]);
	    }
	    connectionInfo.setPeerSignatureAlgorithm(sigAlg);
	}

	try {
	    // Checked with the leaf key from handleCertificate and the master secret from
	    // calculateKeys. This is why processMessage accepts CertificateVerify after
	    // ClientKeyExchange.
	    PublicKey publicKey = session.getPeerCertificates()[0]
		    .getPublicKey();
	    if (!msg.verify(protocolVersion, connectionInfo,
		    publicKey, session.getMasterSecret())) {
		sendAlert((byte) 42, strings[5]);
	    }
	} catch (GeneralSecurityException e) {
	    sendAlert((byte) 42, strings[7], e);
	}
	clientCertReceived = false;
    }

    /*
     * Verifies the client's Finished message and answers with
     * our own Finished.
     */
    private void handleFinished(HandshakeMessage.Finished finished) throws IOException {
	if ((debugStream != null) && Debug.isOn(strings[0])) {
	    finished.print(System.out);
	}

	// getPeerPrincipal throwing here stops mode 2 handshakes without a verified peer.
	if (clientAuthMode == 2) {
	    // throws if there is no verified peer
	    session.getPeerPrincipal();
        }

	/*
	 * A received client certificate needs a CertificateVerify,
	 * unless its key was used for static ECDH.
	 */
	if (clientCertReceived && !ecdhClientCertUsed) {
	    sendAlert((byte) 40, strings[24]);
	}

	// The client's verify data is stored even when the check fails, and it feeds the
	// renegotiation_info of the next handshake.
	boolean verified = finished.verify(
	   connectionInfo, 1, session.getMasterSecret());
	if (socketImpl != null) {
	    socketImpl.setClientVerifyData(finished.getVerifyData());
	} else {
	    engine.setClientVerifyData(finished.getVerifyData());
	}

	if (!verified) {
	    sendAlert((byte) 40, strings[26]);
	}

	// On a full handshake the server's Finished comes after the client's, with the client Finished
	// hashed first; on resumption it was already sent.
	if (!sessionReused) {
	    input.updateHash();
	    sendFinished(true);
	}

	session.setLastAccessedTime(System.currentTimeMillis());

        // Only new sessions that are still valid are cached; a reused session is already in the
        // cache.
        if (!sessionReused && session.isSessionValid()) {
	    ((SessionContextImpl)sslContext.engineGetServerSessionContext()).putSession(session);
	    if ((debugStream != null) && Debug.isOn(strings[23])) {
		System.out.println(strings[27] + session);
	    }
	} else if (!sessionReused) {
	    if ((debugStream != null) && Debug.isOn(strings[23])) {
		System.out.println(strings[25] + session);
	    }
	}
    }

    /*
     * Sends the server's change_cipher_spec and Finished messages.
     */
    private void sendFinished(boolean requestTicket) throws IOException{
	// Pending handshake messages are flushed first so they are sent before ChangeCipherSpec.
	out.flush();

	HandshakeMessage.Finished fin = new HandshakeMessage.Finished(
		protocolVersion, connectionInfo,
		2, session.getMasterSecret(),
		cipherSuite);

	if (socketImpl != null) {
	    socketImpl.setServerVerifyData(fin.getVerifyData());
	} else {
	    engine.setServerVerifyData(fin.getVerifyData());
	}
	sendChangeCipherAndFinish(fin, requestTicket);

	// Only the full-handshake call marks the state FINISHED, which then blocks further messages at
	// the order check.
	if (requestTicket) {
	    handshakeState = HandshakeMessage.FINISHED;
	}
    }

    @Override
    HandshakeMessage newHelloDone() {
	// A HelloRequest is the server's message asking the client to start a new handshake.
	return new HandshakeMessage.HelloRequest();
    }

    /*
     * Handles a warning alert received during the handshake.
     */
    @Override
    void handshakeAlert(byte level) throws SSLProtocolException,
	    IOException {

	String reason = AlertDescriptions.getDescription(level);

	if ((debugStream != null) && Debug.isOn(strings[0])) {
	    System.out.println(strings[64] + reason);
	}
	// Alert 41 is ignored in mode 1 and raises alert 40 in mode 2. Every other warning, and alert
	// 41 with mode 0, ends in SSLProtocolException.
	if (level == 41) {
	    // an empty answer is fine when client authentication is only requested
	    if (clientAuthMode == 1) {
		return;
	    }
	    if (clientAuthMode == 2) {
		sendAlert((byte) 40, strings[14]);
	    }
	}
	throw new SSLProtocolException(strings[63] + reason);
    }

    /**
     * Constructs the RSA pre-master secret.
     */
    private SecretKey rsaPreMaster(RSAClientKeyExchange keyExData)
	    throws IOException {
	if ((debugStream != null) && Debug.isOn(strings[0])) {
	    keyExData.print(System.out);
	}
	// The secret was already recovered with serverPrivateKey when RSAClientKeyExchange was built
	// in processMessage.
	return keyExData.premasterSecret;
    }


    /*
     * Processes the client's certificate chain.
     */
    private void handleCertificate(HandshakeMessage.CertificateMessage mesg)
	    throws IOException {
	if ((debugStream != null) && Debug.isOn(strings[0])) {
	    mesg.print(System.out);
	}

	X509Certificate perCerts[] = mesg.getCertificates();
	// Under TLS 1.2 with Suite B, a chain with mixed or disallowed curves gets alert 42.
	if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
	    try {
		checkSingleCurve(perCerts);
	    } catch (Exception e) {
		sendAlert((byte) 42, strings[15]);
	    }

	    try {
		checkCertificateCurves(perCerts);
	    } catch (Exception e) {
		sendAlert((byte) 42, strings[18]);
	    }
	}

	if (perCerts.length == 0) {

	    // Mode 1 accepts an empty chain. With digests enabled, a resuming connection that recorded
	    // a certificate digest gets alert 40, and a first handshake clears the digest. Other modes
	    // get alert 40.
	    if (clientAuthMode == 1) {
		if(digestEnabled) {
		    if(resumingSession) {
			if(socketImpl != null) {
			    if (socketImpl.getPeerCertDigest() != null) {
				sendAlert((byte) 40, strings[16]);
			    }
			} else {
			    if(engine.getPeerCertDigest() != null) {
				sendAlert((byte) 40, strings[16]);
			    }				
			}
		    } else {
			if(socketImpl != null) {
			    socketImpl.setPeerCertDigest(null);
			} else {
			    engine.setPeerCertDigest(null);
			}
		    }
		}
		if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
		    connectionInfo.setPeerSignatureAlgorithm(null);
		}
		return;
	    }
	    sendAlert((byte) 40, strings[14]);
	}

	X509TrustManager tm = sslContext.getTrustManager();
	if ((debugStream != null) && Debug.isOn(strings[0])) {
	    System.out.println(strings[21] + tm.getClass().getName());
	}
	try {
	    PublicKey key = perCerts[0].getPublicKey();
	    String keyAlgorithm = key.getAlgorithm();

	    clientPublicKey = key;

	    // The auth type passed to the trust manager follows the leaf key: RSA, DSA, the EC name
	    // strings[17], or strings[10] for any other key.
	    String authType;
	    if (key instanceof RSAPublicKey) {
	        authType = strings[19];
	    } else if (key instanceof DSAPublicKey) {
	        authType = strings[12];
	    } else if (keyAlgorithm.equals(strings[17])) {
	        authType = strings[17];
	    } else {
	        authType = strings[10]; // unknown public key type
	    }


        if (tm instanceof X509ExtendedTrustManager)
        {
        	// The trust manager gets a clone, so it cannot change the array later stored in the
        	// session.
        	if(socketImpl != null) {
        		((X509ExtendedTrustManager)tm).checkClientTrusted(
        				(X509Certificate[])perCerts.clone(), authType, socketImpl);
        	} else {
        		((X509ExtendedTrustManager)tm).checkClientTrusted(
        				(X509Certificate[])perCerts.clone(), authType, engine);
        	}
        } else {
        	throw new CertificateException(strings[20]);
        }
        } catch (CertificateException e) {
        	// Certificate errors whose message contains certain text map to alert 45 or 44; all of
        	// them fall back to alert 46.
        	String message = e.getMessage();
        	if (message != null) {
        		if (message.contains(strings[8])
        	    	|| message.contains(strings[11])) {
        	    	sendAlert((byte) 45, e);
        		}
        		if (message.contains(strings[22])) {
        	    	sendAlert((byte) 44, e);
        		}
        	}
        	sendAlert((byte) 46, e);
        }

	// The digest of the leaf's encoding is recorded on a first handshake and must match exactly on
	// resumption. A mismatch or a missing stored digest gives alert 40.
	if (digestEnabled) {
	    MessageDigest digest = CryptoUtil.getCertificateDigest();
	    byte[] certDigest = null;
	    try {
		certDigest = digest.digest(perCerts[0].getEncoded());
	    } catch (CertificateEncodingException e) {
		sendAlert((byte) 40, strings[9]);
	    }
	    if (resumingSession) {
		if(socketImpl != null) {
		    if (socketImpl.getPeerCertDigest() == null || !MessageDigest.isEqual(socketImpl.getPeerCertDigest(), certDigest)) {
			sendAlert((byte) 40, strings[13]);
		    }
		} else {
		    if(engine.getPeerCertDigest() == null || !MessageDigest.isEqual(engine.getPeerCertDigest(), certDigest)) {
			sendAlert((byte) 40, strings[13]);
		    }
		}
	    } else {
		if(socketImpl != null) {
		    socketImpl.setPeerCertDigest(certDigest);
		} else {
		    engine.setPeerCertDigest(certDigest);
		}
	    }
	}
	// a CertificateVerify is now expected
	clientCertReceived = true;

	session.setPeerCertificates(perCerts);
    }

    private void handleNoClientCert() throws IOException {

	// requestedClientAuth 1 only logs. Any other value sends alert 100 for TLS 1.0 and later,
	// followed by alert 40.
	if (requestedClientAuth == 1) {
	    if ((debugStream != null) && Debug.isOn(strings[0])) {
		System.out.println(strings[35]);
	    }
	} else {
	    if ((debugStream != null) && Debug.isOn(strings[0])) {
		System.out.println(strings[36]);
	    }
	    if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
		sendAlert((byte) 100);
	    	sendAlert((byte) 40, strings[37]);
	    } else {
	    	sendAlert((byte) 40, strings[37]);
	    }
	}
    }

    private void handleCertRequestError() throws IOException {
    // Only requestedClientAuth 1 or 2 allows the resumed suite; any other value ends with alert
    // 100 for TLS 1.0 and later, then alert 40.
    if (requestedClientAuth != 1 && requestedClientAuth != 2) {
        if(debugStream != null && Debug.isOn(strings[0])) {
        System.out.println(strings[44]);
        }
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            sendAlert((byte) 100);
            sendAlert((byte) 40, strings[37]);
        } else {
            sendAlert((byte) 40, strings[37]);
        }
    } else if(debugStream != null && Debug.isOn(strings[0])) {
        System.out.println(strings[43]);
    }
    }

    private boolean initCipherSuite(HandshakeMessage.ClientHello mesg)
	    throws IOException {
	boolean isInitialHandshake = false;
	// The SCSV alone marks secure renegotiation support. A renegotiation_info extension must also
	// be empty on a first handshake; a non-empty one raises alert 40.
	if (mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
	    isInitialHandshake = true;
	}

	RenegotiationInfo reneg = (RenegotiationInfo) mesg.extensions
		.get(ExtensionType.RENEGOTIATION_INFO);

	if (reneg == null) {
 	    return isInitialHandshake;
	} else {
	    // on the initial handshake the renegotiation data must be empty
	    if (reneg.infoLength == 0) {
		isInitialHandshake = true;
	    } else {
		if ((debugStream != null) && Debug.isOn(strings[0])) {
		    System.out.println(strings[1]);
		}
		sendAlert((byte) 40, strings[1]);
	    }
	}
	return isInitialHandshake;
    }

    
    /*
     * Verify all the certificates in the certificate chain
     */
    private void checkCertificateCurves(X509Certificate[] perCerts) throws Exception {
	// Only in Suite B modes, every EC key in the chain must use a permitted curve; other key types
	// pass, and a null key or curve parameters throws.
	if ((CryptoPolicy.getSuiteBMode() == 1) || (CryptoPolicy.getSuiteBMode() == 2)) {
	    for (int i = 0; i < perCerts.length; i++) {
	        PublicKey pub = perCerts[i].getPublicKey();
		if(pub == null) {
		    throw new Exception(strings[60]);
		}
		if(pub instanceof ECPublicKey) {
		    ECParameterSpec cp = ((ECPublicKey) pub).getParams();
		    if(cp == null) {
			throw new Exception(strings[61]);
		    }
		    int curveId = CurveIds.getCurveId(cp);
	            if(!CurveIds.isPermitted(curveId, handshakeContext)) {
			throw new Exception(strings[62]);
		    }
		}	
	    }
	}
    }

    /*
     * Verify all the certificates in the certificate chain have only one curve
     */
    private void checkSingleCurve(X509Certificate[] perCerts) throws Exception {
	// Only in Suite B modes, every key must be EC with curve parameters. The leaf's curve must be
	// allowed, and each later curve must be compatible with the leaf's.
	int cid = -1;

	if ((CryptoPolicy.getSuiteBMode() == 1) || 
		(CryptoPolicy.getSuiteBMode() == 2)) {
	    for (int i = 0; i < perCerts.length; i++) {
	        PublicKey pub = perCerts[i].getPublicKey();
		if(pub == null) {
		    throw new Exception(strings[46]);
		}
		if(!(pub instanceof ECPublicKey)) {
		    throw new Exception(strings[46]);
		} else {
	                ECParameterSpec cp = ((ECPublicKey) pub).getParams();
		        if(cp == null) {
			    throw new Exception(strings[46]);
			} else {
			    int curveId = CurveIds.getCurveId(cp);
			    if (i == 0) {
				cid = curveId;
		                if(!CurveIds.isAllowed(curveId, handshakeContext)) {
				    throw new Exception(strings[45]);
				}
			    } else if (!CurveIds.isCompatible(curveId, cid)) {
				throw new Exception(strings[47]);
			    }
        		}
		}	
	    }
	}
    }

	/**
	 * Built once from strings[112]. chooseCipherSuite uses it to move refused suites to the end of
	 * each pass.
	 */
	private static final AlgorithmConstraints legacyConstraints;
	// whether to derive the DH key size from the server key
	private static boolean useDhKeySize;
	// whether to use the legacy DH key size
	private static boolean useLegacyDhKey;
	// customer provided DH key size
	private static int customDhKeySize;

    private static final String[] strings;

    static {
		// Fills the whole message table once at class load, so every index up to 114 exists before
		// any handshake runs.
		String[] scratch = new String[115];
		for (int state = 0; state < scratch.length; state++) {
			scratch[state] = decode(toChars(""));
		}
		strings = scratch;

		String propname = (String) AccessController.doPrivileged(
				new GetPropertyAction(strings[111]));

		// An absent or empty property keeps the default sizes. Two named values select
		// key-size-following or legacy sizing. Anything else must parse as an integer from 1024 to
		// 2048 inclusive: for example, 1536 is accepted, while 4096 or non-numbers throw, which
		// makes class initialization fail.
		if (propname == null || propname.length() == 0) {
			useLegacyDhKey = false;
			useDhKeySize = false;
			customDhKeySize = -1;
		} else if (decode(toChars("")).equals(propname)) {
			useLegacyDhKey = false;
			useDhKeySize = true;
			customDhKeySize = -1;
		} else if (decode(toChars("")).equals(propname)) {
			useLegacyDhKey = true;
			useDhKeySize = false;
			customDhKeySize = -1;
		} else {
			useLegacyDhKey = false;
			useDhKeySize = false;
			try {
				customDhKeySize = Integer.parseInt(propname);
				if (customDhKeySize < 1024 || customDhKeySize > 2048) {
					throw new IllegalArgumentException(strings[114]);
				}
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(strings[113]);
			}
		}
		legacyConstraints = new LegacyAlgorithmConstraints(strings[112],
				new CipherSuiteDecomposer());
	}

	/**
	 * Empty and multi-character inputs are returned unchanged; a single character is XORed with 56
	 * in place.
	 */
	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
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

		chars[0] ^= (char)(56);
		return chars;
	}

	/**
	 * XORs each character in place with 79, 104, 44, 110 or 56, chosen by its index modulo 5, then
	 * returns the interned result so equal entries share one instance.
	 */
	private static String decode(char[] array) {
		char[] ret = array;
		int len = ret.length;
		if (len == 0) {
			return "";
		}
		boolean check = len > 1;
		int cmp = 0;

		for (;;) {
			if (check && len <= cmp) {
				return (new String(ret)).intern();
			}

			switch (cmp % 5) {
				case 0:
					ret[cmp] ^= (char)(79);
					break;

				case 1:
					ret[cmp] ^= (char)(104);
					break;

				case 2:
					ret[cmp] ^= (char)(44);
					break;

				case 3:
					ret[cmp] ^= (char)(110);
					break;

				default:
					ret[cmp] ^= (char)(56);
					break;
			}
			cmp++;
			check = true;
		}
	}
}
