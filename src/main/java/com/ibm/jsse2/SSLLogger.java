/*
 * Provides debug logging for the SSL package, writing records straight to standard output. The
 * static initializer builds a string table, reads a system property named by one entry, and from
 * it sets the filter, the output sink and the isOn flag. Callers test isOn or isOn(option), then
 * call a level method; log passes the pre-formatted parameters to LogSink, which has LogFormatter
 * build the full record and writes its bytes. LogFormatter renders each parameter by type:
 * throwables as stack traces, X.509 certificates as field blocks, streams, buffers and byte arrays
 * as hex dumps, map entries as name-value text. All state is static and set once at class load.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.Extension;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import sun.security.action.GetPropertyAction;

/**
 * Utilities mainly used for debug and logging.
 */
public final class SSLLogger {

    /**
     * Sink that every record goes to; null when the property is absent or empty, and then log
     * returns before any formatting work.
     */
    private static LogSink logger;
    /**
     * Lower-cased property value consulted by isOn(String); null makes every option test false.
     */
    private static String debugFilter;
    /**
     * True whenever the property is present at all, even when its value is empty and no sink
     * exists.
     */
    public static boolean isOn = false;
    /**
     * When set, output and stack traces are turned into bytes or text with the platform default
     * charset instead of a named one.
     */
    private static boolean rawOutput = false;
    /**
     * Fixed-position string table filled once by the static initializer; every lookup in this
     * class uses a constant index into it.
     */
    private static final String[] messages;

    static {
        // The message table is stored encoded in two blobs. Every further chunk
        // of a blob is preceded by its length character; each chunk is XOR-decoded.
        int[] mask = {118, 99, 49, 110, 7, 93, 70};
        // Sized for every entry either blob can yield; prefilling means slots the loop never
        // reaches hold a non-null string.
        String[] decoded = new String[36];
        Arrays.fill(decoded, "");
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        int chunkLength = 36;
        int key = 27;
        boolean lastBlob = false;
        int position = -1;
        // Each pass skips the length character at position, decodes the next chunkLength
        // characters, stores them, then reads the following length character.
        while (blobLength > 0) {
            position++;
            char[] chars = blob.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                // The index cycles through the seven mask values, so character 9 uses mask[2];
                // because XOR undoes itself, the same step would also encode.
                chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
                index++;
            } while (index < chars.length);
            // Interning lets equal entries share one instance, though the code compares them with
            // equals and contains rather than by reference.
            decoded[count++] = new String(chars).intern();
            // Moves position onto the length character of the next chunk, which the next pass's
            // increment then steps over.
            position += chunkLength;
            if (position < blobLength) {
                chunkLength = blob.charAt(position);
            } else if (!lastBlob) {
                blob = "";
                blobLength = "".length();
                chunkLength = 48;
                key = 62;
                position = -1;
                lastBlob = true;
            } else {
                // Both blobs are exhausted.
                break;
            }
        }
        messages = decoded;

