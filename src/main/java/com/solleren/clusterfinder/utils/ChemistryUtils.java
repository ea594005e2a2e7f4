/*
 * Recognises and normalises adduct names, written as an optional count with M followed by signed
 * parts, while any string containing SEPARATOR counts as a reaction. normalizeAdduct rewrites only
 * the text before the first space, so spellings that list the same parts in a different order come
 * out equal.
 */
package com.solleren.clusterfinder.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChemistryUtils {

    /**
     * A string containing this marker is a reaction, and isAdductKnown accepts it without parsing.
     */
    public static final String SEPARATOR = " <=> ";

    private static final Map<String, String> ALIASES =
            Map.of("Isopropanol", "IsoProp");

    /**
     * Group 1 is the count with M, such as 2M, and group 2 is the rest, which PART_PATTERN splits
     * into runs that each start with one sign.
     */
    private static final Pattern PREFIX_PATTERN = Pattern.compile("^(\\d*M)(.*)$");
    private static final Pattern PART_PATTERN = Pattern.compile("[+-][^+-]+");

    private ChemistryUtils() {
    }

    public static boolean isReaction(String adduct) {
        return adduct != null && adduct.contains(SEPARATOR);
    }

    /**
     * True for a reaction and for a name written in adduct notation: an M prefix followed only by
     * signed parts, such as "2M+H" or "M+Na-H2O" (text after the first space is not checked).
     */
    public static boolean isAdductKnown(String adduct) {
        if (adduct == null || adduct.isBlank())
            return false;
        if (isReaction(adduct))
            return true;
        String head = adduct.trim().split(" ", 2)[0];
        Matcher m = PREFIX_PATTERN.matcher(head);
        // Deleting every signed part must leave nothing, so "Mg+H" fails because "g" is left over.
        return m.matches() && PART_PATTERN.matcher(m.group(2)).replaceAll("").isEmpty();
    }

    public static String normalizeAdduct(String adduct) {
        if (adduct == null)
            return null;
        adduct = adduct.trim();

        int i = adduct.indexOf(' ');
        String adduct_a = (i < 0) ? adduct : adduct.substring(0, i);
        String adduct_b = (i < 0) ? "" : adduct.substring(i);

        Matcher m = PREFIX_PATTERN.matcher(adduct_a);
        if (!m.matches())
            return adduct;
        String prefix = m.group(1);
        String payload = m.group(2);

        List<String> parts = new ArrayList<>();
        m = PART_PATTERN.matcher(payload);
        int end = 0;
        while (m.find()) {
            // A gap between matches means unsigned text, and text left after the last match is
            // caught below; in both cases the trimmed input comes back unchanged.
            if (m.start() != end)
                return adduct;
            end = m.end();

            String sign = m.group().substring(0, 1);
            String part = m.group().substring(1);

            part = ALIASES.getOrDefault(part, part);
            parts.add(sign + part);
        }
        if (end != payload.length())
            return adduct;

        // Sorting puts + before -, so "2M-H2O+H" becomes "2M+H-H2O".
        Collections.sort(parts);
        return prefix + String.join("", parts) + adduct_b;
    }
}
