/*
 * Combines several key store builders into one X509 key manager by delegating to one
 * KeyStoreKeyManager per builder. All per-builder managers are created together on the first alias
 * or key call and are reused after that. A list slot holds null when its store failed to load, so
 * slot positions always match builder indices. Outgoing aliases are tagged with that index, and
 * getCertificateChain and getPrivateKey split the tag off again to reach the same manager. Listing
 * methods collect aliases from every manager, while choosing methods return the first match in
 * builder order.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Function;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/*
 * Key manager over key store builders. Each builder's store is loaded on
 * first use into a KeyStoreKeyManager, which does the alias choice; an alias
 * handed out carries the index of its builder ("<index>.<alias>").
 * A builder whose store cannot be had gives no aliases.
 */
final class BuilderKeyManager extends X509ExtendedKeyManager {

    private final List<KeyStore.Builder> builders;
    /**
     * Filled once by managers() and only read afterwards; it has one entry per builder, null for a
     * builder whose store could not be had.
     */
    private List<KeyStoreKeyManager> managers;

    BuilderKeyManager(KeyStore.Builder builder) {
        this(Collections.singletonList(builder));
    }

    BuilderKeyManager(List<KeyStore.Builder> builders) {
        this.builders = builders;
    }

    private synchronized List<KeyStoreKeyManager> managers() {
        if (managers == null) {
            managers = new ArrayList<KeyStoreKeyManager>();
            for (KeyStore.Builder builder : builders) {
                KeyStoreKeyManager km = null;
                try {
                    // The password from the first alias's protection parameter is used for every
                    // key in the store; a store with no aliases, or one without password
                    // protection, gets a null password.
                    KeyStore ks = builder.getKeyStore();
                    char[] password = null;
                    Enumeration<String> e = ks.aliases();
                    if (e.hasMoreElements()) {
                        KeyStore.ProtectionParameter pp = builder.getProtectionParameter(e.nextElement());
                        if (pp instanceof KeyStore.PasswordProtection) {
                            password = ((KeyStore.PasswordProtection) pp).getPassword();
                        }
                    }
                    km = new KeyStoreKeyManager(ks, password);
                } catch (Exception e) {
                    // no aliases from this builder
                }
                // The null entry is added too, so that slot i stays with builder i, which the
                // alias prefixes rely on.
                managers.add(km);
            }
        }
        return managers;
    }

    private static String prefixed(int i, String alias) {
        // Builder 1 and alias "mykey" give "1.mykey"; a null alias stays null so that choose can
        // recognise a miss.
        return (alias == null) ? null : i + "." + alias;
    }

    /* The manager the alias came from, or null; the bare alias goes to name[0]. */
    private KeyStoreKeyManager managerOf(String alias, String[] name) {
        // Only the first dot splits the alias: "2.a.b" gives manager 2 and name "a.b". No dot, or
        // a dot at position 0, yields null, and so does a non-numeric or out-of-range index.
        int k = (alias == null) ? -1 : alias.indexOf('.');
        if (k <= 0) {
            return null;
        }
        try {
            int i = Integer.parseInt(alias.substring(0, k));
            name[0] = alias.substring(k + 1);
            return (i >= 0 && i < managers().size()) ? managers().get(i) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /* All aliases the builders' managers list, prefixed; null if none. */
    private String[] list(Function<KeyStoreKeyManager, String[]> listing) {
        List<String> all = new ArrayList<String>();
        for (int i = 0; i < managers().size(); i++) {
            // Managers of failed builders are skipped, and every alias a manager lists gets that
            // manager's builder index.
            String[] aliases = (managers().get(i) == null) ? null : listing.apply(managers().get(i));
            for (int j = 0; aliases != null && j < aliases.length; j++) {
                all.add(prefixed(i, aliases[j]));
            }
        }
        return all.isEmpty() ? null : all.toArray(new String[all.size()]);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return list(km -> km.getClientAliases(keyType, issuers));
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return list(km -> km.getServerAliases(keyType, issuers));
    }

    /* The first alias a builder's manager chooses, prefixed. */
    private String choose(Function<KeyStoreKeyManager, String> choice) {
        String alias = null;
        // The loop stops at the first builder whose manager chooses something, so earlier builders
        // win: if builder 0 has no match and builder 1 chooses "k", the result is "1.k".
        for (int i = 0; alias == null && i < managers().size(); i++) {
            if (managers().get(i) != null) {
                alias = prefixed(i, choice.apply(managers().get(i)));
            }
        }
        return alias;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return choose(km -> km.chooseClientAlias(keyType, issuers, socket));
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return choose(km -> km.chooseEngineClientAlias(keyType, issuers, engine));
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return choose(km -> km.chooseServerAlias(keyType, issuers, socket));
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return choose(km -> km.chooseEngineServerAlias(keyType, issuers, engine));
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        String[] name = new String[1];
        KeyStoreKeyManager km = managerOf(alias, name);
        // An alias without a valid index prefix, or one that points to a failed builder, gives
        // null.
        return (km == null) ? null : km.getCertificateChain(name[0]);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        String[] name = new String[1];
        KeyStoreKeyManager km = managerOf(alias, name);
        return (km == null) ? null : km.getPrivateKey(name[0]);
    }
}
