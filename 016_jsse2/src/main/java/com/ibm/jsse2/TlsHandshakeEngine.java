/*
 * Drives one side of a TLS handshake. It splits inbound handshake bytes into typed messages for
 * subclasses to process, writes the first outgoing message, and switches write ciphers around a
 * message sent after a change-cipher-spec record. It also turns a pre-master secret into the
 * master secret and the per-direction keys, IVs and MAC keys. deriveKeyMaterial fills private key
 * fields that the createRead and createWrite cipher and MAC methods hand out and then null, so
 * derivation must come before those calls. Work such as key derivation can be queued as named
 * PendingTask entries and queried by name or state, and all debug and message text comes from a
 * string table built once in the static initializer.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import ibm.security.internal.interfaces.TlsMasterSecret;
import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;
import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Holds the handshake state that client and server share. isClient decides which half of the
 * derived material serves reading and which serves writing. Subclasses supply the first message,
 * the handling of each message and the record read and write loops.
 */
abstract class TlsHandshakeEngine {
    /**
     * Filled once by the static initializer with 38 entries. Code here indexes it for debug option
     * names, printed text, a charset name and the names returned by getHandshakeTypeName.
     */
    private static final String[] STRINGS;
    RandomData clientRandom;
    RandomData serverRandom;
    Session session;
    /**
     * When false, having sent a message of type 20 is enough for isFinished. When true, a received
     * type 20 is also needed.
     */
    boolean expectPeerFinished;
    /**
     * These six fields are set together by deriveKeyMaterial. Each create method sets the fields
     * it uses back to null, so each piece is handed out at most once per derivation.
     */
    private SecretKey clientCipherKey;
    private SecretKey serverCipherKey;
    private IvParameterSpec clientIv;
    private IvParameterSpec serverIv;
    private SecretKey clientMacKey;
    private SecretKey serverMacKey;
    /**
     * Maps a task name to its PendingTask. The linked map keeps insertion order, which is the
     * order findPendingTask scans in.
     */
    LinkedHashMap pendingTasks;
    /**
     * Type of the last handshake message received, or -1 until one is recorded;
     * getHandshakeTypeName also has a name for -1.
     */
    int receivedMessageType;
    /**
     * Set by sendHandshake only after its message is written and flushed. isHandshakeStarted and
     * sendHandshake compare it with zero.
     */
    int sentMessageType;
    ConnectionContext connection;
    ProtocolVersion protocolVersion;
    RecordOutput recordOutput;
    SSLContextImpl sslContext;
    CipherPolicyChecker policyChecker;
    CipherSuite cipherSuite;
    CipherSuite.CipherPolicy cipherPolicy;
    final boolean isClient;
    CipherSuiteList cipherSuiteList;
    HandshakeState handshakeState;
    /**
     * Set by processInput when a header promises more bytes than are buffered, and cleared at the
     * start of each processInput call.
     */
    boolean needMoreInput;
    boolean active;
    boolean handshakeFlag;
    RecordInput recordInput;
    /**
     * Checked for null before every debug print here, together with a Debug.isOn test for the
     * option concerned.
     */
    static final Debug DEBUG;

    TlsHandshakeEngine(ConnectionContext connection, SSLContextImpl sslContext, CipherSuiteList cipherSuiteList, boolean hashOption, boolean isClient) {
        this.pendingTasks = new LinkedHashMap();
        this.receivedMessageType = -1;
        this.sslContext = sslContext;
        this.connection = connection;
        this.isClient = isClient;
        this.active = true;
        // A suite is set first so that cipherSuite and cipherPolicy are never null. The engine
        // starts from CipherSuite.INITIAL.
        this.setCipherSuite(CipherSuite.INITIAL);
        // handshakeState must exist before setHandshakeParams runs, because that method passes it
        // to the new RecordOutput and RecordInput.
        this.handshakeState = new HandshakeState(hashOption);
        this.setHandshakeParams(cipherSuiteList);
        // The connection's input record gets the same HandshakeState, so both input paths and the
        // output path share one handshake state.
        connection.getInputStream().record.setHandshakeState(this.handshakeState);
        this.sentMessageType = -1;
    }

