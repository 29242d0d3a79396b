/*
 * Holds Kerberos credentials and configuration records for one primary principal, read from a
 * cache stream or built up in memory, and written back through a cache output stream. The
 * constructors decide which streams exist, and `load` can only write when an output stream was
 * supplied. Lookups scan the credential list in its stored order, and `getCurrent` scans from the
 * end. `getKrbCredentials` combines the current credential, one configuration record and a
 * security property to decide whether to return the plain credentials, credentials with a proxy
 * attached, or nothing.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.security.util.SecurityProperties;

public class CredentialCache extends CCache {
    /**
     * Set only by the output-stream constructors and cleared by sync; load depends on it being
     * non-null.
     */
    private CCacheOutputStream writer = null;
    /**
     * Configuration records kept in insertion order, with duplicates allowed, separate from the
     * credential list.
     */
    private List<CacheRecord> records = new ArrayList<>();
    /**
     * The principal is assigned before readFrom runs, and the input stream is closed only after
     * reading finishes; a null stream is rejected before any stream wrapper is created.
     */
    public CredentialCache(PrincipalName principal, InputStream cache)
    throws IOException, KrbException {
        if (cache != null) {
            CCacheInputStream temp =
            new CCacheInputStream(cache);
            primaryPrincipal = principal;
            readFrom(temp);
            temp.close();
        } else {
            I18NException.throwIllegalArgumentException(encodedStrings[10]);
        }
    }
    /**
     * Creates a write-only cache that reads nothing; the stream is checked before the principal,
     * so a call with both null reports the stream.
     */
    public CredentialCache(PrincipalName princ, OutputStream cache) {
        if (cache != null) {
            writer = new CCacheOutputStream(cache);
        } else {
            I18NException.throwIllegalArgumentException(encodedStrings[11]);
        }
        if (princ != null) {
            primaryPrincipal = princ;
        } else {
            I18NException.throwIllegalArgumentException(encodedStrings[12]);
        }
    }
    /**
     * Reads the input stream first through the two-argument constructor and only then checks and
     * wraps the output stream, so a null output stream is found after the whole input has been
     * parsed.
     */
    public CredentialCache(PrincipalName principal, InputStream cache,
    OutputStream writeCache)
    throws IOException, KrbException {
        this(principal, cache);
        if (writeCache == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[9]);
        } else {
            writer = new CCacheOutputStream(writeCache);
        }
    }
    /**
     * A credential counts as the same when every server name component and the realm match
     * ignoring case; at most one copy per server is meant to be kept, preferring the later end
     * time.
     */
    @Override
    public void addCredential(Credential cred) {
        if (cred == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[5]);
        }
        // An empty list needs no comparison, so the credential is simply stored.
        if (credentials.isEmpty()) {
            credentials.addElement(cred);
            return;
        }
        Credential newCred = null;
        boolean found = false;
        for (int j = 0; j < credentials.size(); j++) {
            newCred = credentials.elementAt(j);
            if (principalNamesMatch(cred.serverName.getNameStrings(),
                newCred.serverName.getNameStrings())) {
                // The realm is compared separately from the name components because
                // principalNamesMatch only sees the name strings.
                if ((cred.serverName.getRealmString()).equalsIgnoreCase((newCred.serverName.getRealmString()))) {
                    found = true;
                    // a newer credential for the same principal replaces the stored one
                    if ((cred.endTime.getTime()) >= newCred.endTime.getTime()) {
                        if (Krb5Debug.on(3)) {
                            Krb5Debug debug = new Krb5Debug
                                (encodedStrings[6] +
                                Thread.currentThread().getName() + encodedStrings[3]);
                            debug.out(3, encodedStrings[4]);
                        }
                        // Replacement removes the old entry and appends the new one at the end,
                        // which moves it to the back. For example, with stored end time 100 and
                        // new end time 200, or equal times, the new one replaces it. With a new
                        // end time of 50 the old one stays and the new one is dropped, because
                        // found is already set.
                        credentials.removeElementAt(j);
                        credentials.addElement(cred);
                    }
                }
            }
        }
        // Reached only when no stored credential shares both server name and realm, so the
        // credential is appended as a new entry.
        if (!found) {
            if (Krb5Debug.on(3)) {
                Krb5Debug debug = new Krb5Debug
                    (encodedStrings[1] +
                    Thread.currentThread().getName() + encodedStrings[2]);
                debug.out(3, encodedStrings[7]);
            }
            credentials.addElement(cred);
        }
    }
    @Override
    public PrincipalName getPrincipal() {
        return primaryPrincipal;
    }
    /**
     * Writes the header with the primary principal, then every credential in list order, then
     * every configuration record, then flushes. A cache built only from an input stream has no
     * writer here unless the three-argument constructor supplied one.
     */
    @Override
    public synchronized void load() throws IOException, KrbException {
        if (writer == null) {
            I18NException.throwIOException(encodedStrings[8]);
        }
        writer.writeHeader(primaryPrincipal);
        Credential[] credsToWrite = null;
        credsToWrite = getCredentials();
        // getCredentials returns null rather than an empty array when nothing is stored, so the
        // loop is guarded.
        if (credsToWrite != null) {
            for (int i = 0; i < credsToWrite.length; i++) {
                writer.writeCredential(credsToWrite[i]);
            }
        }
        for (CacheRecord r: getEntries()) {
            writer.writeConfigEntry(primaryPrincipal, r);
        }
        writer.flush();
    }
    /**
     * Compares components position by position ignoring case, and arrays of different length never
     * match. For example, {"a","B"} matches {"A","b"}, but {"a"} does not match {"a","b"}.
     */
    boolean principalNamesMatch(String[] principalOne, String[] principalTwo) {
        if (principalOne.length != principalTwo.length) {
            return false;
        }
        for (int i = 0; i < principalOne.length; i++) {
            if (!principalOne[i].equalsIgnoreCase(principalTwo[i])) {
                return false;
            }
        }
        return true;
    }
    /**
     * Copies the current list into a new array in stored order; callers must treat a null result
     * as an empty cache.
     */
    @Override
    public Credential[] getCredentials() {
        if (credentials.isEmpty()) {
            return null;
        }
        Credential[] result = new Credential[credentials.size()];
        for (int i = 0; i < credentials.size(); i++) {
            result[i] = credentials.elementAt(i);
        }
        return result;
    }
    /**
     * Without options this is the same as getCredentialsFor. Otherwise it returns the first stored
     * credential whose server matches and whose flags satisfy the options, or null when none does.
     */
    @Override
    public Credential acquire(LoginOptions options, PrincipalName principal) {
        if (options == null) {
            return getCredentialsFor(principal);
        }
        Credential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        for (int i = 0; i < creds.length; i++) {
            if (principal.match(creds[i].serverName) &&
                creds[i].flags.match(options)) {
                return creds[i];
            }
        }
        return null;
    }
    @Override
    public void addEntry(CacheRecord entry) {
        records.add(entry);
    }
    /**
     * The returned list is a read-only view of the live records, so later addEntry calls show
     * through it.
     */
    @Override
    public List<CacheRecord> getEntries() {
        return Collections.unmodifiableList(records);
    }
    /**
     * Returns the first credential in stored order whose server name matches; later duplicates are
     * never reached.
     */
    @Override
    public Credential getCredentialsFor(PrincipalName principal) {
        Credential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        for (int i = 0; i < creds.length; i++) {
            if (principal.match(creds[i].serverName)) {
                return creds[i];
            }
        }
        return null;
    }
    /**
     * Starts from the current credential and returns null when there is none. With no
     * configuration record under the looked-up key, the plain credentials are returned without
     * consulting the property.
     */
    @Override
    public Credentials getKrbCredentials() {
        Credential currCred = getCurrent();
        if (currCred == null) {
            return null;
        }
        Credentials realCreds = currCred.toCredentials();
        CacheRecord record = findEntry(encodedStrings[13]);
        if (record == null) {
            if (Krb5Debug.on(3)) {
                Krb5Debug debug = new Krb5Debug
                    (encodedStrings[16] +
                    Thread.currentThread().getName() + encodedStrings[26]);
                debug.out(3, encodedStrings[34]);
            }
            return realCreds;
        }
        // The property value, or a default when it is unset, selects one of three behaviours, and
        // any other value raises a RuntimeException.
        String setting = SecurityProperties.privilegedGetOverridable(encodedStrings[24]);
        if (setting == null) {
            setting = encodedStrings[17];
        }
        // the setting decides whether the plain credentials, a proxy, or nothing is returned
        boolean requestProxy;
        if (setting.equals(encodedStrings[33])) {
            if (Krb5Debug.on(3)) {
                Krb5Debug debug = new Krb5Debug
                    (encodedStrings[27] +
                    Thread.currentThread().getName() + encodedStrings[19]);
                debug.out(3, encodedStrings[37]);
            }
            return realCreds;
        } else if (setting.equals(encodedStrings[29])) {
            requestProxy = false;
        } else if (setting.equals(encodedStrings[32])) {
            requestProxy = true;
        } else {
            throw new RuntimeException(encodedStrings[31]);
        }
        // The record's data bytes are read as UTF-8 and parsed as a principal name. If parsing
        // fails, the proxy-requesting mode returns null and the other mode falls back to the plain
        // credentials.
        PrincipalName requester;
        try {
            requester = new PrincipalName(new String(record.getData(),
                StandardCharsets.UTF_8));
        } catch (KrbException e) {
            if (Krb5Debug.on(3)) {
                Krb5Debug debug = new Krb5Debug
                    (encodedStrings[20] +
                    Thread.currentThread().getName() + encodedStrings[23]);
                debug.out(3, encodedStrings[14]);
            }
            return requestProxy ? null : realCreds;
        }
        // A proxy is attempted only when the current credential's client is the principal named in
        // the record. The search then looks for a credential issued to the cache's primary
        // principal for that same principal as server.
        if (realCreds.getClient().equals(requester)) {
            PrincipalName client = getPrincipal();
            Credential match = null;
            // This array cannot be null here, because getCurrent returned a credential and so the
            // list is not empty.
            for (Credential c : getCredentials()) {
                if (c.getClient().equals(client)
                && c.getServer().equals(requester)) {
                    match = c;
                    break;
                }
            }
            if (match == null) {
                if (Krb5Debug.on(3)) {
                    Krb5Debug debug = new Krb5Debug
                        (encodedStrings[21] +
                        Thread.currentThread().getName() + encodedStrings[18]);
                    debug.out(3, encodedStrings[28]);
                }
                return requestProxy ? null : realCreds;
            }
            if (Krb5Debug.on(3)) {
                Krb5Debug debug = new Krb5Debug
                    (encodedStrings[22]
                    + Thread.currentThread().getName() + encodedStrings[36]);
                debug.out(3, encodedStrings[25]);
            }
            // The first matching credential is attached as the proxy, and the result of setProxy
            // is returned.
            return realCreds.setProxy(match.toCredentials());
        } else {
            if (Krb5Debug.on(3)) {
                Krb5Debug debug = new Krb5Debug
                    (encodedStrings[15] +
                    Thread.currentThread().getName() + encodedStrings[30]);
                debug.out(3, encodedStrings[35]);
            }
            // A client that differs from the recorded principal is handled like the other
            // failures: null when a proxy was required, otherwise the plain credentials.
            return requestProxy ? null : realCreds;
        }
    }
    /**
     * Scans from the last credential backward and returns the first whose server name starts with
     * a fixed prefix. Because addCredential appends replacements at the end, the most recently
     * added or replaced matching credential wins.
     */
    @Override
    public Credential getCurrent() {
        Credential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        for (int i = creds.length - 1; i >= 0; i--) {
            if (creds[i].serverName.toString().startsWith(encodedStrings[0])) {
                return creds[i];
            }
        }
        return null;
    }
    /**
     * Drops the credential list, principal and writer references; nothing is written or flushed
     * here.
     */
    @Override
    public void sync() {
        credentials = null;
        primaryPrincipal = null;
        writer = null;
    }
    
    /**
     * Message and key strings looked up by index throughout the class, filled once by the static
     * initializer below.
     */
    private static final String[] encodedStrings;
    // Builds the string table by XOR-decoding each entry with a five-value key.
    static {
        // The table has 38 slots, and the chain of modes below fills indexes 0 through 37 in
        // order.
        String[] result = new String[38];
        String[] target = result; int index = 0;
        String buffer = "";
        // The mode starts at -1, so the default case stores index 0 and moves to mode 0. Each case
        // n then stores index n+1, and case 36 stores index 37, publishes the table and leaves the
        // loop.
        mode: for (int mode = -1;;) {
            char[] characters = buffer.toCharArray();
            int length = characters.length;
            
            int pos = 0;
            int maxPos = length;
            // entries of at most one character are decoded before the end check
            boolean hasNext = length <= 1;
            
            for (;;) {
                // Outside the short-entry case, hasNext alternates with the final else branch, so
                // each character takes two passes: one sets the flag and the next decodes the
                // character at pos and clears it.
                if (hasNext && pos < maxPos) {
                    int key;
                    switch (pos % 5) {
                        case 0: key = 25; break;
                        case 1: key = 15; break;
                        case 2: key = 108; break;
                        case 3: key = 50; break;
                        default: key = 57; break;
                    }
                    // Each character is XORed in place with the key chosen by its position modulo
                    // 5, so positions 0 and 5 share a key.
                    char next = characters[pos];
                    characters[pos] = (char) (next ^ key);
                    pos++;
                    hasNext = false;
                } else if (maxPos <= pos) {
                    // Runs once pos reaches the length, which for an empty buffer happens on the
                    // first pass; the decoded text is interned before being stored.
                    String decodedString = new String(characters).intern();
                    switch (mode) {
                        case 0: target[index] = decodedString; target = result; index = 2; buffer = ""; mode = 1; continue mode;
                        case 1: target[index] = decodedString; target = result; index = 3; buffer = ""; mode = 2; continue mode;
                        case 2: target[index] = decodedString; target = result; index = 4; buffer = ""; mode = 3; continue mode;
                        case 3: target[index] = decodedString; target = result; index = 5; buffer = ""; mode = 4; continue mode;
                        case 4: target[index] = decodedString; target = result; index = 6; buffer = ""; mode = 5; continue mode;
                        case 5: target[index] = decodedString; target = result; index = 7; buffer = ""; mode = 6; continue mode;
                        case 6: target[index] = decodedString; target = result; index = 8; buffer = ""; mode = 7; continue mode;
                        case 7: target[index] = decodedString; target = result; index = 9; buffer = ""; mode = 8; continue mode;
                        case 8: target[index] = decodedString; target = result; index = 10; buffer = ""; mode = 9; continue mode;
                        case 9: target[index] = decodedString; target = result; index = 11; buffer = ""; mode = 10; continue mode;
                        case 10: target[index] = decodedString; target = result; index = 12; buffer = ""; mode = 11; continue mode;
                        case 11: target[index] = decodedString; target = result; index = 13; buffer = ""; mode = 12; continue mode;
                        case 12: target[index] = decodedString; target = result; index = 14; buffer = ""; mode = 13; continue mode;
                        case 13: target[index] = decodedString; target = result; index = 15; buffer = ""; mode = 14; continue mode;
                        case 14: target[index] = decodedString; target = result; index = 16; buffer = ""; mode = 15; continue mode;
                        case 15: target[index] = decodedString; target = result; index = 17; buffer = ""; mode = 16; continue mode;
                        case 16: target[index] = decodedString; target = result; index = 18; buffer = ""; mode = 17; continue mode;
                        case 17: target[index] = decodedString; target = result; index = 19; buffer = ""; mode = 18; continue mode;
                        case 18: target[index] = decodedString; target = result; index = 20; buffer = ""; mode = 19; continue mode;
                        case 19: target[index] = decodedString; target = result; index = 21; buffer = ""; mode = 20; continue mode;
                        case 20: target[index] = decodedString; target = result; index = 22; buffer = ""; mode = 21; continue mode;
                        case 21: target[index] = decodedString; target = result; index = 23; buffer = ""; mode = 22; continue mode;
                        case 22: target[index] = decodedString; target = result; index = 24; buffer = ""; mode = 23; continue mode;
                        case 23: target[index] = decodedString; target = result; index = 25; buffer = ""; mode = 24; continue mode;
                        case 24: target[index] = decodedString; target = result; index = 26; buffer = ""; mode = 25; continue mode;
                        case 25: target[index] = decodedString; target = result; index = 27; buffer = ""; mode = 26; continue mode;
                        case 26: target[index] = decodedString; target = result; index = 28; buffer = ""; mode = 27; continue mode;
                        case 27: target[index] = decodedString; target = result; index = 29; buffer = ""; mode = 28; continue mode;
                        case 28: target[index] = decodedString; target = result; index = 30; buffer = ""; mode = 29; continue mode;
                        case 29: target[index] = decodedString; target = result; index = 31; buffer = ""; mode = 30; continue mode;
                        case 30: target[index] = decodedString; target = result; index = 32; buffer = ""; mode = 31; continue mode;
                        case 31: target[index] = decodedString; target = result; index = 33; buffer = ""; mode = 32; continue mode;
                        case 32: target[index] = decodedString; target = result; index = 34; buffer = ""; mode = 33; continue mode;
                        case 33: target[index] = decodedString; target = result; index = 35; buffer = ""; mode = 34; continue mode;
                        case 34: target[index] = decodedString; target = result; index = 36; buffer = ""; mode = 35; continue mode;
                        case 35: target[index] = decodedString; target = result; index = 37; buffer = ""; mode = 36; continue mode;
                        // Assigning the static final field only here means encodedStrings is set
                        // exactly once, after every slot has been filled.
                        case 36: target[index] = decodedString; encodedStrings = result; break mode;
                        default: target[index] = decodedString; target = result; index = 1; buffer = ""; mode = 0; continue mode;
                    }
                } else {
                    hasNext = true;
                }
            }
        }
    }
}
