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
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import sun.security.action.GetPropertyAction;

public final class SSLLogger {
    private static StreamLogger activeLogger;
    private static String logOptions;
    public static boolean isOn;
    private static boolean rawOutput;
    private static final String[] strings;

    static {
        String[] decoded = new String[36];
        int count = 0;
        String encoded = "";
        int encodedLen = "".length();
        char step = '.';
        int pos = -1;
        int seed = 87;
        boolean secondPart = false;
        // XOR decryption of the string table; each chunk is preceded by its length
        while (true) {
            pos += 1;
            char[] chars = encoded.substring(pos, pos + step).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0: mask = 23; break;
                    case 1: mask = 109; break;
                    case 2: mask = 64; break;
                    case 3: mask = 122; break;
                    case 4: mask = 48; break;
                    case 5: mask = 106; break;
                    default: mask = 17; break;
                }
                chars[j] = (char)(chars[j] ^ (seed ^ mask));
                j += 1;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += step) < encodedLen) {
                step = encoded.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            encoded = "";
            encodedLen = "".length();
            step = '$';
            pos = -1;
            seed = 99;
        }
        strings = decoded;
        String[] strs = strings;
        String prop = GetPropertyAction.privilegedGetProperty(strs[7]);
        if (prop != null) {
            if (prop.isEmpty()) {
                logOptions = null;
                activeLogger = null;
            } else {
                logOptions = prop.toLowerCase(Locale.ENGLISH);
                if (logOptions.equals(strs[17])) {
                    printHelpAndExit();
                }
                activeLogger = new StreamLogger(strings[1], prop);
            }
            isOn = true;
        } else {
            logOptions = null;
            activeLogger = null;
            isOn = false;
        }
        String[] strs2 = strings;
        if (System.getProperty(strs2[35]).contains(strs2[18])) {
            rawOutput = true;
        } else {
            rawOutput = false;
        }
    }

    private static void printHelpAndExit() {
        System.out.println();
        String[] strs = strings;
        System.out.println(strs[31]);
        System.out.println(strings[24]);
        System.out.println();
        System.out.println(strings[33]);
        System.out.println(strings[34]);
        System.out.println(strings[32]);
        System.out.println();
        System.out.println(strings[28]);
        System.out.println(strings[21]);
        System.out.println(strings[8]);
        System.out.println(strings[11]);
        System.out.println(strings[23]);
        System.out.println(strings[0]);
        System.out.println(strings[14]);
        System.out.println(strings[22]);
        System.out.println(strings[29]);
        System.out.println(strings[6]);
        System.out.println(strings[30]);
        System.out.println(strings[26]);
        System.out.println();
        System.out.println(strings[12]);
        System.out.println(strings[4]);
        System.out.println(strings[19]);
        System.out.println();
        System.out.println(strings[15]);
        System.out.println(strings[13]);
        System.out.println(strings[16]);
        System.out.println();
        System.exit(0);
    }

    public static boolean isOn(String option) {
        if (logOptions == null) {
            return false;
        }
        if (logOptions.isEmpty()) {
            return true;
        }
        String[] options = option.split("");
        for (String opt : options) {
            if (!matchesOption(opt.trim())) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesOption(String option) {
        String lowerOpt = option.toLowerCase(Locale.ENGLISH);
        String[] strs = strings;
        if (logOptions.contains(strs[10]) || logOptions.contains(strs[20])) {
            return true;
        }
        String[] strs2 = strings;
        int keyIndex = logOptions.indexOf(strs2[9]);
        if (keyIndex != -1 && logOptions.indexOf(strs2[3], keyIndex) != -1 &&
                !lowerOpt.equals(strs2[5]) && !lowerOpt.equals(strs2[27]) && !lowerOpt.equals(strs2[2])) {
            return true;
        }
        return logOptions.contains(lowerOpt);
    }

    public static void severe(String msg, Object... params) {
        log(Level.SEVERE, msg, params);
    }

    public static void warning(String msg, Object... params) {
        log(Level.WARNING, msg, params);
    }

    public static void info(String msg, Object... params) {
        log(Level.INFO, msg, params);
    }

    public static void fine(String msg, Object... params) {
        log(Level.FINE, msg, params);
    }

    public static void finer(String msg, Object... params) {
        log(Level.FINER, msg, params);
    }

    public static void finest(String msg, Object... params) {
        log(Level.ALL, msg, params);
    }

    private static void log(Level level, String msg, Object... params) {
        if (activeLogger == null) {
            return;
        }
        if (!activeLogger.isLoggable(level)) {
            return;
        }
        if (params != null && params.length != 0) {
            try {
                String formatted = LogFormatter.formatObjects(params);
                activeLogger.logObjects(level, msg, formatted);
            } catch (Exception e) {
                // ignore
            }
        } else {
            activeLogger.logObjects(level, msg, new Object[]{null});
        }
    }

    static String formatArgs(Object... params) {
        try {
            return LogFormatter.formatObjects(params);
        } catch (Exception e) {
            String[] strs = strings;
            return strs[25] + e.getMessage();
        }
    }

    private static class LogFormatter {
        private static final ThreadLocal<SimpleDateFormat> dateFormat;
        private static final MessageFormat certFormat;
        private static final MessageFormat certExtensionsFormat;
        private static final MessageFormat recordFormat;
        private static final MessageFormat verboseRecordFormat;
        private static final MessageFormat argRecordFormat;
        private static final MessageFormat verboseArgRecordFormat;
        private static final MessageFormat wrapperFormat;

        private static final String[] strings;

        static {
            String[] decoded = new String[26];
            int count = 0;
            String encoded = "";
            int encodedLen = "".length();
            char step = '\n';
            int pos = -1;
            int seed = 81;
            boolean secondPart = false;
            // XOR decryption of the string table; each chunk is preceded by its length
            while (true) {
                pos += 1;
                char[] chars = encoded.substring(pos, pos + step).toCharArray();
                int j = 0;
                do {
                    int mask;
                    switch (j % 7) {
                        case 0: mask = 51; break;
                        case 1: mask = 68; break;
                        case 2: mask = 99; break;
                        case 3: mask = 78; break;
                        case 4: mask = 91; break;
                        case 5: mask = 103; break;
                        default: mask = 57; break;
                    }
                    chars[j] = (char)(chars[j] ^ (seed ^ mask));
                    j += 1;
                } while (j < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((pos += step) < encodedLen) {
                    step = encoded.charAt(pos);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                secondPart = true;
                encoded = "";
                encodedLen = "".length();
                step = '\u0010';
                pos = -1;
                seed = 113;
            }
            strings = decoded;
            dateFormat = new ThreadLocal<SimpleDateFormat>() {
                private static final String pattern;

                // XOR decryption of the date pattern
                static {
                    char[] chars = "".toCharArray();
                    int idx = 0;
                    int seed = 59;
                    do {
                        int mask;
                        switch (idx % 7) {
                            case 0: mask = 66; break;
                            case 1: mask = 55; break;
                            case 2: mask = 68; break;
                            case 3: mask = 88; break;
                            case 4: mask = 61; break;
                            case 5: mask = 110; break;
                            default: mask = 106; break;
                        }
                        chars[idx] = (char)(chars[idx] ^ (seed ^ mask));
                        idx += 1;
                    } while (idx < chars.length);
                    String result = new String(chars).intern();
                    pattern = result;
                }

                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(pattern, Locale.ENGLISH);
                }
            };
            String[] strs = strings;
            certFormat = new MessageFormat(strs[3], Locale.ENGLISH);
            certExtensionsFormat = new MessageFormat(strs[13], Locale.ENGLISH);
            recordFormat = new MessageFormat(strs[1], Locale.ENGLISH);
            verboseRecordFormat = new MessageFormat(strs[14], Locale.ENGLISH);
            argRecordFormat = new MessageFormat(strs[4], Locale.ENGLISH);
            verboseArgRecordFormat = new MessageFormat(strs[9], Locale.ENGLISH);
            wrapperFormat = new MessageFormat(strs[10], Locale.ENGLISH);
        }

        private static String formatRecord(StreamLogger logger, Level level, String msg, Object... params) {
            if (params != null && params.length != 0 && params[0] != null) {
                Object[] paramsPlus = new Object[]{
                        logger.name,
                        level.getName(),
                        TextUtil.toHexString(Thread.currentThread().getId()),
                        Thread.currentThread().getName(),
                        dateFormat.get().format(new Date(System.currentTimeMillis())),
                        callerLocation(),
                        msg,
                        logger.verbose ? formatObjects(params) : TextUtil.formatBlock(formatObjects(params))
                };
                if (logger.verbose) {
                    return verboseArgRecordFormat.format(paramsPlus);
                }
                return argRecordFormat.format(paramsPlus);
            }
            Object[] paramsPlus = new Object[]{
                    logger.name,
                    level.getName(),
                    TextUtil.toHexString(Thread.currentThread().getId()),
                    Thread.currentThread().getName(),
                    dateFormat.get().format(new Date(System.currentTimeMillis())),
                    callerLocation(),
                    msg
            };
            if (logger.verbose) {
                return verboseRecordFormat.format(paramsPlus);
            }
            return recordFormat.format(paramsPlus);
        }

        private static String callerLocation() {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            String location = strings[2];
            boolean searching = true;
            int frame = 0;
            while (searching) {
                String className = elements[frame].getClassName();
                if (className.startsWith(strings[16]) || elements[frame].getClassName().startsWith(strings[24])) {
                    frame += 1;
                    if (frame == elements.length) {
                        return location;
                    }
                } else {
                    location = elements[frame].getFileName() + "" + elements[frame].getLineNumber();
                    searching = false;
                }
            }
            return location;
        }

        private static String formatObjects(Object... params) {
            StringBuilder builder = new StringBuilder(512);
            boolean first = true;
            for (Object param : params) {
                if (first) {
                    first = false;
                } else {
                    builder.append(strings[18]);
                }
                if (param instanceof Throwable) {
                    builder.append(formatThrowable((Throwable) param));
                } else if (param instanceof Certificate) {
                    builder.append(formatCertificate((Certificate) param));
                } else if (param instanceof ByteArrayInputStream) {
                    builder.append(formatStream((ByteArrayInputStream) param));
                } else if (param instanceof ByteBuffer) {
                    builder.append(formatBuffer((ByteBuffer) param));
                } else if (param instanceof byte[]) {
                    builder.append(formatStream(new ByteArrayInputStream((byte[]) param)));
                } else if (param instanceof Map.Entry) {
                    builder.append(formatEntry((Map.Entry<String, ?>) param));
                } else {
                    builder.append(stringify(param));
                }
            }
            return builder.toString();
        }

        private static String formatThrowable(Throwable thr) {
            StringBuilder builder = new StringBuilder(512);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            try (PrintStream ps = new PrintStream(bOut)) {
                thr.printStackTrace(ps);
                if (rawOutput) {
                    builder.append(TextUtil.formatBlock(bOut.toString()));
                } else {
                    builder.append(TextUtil.formatBlock(bOut.toString(strings[12])));
                }
            } catch (Exception e) {
                System.out.println(strings[20] + e);
            }
            Object[] paramsPlus = {strings[23], builder.toString()};
            return wrapperFormat.format(paramsPlus);
        }

        private static String formatCertificate(Certificate cert) {
            if (!(cert instanceof X509Certificate)) {
                return TextUtil.formatBlock(cert.toString());
            }
            StringBuilder builder = new StringBuilder(512);
            try {
                X509CertImpl x509 = X509CertImpl.toImpl((X509Certificate) cert);
                String[] strs = strings;
                CertificateExtensions x509Exts = (CertificateExtensions) ((X509CertInfo) x509.get(strs[15])).get(strs[0]);
                if (x509Exts == null) {
                    Object[] paramsPlus = {
                            x509.getVersion(),
                            TextUtil.toHexString(x509.getSerialNumber().toByteArray()),
                            x509.getSigAlgName(),
                            x509.getIssuerX500Principal().toString(),
                            dateFormat.get().format(x509.getNotBefore()),
                            dateFormat.get().format(x509.getNotAfter()),
                            x509.getSubjectX500Principal().toString(),
                            x509.getPublicKey().getAlgorithm()
                    };
                    builder.append(TextUtil.formatBlock(certFormat.format(paramsPlus)));
                } else {
                    StringBuilder extBuilder = new StringBuilder(512);
                    boolean first = true;
                    for (Extension ext : (Collection<Extension>) (Collection) x509Exts.getAllExtensions()) {
                        if (first) {
                            first = false;
                        } else {
                            extBuilder.append(strings[17]);
                        }
                        String[] strs3 = strings;
                        extBuilder.append(strs3[21] + TextUtil.formatBlock(ext.toString()) + strs3[19]);
                    }
                    Object[] paramsPlus = {
                            x509.getVersion(),
                            TextUtil.toHexString(x509.getSerialNumber().toByteArray()),
                            x509.getSigAlgName(),
                            x509.getIssuerX500Principal().toString(),
                            dateFormat.get().format(x509.getNotBefore()),
                            dateFormat.get().format(x509.getNotAfter()),
                            x509.getSubjectX500Principal().toString(),
                            x509.getPublicKey().getAlgorithm(),
                            TextUtil.formatBlock(extBuilder.toString())
                    };
                    builder.append(TextUtil.formatBlock(certExtensionsFormat.format(paramsPlus)));
                }
            } catch (Exception e) {
                // ignore
            }
            Object[] paramsPlus = {strings[5], builder.toString()};
            return TextUtil.formatBlock(wrapperFormat.format(paramsPlus));
        }

        private static String formatStream(ByteArrayInputStream in) {
            StringBuilder builder = new StringBuilder(512);
            try (ByteArrayOutputStream bOut = new ByteArrayOutputStream()) {
                HexDumpEncoder hexEnc = new HexDumpEncoder();
                hexEnc.encodeBuffer(in, bOut);
                builder.append(TextUtil.formatBlock(bOut.toString(strings[7])));
            } catch (IOException e) {
                // ignore
            }
            return builder.toString();
        }

        private static String formatBuffer(ByteBuffer bb) {
            StringBuilder builder = new StringBuilder(512);
            try (ByteArrayOutputStream bOut = new ByteArrayOutputStream()) {
                HexDumpEncoder hexEnc = new HexDumpEncoder();
                hexEnc.encodeBuffer(bb.duplicate(), bOut);
                builder.append(TextUtil.formatBlock(bOut.toString(strings[12])));
            } catch (IOException e) {
                // ignore
            }
            return builder.toString();
        }

        private static String formatEntry(Map.Entry<String, ?> me) {
            String name = me.getKey();
            Object o = me.getValue();
            String entryInfo;
            if (o instanceof String) {
                entryInfo = "" + name + strings[11] + (String) o + "";
            } else if (o instanceof String[]) {
                StringBuilder builder = new StringBuilder(512);
                String[] s = (String[]) o;
                builder.append("" + name + strings[22]);
                for (String value : s) {
                    builder.append(strings[8] + value + "");
                    if (value != s[s.length - 1]) {
                        builder.append("");
                    }
                    builder.append("\n");
                }
                builder.append(strings[25]);
                entryInfo = builder.toString();
            } else if (o instanceof byte[]) {
                entryInfo = "" + name + strings[6] + TextUtil.toHexString((byte[]) o) + "";
            } else if (o instanceof Byte) {
                entryInfo = "" + name + strings[6] + TextUtil.toHexString(((Byte) o).byteValue()) + "";
            } else {
                entryInfo = "" + name + strings[6] + o.toString() + "";
            }
            return TextUtil.formatBlock(entryInfo);
        }

        private static String stringify(Object object) {
            return object.toString();
        }
    }

    private static class StreamLogger {
        private final String name;
        private final boolean verbose;
        private static final String[] charsets;

        static {
            String[] decoded = new String[3];
            int count = 0;
            String encoded = "";
            int encodedLen = "".length();
            char step = '\u0005';
            int pos = -1;
            // XOR decryption of the string table; each chunk is preceded by its length
            while (true) {
                pos += 1;
                char[] chars = encoded.substring(pos, pos + step).toCharArray();
                int j = 0;
                int seed = 116;
                do {
                    int mask;
                    switch (j % 7) {
                        case 0: mask = 44; break;
                        case 1: mask = 117; break;
                        case 2: mask = 126; break;
                        case 3: mask = 96; break;
                        case 4: mask = 12; break;
                        case 5: mask = 51; break;
                        default: mask = 94; break;
                    }
                    chars[j] = (char)(chars[j] ^ (seed ^ mask));
                    j += 1;
                } while (j < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((pos += step) < encodedLen) {
                    step = encoded.charAt(pos);
                    continue;
                }
                break;
            }
            charsets = decoded;
        }

        StreamLogger(String name, String option) {
            this.name = name;
            this.verbose = !option.toLowerCase(Locale.ENGLISH).contains(charsets[2]);
        }

        public String getName() {
            return name;
        }

        public boolean isLoggable(Level level) {
            return level != Level.OFF;
        }

        public void logThrowable(Level level, String msg, Throwable thrown) {
            if (isLoggable(level)) {
                try {
                    String formatted = LogFormatter.formatRecord(this, level, msg, thrown);
                    try {
                        if (rawOutput) {
                            System.out.write(formatted.getBytes());
                        } else {
                            System.out.write(formatted.getBytes(charsets[0]));
                        }
                    } catch (Exception e) {
                        throw passThrough(e);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        public void logObjects(Level level, String msg, Object... param) {
            if (isLoggable(level)) {
                try {
                    String formatted = LogFormatter.formatRecord(this, level, msg, param);
                    try {
                        if (rawOutput) {
                            System.out.write(formatted.getBytes());
                        } else {
                            System.out.write(formatted.getBytes(charsets[1]));
                        }
                    } catch (Exception e) {
                        throw passThrough(e);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        private static Exception passThrough(Exception e) {
            return e;
        }
    }
}
