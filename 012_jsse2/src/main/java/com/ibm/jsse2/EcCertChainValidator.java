/*
 * Checks the elliptic-curve keys of an X509 certificate chain and ties the extension to the
 * CLIENT_HELLO handshake message. Class initialization first fills the message table, then reads a
 * boolean property, logs one of two messages, and builds shared algorithm constraints. The
 * constructor reads a long property and registers CLIENT_HELLO. sendOnce dispatches the extension
 * at most once. Both check methods throw a plain Exception on the first key that fails and accept
 * an empty chain.
 */
package com.ibm.jsse2;

import com.ibm.security.util.LegacyAlgorithmConstraints;

import java.io.IOException;
import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import sun.security.action.GetLongAction;

/**
 * Elliptic Curve Certificate Chain Validator
 */
class EcCertChainValidator extends BaseHandshakeExtension {
    
    /**
     * Read once during class initialization from a property that defaults to false; it chooses
     * which of the two log messages is written.
     */
    final static boolean enabledByProperty;
    byte[] extensionData = null;
    final static AlgorithmConstraints algorithmConstraints;
    
    HandshakeContext peerContext;
    SignatureSchemeInfo cipherSuiteInfo;
    ConnectionState sessionState;
	final long configuredValue;
    static final private String [] messages;
    static {
        // The message table is stored encoded in two parts and decoded chunk by chunk
        String[] decoded = new String[14];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Only the first chunk's length comes from this literal; each later length is read from
        // the data character that follows the chunk before it.
        int chunkLength = 'q';
        int position = -1;
        int key = 58;
        boolean secondPart = false;
        while (true) {
            // Starts at -1 so the increment lands on 0 for the first chunk, and later it steps
            // past the length character.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven values by index, so each character is XORed with
                // key ^ mask, for example key ^ 107 at indexes 0 and 7.
                switch (index % 7) {
                    case 0:
                        mask = 107;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 39;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    case 4:
                        mask = 51;
                        break;
                    case 5:
                        mask = 106;
                        break;
                    default:
                        mask = 57;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // When data remains, the character at position is the next chunk's length. Otherwise
            // the loop switches to the second part, or stops once that part is used up.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Resetting the data, the first length, the position and the key lets the same loop
            // decode the second part; secondPart ends the loop after it.
            data = "";
            dataLength = data.length();
            chunkLength = '\r';
            position = -1;
            key = 94;
            secondPart = true;
        }
        messages = decoded;

        enabledByProperty = PropertyUtil.getBoolean(messages[5], false);
        if (enabledByProperty) {
            if (SSLLogger.isOn && SSLLogger.isOn(messages[8])) {
                SSLLogger.fine(messages[0]);
            }
        } else if (SSLLogger.isOn && SSLLogger.isOn(messages[12])) {
            SSLLogger.fine(messages[7]);
        }
        // Built once and held in a static field, so every instance uses the same constraints.
        algorithmConstraints = new LegacyAlgorithmConstraints(messages[11], new AlgorithmNameDecomposer());
    }

    private final static long DEFAULT_CONFIGURED_VALUE = 5000L;

    EcCertChainValidator(TransportContext transportContext, ProtocolOptions protocolOptions) throws IOException {
		super(transportContext, protocolOptions);
		// A negative result falls back to the default, so -1 gives 5000, while 0 is kept as it is.
		long configuredValue = AccessController.doPrivileged(new GetLongAction(messages[6], DEFAULT_CONFIGURED_VALUE));
		this.configuredValue = (configuredValue >= 0) ? configuredValue : DEFAULT_CONFIGURED_VALUE;
		handshakeTypes.put(HandshakeType.CLIENT_HELLO.id, HandshakeType.CLIENT_HELLO);
	}
   
    @Override
    void sendOnce() throws IOException {
    	// processed is set only after dispatch returns. If dispatch throws, a later call tries
    	// again. When extensionEnabled is false, nothing is sent.
    	if (TlsConfig.extensionEnabled && !processed) {
    		HandshakeType.dispatch(this);
            processed = true;
    	}
    }
    
	void checkSupportedCurves(X509Certificate[] checkChain) throws Exception {
        // Modes other than 1 and 2 skip the check. A non-EC key passes, a null key fails, and an
        // EC key with no parameters fails.
        if ((ClientAuthMode.curveCheckMode == 1) || (ClientAuthMode.curveCheckMode == 2)) {
            for ( int i = 0; i < checkChain.length; i++){
                PublicKey key = checkChain[i].getPublicKey();
                if ( key != null && key instanceof ECPublicKey ) {
                    ECParameterSpec ecParams = ((ECPublicKey) key).getParams();
                    if ( ecParams != null ) {
                        // The curve id comes from the key's parameters, and support is judged
                        // against curveFlags.
                        int namedCurveId = NamedCurveRegistry.curves.forParams(ecParams).id;
                        if (NamedCurveRegistry.isSupported(namedCurveId, curveFlags) != true) {
                            throw new Exception(messages[1]);
                        }
                    } else {
                        throw new Exception(messages[3]);
                    }
                } else if (key == null) {
                    throw new Exception(messages[10]);
                }
            } 
        }
    }

    void checkCurveConsistency( X509Certificate[] checkChain) throws Exception {
        if ((ClientAuthMode.chainCurveCheckMode == 1) || (ClientAuthMode.chainCurveCheckMode == 2)) {
            // -1 holds the place until index 0 sets the reference curve.
            int ref_namedCurveId = -1;
            for ( int i = 0; i < checkChain.length; i++){
               PublicKey key = checkChain[i].getPublicKey();
               if ( key != null && key instanceof ECPublicKey ) {
                   ECParameterSpec ecParams = ((ECPublicKey) key).getParams();
                   if ( ecParams != null ) {
                       int curr_namedCurveId = NamedCurveRegistry.curves.forParams(ecParams).id;
                       /* reference id taken from first element */
                       if (i == 0 ) {
                           ref_namedCurveId = curr_namedCurveId;
                           if (NamedCurveRegistry.isSupported(ref_namedCurveId, curveFlags) != true) {
                                throw new Exception(messages[2]);
                           }
                       } else {
                           if (NamedCurveRegistry.isCompatible(curr_namedCurveId, ref_namedCurveId) != true) {
                                throw new Exception(messages[13]);
                           }
                       }   
                   } else {
                       throw new Exception(messages[4]);
                   }
               } else {
                   throw new Exception(messages[9]);
               }
           }       
        }
    
   }

}
