/*
 * Handles the ClientKeyExchange handshake step on both sides of a connection. The consumer parses
 * received bytes into KeyExchangeData using the first ServerKeyMaterial.ServerPossession found in
 * the context's handshakePossessions. The producer builds KeyExchangeData for a peer host, then
 * writes and flushes the message to handshakeOutput. Both sides then record the peer and local
 * principals and wrap the premaster secret as a PremasterCredential in handshakeCredentials. They
 * derive the master secret with the KeyExchangeScheme matching the negotiated cipher suite and
 * protocol, store it on the session, and install the handshakeKeyDerivation. The negotiated cipher
 * suite and protocol must therefore be set on the context before either runs.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;

final class KeyExchangeHandlers
{
  /**
   * Shared single instances with no per-connection fields; each call works only on the context
   * passed in.
   */
  static final HandshakeConsumer clientKeyExchangeConsumer = new ClientKeyExchangeConsumer();
  static final HandshakeProducer clientKeyExchangeProducer = new ClientKeyExchangeProducer();
  

  private static final class ClientKeyExchangeConsumer
    implements HandshakeConsumer
  {
    private ClientKeyExchangeConsumer() {}
    
    /**
     * Texts looked up by index at the call sites below: alert reasons, the logging key and format,
     * the secret algorithm name and the derivation label.
     */
    private static final String[] messages;
    
    static
    {
      String[] names = new String[7];
      names[0] = "".intern();
      names[1] = "".intern();
      names[2] = "".intern();
      names[3] = "".intern();
      names[4] = "".intern();
      names[5] = "".intern();
      names[6] = "".intern();
      messages = names;
    }
    

    @Override
    public void consume(HandshakeContext context, ByteBuffer message)
      throws IOException
    {
      ServerHandshakeContext chc = (ServerHandshakeContext)context;
      
      ServerKeyMaterial.ServerPossession serverKeyExchange = null;
      // Only the first ServerPossession counts; any later ones in handshakePossessions are
      // ignored.
      Iterator<Possession> it = chc.handshakePossessions.iterator();
      while (it.hasNext()) {
        Possession te = (Possession)it.next();
        if ((te instanceof ServerKeyMaterial.ServerPossession)) {
          serverKeyExchange = (ServerKeyMaterial.ServerPossession)te;
          break;
        }
      }
      // The exchange below needs this possession's credentials, so without one the handshake ends
      // with an ILLEGAL_PARAMETER alert.
      if (serverKeyExchange == null) {
        chc.connectionContext.fatal(Alert.ILLEGAL_PARAMETER, 
          messages[5]);
      }
      
      // Decodes the received message with the negotiated protocol, the version the client offered
      // in its hello, the context's SecureRandom and the possession's credentials.
      KeyExchangeData cke = new KeyExchangeData(chc.negotiatedProtocol, ProtocolVersion.of(chc.clientHelloVersion), chc.sslContext.getSecureRandom(), message, chc.connectionContext.accessContext, serverKeyExchange.credentials);
      

      // The wrapper is built here only for logging; nothing is written back on this path.
      ClientKeyExchangeMessage ckem = new ClientKeyExchangeMessage(chc, cke);
      
      if (SSLLogger.isOn)
      {
        if (SSLLogger.isOn(messages[4])) {
          SSLLogger.fine(messages[3], ckem);
        }
      }
      

      chc.handshakeSession.setPeerPrincipal(cke.getPeerPrincipal());
      chc.handshakeSession.setLocalPrincipal(cke.getLocalPrincipal());
      

      byte[] pmsBytes = cke.getPremasterSecret();
      SecretKeySpec pms = new SecretKeySpec(pmsBytes, messages[0]);
      

      // The credential is added to the context before the key derivation below is created from
      // that same context.
      chc.handshakeCredentials.add(new KeyExchangeCredentials.PremasterCredential(pms));
      

      // The scheme is chosen by the pair of cipher-suite key exchange and protocol; a pair with no
      // scheme gives null and an INTERNAL_ERROR alert, and the return stops the method if fatal
      // comes back.
      KeyExchangeScheme keyExchange = KeyExchangeScheme.valueOf(chc.negotiatedCipherSuite.keyExchange, chc.negotiatedProtocol);
      if (keyExchange == null) {
        chc.connectionContext.fatal(Alert.INTERNAL_ERROR, 
          messages[2]);
        return;
      }
      

      // The derived key, from the label and null parameters, becomes the session's master secret.
      SecretKey prfKey = keyExchange.createKeyDerivation(chc).deriveKey(
        messages[1], null);
      

      chc.handshakeSession.setMasterSecret(prfKey);
      

      // The factory is chosen by protocol alone; its derivation, built from the master secret, is
      // kept in handshakeKeyDerivation for later handshake steps.
      KeyDerivationFactory kd = KeyDerivationFactory.valueOf(chc.negotiatedProtocol);
      if (kd == null) {
        chc.connectionContext.fatal(Alert.INTERNAL_ERROR, 
          messages[6] + chc.negotiatedProtocol);
        return;
      }
      

      chc.handshakeKeyDerivation = kd.createKeyDerivation(chc, prfKey);
    }
  }
  
  private static final class ClientKeyExchangeProducer
    implements HandshakeProducer
  {
    private ClientKeyExchangeProducer() {}
    
    private static final String[] messages;
    
    static
    {
      String[] names = new String[9];
      names[0] = "".intern();
      names[1] = "".intern();
      names[2] = "".intern();
      names[3] = "".intern();
      names[4] = "".intern();
      names[5] = "".intern();
      names[6] = "".intern();
      names[7] = "".intern();
      names[8] = "".intern();
      messages = names;
    }
    

    @Override
    public byte[] produce(HandshakeContext context, HandshakeType.ProtocolOptions message)
      throws IOException
    {
      ClientHandshakeContext shc = (ClientHandshakeContext)context;
      


      KeyExchangeData pms = null;
      String peerHost = null;
      // Only the first SNIHostName is used; server names of other types are skipped.
      Iterator<SNIServerName> it = shc.requestedServerNames.iterator();
      while (it.hasNext()) {
        SNIServerName serverName = (SNIServerName)it.next();
        if ((serverName instanceof SNIHostName)) {
          peerHost = ((SNIHostName)serverName).getAsciiName();
          break;
        }
      }
      
      if (peerHost != null) {
        try {
          pms = new KeyExchangeData(peerHost, shc.connectionContext.accessContext, shc.negotiatedProtocol, shc.sslContext.getSecureRandom());
        }
        catch (IOException e) {
          // With sniStrict the failure ends the handshake; otherwise it is only logged and the
          // session's peer host is tried below.
          if (shc.sniStrict) {
            throw e;
          }
          
          if (SSLLogger.isOn)
          {
            if (SSLLogger.isOn(messages[2])) {
              SSLLogger.warning(messages[1] + e
                .getMessage());
            }
          }
        }
      }
      // Reached when no SNI host name was requested or the SNI attempt failed without sniStrict;
      // with no peer host on the session either, the handshake cannot go on.
      if (pms == null)
      {
        peerHost = shc.handshakeSession.getPeerHost();
        if (peerHost == null) {
          throw new IOException(
            messages[4]);
        }
        pms = new KeyExchangeData(peerHost, shc.connectionContext.accessContext, shc.negotiatedProtocol, shc.sslContext.getSecureRandom());
      }
      shc.handshakeSession.setPeerPrincipal(pms.getPeerPrincipal());
      shc.handshakeSession.setLocalPrincipal(pms.getLocalPrincipal());
      

      ClientKeyExchangeMessage cke = new ClientKeyExchangeMessage(shc, pms);
      
      if (SSLLogger.isOn)
      {
        if (SSLLogger.isOn(messages[6])) {
          SSLLogger.fine(messages[3], cke);
        }
      }
      

      // The message is written and flushed before any secret is derived, so it is already out when
      // a later lookup raises a fatal alert.
      cke.write(shc.handshakeOutput);
      

      shc.handshakeOutput.flush();
      

      byte[] pmsBytes = pms.getPremasterSecret();
      SecretKeySpec ks = new SecretKeySpec(pmsBytes, messages[0]);
      

      shc.handshakeCredentials.add(new KeyExchangeCredentials.PremasterCredential(ks));
      

      // Same scheme and factory selection as the consumer, so both sides derive keys the same way
      // from the same premaster secret.
      KeyExchangeScheme ke = KeyExchangeScheme.valueOf(shc.negotiatedCipherSuite.keyExchange, shc.negotiatedProtocol);
      if (ke == null) {
        shc.connectionContext.fatal(Alert.INTERNAL_ERROR, 
          messages[8]);
        return null;
      }
      

      SecretKey ms = ke.createKeyDerivation(shc).deriveKey(
        messages[5], null);
      

      shc.handshakeSession.setMasterSecret(ms);
      

      KeyDerivationFactory kd = KeyDerivationFactory.valueOf(shc.negotiatedProtocol);
      if (kd == null) {
        shc.connectionContext.fatal(Alert.INTERNAL_ERROR, 
          messages[7] + shc.negotiatedProtocol);
        return null;
      }
      

      shc.handshakeKeyDerivation = kd.createKeyDerivation(shc, ms);
      
      // Every path returns null; the message leaves through handshakeOutput, not through the
      // return value.
      return null;
    }
  }
  
  private static final class ClientKeyExchangeMessage
    extends HandshakeType.ProtocolOptions
  {
    /**
     * May be null, in which case the length is 0, send writes nothing and toString gives
     * defaultText.
     */
    KeyExchangeData message;
    private static final String defaultText = "".intern();
    
    ClientKeyExchangeMessage(HandshakeState context, KeyExchangeData message)
    {
      super(context);
      this.message = message;
    }
    
    @Override
    public HandshakeType handshakeType()
    {
      return HandshakeType.CLIENT_KEY_EXCHANGE;
    }
    
    @Override
    public int messageLength()
    {
      return message != null ? message.length() : 0;
    }
    
    @Override
    public void send(HandshakeOutStream hos) throws IOException
    {

      if (message != null) {
        message.send(hos);
      }
    }
    
    @Override
    public String toString()
    {
      return message != null ? message.toString() : defaultText;
    }
  }
}
