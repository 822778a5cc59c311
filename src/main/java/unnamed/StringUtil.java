/*
 * Collects null-tolerant helpers for comparing, searching, splitting and rewriting strings, and
 * for converting between strings and UTF-8 bytes. split builds on Tokenizer, and urlEncode builds
 * on encode.
 */
package unnamed;

import java.util.Vector;

/**
 * String helpers; every method accepts null where a string is expected.
 */
public final class StringUtil {

    /** Language code sent with requests. */
    public static String language = "en";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static String orDefault(String s, String def) {
        // Treats both null and "" as missing, so orDefault("", "x") gives "x".
        return isEmpty(s) ? def : s;
    }

    public static boolean equals(String a, String b) {
        return equals(a, b, false);
    }

    /** Null and empty are equal. */
    public static boolean equals(String a, String b, boolean ignoreCase) {
        a = nonNull(a);
        b = nonNull(b);
        // equals(null, "") is true because both sides become empty first.
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return equals(a, b, true);
    }

    /** Orders null before any string. */
    public static int compare(String a, String b) {
        if (a == null || b == null) {
            // Two nulls give 0, a null first gives -1 and a null second gives 1.
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        return a.compareTo(b);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean endsWith(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix);
    }

    public static int indexOf(String s, String part, int from) {
        return (s == null || part == null) ? -1 : s.indexOf(part, from);
    }

    /** Replaces every occurrence. */
    public static String replace(String s, String what, String with) {
        // An empty search text would match at every position without advancing, so such input is
        // returned unchanged.
        if (isEmpty(s) || isEmpty(what)) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        int from = 0, at;
        while ((at = s.indexOf(what, from)) >= 0) {
            // A null replacement removes each match: replace("a.b.c", ".", null) gives "abc".
            b.append(s.substring(from, at)).append(nonNull(with));
            from = at + what.length();
        }
        return b.append(s.substring(from)).toString();
    }

    /** Splits at every separator, dropping empty parts: "a/b/" gives [a, b]; null gives null. */
    public static String[] split(String s, String separator) {
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        // Tokenizer treats the separator as a set of characters, so split("a-b+c", "+-") gives [a,
        // b, c].
        Tokenizer t = new Tokenizer(s, separator);
        while (t.hasMoreElements()) {
            parts.addElement(t.nextToken());
        }
        // An input made only of separators gives an empty array, not null.
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Removes the prefix once. */
    public static String removePrefix(String s, String prefix) {
        return startsWith(s, prefix) && !isEmpty(prefix) ? s.substring(prefix.length()) : s;
    }

    /** Removes the suffix once. */
    public static String removeSuffix(String s, String suffix) {
        return endsWith(s, suffix) && !isEmpty(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    public static String repeat(char c, int n) {
        // A zero or negative count gives an empty string.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < n; i++) {
            b.append(c);
        }
        return b.toString();
    }

    /** Letters, digits, '.', '_' and '-'. */
    public static boolean isValidUsername(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only lowercase ASCII letters pass, so "Bob" is rejected for its 'B'.
            if (!(Character.isDigit(c) || (c >= 'a' && c <= 'z') || c == '.' || c == '_' || c == '-')) {
                return false;
            }
        }
        return true;
    }

    /** UTF-8 with %XX escapes for everything but letters, digits and "-_.*". */
    public static String urlEncode(String s) {
        byte[] bytes = encode(s);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255, so c >> 4 and c & 15 each index the hex
            // digits; a space gives "%20".
            int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
                b.append((char) c);
            } else {
                b.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return b.toString();
    }

    public static byte[] encode(String s) {
        try {
            // If getBytes rejects UTF-8, the default encoding is used instead; null encodes as an
            // empty array.
            return nonNull(s).getBytes("UTF-8");
        } catch (Exception e) {
            return nonNull(s).getBytes();
        }
    }

    public static String decode(byte[] data) {
        // Null stays null here, unlike encode, which turns null into empty.
        return data == null ? null : decodeRange(data, 0, data.length);
    }

    public static String decodeRange(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (Exception e) {
            return new String(data, offset, length);
        }
    }
}
