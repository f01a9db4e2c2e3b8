// Stand-in for the host library's TextUtils: string splitting, parsing and small text helpers.
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

public final class TextUtils {
    private TextUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return s != null && s.length() >= suffix.length() && s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && s.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * Splits at the separator. A blank separator merges runs of blanks and ignores leading and
     * trailing blanks; with any other separator empty fields are kept.
     */
    public static String[] split(String s, char separator) {
        ArrayList<String> res = new ArrayList<>();
        int n = s.length();
        if (separator == ' ') {
            int i = 0;
            while (i < n) {
                while (i < n && s.charAt(i) == ' ') i++;
                if (i == n) break;
                int start = i;
                while (i < n && s.charAt(i) != ' ') i++;
                res.add(s.substring(start, i));
            }
            return res.toArray(new String[0]);
        }
        int start = 0;
        for (int i = 0; i < n; i++) {
            if (s.charAt(i) != separator) continue;
            res.add(s.substring(start, i));
            start = i + 1;
        }
        res.add(s.substring(start));
        return res.toArray(new String[0]);
    }

    /**
     * @return the number of fields, also when larger than the buffer; unused buffer places are null
     */
    public static int split(String s, char separator, String[] buffer) {
        String[] fields = split(s, separator);
        for (int i = 0; i < buffer.length; i++) buffer[i] = i < fields.length ? fields[i] : null;
        return fields.length;
    }

    /**
     * Splits into chunks of the given width; the last one may be shorter.
     */
    public static String[] split(String s, int width) {
        String[] res = new String[(s.length() + width - 1) / width];
        for (int i = 0; i < res.length; i++) res[i] = s.substring(i * width, Math.min(s.length(), (i + 1) * width));
        return res;
    }

    public static String[] splitToWords(String s) {
        return splitToWords(s, " \t\n\r\f");
    }

    public static String[] splitToWords(String s, String delimiters) {
        StringTokenizer tokenizer = new StringTokenizer(s, delimiters);
        String[] res = new String[tokenizer.countTokens()];
        for (int i = 0; i < res.length; i++) res[i] = tokenizer.nextToken();
        return res;
    }

    public static int countSections(String s, char separator, char separator2, char quote, boolean mergeSeparators) {
        int count = 0;
        boolean inSection = false;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != '\0' && c == quote) quoted = !quoted;
            boolean isSeparator = !quoted && (c == separator || c == separator2);
            if (isSeparator) {
                if (!mergeSeparators && !inSection) count++;
                inSection = false;
            } else if (!inSection) {
                inSection = true;
                count++;
            }
        }
        return count;
    }

    public static String[] trimElements(String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) array[i] = array[i].trim();
        }
        return array;
    }

    public static String trimToNull(String s) {
        if (s == null) return null;
        String res = s.trim();
        return res.isEmpty() ? null : res;
    }

    public static String replaceAll(String s, String find, String replacement) {
        return s.replace(find, replacement);
    }

    public static String replaceFirst(String s, String find, String replacement) {
        int i = s.indexOf(find);
        if (i == -1) return s;
        return s.substring(0, i) + replacement + s.substring(i + find.length());
    }

    public static String removeCharacters(String s, char[] chars) {
        StringBuilder res = new StringBuilder(s.length());
        outer:
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            for (char r : chars) {
                if (c == r) continue outer;
            }
            res.append(c);
        }
        return res.toString();
    }

    public static String leftFrom(String s, char c) {
        int i = s.indexOf(c);
        return i == -1 ? s : s.substring(0, i);
    }

    public static String rightFrom(String s, char c) {
        int i = s.indexOf(c);
        return i == -1 ? "" : s.substring(i + 1);
    }

    public static String left(String s, int length) {
        return s.length() <= length ? s : s.substring(0, length);
    }

    public static String padLeft(String s, int length, char c) {
        if (s.length() >= length) return s;
        return String.valueOf(c).repeat(length - s.length()) + s;
    }

    public static String space(int count) {
        return count <= 0 ? "" : " ".repeat(count);
    }

    public static String toString(int i) {
        return Integer.toString(i);
    }

    public static String toString(long l) {
        return Long.toString(l);
    }

    public static String join(Object[] array, char separator) {
        return join(array, String.valueOf(separator));
    }

    public static String join(Object[] array, String separator) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) res.append(separator);
            res.append(array[i]);
        }
        return res.toString();
    }

    public static String join(Collection<?> collection, char separator) {
        return join(collection.toArray(), separator);
    }

    public static String join(Collection<?> collection, String separator) {
        return join(collection.toArray(), separator);
    }

    public static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }

    public static float parseFloat(String s) {
        return Float.parseFloat(s.trim());
    }

    public static double parseDouble(String s) {
        return Double.parseDouble(s.trim());
    }

    public static double parseDouble(char[] chars, int start, int length, char decimalSeparator) {
        return parseDouble(new String(chars, start, length).replace(decimalSeparator, '.'));
    }

    public static double tryParseDouble(String s, double defaultValue) {
        if (s == null) return defaultValue;
        try {
            return parseDouble(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int tryParseInt(String s, int begin, int end, int defaultValue) {
        if (s == null || end > s.length() || begin >= end) return defaultValue;
        try {
            return Integer.parseInt(s.substring(begin, end).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The step of the last decimal written in the text: 0.01 for "1.25", 1 for "12".
     */
    public static float getValueResolution(String s, char decimalSeparator) {
        String text = s.trim();
        int e = Math.max(text.indexOf('e'), text.indexOf('E'));
        if (e != -1) text = text.substring(0, e);
        int i = text.indexOf(decimalSeparator);
        if (i == -1) return 1f;
        return (float) Math.pow(10, -(text.length() - i - 1));
    }

    public static float getValueResolution(char[] chars, int start, int length, char decimalSeparator) {
        return getValueResolution(new String(chars, start, length), decimalSeparator);
    }

    /**
     * Splits into fixed-width fields of the given widths; a line that ends early gives fewer fields, the last
     * one possibly shorter; text after the last width is dropped.
     */
    public static String[] split(String s, int[] widths) {
        ArrayList<String> res = new ArrayList<>();
        int pos = 0;
        for (int width : widths) {
            if (pos >= s.length()) break;
            res.add(s.substring(pos, Math.min(s.length(), pos + width)));
            pos += width;
        }
        return res.toArray(new String[0]);
    }

    /**
     * Splits at the separator, except inside a quoted part; the quote characters are dropped.
     */
    public static String[] split(String s, char separator, char quote) {
        ArrayList<String> res = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == quote) {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                res.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        res.add(field.toString());
        return res.toArray(new String[0]);
    }

    /**
     * Splits at the separator into the buffer. With mergeSeparators a run of separators counts as one and leading
     * and trailing separators are ignored; otherwise empty fields are kept.
     *
     * @return the number of fields, also when larger than the buffer; unused buffer places are null
     */
    public static int split(String s, char separator, boolean mergeSeparators, String[] buffer) {
        ArrayList<String> fields = new ArrayList<>();
        int start = 0;
        for (int i = 0, n = s.length(); i <= n; i++) {
            if (i < n && s.charAt(i) != separator) continue;
            String field = s.substring(start, i);
            if (!mergeSeparators || !field.isEmpty()) fields.add(field);
            start = i + 1;
        }
        for (int i = 0; i < buffer.length; i++) buffer[i] = i < fields.size() ? fields.get(i) : null;
        return fields.size();
    }
}
