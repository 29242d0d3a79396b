// Replacement for the outside session cache: the JDK's sun.security.util.Cache does the work.
package com.ibm.security.util;

import java.util.Map;

public final class Cache {

    private final sun.security.util.Cache<Object, Object> cache;

    private Cache(sun.security.util.Cache<Object, Object> cache) {
        this.cache = cache;
    }

    /** A cache of soft references with the given capacity (0: unbounded) and timeout in seconds (0: none). */
    public static Cache newSoftMemoryCache(int size, int timeout) {
        return new Cache(sun.security.util.Cache.newSoftMemoryCache(size, timeout));
    }

    public Object get(Object key) {
        return cache.get(key);
    }

    public void put(Object key, Object value) {
        cache.put(key, value);
    }

    public void remove(Object key) {
        cache.remove(key);
    }

    public void setCapacity(int size) {
        cache.setCapacity(size);
    }

    public void setTimeout(int timeout) {
        cache.setTimeout(timeout);
    }

    /** Hands the visitor a copy of the live entries. */
    public void accept(CacheVisitor visitor) {
        cache.accept(visitor::visit);
    }

    public interface CacheVisitor {
        void visit(Map<Object, Object> map);
    }
}
