/*
 * Keeps Kerberos credentials in a cache file and moves them between that file and memory. The
 * static factories resolve a path, either canonical or default, and store it in the shared static
 * defaultName. They then either read an existing file through readFrom or write a header-only file
 * and read it back. Each instance holds a credential vector plus a list of configuration records,
 * and save() writes both back to defaultName. The lookup methods pick credentials by server name,
 * login flags or a realm test. getKrbCredentials combines the current credential with a
 * configuration record to attach a proxy credential.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.security.util.SecurityProperties;

/**
 * defaultName is assigned from static methods, so it is shared by every instance: the last factory
 * call decides which file any instance's save() overwrites and which file sync() deletes.
 */
public class CredentialsCache extends CCache implements CacheInterface {
    /**
     * Returns null when no path can be resolved, when the file does not exist, or when reading
     * fails with an IOException or KrbException. An unreadable cache therefore looks the same to
     * callers as an absent one.
     */
    public static CredentialsCache load(PrincipalName primaryPrincipal, String credentialsPath) {
        try {
            CredentialsCache result = new CredentialsCache();

            // An explicit path goes through toCanonicalPath, which yields null if neither the file
            // nor its parent directory exists.
            if (credentialsPath != null) {
                defaultName = toCanonicalPath(credentialsPath);
            } else {
                defaultName = defaultPath();

                if (Krb5Debug.on(0x0003))
                    new Krb5Debug(CredentialsCache.strings[0x0026] + Thread.currentThread().getName() + CredentialsCache.strings[0x0025]).out(0x0003, CredentialsCache.strings[0x0024] + defaultName);
            }

            // The path is checked before any stream is opened, so a missing file returns null
            // instead of raising FileNotFoundException.
            if (defaultName == null) return null;
            if (!(new File(defaultName)).exists()) {
                return null;
            }

            // The given principal is set before readFrom runs; with a null argument the field
            // keeps whatever value it already had.
            if (primaryPrincipal != null) result.primaryPrincipal = primaryPrincipal;

            // The stream is closed only after readFrom completes normally.
            CCacheInputStream is = new CCacheInputStream(new FileInputStream(defaultName));
            result.readFrom(is);

            is.close();
            return result;
        } catch (IOException e) {
            // Errors are printed to standard output only when debug level 0x0003 is on; otherwise
            // they are swallowed and null is returned.
            if (Krb5Debug.on(0x0003)) System.out.println(e);
        } catch (KrbException e) {
            if (Krb5Debug.on(0x0003)) System.out.println(e);
        }
        return null;
    }

    /**
     * Equivalent to load with no principal override and the path from defaultPath().
     */
    public static CredentialsCache loadDefault() {
        return CredentialsCache.load(null, null);
    }

    /**
     * Creates a new cache file at the given path holding only the primary
     * principal, then reads it back.
     *
     * @param filePath
     * @return new CredentialsCache if success, otherwise null if the path cannot
     * be resolved or on any writing or reading errors...
     */
    static CredentialsCache loadFile(PrincipalName primaryPrincipal, String filePath) {
        try {
            CredentialsCache newCache = new CredentialsCache();
            // A null result means the path could not be canonicalised, or that neither the file
            // nor its parent directory exists.
            defaultName = toCanonicalPath(filePath);
            if (defaultName == null)
                return null;

            // saveTo writes the header and immediately reads it back, so a failure in either
            // direction lands in the catch blocks below.
            newCache.saveTo(primaryPrincipal, defaultName);

            return newCache;
        }
        // File could not be written or read...
        catch (IOException e) {
            return null;
        }
        catch (KrbException e) {
            return null;
        }
    }

    /**
     * Unlike loadFile, the path is used without canonicalisation or a null check.
     */
    static CredentialsCache loadFromDefaultPath(PrincipalName primaryPrincipal) {
        try {
            CredentialsCache newCache = new CredentialsCache();
            defaultName = defaultPath();
            newCache.saveTo(primaryPrincipal, defaultName);

            return newCache;
        }
        // File could not be written or read...
        catch (IOException e) {
            return null;
        }
        catch (KrbException e) {
            return null;
        }
    }

