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
    public SSLSession getSession(final byte[] sessionId) {
        if (sessionId == null) {
            throw new NullPointerException(SessionContextImpl.strings[2]);
        }
        final SSLSessionImpl session = (SSLSessionImpl)this.sessionsById.get(new SessionId(sessionId));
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
    
    SSLSessionImpl findSession(final byte[] sessionId) {
        return (SSLSessionImpl)this.getSession(sessionId);
    }
    
    SSLSessionImpl findSessionByHost(final String host, final int port) {
        if (host == null && port == -1) {
            return null;
        }
        final SSLSessionImpl session = (SSLSessionImpl)this.sessionsByHost.get(this.hostKey(host, port));
        return this.isExpired(session) ? null : session;
    }
    
    private String hostKey(final String host, final int port) {
        return (host + "" + String.valueOf(port)).toLowerCase(Locale.ENGLISH);
    }
    
    void putSession(final SSLSessionImpl session) {
        this.sessionsById.put(session.getSessionId(), session);
        if (session.getPeerHost() != null && session.getPeerPort() != -1) {
            this.sessionsByHost.put(this.hostKey(session.getPeerHost(), session.getPeerPort()), session);
        }
        session.setSessionContext(this);
    }
    
    void removeSession(final SessionId sessionId) {
        final SSLSessionImpl session = (SSLSessionImpl)this.sessionsById.get(sessionId);
        if (session != null) {
            this.sessionsById.remove(sessionId);
            this.sessionsByHost.remove(this.hostKey(session.getPeerHost(), session.getPeerPort()));
        }
    }
    
    private int readDefaultCacheSize() {
        int size = 0;
        try {
            final String property = AccessController.doPrivileged(new HostPropertyReader(this));
            size = ((property != null) ? Integer.valueOf(property) : 100);
        }
        catch (final Exception ex) {}
        return (size > 0) ? size : 0;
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
    
    private static char[] xorChars(final String encoded) {
        final char[] charArray = encoded.toCharArray();
        if (charArray.length >= 2) {
            return charArray;
        }
        if (charArray.length == 0) {
            return charArray;
        }
        charArray[0] ^= 'r';
        return charArray;
    }
    
    private static String decryptString(final char[] chars) {
        int i = 0;
        if (chars.length > 0) do {
            char mask;
            switch (i % 5) {
                case 0: {
                    mask = 's';
                    break;
                }
                case 1: {
                    mask = '\u001c';
                    break;
                }
                case 2: {
                    mask = '\u0006';
                    break;
                }
                case 3: {
                    mask = '&';
                    break;
                }
                default: {
                    mask = 'r';
                    break;
                }
            }
            chars[i] ^= mask;
            ++i;
        } while (i < chars.length);
        return new String(chars).intern();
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
