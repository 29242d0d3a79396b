/*
 * Serves TLS key selection from a keystore snapshot taken when the object is built. Only entries
 * with a private key and an X.509 leaf certificate are kept, in a map from alias to key and chain.
 * Every alias query, from the socket, engine or context-free methods, goes through findAliases. It
 * filters the map by leaf key algorithm, an optional signer key algorithm, the active SP800-131 or
 * Suite B policy, the algorithm constraints of the current handshake, and the requested issuers.
 * The choose methods return the first surviving alias, in map iteration order. After construction
 * the map is only read, and each entry builds its issuer set lazily under its own lock.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.util.CertificateAlgorithmPolicy;

final class CertificateKeyManager extends X509ExtendedKeyManager
{
    /**
     * Filled only by the constructor. It is a HashMap, so the "first" alias a choose method
     * returns follows hash order, not keystore order.
     */
    private Map<String, KeyEntry> credentialsByAlias;
    private static final Debug debug;
    /**
     * Passed to every constraints.permits call, so only signature use of an algorithm is checked.
     */
    private static final Set<CryptoPrimitive> signaturePrimitives;
    /**
     * The shared empty array serves as the fallback in the server choose methods and as the
     * toArray template in findAliases.
     */
    private static final String[] noAliases;
    private static final String strings[];

    static
    {
        String decoded[] = new String[17];
        decoded[0] = decode(unmaskShort(""));
        decoded[1] = decode(unmaskShort(""));
        decoded[2] = decode(unmaskShort(""));
        decoded[3] = decode(unmaskShort(""));
        decoded[4] = decode(unmaskShort(""));
        decoded[5] = decode(unmaskShort(""));
        decoded[6] = decode(unmaskShort(""));
        decoded[7] = decode(unmaskShort(""));
        decoded[8] = decode(unmaskShort(""));
        decoded[9] = decode(unmaskShort(""));
        decoded[10] = decode(unmaskShort(""));
        decoded[11] = decode(unmaskShort(""));
        decoded[12] = decode(unmaskShort(""));
        decoded[13] = decode(unmaskShort(""));
        decoded[14] = decode(unmaskShort(""));
        decoded[15] = decode(unmaskShort(""));
        decoded[16] = decode(unmaskShort(""));
        strings = decoded;
        // Debug.getInstance may return null. Every trace in this class tests debug != null before
        // Debug.isOn.
        debug = Debug.getInstance(decode(unmaskShort("")));
        signaturePrimitives = Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));
        noAliases = new String[0];
    }

    /**
     * A null keystore gives an empty manager, where every lookup returns null. The same password
     * is used for each entry. An UnrecoverableKeyException from getKey propagates and aborts
     * construction.
     */
    CertificateKeyManager(KeyStore keystore, char password[]) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        credentialsByAlias = new HashMap();
        if(keystore == null)
            return;
        Enumeration enumeration = keystore.aliases();
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            String alias = (String)enumeration.nextElement();
            if(!keystore.isKeyEntry(alias))
                continue;
            Key key = keystore.getKey(alias, password);
            // Keystore entries whose key is not a PrivateKey, such as secret keys, are skipped.
            if(!(key instanceof PrivateKey))
                continue;
            Certificate chain[] = keystore.getCertificateChain(alias);
            // A chain must exist and start with an X.509 certificate, because findAliases indexes
            // chain[0] without further checks.
            if(chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate))
                continue;
            // A keystore may return a Certificate[] whose elements are X.509, and casting that
            // array to X509Certificate[] would throw. The chain is copied into a typed array
            // instead. If any later element is not X.509, arraycopy throws ArrayStoreException.
            if(!(chain instanceof X509Certificate[]))
            {
                X509Certificate x509Chain[] = new X509Certificate[chain.length];
                System.arraycopy(chain, 0, x509Chain, 0, chain.length);
                chain = x509Chain;
            }
            KeyEntry keyEntry = new KeyEntry((PrivateKey)key, (X509Certificate[])chain);
            credentialsByAlias.put(alias, keyEntry);
            if(debug != null && Debug.isOn(strings[0]))
            {
                System.out.println(strings[4]);
                System.out.println(strings[3] + alias);
                int i = 0;
                while(i < chain.length) 
                {
                    // Prints each certificate with its index in the chain, with the leaf at index
                    // 0.
                    System.out.println(strings[1] + i + strings[2] + chain[i]);
                    i++;
                }
                System.out.println(strings[4]);
            }
        } while(true);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        if(alias == null)
            return null;
        KeyEntry keyEntry = (KeyEntry)credentialsByAlias.get(alias);
        if(keyEntry == null)
            return null;
        else
            return (X509Certificate[])keyEntry.certificateChain.clone();
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        if(alias == null)
            return null;
        KeyEntry keyEntry = (KeyEntry)credentialsByAlias.get(alias);
        if(keyEntry == null)
            return null;
        else
            return keyEntry.privateKey;
    }

    @Override
    public String chooseClientAlias(String keyTypes[], Principal issuers[], Socket socket)
    {
        // Key types are tried in the caller's order. The first type with any match wins, and
        // within that type the first alias in map order is returned.
        if(keyTypes == null)
            return null;
        int i = 0;
        do
        {
            if(i >= keyTypes.length)
                break;
            // The handshake constraints and session index are rebuilt for each key type tried.
            String aliases[] = findAliases(keyTypes[i], issuers, getConstraints(socket), getSessionIndex(socket));
            if(aliases != null && aliases.length > 0)
                return aliases[0];
            i++;
        } while(true);
        return null;
    }

    @Override
    public String chooseEngineClientAlias(String keyTypes[], Principal issuers[], SSLEngine engine)
    {
        if(keyTypes == null)
            return null;
        int i = 0;
        do
        {
            if(i >= keyTypes.length)
                break;
            String aliases[] = findAliases(keyTypes[i], issuers, getConstraints(engine), getSessionIndex(engine));
            if(aliases != null && aliases.length > 0)
                return aliases[0];
            i++;
        } while(true);
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal issuers[], Socket socket)
    {
        if(keyType == null)
            return null;
        String aliases[];
        // Both branches make the same call. Either way the method returns null when no alias
        // matches, since noAliases is empty.
        if(issuers == null || issuers.length == 0)
        {
            aliases = findAliases(keyType, issuers, getConstraints(socket), getSessionIndex(socket));
            if(aliases == null)
                aliases = noAliases;
        } else
        {
            aliases = findAliases(keyType, issuers, getConstraints(socket), getSessionIndex(socket));
        }
        if(aliases != null && aliases.length > 0)
            return aliases[0];
        else
            return null;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal issuers[], SSLEngine engine)
    {
        if(keyType == null)
            return null;
        String aliases[];
        if(issuers == null || issuers.length == 0)
        {
            aliases = findAliases(keyType, issuers, getConstraints(engine), getSessionIndex(engine));
            if(aliases == null)
                aliases = noAliases;
        } else
        {
            aliases = findAliases(keyType, issuers, getConstraints(engine), getSessionIndex(engine));
        }
        if(aliases != null && aliases.length > 0)
            return aliases[0];
        else
            return null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal issuers[])
    {
        // No socket or engine is available here, so null constraints skip every constraint check
        // and -1 stands for "no handshake index".
        return findAliases(keyType, issuers, null, -1);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal issuers[])
    {
        return findAliases(keyType, issuers, null, -1);
    }

    /**
     * Returns the matching aliases, or null rather than an empty array when none match; the choose
     * methods test for both.
     */
    private String[] findAliases(String keyType, Principal issuers[], AlgorithmConstraints constraints, int sessionIndex)
    {
        if(keyType == null)
            return null;
        // A null issuer list is treated as an empty one, which later accepts any issuer.
        if(issuers == null)
            issuers = new X500Principal[0];
        // Principals that are not X500Principal are converted. Names that cannot be parsed are
        // dropped, which shortens the list.
        if(!(issuers instanceof X500Principal[]))
            issuers = toX500Principals(issuers);
        // signerKeyType stays null unless keyType is split. When it is split, the part after the
        // separator names the key algorithm expected of the issuing certificate, and the part
        // before it stays as the leaf algorithm.
        String signerKeyType = null;
        if(keyType.contains(""))
        {
            int separator = keyType.indexOf("");
            signerKeyType = keyType.substring(separator + 1);
            keyType = keyType.substring(0, separator);
        }
        X500Principal x500Issuers[] = (X500Principal[])issuers;
        List list = new ArrayList();
        for(Map.Entry<String, KeyEntry> entry : credentialsByAlias.entrySet())
        {
            String alias = entry.getKey();
            KeyEntry keyEntry = entry.getValue();
            X509Certificate chain[] = keyEntry.certificateChain;
            // The leaf's public key algorithm must equal keyType exactly; the comparison is
            // case-sensitive.
            if(!keyType.equals(chain[0].getPublicKey().getAlgorithm()))
                continue;
            // When the chain has an issuer certificate, that certificate's key algorithm is
            // compared. A one-certificate chain instead needs its leaf signature algorithm name,
            // upper-cased, to contain a fixed prefix followed by the upper-cased signer type.
            if(signerKeyType != null)
                if(chain.length > 1)
                {
                    if(!signerKeyType.equals(chain[1].getPublicKey().getAlgorithm()))
                        continue;
                } else
                if(!chain[0].getSigAlgName().toUpperCase(Locale.ENGLISH).contains(strings[9] + signerKeyType.toUpperCase(Locale.ENGLISH)))
                    continue;
            // The policies are checked in order of precedence. SP800-131 mode 1 needs the strict
            // level and mode 2 the transition level. Suite B is checked only when neither of those
            // modes is set: mode 1 accepts the 128 or 192 level, and mode 2 needs 192. Other Suite
            // B values pass the switch unchecked.
            if(CryptoPolicy.getSp800131Mode() == 1)
            {
                if(!CertificateAlgorithmPolicy.isCompliant(chain, CertificateAlgorithmPolicy.Level.SP800_131_STRICT, constraints))
                {
                    if(debug != null && Debug.isOn(strings[0]))
                        debug.println(strings[14] + alias + strings[7] + strings[15]);
                    continue;
                }
            } else
            if(CryptoPolicy.getSp800131Mode() == 2)
            {
                if(!CertificateAlgorithmPolicy.isCompliant(chain, CertificateAlgorithmPolicy.Level.SP800_131_TRANS, constraints))
                {
                    if(debug != null && Debug.isOn(strings[0]))
                        debug.println(strings[14] + alias + strings[7] + strings[8]);
                    continue;
                }
            } else
            if(CryptoPolicy.getSuiteBMode() != 0)
                switch(CryptoPolicy.getSuiteBMode())
                {
                case 1:
                    if(!CertificateAlgorithmPolicy.isCompliant(chain, CertificateAlgorithmPolicy.Level.SUITEB_128, constraints) && !CertificateAlgorithmPolicy.isCompliant(chain, CertificateAlgorithmPolicy.Level.SUITEB_192, constraints))
                    {
                        if(debug != null && Debug.isOn(strings[0]))
                            debug.println(strings[14] + alias + strings[7] + strings[5]);
                        continue;
                    }
                    break;

                case 2:
                    if(!CertificateAlgorithmPolicy.isCompliant(chain, CertificateAlgorithmPolicy.Level.SUITEB_192, constraints))
                    {
                        if(debug != null && Debug.isOn(strings[0]))
                            debug.println(strings[14] + alias + strings[7] + strings[10]);
                        continue;
                    }
                    break;
                }
            // The signature algorithm of each certificate in the chain, the leaf included, is
            // checked. The first refusal stops the scan and the alias is skipped; with null
            // constraints every certificate passes.
            boolean permitted = true;
            X509Certificate certificates[] = chain;
            int k = 0;
            for(int length = certificates.length; k < length; k++)
            {
                X509Certificate certificate = certificates[k];
                String sigAlgName = certificate.getSigAlgName();
                if(constraints != null && !constraints.permits(signaturePrimitives, sigAlgName, null))
                    permitted = false;
                if(!permitted)
                {
                    if(debug != null && Debug.isOn(strings[0]))
                        debug.println(strings[14] + alias + strings[16] + strings[6]);
                    break;
                }
            }

            if(!permitted)
                continue;
            // In Suite B modes, an EC leaf whose curve id is 23 or 24 must also have one algorithm
            // name for that curve permitted by the constraints. Other curves and non-EC keys pass
            // this check.
            if(CryptoPolicy.getSuiteBMode() != 0)
            {
                PublicKey publicKey = chain[0].getPublicKey();
                if(publicKey instanceof ECPublicKey)
                {
                    int curveId = EcCurveUtil.getCurveId(((ECPublicKey)publicKey).getParams());
                    if(curveId == 23 && constraints != null && !constraints.permits(signaturePrimitives, strings[13], null) || curveId == 24 && constraints != null && !constraints.permits(signaturePrimitives, strings[11], null))
                        continue;
                }
            }
            // With no issuers requested, an alias that has passed every earlier filter is
            // accepted.
            if(issuers.length == 0)
            {
                list.add(alias);
                if(debug != null && Debug.isOn(strings[0]))
                    System.out.println(strings[12] + alias);
                continue;
            }
            // The alias is kept if any requested issuer is the issuer of any certificate in its
            // chain. The break adds the alias only once, however many issuers match.
            Set set = keyEntry.getIssuers();
            for(int j = 0; j < x500Issuers.length; j++)
            {
                if(!set.contains(issuers[j]))
                    continue;
                list.add(alias);
                if(debug != null && Debug.isOn(strings[0]))
                    System.out.println(strings[12] + alias);
                break;
            }

        }

        // The zero-length template makes toArray allocate an array of the exact size. An empty
        // result becomes null.
        String aliases[] = (String[])list.toArray(noAliases);
        return aliases.length != 0 ? aliases : null;
    }

    /**
     * Each principal is kept as it is if it is already X.500. Otherwise it is rebuilt from
     * getName, and parse failures are silently dropped. For example, three inputs with one
     * unparseable name give a two-element array.
     */
    private static X500Principal[] toX500Principals(Principal principals[])
    {
        List list = new ArrayList(principals.length);
        for(int i = 0; i < principals.length; i++)
        {
            Principal principal = principals[i];
            if(principal instanceof X500Principal)
            {
                list.add((X500Principal)principal);
                continue;
            }
            try
            {
                list.add(new X500Principal(principal.getName()));
            }
            catch(IllegalArgumentException e) { }
        }

        return (X500Principal[])list.toArray(new X500Principal[list.size()]);
    }

    private AlgorithmConstraints getConstraints(Socket socket)
    {
        // Only a connected SSLSocket supplies handshake details. Any other case builds constraints
        // with a null socket.
        if(socket != null && socket.isConnected() && (socket instanceof SSLSocket))
        {
            SSLSocket sslSocket = (SSLSocket)socket;
            SSLSession session = sslSocket.getHandshakeSession();
            // At TLS 1.2 or newer, the peer's supported signature algorithms from an
            // ExtendedSSLSession feed the constraints. Before the handshake session exists, or on
            // older versions, the socket-only constructor is used.
            if(session != null && ProtocolVersion.forName(session.getProtocol()).value >= ProtocolVersion.TLS12.value)
            {
                String peerAlgorithms[] = null;
                if(session instanceof ExtendedSSLSession)
                    peerAlgorithms = ((ExtendedSSLSession)session).getPeerSupportedSignatureAlgorithms();
                return new SSLAlgorithmConstraints(sslSocket, peerAlgorithms, true);
            } else
            {
                return new SSLAlgorithmConstraints(sslSocket, true);
            }
        } else
        {
            return new SSLAlgorithmConstraints((SSLSocket)null, true);
        }
    }

    private AlgorithmConstraints getConstraints(SSLEngine engine)
    {
        // A null engine still yields constraints, built with the null engine itself.
        if(engine != null)
        {
            SSLSession session = engine.getHandshakeSession();
            if(session != null && ProtocolVersion.forName(session.getProtocol()).value >= ProtocolVersion.TLS12.value)
            {
                String peerAlgorithms[] = null;
                if(session instanceof ExtendedSSLSession)
                    peerAlgorithms = ((ExtendedSSLSession)session).getPeerSupportedSignatureAlgorithms();
                return new SSLAlgorithmConstraints(engine, peerAlgorithms, true);
            } else
            {
                return new SSLAlgorithmConstraints(engine, true);
            }
        } else
        {
            return new SSLAlgorithmConstraints(engine, true);
        }
    }

    /**
     * The result is -1 unless Suite B mode is on and the socket is a connected SSLConnection.
     * Otherwise a server handshaker supplies its selected curve, and any other handshaker is read
     * as a ClientHandshake for clientEcdhSent.
     */
    private int getSessionIndex(Socket socket)
    {
        int index = -1;
        if(CryptoPolicy.getSuiteBMode() != 0 && socket != null && socket.isConnected() && (socket instanceof SSLConnection))
        {
            SSLConnection connection = (SSLConnection)socket;
            Handshaker handshaker = connection.handshaker;
            if(handshaker instanceof ServerHandshake)
                index = ((ServerHandshake)handshaker).selectedCurve;
            else
                index = ((ClientHandshake)handshaker).clientEcdhSent;
        }
        return index;
    }

    private int getSessionIndex(SSLEngine engine)
    {
        // The engine version of the socket lookup: -1 outside Suite B mode or for engines other
        // than SSLEngineImpl.
        int index = -1;
        if(CryptoPolicy.getSuiteBMode() != 0 && engine != null && (engine instanceof SSLEngineImpl))
        {
            SSLEngineImpl engineImpl = (SSLEngineImpl)engine;
            Handshaker handshaker = engineImpl.handshaker;
            if(handshaker instanceof ServerHandshake)
                index = ((ServerHandshake)handshaker).selectedCurve;
            else
                index = ((ClientHandshake)handshaker).clientEcdhSent;
        }
        return index;
    }

    // Applies the extra mask that short string constants carry on their first character.
    private static char[] unmaskShort(String s)
    {
        // Strings of two or more characters come back unchanged. A one-character string has that
        // character XORed with 0x35 before decode applies the positional mask.
        char chars[] = s.toCharArray();
        int length;
        do
        {
            length = chars.length;
            if(length >= 2)
                return chars;
        } while(length == 0);
        chars[0] ^= 0x35;
        return chars;
    }

    // Reverses the position-dependent XOR mask of a string constant.
    private static String decode(char chars[])
    {
        // The mask cycles every five positions through 47, 89, 105, 7 and 53. Position 7 gives 7 %
        // 5 = 2 and mask 105. The decoded string is interned.
        int i = 0;
        do
        {
            int mask;
            switch(i % 5)
            {
            case 0:
                mask = 47;
                break;

            case 1:
                mask = 89;
                break;

            case 2:
                mask = 105;
                break;

            case 3:
                mask = 7;
                break;

            default:
                mask = 53;
                break;
            }
            chars[i] = (char)(chars[i] ^ mask);
            i++;
        } while(i < chars.length);
        return (new String(chars)).intern();
    }

    /**
     * Holds one alias's private key and its X.509 chain, with the leaf at index 0.
     */
    private static class KeyEntry
    {

        PrivateKey privateKey;
        X509Certificate certificateChain[];
        private Set<X500Principal> issuers;

        KeyEntry(PrivateKey privateKey, X509Certificate certificateChain[])
        {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
        }

        /**
         * Built on first use and then reused. It holds the issuer of every certificate in the
         * chain, including a root's own self-issued name. The method is synchronized so that
         * concurrent first calls do not build or publish the set twice.
         */
        synchronized Set<X500Principal> getIssuers()
        {
            if(issuers == null)
            {
                issuers = new HashSet();
                for(int i = 0; i < certificateChain.length; i++)
                    issuers.add(certificateChain[i].getIssuerX500Principal());

            }
            return issuers;
        }
    }


}
