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

import com.ibm.jsse2.util.AlgorithmChecker2;

/**
 * This class extends X509ExtendedKeyManager in JSSE. 
 * It takes the input KeyStore and builds an internal table of key entries
 * indexed by alias.
 */

final class KeyStoreKeyManager extends X509ExtendedKeyManager {

    /** Decoded string table */
    private static final String[] strings;
    /** Debug output, if enabled */
    private static final Debug debug;

    private static final Set<CryptoPrimitive> SQUEEZE_PRIMITIVES = Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));

    /**  
     * KeyEntry holds the private key and certificate chain of one alias.
     * The issuer set is built lazily and synchronized since multiple
     * threads might get access to it.
     */
    private static class KeyEntry {

        // private key.
        PrivateKey privateKey;

        // certificate chain
        X509Certificate[] certificateChain;

        private Set<X500Principal> issuers;

        KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
        }

        synchronized Set<X500Principal> getIssuers() {
            if (issuers == null) {
                // lazy initialization
                issuers = new HashSet<X500Principal>();
                for (int i = 0; i < certificateChain.length; i++) {
                    X500Principal x = certificateChain[i]
			    .getIssuerX500Principal();
                    issuers.add(x);
                }
            }
            return issuers;
        }
    }

    /**
     * Key entries, indexed by alias.
     */
    private Map<String,KeyEntry> aliasEntries;
    private static final String[] EMPTY_ALIASES = new String[0];
    /**
     * Constructor--- loads the key entries of the KeyStore by alias
     */
    KeyStoreKeyManager(KeyStore ks, char[] password)
                    throws KeyStoreException, NoSuchAlgorithmException,
                    UnrecoverableKeyException {

        /*
         * Create the table.
         */
        aliasEntries = new HashMap<String,KeyEntry>();

        if (ks == null) {
            return;
        }

        /*
         * For each alias, create a new entry in the table.
         */
        Enumeration<String> e = ks.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            if (!ks.isKeyEntry(alias)) {
                continue;
            }

            /*
             * Make sure we can get the information we need.
             */
            Key key = ks.getKey(alias, password);
            if (!(key instanceof PrivateKey)) {
                continue;
            }
            Certificate[] tempChain = ks.getCertificateChain(alias);
            if ((tempChain == null) || (tempChain.length == 0)) {
                continue;
            }
            if (!(tempChain[0] instanceof X509Certificate)) {
                continue;
            }
            X509Certificate[] tmpChain;
            // we need X509Certificate[], convert if necessary
            if (tempChain instanceof X509Certificate[] == false) {
                tmpChain = new X509Certificate[tempChain.length];
                System.arraycopy(tempChain, 0, tmpChain, 0, tempChain.length);
            } else {
                tmpChain = (X509Certificate[]) tempChain;
            }
            PrivateKey privateKey = (PrivateKey) key;

            /*
             * If everything looks kosher, add the entries for this alias.
             */
            KeyEntry mapping = new KeyEntry(privateKey, tmpChain);
            aliasEntries.put(alias, mapping);
            if ((debug != null) && Debug.isOn(strings[1])) {
                System.out.println(strings[4]);
                System.out.println(strings[3] + alias);
                for (int i = 0; i < tmpChain.length; i++) {
                    System.out.println(strings[0] + i + strings[2] + tmpChain[i]);
                }
                System.out.println(strings[4]);
            }
        }
    }

    /** Get the matching aliases for authenticating the client side of a secure
     * socket given the public key type and the list of
     * certificate issuer authorities recognized by the peer (if any).
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
	    return getMatchingAliases(keyType, issuers, null, -1); 
    }

    /**
     * Choose an alias to authenticate the client side of a secure
     * socket given the public key type and the list of
     * certificate issuer authorities recognized by the peer (if any).
     *
     * @param keyType the key algorithm type name(s), ordered
     *          with the most-preferred key type first.
     * @param issuers the list of acceptable CA issuer subject names
     *          or null if it does not matter which issuers are used.
     * @param socket the socket to be used for this SSL connection.
     *
     * @return the alias name for the desired key
     *
     * @see javax.net.ssl.SSLSocket
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers,
                                    Socket socket) {
        if (keyType == null)  {
            return null;
        }

        for (int i = 0; i < keyType.length; i++) {
            String[] aliases = getMatchingAliases(keyType[i], issuers,
                        getSocketConstraints(socket), getSocketConstraintLevel(socket));
            
            if((aliases != null) && (aliases.length > 0)){
                return aliases[0];
            }
        }

        return null;
    }


    @Override
    public String chooseEngineClientAlias(String[] keyType,
                        Principal[] issuers, SSLEngine engine ) {
        if(keyType == null) 
            return null;

        for(int i =0;i<keyType.length;i++){
            String[] aliases = getMatchingAliases(keyType[i], issuers,
                    getEngineConstraints(engine), getEngineConstraintLevel(engine));
        
            if((aliases != null) && (aliases.length > 0)) 
                return aliases[0];
        }

        return null;
    }

    /**
     * Choose an alias to authenticate the server side of a secure
     * socket given the public key type and the list of
     * certificate issuer authorities recognized by the peer (if any).
     *
     * @param keyType the key algorithm type name
     * @param issuers the list of acceptable CA issuer subject names
     *          or null if it does not matter which issuers are used.
     * @param socket the socket to be used for this SSL connection.
     *
     * @return the alias name for the desired key
     *
     * @see javax.net.ssl.SSLServerSocket
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
                        Socket socket) {
        if (keyType == null)  {
            return null;
        }

        String[] aliases;
        if ((issuers == null) || (issuers.length == 0)) {
            aliases = getMatchingAliases(keyType, issuers, 
                   getSocketConstraints (socket), getSocketConstraintLevel(socket));
            if (aliases == null) {
                aliases = EMPTY_ALIASES;
            }
        } else {
            aliases = getMatchingAliases
                   (keyType, issuers, getSocketConstraints(socket),
                    getSocketConstraintLevel(socket));
        }

        return (aliases != null && aliases.length > 0) ? aliases[0] : null;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers,
                                            SSLEngine engine) {
        if(keyType == null)
            return null;

        String[] aliases;

        if((null == issuers) || issuers.length == 0) {
            aliases = getMatchingAliases(keyType, issuers,
                        getEngineConstraints(engine), getEngineConstraintLevel(engine));
            if(null == aliases) {
                aliases = EMPTY_ALIASES;
            }
        } else {
            aliases = getMatchingAliases(keyType, issuers,
                        getEngineConstraints(engine), getEngineConstraintLevel(engine));
        }

        return (aliases != null && aliases.length > 0) ? aliases[0] : null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return getMatchingAliases(keyType, issuers, null, -1);
    }

    
    private String[] getMatchingAliases(String keyAlgType,
                Principal[] issuers, AlgorithmConstraints constraints, int curve) {
        // if no algorithm specified, no match
        if (keyAlgType == null) {
            return null;
        }
        // get the issuers (if no requested, accept any)
        if(issuers == null) {
            issuers = new X500Principal[0];
        }
        if (issuers instanceof X500Principal[] == false) {
            issuers = toX500Principals(issuers);
        }
        // algorithm constraints 
        String signAlg = null;
        int index = keyAlgType.indexOf("");
        if (index != -1) {
            signAlg = keyAlgType.substring(index + 1);
            keyAlgType = keyAlgType.substring(0,index);
        } 
        X500Principal[] issuerArray = (X500Principal[])issuers;
        List<String> matches = new ArrayList<String>();
        for(Map.Entry<String, KeyEntry> entry : aliasEntries.entrySet()){
            String alias = entry.getKey();
            KeyEntry keyEntry = entry.getValue();
            X509Certificate[] chain = keyEntry.certificateChain;
            // if a key algorithm is specified and it doesn't match
            // what was requested DO NOT add, move to the next
            if(!keyAlgType.equals(chain[0].getPublicKey().getAlgorithm())){
                continue;
            }
            // next check the signature algorithm
            if(signAlg != null){ 
                if (chain.length > 1) {
                    if (!signAlg.equals(chain[1].getPublicKey().getAlgorithm())) {
                        continue;
                    }
                }
                else {
                    if (!chain[0].getSigAlgName().toUpperCase(Locale.ENGLISH).contains(strings[7]+signAlg.toUpperCase(Locale.ENGLISH))) {
                        continue;
                    }
                }
            }

            // also skip if not suitable w.r.t. security level
            // (SP800-131 mode 1: strict, 2: transition)
            if (CryptoPolicy.getPolicyLevel() == 1) {
                if (!AlgorithmChecker2.checkChain(chain, AlgorithmChecker2.ConstraintSuite.SP800_131_STRICT, constraints)) {
                    if (debug != null && Debug.isOn(strings[1])) {
                        debug.println(strings[8] + alias
                                + strings[11] + strings[12]);
                    }
                    continue;
                }
            } else if (CryptoPolicy.getPolicyLevel() == 2) {
                if (!AlgorithmChecker2.checkChain(chain, AlgorithmChecker2.ConstraintSuite.SP800_131_TRANS, constraints)) {
                    if (debug != null && Debug.isOn(strings[1])) {
                        debug.println(strings[8] + alias
                                + strings[11] + strings[6]);
                    }
                    continue;
                }
            } else if (CryptoPolicy.getSuiteBMode() != 0) {
                switch (CryptoPolicy.getSuiteBMode()) {
                    case 2: {
                        if (!AlgorithmChecker2.checkChain(chain, AlgorithmChecker2.ConstraintSuite.SUITEB_192, constraints)) {
                            if (debug != null && Debug.isOn(strings[1])) {
                                debug.println(strings[8] + alias
                                        + strings[11] + strings[14]);
                            }
                            continue;
                        }
                        break;
                    }
                    case 1: {
                        if ((!AlgorithmChecker2.checkChain(chain, AlgorithmChecker2.ConstraintSuite.SUITEB_128, constraints)) &&
                            (!AlgorithmChecker2.checkChain(chain, AlgorithmChecker2.ConstraintSuite.SUITEB_192, constraints))) {
                            if (debug != null && Debug.isOn(strings[1])) {
                                debug.println(strings[8] + alias
                                        + strings[11] + strings[9]);
                            }
                            continue;
                        }
                    }
                }
            }

            // all constraints are met in chain, need to confirm that all signature algorithms in the chain satisfies too
            boolean allPermitted = true;
            for(X509Certificate cert: chain) {
                String algo = cert.getSigAlgName();
                boolean permitted = (constraints==null || constraints.permits(SQUEEZE_PRIMITIVES, algo, null));
                allPermitted = allPermitted && permitted;
                if(!allPermitted) {
                    if (debug != null && Debug.isOn(strings[1])) {
                        debug.println(strings[8] + alias
				+ strings[5] + strings[16]);
                    }
                    break;
                }
            }
            if(!allPermitted) continue;

            // check if the ec public key is within the constraint if it is suiteb mode
            if (CryptoPolicy.getSuiteBMode() != 0) {
                PublicKey publicKey = chain[0].getPublicKey();
                if (publicKey instanceof ECPublicKey) {
                    int curveId = CurveIds.getCurveId(((ECPublicKey)publicKey).getParams());
                    if ((curveId == 23 && constraints!=null && !constraints.permits(SQUEEZE_PRIMITIVES, strings[10], null)) 
                         || (curveId == 24 && constraints!=null && !constraints.permits(SQUEEZE_PRIMITIVES, strings[13], null))) {
                        continue;
                    }
                }
            }
            // now check the issuer - this is tricky 'cause we have many
            // constraints to accomplish at the same time.  If no 
            // issuers were specified by the host, or the first cert in 
            // the chain was issued by one of the specified issuers, we 
            // can move to the next step. If not, keep looking in the chain.
            if (issuers.length == 0){
                matches.add(alias);
                if ((debug != null) && Debug.isOn(strings[1])) {
                    System.out.println(strings[15] + alias);
                }
            }else {
                Set<X500Principal> chainIssuers = keyEntry.getIssuers();
              title: for(int i=0; i<issuerArray.length; i++){
                    if (chainIssuers.contains(issuers[i])){
                        matches.add(alias);
                        if ((debug != null) && Debug.isOn(strings[1])) {
                            System.out.println(strings[15] + alias);
                        }
                        break title;
                    }
                } //title
            }
        } //aliases

        String[] result = matches.toArray(EMPTY_ALIASES);
        return (result.length == 0) ? null : result;
    }

    /*
     * Convert an array of Principals to an array of X500Principals, if
     * possible. Principals that could not be converted (e.g. if they are not
     * in supported formats) are omitted. Return X500Principal array.
     */
    private static X500Principal[] toX500Principals(Principal[] principals) {
        List<X500Principal> x500Principals = new ArrayList<X500Principal>(principals.length);
        for (int i = 0; i < principals.length; i++) {
            Principal p = principals[i];
            if (p instanceof X500Principal) {
                x500Principals.add((X500Principal)p);
            } else {
                try {
                    x500Principals.add(new X500Principal(p.getName()));
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }
        }
        return x500Principals.toArray(new X500Principal[x500Principals.size()]);
    }

    /**
     * Get a certificate chain matching to the specified alias.
     *
     * @return X509Certificate[] for desired alias or null.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias){
        if (alias == null) {
            return null;
        }

        KeyEntry entry = aliasEntries.get(alias);
        if (entry == null) {
            return null;
        }
        return entry.certificateChain.clone();
    }

    /**
     * Get a key matching to the specified alias.
     *
     * @param alias that we're looking for
     * @return PrivateKey matching to an alias
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (alias == null) {
            return null;
        }

        KeyEntry entry = aliasEntries.get(alias);
        if (entry == null) {
            return null;
        }
        return entry.privateKey;
    }
    
    // initialize the algorithm constraints given the hand shaker
    private AlgorithmConstraints getSocketConstraints(Socket socket) {
        // find out about the algorithm constraints of the peer
        if (null == socket || !socket.isConnected() ||
                 !(socket instanceof SSLSocket)) {
            return new JsseAlgorithmConstraints((SSLSocket) null, true);
        }
        SSLSocket sock = (SSLSocket)socket;

        // if the handshaker is not ongoing bailout too
        SSLSession session = sock.getHandshakeSession();
        if (session == null) {
            return new JsseAlgorithmConstraints(sock, true);
        }

        // if below the minimum version for signature algorithms, bailout too
        ProtocolVersion vers = ProtocolVersion.of(session.getProtocol());
        if (vers.value < ProtocolVersion.TLS12.value) {
            return new JsseAlgorithmConstraints(sock, true);
        }

        // get the signature algorithms in the peer supported sig algs ext
        String[] algos = null;
        if (session instanceof ExtendedSSLSession) {
            ExtendedSSLSession xsess = (ExtendedSSLSession)session;
            algos = xsess.getPeerSupportedSignatureAlgorithms();
         }
        // we got them, create the constraints
        return new JsseAlgorithmConstraints(sock, algos, true);
    }

    // initialize the algorithm constraints given the hand shaker
    private AlgorithmConstraints getEngineConstraints(SSLEngine engine) {

        // find out about the algorithm constraints of the peer
        if (engine == null) {
            return new JsseAlgorithmConstraints(engine, true);
        }
        // if the handshaker is not ongoing bailout too
        SSLSession session = engine.getHandshakeSession();
        if (session == null) {
            return new JsseAlgorithmConstraints(engine, true);
        }

        // if below the minimum version for signature algorithms, bailout too
        ProtocolVersion vers = ProtocolVersion.of(session.getProtocol());
        if (vers.value < ProtocolVersion.TLS12.value) {
            return new JsseAlgorithmConstraints(engine, true);
        }

        // get the signature algorithms in the peer supported sig algs ext
        String[] algos = null;
        if (session instanceof ExtendedSSLSession) {
            ExtendedSSLSession xsess = (ExtendedSSLSession)session;
            algos = xsess.getPeerSupportedSignatureAlgorithms();
        }
        // we got them, create the constraints
        return new JsseAlgorithmConstraints(engine, algos, true);
    }

    // curve of the ongoing handshake in Suite B mode, -1 otherwise
    private int getSocketConstraintLevel(Socket socket) {
        int curve = -1;
        if ((CryptoPolicy.getSuiteBMode() != 0) &&
                 null != socket && socket.isConnected() &&
                 (socket instanceof SSLSocketImpl)
                 ) {
            HandshakerBase handshaker = ((SSLSocketImpl)socket).handshaker;
            if (handshaker instanceof ServerHandshaker) {
                curve = ((ServerHandshaker)handshaker).selectedCurve;
            } else {
                curve = ((ClientHandshaker)handshaker).namedCurve;
            }
        }

        return curve;
    }

    // curve of the ongoing handshake in Suite B mode, -1 otherwise
    private int getEngineConstraintLevel(SSLEngine engine) {
        int curve = -1;
        if ((CryptoPolicy.getSuiteBMode() != 0) &&
                 null != engine &&
                 (engine instanceof SSLEngineImpl)
                 ) {
            HandshakerBase handshaker = ((SSLEngineImpl)engine).handshaker;
            if (handshaker instanceof ServerHandshaker) {
                curve = ((ServerHandshaker)handshaker).selectedCurve;
            } else {
                curve = ((ClientHandshaker)handshaker).namedCurve;
            }
        }
        
        return curve;
    }

    private static char[] xorToChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2) {
            if (chars.length == 0) {
                return chars;
            }
            chars[0] ^= '<';
        }
        return chars;
    }

    private static String xorToString(char chars[]) {
        int i = 0;
        if (chars.length > 0) do {
            char mask;
            switch (i % 5) {
                default:
                    mask = '<';
                    break;

                case 0: 
                    mask = '\013';
                    break;

                case 1: 
                    mask = 'r';
                    break;

                case 2: 
                    mask = '[';
                    break;

                case 3: 
                    mask = '-';
                    break;
            }
            chars[i] ^= mask;
            i++;
        } while (i < chars.length);
        return (new String(chars)).intern();
    }

    static 
    {
        String table[] = new String[17];
        String target[] = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        label0:
        do
        {
            String decoded = xorToString(xorToChars(encoded));
            switch (state)
            {
            default:
                target[index] = decoded;
                target = table;
                index = 1;
                encoded = "";
                state = 0;
                break;

            case 0:
                target[index] = decoded;
                target = table;
                index = 2;
                encoded = "";
                state = 1;
                break;

            case 1:
                target[index] = decoded;
                target = table;
                index = 3;
                encoded = "";
                state = 2;
                break;

            case 2:
                target[index] = decoded;
                target = table;
                index = 4;
                encoded = "";
                state = 3;
                break;

            case 3:
                target[index] = decoded;
                target = table;
                index = 5;
                encoded = "";
                state = 4;
                break;

            case 4:
                target[index] = decoded;
                target = table;
                index = 6;
                encoded = "";
                state = 5;
                break;

            case 5:
                target[index] = decoded;
                target = table;
                index = 7;
                encoded = "";
                state = 6;
                break;

            case 6:
                target[index] = decoded;
                target = table;
                index = 8;
                encoded = "";
                state = 7;
                break;

            case 7:
                target[index] = decoded;
                target = table;
                index = 9;
                encoded = "";
                state = 8;
                break;

            case 8:
                target[index] = decoded;
                target = table;
                index = 10;
                encoded = "";
                state = 9;
                break;

            case 9:
                target[index] = decoded;
                target = table;
                index = 11;
                encoded = "";
                state = 10;
                break;

            case 10:
                target[index] = decoded;
                target = table;
                index = 12;
                encoded = "";
                state = 11;
                break;

            case 11:
                target[index] = decoded;
                target = table;
                index = 13;
                encoded = "";
                state = 12;
                break;

            case 12:
                target[index] = decoded;
                target = table;
                index = 14;
                encoded = "";
                state = 13;
                break;

            case 13:
                target[index] = decoded;
                target = table;
                index = 15;
                encoded = "";
                state = 14;
                break;

            case 14:
                target[index] = decoded;
                target = table;
                index = 16;
                encoded = "";
                state = 15;
                break;

            case 15:
                target[index] = decoded;
                break label0;
            }
        } while (true);
        strings = table;
        debug = Debug.getInstance(xorToString(xorToChars("")));
    }
}
