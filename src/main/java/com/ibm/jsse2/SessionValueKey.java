package com.ibm.jsse2;

/*
 * Key of an application value bound to a session: the name, together with
 * the security context of the code that bound it, so that code in one
 * context does not see the values of another.
 */
final class SessionValueKey {

    private static final Object NO_SECURITY_CONTEXT = new Object();

    private final String name;
    private final Object namespace;

    SessionValueKey(String name) {
        this.name = name;
        this.namespace = currentNamespace();
    }

    /*
     * The security context of the caller, or one shared object when no
     * security manager is installed.
     */
    @SuppressWarnings("removal")
    static Object currentNamespace() {
        SecurityManager sm = System.getSecurityManager();
        return (sm != null) ? sm.getSecurityContext() : NO_SECURITY_CONTEXT;
    }

    String getName() {
        return name;
    }

    Object getNamespace() {
        return namespace;
    }

    @Override
    public int hashCode() {
        return name.hashCode() ^ namespace.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof SessionValueKey)
                && name.equals(((SessionValueKey) o).name)
                && namespace.equals(((SessionValueKey) o).namespace);
    }
}
