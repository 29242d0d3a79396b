/*
 * Checks whether the given file exists inside a privileged action and returns the answer boxed as
 * a Boolean.
 */
package com.ibm.jsse2;

import java.io.File;
import java.security.PrivilegedAction;

final class FileExistsAction implements PrivilegedAction<Boolean> {

    private final File file;

    FileExistsAction(File f) {
        file = f;
    }

    @Override
    public Boolean run() {
        return Boolean.valueOf(file.exists());
    }
}
