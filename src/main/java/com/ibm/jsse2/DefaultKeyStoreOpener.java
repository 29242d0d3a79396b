/*
 * Opens a stream on the stored key store path as a PrivilegedExceptionAction; any error from
 * FileInputStream, such as a missing file, propagates out of run().
 */
package com.ibm.jsse2;

import java.io.FileInputStream;
import java.security.PrivilegedExceptionAction;

final class DefaultKeyStoreOpener implements PrivilegedExceptionAction<FileInputStream> {
    final String defaultKeyStore;

    DefaultKeyStoreOpener(String defaultKeyStore) {
        this.defaultKeyStore = defaultKeyStore;
    }

    @Override
    public FileInputStream run() throws Exception {
        return new FileInputStream(this.defaultKeyStore);
    }
}
