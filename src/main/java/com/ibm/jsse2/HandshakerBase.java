package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessControlContext;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

import sun.security.internal.spec.TlsKeyMaterialParameterSpec;
import sun.security.internal.spec.TlsKeyMaterialSpec;
import sun.security.internal.spec.TlsMasterSecretParameterSpec;

import com.ibm.jsse2.CipherSuite.KeyExchange;
import com.ibm.jsse2.HandshakeMessage.ClientHello;
import com.ibm.jsse2.HandshakeMessage.Finished;
import com.ibm.jsse2.HandshakeMessage.ServerHello;

/**
 * The part of the handshake that client and server share: it reads the
 * handshake messages out of the records, writes its own, keeps the
 * negotiated version and suite, derives the master secret and the
 * connection keys, and hands alerts and the new keys to the socket or
 * the engine it works for.
 */
abstract class HandshakerBase
{
	/* the connection: exactly one of the two is set */
	SSLSocketImpl socketImpl;
	SSLEngineImpl engine;
	
	SSLContextImpl sslContext;
	SSLSessionImpl session;
	
	HandshakeInput input;
	HandshakeOutput out;
	HandshakeHash connectionInfo;
	
	ProtocolVersion protocolVersion;
	CipherSuite cipherSuite;
	KeyExchange keyExchange;
	
	HelloRandom clientRandom;
	HelloRandom serverEcdhParams;
	
	AlgorithmConstraints handshakeContext;
	
	/* type of the last handshake message handled, -1 before the first */
	byte handshakeState = -1;
	
	/* save the peer's certificate hash to compare it on renegotiation */
	static boolean pinCertificates;
	boolean digestEnabled;
	
	/* renegotiation policy: 0 refuses insecure renegotiation and
	 * accepts hellos without renegotiation indication */
	int renegotiationIndication;
	int renegotiationState;
	int requestedClientAuth;
	int verifyMode;
	
	boolean sessionCreationEnabled;
	boolean sessionReused;
	boolean invalidateSession;
	boolean needClientAuth;
	boolean serverOrderPreferred;
	
	boolean sessionTicketsEnabled;
	boolean sessionTicketWithoutCert;
	boolean renewedTicketRequired;
	boolean ticketRequested;
	boolean ticketAllowed;
	boolean ticketConfigured;
	boolean extendedMasterRequested;
	
	static final Debug debugStream = Debug.getInstance("ssl");
	
	private ProtocolList enabledProtocols;
	private boolean isClient;
	private boolean changeCipherReceived;
	private Collection peerSignAlgs;
	private byte[] pending = new byte[0];
	private int pendingLength;
	
	/* keys of the next cipher state, taken up on change_cipher_spec */
	private MacCalculator readMac, writeMac;
	private BulkCipher readCipher, writeCipher;
	
	
	HandshakerBase(SSLSocketImpl socketImpl, SSLContextImpl context,
			ProtocolList enabledProtocols, boolean needCertVerify,
			boolean isClient, ProtocolVersion activeProtocolVersion,
			boolean isInitialHandshake)
	{
		this.socketImpl = socketImpl;
		init(context, enabledProtocols, needCertVerify, isClient,
			activeProtocolVersion);
	}
	
	
	HandshakerBase(SSLEngineImpl engine, SSLContextImpl context,
			ProtocolList enabledProtocols, boolean needCertVerify,
			boolean isClient, ProtocolVersion activeProtocolVersion,
			boolean isInitialHandshake)
	{
		this.engine = engine;
		init(context, enabledProtocols, needCertVerify, isClient,
			activeProtocolVersion);
	}
	
	
	private void init(SSLContextImpl context, ProtocolList enabledProtocols,
			boolean needCertVerify, boolean isClient,
			ProtocolVersion activeProtocolVersion)
	{
		this.sslContext = context;
		this.enabledProtocols = enabledProtocols;
		this.needClientAuth = needCertVerify;
		this.isClient = isClient;
		
		connectionInfo = new HandshakeHash();
		input = new HandshakeInput(connectionInfo);
		if (socketImpl != null) {
			out = new HandshakeOutput(new RecordStream(new OutputRecord((byte) 22)));
			sessionCreationEnabled = socketImpl.getEnableSessionCreation();
			handshakeContext = new JsseAlgorithmConstraints(socketImpl, true);
		} else {
			out = new HandshakeOutput(new RecordStream(new EngineOutputRecord((byte) 22, engine)));
			sessionCreationEnabled = engine.getEnableSessionCreation();
			handshakeContext = new JsseAlgorithmConstraints(engine, true);
		}
		serverOrderPreferred = getSSLParameters().getUseCipherSuitesOrder();
		setProtocolVersion(activeProtocolVersion);
	}
	
	
	/* the handshake messages go out in handshake records, sent on flush;
	   the record hands each message on to the handshake hash as it is written */
	private final class RecordStream extends OutputStream
	{
		private final OutputRecord record;
		
