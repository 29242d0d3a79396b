/*
 * Answers JAAS login callbacks on the console. A first pass over the array sorts the callbacks:
 * text output is printed at once with a localized title chosen by message type, input callbacks
 * are set aside, and any other kind throws. A second stage then prompts on standard error and
 * reads standard input in a fixed order: name, then password, then free text. The resource keys
 * for the titles are decoded once, when the class loads, and shared by every call.
 */
package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.util.Password;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class Krb5CallbackHandler implements CallbackHandler {

    /**
     * Index 2 is used for information, 3 for warning, 1 for error and 0 for any other message
     * type.
     */
    private static final String[] messageKeys;

    static {
        // XOR-decode the embedded resource keys with a repeating five-value key
        String[] encoded = { "", "", "", "" };
        String[] msgKeys = new String[4];
        for (int n = 0; n < encoded.length; n++) {
            char[] cs = encoded[n].toCharArray();
            for (int j = 0; j < cs.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 19;
                        break;
                    case 1:
                        key = 123;
                        break;
                    case 2:
                        key = 57;
                        break;
                    case 3:
                        key = 105;
                        break;
                    default:
                        key = 8;
                        break;
                }
                cs[j] = (char) (cs[j] ^ key);
            }
            msgKeys[n] = new String(cs).intern();
        }
        messageKeys = msgKeys;
    }


    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

        // A null array returns at once; an empty one passes through both stages without printing
        // or reading anything.
        if (callbacks == null) {
            return;
        }

        NameCallback nameCallback = null;
        PasswordCallback passwordCallback = null;
        TextInputCallback textInputCallback = null;

        PropertyResource pr = PropertyResource.getGeneralInstance();

        // Only the last callback of each input kind is kept, so earlier ones of that kind get no
        // answer. Output prints during this pass, before any prompt. An unsupported callback
        // throws partway through, after earlier output has printed and before any input is read.
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                nameCallback = (NameCallback) callbacks[i];
            } else if (callbacks[i] instanceof PasswordCallback) {
                passwordCallback = (PasswordCallback) callbacks[i];
            } else if (callbacks[i] instanceof TextInputCallback) {
                textInputCallback = (TextInputCallback) callbacks[i];
            } else if (callbacks[i] instanceof TextOutputCallback) {
                TextOutputCallback tc = (TextOutputCallback) callbacks[i];
                String title;
                switch (tc.getMessageType()) {
                case TextOutputCallback.INFORMATION:
                    title = pr.getString(messageKeys[2]);
                    break;
                case TextOutputCallback.WARNING:
                    title = pr.getString(messageKeys[3]);
                    break;
                case TextOutputCallback.ERROR:
                    title = pr.getString(messageKeys[1]);
                    break;
                default:
                    title = pr.getString(messageKeys[0]);
                }

                // The first lookup's result is itself used as a key, and the second lookup's
                // result is what gets printed.
                title = pr.getString(title);
                System.out.println(title + " " + tc.getMessage() + "\n");
                System.out.flush();
            } else {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }

        if (nameCallback != null) {
            // The prompt is flushed before the read blocks, so it shows on screen first.
            System.err.print(nameCallback.getPrompt());
            System.err.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            // readLine returns null at end of stream, in which case the name is set to null.
            nameCallback.setName(reader.readLine());
        }

        if (passwordCallback != null) {
            System.err.print(passwordCallback.getPrompt());
            System.err.flush();
            char[] password = Password.readPassword(System.in);
            // A null result leaves the callback's password unset.
            if (password != null) {
                passwordCallback.setPassword(password);
            }
        }

        // Free text is read last, after the name and password prompts.
        if (textInputCallback != null) {
            System.err.print(textInputCallback.getPrompt());
            System.err.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            textInputCallback.setText(reader.readLine());
        }

    }
}