    /**
     * Keeps the engine, the connection and the record output on one version. recordOutput must
     * already exist; the constructor ensures this through setHandshakeParams.
     */
    void setProtocolVersion(ProtocolVersion version) {
        this.protocolVersion = version;
        this.connection.setProtocolVersion(version);
        this.recordOutput.output.setVersion(version);
    }

    /**
     * Starts from the list's highest version and builds fresh record input and output. A second
     * call replaces both objects, so bytes still buffered in the old RecordInput are no longer
     * read by processInput.
     */
    void setHandshakeParams(CipherSuiteList list) {
        this.cipherSuiteList = list;
        this.protocolVersion = list.maxVersion;
        ProtocolVersion helloVersion = list.helloVersion;
        this.recordOutput = new RecordOutput(this.protocolVersion, helloVersion, this.handshakeState, this.connection);
        this.recordInput = new RecordInput(this.handshakeState);
        this.connection.getInputStream().record.setHelloVersion(helloVersion);
    }

    void setCipherSuite(CipherSuite suite) {
        this.cipherSuite = suite;
        this.cipherPolicy = suite.policy;
    }

    /**
     * policyChecker is not assigned by the constructor, so it must be set before this method or
     * supportsCipherSuiteForVersion runs. Availability is checked only when the policy allows the
     * suite.
     */
    boolean supportsCipherSuite(CipherSuite suite) {
        return this.policyChecker.permits(suite) && suite.isAvailable();
    }

