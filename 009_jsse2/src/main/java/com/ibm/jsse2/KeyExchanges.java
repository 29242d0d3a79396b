package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.EnumSet;
import java.util.Iterator;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;

final class KeyExchanges {
   static final KeyShareGenerator keyShareProducer = new KeyShareProducer();
   static final KeyExchangeFactory ecdhKeyExchange = new EcdhKeyExchangeFactory();
   static final KeyExchangeFactory peerKeySelector = new EcdhPeerKeySelector();
   static final KeyExchangeFactory ecdhXdhSelector = new EcdhXdhKeyExchangeSelector();

   private static final class KeyShareProducer implements KeyShareGenerator {
      @Override
      public HandshakeExtension createKeyShare(HandshakeContext context) {
         NamedGroup credit;
         if(context.requestedGroups != null && !context.requestedGroups.isEmpty()) {
            credit = SupportedGroups.Negotiator.select(context.protocolVersion, context.algorithmConstraints,
               new NamedGroup.NamedGroupSpec[]{NamedGroup.NamedGroupSpec.NAMED_GROUP_ECDHE, NamedGroup.NamedGroupSpec.NAMED_GROUP_XDH}, context.requestedGroups);
         } else {
            credit = SupportedGroups.Negotiator.select(context.protocolVersion, context.algorithmConstraints,
                new NamedGroup.NamedGroupSpec[]{NamedGroup.NamedGroupSpec.NAMED_GROUP_ECDHE, NamedGroup.NamedGroupSpec.NAMED_GROUP_XDH});
         }

         return credit != null?credit.createKeyPair(context.sslContext.getSecureRandom()):null;
      }
   }

   private static final class EcdhXdhKeyExchangeSelector implements KeyExchangeFactory {
      private static final String[] strings;

      // Decodes the string table from two encoded blocks, each with its own key
      static {
         String[] decoded = new String[4];
         int count = 0;
         String encoded = "";
         int encodedLength = "".length();
         char segmentLength = '\u0004';
         int position = -1;
         int key = 45;
         boolean secondPart = false;
         while(true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
               int mask;
               switch(index % 7) {
               case 0:
                  mask = 89;
                  break;
               case 1:
                  mask = 31;
                  break;
               case 2:
                  mask = 65;
                  break;
               case 3:
                  mask = 46;
                  break;
               case 4:
                  mask = 108;
                  break;
               case 5:
                  mask = 49;
                  break;
               default:
                  mask = 87;
                  break;
               }
               chars[index] = (char)(chars[index] ^ (key ^ mask));
               index++;
            } while(index < chars.length);
            decoded[count++] = new String(chars).intern();
            if((position += segmentLength) < encodedLength) {
               segmentLength = encoded.charAt(position);
               continue;
            }
            if(secondPart) {
               break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\u0003';
            position = -1;
            key = 24;
            secondPart = true;
         }
         strings = decoded;
      }

      @Override
      public KeyExchange select(HandshakeContext context) throws IOException {
         LocalKeyExchange localKex = null;
         PeerKeyShare peerKey = null;
         NamedGroup selectedGroup = null;
         Iterator localIterator = context.localKeys.iterator();

         search:
         while(localIterator.hasNext()) {
            HandshakeExtension no = (HandshakeExtension)localIterator.next();
            Iterator peerIterator = context.peerKeys.iterator();

            while(peerIterator.hasNext()) {
               PeerKeyEntry r = (PeerKeyEntry)peerIterator.next();
               if((no instanceof EcKeyPair && r instanceof EcPeerKeyShare || no instanceof XdhKeyExchanges.XdhKeyPair && r instanceof XdhKeyExchanges.XdhPeerKeyShare)
                  && ((LocalKeyExchange)no).getNamedGroup() == ((PeerKeyShare)r).getNamedGroup()) {
                  selectedGroup = ((LocalKeyExchange)no).getNamedGroup();
                  localKex = (LocalKeyExchange)no;
                  peerKey = (PeerKeyShare)r;
                  break search;
               }
            }
         }

         if(localKex != null && peerKey != null) {
            String kaAlgorithm;
            switch(selectedGroup.spec) {
            case NAMED_GROUP_ECDHE:
               kaAlgorithm = strings[0];
               break;
            case NAMED_GROUP_XDH:
               kaAlgorithm = strings[2];
               break;
            default:
               throw new RuntimeException(strings[1]);
            }

            return new EcdhKeyExchange(kaAlgorithm, context, localKex.getPrivateKey(), peerKey.getPublicKey());
         } else {
            throw context.connection.fatal(AlertDescription.HANDSHAKE_FAILURE, strings[3]);
         }
      }
   }

