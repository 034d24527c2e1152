package com.torrotro.xltest.utils.glob;

import java.util.regex.Pattern;

/**
 * Matches relative paths ('/' separated) against a glob pattern: '*' and '?' stay within one path
 * segment, '**' spans segments, and '**' followed by a slash also matches no directory at all, so
 * the pattern for all xml files matches "a.xml" as well as "x/y/a.xml".
 */
public class FileMatcher {

    private final String pattern;
    private final Pattern regex;

    public FileMatcher(String pattern) {
        this.pattern = pattern;
        this.regex = Pattern.compile(toRegex(pattern));
    }

    public boolean match(String relativePath) {
        return regex.matcher(relativePath).matches();
    }

    private static String toRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (glob.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 2;
            } else if (glob.startsWith("**", i)) {
                regex.append(".*");
                i += 1;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }

    @Override
    public String toString() {
        return pattern;
    }
}