    boolean supportsCipherSuiteForVersion(CipherSuite suite, ProtocolVersion version) {
        return this.supportsCipherSuite(suite) && suite.isSupported(version);
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A client reads what the server wrote, so it takes the server key and IV; a server takes the
     * client ones. The fields used are nulled, so a second call without a new deriveKeyMaterial
     * passes null key material to createCipher.
     */
    CipherState createReadCipher() throws NoSuchAlgorithmException {
        CipherSuite.CipherSuiteKeys keys = this.cipherSuite.cipherKeys;
        CipherState cipher;
        if(this.isClient) {
            cipher = keys.createCipher(this.protocolVersion, this.serverCipherKey, this.serverIv, false);
            this.serverCipherKey = null;
            this.serverIv = null;
        } else {
            cipher = keys.createCipher(this.protocolVersion, this.clientCipherKey, this.clientIv, false);
            this.clientCipherKey = null;
            this.clientIv = null;
        }

        return cipher;
    }

    /**
     * Mirrors createReadCipher. A client writes with its own client key and IV and a server with
     * the server ones, and both fields are cleared after use.
     */
    CipherState createWriteCipher() throws NoSuchAlgorithmException {
        CipherSuite.CipherSuiteKeys keys = this.cipherSuite.cipherKeys;
        CipherState cipher;
        if(this.isClient) {
            cipher = keys.createCipher(this.protocolVersion, this.clientCipherKey, this.clientIv, true);
            this.clientCipherKey = null;
            this.clientIv = null;
        } else {
            cipher = keys.createCipher(this.protocolVersion, this.serverCipherKey, this.serverIv, true);
            this.serverCipherKey = null;
            this.serverIv = null;
        }

        return cipher;
    }

    /**
     * The read side uses the peer's MAC key, for example serverMacKey on a client, and then clears
     * it. The MAC is built for the current protocolVersion, so a version change must happen before
     * this call.
     */
    MacFunction createReadMac() throws NoSuchAlgorithmException, InvalidKeyException {
        CipherSuite.MacSuite macSuite = this.cipherSuite.macSuite;
        MacFunction mac;
        if(this.isClient) {
            mac = macSuite.createMac(this.protocolVersion, this.serverMacKey);
            this.serverMacKey = null;
        } else {
            mac = macSuite.createMac(this.protocolVersion, this.clientMacKey);
            this.clientMacKey = null;
        }

        return mac;
    }

    /**
     * The write side uses this side's own MAC key and clears it, matching createWriteCipher.
     */
    MacFunction createWriteMac() throws NoSuchAlgorithmException, InvalidKeyException {
        CipherSuite.MacSuite macSuite = this.cipherSuite.macSuite;
        MacFunction mac;
        if(this.isClient) {
            mac = macSuite.createMac(this.protocolVersion, this.clientMacKey);
            this.clientMacKey = null;
        } else {
            mac = macSuite.createMac(this.protocolVersion, this.serverMacKey);
            this.serverMacKey = null;
        }

        return mac;
    }

    /**
     * Example: with expectPeerFinished true, sentMessageType 20 and receivedMessageType 14, the
     * result is false; once receivedMessageType becomes 20, it is true.
     */
    boolean isFinished() {
        return !this.expectPeerFinished?this.sentMessageType == 20:this.sentMessageType == 20 && this.receivedMessageType == 20;
    }

    /**
     * Returns the session that setVersion stores the master secret into.
     */
    Session getOutputBuffer() {
        return this.session;
    }

    void processInput(InputRecordBuffer record) throws IOException {
        // Cleared first, so a caller sees true only when this call stopped on a partial message.
        this.needMoreInput = false;
        this.recordInput.addRecord(record);

        // Each pass handles one message: a one-byte type, a three-byte length, then that many body
        // bytes.
        while(this.recordInput.available() > 0) {
            // The mark before the 4-byte header lets reset rewind to that header when the body is
            // incomplete.
            this.recordInput.mark(4);
            byte type = (byte)this.recordInput.getInt8();
            int length = this.recordInput.getInt24();
            // Example: with 10 bytes buffered and a header announcing 20, 6 bytes remain after the
            // header, which is below 20. The header is rewound and the call returns with
            // needMoreInput set, to be retried once addRecord brings more bytes.
            if(this.recordInput.available() < length) {
                this.recordInput.reset();
                this.needMoreInput = true;
                return;
            }

            if(type == 0) {
                // this message type is processed and then skipped together with its 4-byte header
                this.recordInput.reset();
                // For this type, processRecord is called with the position back at the header
                // rather than at the body, and no digestNow follows.
                this.processRecord(type, length);
                // Skipping the header plus the body moves to the next message; an empty body skips
                // 4 + 0 = 4 bytes.
                this.recordInput.skip(4 + length);
            } else {
                this.recordInput.mark(length);
                this.processRecord(type, length);
                // Only messages other than type 0 reach digestNow after processRecord.
                this.recordInput.digestNow();
            }
        }

    }

    /**
     * True once sentMessageType holds a message type, since it starts at -1.
     */
    boolean isHandshakeStarted() {
        return this.sentMessageType >= 0;
    }

    void sendHandshake() throws IOException {
        // Sends at most once. sentMessageType is set only after write and flush both return, so an
        // exception leaves it at -1 and a later call builds a new message.
        if(this.sentMessageType < 0) {
            HandshakeMessage message = this.createHandshakeMessage();
            if(DEBUG != null && Debug.isOn(STRINGS[0])) {
                message.print(System.out);
            }

            message.write(this.recordOutput);
            this.recordOutput.flush();
            this.sentMessageType = message.messageType();
        }

    }

    abstract HandshakeMessage createHandshakeMessage() throws SSLException;

    abstract void processRecord(byte type, int length) throws IOException;

    abstract void processRecordType(byte type) throws SSLProtocolException;

    void sendMessage(HandshakeMessage.MessageWriter message, boolean option) throws IOException {
        // Pending handshake output is flushed first so it leaves under the current write cipher.
        // Then a record of content type 20 carrying the single byte 1, the TLS change-cipher-spec,
        // is sent, write ciphers are switched, and message goes out under the new ones.
        this.recordOutput.flush();
        // Holding the write lock keeps other writers from placing a record between the
        // change-cipher-spec record and message.
        synchronized(this.connection.getWriteLock()) {
            RecordWriter writer = new RecordWriter((byte)20);
            writer.setVersion(this.protocolVersion);
            writer.write(1);
            this.connection.writeRecord(writer);
            this.connection.changeWriteCiphers();
            if(DEBUG != null && Debug.isOn(STRINGS[0])) {
                message.print(System.out);
            }

            message.write(this.recordOutput);
            this.recordOutput.flush();
        }
    }

    void setVersion(SecretKey preMasterSecret, ProtocolVersion clientVersion) {
        // Order matters: the master secret is stored in session before key material is derived
        // from it, so session must be set beforehand. The derived keys stay in the private fields
        // until the create methods take them.
        SecretKey masterSecret = this.generateMasterSecret(preMasterSecret, clientVersion);
        this.session.setMasterSecret(masterSecret);
        this.deriveKeyMaterial(masterSecret);
    }

    private SecretKey generateMasterSecret(SecretKey preMasterSecret, ProtocolVersion clientVersion) {
        // The spec combines the pre-master secret, the negotiated version, both hello randoms and
        // the suite name, so protocolVersion and both randoms must be set before this runs.
        TlsMasterSecretParameterSpec spec = new TlsMasterSecretParameterSpec(preMasterSecret, this.protocolVersion.major, this.protocolVersion.minor, this.clientRandom.bytes, this.serverRandom.bytes, this.cipherSuite.toString());
        // The debug dump of the pre-master secret ignores any IOException from the string
        // conversion, so the dump can stop early but cannot fail the handshake.
        if(DEBUG != null && Debug.isOn(STRINGS[12])) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(STRINGS[11]);
                System.out.println(STRINGS[10]);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                encoder.encodeBuffer(preMasterSecret.getEncoded(), stream);
                System.out.println(stream.toString(STRINGS[1]));
                System.out.println(preMasterSecret.toString());
            } catch (IOException e) {
                ;
            }
        }

