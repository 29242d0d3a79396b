/*
 * Implements SSLEngine over the provider's handshakers. unwrap parses one inbound record from src,
 * decrypts it with the current read keys and routes it by content type to the caller's buffers,
 * the handshaker, the alert handler or the read-key switch. wrap first drains the records queued
 * in writer and encrypts application data only in DATA state. A state field, together with
 * inboundDone and outboundDone, decides what each call may do, and getHandshakeStatus is derived
 * from the queue and whether a handshaker exists. The handshakers call back to queue records,
 * switch write keys and keep Finished data between handshakes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.LinkedList;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * The provider's SSLEngine: the same handshake as the socket, with the
 * records taken from and put into the caller's buffers.
 */
class SSLEngineImpl extends SSLEngine
{
	/* connection states */
	private static final int START = 0, HANDSHAKE = 1, DATA = 2,
			RENEGOTIATE = 3, ERROR = 4, CLOSED = 5;
	
	private static final Debug debug = Debug.getInstance("ssl");
	
	/**
	 * Non-null only while a handshake or renegotiation runs; handshakeCompleted clears it, and
	 * getHandshakeStatus reports NEED_UNWRAP while it is set.
	 */
	HandshakerBase handshaker;
	
	/* records waiting for wrap() to hand them out */
	final Writer writer = new Writer();
	
	private final SSLContextImpl sslContext;
	/**
	 * newHandshaker moves this from START to HANDSHAKE, or from DATA to RENEGOTIATE.
	 * handshakeCompleted sets it back to DATA, and it ends in CLOSED through closeOutbound, or in
	 * ERROR through fatal or a received fatal alert.
	 */
	private int state = START;
	private boolean clientMode;
	/**
	 * 0 means no client authentication, 1 means it is wanted and 2 means it is needed, as the
	 * setters and getters below encode it.
	 */
	private byte clientAuth;
	private boolean enableSessionCreation = true;
	private CipherSuiteList enabledSuites = CipherSuiteList.getStrong();
	private ProtocolList enabledProtocols;
	private SSLParameters parameters = new SSLParameters();
	private boolean inboundDone;
	private boolean outboundDone;
	/**
	 * Set when a handshake completes, so that takeStatus reports FINISHED exactly once.
	 */
	private boolean finishedPending;
	
	private final InputRecord2 inputRecord;
	private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;
	private MacCalculator readMac = MacCalculator.EMPTY;
	private MacCalculator writeMac = MacCalculator.EMPTY;
	private BulkCipher readCipher = BulkCipher.nullCipher;
	private BulkCipher writeCipher = BulkCipher.nullCipher;
	
	private SSLSessionImpl session = new SSLSessionImpl();
	private SSLSessionImpl handshakeSession;
	/**
	 * Holds the first fatal exception; handleException rethrows it, so later failures keep the
	 * original cause.
	 */
	private SSLException closeReason;
	/**
	 * Captured from the thread that constructs the engine.
	 */
	private final AccessControlContext acc = AccessController.getContext();
	
	/* what the handshakers keep between handshakes on this connection */
	private byte[] clientVerifyData = new byte[0];
	private byte[] serverVerifyData = new byte[0];
	private boolean secureRenegotiation;
	private byte[] savedCertHash;
	private byte[] peerCertDigest;
	private SessionId previousSessionId;
	
	
	SSLEngineImpl(SSLContextImpl context)
	{
		// No peer host, and port -1.
		this(context, null, -1);
	}
	
	
	SSLEngineImpl(SSLContextImpl context, String host, int port)
	{
		super(host, port);
		this.sslContext = context;
		// Starts with the context's server-side protocol list; setUseClientMode replaces it when
		// the engine switches to client mode.
		enabledProtocols = new ProtocolList(context.getProtocols(false));
		inputRecord = new InputRecord2(this);
	}
	
	
	/* a queue of outgoing records */
	static final class Writer
	{
		private final LinkedList<ByteBuffer> queue = new LinkedList<ByteBuffer>();
		
		synchronized void putOutboundData(ByteBuffer record)
		{
			queue.addLast(record);
		}
		
		synchronized boolean hasOutboundData()
		{
			return !queue.isEmpty();
		}
		
