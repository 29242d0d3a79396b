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
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.util.EnumSet;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

import sun.security.util.ECUtil;

/**
 * Pack of the ECDHE key exchanges.
 */
final class EcdheKeyExchanges {
    // The key pair factory for ECDHE Key Share.
    static final KeyPairFactoryInterface keyShareFactory =
                                    new EcdheKeyShareFactory();

    // The key selection and secret derivation for ECDHE key shares.
    static final PremasterDecryptorFactoryInterface serverSelector =
            new EcdheServerKeySelector();

    // The key selection and secret derivation for ECDHE with X.509 EC keys.
    static final PremasterDecryptorFactoryInterface clientSelector =
            new EcdheClientKeySelector();

    /**
     * The ECDHE key exchange result in handshake message Key Share extension.
     */
    static final
    class EcdheKeyShare implements KeyExchangeResult {
        final PrivateKey privateKey;
        final ECPublicKey publicKey;
        final SupportedGroupsExtension.NamedGroup namedGroup;
        private static final String[] strings;

        // Unmasks the string table, which is packed in two parts.
        static {
            String[] decoded = new String[16];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char partLength = '\u0019';
            int pos = -1;
            int seed = 93;
            boolean lastPart = false;
            while (true) {
                pos++;
                char[] chars = packed.substring(pos, pos + partLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 13;
                            break;
                        case 1:
                            mask = 11;
                            break;
                        case 2:
                            mask = 78;
                            break;
                        case 3:
                            mask = 107;
                            break;
                        case 4:
                            mask = 102;
                            break;
                        case 5:
                            mask = 62;
                            break;
                        default:
                            mask = 110;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((pos += partLength) < packedLength) {
                    partLength = packed.charAt(pos);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                packed = "";
                packedLength = ""
                        .length();
                partLength = '<';
                pos = -1;
                seed = 64;
                lastPart = true;
            }
            strings = decoded;
        }

        EcdheKeyShare(SupportedGroupsExtension.NamedGroup namedGroup, SecureRandom random) {
            try {
                KeyPairGenerator kpg = CryptoUtil.getKeyPairGenerator(strings[5]);
                kpg.initialize(namedGroup.keAlgParamSpec, random);
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(strings[13])) {
                    SSLLogger.fine(strings[14] +
                            namedGroup.name + strings[6] + kpg.getProvider());
                }
                KeyPair kp = kpg.generateKeyPair();
                this.privateKey = kp.getPrivate();
                this.publicKey = (ECPublicKey)kp.getPublic();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(strings[8], e);
            }

            this.namedGroup = namedGroup;
        }

        EcdheKeyShare(EcdhePeerKey peerPublicKey,
                                     SecureRandom random) {
            ECParameterSpec params = peerPublicKey.publicKey.getParams();

            try {
                KeyPairGenerator kpg =
                        CryptoUtil.getKeyPairGenerator(strings[12]);
                kpg.initialize(params, random);
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(strings[1])) {
                    SSLLogger.fine(strings[9] +
                            kpg.getProvider());
                }

                KeyPair kp = kpg.generateKeyPair();
                this.privateKey = kp.getPrivate();
                this.publicKey = (ECPublicKey)kp.getPublic();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(strings[7], e);
            }

            this.namedGroup = peerPublicKey.namedGroup;
        }

        @Override
        public byte[] encodePoint() {
            ECPoint point = publicKey.getW();
            ECParameterSpec params = publicKey.getParams();
            return ECUtil.encodePoint(point, params.getCurve());
        }

        SecretKey agreeWithPublicKey(PublicKey publicKey) throws
                SSLHandshakeException {
            try {
                KeyAgreement ka = CryptoUtil.getKeyAgreement(strings[2]);
                ka.init(privateKey);
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(strings[13])) {
                    SSLLogger.fine(strings[4] +
                            ka.getProvider());
                }

                ka.doPhase(publicKey, true);
                return ka.generateSecret(strings[15]);
            } catch (GeneralSecurityException e) {
                SSLHandshakeException newException = new SSLHandshakeException(strings[0]);
                newException.initCause(e);
                throw newException;
            }
        }

