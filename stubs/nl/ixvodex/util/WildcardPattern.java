// Stand-in for the host library's WildcardPattern: '*' matches any run of characters, '?' one character.
package nl.ixvodex.util;

import java.util.regex.Pattern;

public class WildcardPattern {
    private final Pattern regex;

    public WildcardPattern(String pattern) {
        StringBuilder builder = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') builder.append(".*");
            else if (c == '?') builder.append('.');
            else builder.append(Pattern.quote(String.valueOf(c)));
        }
        regex = Pattern.compile(builder.toString(), Pattern.CASE_INSENSITIVE);
    }

    public boolean matches(String text) {
        return regex.matcher(text).matches();
    }
}