   private static final class EcdhKeyExchangeFactory implements KeyExchangeFactory {
      private static final String[] strings;

      // Decodes the string table from two encoded blocks, each with its own key
      static {
         String[] decoded = new String[7];
         int count = 0;
         String encoded = "";
         int encodedLength = "".length();
         char segmentLength = '6';
         int position = -1;
         int key = 65;
         boolean secondPart = false;
         while(true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
               int mask;
               switch(index % 7) {
               case 0:
                  mask = 63;
                  break;
               case 1:
                  mask = 124;
                  break;
               case 2:
                  mask = 23;
                  break;
               case 3:
                  mask = 40;
                  break;
               case 4:
                  mask = 93;
                  break;
               case 5:
                  mask = 112;
                  break;
               default:
                  mask = 29;
                  break;
               }
               chars[index] = (char)(chars[index] ^ (key ^ mask));
               index++;
            } while(index < chars.length);
            decoded[count++] = new String(chars).intern();
            if((position += segmentLength) < encodedLength) {
               segmentLength = encoded.charAt(position);
               continue;
            }
            if(secondPart) {
               break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '0';
            position = -1;
            key = 88;
            secondPart = true;
         }
         strings = decoded;
      }

      @Override
      public KeyExchange select(HandshakeContext context) throws IOException {
    	  if (context instanceof ServerHandshakeContext) {
    		  return this.selectFromNamedGroups((ServerHandshakeContext)context);
    	  } else {
    		  return this.selectFromPeerKeys((ClientHandshakeContext)context);
    	  }
      }


     private KeyExchange selectFromNamedGroups(ServerHandshakeContext serverContext) throws IOException {
         AuthenticationKeys.EcParamsExtension group = null;
         EcPeerKeyShare peer = null;
         Iterator localIterator = serverContext.localKeys.iterator();

         search:
         while(localIterator.hasNext()) {
            HandshakeExtension ext = (HandshakeExtension)localIterator.next();
            if(ext instanceof AuthenticationKeys.EcParamsExtension) {
               ECParameterSpec keParams = ((AuthenticationKeys.EcParamsExtension)ext).getEcParameterSpec();
               if(keParams != null) {
                  NamedGroup namedGroup = NamedGroup.forParameters(keParams);
                  if(namedGroup == null) {
                     throw serverContext.connection.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[5]);
                  }

                  Iterator peerIterator = serverContext.peerKeys.iterator();

                  while(peerIterator.hasNext()) {
                     PeerKeyEntry entry = (PeerKeyEntry)peerIterator.next();
                     if(entry instanceof EcPeerKeyShare && namedGroup.equals(((EcPeerKeyShare)entry).namedGroup)) {
                        peer = (EcPeerKeyShare)entry;
                        break;
                     }
                  }

                  if(peer != null) {
                     group = (AuthenticationKeys.EcParamsExtension)ext;
                     break search;
                  }
               }
            }
         }

         if(group != null && peer != null) {
            return new EcdhKeyExchange(strings[4], serverContext, group.privateKey, peer.publicKey);
         } else {
            throw serverContext.connection.fatal(AlertDescription.HANDSHAKE_FAILURE, strings[1]);
         }
      }

