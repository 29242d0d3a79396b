/*
 * Runs one TLS connection, either directly on this socket or layered over a connected socket held
 * in self, through a state that moves START, HANDSHAKE, DATA, to RENEGOTIATE and back to DATA, and
 * ends in CLOSED or ERROR. startHandshake and the application streams drive readRecord, which
 * reads one record, decrypts it with the current read keys and dispatches it by type to the
 * handshaker, the alert handling or the input stream. The handshaker exists only while a handshake
 * runs; on completion its session becomes current and listeners are told on new threads. Failures
 * go through handleException and fatal, which send a fatal alert, keep closeReason and close the
 * transport, so later writes rethrow the same exception.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The provider's SSL socket: it runs the handshake over the records it
 * reads from and writes to the underlying connection, and carries the
 * application data of the negotiated session.
 */
final class SSLSocketImpl extends SSLSocket
{
	/* connection states */
	private static final int START = 0, HANDSHAKE = 1, DATA = 2,
			RENEGOTIATE = 3, ERROR = 4, CLOSED = 5;
	
	private static final Debug debug = Debug.getInstance("ssl");
	
	/**
	 * Non-null from newHandshaker until handshakeCompleted clears it; readRecord uses null to tell
	 * a peer-started renegotiation from a handshake in progress.
	 */
	HandshakerBase handshaker;
	
	private final SSLContextImpl sslContext;
	private int state = START;
	private boolean clientMode;
	private byte clientAuth;
	private boolean enableSessionCreation = true;
	private CipherSuiteList enabledSuites;
	private ProtocolList enabledProtocols;
	private SSLParameters parameters = new SSLParameters();
	
	private String host;
	/**
	 * this for a direct socket, or the wrapped socket when layered; streams, port and closing go
	 * through it.
	 */
	private Socket self = this;
	/**
	 * Used only when layered: whether closing this socket also closes the wrapped one.
	 */
	private boolean autoClose = true;
	private InputStream sockInput;
	private OutputStream sockOutput;
	
	private SSLInputStream input;
	private OutputStream output;
	
	/**
	 * The record layer starts with null keys and the default version; setVersion,
	 * sendChangeCipherSpec and received change_cipher_spec records replace them.
	 */
	private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;
	private MacCalculator readMac = MacCalculator.EMPTY;
	private MacCalculator writeMac = MacCalculator.EMPTY;
	private BulkCipher readCipher = BulkCipher.nullCipher;
	private BulkCipher writeCipher = BulkCipher.nullCipher;
	
	private SSLSessionImpl session;
	private SSLSessionImpl handshakeSession;
	/**
	 * The exception that put the socket in ERROR; checkWrite and handleException rethrow it.
	 */
	private IOException closeReason;
	private final List<HandshakeCompletedListener> listeners =
			new ArrayList<HandshakeCompletedListener>();
	/**
	 * Captured at construction and handed out through getAccessControlContext.
	 */
	private final AccessControlContext acc = AccessController.getContext();
	
