/*
 * Groups IROA patterns that touch one another through shared endpoints. patternMatches decides
 * whether a candidate belongs, and addPattern stores it. getTopPattern picks the member with the
 * largest total area.
 */
package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.util.Arrays;
import java.util.HashSet;

public class IroaIsotopicPatternBin {

    private HashSet<IroaIsotopicPattern> patterns;

    public IroaIsotopicPatternBin() {
        patterns = new HashSet();
    }

    public void addPattern(IroaIsotopicPattern pattern) {
        patterns.add(pattern);
    }

    /**
     * An empty bin accepts any pattern.
     */
    public boolean patternMatches(final IroaIsotopicPattern pattern) {
        if (patterns.isEmpty()) {
            return true;
        }
        boolean match = false;
        for (IroaIsotopicPattern p2 : patterns) {
            // A match needs a stored pattern to share an endpoint with the candidate in any of
            // four pairings (first-first, last-last, last-first or first-last), compared with
            // MsPoint.equals.
            if (p2.getFirstPoint().equals(pattern.getFirstPoint()) || p2.getLastPoint().equals(pattern.getLastPoint())
                    || p2.getLastPoint().equals(pattern.getFirstPoint()) || p2.getFirstPoint().equals(pattern.getLastPoint())) {
                match = true;
                break;
            }
        }
        return match;
    }

    public IroaIsotopicPattern getTopPattern() {
        if (patterns.isEmpty()) {
            return null;
        }
        // A single member is returned without sorting.
        if (patterns.size() == 1) {
            return patterns.iterator().next();
        }
        IroaIsotopicPattern[] patternArray = patterns.toArray(new IroaIsotopicPattern[patterns.size()]);
        // Descending area puts the largest total intensity first; among equal areas, the winner
        // depends on HashSet iteration order.
        Arrays.sort(patternArray, new IroaIsotopicPatternComparator(SortProperty.Area, SortDirection.DESC));
        return patternArray[0];
    }
}
