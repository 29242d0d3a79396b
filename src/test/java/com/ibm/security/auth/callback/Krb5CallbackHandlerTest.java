/*
 * Runs Krb5CallbackHandler with the standard streams swapped for in-memory ones. It checks the
 * answers read into the name, password and text callbacks, the text printed, and that an
 * unsupported callback is refused. The original streams are put back in finally before any
 * assertion runs, so a failure cannot leave the JVM on the test streams.
 */
package com.ibm.security.auth.callback;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.LanguageCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.Test;

class Krb5CallbackHandlerTest {

    /** Standard input as a console gives it: one line per read. */
    static class ConsoleInput extends ByteArrayInputStream {
        ConsoleInput(String lines) {
            super(lines.getBytes());
        }

        /**
         * Copies at most one line per call and stops just after a newline. With "alice\nsecret\n"
         * the first call returns 6 bytes for "alice\n" and the next call begins at "secret", so a
         * buffering reader cannot swallow later answers; -1 comes only when no byte is left.
         */
        @Override
        public synchronized int read(byte[] b, int off, int len) {
            int n = 0;
            while (n < len && pos < count && (n == 0 || b[off + n - 1] != '\n')) {
                b[off + n++] = buf[pos++];
            }
            return n == 0 ? -1 : n;
        }

        /**
         * Reports nothing ready, so no caller is told that more input waits beyond what the
         * current read returns.
         */
        @Override
        public synchronized int available() {
            return 0;
        }
    }

    @Test
    void consoleAnswersFillNamePasswordAndText() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        NameCallback name = new NameCallback("Name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        TextInputCallback text = new TextInputCallback("Renew? ");
        try {
            System.setIn(new ConsoleInput("alice\nsecret\nyes\n"));
            System.setOut(new PrintStream(shown, true));
            System.setErr(new PrintStream(shown, true));
            // The warning callback comes last, yet the expected output shows its text ahead of the
            // three prompts.
            new Krb5CallbackHandler().handle(new Callback[] {name, password, text,
                    new TextOutputCallback(TextOutputCallback.WARNING, "expires soon")});
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals("alice", name.getName());
        assertArrayEquals("secret".toCharArray(), password.getPassword());
        assertEquals("yes", text.getText());
        // the message's title key is in the empty table: the title is empty
        assertEquals(" expires soon\n\nName: Password: Renew? ", shown.toString());
    }

    @Test
    void unknownCallbackIsRefused() {
        Callback language = new LanguageCallback();
        UnsupportedCallbackException e = assertThrows(UnsupportedCallbackException.class,
                () -> new Krb5CallbackHandler().handle(new Callback[] {language}));
        // The exception carries the very callback it refused.
        assertSame(language, e.getCallback());
    }
}