	/* what the handshakers keep between handshakes on this connection */
	private byte[] clientVerifyData = new byte[0];
	/**
	 * Filled from each side's Finished data by setLocalFinished and setPeerFinished, and kept
	 * across handshakes so a renegotiation can read them.
	 */
	private byte[] serverVerifyData = new byte[0];
	private boolean secureRenegotiation;
	private byte[] savedCertHash;
	private byte[] peerCertDigest;
	/**
	 * Set to the id of each completed session.
	 */
	private SessionId previousSessionId;
	
	
	/* a client socket connected to host:port */
	SSLSocketImpl(SSLContextImpl context, String host, int port,
			InetAddress localAddress, int localPort) throws IOException
	{
		super();
		this.sslContext = context;
		this.host = host;
		// init runs before connect because doneConnect uses input, which init creates.
		init(true);
		if (localAddress != null) {
			bind(new java.net.InetSocketAddress(localAddress, localPort));
		}
		// A null host connects to the loopback address that getByName(null) returns; doneConnect
		// then fills host from the remote address.
		connect(host != null ? new java.net.InetSocketAddress(host, port)
				: new java.net.InetSocketAddress(InetAddress.getByName(null), port));
	}
	
	
	/* a client socket over a connected socket */
	SSLSocketImpl(SSLContextImpl context, Socket socket, String host,
			int port, boolean autoClose) throws IOException
	{
		super();
		// Layering needs a live transport because doneConnect takes its streams at once.
		if (!socket.isConnected()) {
			throw new SocketException("Underlying socket is not connected");
		}
		this.sslContext = context;
		this.self = socket;
		this.host = host;
		this.autoClose = autoClose;
		init(true);
		// This socket itself is never connected; doneConnect reads the wrapped socket's streams
		// through self.
		doneConnect();
	}
	
	
	/* an unconnected socket that a server socket accepts into */
	SSLSocketImpl(SSLContextImpl context, boolean clientMode, byte clientAuth,
			boolean enableSessionCreation, CipherSuiteList suites,
			ProtocolList protocols)
	{
		super();
		this.sslContext = context;
		init(clientMode);
		this.clientAuth = clientAuth;
		this.enableSessionCreation = enableSessionCreation;
		// Overwrites the strong suites and context protocols init set with the server socket's
		// lists.
		this.enabledSuites = suites;
		this.enabledProtocols = protocols;
	}
	
	
	/* an unconnected client socket */
	SSLSocketImpl(SSLContextImpl context)
	{
		super();
		this.sslContext = context;
		init(true);
	}
	
	
	private void init(boolean clientMode)
	{
		this.clientMode = clientMode;
		enabledSuites = CipherSuiteList.getStrong();
		enabledProtocols = new ProtocolList(sslContext.getProtocols(clientMode));
		session = new SSLSessionImpl();
		input = new SSLInputStream(this);
		output = new AppOutputStream();
	}
	
	
	@Override
	public void connect(java.net.SocketAddress endpoint, int timeout)
			throws IOException
	{
		super.connect(endpoint, timeout);
		doneConnect();
	}
	
	
	/* the transport is up: take its streams */
	void doneConnect() throws IOException
	{
		if (self == this) {
			// super's streams are the raw transport; this class's own getInputStream returns the
			// decrypting stream.
			sockInput = super.getInputStream();
			sockOutput = super.getOutputStream();
		} else {
			sockInput = self.getInputStream();
			sockOutput = self.getOutputStream();
		}
		if (host == null) {
			// getHostString gives the host name or the literal address without a reverse lookup.
			host = ((java.net.InetSocketAddress) self.getRemoteSocketAddress()).getHostString();
		}
		// The input record knows the version to expect before the first record; setVersion updates
		// it once the handshake picks one.
		input.inputBuffer.setVersion(protocolVersion);
	}
	
	
	String getPeerHost()
	{
		return host;
	}
	
	
	@Override
	public int getPort()
	{
		// Reports the port of whichever socket holds the connection.
		return self == this ? super.getPort() : self.getPort();
	}
	
	
	AccessControlContext getAccessControlContext()
	{
		return acc;
	}
	
	
	CipherSuiteList getEnabledSuiteList()
	{
		return enabledSuites;
	}
	
	
	synchronized void setVersion(ProtocolVersion version)
	{
		protocolVersion = version;
		input.inputBuffer.setVersion(version);
	}
	
	
	synchronized void setHandshakeSession(SSLSessionImpl s)
	{
		handshakeSession = s;
	}
	
	
	/* ---- the handshake ---- */
	
	
	private void newHandshaker()
	{
		// Initial when no handshake has completed yet; from DATA this is a renegotiation, and the
		// handshaker gets the flag and its negation.
		boolean initial = state == START || state == HANDSHAKE;
		if (clientMode) {
			handshaker = new ClientHandshaker(this, sslContext, enabledProtocols,
					protocolVersion, initial, !initial);
		} else {
			handshaker = new ServerHandshaker(this, sslContext, enabledProtocols,
					clientAuth, protocolVersion, initial, !initial);
		}
		handshaker.sessionCreationEnabled = enableSessionCreation;
		// From DATA the state becomes RENEGOTIATE so application data still flows; otherwise
		// HANDSHAKE.
		if (state == DATA) {
			state = RENEGOTIATE;
		} else {
			state = HANDSHAKE;
		}
	}
	
	
	@Override
	public void startHandshake() throws IOException
	{
		// Fails at once with the stored close reason, or when closed or unconnected, before any
		// handshaker is made.
		checkWrite();
		try {
			synchronized (this) {
				// A handshaker may already exist, e.g. on a server where readRecord made one on
				// the first record, and is then reused.
				if (handshaker == null) {
					newHandshaker();
				}
				// A client always sends its hello; a server in its first handshake waits for the
				// client's.
				if (clientMode) {
					handshaker.sendHello();
				} else if (state == RENEGOTIATE) {
					/* the server asks the client to start a new handshake */
					handshaker.sendHello();
				}
			}
			// Reads records until handshakeCompleted clears handshaker.
			while (handshaker != null) {
				if (isClosed()) {
					throw new SSLHandshakeException("Connection closed during handshake");
				}
				readRecord(input.inputBuffer);
				// readRecord marks the buffer ready only for application data, so returning here
				// stops before reading past it.
				if (input.inputBuffer.getReady() && handshaker != null) {
					/* application data within a renegotiation: it stays for the reader */
					return;
				}
			}
		} catch (Exception e) {
			// Every failure, runtime ones from the handshaker too, goes through handleException.
			handleException(e);
		}
	}
	
	
	/*
	 * Reads one record and handles it: handshake records go to the
	 * handshaker, alerts and change_cipher_spec are taken here, and
	 * application data stays in the record for the input stream.
	 */
	void readRecord(InputRecord r) throws IOException
	{
		// Locks the record rather than the socket, so writers, which lock the socket, are not
		// blocked while this waits for input.
		synchronized (r) {
			// A server makes its handshaker on the first record, which should carry the client's
			// hello.
			if (state == START && !clientMode) {
				newHandshaker();
			}
			if (isClosed()) {
				return;
			}
			// Clears the previous record's ready flag so only this record's type sets it.
			r.setReady(false);
			try {
				r.readRecord(sockInput, sockOutput);
			} catch (EOFException e) {
				// EOF is an error only mid-handshake; otherwise the socket closes and the record
				// stays not ready.
				if (state == HANDSHAKE || state == RENEGOTIATE) {
					throw (SSLHandshakeException) new SSLHandshakeException(
						"Remote host closed connection during handshake").initCause(e);
				}
				closeInternal();
				return;
			}
			try {
				// Uses the read keys current now, so records after a change_cipher_spec are read
				// with the new ones.
				r.decryptAndVerify(readMac, readCipher);
			} catch (BadPaddingException e) {
				// fatal always throws, so a record that fails to decrypt never reaches the switch.
				fatal((byte) 20, "Invalid padding", e);
			}
			// Dispatches on the record type byte: 22 handshake, 23 application data, 21 alert, 20
			// change_cipher_spec.
			switch (r.peekType()) {
			case 22:
				if (handshaker == null) {
					/* the peer starts a new handshake */
					if (state != DATA) {
						fatal((byte) 10, "Handshake record in state " + state, null);
					}
					newHandshaker();
				}
				handshaker.processRecord(r);
				// Completion is checked after every handshake record, so the state moves to DATA
				// as soon as the last message is processed.
				if (handshaker.isDone()) {
					handshakeCompleted();
				}
				break;
			case 23:
				// Application data is refused before the first handshake completes but accepted
				// mid-renegotiation.
				if (state != DATA && state != RENEGOTIATE) {
					fatal((byte) 10, "Data received in non-data state: " + state, null);
				}
				r.setReady(true);
				break;
			case 21:
				receiveAlert(r);
				break;
			case 20:
				// The message must be the single byte 1 and arrive during a handshake;
				// short-circuiting reads the byte only when exactly one is available.
				if (handshaker == null || r.available() != 1 || r.read() != 1) {
					fatal((byte) 10, "Illegal change cipher spec msg", null);
				}
				// Switches only the read side; sendChangeCipherSpec switches the write side.
				readMac = handshaker.newReadMac();
				readCipher = handshaker.newReadCipher();
				handshaker.setChangeCipherReceived();
				break;
			default:
				fatal((byte) 10, "Unknown record type " + r.peekType(), null);
			}
		}
	}
	
	
	private void receiveAlert(InputRecord r) throws IOException
	{
		// A record may hold several two-byte alerts; a trailing odd byte is left unread.
		while (r.available() >= 2) {
			byte level = (byte) r.read();
			byte description = (byte) r.read();
			if (debug != null && Debug.isOn("record")) {
				System.out.println(Thread.currentThread().getName()
						+ ", RECV " + protocolVersion + " ALERT: "
						+ (level == 2 ? "fatal" : "warning") + ", "
						+ AlertDescriptions.getDescription(description));
			}
			// A warning with description 0 closes the connection; other warnings go to a running
			// handshaker or are dropped.
			if (level == 1) {
				if (description == 0) {
					closeInternal();
				} else if (handshaker != null) {
					handshaker.handshakeAlert(description);
				}
			} else {
				// Any level other than 1 is fatal: the socket enters ERROR, the session is
				// invalidated, and the same exception is kept for later calls.
				closeReason = new SSLException("Received fatal alert: "
						+ AlertDescriptions.getDescription(description));
				state = ERROR;
				session.invalidate();
				closeSocket();
				throw closeReason;
			}
		}
	}
	
	
	private void handshakeCompleted()
	{
		// The handshaker's session becomes current only now, so getSession keeps returning the old
		// session during a renegotiation.
		session = handshaker.session;
		handshakeSession = null;
		previousSessionId = session.getSessionId();
		handshaker = null;
		state = DATA;
		if (!listeners.isEmpty()) {
			final HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
			// Loops over a copy so concurrent add or remove does not disturb it; each listener
			// runs on its own new thread, so a slow one does not hold up the reading thread.
			for (final HandshakeCompletedListener l : new ArrayList<HandshakeCompletedListener>(listeners)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						l.handshakeCompleted(event);
					}
				}).start();
			}
		}
	}
	
	
	/* writes a record with the current write keys */
	synchronized void writeRecord(OutputRecord r) throws IOException
	{
		// Empty records are not sent, which also drops the empty record a zero-length write makes.
		if (r.isEmptyPayload()) {
			return;
		}
		// Each record is stamped with the version current at write time.
		r.setProtocolVersion(protocolVersion);
		r.writeMessage(writeMac, writeCipher);
		r.sendRecord(sockOutput, false, null);
	}
	
	
	/* change_cipher_spec, then the write side goes over to the new keys */
	synchronized void sendChangeCipherSpec(MacCalculator mac, BulkCipher cipher)
			throws IOException
	{
		// The message is the single byte 1 and goes out under the old keys, because the keys are
		// swapped only after writeRecord.
		OutputRecord r = new OutputRecord((byte) 20);
		r.write(1);
		writeRecord(r);
		writeMac = mac;
		writeCipher = cipher;
	}
	
	
	synchronized void sendAlert(byte level, byte description) throws IOException
	{
		// No alert after close, or before connect, when sockOutput is still null.
		if (state == CLOSED || sockOutput == null) {
			return;
		}
		OutputRecord r = new OutputRecord((byte) 21);
		r.write(level);
		r.write(description);
		if (debug != null && Debug.isOn("record")) {
			System.out.println(Thread.currentThread().getName()
					+ ", SEND " + protocolVersion + " ALERT: "
					+ (level == 2 ? "fatal" : "warning") + ", "
					+ AlertDescriptions.getDescription(description));
		}
		writeRecord(r);
	}
	
	
	/* sends a fatal alert, closes the connection and throws */
	void fatal(byte description, String message, Throwable cause)
			throws IOException
	{
		if (message == null) {
			message = "General SSLEngine problem";
		}
		// During a handshake the exception is SSLHandshakeException; otherwise description 20 or
		// 10 gives SSLProtocolException and any other SSLException.
		SSLException e = state == HANDSHAKE || state == RENEGOTIATE
				? new SSLHandshakeException(message)
				: description == 20 || description == 10
				? new SSLProtocolException(message) : new SSLException(message);
		if (cause != null) {
			e.initCause(cause);
		}
		// Only the first failure sends an alert, and a failure to send it is ignored because the
		// socket is closing anyway.
		if (state != ERROR && state != CLOSED) {
			try {
				sendAlert((byte) 2, description);
			} catch (IOException ignored) {
			}
		}
		closeReason = e;
		state = ERROR;
		session.invalidate();
		closeSocket();
		throw e;
	}
	
	
	/* turns any failure into the exception the caller gets */
	void handleException(Exception e) throws IOException
	{
		// Timeouts pass through and leave the state unchanged.
		if (e instanceof InterruptedIOException) {
			throw (IOException) e;
		}
		if (state != ERROR && state != CLOSED) {
			// Alert 40 for handshake failures, 10 for other SSL errors, 80 for anything else;
			// fatal throws, so the lines below run only if the socket had already failed or
			// closed.
			byte description = e instanceof SSLHandshakeException ? (byte) 40
					: e instanceof SSLException ? (byte) 10 : (byte) 80;
			try {
				fatal(description, e.getMessage(), e);
			} catch (IOException thrown) {
				throw thrown;
			}
		}
		// An earlier failure wins, so callers see the original cause.
		if (closeReason != null) {
			throw closeReason;
		}
		if (e instanceof IOException) {
			throw (IOException) e;
		}
		// Reached for a non-IO exception on a socket closed without a close reason; it is wrapped
		// as SSLException.
		throw (SSLException) new SSLException(e.getMessage()).initCause(e);
	}
	
	
	private void checkWrite() throws IOException
	{
		// ERROR rethrows the original failure; CLOSED or unconnected gives a plain
		// SocketException.
		if (state == ERROR && closeReason != null) {
			throw closeReason;
		}
		if (state == CLOSED || sockOutput == null) {
			throw new SocketException("Socket is closed");
		}
	}
	
	
	int pendingBytes()
	{
		try {
			// Counts raw bytes waiting on the transport, not decrypted data; 0 before connect or
			// if available fails.
			return sockInput == null ? 0 : sockInput.available();
		} catch (IOException e) {
			return 0;
		}
	}
	
	
	/* ---- closing ---- */
	
	
	@Override
	public boolean isClosed()
	{
		// ERROR counts as closed, and a layered socket is closed once the wrapped one is.
		return state == CLOSED || state == ERROR || super.isClosed()
				|| (self != this && self.isClosed());
	}
	
	
	private void closeInternal() throws IOException
	{
		// The warning alert with description 0 is sent once; later calls only close the transport
		// again.
		if (state != CLOSED && state != ERROR) {
			try {
				sendAlert((byte) 1, (byte) 0);
			} catch (IOException ignored) {
			}
			state = CLOSED;
		}
		closeSocket();
	}
	
	
	private void closeSocket() throws IOException
	{
		// A layered socket leaves the wrapped socket open unless autoClose is set.
		if (self == this) {
			super.close();
		} else if (autoClose) {
			self.close();
		}
	}
	
	
	@Override
	public synchronized void close() throws IOException
	{
		closeInternal();
	}
	
	
	/* ---- application data ---- */
	
	
	@Override
	public InputStream getInputStream() throws IOException
	{
		if (isClosed()) {
			throw new SocketException("Socket is closed");
		}
		return input;
	}
	
	
	@Override
	public OutputStream getOutputStream() throws IOException
	{
		if (isClosed()) {
			throw new SocketException("Socket is closed");
		}
		return output;
	}
	
	
	/* writes application data, starting the handshake first if needed */
	private final class AppOutputStream extends OutputStream
	{
		@Override
		public void write(int b) throws IOException
		{
			write(new byte[] { (byte) b }, 0, 1);
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			// Any write outside DATA first calls startHandshake, so the first write on a new
			// socket completes the handshake before data goes out.
			if (state != DATA) {
				startHandshake();
			}
			checkWrite();
			try {
				do {
					// Splits data into records of at most 16384 bytes, e.g. 40000 bytes go out as
					// 16384, 16384 and 7232; len 0 makes one empty record, which writeRecord
					// drops.
					int n = Math.min(len, 16384);
					OutputRecord r = new OutputRecord((byte) 23);
					r.write(b, off, n);
					writeRecord(r);
					off += n;
					len -= n;
				} while (len > 0);
			} catch (Exception e) {
				handleException(e);
			}
		}
		
		@Override
		public void close() throws IOException
		{
			// Closing the stream closes the whole socket.
			SSLSocketImpl.this.close();
		}
	}
	
	
	/* ---- state the handshakers keep on the connection ---- */
	
	
	byte[] getClientVerifyData()
	{
		return clientVerifyData;
	}
	
	
	void setClientVerifyData(byte[] data)
	{
		clientVerifyData = data;
	}
	
	
	byte[] getServerVerifyData()
	{
		return serverVerifyData;
	}
	
	
	void setServerVerifyData(byte[] data)
	{
		serverVerifyData = data;
	}
	
	
	/* the Finished verify data this side sent and the one it received */
	void setLocalFinished(byte[] data)
	{
		// Maps local and peer to client and server by this side's mode: on a client the local
		// Finished is the client's.
		if (clientMode) {
			clientVerifyData = data;
		} else {
			serverVerifyData = data;
		}
	}
	
	
	void setPeerFinished(byte[] data)
	{
		if (clientMode) {
			serverVerifyData = data;
		} else {
			clientVerifyData = data;
		}
	}
	
	
	boolean isSecureRenegotiation()
	{
		return secureRenegotiation;
	}
	
	
	void setSecureRenegotiation(boolean secure)
	{
		secureRenegotiation = secure;
	}
	
	
	byte[] getSavedCertHash()
	{
		return savedCertHash;
	}
	
	
	void setSavedCertHash(byte[] hash)
	{
		savedCertHash = hash;
	}
	
	
	byte[] getPeerCertDigest()
	{
		return peerCertDigest;
	}
	
	
	void setPeerCertDigest(byte[] digest)
	{
		peerCertDigest = digest;
	}
	
	
	SessionId getPreviousSessionId()
	{
		return previousSessionId;
	}
	
	
	/* ---- SSLSocket ---- */
	
	
	@Override
	public SSLSession getSession()
	{
		// Asking for the session before the first handshake completes runs the handshake and
		// blocks until it ends.
		if (state == START || state == HANDSHAKE) {
			try {
				startHandshake();
			} catch (IOException e) {
				/* the session stays the invalid initial one */
			}
		}
		return session;
	}
	
	
	@Override
	public synchronized SSLSession getHandshakeSession()
	{
		return handshakeSession;
	}
	
	
	@Override
	public String[] getSupportedCipherSuites()
	{
		return CipherSuiteList.getDefault().getNames();
	}
	
	
	@Override
	public String[] getEnabledCipherSuites()
	{
		return enabledSuites.getNames();
	}
	
	
	@Override
	public synchronized void setEnabledCipherSuites(String[] suites)
	{
		enabledSuites = new CipherSuiteList(suites);
	}
	
	
	@Override
	public String[] getSupportedProtocols()
	{
		return ProtocolList.select(true).getNames();
	}
	
	
	@Override
	public String[] getEnabledProtocols()
	{
		return enabledProtocols.getNames();
	}
	
	
	@Override
	public synchronized void setEnabledProtocols(String[] protocols)
	{
		enabledProtocols = new ProtocolList(protocols);
	}
	
	
	@Override
	public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		listeners.add(listener);
	}
	
	
	@Override
	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		// Removing a listener that was never added is an error.
		if (!listeners.remove(listener)) {
			throw new IllegalArgumentException("listener not registered");
		}
	}
	
	
	@Override
	public synchronized void setUseClientMode(boolean mode)
	{
		// Mode is fixed once a handshake has begun because newHandshaker picks the handshaker
		// class by mode.
		if (state != START) {
			throw new IllegalArgumentException("Cannot change mode after the handshake has begun");
		}
		if (clientMode != mode) {
			clientMode = mode;
			enabledProtocols = new ProtocolList(sslContext.getProtocols(mode));
		}
	}
	
	
	@Override
	public boolean getUseClientMode()
	{
		return clientMode;
	}
	
	
	@Override
	public synchronized void setNeedClientAuth(boolean need)
	{
		clientAuth = need ? (byte) 2 : 0;
		// A server handshaker already running gets the new level as well, so it applies to the
		// handshake in progress.
		if (handshaker instanceof ServerHandshaker) {
			((ServerHandshaker) handshaker).setClientAuth(clientAuth);
		}
	}
	
	
	@Override
	public boolean getNeedClientAuth()
	{
		return clientAuth == 2;
	}
	
	
	@Override
	public synchronized void setWantClientAuth(boolean want)
	{
		clientAuth = want ? (byte) 1 : 0;
		if (handshaker instanceof ServerHandshaker) {
			((ServerHandshaker) handshaker).setClientAuth(clientAuth);
		}
	}
	
	
	@Override
	public boolean getWantClientAuth()
	{
		return clientAuth == 1;
	}
	
	
	@Override
	public void setEnableSessionCreation(boolean flag)
	{
		enableSessionCreation = flag;
	}
	
	
	@Override
	public boolean getEnableSessionCreation()
	{
		return enableSessionCreation;
	}
	
	
	@Override
	public synchronized SSLParameters getSSLParameters()
	{
		SSLParameters p = super.getSSLParameters();
		p.setEndpointIdentificationAlgorithm(parameters.getEndpointIdentificationAlgorithm());
		p.setServerNames(parameters.getServerNames());
		p.setUseCipherSuitesOrder(parameters.getUseCipherSuitesOrder());
		return p;
	}
	
	
	@Override
	public synchronized void setSSLParameters(SSLParameters p)
	{
		super.setSSLParameters(p);
		parameters = p;
	}
	
	
	@Override
	public String toString()
	{
		// Shows the current session's cipher suite and the socket that holds the connection.
		return "[" + (session != null ? session.getCipherSuite() : "") + ": " + self + "]";
	}
}
