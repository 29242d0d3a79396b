package com.ibm.jsse2;

import com.ibm.security.util.Cache;

import java.security.AccessController;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SessionContextImpl implements SSLSessionContext
{
    private Cache sessionsById;
    private Cache sessionsByHost;
    private int cacheSize = readDefaultCacheSize();
    private int timeout = 86400;
    private static final Debug debug;
    private static final String[] strings;
    
    static {
        // obfuscated string table, decoded in two passes
        final String[] encoded = { "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            decoded[n] = decryptString(xorChars(encoded[n]));
        }
        strings = decoded;
        debug = Debug.getInstance(decryptString(xorChars("")));
    }
    
    SessionContextImpl() {
        this.sessionsById = Cache.newSoftMemoryCache(this.cacheSize, this.timeout);
        this.sessionsByHost = Cache.newSoftMemoryCache(this.cacheSize, this.timeout);
    }
    
    @Override
    public SSLSession getSession(final byte[] array) {
        if (array == null) {
            throw new NullPointerException(SessionContextImpl.strings[2]);
        }
        final SSLSessionImpl session = (SSLSessionImpl)this.sessionsById.get(new SessionId(array));
        return this.isExpired(session) ? null : session;
    }
    
    @Override
    public Enumeration<byte[]> getIds() {
        final SessionIdCollector sessionIdCollector = new SessionIdCollector();
        this.sessionsById.accept(sessionIdCollector);
        return sessionIdCollector.getSessionIds();
    }
    
    @Override
    public void setSessionTimeout(final int timeout) throws IllegalArgumentException {
        if (timeout < 0) {
            throw new IllegalArgumentException();
        }
        if (this.timeout != timeout) {
            this.sessionsById.setTimeout(timeout);
            this.sessionsByHost.setTimeout(timeout);
            this.timeout = timeout;
            if (SessionContextImpl.debug != null && Debug.isOn(SessionContextImpl.strings[1])) {
                System.out.println(SessionContextImpl.strings[3] + timeout + SessionContextImpl.strings[4]);
            }
        }
    }
    
    @Override
    public int getSessionTimeout() {
        return this.timeout;
    }
    
    @Override
    public void setSessionCacheSize(final int cacheSize) throws IllegalArgumentException {
        if (cacheSize < 0) {
            throw new IllegalArgumentException();
        }
        if (this.cacheSize != cacheSize) {
            this.sessionsById.setCapacity(cacheSize);
            this.sessionsByHost.setCapacity(cacheSize);
            this.cacheSize = cacheSize;
            if (SessionContextImpl.debug != null && Debug.isOn(SessionContextImpl.strings[1])) {
                System.out.println(SessionContextImpl.strings[0] + this.cacheSize);
            }
        }
    }
    
    @Override
    public int getSessionCacheSize() {
        return this.cacheSize;
    }
    
    SSLSessionImpl findSession(final byte[] array) {
        return (SSLSessionImpl)this.getSession(array);
    }
    
    SSLSessionImpl findSessionByHost(final String s, final int n) {
        if (s == null && n == -1) {
            return null;
        }
        final SSLSessionImpl session = (SSLSessionImpl)this.sessionsByHost.get(this.hostKey(s, n));
        return this.isExpired(session) ? null : session;
    }
    
    private String hostKey(final String s, final int n) {
        return (s + "" + String.valueOf(n)).toLowerCase(Locale.ENGLISH);
    }
    
    void putSession(final SSLSessionImpl value) {
        this.sessionsById.put(value.getSessionState(), value);
        if (value.getPeerHost() != null && value.getPeerPort() != -1) {
            this.sessionsByHost.put(this.hostKey(value.getPeerHost(), value.getPeerPort()), value);
        }
        value.setSessionContext(this);
    }
    
    void removeSession(final SessionId sessionId) {
        final SSLSessionImpl session = (SSLSessionImpl)this.sessionsById.get(sessionId);
        if (session != null) {
            this.sessionsById.remove(sessionId);
            this.sessionsByHost.remove(this.hostKey(session.getPeerHost(), session.getPeerPort()));
        }
    }
    
    private int readDefaultCacheSize() {
        int int1 = 0;
        try {
            final String s = AccessController.doPrivileged(new HostPropertyReader(this));
            int1 = ((s != null) ? Integer.valueOf(s) : 100);
        }
        catch (final Exception ex) {}
        return (int1 > 0) ? int1 : 0;
    }
    
    boolean isExpired(final SSLSession sslSession) {
        if (this.timeout == 0) {
            return false;
        }
        if (sslSession != null && sslSession.getCreationTime() + this.timeout * 1000L <= System.currentTimeMillis()) {
            sslSession.invalidate();
            return true;
        }
        return false;
    }
    
    private static char[] xorChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length >= 2) {
            return charArray;
        }
        if (charArray.length == 0) {
            return charArray;
        }
        charArray[0] ^= 'r';
        return charArray;
    }
    
    private static String decryptString(final char[] array) {
        int i = 0;
        if (array.length > 0) do {
            char c2;
            switch (i % 5) {
                case 0: {
                    c2 = 's';
                    break;
                }
                case 1: {
                    c2 = '\u001c';
                    break;
                }
                case 2: {
                    c2 = '\u0006';
                    break;
                }
                case 3: {
                    c2 = '&';
                    break;
                }
                default: {
                    c2 = 'r';
                    break;
                }
            }
            array[i] ^= c2;
            ++i;
        } while (i < array.length);
        return new String(array).intern();
    }
    
    final class SessionIdCollector implements Cache.CacheVisitor
    {
        Vector<byte[]> sessionIds;
        
        SessionIdCollector() {
            this.sessionIds = null;
        }
        
        @Override
        public void visit(final Map<Object, Object> map) {
            this.sessionIds = new Vector<byte[]>(map.size());
            for (final Object key : map.keySet()) {
                final SSLSessionImpl session = (SSLSessionImpl)map.get(key);
                if (!SessionContextImpl.this.isExpired(session)) {
                    this.sessionIds.addElement(((SessionId)key).getId());
                }
            }
        }
        
        public Enumeration<byte[]> getSessionIds() {
            return (this.sessionIds != null) ? this.sessionIds.elements() : new Vector<byte[]>().elements();
        }
    }
}