        Object masterSecret;
        try {
            KeyGenerator generator = JceUtil.getKeyGenerator(STRINGS[9]);
            generator.init(spec);
            masterSecret = generator.generateKey();
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException is rethrown as ProviderException unless the pre-master
            // secret's algorithm equals STRINGS[8]. In that case a replacement from
            // PreMasterSecret.generate is used instead.
            if(!preMasterSecret.getAlgorithm().equals(STRINGS[8])) {
                throw new ProviderException(e);
            }

            if(DEBUG != null && Debug.isOn(STRINGS[0])) {
                System.out.println(STRINGS[7]);
                e.printStackTrace(System.out);
                System.out.println(STRINGS[6]);
            }

            // retry with a newly generated pre-master secret
            masterSecret = this.generateMasterSecret(PreMasterSecret.generate(this.protocolVersion), (ProtocolVersion)null);
            return (SecretKey)masterSecret;
        }

        // Runs only when the caller passed a client version and the generator returned a
        // TlsMasterSecret. A negative major or minor means the secret carries no version, and the
        // check is skipped.
        if(clientVersion != null && masterSecret instanceof TlsMasterSecret) {
            TlsMasterSecret tlsSecret = (TlsMasterSecret)masterSecret;
            int majorVersion = tlsSecret.getMajorVersion();
            int minorVersion = tlsSecret.getMinorVersion();
            if(majorVersion >= 0 && minorVersion >= 0) {
                ProtocolVersion secretVersion = ProtocolVersion.valueOf(majorVersion, minorVersion);
                // A mismatch needs the secret's version to differ from the negotiated version,
                // compared by identity, and from the client's version, compared by value. Example:
                // negotiated 3.3, client 3.3 and secret 3.1 differ, so the secret is replaced;
                // secret 3.2 with client 3.2 is kept.
                boolean versionMismatch = secretVersion != this.protocolVersion && secretVersion.value != clientVersion.value;
                if(versionMismatch) {
                    if(DEBUG != null && Debug.isOn(STRINGS[0])) {
                        System.out.println(STRINGS[5] + this.protocolVersion + STRINGS[4] + clientVersion + STRINGS[3] + secretVersion);
                        System.out.println(STRINGS[6]);
                    }

                    // The replacement comes from a newly generated pre-master secret, so the
                    // result no longer depends on the received one.
                    masterSecret = this.generateMasterSecret(PreMasterSecret.generate(this.protocolVersion), (ProtocolVersion)null);
                    return (SecretKey)masterSecret;
                }
            }
        }

