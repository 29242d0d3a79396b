/*
 * Prints category-tagged debug lines to standard output, gated per instance by a 12-bit flag set.
 * The class initializer builds the message and category-name tables. It also reads the option
 * string once through a privileged action and keeps it in a static field that every instance
 * shares. The constructors parse that string into the instance's own flags, unless they are given
 * a ready BitSet. out writes a text line or a hex dump only when on reports the category or the
 * all bit. set and unset change flags at run time, and a failure while printing clears every flag,
 * leaving the instance silent.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
    /**
     * Category numbers double as bit indexes in flags: 1 means every category, 2 means none, and 3
     * to 11 name single categories. parseOptions never sets index 0.
     */
    public static final int OPTS_ALL = 1;
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;
    private final int bitSize;
    /**
     * Per instance. It is often replaced by a new empty BitSet rather than cleared, and an empty
     * set means nothing prints.
     */
    private BitSet flags;
    private HexDumpEncoder encoder;
    /**
     * Shared by all instances and read once at class initialization. When it is null, parseOptions
     * turns on the application category alone.
     */
    private static String options;
    private static String currentName;
    /**
     * Indexed by category number; its 12 entries line up with flag indexes 0 to 11.
     */
    private static final String[] categoryNames;
    private static final String[] strings;

    public Debug() {
        bitSize = 12;
        flags = new BitSet(12);
        encoder = new HexDumpEncoder();
        try {
            parseOptions();
        } catch (Exception e) {
            // A failed parse prints a message and resets the flags, so a bad option string leaves
            // debugging off rather than half set.
            System.out.println(strings[38] + e.toString());
            flags = new BitSet(12);
        }
    }

    public Debug(BitSet bitset) {
        bitSize = 12;
        flags = new BitSet(12);
        encoder = new HexDumpEncoder();
        try {
            // A given BitSet becomes the flags as is, with no copy, so later changes by the caller
            // or by set and unset are seen by both.
            if (bitset != null)
                flags = bitset;
            else
                parseOptions();
        } catch (Exception e) {
            System.out.println(strings[11] + e.toString());
            bitset = new BitSet(12);
        }
    }

    public void out(int i, String s) {
        String threadName = Thread.currentThread().getName();
        // The all and off codes are switches, not printable categories, so passing them prints
        // nothing.
        if (i == 1 || i == 2)
            return;
        try {
            if (!on(i))
                return;
            // The thread name is added unless the text already contains it past its first
            // character. On thread main, "x main" gets no prefix but "main x" does, because
            // indexOf returns 0 there.
            System.out.println(categoryNames[i] + " " + (s.indexOf(threadName) > 0 ? "" : threadName) + " " + s);
            System.out.flush();
        }
        catch (Exception exception) {
            // For example, a null text or a category past the end of categoryNames lands here. The
            // message is printed and all flags are cleared, so later calls print nothing.
            System.out.println(strings[37] + exception.toString());
            flags = new BitSet(12);
        }
    }

    public void out(int i, byte bytes[]) {
        String threadName = Thread.currentThread().getName();
        if (i == 1 || i == 2)
            return;
        try {
            if (on(i))
                if (bytes != null) {
                    // A non-null buffer is printed as a hex dump; a null buffer prints the
                    // category name and a fixed marker instead.
                    String dump = encoder.encodeBuffer(bytes);
                    System.out.println(categoryNames[i] + " " + threadName + " " + dump);
                    System.out.flush();
                } else {
                    System.out.println(categoryNames[i] + strings[35]);
                    System.out.flush();
                }
        }
        catch (Throwable throwable) {
            // Any Throwable is swallowed without a message, and clearing the flags silences this
            // instance from then on.
            flags = new BitSet(12);
        }
    }

    void dumpBytes(int i, byte bytes[], String s) {
        // The label s is ignored; the output is the same as out(i, bytes).
        out(i, bytes);
    }

    public boolean on() {
        // Bit 2 is left out, so off alone never counts as on. Any category bit or the all bit
        // does.
        return flags.get(1) || flags.get(3) || flags.get(4) || flags.get(5) || flags.get(6) || flags.get(7) || flags.get(8) || flags.get(9) || flags.get(10) || flags.get(11);
    }

    public boolean on(int i) {
        // The all bit overrides the per-category bit.
        return flags.get(i) || flags.get(1);
    }

    public void set(int i) {
        // set(OFF) replaces the flags with an empty set. set(ALL) only adds bit 1 and keeps the
        // category bits already set.
        if (i == 2)
            flags = new BitSet(12);
        else
            flags.set(i);
    }

    public void unset(int i) {
        if (i == 2)
            return;
        // unset(ALL) clears every flag, not just bit 1, so categories set earlier are lost too;
        // unset(OFF) does nothing.
        if (i == 1)
            flags = new BitSet(12);
        else
            flags.clear(i);
    }

    @Override
    public String toString() {
        String s = getClass().getName() + "";
        // The all bit wins and yields one label from the resource bundle. Next comes the off case,
        // and otherwise one table string is appended for each set category, in order 3 to 11.
        if (flags.get(1)) {
            PropertyResource propertyresource = PropertyResource.getGeneralInstance();
            s = s + propertyresource.getString(strings[0]) + "";
            return s;
        }
        if (!on()) {
            PropertyResource propertyresource1 = PropertyResource.getGeneralInstance();
            s = s + propertyresource1.getString(strings[7]) + "";
            return s;
        }
        if (flags.get(3))
            s = s + strings[10];
        if (flags.get(4))
            s = s + strings[2];
        if (flags.get(5))
            s = s + strings[6];
        if (flags.get(6))
            s = s + strings[4];
        if (flags.get(7))
            s = s + strings[9];
        if (flags.get(8))
            s = s + strings[5];
        if (flags.get(9))
            s = s + strings[3];
        if (flags.get(10))
            s = s + strings[1];
        if (flags.get(11))
            s = s + strings[8];
        s = s + "";
        return s;
    }

    private void parseOptions() {
        if (options == null) {
            flags.set(3);
            return;
        }
        // Tokens are split on the delimiter characters in strings[15] and compared without regard
        // to case.
        for (StringTokenizer stringtokenizer = new StringTokenizer(options, strings[15]); stringtokenizer.hasMoreTokens();) {
            String s = stringtokenizer.nextToken();
            // The off token drops the flags set by earlier tokens and returns before the fallback
            // below, so debugging stays fully off.
            if (s.equalsIgnoreCase(strings[17])) {
                flags = new BitSet(12);
                return;
            }
            // The all token ends parsing, so later tokens are never looked at.
            if (s.equalsIgnoreCase(strings[28])) {
                flags.set(1);
                return;
            }
            // Several categories accept more than one spelling; an unmatched token is skipped.
            if (s.equalsIgnoreCase(strings[21]) || s.equalsIgnoreCase(strings[24]))
                flags.set(3);
            else
            if (s.equalsIgnoreCase(strings[16]) || s.equalsIgnoreCase(strings[26]))
                flags.set(4);
            else
            if (s.equalsIgnoreCase(strings[31]))
                flags.set(9);
            else
            if (s.equalsIgnoreCase(strings[32]))
                flags.set(7);
            else
            if (s.equalsIgnoreCase(strings[18]) || s.equalsIgnoreCase(strings[19]))
                flags.set(6);
            else
            if (s.equalsIgnoreCase(strings[23]) || s.equalsIgnoreCase(strings[34]))
                flags.set(10);
            else
            if (s.equalsIgnoreCase(strings[20]) || s.equalsIgnoreCase(strings[13]) || s.equalsIgnoreCase(strings[29]) || s.equalsIgnoreCase(strings[27]))
                flags.set(8);
            else
            if (s.equalsIgnoreCase(strings[22]) || s.equalsIgnoreCase(strings[14]) || s.equalsIgnoreCase(strings[12]) || s.equalsIgnoreCase(strings[33]))
                flags.set(5);
            else
            if (s.equalsIgnoreCase(strings[30]))
                flags.set(11);
            else
            if (s.equalsIgnoreCase(strings[25])) {
                // This token prints currentName and ends the whole JVM with status 1, and it does
                // so while a Debug is being constructed.
                System.out.println(currentName);
                System.out.flush();
                System.exit(1);
            }
        }

        // no recognised category: fall back to the application category
        if (flags.isEmpty())
            flags.set(3);
    }

    /**
     * Any failure keeps the default strings[36]: an unknown class, a null package from getPackage,
     * or a null version.
     */
    private static String getImplementationVersion2(String s) {
        String result = strings[36];
        try {
            String version = Class.forName(s).getPackage().getImplementationVersion();
            result = version.substring(version.indexOf("") + 1);
        }
        catch (Exception exception) { }
        return result;
    }

    // First stage of the string decoding: single-character strings get their char flipped.
    private static char[] decodeChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x59;
        return chars;
    }

    // Second stage of the string decoding: XOR with a repeating five-value key.
    private static String decodeString(char chars[]) {
        for (int j = 0; j < chars.length; j++)
            chars[j] = (char)(chars[j] ^ (((j % 5) != 0) ? ((j % 5 == 1) ? '\025' : ((j % 5 == 2) ? '\002' : ((j % 5 == 3) ? '{' : 'Y'))) : 'Q'));
        return (new String(chars)).intern();
    }

    static {
        // The tables are built first, because the rest of the initializer and every instance index
        // into them.
        strings = new String[] {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
        };
        categoryNames = new String[] {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
        };

        try
        {
            // Run privileged so reading the options does not depend on the callers' permissions.
            // On failure a message goes to standard error and options stays null, which leaves
            // only the application category on.
            options = (String)AccessController.doPrivileged(new DebugOptionsAction());
        }
        catch (Exception exception)
        {
            System.err.println(decodeString(decodeChars("")) + exception.toString());
            options = null;
        }

        // Fixed at class initialization; the exit token in parseOptions prints it.
        currentName = decodeString(decodeChars(""));

        // a matching option value prints the package implementation version
        String option = decodeString(decodeChars(""));
        // equalsIgnoreCase(null) is false, so when options is missing the version is never
        // printed.
        if (option.equalsIgnoreCase(options))
        {
            PrintStream printstream = System.out;
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder = stringbuilder.append(decodeString(decodeChars("")));
            printstream.println(stringbuilder.append(getImplementationVersion2(decodeString(decodeChars("")))).toString());
        }
    }
}
