// Stand-in for the host library's FastDateFormat: a SimpleDateFormat in a given zone that parses
// unpadded fields, can match literals ignoring case and treats '?' in literals as a wildcard.
package nl.ixvodex.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FastDateFormat extends SimpleDateFormat {
    private boolean ignoreCaseLiterals = false;

    public FastDateFormat(String pattern, TimeZone timeZone, Locale locale) {
        super(pattern, locale);
        setTimeZone(timeZone);
        setLenient(false);
    }

    public static FastDateFormat getInstance(String pattern, TimeZone timeZone, Locale locale, FastDateFormat reuse) {
        if (reuse != null && reuse.toPattern().equals(pattern) && reuse.getTimeZone().equals(timeZone)) return reuse;
        return new FastDateFormat(pattern, timeZone, locale);
    }

    public static FastDateFormat getInstance(String pattern, TimeZone timeZone) {
        return new FastDateFormat(pattern, timeZone, Locale.US);
    }

    public void setIgnoreCaseLiterals(boolean ignoreCaseLiterals) {
        this.ignoreCaseLiterals = ignoreCaseLiterals;
    }

    @Override
    public Date parse(String text) throws ParseException {
        ParsePosition position = new ParsePosition(0);
        Date res = parse(text, position);
        if (res == null) throw new ParseException("Unparseable date: \"" + text + "\" for pattern " + toPattern(), position.getErrorIndex());
        return res;
    }

    @Override
    public Date parse(String text, ParsePosition position) {
        if (!ignoreCaseLiterals && toPattern().indexOf('?') == -1) return super.parse(text, position);
        // Literals are compared here: the pattern is rewritten with the text's own characters at
        // the literal places, so that case and '?' wildcards match.
        String pattern = toPattern();
        StringBuilder adapted = new StringBuilder();
        int t = position.getIndex();
        boolean quoted = false;
        boolean literalOpen = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\'') {
                if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
                    adapted.append("''");
                    i++;
                    t++;
                    literalOpen = false;
                    continue;
                }
                quoted = !quoted;
                continue;
            }
            boolean letter = !quoted && ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
            if (letter) {
                adapted.append(c);
                t++;
                literalOpen = false;
                continue;
            }
            if (t >= text.length()) return null;
            char actual = text.charAt(t++);
            if (c != '?' && Character.toLowerCase(c) != Character.toLowerCase(actual)) return null;
            // one quoted run per run of literals: 'a''b' would read as a'b
            String literal = actual == '\'' ? "''" : String.valueOf(actual);
            if (literalOpen) adapted.insert(adapted.length() - 1, literal);
            else adapted.append('\'').append(literal).append('\'');
            literalOpen = true;
        }
        SimpleDateFormat format = new SimpleDateFormat(adapted.toString(), Locale.US);
        format.setTimeZone(getTimeZone());
        format.setLenient(isLenient());
        return format.parse(text, position);
    }

    public long parseToMillis(String text) throws ParseException {
        return parse(text).getTime();
    }

    public String format(long time) {
        return format(new Date(time));
    }

    /**
     * A format for a date text and a time text joined by one space, as "yyyyMMdd HHmm".
     */
    public static FastDateFormat getInstance(String datePattern, String timePattern, TimeZone timeZone, Locale locale, FastDateFormat reuse) {
        return getInstance(datePattern + ' ' + timePattern, timeZone, locale, reuse);
    }
}