      private KeyExchange selectFromPeerKeys(ClientHandshakeContext clientContext) throws IOException {
         EcKeyPair ext = null;
         AuthenticationKeys.EcPeerKeyEntry peer = null;
         Iterator localIterator = clientContext.localKeys.iterator();

         search:
         while(localIterator.hasNext()) {
            HandshakeExtension e = (HandshakeExtension)localIterator.next();
            if(e instanceof EcKeyPair) {
               NamedGroup namedGroup = ((EcKeyPair)e).namedGroup;
               Iterator peerIterator = clientContext.peerKeys.iterator();

               while(peerIterator.hasNext()) {
                  PeerKeyEntry entry = (PeerKeyEntry)peerIterator.next();
                  if(entry instanceof AuthenticationKeys.EcPeerKeyEntry) {
                     PublicKey pk = ((AuthenticationKeys.EcPeerKeyEntry)entry).publicKey;
                     if(pk.getAlgorithm().equals(strings[3])) {
                        NamedGroup peerKeyGroup = NamedGroup.forParameters(((ECPublicKey)pk).getParams());
                        if(peerKeyGroup == null) {
                           throw clientContext.connection.fatal(AlertDescription.ILLEGAL_PARAMETER, strings[6]);
                        }

                        if(namedGroup.equals(peerKeyGroup)) {
                           peer = (AuthenticationKeys.EcPeerKeyEntry)entry;
                           break;
                        }
                     }
                  }
               }

               if(peer != null) {
                  ext = (EcKeyPair)e;
                  break search;
               }
            }
         }

         if(ext != null && peer != null) {
            return new EcdhKeyExchange(strings[2], clientContext, ext.privateKey, peer.publicKey);
         } else {
            throw clientContext.connection.fatal(AlertDescription.HANDSHAKE_FAILURE, strings[0]);
         }
      }


   }

   private static final class EcdhPeerKeySelector implements KeyExchangeFactory {
      private static final String[] strings;

      // Decodes the string table from a single encoded block
      static {
         String[] decoded = new String[2];
         int count = 0;
         String encoded = "";
         int encodedLength = "".length();
         char segmentLength = '\u0004';
         int position = -1;
         while(true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
               int mask;
               switch(index % 7) {
               case 0:
                  mask = 57;
                  break;
               case 1:
                  mask = 66;
                  break;
               case 2:
                  mask = 11;
                  break;
               case 3:
                  mask = 41;
                  break;
               case 4:
                  mask = 90;
                  break;
               case 5:
                  mask = 5;
                  break;
               default:
                  mask = 56;
                  break;
               }
               chars[index] = (char)(chars[index] ^ (1 ^ mask));
               index++;
            } while(index < chars.length);
            decoded[count++] = new String(chars).intern();
            if((position += segmentLength) >= encodedLength) {
               break;
            }
            segmentLength = encoded.charAt(position);
         }
         strings = decoded;
      }

      @Override
      public KeyExchange select(HandshakeContext context) throws IOException {
         EcKeyPair localKex = null;
         EcPeerKeyShare peerKey = null;
         Iterator localIterator = context.localKeys.iterator();

         search:
         while(localIterator.hasNext()) {
            HandshakeExtension w = (HandshakeExtension)localIterator.next();
            if(w instanceof EcKeyPair) {
               NamedGroup group = ((EcKeyPair)w).namedGroup;
               Iterator peerIterator = context.peerKeys.iterator();

               while(peerIterator.hasNext()) {
                  PeerKeyEntry o = (PeerKeyEntry)peerIterator.next();
                  if(o instanceof EcPeerKeyShare && group.equals(((EcPeerKeyShare)o).namedGroup)) {
                     peerKey = (EcPeerKeyShare)o;
                     break;
                  }
               }

               if(peerKey != null) {
                  localKex = (EcKeyPair)w;
                  break search;
               }
            }
         }

         if(localKex != null && peerKey != null) {
            return new EcdhKeyExchange(strings[0], context, localKex.privateKey, peerKey.publicKey);
         } else {
            throw context.connection.fatal(AlertDescription.HANDSHAKE_FAILURE, strings[1]);
         }
      }
   }


   static final class EcPeerKeyShare implements PeerKeyShare {
      final ECPublicKey publicKey;
      final NamedGroup namedGroup;
      private static final String[] strings;

      // Decodes the string table from a single encoded block
      static {
         String[] decoded = new String[2];
         int count = 0;
         String encoded = "";
         int encodedLength = "".length();
         char segmentLength = '\u0002';
         int position = -1;
         while(true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
               int mask;
               switch(index % 7) {
               case 0:
                  mask = 86;
                  break;
               case 1:
                  mask = 104;
                  break;
               case 2:
                  mask = 106;
                  break;
               case 3:
                  mask = 61;
                  break;
               case 4:
                  mask = 105;
                  break;
               case 5:
                  mask = 18;
                  break;
               default:
                  mask = 30;
                  break;
               }
               chars[index] = (char)(chars[index] ^ (18 ^ mask));
               index++;
            } while(index < chars.length);
            decoded[count++] = new String(chars).intern();
            if((position += segmentLength) >= encodedLength) {
               break;
            }
            segmentLength = encoded.charAt(position);
         }
         strings = decoded;
      }

      EcPeerKeyShare(ECPublicKey publicKey, NamedGroup namedGroup) {
         this.publicKey = publicKey;
         this.namedGroup = namedGroup;
      }

      @Override
      public PublicKey getPublicKey() {
         return this.publicKey;
      }

      @Override
      public NamedGroup getNamedGroup() {
         return this.namedGroup;
      }

      static EcPeerKeyShare create(NamedGroup namedGroup, byte[] keyShareEntry) throws IOException, GeneralSecurityException {

         if(namedGroup.spec != NamedGroup.NamedGroupSpec.NAMED_GROUP_ECDHE){
        	 throw new RuntimeException(strings[1]);
         } else if(keyShareEntry != null && keyShareEntry.length != 0) {
            ECParameterSpec keAlgParamSpec = (ECParameterSpec)namedGroup.keAlgParamSpec;
            if(keAlgParamSpec == null) {
               return null;
            } else {
               ECPoint point = EcUtil.decodePoint(keyShareEntry, keAlgParamSpec.getCurve());
               KeyFactory factory = EcUtil.getKeyFactory(strings[0]);
               ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(point, keAlgParamSpec);
               java.security.PublicKey ecPublicKey = factory.generatePublic(publicKeySpec);
               return new KeyExchanges.EcPeerKeyShare((ECPublicKey)ecPublicKey, namedGroup);
            }
         } else {
            return null;
         }
      }
   }

   static final class EcKeyPair implements LocalKeyExchange {
      final PrivateKey privateKey;
      final ECPublicKey publicKey;
      final NamedGroup namedGroup;
      private static final String[] strings;

      // Decodes the string table from two encoded blocks, each with its own key
      static {
         String[] decoded = new String[16];
         int count = 0;
         String encoded = "";
         int encodedLength = "".length();
         char segmentLength = '\u0019';
         int position = -1;
         int key = 65;
         boolean secondPart = false;
         while(true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
               int mask;
               switch(index % 7) {
               case 0:
                  mask = 40;
                  break;
               case 1:
                  mask = 96;
                  break;
               case 2:
                  mask = 6;
                  break;
               case 3:
                  mask = 62;
                  break;
               case 4:
                  mask = 5;
                  break;
               case 5:
                  mask = 121;
                  break;
               default:
                  mask = 100;
                  break;
               }
               chars[index] = (char)(chars[index] ^ (key ^ mask));
               index++;
            } while(index < chars.length);
            decoded[count++] = new String(chars).intern();
            if((position += segmentLength) < encodedLength) {
               segmentLength = encoded.charAt(position);
               continue;
            }
            if(secondPart) {
               break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = 'K';
            position = -1;
            key = 5;
            secondPart = true;
         }
         strings = decoded;
      }

      EcKeyPair(NamedGroup namedGroup, SecureRandom random) {
         try {
            KeyPairGenerator ecKpg = EcUtil.getKeyPairGenerator(strings[2]);

            ecKpg.initialize(namedGroup.keAlgParamSpec, random);
            if(SSLLogger.isOn && SSLLogger.isOn(strings[10])) {
               SSLLogger.fine(strings[6] + namedGroup.name + strings[13] + ecKpg.getProvider());
            }

            KeyPair kpairs = ecKpg.generateKeyPair();
            this.privateKey = kpairs.getPrivate();
            this.publicKey = (ECPublicKey)kpairs.getPublic();
         } catch (GeneralSecurityException keyGenException) {
            throw new RuntimeException(strings[3], keyGenException);
         }

         this.namedGroup = namedGroup;
      }

      EcKeyPair(KeyExchanges.EcPeerKeyShare peerKeyShare, SecureRandom secureRandom) {
         ECParameterSpec  params = peerKeyShare.publicKey.getParams();

         try {
            KeyPairGenerator ecKpg = EcUtil.getKeyPairGenerator(strings[2]);

            ecKpg.initialize(params, secureRandom);
            if(SSLLogger.isOn && SSLLogger.isOn(strings[10])) {
               SSLLogger.fine(strings[14] + ecKpg.getProvider());
            }

            KeyPair kpairs = ecKpg.generateKeyPair();
            this.privateKey = kpairs.getPrivate();
            this.publicKey = (ECPublicKey)kpairs.getPublic();
         } catch (GeneralSecurityException keyGenException) {
            throw new RuntimeException(strings[5], keyGenException);
         }

         this.namedGroup = peerKeyShare.namedGroup;
      }

      @Override
      public byte[] encodePublicPoint() {
         return EcUtil.encodePoint(this.publicKey.getW(), this.publicKey.getParams().getCurve());
      }

      SecretKey deriveSecret(PublicKey peerPublicKey) throws SSLHandshakeException {
         try {
            KeyAgreement ka = EcUtil.getKeyAgreement(strings[7]);

            ka.init(this.privateKey);
            if(SSLLogger.isOn && SSLLogger.isOn(strings[11])) {
               SSLLogger.fine(strings[8] + ka.getProvider());
            }

            ka.doPhase(peerPublicKey, true);
            return ka.generateSecret(strings[9]);
         } catch (GeneralSecurityException agreementException) {
            throw (SSLHandshakeException)(new SSLHandshakeException(strings[0])).initCause(agreementException);
         }
      }

      SecretKey deriveSecret(byte[] peerEncodedPublicPoint) throws SSLHandshakeException {
         try {
            ECParameterSpec params = this.publicKey.getParams();
            ECPoint w = EcUtil.decodePoint(peerEncodedPublicPoint, params.getCurve());
            KeyFactory peerKeyFactory = EcUtil.getKeyFactory(strings[12]);
            ECPublicKeySpec peerPublicKeySpec = new ECPublicKeySpec(w, params);
            PublicKey peerPublicKey = peerKeyFactory.generatePublic(peerPublicKeySpec);
            return this.deriveSecret((PublicKey)peerPublicKey);
         } catch (GeneralSecurityException | IOException decodeException) {
            throw (SSLHandshakeException)(new SSLHandshakeException(strings[1])).initCause(decodeException);
         }
      }

      // A failed constraint check is itself wrapped by the outer handler
      void checkPeerKey(AlgorithmConstraints constraints, byte[] peerEncodedPublicPoint) throws SSLHandshakeException {
         try {
            ECParameterSpec  params = this.publicKey.getParams();
            ECPoint w = EcUtil.decodePoint(peerEncodedPublicPoint, params.getCurve());
            ECPublicKeySpec peerPublicKeySpec = new ECPublicKeySpec(w, params);
            KeyFactory peerKeyFactory = EcUtil.getKeyFactory(strings[2]);
            ECPublicKey peerPublicKey = (ECPublicKey)peerKeyFactory.generatePublic(peerPublicKeySpec);

            if(!constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), peerPublicKey)) {
               throw new SSLHandshakeException(strings[4]);
            }
         } catch (GeneralSecurityException | IOException checkException) {
            throw (SSLHandshakeException)(new SSLHandshakeException(strings[15])).initCause(checkException);
         }
      }

      @Override
      public PublicKey getPublicKey() {
         return this.publicKey;
      }


      @Override
      public NamedGroup getNamedGroup() {
         return namedGroup;
      }
      
      @Override
      public PrivateKey getPrivateKey() {
         return privateKey;
      }
   }
}
