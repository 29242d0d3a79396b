package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.AlgorithmPolicyChecker;
import com.ibm.jsse2.util.HostnameChecker;
import com.ibm.jsse2.util.KeyStoreUtil;
import com.ibm.jsse2.util.PKIXValidator;
import com.ibm.jsse2.util.Validator;

/**
 * Implements a TrustManager which validates certificate chains with a
 * {@code Validator}.
 *
 * This class can be constructed in two ways; either using a KeyStore containing
 * one or more trusted certificates (anchors), or with a PKIXBuilderParameters
 * object.
 */
final class CertPathTrustManager extends X509ExtendedTrustManager implements X509TrustManager {

    /**
     * Provider string passed on when creating validators.
     */
    private final String provider;

    /**
     * The set of trusted certificates.
     */
    private final Collection<X509Certificate> trustedCertificates;
    /**
     * If the KeyStore-based constructor was used, this field will be
     * <code>null</code>. Otherwise it is set to the PKIXBuilderParameters object
     * which was passed to the constructor.
     */
    private final PKIXBuilderParameters builderParameters;

    /**
     * The validator to use for client trust validations.
     */
    private volatile Validator clientValidator;
    /**
     * The validator to use for server trust validations.
     */
    private volatile Validator serverValidator;

    private static final Debug debug;

    /**
     * Encoded strings, decoded at class initialisation.
     */
    private static final String[] strings;