		RecordStream(OutputRecord record)
		{
			this.record = record;
			record.setTransport(connectionInfo);
		}
		
		@Override
		public void write(int b) throws IOException
		{
			write(new byte[] { (byte) b }, 0, 1);
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			while (len > 0) {
				int n = Math.min(len, record.remainingCapacity());
				record.write(b, off, n);
				off += n;
				len -= n;
				if (len > 0) {
					flush();
				}
			}
			record.flushPending();
		}
		
		@Override
		public void flush() throws IOException
		{
			if (socketImpl != null) {
				socketImpl.writeRecord(record);
			} else {
				engine.writeRecord((EngineOutputRecord) record);
			}
		}
	}
	
	
	/* the three steps that differ between client and server */
	abstract void processMessage(byte type, int length) throws IOException;
	
	abstract HandshakeMessage newHelloDone() throws SSLException;
	
	abstract void handshakeAlert(byte description) throws IOException;
	
	
	private SSLParameters getSSLParameters()
	{
		return socketImpl != null ? socketImpl.getSSLParameters()
				: engine.getSSLParameters();
	}
	
	
	/* true once the Finished messages of both sides went through */
	boolean isDone()
	{
		return handshakeState == HandshakeMessage.FINISHED;
	}
	
	
	/*
	 * Takes the handshake bytes of the next record and handles every
	 * complete message; a message split over records waits for the rest.
	 */
	void processRecord(InputRecord r) throws IOException
	{
		int n = r.available();
		if (pending.length - pendingLength < n) {
			pending = Arrays.copyOf(pending,
					Math.max(pendingLength + n, pending.length * 2));
		}
		r.read(pending, pendingLength, n);
		byte[] data = pending;
		int end = pendingLength + n;
		int offset = 0;
		while (end - offset >= 4) {
			byte type = data[offset];
			int length = ((data[offset + 1] & 0xff) << 16)
					| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
			if (end - offset - 4 < length) {
				break;
			}
			if (type == HandshakeMessage.HELLO_REQUEST) {
				/* hello_request is not part of the transcript */
				processMessage(type, length);
			} else {
				input.incomingRecord(data, offset, 4 + length);
				input.skip(4);
				processMessage(type, length);
				input.updateHash();
			}
			offset += 4 + length;
		}
		System.arraycopy(data, offset, data, 0, end - offset);
		pendingLength = end - offset;
	}
	
	
	/* sends the first message of a handshake this side starts */
	void sendHello() throws IOException
	{
		if (handshakeState >= 0) {
			return;
		}
		HandshakeMessage m = newHelloDone();
		m.writeMessage(out);
		out.flush();
		handshakeState = (byte) m.getMessageType();
	}
	
	
	CipherSuiteList getCipherSuites()
	{
		return socketImpl != null ? socketImpl.getEnabledSuiteList()
				: engine.getEnabledSuiteList();
	}
	
	
	CipherSuiteList getSupportedSuites()
	{
		return getCipherSuites();
	}
	
	
	boolean isCipherSuiteEnabled(CipherSuite suite)
	{
		return getCipherSuites().contains(suite) && suite.isAvailable();
	}
	
	
	boolean isSupported(CipherSuiteList list, CipherSuite suite)
	{
		return list.contains(suite);
	}
	
	
	void setCipherSuite(CipherSuite suite)
	{
		cipherSuite = suite;
		keyExchange = suite.keyExchange;
	}
	
	
	boolean isProtocolEnabled(ProtocolVersion version)
	{
		return enabledProtocols.contains(version);
	}
	
	
	/* the highest enabled version not above the one the client asks for */
	ProtocolVersion selectNegotiatedVersion(ProtocolVersion requested)
	{
		return enabledProtocols.floor(requested);
	}
	
	
	void setProtocolVersion(ProtocolVersion version)
	{
		protocolVersion = version;
		if (socketImpl != null) {
			socketImpl.setVersion(version);
		} else {
			engine.setVersion(version);
		}
	}
	
	
	Collection getLocalSignatureAlgorithms()
	{
		return SignatureAndHashAlgorithm.getSupportedAlgorithms(handshakeContext);
	}
	
	
	Collection getPeerSupportedSignAlgs()
	{
		return peerSignAlgs;
	}
	
	
	void setPeerSupportedSignAlgs(Collection algorithms)
	{
		peerSignAlgs = algorithms;
	}
	
	
	String getServiceName()
	{
		return socketImpl != null ? socketImpl.getPeerHost() : engine.getPeerHost();
	}
	
	
	int getLocalIdentity()
	{
		return socketImpl != null ? socketImpl.getPort() : engine.getPeerPort();
	}
	
	
	String getServerIdentity()
	{
		return getSSLParameters().getEndpointIdentificationAlgorithm();
	}
	
	
	/* nothing sets Kerberos options: the exchange takes the Subject's defaults */
	Object getKerberosOptions()
	{
		return null;
	}
	
	
	AccessControlContext getAccessContext()
	{
		return socketImpl != null ? socketImpl.getAccessControlContext()
				: engine.getAccessControlContext();
	}
	
	
	void activateSession(SSLSessionImpl s)
	{
		session = s;
		if (socketImpl != null) {
			socketImpl.setHandshakeSession(s);
		} else {
			engine.setHandshakeSession(s);
		}
	}
	
	
	/*
	 * Secure renegotiation, client side: the server's renegotiation_info
	 * must carry both verify data of the last handshake.
	 */
	void handleResumption(ServerHello serverHello) throws IOException
	{
		RenegotiationInfo info = (RenegotiationInfo) serverHello.extensions
				.get(ExtensionType.RENEGOTIATION_INFO);
		byte[] client = socketImpl != null ? socketImpl.getClientVerifyData()
				: engine.getClientVerifyData();
		byte[] server = socketImpl != null ? socketImpl.getServerVerifyData()
				: engine.getServerVerifyData();
		if (info == null || !Arrays.equals(info.getRenegotiatedConnection(),
				new RenegotiationInfo(client, server).getRenegotiatedConnection())) {
			sendAlert((byte) 40, "Incorrect verify data in renegotiation_info");
		}
	}
	
	
	/*
	 * Secure renegotiation, server side: the client's renegotiation_info
	 * must carry its verify data of the last handshake.
	 */
	void verifyRenegotiationInfo(ClientHello clientHello) throws IOException
	{
		RenegotiationInfo info = (RenegotiationInfo) clientHello.extensions
				.get(ExtensionType.RENEGOTIATION_INFO);
		byte[] client = socketImpl != null ? socketImpl.getClientVerifyData()
				: engine.getClientVerifyData();
		if (info == null || !Arrays.equals(info.getRenegotiatedConnection(), client)) {
			sendAlert((byte) 40, "Incorrect verify data in renegotiation_info");
		}
	}
	
	
	/*
	 * Derives the master secret from the premaster secret, then the
	 * connection keys.
	 */
	void calculateKeys(SecretKey preMasterSecret, ProtocolVersion requestedVersion)
			throws IOException
	{
		SecretKey master;
		try {
			CipherSuite.PrfAlg prf = protocolVersion.value >= ProtocolVersion.TLS12.value
					? cipherSuite.prfAlg : CipherSuite.PrfAlg.P_NONE;
			KeyGenerator kg = KeyGenerator.getInstance(
					protocolVersion.value >= ProtocolVersion.TLS12.value
					? "SunTls12MasterSecret" : "SunTlsMasterSecret");
			kg.init(new TlsMasterSecretParameterSpec(preMasterSecret,
					protocolVersion.major, protocolVersion.minor,
					clientRandom.bytes, serverEcdhParams.bytes,
					prf.getPrfHashAlg(), prf.getPrfHashLength(), prf.getPrfBlockSize()),
					sslContext.getRandom());
			master = kg.generateKey();
		} catch (GeneralSecurityException e) {
			throwSSLException("Could not generate master secret", e);
			return;
		}
		session.setMasterSecret(master);
		calculateConnectionKeys(master);
	}
	
	
	/*
	 * Derives the MAC keys, the cipher keys and IVs of both directions
	 * from the master secret and keeps them for change_cipher_spec.
	 */
	void calculateConnectionKeys(SecretKey masterSecret) throws IOException
	{
		CipherSuite.CipherSpec spec = cipherSuite.bulkCipher;
		CipherSuite.MacAlg mac = cipherSuite.macAlg;
		boolean tls12 = protocolVersion.value >= ProtocolVersion.TLS12.value;
		CipherSuite.PrfAlg prf = tls12 ? cipherSuite.prfAlg : CipherSuite.PrfAlg.P_NONE;
		int ivLength = protocolVersion.value >= ProtocolVersion.TLS11.value
				&& spec.explicitIv ? 0 : spec.ivLength;
		/* export keys are expanded to the full key size of the cipher */
		int expandedKeySize = cipherSuite.exportable
				? (spec.ivLength != 0 ? 8 : 16) : spec.keySize;
		try {
			KeyGenerator kg = KeyGenerator.getInstance(tls12
					? "SunTls12KeyMaterial" : "SunTlsKeyMaterial");
			kg.init(new TlsKeyMaterialParameterSpec(masterSecret,
					protocolVersion.major, protocolVersion.minor,
					clientRandom.bytes, serverEcdhParams.bytes,
					spec.cipherName == null ? "NULL" : spec.cipherName.split("/")[0],
					spec.keySize, expandedKeySize,
					ivLength, mac.macLength,
					prf.getPrfHashAlg(), prf.getPrfHashLength(), prf.getPrfBlockSize()),
					sslContext.getRandom());
			TlsKeyMaterialSpec keys = (TlsKeyMaterialSpec) kg.generateKey();
			SecureRandom random = sslContext.getRandom();
			IvParameterSpec clientIv = keys.getClientIv();
			IvParameterSpec serverIv = keys.getServerIv();
			MacCalculator clientMac = new MacCalculator(mac, protocolVersion, keys.getClientMacKey());
			MacCalculator serverMac = new MacCalculator(mac, protocolVersion, keys.getServerMacKey());
			if (isClient) {
				writeCipher = BulkCipher.getInstance(protocolVersion, spec,
						keys.getClientCipherKey(), clientIv, random, true);
				readCipher = BulkCipher.getInstance(protocolVersion, spec,
						keys.getServerCipherKey(), serverIv, random, false);
				writeMac = clientMac;
				readMac = serverMac;
			} else {
				writeCipher = BulkCipher.getInstance(protocolVersion, spec,
						keys.getServerCipherKey(), serverIv, random, true);
				readCipher = BulkCipher.getInstance(protocolVersion, spec,
						keys.getClientCipherKey(), clientIv, random, false);
				writeMac = serverMac;
				readMac = clientMac;
			}
		} catch (GeneralSecurityException e) {
			throwSSLException("Could not generate connection keys", e);
		}
	}
	
	
	MacCalculator newReadMac()
	{
		return readMac;
	}
	
	
	BulkCipher newReadCipher()
	{
		return readCipher;
	}
	
	
	/* the socket or engine took up the peer's change_cipher_spec */
	void setChangeCipherReceived()
	{
		changeCipherReceived = true;
	}
	
	
	boolean receivedChangeCipherSpec()
	{
		return changeCipherReceived;
	}
	
	
	/*
	 * Sends change_cipher_spec, switching the write side to the new keys,
	 * then the Finished message; with lastMessage the handshake is over.
	 */
	void sendChangeCipherAndFinish(Finished finished, boolean lastMessage)
			throws IOException
	{
		out.flush();
		if (socketImpl != null) {
			socketImpl.sendChangeCipherSpec(writeMac, writeCipher);
		} else {
			engine.sendChangeCipherSpec(writeMac, writeCipher);
		}
		if (debugStream != null && Debug.isOn("handshake")) {
			finished.print(System.out);
		}
		finished.writeMessage(out);
		out.flush();
		if (lastMessage) {
			handshakeState = HandshakeMessage.FINISHED;
		}
	}
	
	
	/* sends a warning alert */
	void sendAlert(byte description) throws IOException
	{
		if (socketImpl != null) {
			socketImpl.sendAlert((byte) 1, description);
		} else {
			engine.sendAlert((byte) 1, description);
		}
	}
	
	
	void sendAlert(byte description, String message) throws IOException
	{
		sendAlert(description, message, null);
	}
	
	
	void sendAlert(byte description, Throwable cause) throws IOException
	{
		sendAlert(description, cause.getMessage(), cause);
	}
	
	
	/* sends a fatal alert and ends the handshake with an exception */
	void sendAlert(byte description, String message, Throwable cause)
			throws IOException
	{
		if (socketImpl != null) {
			socketImpl.fatal(description, message, cause);
		} else {
			engine.fatal(description, message, cause);
		}
	}
	
	
	void throwSSLException(String message, Throwable cause) throws SSLException
	{
		throw (SSLException) new SSLException(message).initCause(cause);
	}
}
