/*
 * Builds identifiers made of a letter prefix and a zero-padded number.
 */
package com.solleren.clusterfinder.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class NameUtils {

    /**
     * finds matching letters and numbers with regex and increments the number while padding letter and number
     */
    public static String nextIdentifier(String identifier) {

        final Pattern lettersPattern = Pattern.compile("(^\\D+)0*");

        final Pattern numberPattern = Pattern.compile("[0-9]+$");

        // digits is the whole identifier's length, so the result keeps that width unless the
        // number grows. "S007" gives prefix "S" and number 7+1, padded to 3 as "S008", while
        // "S999" gives "S1000". With no letter prefix "S" is used, so "42" gives "S43". With no
        // number 1 is used, so "ABC" gives "ABC1".
        final int digits = identifier.length();

        Matcher matcher = lettersPattern.matcher(identifier);

        String letters = "S";

        if (matcher.find()) {
            letters = matcher.group(1);
        }

        matcher = numberPattern.matcher(identifier);

        int newNumber = 1;

        if (matcher.find()) {
            newNumber = Integer.parseInt(matcher.group(0)) + 1;
        }

        return letters + StringUtils.leftPad(Integer.toString(newNumber), digits - letters.length(), '0');
    }

    /**
     * Appends number to identifier, zero-padded so the total length reaches padding. ("S", 5, 4)
     * gives "S005", and a longer number is not cut.
     */
    public static String padIdentifier(String identifier, int number, int padding) {
        return identifier + StringUtils.leftPad(Integer.toString(number), padding - identifier.length(), '0');
    }
}