    /**
     * Replaces credentials for the same service. A match needs the name components equal ignoring
     * case (via namesEqual) and the realm equal ignoring case. A matching entry is kept when the
     * new credential ends earlier. Otherwise the old entry is removed and the new one appended, so
     * replaced credentials move to the end of the vector.
     */
    @Override
    public void addCredential(Credential aCred) {
        int len = credentials.size();
        if (len == 0) {
            credentials.addElement(aCred);
            return;
        }

        boolean found = false;
        Credential tmp = null;

        // len is captured before the loop, so elements appended inside it are not counted in the
        // bound.
        for (int i = 0; i < len; i++) {
            tmp = credentials.elementAt(i);
            if (namesEqual(aCred.serverName.getNameStrings(), tmp.serverName.getNameStrings()) &&
                    aCred.serverName.getRealmString().equalsIgnoreCase(tmp.serverName.getRealmString())) {
                found = true;
                // End times are compared as epoch milliseconds. A new credential ending at 1000
                // against an existing one ending at 2000 leaves the existing entry in place,
                // though found is still set.
                if (aCred.endTime.getTime() < tmp.endTime.getTime()) {
                    continue;
                }

                if (Krb5Debug.on(0x0003))
                    new Krb5Debug(CredentialsCache.strings[0x0001] + Thread.currentThread().getName() + CredentialsCache.strings[0x0005]).out(0x0003, CredentialsCache.strings[0x0006]);

                credentials.removeElementAt(i);
                credentials.addElement(aCred);
            }
        }

        // Only a credential whose server matched nothing is appended here; a matched but
        // earlier-ending credential is not added at all.
        if (!found) {
            if (Krb5Debug.on(0x0003))
                new Krb5Debug(CredentialsCache.strings[0x0004] + Thread.currentThread().getName() + CredentialsCache.strings[0x0002]).out(0x0003, CredentialsCache.strings[0x0003]);

            credentials.addElement(aCred);
        }
    }

    @Override
    public PrincipalName getPrincipal() {
        return primaryPrincipal;
    }

    /**
     * FileOutputStream truncates defaultName, so the file is rewritten in this order: header,
     * every credential, then every configuration record. synchronized keeps concurrent save/saveTo
     * calls on the same instance from interleaving writes.
     */
    @Override
    public synchronized void save() throws java.io.IOException, Asn1Exception {
        CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(defaultName), version);
        cos.writeHeader(primaryPrincipal);

        // getCredentials returns null, not an empty array, when there are no credentials, hence
        // the check below.
        Credential[] creds = getCredentials();

        if (creds != null) {
            for (int i = 0; i < creds.length; i++) {
                cos.writeCredential(creds[i]);
            }
        }

        // Write cache entries
        for (CacheRecord entry : getEntries()) {
            // Each configuration record is written under the primary principal.
            cos.writeConfigEntry(primaryPrincipal, entry);
        }