        return (SecretKey)masterSecret;
    }

    void deriveKeyMaterial(SecretKey masterSecret) {
        int macSize = this.cipherSuite.macSuite.size;
        boolean exportable = this.cipherSuite.exportable;
        CipherSuite.CipherSuiteKeys keys = this.cipherSuite.cipherKeys;
        int keySize = keys.keySize;
        int ivSize = keys.ivSize;
        // Exportable suites pass their expanded key size; all others pass 0, whatever
        // keys.expandedKeySize holds.
        int expandedKeySize = exportable?keys.expandedKeySize:0;
        // Both ends build this spec from the same master secret, randoms, version and suite, so
        // cipherSuite and protocolVersion must be final before derivation.
        TlsKeyMaterialParameterSpec spec = new TlsKeyMaterialParameterSpec(masterSecret, this.protocolVersion.major, this.protocolVersion.minor, this.clientRandom.bytes, this.serverRandom.bytes, keys.algorithm, keys.keySize, expandedKeySize, keys.ivSize, macSize, this.cipherSuite.toString());

        try {
            KeyGenerator generator = JceUtil.getKeyGenerator(STRINGS[36]);
            generator.init(spec);
            // A single generateKey call yields all six pieces. Any failure becomes an unchecked
            // ProviderException and leaves the earlier key fields as they were.
            TlsKeyMaterialSpec material = (TlsKeyMaterialSpec)generator.generateKey();
            this.clientCipherKey = material.getClientCipherKey();
            this.serverCipherKey = material.getServerCipherKey();
            this.clientIv = material.getClientIv();
            this.serverIv = material.getServerIv();
            this.clientMacKey = material.getClientMacKey();
            this.serverMacKey = material.getServerMacKey();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }

        // The debug dump covers the randoms, master secret, MAC keys, cipher keys and IVs. When
        // the cipher key or IV is null, one fixed line is printed in place of both sides.
        if(DEBUG != null && Debug.isOn(STRINGS[12])) {
            HexDumpEncoder encoder = new HexDumpEncoder();
            new ByteArrayOutputStream();
            System.out.println(STRINGS[35]);
            System.out.println(STRINGS[34]);
            dumpBytes(encoder, this.clientRandom.bytes);
            System.out.println(STRINGS[33]);
            dumpBytes(encoder, this.serverRandom.bytes);
            System.out.println(STRINGS[32]);
            dumpBytes(encoder, masterSecret.getEncoded());
            System.out.println(STRINGS[31]);
            dumpBytes(encoder, this.clientMacKey.getEncoded());
            System.out.println(STRINGS[30]);
            dumpBytes(encoder, this.serverMacKey.getEncoded());
            // Only the client value is tested; the server key and IV are dumped whenever the
            // client ones are present.
            if(this.clientCipherKey != null) {
                System.out.println(STRINGS[29]);
                dumpBytes(encoder, this.clientCipherKey.getEncoded());
                System.out.println(STRINGS[28]);
                dumpBytes(encoder, this.serverCipherKey.getEncoded());
            } else {
                System.out.println(STRINGS[27]);
            }

            if(this.clientIv != null) {
                System.out.println(STRINGS[26]);
                dumpBytes(encoder, this.clientIv.getIV());
                System.out.println(STRINGS[25]);
                dumpBytes(encoder, this.serverIv.getIV());
            } else {
                System.out.println(STRINGS[24]);
            }

            System.out.flush();
        }

    }

    /**
     * A null array prints a fixed line. Otherwise the hex dump is converted with the charset named
     * by STRINGS[1] and printed, and any IOException is ignored.
     */
    private static void dumpBytes(HexDumpEncoder encoder, byte[] bytes) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if(bytes == null) {
            System.out.println(STRINGS[2]);
        } else {
            try {
                encoder.encodeBuffer(bytes, stream);
                System.out.println(stream.toString(STRINGS[1]));
                stream.reset();
            } catch (IOException e) {
                ;
            }

        }
    }

    /**
     * Always throws, with the cause attached through initCause. Because the method is declared
     * void, callers still need their own return or throw after it for Java flow analysis.
     */
    static void throwSSLException(String message, Throwable cause) throws SSLException {
        SSLException exception = new SSLException(message);
        exception.initCause(cause);
        throw exception;
    }

    /**
     * Returns the first task, in insertion order, whose state is 0, or null when none is waiting.
     * Tasks in any other state are passed over.
     */
    Runnable findPendingTask() {
        if(!this.pendingTasks.isEmpty()) {
            Iterator iterator = this.pendingTasks.values().iterator();

            while(iterator.hasNext()) {
                PendingTask task = (PendingTask)iterator.next();
                if(task.getState() == 0) {
                    return (Runnable)task;
                }
            }
        }

        return null;
    }

    abstract ProtoSSLEngineResult.Status readRecords() throws IOException;

    abstract ProtoSSLEngineResult.Status writeRecords() throws IOException;

    boolean needsMoreInput() {
        return this.needMoreInput;
    }

    /**
     * A name with no registered task counts as ready, so checking before registration returns
     * true.
     */
    boolean isTaskReady(String name) throws IOException {
        PendingTask task = (PendingTask)this.pendingTasks.get(name);
        if(task != null) {
            switch (task.getState()) {
                case 0:
                    return false;
                case 1:
                    return true;
                // State 2 rethrows the task's stored error, or a new IOException built from the
                // name and STRINGS[37] when none is stored. State values outside 0, 1 and 2 fall
                // out of the switch and count as ready.
                case 2:
                    IOException error = task.getError();
                    if(error == null) {
                        error = new IOException(name + STRINGS[37]);
                    }

                    throw error;
            }
        }

        return true;
    }

    /**
     * Maps a message type, or -1, to its STRINGS entry; for example, 20 gives STRINGS[14]. Types
     * not listed return name at its initial value.
     */
    String getHandshakeTypeName(int type) {
        String name = "";
        switch (type) {
            case -1:
                name = STRINGS[13];
                break;
            case 2:
                name = STRINGS[23];
                break;
            case 3:
                name = STRINGS[22];
                break;
            case 11:
                name = STRINGS[21];
                break;
            case 12:
                name = STRINGS[20];
                break;
            case 14:
                name = STRINGS[19];
                break;
            case 15:
                name = STRINGS[17];
                break;
            case 16:
                name = STRINGS[18];
                break;
            case 18:
                name = STRINGS[16];
                break;
            case 19:
                name = STRINGS[15];
                break;
            case 20:
                name = STRINGS[14];
        }

        return name;
    }

    // Builds the string table one entry per step from the encoded sources.
    static {
        // step starts at -1, so the first pass takes the default branch and fills entry 0. Each
        // later case fills the index the previous pass chose and moves both index and step up by
        // one, so entries 0 to 37 are filled in order, one per pass.
        String[] values = new String[38];
        String[] target = values;
        int index = 0;
        String source = "";
        int step = -1;

        while(true) {
            // Every pass runs source through unmask and then decode. source is reassigned before
            // each continue, so each entry gets its own input.
            String decoded = decode(unmask(source));
            switch (step) {
                case 0:
                    target[index] = decoded;
                    target = values;
                    index = 2;
                    source = "";
                    step = 1;
                    continue;
                case 1:
                    target[index] = decoded;
                    target = values;
                    index = 3;
                    source = "";
                    step = 2;
                    continue;
                case 2:
                    target[index] = decoded;
                    target = values;
                    index = 4;
                    source = "";
                    step = 3;
                    continue;
                case 3:
                    target[index] = decoded;
                    target = values;
                    index = 5;
                    source = "";
                    step = 4;
                    continue;
                case 4:
                    target[index] = decoded;
                    target = values;
                    index = 6;
                    source = "";
                    step = 5;
                    continue;
                case 5:
                    target[index] = decoded;
                    target = values;
                    index = 7;
                    source = "";
                    step = 6;
                    continue;
                case 6:
                    target[index] = decoded;
                    target = values;
                    index = 8;
                    source = "";
                    step = 7;
                    continue;
                case 7:
                    target[index] = decoded;
                    target = values;
                    index = 9;
                    source = "";
                    step = 8;
                    continue;
                case 8:
                    target[index] = decoded;
                    target = values;
                    index = 10;
                    source = "";
                    step = 9;
                    continue;
                case 9:
                    target[index] = decoded;
                    target = values;
                    index = 11;
                    source = "";
                    step = 10;
                    continue;
                case 10:
                    target[index] = decoded;
                    target = values;
                    index = 12;
                    source = "";
                    step = 11;
                    continue;
                case 11:
                    target[index] = decoded;
                    target = values;
                    index = 13;
                    source = "";
                    step = 12;
                    continue;
                case 12:
                    target[index] = decoded;
                    target = values;
                    index = 14;
                    source = "";
                    step = 13;
                    continue;
                case 13:
                    target[index] = decoded;
                    target = values;
                    index = 15;
                    source = "";
                    step = 14;
                    continue;
                case 14:
                    target[index] = decoded;
                    target = values;
                    index = 16;
                    source = "";
                    step = 15;
                    continue;
                case 15:
                    target[index] = decoded;
                    target = values;
                    index = 17;
                    source = "";
                    step = 16;
                    continue;
                case 16:
                    target[index] = decoded;
                    target = values;
                    index = 18;
                    source = "";
                    step = 17;
                    continue;
                case 17:
                    target[index] = decoded;
                    target = values;
                    index = 19;
                    source = "";
                    step = 18;
                    continue;
                case 18:
                    target[index] = decoded;
                    target = values;
                    index = 20;
                    source = "";
                    step = 19;
                    continue;
                case 19:
                    target[index] = decoded;
                    target = values;
                    index = 21;
                    source = "";
                    step = 20;
                    continue;
                case 20:
                    target[index] = decoded;
                    target = values;
                    index = 22;
                    source = "";
                    step = 21;
                    continue;
                case 21:
                    target[index] = decoded;
                    target = values;
                    index = 23;
                    source = "";
                    step = 22;
                    continue;
                case 22:
                    target[index] = decoded;
                    target = values;
                    index = 24;
                    source = "";
                    step = 23;
                    continue;
                case 23:
                    target[index] = decoded;
                    target = values;
                    index = 25;
                    source = "";
                    step = 24;
                    continue;
                case 24:
                    target[index] = decoded;
                    target = values;
                    index = 26;
                    source = "";
                    step = 25;
                    continue;
                case 25:
                    target[index] = decoded;
                    target = values;
                    index = 27;
                    source = "";
                    step = 26;
                    continue;
                case 26:
                    target[index] = decoded;
                    target = values;
                    index = 28;
                    source = "";
                    step = 27;
                    continue;
                case 27:
                    target[index] = decoded;
                    target = values;
                    index = 29;
                    source = "";
                    step = 28;
                    continue;
                case 28:
                    target[index] = decoded;
                    target = values;
                    index = 30;
                    source = "";
                    step = 29;
                    continue;
                case 29:
                    target[index] = decoded;
                    target = values;
                    index = 31;
                    source = "";
                    step = 30;
                    continue;
                case 30:
                    target[index] = decoded;
                    target = values;
                    index = 32;
                    source = "";
                    step = 31;
                    continue;
                case 31:
                    target[index] = decoded;
                    target = values;
                    index = 33;
                    source = "";
                    step = 32;
                    continue;
                case 32:
                    target[index] = decoded;
                    target = values;
                    index = 34;
                    source = "";
                    step = 33;
                    continue;
                case 33:
                    target[index] = decoded;
                    target = values;
                    index = 35;
                    source = "";
                    step = 34;
                    continue;
                case 34:
                    target[index] = decoded;
                    target = values;
                    index = 36;
                    source = "";
                    step = 35;
                    continue;
                case 35:
                    target[index] = decoded;
                    target = values;
                    index = 37;
                    source = "";
                    step = 36;
                    continue;
                case 36:
                    target[index] = decoded;
                    // The last case fills entry 37 and then publishes the array as STRINGS. DEBUG
                    // is built from its own decoded name, and the two breaks leave the switch and
                    // then the loop.
                    STRINGS = values;
                    DEBUG = Debug.getInstance(decode(unmask("")));
                    break;
                default:
                    target[index] = decoded;
                    target = values;
                    index = 1;
                    source = "";
                    step = 0;
                    continue;
            }
            break;
        }
    }

    // First stage of string decoding: single-character sources get their only character masked.
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        char[] current = chars;
        int length;
        char[] result;
        do {
            length = current.length;
            result = chars;
            // Arrays of two or more characters come back unchanged.
            if (length >= 2) {
                return result;
            }
            chars = result;
            current = result;
        } while (length == 0);
        result = chars;
        // A one-character array has its only character XORed with 0x48 in place, and that same
        // array is returned.
        current[0] ^= 0x48;
        return result;
    }

    // Second stage of string decoding: XORs each character with a five-value repeating key.
    private static String decode(char[] chars) {
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int done;
        // done starts at 1 only for arrays longer than one, so their first pass checks bounds
        // before touching a character. A one-character array goes straight to the XOR step.
        if (length <= 1) {
            done = 0;
        } else {
            done = 1;
        }
        // The outer loop alternates a bounds check with one XOR step until index reaches the
        // length. It then returns an interned string over the same array, so the input array is
        // changed in place.
        while (true) {
            if (done != 0) {
                if (limit <= index) {
                    return new String(buffer).intern();
                }
                done = 0;
                continue;
            }
            char[] target = buffer;
            int position = index;
            while (true) {
                char ch = target[position];
                int key;
                // The key depends on position modulo 5. Index 0 uses 63, index 7 uses 126 because
                // 7 % 5 is 2, and index 9 uses 72.
                switch (index % 5) {
                    case 0:
                        key = 63;
                        break;
                    case 1:
                        key = 108;
                        break;
                    case 2:
                        key = 126;
                        break;
                    case 3:
                        key = 6;
                        break;
                    default:
                        key = 72;
                        break;
                }
                target[position] = (char) (ch ^ key);
                index++;
                if (limit != 0) {
                    done = 1;
                    break;
                }
                target = buffer;
                position = limit;
            }
        }
    }

    /**
     * Runs deriveKeyMaterial on the enclosing engine with the given master secret, so the six key
     * fields are set on that engine when the task finishes.
     */
    class KeyDerivationTask extends PendingTask implements Runnable {
        private SecretKey masterSecret;
        /**
         * Assigned once by the static initializer below.
         */
        static final String TASK_NAME;

        KeyDerivationTask(SecretKey masterSecret) {
            super();
            this.masterSecret = masterSecret;
        }

        @Override
        public void run() {
            // State 0 keeps the task from deriving twice. The state becomes 1 only after
            // derivation returns, so a ProviderException leaves it at 0; isTaskReady then keeps
            // reporting not ready and findPendingTask still returns it.
            if(this.state == 0) {
                TlsHandshakeEngine.this.deriveKeyMaterial(this.masterSecret);
                this.state = 1;
            }

        }

        static {
            // Uses the same per-character XOR walk as decode, but with the repeating key 17, 31,
            // 1, 67, 46 by position modulo 5 and no unmask stage. The interned result becomes
            // TASK_NAME.
            char[] chars = "".toCharArray();
            int length = chars.length;
            int index = 0;
            int limit = length;
            char[] buffer = chars;
            int done;
            if (length <= 1) {
                done = 0;
            } else {
                done = 1;
            }
            while (true) {
                if (done == 0) {
                    char[] target = buffer;
                    int position = index;
                    while (true) {
                        char ch = target[position];
                        int key;
                        // Example: index 3 uses 67, and so does index 8, since 8 % 5 is 3.
                        switch (index % 5) {
                            case 0:
                                key = 17;
                                break;
                            case 1:
                                key = 31;
                                break;
                            case 2:
                                key = 1;
                                break;
                            case 3:
                                key = 67;
                                break;
                            default:
                                key = 46;
                                break;
                        }
                        target[position] = (char) (ch ^ key);
                        index++;
                        if (limit != 0) {
                            break;
                        }
                        target = buffer;
                        position = limit;
                    }
                    done = 1;
                    continue;
                }
                if (limit <= index) {
                    String value = new String(buffer).intern();
                    int remaining = limit;
                    TASK_NAME = value;
                    break;
                }
                done = 0;
            }
        }
    }
}