        SecretKey agreeWithEncodedPoint(byte[] encodedPoint) throws
                SSLHandshakeException {
            try {
                ECParameterSpec params = publicKey.getParams();
                ECPoint point = CryptoUtil.decodeECPoint(encodedPoint,
                        params.getCurve());
                KeyFactory kf = CryptoUtil.getKeyFactory(strings[5]);
                KeySpec keySpec = new ECPublicKeySpec(point, params);
                PublicKey peerPublicKey = kf.generatePublic(keySpec);

                return agreeWithPublicKey(peerPublicKey);
            } catch (IOException | GeneralSecurityException e) {
                SSLHandshakeException newException = new SSLHandshakeException(strings[10]);
                newException.initCause(e);
                throw newException;
            }
        }

        void checkConstraints(AlgorithmConstraints constraints,
                byte[] encodedPoint) throws SSLHandshakeException {
            try {
                ECParameterSpec params = publicKey.getParams();
                ECPoint point = CryptoUtil.decodeECPoint(encodedPoint,
                        params.getCurve());
                KeyFactory kf = CryptoUtil.getKeyFactory(strings[5]);
                KeySpec keySpec = new ECPublicKeySpec(point, params);
                ECPublicKey peerPublicKey = (ECPublicKey)kf.generatePublic(keySpec);

                // check constraints of peer ECPublicKey
                if (!constraints.permits(
                        EnumSet.of(CryptoPrimitive.KEY_AGREEMENT),
                                peerPublicKey)) {
                    throw new SSLHandshakeException(strings[11]);
                }
            } catch (GeneralSecurityException | IOException e) {
                SSLHandshakeException newException = new SSLHandshakeException(strings[3]);
                newException.initCause(e);
                throw newException;
            }
        }
    }


    /**
     * The ECDHE key exchange peer's public key in handshake message.
     */
    static final
    class EcdhePeerKey implements PremasterKeyHolder {
        final ECPublicKey publicKey;
        final SupportedGroupsExtension.NamedGroup namedGroup;
        private static final String[] strings;

        // Unmasks the string table.
        static {
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char partLength = ',';
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = packed.substring(pos, pos + partLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 78;
                            break;
                        case 1:
                            mask = 29;
                            break;
                        case 2:
                            mask = 11;
                            break;
                        case 3:
                            mask = 11;
                            break;
                        case 4:
                            mask = 46;
                            break;
                        case 5:
                            mask = 124;
                            break;
                        default:
                            mask = 82;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (120 ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((pos += partLength) < packedLength) {
                    partLength = packed.charAt(pos);
                    continue;
                }
                break;
            }
            strings = decoded;
        }

        EcdhePeerKey(
                ECPublicKey publicKey, SupportedGroupsExtension.NamedGroup namedGroup) {
            this.publicKey = publicKey;
            this.namedGroup = namedGroup;
        }

        static EcdhePeerKey decodePublicKey(
                SupportedGroupsExtension.NamedGroup namedGroup, byte[] encodedPublicKey) throws
                IOException, GeneralSecurityException {
            if (namedGroup.type != SupportedGroupsExtension.NamedGroupType.NAMED_GROUP_ECDHE) {
                throw new RuntimeException(strings[0]);
            }

            if (encodedPublicKey == null || encodedPublicKey.length == 0) {
                return null;
            }

            ECParameterSpec publicKeyParams =
                    (ECParameterSpec)namedGroup.keAlgParamSpec;
            if (publicKeyParams == null) {
                return null;
            }

            ECPoint point = CryptoUtil.decodeECPoint(
                    encodedPublicKey, publicKeyParams.getCurve());
            KeyFactory factory = CryptoUtil.getKeyFactory(strings[1]);
            KeySpec keySpec =
                    new ECPublicKeySpec(point, publicKeyParams);
            ECPublicKey publicKey = (ECPublicKey)factory.generatePublic
                    (keySpec);

            return new EcdhePeerKey(publicKey, namedGroup);
        }

    }


    /**
     * The ECDHE key share factory for KeyExchange.
     */
    private static final
    class EcdheKeyShareFactory implements KeyPairFactoryInterface {
        @Override
        public KeyExchangeResult createKeyShare(HandshakeContext context) {
            SupportedGroupsExtension.NamedGroup namedGroup = null;

            if (context.requestedNamedGroups != null &&
                    !context.requestedNamedGroups.isEmpty()) {
                namedGroup = SupportedGroupsExtension.SupportedGroups.getPreferredGroup(
                            context.negotiatedProtocol,
                            context.algorithmConstraints,
                            SupportedGroupsExtension.NamedGroupType.NAMED_GROUP_ECDHE,
                            context.requestedNamedGroups);
            } else {
                namedGroup = SupportedGroupsExtension.SupportedGroups.getPreferredGroup(
                            context.negotiatedProtocol,
                            context.algorithmConstraints,
                            SupportedGroupsExtension.NamedGroupType.NAMED_GROUP_ECDHE);
            }

            if (namedGroup != null) {
                return new EcdheKeyShare(namedGroup, context.sslContext.getSecureRandom());
            }

            return null;
        }
    }


    /**
     * The ECDHE secret derivation for KeyExchange.
     */
    private static final
    class EcdheSecretDeriver implements SecretKeyDeriverInterface {
        private final HandshakeContext context;
        private final PrivateKey privateKey;
        private final PublicKey peerPublicKey;
        private static final String[] strings;

        // Unmasks the string table, which is packed in two parts.
        static {
            String[] decoded = new String[15];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char partLength = '\u0019';
            int pos = -1;
            int seed = 67;
            boolean lastPart = false;
            while (true) {
                pos++;
                char[] chars = packed.substring(pos, pos + partLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 2;
                            break;
                        case 1:
                            mask = 105;
                            break;
                        case 2:
                            mask = 28;
                            break;
                        case 3:
                            mask = 66;
                            break;
                        case 4:
                            mask = 16;
                            break;
                        case 5:
                            mask = 111;
                            break;
                        default:
                            mask = 122;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((pos += partLength) < packedLength) {
                    partLength = packed.charAt(pos);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                packed = "";
                packedLength = "".length();
                partLength = '\u000e';
                pos = -1;
                seed = 75;
                lastPart = true;
            }
            strings = decoded;
        }

        EcdheSecretDeriver(HandshakeContext context,
                           PrivateKey privateKey, PublicKey publicKey) {
            this.context = context;
            this.privateKey = privateKey;
            this.peerPublicKey = publicKey;
        }

        @Override
        public SecretKey deriveSecret(String algorithm,
                    AlgorithmParameterSpec params) throws IOException {
            if (!context.negotiatedProtocol.useTLS13PlusSpec()) {
                return deriveEcdh(algorithm, params);
            }

            return deriveHkdf(algorithm, params);
        }

        private SecretKey deriveEcdh(String algorithm,
                AlgorithmParameterSpec params) throws IOException {

            try {
                KeyAgreement ka = CryptoUtil.getKeyAgreement(strings[5]);
                ka.init(privateKey);
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(strings[7])) {
                    SSLLogger.fine(strings[11] +
                            ka.getProvider());
                }

                ka.doPhase(peerPublicKey, true);
                SecretKey preMasterSecret = ka.generateSecret(strings[3]);

                KeyExchangeSuite keySchemeSuite =
                        KeyExchangeSuite.valueOf(
                                context.negotiatedProtocol);
                if (keySchemeSuite == null) {
                    throw new SSLHandshakeException(
                        strings[6] +
                        context.negotiatedProtocol.name);
                }

                KeyDerivation kdf = keySchemeSuite.createKeyDerivation(context, preMasterSecret);
                return kdf.deriveKey(strings[14], params);
            } catch (GeneralSecurityException e) {
                SSLHandshakeException newException = new SSLHandshakeException(strings[0]);
                newException.initCause(e);
                throw newException;
            }
        }

        private SecretKey deriveHkdf(
                String algorithm, AlgorithmParameterSpec params)
                throws IOException {

            try {
                KeyAgreement ka = CryptoUtil.getKeyAgreement(strings[2]);
                ka.init(privateKey);
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(strings[12])) {
                    SSLLogger.fine(strings[10] +
                            ka.getProvider());
                }

                ka.doPhase(peerPublicKey, true);
                SecretKey sharedSecret = ka.generateSecret(strings[1]);

                CipherSuite.HashAlgorithm hashAlg =
                        context.negotiatedCipherSuite.hashAlg;
                SecretKeyDeriverInterface hkdfPrk =
                        context.handshakeKeyDerivation;
                Hkdf hkdf = new Hkdf(hashAlg.name);
                if (hkdfPrk == null) {
                    // Extract with an all-zero salt and key.
                    byte[] zeros = new byte[hashAlg.hashLength];
                    SecretKey initialHmacKey = new SecretKeySpec(zeros, strings[4]);
                    SecretKey prk = hkdf.extract(zeros, initialHmacKey, strings[13]);

                    hkdfPrk = new SecretDerivation(context, prk);
                }
                SecretKey extractPrk = hkdfPrk.deriveSecret(strings[8], null);

                return hkdf.extract(extractPrk, sharedSecret, algorithm);
            } catch (GeneralSecurityException e) {
                SSLHandshakeException newException = new SSLHandshakeException(strings[9]);
                newException.initCause(e);
                throw newException;
            }
        }
    }


    /**
     * The ECDHE key selector for KeyExchange using ECDHE key shares.
     */
    private static final
    class EcdheServerKeySelector implements PremasterDecryptorFactoryInterface {
        private static final String alertMessage;

        // Unmasks the alert message.
        static {
            char[] chars = "".toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 91;
                        break;
                    case 1:
                        mask = 6;
                        break;
                    case 2:
                        mask = 29;
                        break;
                    case 3:
                        mask = 48;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 78;
                        break;
                    default:
                        mask = 58;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (9 ^ mask));
                index++;
            } while (index < chars.length);
            alertMessage = new String(chars).intern();
        }

        @Override
        public SecretKeyDeriverInterface selectMatchingPair(
                HandshakeContext handshakeContext)
                throws IOException {
            EcdheKeyShare keyShare = null;
            EcdhePeerKey peerKey = null;

            HandshakeContext context = handshakeContext;
            for (KeyExchangeResult result : context.keyExchangeResults) {
                if (!(result instanceof EcdheKeyShare)) {
                    continue;
                }

                SupportedGroupsExtension.NamedGroup namedGroup =
                        ((EcdheKeyShare)result).namedGroup;
                for (PremasterKeyHolder keyHolder : context.premasterKeyHolders) {
                    if (!(keyHolder instanceof EcdhePeerKey)) {
                        continue;
                    }

                    if (namedGroup.equals(
                            ((EcdhePeerKey)keyHolder).namedGroup)) {
                        peerKey = (EcdhePeerKey)keyHolder;
                        break;
                    }
                }

                if (peerKey != null) {
                    keyShare = (EcdheKeyShare)result;
                    break;
                }
            }

            if (keyShare == null || peerKey == null) {
                throw context.connectionContext.fatal(
                    Alert.HANDSHAKE_FAILURE, alertMessage);
            }

            return new EcdheSecretDeriver(context,
                    keyShare.privateKey, peerKey.publicKey);
        }
    }

    /**
     * The ECDHE key selector for KeyExchange using X.509 EC keys.
     */
    private static final
    class EcdheClientKeySelector implements PremasterDecryptorFactoryInterface {
        private static final String[] strings;

        // Unmasks the string table, which is packed in two parts.
        static {
            String[] decoded = new String[5];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char partLength = '7';
            int pos = -1;
            int seed = 116;
            boolean lastPart = false;
            while (true) {
                pos++;
                char[] chars = packed.substring(pos, pos + partLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 113;
                            break;
                        case 1:
                            mask = 62;
                            break;
                        case 2:
                            mask = 44;
                            break;
                        case 3:
                            mask = 30;
                            break;
                        case 4:
                            mask = 59;
                            break;
                        case 5:
                            mask = 94;
                            break;
                        default:
                            mask = 77;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((pos += partLength) < packedLength) {
                    partLength = packed.charAt(pos);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                packed = "";
                packedLength = ""
                        .length();
                partLength = '\u0002';
                pos = -1;
                seed = 78;
                lastPart = true;
            }
            strings = decoded;
        }

        @Override
        public SecretKeyDeriverInterface selectMatchingPair(HandshakeContext context)
                throws IOException {
            if (context instanceof ServerHandshakeContext) {
                return selectCertificateEntry(
                        (ServerHandshakeContext)context);
            } else {
                return selectPublicKeyEntry(
                        (ClientHandshakeContext)context);
            }
        }

        private SecretKeyDeriverInterface selectCertificateEntry(
                ServerHandshakeContext context) throws IOException {
            X509Authentication.X509Possession keyEntry = null;
            EcdhePeerKey peerKey = null;

            for (KeyExchangeResult result : context.keyExchangeResults) {
                if (!(result instanceof X509Authentication.X509Possession)) {
                    continue;
                }

                ECParameterSpec paramSpec =
                        ((X509Authentication.X509Possession)result).getECParameterSpec();
                if (paramSpec == null) {
                    continue;
                }

                SupportedGroupsExtension.NamedGroup namedGroup =
                        SupportedGroupsExtension.NamedGroup.valueOf(paramSpec);
                if (namedGroup == null) {
                    throw context.connectionContext.fatal(
                            Alert.ILLEGAL_PARAMETER,
                                strings[4]);
                }

                for (PremasterKeyHolder keyHolder : context.premasterKeyHolders) {
                    if (!(keyHolder instanceof EcdhePeerKey)) {
                        continue;
                    }

                    if (namedGroup.equals(
                            ((EcdhePeerKey)keyHolder).namedGroup)) {
                        peerKey = (EcdhePeerKey)keyHolder;
                        break;
                    }
                }

                if (peerKey != null) {
                    keyEntry = (X509Authentication.X509Possession)result;
                    break;
                }
            }

            if (keyEntry == null || peerKey == null) {
                throw context.connectionContext.fatal(
                    Alert.HANDSHAKE_FAILURE,
                    strings[0]);
            }

            return new EcdheSecretDeriver(context, keyEntry.privateKey, peerKey.publicKey);
        }

        private SecretKeyDeriverInterface selectPublicKeyEntry(
                ClientHandshakeContext context) throws IOException {
            EcdheKeyShare keyShare = null;
            X509Authentication.X509Credentials keyEntry = null;

            for (KeyExchangeResult result : context.keyExchangeResults) {
                if (!(result instanceof EcdheKeyShare)) {
                    continue;
                }

                SupportedGroupsExtension.NamedGroup namedGroup =
                        ((EcdheKeyShare)result).namedGroup;

                for (PremasterKeyHolder keyHolder : context.premasterKeyHolders) {
                    if (!(keyHolder instanceof X509Authentication.X509Credentials)) {
                        continue;
                    }

                    PublicKey publicKey =
                            ((X509Authentication.X509Credentials)keyHolder).publicKey;
                    if (!publicKey.getAlgorithm().equals(strings[3])) {
                        continue;
                    }

                    SupportedGroupsExtension.NamedGroup keyEntryNamedGroup =
                            SupportedGroupsExtension.NamedGroup.valueOf(
                                ((ECPublicKey)publicKey).getParams());
                    if (keyEntryNamedGroup == null) {
                        throw context.connectionContext.fatal(
                            Alert.ILLEGAL_PARAMETER,
                                    strings[1]);
                    }

                    if (namedGroup.equals(keyEntryNamedGroup)) {
                        keyEntry = (X509Authentication.X509Credentials)keyHolder;
                        break;
                    }
                }

                if (keyEntry != null) {
                    keyShare = (EcdheKeyShare)result;
                    break;
                }
            }

            if (keyShare == null || keyEntry == null) {
                throw context.connectionContext.fatal(
                        Alert.HANDSHAKE_FAILURE,
                        strings[2]);
            }

            return new EcdheSecretDeriver(
                    context, keyShare.privateKey, keyEntry.publicKey);
        }
    }
}