        cos.close();
    }

    @Override
    public void load() throws IOException, KrbException {
        save();
    }

    /**
     * Names match only if they have the same number of components and each pair is equal ignoring
     * case, e.g. [HOST, a] and [host, A] match but [host] and [host, a] do not.
     */
    boolean namesEqual(String names1[], String names2[]) {
        if (names1.length != names2.length) return false;
        for (int i = 0; i < names1.length; i++)
            if (!names1[i].equalsIgnoreCase(names2[i]))
                return false;
        return true;
    }

    /**
     * Copies the vector into a fresh array, so callers can reorder the array without touching the
     * cache.
     */
    @Override
    public Credential[] getCredentials() {
        // An empty cache yields null rather than a zero-length array; every caller in this class
        // checks for that.
        if (credentials.isEmpty()) {
            return null;
        }
        Credential[] creds = new Credential[credentials.size()];
        for (int i = 0; i < credentials.size(); i++) {
            creds[i] = credentials.elementAt(i);
        }
        return creds;
    }

    /**
     * With no options, only the server name decides; otherwise a credential must match both the
     * server and the requested flags. The first match in vector order wins.
     */
    @Override
    public Credential acquire(LoginOptions options, PrincipalName server) {
        if (options == null) {
            return getCredentialsFor(server);
        }

        Credential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }

        for (int i = 0; i < creds.length; i++) {
            if (server.match(creds[i].serverName) &&
                    creds[i].flags.match(options)) {
                return creds[i];
            }
        }
        return null;
    }

    @Override
    public void addEntry(CacheRecord entry) {
        entries.add(entry);
    }

    /**
     * The returned list is a read-only view, so records added later through addEntry show up in
     * it.
     */
    @Override
    public List<CacheRecord> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * Returns the first credential, in vector order, whose server name matches; null if none
     * matches or the cache is empty.
     */
    @Override
    public Credential getCredentialsFor(PrincipalName server) {
        Credential[] creds = getCredentials();
        if (creds == null) return null;
        for (int i = 0; i < creds.length; i++) {
            if (server.match(creds[i].serverName)) {
                return creds[i];
            }
        }
        return null;
    }

    /**
     * Starts from the credential chosen by getCurrent. The name stored in a configuration record,
     * decoded as UTF-8, must equal that credential's client. A credential issued to the primary
     * principal for that name is then attached with setProxy. A security property selects the
     * mode, and the mode decides what happens when no proxy is attached.
     */
    @Override
    public Credentials getKrbCredentials() {
        Credential tgt = getCurrent();
        if (tgt == null) {
            return null;
        }
        Credentials c = tgt.toCredentials();

        // Without the configuration record, no mode is consulted and the plain credentials are
        // returned.
        CacheRecord confEntry = findEntry(CredentialsCache.strings[0x0009]);
        if (confEntry == null) {
            // No configuration entry in the cache: return the TGT credentials unchanged

            if (Krb5Debug.on(0x0003))
                new Krb5Debug(CredentialsCache.strings[0x000D] + Thread.currentThread().getName() + CredentialsCache.strings[0x0011]).out(0x0003, CredentialsCache.strings[0x001F]);

            return c;
        }

        // The mode comes from a security property, with a fixed default when unset.
        String mode = SecurityProperties.privilegedGetOverridable(CredentialsCache.strings[0x001A]);
        if (mode == null) {
            mode = CredentialsCache.strings[0x001B];
        }
        // When set, null is returned instead of the TGT credentials if no proxy could be applied
        boolean processProxy;
        // Three mode values are accepted: one returns the plain credentials at once, one falls
        // back to them on failure, and one yields null on failure.
        if (mode.equals(CredentialsCache.strings[0x0014])) {
            if (Krb5Debug.on(0x0003))
                new Krb5Debug(CredentialsCache.strings[0x000E] + Thread.currentThread().getName() + CredentialsCache.strings[0x0007]).out(0x0003, CredentialsCache.strings[0x0019]);

            return c;
        } else if (mode.equals(CredentialsCache.strings[0x000A])) {
            processProxy = false;
        } else if (mode.equals(CredentialsCache.strings[0x001C])) {
            processProxy = true;
        } else {
            // Any other property value is an unchecked error rather than a silent fallback.
            throw new RuntimeException(CredentialsCache.strings[0x0010]);
        }
        try {
            // The record's bytes are read as a principal name; a malformed name raises
            // KrbException and ends in the fallback at the end of the method.
            PrincipalName clientName = new PrincipalName(new String(confEntry.getData(), StandardCharsets.UTF_8));
            if (!c.getClient().equals(clientName)) {
                if (Krb5Debug.on(0x0003))
                    new Krb5Debug(CredentialsCache.strings[0x0017] + Thread.currentThread().getName() + CredentialsCache.strings[0x000B]).out(0x0003, CredentialsCache.strings[0x0016]);

                // A mismatched client follows the same rule as a missing proxy: null when
                // processProxy is set, else the plain credentials.
                return processProxy ? null : c;
            }
            PrincipalName pname = getPrincipal();
            Credential target = null;

            // First credential issued to the primary principal for the configured name
            for (Credential cred: getCredentials()) {
                if (cred.getClient().equals(pname) &&
                        cred.getServer().equals(clientName)) {
                    target = cred;
                    break;
                }
            }
            if (target != null) {
                if (Krb5Debug.on(0x0003))
                    new Krb5Debug(CredentialsCache.strings[0x000C] + Thread.currentThread().getName() + CredentialsCache.strings[0x0018]).out(0x0003, CredentialsCache.strings[0x001E]);
                // Only this branch returns credentials with a proxy attached.
                return c.setProxy(target.toCredentials());
            } else {
                if (Krb5Debug.on(0x0003))
                    new Krb5Debug(CredentialsCache.strings[0x0013] + Thread.currentThread().getName() + CredentialsCache.strings[0x001D]).out(0x0003, CredentialsCache.strings[0x0015]);
            }
        } catch (KrbException e) {
            if (Krb5Debug.on(0x0003))
                new Krb5Debug(CredentialsCache.strings[0x0012] + Thread.currentThread().getName() + CredentialsCache.strings[0x0008]).out(0x0003, CredentialsCache.strings[0x000F]);
        }
        // Reached when no proxy credential was found or parsing failed.
        return processProxy ? null : c;
    }

    /**
     * Scans from the last credential backwards, so the most recently added qualifying entry wins.
     * An entry qualifies when its server name string starts with a fixed prefix and its second
     * name component equals its realm exactly, with case counted.
     */
    @Override
    public Credential getCurrent() {
        Credential creds[] = getCredentials();
        if (creds == null) {
            return null;
        }
        for (int i = creds.length - 1; i >= 0; i--) {
            if (creds[i].serverName.toString().startsWith(CredentialsCache.strings[0x0000])) {
                String[] comps = creds[i].serverName.getNameStrings();
                if (comps[1].equals(creds[i].serverName.getRealm().toString())) {
                    return creds[i];
                }
            }
        }
        return null;
    }

    /**
     * The in-memory fields are cleared before any check, so the instance is emptied even when the
     * file is kept.
     */
    @Override
    public void sync() {
        credentials = null;
        primaryPrincipal = null;
        // Delete credentials cache file
        String name = (String) java.security.AccessController.doPrivileged(new EnvCacheNameAction(this));
        // The file is removed only when the value from EnvCacheNameAction starts with a fixed
        // prefix. The file deleted is defaultName, not that value.
        if (name == null || !name.startsWith(CredentialsCache.strings[0x0021])) {
            return;
        }

        File file = new File(defaultName);
        if (!file.exists())
            return;
        // The result of delete is not checked, so a failed deletion is still logged as done.
        file.delete();

        if (Krb5Debug.on(0x0003))
            new Krb5Debug(CredentialsCache.strings[0x0022] + Thread.currentThread().getName() + CredentialsCache.strings[0x0023]).out(0x0003, CredentialsCache.strings[0x0020] + defaultName);
    }

    boolean fileExists(String filename) {
        boolean rc = false;

        File file = new File(filename);
        if (file.exists())
            rc = true;

        return rc;
    }

    /**
     * Uses the value from UserNameAction, canonicalised, when that resolves. Otherwise it builds
     * dir + separator + fileName + suffix. dir comes from UserDirAction or else TmpDirAction, and
     * suffix from UserHomeAction. For example, dir /d, a fileName of F and a suffix of S give
     * /d/FS.
     */
    public static String defaultPath() {
        String fileName = CredentialsCache.strings[0x0027];
        String user = (String) java.security.AccessController.doPrivileged(new com.ibm.security.krb5.internal.ccache.UserNameAction());
        if (user != null) {
            // Canonicalisation turns the value into null when neither it nor its parent directory
            // exists, which triggers the fallback below.
            user = toCanonicalPath(user);
        }

        if (user == null) {
            String suffix = (String) java.security.AccessController.doPrivileged(new com.ibm.security.krb5.internal.ccache.UserHomeAction());
            String dir = (String) java.security.AccessController.doPrivileged(new com.ibm.security.krb5.internal.ccache.UserDirAction());
            if (dir == null) {
                dir = (String) java.security.AccessController.doPrivileged(new com.ibm.security.krb5.internal.ccache.TmpDirAction());
            }
            if (suffix != null) {
                // The empty literal has no effect; fileName and suffix are joined directly.
                user = dir + File.separator + fileName + "" + suffix;
            } else {
                user = dir + File.separator + fileName;
            }

        }

        if (Krb5Debug.on(0x0003))
            new Krb5Debug(CredentialsCache.strings[0x002A] + Thread.currentThread().getName() + CredentialsCache.strings[0x0028]).out(0x0003, CredentialsCache.strings[0x0029] + user);

        return user;
    }

    /**
     * Accepts an existing path, or a path whose parent directory exists so a new file can be
     * created there. Everything else, including an IOException from getCanonicalPath, gives null.
     */
    static String toCanonicalPath(String path) {
        String canonicalPath = null;

        if (path == null) {
            return null;
        }

        try {

            canonicalPath = new File(path).getCanonicalPath();
            // Accept an existing file or a new file in an existing directory
            if (!new File(canonicalPath).exists()) {
                // For /a/b/new with /a/b a directory, the canonical path is returned although the
                // file does not exist yet.
                if (new File(new File(canonicalPath).getParent()).isDirectory()) {
                    return canonicalPath;
                }
                canonicalPath = null;
            }
        } catch (IOException e) {
            canonicalPath = null;
        }

        return canonicalPath;

    }

    /**
     * Saves a Kerberos CredentialsCache...
     *
     * @param filePath
     */
    public synchronized void saveTo(PrincipalName primaryPrincipal, String filePath) throws java.io.IOException, KrbException {
        this.primaryPrincipal = primaryPrincipal;
        // The version field is set before the stream is built, so this and later save() calls
        // write with that version.
        version = 0x0503;

        CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(filePath), version);
        cos.writeHeader(this.primaryPrincipal);

        cos.close();
        
        // The header-only file is read back so the object is populated from what was actually
        // written.
        CCacheInputStream cis = new CCacheInputStream(new FileInputStream(filePath));
        readFrom(cis);
        cis.close();
    }

    // XORs each character with a key that repeats every five characters
    private static String toStr(String encoded) {
        char[] chars = encoded.toCharArray();
        int pos = 0;
        if (chars.length > 0) do {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
            pos++;
        } while (pos < chars.length);
        // The decoded result is interned, so equal entries share one String instance.
        return new String(chars).intern();
    }

    /**
     * Indexed by the hex constants used in this class for debug text, the configuration record
     * name, property keys and values, and name prefixes. Each entry is computed once through toStr
     * when the class initialises.
     */
    static private final String[] strings = new String[]{
            /* 0000 */ CredentialsCache.toStr(""),
            /* 0001 */ CredentialsCache.toStr(""),
            /* 0002 */ CredentialsCache.toStr(""),
            /* 0003 */ CredentialsCache.toStr(""),
            /* 0004 */ CredentialsCache.toStr(""),
            /* 0005 */ CredentialsCache.toStr(""),
            /* 0006 */ CredentialsCache.toStr(""),
            /* 0007 */ CredentialsCache.toStr(""),
            /* 0008 */ CredentialsCache.toStr(""),
            /* 0009 */ CredentialsCache.toStr(""),
            /* 0010 */ CredentialsCache.toStr(""),
            /* 0011 */ CredentialsCache.toStr(""),
            /* 0012 */ CredentialsCache.toStr(""),
            /* 0013 */ CredentialsCache.toStr(""),
            /* 0014 */ CredentialsCache.toStr(""),
            /* 0015 */ CredentialsCache.toStr(""),
            /* 0016 */ CredentialsCache.toStr(""),
            /* 0017 */ CredentialsCache.toStr(""),
            /* 0018 */ CredentialsCache.toStr(""),
            /* 0019 */ CredentialsCache.toStr(""),
            /* 0020 */ CredentialsCache.toStr(""),
            /* 0021 */ CredentialsCache.toStr(""),
            /* 0022 */ CredentialsCache.toStr(""),
            /* 0023 */ CredentialsCache.toStr(""),
            /* 0024 */ CredentialsCache.toStr(""),
            /* 0025 */ CredentialsCache.toStr(""),
            /* 0026 */ CredentialsCache.toStr(""),
            /* 0027 */ CredentialsCache.toStr(""),
            /* 0028 */ CredentialsCache.toStr(""),
            /* 0029 */ CredentialsCache.toStr(""),
            /* 0030 */ CredentialsCache.toStr(""),
            /* 0031 */ CredentialsCache.toStr(""),
            /* 0032 */ CredentialsCache.toStr(""),
            /* 0033 */ CredentialsCache.toStr(""),
            /* 0034 */ CredentialsCache.toStr(""),
            /* 0035 */ CredentialsCache.toStr(""),
            /* 0036 */ CredentialsCache.toStr(""),
            /* 0037 */ CredentialsCache.toStr(""),
            /* 0038 */ CredentialsCache.toStr(""),
            /* 0039 */ CredentialsCache.toStr(""),
            /* 0040 */ CredentialsCache.toStr(""),
            /* 0041 */ CredentialsCache.toStr(""),
            /* 0042 */ CredentialsCache.toStr("")};
    /**
     * Configuration records in insertion order; save() writes them after the credentials.
     */
    private List<CacheRecord> entries = new ArrayList<>();
}