        // The privileged read lets the property be fetched even when a security manager would
        // otherwise deny it to the calling code.
        String property = GetPropertyAction.privilegedGetProperty(messages[29]);
        if (property != null) {
            if (!property.isEmpty()) {
                // The English locale keeps the lower-casing independent of the default locale, so
                // the filter compares the same way everywhere.
                debugFilter = property.toLowerCase(Locale.ENGLISH);
                if (debugFilter.equals(messages[18])) {
                    // Runs during class initialisation, so loading this class with that property
                    // value ends the process.
                    printHelpAndExit();
                }
                // Gets the property as given, not lower-cased; LogSink does its own case folding
                // when it reads its options.
                logger = new LogSink(messages[12], property);
            } else {
                // An empty value still turns isOn on below, but with no filter or sink,
                // isOn(String) is false and every log call is dropped.
                debugFilter = null;
                logger = null;
            }
            isOn = true;
        } else {
            debugFilter = null;
            logger = null;
            isOn = false;
        }
        // Decided once at load time from another property, so it applies to every sink and every
        // stack trace formatted later.
        rawOutput = System.getProperty(messages[14]).contains(messages[35]);
    }

    /**
     * Prints the help text from the table entry by entry, blank lines separating groups, and then
     * terminates the JVM with status 0.
     */
    private static void printHelpAndExit() {
        System.out.println();
        System.out.println(SSLLogger.messages[15]);
        System.out.println(SSLLogger.messages[21]);
        System.out.println();
        System.out.println(SSLLogger.messages[22]);
        System.out.println(SSLLogger.messages[6]);
        System.out.println(SSLLogger.messages[0]);
        System.out.println();
        System.out.println(SSLLogger.messages[31]);
        System.out.println(SSLLogger.messages[1]);
        System.out.println(SSLLogger.messages[23]);
        System.out.println(SSLLogger.messages[9]);
        System.out.println(SSLLogger.messages[3]);
        System.out.println(SSLLogger.messages[7]);
        System.out.println(SSLLogger.messages[10]);
        System.out.println(SSLLogger.messages[33]);
        System.out.println(SSLLogger.messages[19]);
        System.out.println(SSLLogger.messages[30]);
        System.out.println(SSLLogger.messages[4]);
        System.out.println(SSLLogger.messages[27]);
        System.out.println();
        System.out.println(SSLLogger.messages[32]);
        System.out.println(SSLLogger.messages[34]);
        System.out.println(SSLLogger.messages[13]);
        System.out.println();
        System.out.println(SSLLogger.messages[28]);
        System.out.println(SSLLogger.messages[24]);
        System.out.println(SSLLogger.messages[20]);
        System.out.println();

        System.exit(0);
    }

    /**
     * Every piece of the option string has to match the filter; the first piece that fails makes
     * the whole answer false.
     */
    public static boolean isOn(String option) {
        if (debugFilter == null) {
            return false;
        }
        if (debugFilter.isEmpty()) {
            return true;
        }
        String[] debugOpts = option.split("");
        for (String debugOpt : debugOpts) {
            if (!matchesFilter(debugOpt.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The option is lower-cased so it compares case-insensitively against the filter, which was
     * lower-cased when it was read.
     */
    private static boolean matchesFilter(String option) {
        option = option.toLowerCase(Locale.ENGLISH);
        // Either of these entries anywhere in the filter matches every option.
        if (debugFilter.contains(SSLLogger.messages[11]) || debugFilter.contains(SSLLogger.messages[26])) {
            return true;
        }
        int sslPosition = debugFilter.indexOf(SSLLogger.messages[16]);
        // Because && binds tighter than ||, the last test stands alone: any option found as a
        // substring of the filter matches, even inside a longer word, while the first group needs
        // entry 16 followed later by entry 8 and the option to be none of three excluded entries.
        return sslPosition != -1 && debugFilter.indexOf(SSLLogger.messages[8], sslPosition) != -1 && !option.equals(SSLLogger.messages[2]) && !option.equals(SSLLogger.messages[5]) && !option.equals(SSLLogger.messages[25]) || debugFilter.contains(option);
    }

    public static void severe(final String msg, final Object... params) {
        log(Level.SEVERE, msg, params);
    }

    public static void warning(final String msg, final Object... params) {
        log(Level.WARNING, msg, params);
    }

    public static void info(final String msg, final Object... params) {
        log(Level.INFO, msg, params);
    }

    public static void fine(final String msg, final Object... params) {
        log(Level.FINE, msg, params);
    }

    public static void finer(final String msg, final Object... params) {
        log(Level.FINER, msg, params);
    }

    /**
     * Passes Level.ALL rather than FINEST; the sink treats every level except OFF alike, so only
     * the level name printed in the record changes.
     */
    public static void finest(final String msg, final Object... params) {
        log(Level.ALL, msg, params);
    }

    /**
     * Parameters are formatted here into one string that becomes the record's sole parameter, so
     * LogFormatter formats them only once more as plain text.
     */
    private static void log(Level level, String msg, Object... params) {
        if (logger == null) {
            return;
        }

        // Don't log if level is not loggable (disabled).
        if (!logger.isLoggable(level)) {
            return;
        }

        // In case of no parameters we should assume, that no
        // formatting of parameters is necessary.
        if (params == null || params.length == 0) {
            // The cast selects the varargs overload with a one-element array holding null, which
            // formatRecord treats as having no parameters and formats with the plain pattern.
            logger.log(level, msg, (Object) null);
            return;
        }
        try {
            // Default format uses all parameters.
            String formatted = LogFormatter.formatValues(params);
            // A non-null parameter whose toString is reached throws here; the exception is
            // swallowed and the whole message is dropped, not just that parameter.
            logger.log(level, msg, formatted);
        } catch (Exception e) {
            // Formatting failures are ignored.
        }
    }

    /**
     * Same parameter formatting as log, but on failure it returns table entry 17 followed by the
     * exception message instead of dropping the result.
     */
    static String formatArguments(Object... params) {
        String formatted = null;
        try {
            formatted = LogFormatter.formatValues(params);
        } catch (Exception e) {
            formatted = SSLLogger.messages[17] + e.getMessage();
        }
        return formatted;
    }

    /**
     * Output end of the logger: holds a name and a layout choice, accepts every level except OFF,
     * and writes each formatted record directly to System.out.
     */
    private static class LogSink {

        private final String loggerName;
        /**
         * Chosen once from the options given at construction; it selects between the compact and
         * full patterns in LogFormatter.
         */
        private final boolean useCompactFormat;
        private static final String[] charsets;

        static {
            // Encoded string table; every further chunk is preceded by its length character.
            int[] mask = {122, 49, 20, 65, 107, 63, 4};
            // A single blob of three entries, so unlike the outer table the walk stops after its
            // first pass through.
            String[] decoded = new String[3];
            Arrays.fill(decoded, "");
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            int chunkLength = 5;
            int key = 56;
            int position = -1;
            while (blobLength > 0) {
                position++;
                char[] chars = blob.substring(position, position + chunkLength).toCharArray();
                int index = 0;
                do {
                    chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < blobLength) {
                    chunkLength = blob.charAt(position);
                } else {
                    break;
                }
            }
            charsets = decoded;
        }

        LogSink(String name, String options) {
            this.loggerName = name;
            // Compact layout is used unless the lower-cased options contain entry 1 of charsets.
            this.useCompactFormat = !options.toLowerCase(Locale.ENGLISH).contains(charsets[1]);
        }

        public String getLoggerName() {
            return loggerName;
        }

        /**
         * The outer level methods pass only SEVERE, WARNING, INFO, FINE, FINER and ALL, so every
         * one of their records passes this test.
         */
        public boolean isLoggable(Level level) {
            // All levels except OFF are loggable.
            return level != Level.OFF;
        }

        /**
         * Encoding or write failures are swallowed, so logging never throws back into SSL code.
         */
        public void log(Level level, String msg, Object... params) {
            if (isLoggable(level)) {
                try {
                    String record = LogFormatter.formatRecord(this, level, msg, params);
                    if (rawOutput) {
                        // Returning here keeps the record from also being written in the named
                        // charset below.
                        System.out.write(record.getBytes());
                        return;
                    }
                    System.out.write(record.getBytes(charsets[0]));
                } catch (Exception e) {
                    // Output failures are ignored.
                }
            }
        }

        /**
         * Same as the varargs overload, but the throwable becomes the record's only parameter and
         * the bytes use entry 2 of charsets.
         */
        public void log(Level level, String msg, Throwable thrown) {
            if (isLoggable(level)) {
                try {
                    String record = LogFormatter.formatRecord(this, level, msg, thrown);
                    if (rawOutput) {
                        System.out.write(record.getBytes());
                        return;
                    }
                    System.out.write(record.getBytes(charsets[2]));
                } catch (Exception e) {
                    // Output failures are ignored.
                }
            }
        }
    }

    /**
     * Builds record text with MessageFormat patterns taken from its own string table, and renders
     * parameter values by their runtime type.
     */
    private static class LogFormatter {

        private static final String[] literals;

        static {
            // The literal table is stored encoded in two blobs. Every further chunk
            // of a blob is preceded by its length character; each chunk is XOR-decoded.
            int[] mask = {5, 123, 43, 42, 56, 60, 106};
            String[] decoded = new String[26];
            Arrays.fill(decoded, "");
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            int chunkLength = 36;
            int key = 116;
            boolean lastBlob = false;
            int position = -1;
            while (blobLength > 0) {
                position++;
                char[] chars = blob.substring(position, position + chunkLength).toCharArray();
                int index = 0;
                do {
                    chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < blobLength) {
                    chunkLength = blob.charAt(position);
                } else if (!lastBlob) {
                    blob = "";
                    blobLength = "".length();
                    // The second blob starts with its own chunk length and key, the same way the
                    // outer table's does.
                    chunkLength = 7;
                    key = 44;
                    position = -1;
                    lastBlob = true;
                } else {
                    break;
                }
            }
            literals = decoded;
        }

        /**
         * SimpleDateFormat is not thread-safe, so each thread gets its own instance, created
         * lazily on first get.
         */
        private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {

            // Decoded once, when the anonymous ThreadLocal is built, and then shared by every
            // per-thread formatter.
            private final String pattern;

            {
                // The date pattern is stored encoded.
                int[] mask = {44, 119, 53, 42, 63, 78, 102};
                char[] chars = "".toCharArray();
                int index = 0;
                // The guard matters because a do-while runs its body once even for a zero-length
                // array, which would index past the end.
                if (chars.length > 0) do {
                    chars[index] = (char) (chars[index] ^ (97 ^ mask[index % 7]));
                    index++;
                } while (index < chars.length);
                pattern = new String(chars).intern();
            }

            @Override
            protected SimpleDateFormat initialValue() {
                // The English locale keeps month and day names independent of the default locale.
                return new SimpleDateFormat(pattern, Locale.ENGLISH);
            }
        };
        /**
         * MessageFormat arguments are positional and follow the order of the field arrays built in
         * formatRecord and formatCertificate.
         */
        private static final MessageFormat certFormat = new MessageFormat(literals[25], Locale.ENGLISH);
        private static final MessageFormat certExtensionsFormat = new MessageFormat(literals[15], Locale.ENGLISH);
        private static final MessageFormat plainFormat = new MessageFormat(literals[14], Locale.ENGLISH);
        private static final MessageFormat compactPlainFormat = new MessageFormat(literals[23], Locale.ENGLISH);
        private static final MessageFormat messageFormat = new MessageFormat(literals[6], Locale.ENGLISH);
        private static final MessageFormat compactMessageFormat = new MessageFormat(literals[0], Locale.ENGLISH);
        private static final MessageFormat blockFormat = new MessageFormat(literals[17], Locale.ENGLISH);

        /**
         * Both branches fill the same first seven fields: sink name, level name, thread id in hex,
         * thread name, current time, caller location and message.
         */
        private static String formatRecord(final LogSink loggerSink, final Level level, final String msg, final Object... params) {
            String result;

            // In case of no parameters we should assume, that no
            // formatting of parameters is necessary.
            if (params == null || params.length == 0 || params[0] == null) {

                Object[] messageFields = new Object[] {
                        loggerSink.getLoggerName(),
                        level.getName(),
                        BooleanConfig.toHexString(Thread.currentThread().getId()),
                        Thread.currentThread().getName(),
                        dateFormat.get().format(new Date(System.currentTimeMillis())),
                        callerLocation(),
                        msg,
                };

                // The plain patterns have no slot for parameters; the compact flag picks between
                // the two layouts.
                if (loggerSink.useCompactFormat) {
                    result = compactPlainFormat.format(messageFields);
                } else {
                    result = plainFormat.format(messageFields);
                }
            } else {

                Object[] messageFields = new Object[] {
                        loggerSink.getLoggerName(),
                        level.getName(),
                        BooleanConfig.toHexString(Thread.currentThread().getId()),
                        Thread.currentThread().getName(),
                        dateFormat.get().format(new Date(System.currentTimeMillis())),
                        callerLocation(),
                        msg,
                        loggerSink.useCompactFormat ? formatValues(params) : BooleanConfig.indent(formatValues(params))
                };

                if (loggerSink.useCompactFormat) {
                    result = compactMessageFormat.format(messageFields);
                } else {
                    result = messageFormat.format(messageFields);
                }
            }
            return result;
        }

        /**
         * Walks the current stack from the top, skipping frames whose class name starts with
         * either table prefix; the first other frame gives its file name joined to its line
         * number.
         */
        private static String callerLocation() {
            String caller = literals[1];
            StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
            boolean skip = true;
            int i = 0;
            while (skip) {
                if ((stackElements[i].getClassName().startsWith(literals[20])) || (stackElements[i]
                        .getClassName().startsWith(literals[2]))) {
                    // Stops at the bottom of the stack so the index never runs past it; the
                    // default from entry 1 is then returned.
                    if (++i == stackElements.length) {
                        break;
                    }
                } else {
                    // A frame with no file name contributes the text null here, since string
                    // concatenation converts it.
                    caller = stackElements[i].getFileName() + "" + stackElements[i]
                            .getLineNumber();
                    skip = false;
                }
            }
            return caller;
        }

        /**
         * Joins the rendered parameters with separator entry 12; a null parameter reaches
         * stringify and throws.
         */
        private static String formatValues(Object... params) {
            StringBuilder result = new StringBuilder(512);
            boolean isFirst = true;
            for (Object param : params) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    result.append(literals[12]);
                }

                // The order of the type tests decides the rendering: a ByteArrayInputStream or
                // byte[] is hex-dumped, any other type falls through to toString.
                if (param instanceof Throwable) {
                    result.append(formatThrowable((Throwable) param));
                } else if (param instanceof Certificate) {
                    result.append(formatCertificate((Certificate) param));
                } else if (param instanceof ByteArrayInputStream) {
                    result.append(formatStream((ByteArrayInputStream) param));
                } else if (param instanceof ByteBuffer) {
                    result.append(formatBuffer((ByteBuffer) param));
                } else if (param instanceof byte[]) {
                    // Wrapping the array lets it share the stream's hex dump path.
                    result.append(formatStream(new ByteArrayInputStream((byte[]) param)));
                } else if (param instanceof Map.Entry) {
                    result.append(formatEntry((Map.Entry<String, ?>) param));
                } else {
                    result.append(stringify(param));
                }
            }
            return result.toString();
        }

        /**
         * Captures the stack trace into memory, indents it, and wraps it in the block pattern
         * titled by entry 8.
         */
        private static String formatThrowable(final Throwable throwable) {
            StringBuilder result = new StringBuilder(512);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The try-with-resources closes the PrintStream; the trace is read after
            // printStackTrace has written it all.
            try (PrintStream ps = new PrintStream(bytes)) {
                throwable.printStackTrace(ps);

                if (rawOutput) {
                    result.append(BooleanConfig.indent(bytes.toString()));
                } else {
                    result.append(BooleanConfig.indent(bytes.toString(literals[7])));
                }
            } catch (Exception e) {
                // On a failure the error goes straight to standard output, and the block is still
                // built from whatever text was appended.
                System.out.println(literals[4] + e);
            }

            Object[] messageFields = {
                    literals[8],
                    result.toString()
            };

            return blockFormat.format(messageFields);
        }

        /**
         * X.509 certificates get a field-by-field layout, while any other certificate type is just
         * its indented toString.
         */
        private static String formatCertificate(final Certificate certificate) {
            if (!(certificate instanceof X509Certificate)) {
                return BooleanConfig.indent(certificate.toString());
            }

            StringBuilder cert = new StringBuilder(512);
            try {
                X509CertImpl x509 = X509CertImpl.toImpl((X509Certificate) certificate);
                // The extensions are read through X509CertInfo with two table names; a null result
                // selects the eight-field pattern without an extensions slot.
                CertificateExtensions exts = (CertificateExtensions) ((X509CertInfo) x509.get(literals[16])).get(literals[9]);
                if (exts == null) {
                    Object[] certFields = {
                            x509.getVersion(),
                            BooleanConfig.toHexString(x509.getSerialNumber().toByteArray()),
                            x509.getSigAlgName(),
                            x509.getIssuerX500Principal().toString(),
                            dateFormat.get().format(x509.getNotBefore()),
                            dateFormat.get().format(x509.getNotAfter()),
                            x509.getSubjectX500Principal().toString(),
                            x509.getPublicKey().getAlgorithm()
                    };
                    cert.append(BooleanConfig.indent(certFormat.format(certFields)));
                } else {
                    StringBuilder extString = new StringBuilder(512);
                    boolean isFirst = true;
                    // Each extension is indented and wrapped in entries 22 and 19, with entry 11
                    // between neighbours, then fills the ninth field.
                    for (Extension ext : (Collection<Extension>) (Collection) exts.getAllExtensions()) {
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            extString.append(literals[11]);
                        }
                        extString.append(literals[22] + BooleanConfig.indent(ext.toString()) + literals[19]);
                    }
                    Object[] certFields = {
                            x509.getVersion(),
                            BooleanConfig.toHexString(x509.getSerialNumber().toByteArray()),
                            x509.getSigAlgName(),
                            x509.getIssuerX500Principal().toString(),
                            dateFormat.get().format(x509.getNotBefore()),
                            dateFormat.get().format(x509.getNotAfter()),
                            x509.getSubjectX500Principal().toString(),
                            x509.getPublicKey().getAlgorithm(),
                            BooleanConfig.indent(extString.toString())
                    };
                    // The certificate text is indented here and again as a whole block on return,
                    // so it sits two levels deep.
                    cert.append(BooleanConfig.indent(certExtensionsFormat.format(certFields)));
                }
            } catch (Exception e) {
                // Certificate details that cannot be read are left out.
            }

            // On any failure above, cert stays empty, but the titled block is still returned.
            Object[] messageFields = new Object[] {
                    literals[13],
                    cert.toString()
            };
            return BooleanConfig.indent(blockFormat.format(messageFields));

        }

        /**
         * Reads the stream's remaining bytes, so the caller's stream is left consumed; the dump
         * text is decoded with entry 7.
         */
        private static String formatStream(final ByteArrayInputStream input) {
            StringBuilder result = new StringBuilder(512);

            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                HexDumpEncoder hd = new HexDumpEncoder();
                // On an IOException the result is empty, and the caller's separator still precedes
                // it.
                hd.encodeBuffer(input, bytes);
                result.append(BooleanConfig.indent(bytes.toString(literals[7])));
            } catch (IOException ioe) {
                // The dump is left out on encoding failures.
            }
            return result.toString();

        }

        /**
         * Dumps the buffer's contents without disturbing the caller, and decodes the dump text
         * with entry 5.
         */
        private static String formatBuffer(final ByteBuffer buffer) {
            StringBuilder result = new StringBuilder(512);

            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                HexDumpEncoder hd = new HexDumpEncoder();
                // The duplicate shares the content but has its own position and limit, so reading
                // it leaves the caller's buffer where it was.
                hd.encodeBuffer(buffer.duplicate(), bytes);
                result.append(BooleanConfig.indent(bytes.toString(literals[5])));
            } catch (IOException ioe) {
                // The dump is left out on encoding failures.
            }
            return result.toString();
        }

        /**
         * Renders a name and value by the value's type; the key is taken as a String, and the
         * result is indented as a unit.
         */
        private static String formatEntry(final Map.Entry<String, ?> entry) {
            String output = "";
            String name = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof String) {
                output = "" + name + literals[18] + value + "";
            } else if (value instanceof String[]) {
                StringBuilder builder = new StringBuilder(512);
                String[] list = (String[]) value;
                // A string array becomes a header line followed by each element on its own line,
                // then closing entry 24.
                builder.append("" + name + literals[10]);
                for (String string : list) {
                    builder.append(literals[21] + string + "");
                    if (string != list[list.length - 1]) {
                        builder.append("");
                    }
                    builder.append("\n");
                }
                builder.append(literals[24]);
                output = builder.toString();
            } else if (value instanceof byte[]) {
                // Byte arrays and single bytes are shown in hex; any other value uses its
                // toString.
                output = "" + name + literals[3] + BooleanConfig.toHexString((byte[]) value) + "";
            } else if (value instanceof Byte) {
                output = "" + name + literals[3] + BooleanConfig.toHexString((byte) value) + "";
            } else {
                output = "" + name + literals[3] + value.toString() + "";
            }
            return BooleanConfig.indent(output);
        }

        /**
         * Throws on null, which the outer log swallows, dropping the message, while
         * formatArguments reports it instead.
         */
        private static String stringify(Object obj) {
            return obj.toString();
        }
    }
}