		/* moves whole records into dst; false if the next one does not fit */
		synchronized boolean getOutboundData(ByteBuffer dst)
		{
			// Records are never split. With queued records of 100 and 300 bytes and 250 bytes free
			// in dst, the first is copied and removed, the second stays queued and false is
			// returned, so wrap reports BUFFER_OVERFLOW with 100 bytes produced.
			while (!queue.isEmpty()) {
				ByteBuffer record = queue.getFirst();
				if (record.remaining() > dst.remaining()) {
					return false;
				}
				// put advances the record's position, but the record is removed right after, so
				// each queued record is either fully copied or left untouched.
				dst.put(record);
				queue.removeFirst();
			}
			return true;
		}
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
		// Keeps the input record on the same version as the records written out.
		inputRecord.setVersion(version);
	}
	
	
	synchronized void setHandshakeSession(SSLSessionImpl s)
	{
		handshakeSession = s;
	}
	
	
	/* CBC records of TLS 1.0 and before are sent split in 1 and n-1 bytes */
	boolean needsSplit(BulkCipher cipher, ProtocolVersion version)
	{
		return version.value <= ProtocolVersion.TLS10.value
				&& !cipher.isNullCipher() && cipher.isExplicitIv();
	}
	
	
	/* ---- the handshake ---- */
	
	
	private void newHandshaker()
	{
		// Handshakes begun in START or HANDSHAKE count as initial, and one begun from DATA is a
		// renegotiation. The state must be read here, before it is changed at the end.
		boolean initial = state == START || state == HANDSHAKE;
		if (clientMode) {
			handshaker = new ClientHandshaker(this, sslContext, enabledProtocols,
					protocolVersion, initial, !initial);
		} else {
			handshaker = new ServerHandshaker(this, sslContext, enabledProtocols,
					clientAuth, protocolVersion, initial, !initial);
		}
		handshaker.sessionCreationEnabled = enableSessionCreation;
		state = state == DATA ? RENEGOTIATE : HANDSHAKE;
	}
	
	
	@Override
	public synchronized void beginHandshake() throws SSLException
	{
		// An engine that is closed, has failed, or has closed its outbound side cannot start a
		// handshake.
		if (state == ERROR || state == CLOSED || outboundDone) {
			throw new SSLException("Engine is closed");
		}
		// A handshake already under way turns repeated calls into no-ops.
		if (handshaker != null) {
			return;
		}
		try {
			newHandshaker();
			// A client always speaks first. A server calls sendHello only on a renegotiation it
			// starts from DATA; otherwise it waits for the client's records in unwrap.
			if (clientMode || state == RENEGOTIATE) {
				handshaker.sendHello();
			}
		} catch (IOException e) {
			handleException(e);
		}
	}
	
	
	@Override
	public synchronized SSLEngineResult wrap(ByteBuffer[] srcs, int offset,
			int length, ByteBuffer dst) throws SSLException
	{
		try {
			// wrap and unwrap start the handshake on first use, so the caller need not call
			// beginHandshake.
			if (state == START) {
				beginHandshake();
			}
			int start = dst.position();
			// Queued records always go out before any application data, and such a call consumes
			// no source bytes.
			if (writer.hasOutboundData()) {
				if (!writer.getOutboundData(dst)) {
					return new SSLEngineResult(Status.BUFFER_OVERFLOW,
							getHandshakeStatus(), 0, dst.position() - start);
				}
				// Once the outbound side is closed, the call that drains the last queued records
				// reports CLOSED.
				Status status = outboundDone ? Status.CLOSED : Status.OK;
				return new SSLEngineResult(status, takeStatus(), 0, dst.position() - start);
			}
			if (outboundDone || state == ERROR || state == CLOSED) {
				return new SSLEngineResult(Status.CLOSED, getHandshakeStatus(), 0, 0);
			}
			// Outside DATA there is no application data to encrypt yet, and the status tells the
			// caller what to do next.
			if (state != DATA) {
				return new SSLEngineResult(Status.OK, getHandshakeStatus(), 0, 0);
			}
			// dst must hold a full packet buffer before any data is encrypted, so a short dst
			// gives BUFFER_OVERFLOW with nothing consumed.
			if (dst.remaining() < getSession().getPacketBufferSize()) {
				return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
			}
			ByteBufferArrayView view = new ByteBufferArrayView(srcs, offset, length, dst);
			// Content type 23 is TLS application data.
			EngineOutputRecord r = new EngineOutputRecord((byte) 23, this);
			r.setProtocolVersion(protocolVersion);
			r.writeApplicationData(view, writeMac, writeCipher);
			view.resetLimits();
			return new SSLEngineResult(Status.OK, getHandshakeStatus(),
					view.getBytesProcessed(), view.getBytesWritten());
		} catch (IOException e) {
			handleException(e);
			// Not reached, because handleException always throws.
			return null;
		}
	}
	
	
	@Override
	public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts,
			int offset, int length) throws SSLException
	{
		try {
			// After close_notify or a fatal error, no more records are read.
			if (inboundDone) {
				return new SSLEngineResult(Status.CLOSED, getHandshakeStatus(), 0, 0);
			}
			if (state == START) {
				beginHandshake();
			}
			// A negative length, or a record longer than the bytes left in src, yields
			// BUFFER_UNDERFLOW with nothing consumed, so the caller can read more and retry.
			int recordLength = inputRecord.readRecordLength(src);
			if (recordLength < 0 || recordLength > src.remaining()) {
				return new SSLEngineResult(Status.BUFFER_UNDERFLOW, getHandshakeStatus(), 0, 0);
			}
			int dstRemaining = 0;
			for (int i = offset; i < offset + length; i++) {
				dstRemaining += dsts[i].remaining();
			}
			int start = src.position();
			// For application data, the record body (its length minus the 5-byte header) must fit
			// in all destination buffers together. For example, a 16389-byte record needs 16384
			// bytes free across the dsts slice.
			if (src.get(start) == 23 && recordLength - 5 > dstRemaining) {
				return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
			}
			int limit = src.limit();
			// The limit is narrowed to this record while it is parsed. The finally block moves the
			// position past the record and restores the limit even if parsing throws, so src never
			// stops in the middle of a record.
			src.limit(start + recordLength);
			ByteBuffer fragment;
			try {
				fragment = inputRecord.unwrap(src);
			} finally {
				src.position(start + recordLength);
				src.limit(limit);
			}
			ByteBuffer plain = null;
			try {
				plain = inputRecord.decryptAndVerify(readMac, readCipher, fragment);
			} catch (BadPaddingException e) {
				fatal((byte) 20, "Invalid padding", e);
			}
			int produced = 0;
			// Dispatches on the TLS content type: 23 is application data, 22 handshake, 21 alert
			// and 20 change_cipher_spec.
			switch (inputRecord.peekType()) {
			case 23:
				// Application data is accepted only once the first handshake is done, including
				// while a renegotiation runs.
				if (state != DATA && state != RENEGOTIATE) {
					fatal((byte) 10, "Data received in non-data state: " + state, null);
				}
				produced = plain.remaining();
				new ByteBufferArrayView(plain, dsts, offset, length).fill(plain);
				break;
			case 22:
				// A handshake record with no handshaker running starts a renegotiation from the
				// peer, which is allowed only in DATA.
				if (handshaker == null) {
					if (state != DATA) {
						fatal((byte) 10, "Handshake record in state " + state, null);
					}
					newHandshaker();
				}
				handshaker.processRecord(inputRecord);
				if (handshaker.isDone()) {
					handshakeCompleted();
				}
				break;
			case 21:
				receiveAlert();
				break;
			case 20:
				// A change_cipher_spec body must be exactly the single byte 1 and must arrive
				// during a handshake.
				if (handshaker == null || inputRecord.available() != 1
						|| inputRecord.read() != 1) {
					fatal((byte) 10, "Illegal change cipher spec msg", null);
				}
				// The read side switches to the handshaker's new keys at once, so every later
				// record is read with them.
				readMac = handshaker.newReadMac();
				readCipher = handshaker.newReadCipher();
				handshaker.setChangeCipherReceived();
				break;
			default:
				fatal((byte) 10, "Unknown record type " + inputRecord.peekType(), null);
			}
			// The whole record is reported as consumed; only application data produces bytes.
			Status status = inboundDone ? Status.CLOSED : Status.OK;
			return new SSLEngineResult(status, takeStatus(), recordLength, produced);
		} catch (IOException e) {
			handleException(e);
			return null;
		}
	}
	
	
	private void receiveAlert() throws IOException
	{
		// One alert record may hold several two-byte alerts, and each is handled in order.
		while (inputRecord.available() >= 2) {
			byte level = (byte) inputRecord.read();
			byte description = (byte) inputRecord.read();
			if (debug != null && Debug.isOn("record")) {
				System.out.println(Thread.currentThread().getName()
						+ ", RECV " + protocolVersion + " ALERT: "
						+ (level == 2 ? "fatal" : "warning") + ", "
						+ AlertDescriptions.getDescription(description));
			}
			// Level 1 is a warning. Description 0 is close_notify, which is answered by closing
			// the outbound side; that queues this engine's own close_notify.
			if (level == 1) {
				if (description == 0) {
					inboundDone = true;
					closeOutbound();
				} else if (handshaker != null) {
					// Other warnings go to a running handshaker and are dropped when none is
					// running.
					handshaker.handshakeAlert(description);
				}
			} else {
				// Any other level is treated as fatal: both directions close, the session is
				// invalidated, and the exception is kept as closeReason before it is thrown.
				closeReason = new SSLException("Received fatal alert: "
						+ AlertDescriptions.getDescription(description));
				state = ERROR;
				session.invalidate();
				inboundDone = true;
				outboundDone = true;
				throw closeReason;
			}
		}
	}
	
	
	private void handshakeCompleted()
	{
		// The new session replaces the current one, and previousSessionId keeps its id for the
		// next handshake through getPreviousSessionId.
		session = handshaker.session;
		handshakeSession = null;
		previousSessionId = session.getSessionId();
		handshaker = null;
		state = DATA;
		finishedPending = true;
	}
	
	
	/* the status for a result: FINISHED once, when the last record is out */
	private HandshakeStatus takeStatus()
	{
		// While records are still queued the status is NEED_WRAP, so FINISHED waits for the wrap
		// that drains them.
		HandshakeStatus status = getHandshakeStatus();
		if (finishedPending && status == HandshakeStatus.NOT_HANDSHAKING) {
			finishedPending = false;
			return HandshakeStatus.FINISHED;
		}
		return status;
	}
	
	
	@Override
	public synchronized HandshakeStatus getHandshakeStatus()
	{
		// The order matters: queued records come first, then a running handshake, then a close
		// already sent that still awaits the peer's close_notify.
		if (writer.hasOutboundData()) {
			return HandshakeStatus.NEED_WRAP;
		}
		if (handshaker != null) {
			return HandshakeStatus.NEED_UNWRAP;
		}
		if (outboundDone && !inboundDone && state == CLOSED) {
			return HandshakeStatus.NEED_UNWRAP;
		}
		return HandshakeStatus.NOT_HANDSHAKING;
	}
	
	
	@Override
	public Runnable getDelegatedTask()
	{
		// Always null; getHandshakeStatus never returns NEED_TASK, so callers are never asked to
		// run a task.
		return null;
	}
	
	
	/* writes a record with the current write keys into the queue */
	synchronized void writeRecord(EngineOutputRecord r) throws IOException
	{
		// Each record takes the version and write keys that are current when it is queued.
		r.setProtocolVersion(protocolVersion);
		r.sendRecord(writeMac, writeCipher);
	}
	
	
	/* change_cipher_spec, then the write side goes over to the new keys */
	synchronized void sendChangeCipherSpec(MacCalculator mac, BulkCipher cipher)
			throws IOException
	{
		EngineOutputRecord r = new EngineOutputRecord((byte) 20, this);
		// The body is the single byte 1.
		r.write(1);
		// This record goes out under the old keys; only records written after it use mac and
		// cipher.
		writeRecord(r);
		writeMac = mac;
		writeCipher = cipher;
	}
	
	
	synchronized void sendAlert(byte level, byte description) throws IOException
	{
		// Once the outbound side is closed, nothing more is queued, including alerts.
		if (outboundDone) {
			return;
		}
		EngineOutputRecord r = new EngineOutputRecord((byte) 21, this);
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
	
	
	/* queues a fatal alert, closes the engine and throws */
	void fatal(byte description, String message, Throwable cause)
			throws SSLException
	{
		if (message == null) {
			message = "General SSLEngine problem";
		}
		// During a handshake the caller sees SSLHandshakeException. Otherwise, descriptions 20
		// (bad_record_mac) and 10 (unexpected_message) give SSLProtocolException, and every other
		// description gives plain SSLException.
		SSLException e = state == HANDSHAKE || state == RENEGOTIATE
				? new SSLHandshakeException(message)
				: description == 20 || description == 10
				? new SSLProtocolException(message) : new SSLException(message);
		if (cause != null) {
			e.initCause(cause);
		}
		// The fatal alert is queued only if the engine has not already failed or closed. A failure
		// to queue it is ignored, since the engine is shutting down either way.
		if (state != ERROR && state != CLOSED) {
			try {
				sendAlert((byte) 2, description);
			} catch (IOException ignored) {
			}
		}
		closeReason = e;
		state = ERROR;
		inboundDone = true;
		outboundDone = true;
		session.invalidate();
		throw e;
	}
	
	
	private void handleException(IOException e) throws SSLException
	{
		// An earlier fatal call has already recorded its exception and queued its alert.
		// Rethrowing that exception avoids a second alert, for example when the SSLException
		// thrown by fatal is caught again in wrap or unwrap.
		if (closeReason != null) {
			throw closeReason;
		}
		// Handshake errors map to handshake_failure (40), other SSL errors to unexpected_message
		// (10), and plain I/O errors to internal_error (80).
		byte description = e instanceof SSLHandshakeException ? (byte) 40
				: e instanceof SSLException ? (byte) 10 : (byte) 80;
		fatal(description, e.getMessage(), e);
	}
	
	
	/* ---- closing ---- */
	
	
	@Override
	public synchronized void closeInbound() throws SSLException
	{
		// Closing inbound after the handshake has begun but before the peer's close_notify is a
		// fatal internal_error. In START, CLOSED or ERROR, the call only marks the inbound side
		// done.
		if (!inboundDone && state != START && state != CLOSED && state != ERROR) {
			inboundDone = true;
			fatal((byte) 80, "Inbound closed before receiving peer's close_notify", null);
		}
		inboundDone = true;
	}
	
	
	@Override
	public synchronized boolean isInboundDone()
	{
		return inboundDone;
	}
	
	
	@Override
	public synchronized void closeOutbound()
	{
		if (!outboundDone) {
			// close_notify is queued only if the engine has started and has not failed. The state
			// becomes CLOSED unless it is already ERROR.
			if (state != START && state != ERROR) {
				try {
					sendAlert((byte) 1, (byte) 0);
				} catch (IOException ignored) {
				}
			}
			outboundDone = true;
			if (state != ERROR) {
				state = CLOSED;
			}
		}
	}
	
	
	@Override
	public synchronized boolean isOutboundDone()
	{
		// The outbound side counts as done only once every queued record, such as close_notify,
		// has been wrapped out.
		return outboundDone && !writer.hasOutboundData();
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
	
	
	/**
	 * Stores this side's Finished data in the client or server slot according to the mode, so each
	 * slot holds the right side's data in either mode.
	 */
	void setLocalFinished(byte[] data)
	{
		if (clientMode) {
			clientVerifyData = data;
		} else {
			serverVerifyData = data;
		}
	}
	
	
	/**
	 * The mirror of setLocalFinished, for the peer's Finished data.
	 */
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
	
	
	/* ---- SSLEngine ---- */
	
	
	@Override
	public synchronized SSLSession getSession()
	{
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
	public synchronized void setUseClientMode(boolean mode)
	{
		// The mode is fixed once a wrap, unwrap or beginHandshake call has left START.
		if (state != START) {
			throw new IllegalArgumentException("Cannot change mode after the handshake has begun");
		}
		if (clientMode != mode) {
			clientMode = mode;
			// Changing the mode reloads the context's protocol list for that mode, which replaces
			// any list set earlier through setEnabledProtocols.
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
		// need and want share one field, so the last call wins and clearing one also clears the
		// other. A running server handshaker gets the new value.
		clientAuth = need ? (byte) 2 : 0;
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
		// Starts from the base class's parameters and adds the three values kept from the last
		// setSSLParameters call.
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
		// The object passed in is kept itself, so later changes to it show up in getSSLParameters.
		parameters = p;
	}
}
