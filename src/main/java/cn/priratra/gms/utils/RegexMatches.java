/*
 * Whole-string regex test; a null input returns false instead of throwing.
 */
package cn.priratra.gms.utils;

import java.util.regex.Pattern;

public class RegexMatches {
    public static boolean matches(String regex, String input) {
        if (input == null) {
            return false;
        }
        return Pattern.matches(regex, input);
    }
}