    static {
        strings = new String[] {
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))
        };
        debug = Debug.getInstance(decode(toChars("")));
    }

    /**
     * Builds a trust manager which validates certificates against the set of
     * certificates contained in the provided KeyStore.
     *
     * @param provider The provider to use, or null to use the default ordering.
     * @param ks       KeyStore to use. <code>null</code> for an empty set of
     *                 trusted certificates.
     *
     * @throws KeyStoreException If reading the KeyStore fails.
     */
    CertPathTrustManager(final String provider, final KeyStore ks) throws KeyStoreException {

        this.provider = provider;
        builderParameters = null;

        if (ks == null) {
            trustedCertificates = Collections.<X509Certificate>emptySet();
        } else {
            trustedCertificates = KeyStoreUtil.getTrustedCertificates(ks);
        }
        logCertificates();
    }

    /**
     * Builds a trust manager which validates certificates against the
     * certificate anchors within the provided PKIXBuilderParameters.
     *
     * @param provider The provider to use, or null to use the default ordering.
     * @param cpbp     CertPathParameters for the default certificate store.
     */
    CertPathTrustManager(final String provider, final PKIXBuilderParameters cpbp) {

        this.provider = provider;

        this.builderParameters = cpbp;
        final Validator v
                = buildValidator(strings[15]);

        this.trustedCertificates = v.getTrustedCertificates();
        this.serverValidator = v;

        logCertificates();
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {

        validateChain(chain, authType, (Socket) null, true);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {

        validateChain(chain, authType, (Socket) null, false);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        final X509Certificate[] certificates = new X509Certificate[trustedCertificates.size()];
        trustedCertificates.toArray(certificates);
        return certificates;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket)
            throws CertificateException {

        validateChain(chain, authType, socket, true);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket socket)
            throws CertificateException {

        validateChain(chain, authType, socket, false);
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine)
            throws CertificateException {

        validateChain(chain, authType, engine, true);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine)
            throws CertificateException {

        validateChain(chain, authType, engine, false);
    }

    /**
     * Select the correct {@code Validator} to use based on the supplied
     * parameters.
     *
     * @param chain      The chain to be validated.
     * @param authType   The authentication type being negotiated.
     * @param isClientCheck If {@code true}, the selected {@code Validator}
     *                   is the one to be used in checkClientTrusted(...), otherwise
     *                   it would be used in checkServerTrusted(...).
     *
     * @return The selected {@code Validator}
     */
    private Validator selectValidator(final X509Certificate[] chain, final String authType,
            final boolean isClientCheck) {

        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException(strings[14]);
        } else if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException(strings[16]);
        }

        Validator selectedValidator = null;

        if (isClientCheck) {
            selectedValidator = clientValidator;
            if (selectedValidator == null) {
                synchronized (this) {
                    selectedValidator = clientValidator;
                    if (selectedValidator == null) {
                        selectedValidator = buildValidator(strings[17]);
                        clientValidator = selectedValidator;
                    }
                }
            }
        } else {
            selectedValidator = serverValidator;
            if (selectedValidator == null) {
                synchronized (this) {
                    selectedValidator = serverValidator;
                    if (selectedValidator == null) {
                        selectedValidator = buildValidator(strings[15]);
                        serverValidator = selectedValidator;
                    }
                }
            }
        }

        return selectedValidator;
    }

    /**
     * Validates the chain with the selected {@code Validator}, checking the
     * endpoint identity if configured and the algorithm policy.
     *
     * @param chain      The chain to be validated.
     * @param authType   The authentication type being negotiated.
     * @param socket     The {@code Socket} associated with this trust decision that
     *                   the chain is being used for on.
     * @param isClientCheck If {@code true}, the selected {@code Validator}
     *                   is the one to be used in checkClientTrusted(...), otherwise
     *                   it would be used in checkServerTrusted(...).
     *
     * @throws CertificateException If the certificate chain is not trusted
     *                              by this TrustManager.
     */
    private void validateChain(final X509Certificate[] chain, final String authType,
            final Socket socket, final boolean isClientCheck) throws CertificateException {

        final Validator selectedValidator = selectValidator(chain, authType, isClientCheck);

        SSLSocket sslSocket = null;
        AlgorithmConstraints algoContraints = null;

        if (socket != null && socket.isConnected() && (socket instanceof SSLSocket)) {

            sslSocket = (SSLSocket) socket;
            SSLSession handshakeSession = sslSocket.getHandshakeSession();

            if (handshakeSession == null) {
                throw new CertificateException(strings[6]);
            }

            String identityAlg = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
            if (identityAlg != null && identityAlg.length() != 0) {
                checkEndpointIdentity(handshakeSession.getPeerHost(), chain[0], identityAlg);
            }

            ProtocolVersion negotiatedProtocol = ProtocolVersion.valueOf(handshakeSession.getProtocol());
            if (negotiatedProtocol.version >= ProtocolVersion.TLS12.version) {
                if (handshakeSession instanceof ExtendedSSLSession) {
                    final String[] lssa = ((ExtendedSSLSession) handshakeSession).getLocalSupportedSignatureAlgorithms();
                    algoContraints = new SSLAlgorithmConstraints(sslSocket, lssa, false);
                } else {
                    algoContraints = new SSLAlgorithmConstraints(sslSocket, false);
                }
            } else {
                algoContraints = new SSLAlgorithmConstraints(sslSocket, false);
            }
        }   // if (socket != null && socket.isConnected() && (socket instanceof SSLSocket))

        X509Certificate[] trustedChain = null;
        if (isClientCheck) {
            trustedChain = validateWith(selectedValidator, chain, algoContraints, null);
        } else {
            trustedChain = validateWith(selectedValidator, chain, algoContraints, authType);
        }

        // Check whether or not the certificates in the validated chain are allowed
        // by the policy
        checkAlgorithmPolicy(trustedChain, algoContraints);

        if (debug != null && Debug.isOn(strings[5])) {
            System.out.println(strings[4]);
            System.out.println(trustedChain[trustedChain.length - 1]);   //For showing the print string of X509Certificate.
        }
    }

    /**
     * Validates the chain with the selected {@code Validator}, checking the
     * endpoint identity if configured and the algorithm policy.
     *
     * @param chain      The chain to be validated.
     * @param authType   The authentication type being negotiated.
     * @param engine     The {@code SSLEngine} associated with this trust decision that
     *                   the chain is being used for on.
     * @param isClientCheck If {@code true}, the selected {@code Validator}
     *                   is the one to be used in checkClientTrusted(...), otherwise
     *                   it would be used in checkServerTrusted(...).
     *
     * @throws CertificateException If the certificate chain is not trusted
     *                              by this TrustManager.
     */
    private void validateChain(final X509Certificate[] chain, final String authType,
            final SSLEngine engine, final boolean isClientCheck) throws CertificateException {

        final Validator selectedValidator = selectValidator(chain, authType, isClientCheck);

        SSLEngine sslEngine = null;
        AlgorithmConstraints algoContraints = null;

        if (engine != null) {

            sslEngine = engine;
            SSLSession handshakeSession = engine.getHandshakeSession();

            if (handshakeSession == null) {
                throw new CertificateException(strings[6]);
            }

            String identityAlg = sslEngine.getSSLParameters().getEndpointIdentificationAlgorithm();
            if (identityAlg != null && identityAlg.length() != 0) {
                checkEndpointIdentity(handshakeSession.getPeerHost(), chain[0], identityAlg);
            }

            ProtocolVersion negotiatedProtocol = ProtocolVersion.valueOf(handshakeSession.getProtocol());
            if (negotiatedProtocol.version >= ProtocolVersion.TLS12.version) {
                if (handshakeSession instanceof ExtendedSSLSession) {
                    final String[] lssa = ((ExtendedSSLSession) handshakeSession).getLocalSupportedSignatureAlgorithms();
                    algoContraints = new SSLAlgorithmConstraints(sslEngine, lssa, false);
                } else {
                    algoContraints = new SSLAlgorithmConstraints(sslEngine, false);
                }
            } else {
                algoContraints = new SSLAlgorithmConstraints(sslEngine, false);
            }
        }   // if (engine != null)

        X509Certificate[] trustedChain = null;
        if (isClientCheck) {
            trustedChain = validateWith(selectedValidator, chain, algoContraints, null);
        } else {
            trustedChain = validateWith(selectedValidator, chain, algoContraints, authType);
        }

        // Check whether or not the certificates in the validated chain are allowed
        // by the policy
        checkAlgorithmPolicy(trustedChain, algoContraints);

        if (debug != null && Debug.isOn(strings[5])) {
            System.out.println(strings[4]);
            System.out.println(trustedChain[trustedChain.length - 1]);   //For showing the print string of X509Certificate.
        }
    }

    /**
     * Print information about certificates being used as anchors. Intended to
     * be called early on in the object's life - primarily at construction time.
     */
    private void logCertificates() {

        // Log the certificates in use if debugging is enabled
        if (debug != null && Debug.isOn(strings[5])) {
            for (X509Certificate certificate : trustedCertificates) {
                System.out.println(strings[11]);
                System.out.println(strings[12]
                        + certificate.getSubjectX500Principal());
                System.out.println(strings[9]
                        + certificate.getIssuerX500Principal());
                System.out.println(strings[10]
                        + certificate.getPublicKey().getAlgorithm()
                        + strings[8]
                        + certificate.getSerialNumber().toString(16));

                System.out.println(strings[13]
                        + certificate.getNotBefore() + strings[7] + certificate.getNotAfter());
                System.out.println();
            }
        } // if (debug != null)
    }

    /**
     * Builds a validator for use in one of the checkXXXTrusted methods.
     *
     * @param validatorType The type of validator to instantiate.
     *
     * @return A {@code Validator} ready for use.
     */
    private Validator buildValidator(final String validatorType) {
        Validator validator = null;

        if (builderParameters == null) {
            validator = Validator.getInstance(provider, validatorType, trustedCertificates);
            if (validator instanceof PKIXValidator) {
                // The cast result is not used.
                final PKIXValidator pkixValidator = (PKIXValidator) validator;
            }
        } else {
            validator = Validator.getInstance(provider, validatorType, builderParameters);
        }

        return validator;
    }

    /**
     * Applies the supplied {@code Validator} to the provided certificate
     * chain and algorithm constraints.
     *
     * @param validator    The validator to use to validate the chain.
     * @param certificates The chain to be validated.
     * @param constraints  The constraints from the connection we are validating
     *                     for.
     * @param authType     The authentication type in use for the connection.
     *
     * @return The validated certificate chain.
     *
     * @throws CertificateException If an error occurs during the validation of
     *                              the chain.
     */
    private static X509Certificate[] validateWith(final Validator validator,
            final X509Certificate[] certificates, final AlgorithmConstraints constraints, final String authType)
            throws CertificateException {
        return validator.validate(certificates, null, constraints, authType);
    }

    /**
     * Checks the peer host against the certificate with the given endpoint
     * identification algorithm.
     *
     * @param hostname
     * @param cert
     * @param algorithm
     *
     * @throws CertificateException
     */
    static void checkEndpointIdentity(String hostname, final X509Certificate cert, final String algorithm)
            throws CertificateException {

        if (algorithm == null || algorithm.length() == 0) {
            return;
        }

        // Strip the enclosing delimiters from the host name
        if (hostname != null && hostname.startsWith("") && hostname.endsWith("")) {
            hostname = hostname.substring(1, hostname.length() - 1);
        }

        if (algorithm.equalsIgnoreCase(strings[0])) {
            HostnameChecker.getInstance((byte) 1)
                    .match(hostname, cert);
        } else if (algorithm.equalsIgnoreCase(strings[1])
                || algorithm.equalsIgnoreCase(strings[2])) {
            HostnameChecker.getInstance((byte) 2)
                    .match(hostname, cert);
        } else {
            // Got unsupported identity checking algorithm type.
            // Could be a typo, so raise exception explicitly.
            throw new CertificateException(strings[3]
                    + algorithm);
        }
    }

    /**
     * Checks the chain, without its last certificate, against the configured
     * algorithm policy.
     *
     * @param chain
     * @param algorithmConstraints
     * @throws CertificateException
     */
    private void checkAlgorithmPolicy(final X509Certificate[] chain, final AlgorithmConstraints algorithmConstraints)
            throws CertificateException {
        if(chain.length == 1) {
            return;
        }

        X509Certificate[] certificateChainToCheck = new X509Certificate[chain.length - 1];
        for(int i = 0; i < chain.length - 1; i++) {
            certificateChainToCheck[i] = chain[i];
        }

        if(SecurityPolicy.getSP800131Mode() == 1) {
            if(!AlgorithmPolicyChecker.isAllowed(certificateChainToCheck,
                    AlgorithmPolicyChecker.Policy.SP800_131_STRICT, algorithmConstraints)) {
                if(debug != null && Debug.isOn(strings[5])) {
                    System.out.println(strings[19]);
                }
                throw new CertificateException(strings[18]);
            }
        } else if(SecurityPolicy.getSP800131Mode() == 2) {
            if(!AlgorithmPolicyChecker.isAllowed(certificateChainToCheck,
                    AlgorithmPolicyChecker.Policy.SP800_131_TRANS, algorithmConstraints)) {
                if(debug != null && Debug.isOn(strings[5])) {
                    System.out.println(strings[21]);
                }
                throw new CertificateException(strings[20]);
            }
        } else if (SecurityPolicy.getSuiteBMode() != 0) {
           switch (SecurityPolicy.getSuiteBMode()) {
               case 1 :
                   if (!AlgorithmPolicyChecker.isAllowed(certificateChainToCheck,
                           AlgorithmPolicyChecker.Policy.SUITEB_128, algorithmConstraints)
                           && !AlgorithmPolicyChecker.isAllowed(certificateChainToCheck,
                                   AlgorithmPolicyChecker.Policy.SUITEB_192, null)) {
                       if (debug != null && Debug.isOn(strings[5])) {
                           debug.println(strings[22]);
                       }
                       throw new CertificateException(strings[22]);
                   }
                   break;
               case 2 :
                   if (!AlgorithmPolicyChecker.isAllowed(certificateChainToCheck,
                           AlgorithmPolicyChecker.Policy.SUITEB_192, algorithmConstraints)) {
                       if (debug != null && Debug.isOn(strings[5])) {
                           debug.println(strings[22]);
                       }
                       throw new CertificateException(strings[22]);
                   }
                   break;
               default:
                   break;
           }
        }
    }

    /**
     * First step of decoding an encoded string: a single-character string has
     * its character masked.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x50;
        return chars;
    }

    /**
     * Second step of decoding an encoded string: each character is masked with
     * a key that repeats every five characters.
     */
    private static String decode(char[] chars) {
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
